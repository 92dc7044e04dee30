/*
 * Checks search below a room with SearchActivity. The test adds a matching file in another room
 * and opens search from a room. It checks that a name prefix and a wildcard list only that room's
 * files. It then checks that opening a result starts an ACTION_VIEW intent for the result's
 * download URI, and that Up leads to DirectoryActivity.
 */
package eu.symevia.sds.client.activity.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NavUtils;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.activity.directory.BrowseSupport;
import eu.symevia.sds.client.activity.directory.DirectoryActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends BrowseSupport {

    @Test
    public void searchBelowARoomAndOpenAResult() throws Exception {
        // A matching file outside the searched room; it must not appear in the results.
        mServer.addFile(mServer.findNode("Vault").id, "vault-notes.txt", new byte[1]);
        DirectoryActivity directory = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        runServicesUntil(() -> names(list(directory)).equals("Team Vault"));
        open(directory, "Team");
        // The search menu item starts SearchActivity, and that intent is taken off the queue just
        // below to build it.
        shadowOf(directory).clickMenuItem(R.id.action_search);

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(directory).getNextStartedActivity()).setup().get();
        EditText text = (EditText) search.findViewById(R.id.view_search_string);
        // a name prefix, then a name with a wildcard: only files below the room
        text.setText("note");
        // Only the file whose name starts with the prefix is listed.
        runServicesUntil(() -> names(list(search)).equals("notes.txt"));
        text.setText("*.txt");
        runServicesUntil(() -> names(list(search)).equals("notes.txt readme.txt"));

        long readme = mServer.findNode("readme.txt").id;
        // The same URI is handed to addViewer and then compared with the data of the started
        // intent.
        Uri uri = Uri.parse("content://de.m.net.files/downloads/" + readme);
        addViewer(uri, "text/plain");
        open(search, "readme.txt");
        // The view intent is started asynchronously, so the test polls for it.
        runServicesUntil(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent view = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());

        // Up (the toolbar's arrow) leads back to the folders
        assertEquals(DirectoryActivity.class.getName(),
                NavUtils.getParentActivityIntent(search).getComponent().getClassName());
    }
}
