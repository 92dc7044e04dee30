/*
 * Tests the directory browsing screen end to end under Robolectric against the stub server, with
 * the login supplied by the base class. It covers browsing rooms and folders, layout, sorting and
 * filtering, creating, renaming, deleting, moving and copying nodes, opening and sharing files,
 * uploading, the drawer entries and error dialogs. Each step that needs server work is followed by
 * runServicesUntil, which runs the services the screen started until the shown names match, so
 * every assertion reads the list after the loaders have refreshed it. Dialogs are looked up by
 * fragment tag after the main looper is idled, and contextual actions go through the list's action
 * mode.
 */
package eu.symevia.sds.client.activity.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.activity.crypto.EncryptSetupActivity;
import eu.symevia.sds.client.activity.login.StartActivity;
import eu.symevia.sds.client.activity.setting.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class DirectoryActivityTest extends BrowseSupport {

    /**
     * Set at the start of each test; every helper below works on it.
     */
    private DirectoryActivity mActivity;

    /**
     * Returns whichever of the list or the grid is visible, so the helpers keep working after the
     * layout changes.
     */
    private AbsListView list() {
        return list(mActivity);
    }

    /**
     * Clicks the row whose shown name matches, found by its position among the shown names.
     */
    private void open(String name) {
        open(mActivity, name);
    }

    /** Checks the named items (as a long press does) and picks an item of the contextual bar. */
    private void act(int actionId, String... names) {
        // Rows are found by their place in the space-separated names string, so each name must
        // appear only once and contain no space.
        AbsListView list = list();
        for (String name : names) {
            list.setItemChecked(Arrays.asList(names(list).split(" ")).indexOf(name), true);
        }
        // Checking a row starts the list's action mode, which the list keeps in a private field;
        // the contextual actions are items of that mode's menu.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(actionId, 0);
    }

    private DialogFragment fragment(String tag) {
        // Idles first so that a dialog fragment requested just before has been committed and can
        // be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns the dialog shown by the fragment with this tag.
     */
    private AlertDialog dialog(String tag) {
        return (AlertDialog) fragment(tag).getDialog();
    }

    /** Enters a name in the shown name dialog and confirms it. */
    private void name(String tag, String name) {
        // Idling after the confirm click runs whatever the click posted to the main looper before
        // the caller starts waiting on services.
        AlertDialog dialog = dialog(tag);
        ((EditText) dialog.findViewById(R.id.view_node_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consumes the next started activity, so successive calls return successive starts.
     */
    private String started() {
        return shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Title of the screen's toolbar, which names the current room or folder.
     */
    private String title() {
        return ((Toolbar) mActivity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void browseRoomsFolderAndBack() throws Exception {
        // setup takes the screen through create and resume; the two rooms appear once the services
        // it started have run.
        mActivity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        runServicesUntil(() -> names(list()).equals("Team Vault"));
        assertEquals("Rooms", title());

        open("Team");
        runServicesUntil(() -> names(list()).equals("Documents readme.txt tone.mp3"));
        assertEquals("Team", title());

        // grid layout, kept in the settings; sorted by size (folders first)
        shadowOf(mActivity).clickMenuItem(R.id.action_change_layout);
        // Changing the layout hides the list view, so list() returns the grid from here on.
        assertEquals(View.GONE, mActivity.findViewById(R.id.list).getVisibility());
        shadowOf(mActivity).clickMenuItem(R.id.action_sort_size);
        // The grid keeps working after the sort, and the new order needs a fresh load.
        runServicesUntil(() -> names(list()).equals("Documents tone.mp3 readme.txt"));
        // The layout choice is written to the settings.
        assertEquals(SdsConstants.LayoutType.GRID, mApp.getSettings().getLayoutType());

        // pull to refresh shows a file another client added
        mServer.addFile(mServer.findNode("Team").id, "added.txt", new byte[100]);
        // The refresh is triggered by calling the layout's private listener directly, as a swipe
        // would.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) mActivity.findViewById(R.id.container_refresh);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // The 100-byte added.txt, which the server got without the app being told, lands between
        // tone.mp3 and readme.txt in the size order.
        runServicesUntil(() -> names(list()).equals("Documents tone.mp3 added.txt readme.txt"));

        // Back from a room returns to the rooms listing.
        mActivity.onBackPressed();
        runServicesUntil(() -> names(list()).equals("Team Vault"));
        assertEquals("Rooms", title());
        // at the top, back only warns once
        mActivity.onBackPressed();
        // At the top, the first back press leaves the screen running.
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void createRenameAndDeleteNodes() throws Exception {
        mActivity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        runServicesUntil(() -> names(list()).equals("Team Vault"));

        // at the top the button creates a room; an empty name or one with a ':' is refused
        mActivity.findViewById(R.id.fab).performClick();
        // The positive button starts disabled because the name is empty.
        AlertDialog create = dialog("create_room_fragment");
        assertFalse(create.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) create.findViewById(R.id.view_node_name)).setText("a:b");
        // A name containing ':' keeps the button disabled.
        assertFalse(create.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name("create_room_fragment", "Plans");
        // The new room sorts ahead of Team and Vault by name.
        runServicesUntil(() -> names(list()).equals("Plans Team Vault"));
        act(R.id.action_edit, "Plans");
        // The edit dialog opens already filled with the checked item's current name.
        EditText edited = (EditText) dialog("edit_fragment").findViewById(R.id.view_node_name);
        assertEquals("Plans", edited.getText().toString());
        name("edit_fragment", "Goals");
        runServicesUntil(() -> names(list()).equals("Goals Team Vault"));

        // in a room the button offers a sheet: new folder
        open("Team");
        // Inside a room, the floating button opens a sheet instead of a name dialog.
        runServicesUntil(() -> names(list()).equals("Documents readme.txt tone.mp3"));
        mActivity.findViewById(R.id.fab).performClick();
        // The sheet's folder entry opens a separate name dialog under its own tag.
        fragment("create_fragment").getDialog().findViewById(R.id.view_create_folder).performClick();
        name("create_folder_fragment", "Reports");
        runServicesUntil(() -> names(list()).equals("Documents Reports readme.txt tone.mp3"));

        // Two renames run before the wait; the final listing matches only after both have reached
        // the server and the list has reloaded.
        act(R.id.action_edit, "Reports");
        name("edit_fragment", "Archive");
        act(R.id.action_edit, "readme.txt");
        // The new name's extension is kept apart, so the row shows info.txt again.
        name("edit_fragment", "info.txt");
        runServicesUntil(() -> names(list()).equals("Archive Documents info.txt tone.mp3"));

        act(R.id.action_delete, "info.txt");
        // Deleting needs a confirmation in the delete dialog.
        dialog("delete_fragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServicesUntil(() -> names(list()).equals("Archive Documents tone.mp3"));
        // Several checked items are deleted with one confirmation.
        act(R.id.action_delete, "Archive", "tone.mp3");
        dialog("delete_fragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServicesUntil(() -> names(list()).equals("Documents"));
        // Only Documents is left under Team on the server.
        assertTrue(mServer.getChildren(mServer.findNode("Team").id).size() == 1);
    }

    /** Opens the picker the screen asked for and walks it down the path. */
    private PickerActivity picker(String... path) throws Exception {
        // Peeks without consuming, so pick() can still take this request off the queue later.
        Intent request = shadowOf(mActivity).peekNextStartedActivityForResult().intent;
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, request).setup().get();
        for (String name : path) {
            // Waits until each path step is listed before opening it; with no path, the picker
            // stays at its top level.
            runServicesUntil(() -> names(list(picker)).contains(name));
            open(picker, name);
        }
        return picker;
    }

    /** Confirms the picker's folder and hands the result back to the screen. */
    private void pick(PickerActivity picker) {
        // The floating button confirms the picker's current folder and sets its result.
        picker.findViewById(R.id.fab).performClick();
        // Consumes the request that picker() only peeked at and passes the picker's result back
        // against it.
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        shadowOf(mActivity).receiveResult(request, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    @Test
    public void moveAndCopyThroughThePicker() throws Exception {
        mActivity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        runServicesUntil(() -> names(list()).equals("Team Vault"));
        open("Team");
        runServicesUntil(() -> names(list()).equals("Documents readme.txt tone.mp3"));

        // a folder can't be moved to the top, where it is, or into itself
        act(R.id.action_move, "Documents");
        // The floating button is disabled at the top level, inside Team (the folder's current
        // parent) and inside the moving folder itself.
        PickerActivity picker = picker();
        assertFalse(picker.findViewById(R.id.fab).isEnabled());
        open(picker, "Team");
        assertFalse(picker.findViewById(R.id.fab).isEnabled());
        runServicesUntil(() -> names(list(picker)).equals("Documents readme.txt tone.mp3"));
        open(picker, "Documents");
        assertFalse(picker.findViewById(R.id.fab).isEnabled());
        // The picker is left by two back presses without a result; its request is dropped by hand,
        // and the row is unchecked because the action mode still holds it.
        picker.onBackPressed();
        picker.onBackPressed();
        shadowOf(mActivity).getNextStartedActivityForResult();
        list().setItemChecked(0, false);

        // The move and the copy both target Documents.
        act(R.id.action_move, "readme.txt");
        pick(picker("Team", "Documents"));
        act(R.id.action_copy, "tone.mp3");
        pick(picker("Team", "Documents"));
        // Documents ends with four children: notes.txt and photo.png plus the moved and copied
        // files, and tone.mp3 stays in Team because it was copied.
        runServicesUntil(() -> names(list()).equals("Documents tone.mp3") && mServer.getChildren(
                mServer.findNode("Documents").id).size() == 4);
        assertEquals(mServer.findNode("Documents"), mServer.findNode("readme.txt").parent);
    }

    @Test
    public void openFileShowDetailsAndShareLink() throws Exception {
        mActivity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        runServicesUntil(() -> names(list()).equals("Team Vault"));
        open("Team");
        runServicesUntil(() -> names(list()).equals("Documents readme.txt tone.mp3"));
        long readme = mServer.findNode("readme.txt").id;
        // URI through which the screen hands the downloaded file on, built from the node id.
        Uri uri = Uri.parse("content://de.m.net.files/downloads/" + readme);
        // Registers a viewer for that URI, so the screen's view intent resolves once the download
        // has finished.
        addViewer(uri, "text/plain");

        // a file is downloaded, then handed to a viewer
        open("readme.txt");
        // The download dialog is shown at once, before any service has run.
        assertTrue(fragment("download_fragment").getDialog().isShowing());
        runServicesUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        assertEquals(uri, shadowOf(mActivity).getNextStartedActivity().getData());
        // Reads the downloaded file back through the same URI the viewer was given.
        try (Scanner in = new Scanner(mApp.getContentResolver().openInputStream(uri), "UTF-8")) {
            assertEquals("Welcome to the team room.", in.nextLine());
        }

        // details of a row
        list().getChildAt(1).findViewById(R.id.image_details).performClick();
        // The details button pressed is on child 1, which is the readme.txt row after Documents at
        // 0.
        AlertDialog details = dialog("node_details_fragment");
        assertEquals("readme.txt", ((TextView) details.findViewById(R.id.view_name_content)).getText().toString());
        // The path shown is the parent folder, with a trailing slash.
        assertEquals("/Team/", ((TextView) details.findViewById(R.id.view_path_content)).getText().toString());
        details.dismiss();

        // a download link, offered to other apps
        act(R.id.action_share, "readme.txt");
        // Confirming creates a download share on the stub server.
        dialog("create_download_share_fragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServicesUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        // The started intent wraps the send intent in EXTRA_INTENT; its text is the server URL,
        // the public download path and the new share's access key.
        Intent send = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mServer.getUrl() + "/#/public/shares-downloads/" + mServer.getDownloadShares().get(0)
                .get("accessKey").getAsString(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void uploadPickedFiles() throws Exception {
        // Reading the picked files needs the storage permission, which is granted before the
        // screen starts.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mActivity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        runServicesUntil(() -> names(list()).equals("Team Vault"));
        open("Team");
        runServicesUntil(() -> names(list()).equals("Documents readme.txt tone.mp3"));

        mActivity.findViewById(R.id.fab).performClick();
        fragment("create_fragment").getDialog().findViewById(R.id.view_upload_file).performClick();
        // The upload entry asks for content with GET_CONTENT and waits for a result.
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // two files as a document provider hands them out (here the app's own provider)
        ClipData picked = null;
        // Each file is written under the app's uploads directory and addressed through the app's
        // own provider; the first file creates the ClipData and the second is added as an item, so
        // the result carries two URIs.
        for (String name : new String[]{"a.txt", "b.txt"}) {
            Files.write(new File(mApp.getFilesDir(), "uploads/" + name).toPath(), name.getBytes());
            Uri uri = Uri.parse("content://de.m.net.files/uploads/" + name);
            if (picked == null) {
                picked = ClipData.newRawUri(name, uri);
            } else {
                picked.addItem(new ClipData.Item(uri));
            }
        }
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, result);
        // each file's start sets the progress scale (the second file is 2000 bytes)
        mApp.sendBroadcast(new Intent("de.m.net.event.UPLOAD_STARTED").putExtra("UPLOAD_POS", 2)
                .putExtra("UPLOAD_TOTAL", 2).putExtra("BYTES_TOTAL", 2000L));
        // The broadcast sent above reports file 2 of 2 with 2000 bytes, which sets the progress
        // maximum to 2000.
        assertEquals(2000, ((ProgressDialog) fragment("upload_fragment").getDialog()).getMax());
        // Both uploaded files appear in name order.
        runServicesUntil(() -> names(list()).equals("Documents a.txt b.txt readme.txt tone.mp3"));
        // b.txt holds its own name as its content.
        assertEquals("b.txt", new String(mServer.getFileBytes(mServer.findNode("b.txt").id)));
        // The progress dialog is gone once the uploads are done.
        assertEquals(null, fragment("upload_fragment"));
    }

    @Test
    public void drawerEntriesAndEncryptionInfo() throws Exception {
        mActivity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        runServicesUntil(() -> names(list()).equals("Team Vault"));
        NavigationView nav = (NavigationView) mActivity.findViewById(R.id.nav_view);
        TextView user = (TextView) nav.getHeaderView(0).findViewById(R.id.view_name);
        // The drawer header shows the stored first and last name.
        assertEquals("Alice Archer", user.getText().toString());
        // The help and feedback entry is hidden.
        assertFalse(nav.getMenu().findItem(R.id.nav_help_feedback).isVisible());

        // The settings entry starts SettingsActivity.
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), started());

        // an encrypted room without a key password offers the encryption setup
        View info = mActivity.findViewById(R.id.container_info);
        // The info bar is hidden at the rooms level.
        assertEquals(View.GONE, info.getVisibility());
        open("Vault");
        // Opening Vault shows the info bar, and its action button starts the encryption setup.
        assertEquals(View.VISIBLE, info.getVisibility());
        info.findViewById(R.id.button_info_action).performClick();
        assertEquals(EncryptSetupActivity.class.getName(), started());

        // Logging out asks for confirmation first.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        dialog("logout_fragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the logout finish before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(), started());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void filterAndRecreate() throws Exception {
        // The controller is kept so the same activity can be recreated later.
        ActivityController<DirectoryActivity> controller = Robolectric.buildActivity(DirectoryActivity.class).setup();
        mActivity = controller.get();
        runServicesUntil(() -> names(list()).equals("Team Vault"));
        open("Team");
        // Only the first entry is checked here, because the wait just has to confirm that Team is
        // shown.
        runServicesUntil(() -> names(list()).startsWith("Documents"));
        open("Documents");
        runServicesUntil(() -> names(list()).equals("notes.txt photo.png"));

        // The image filter narrows the folder's listing to photo.png and shows the filter status
        // bar.
        shadowOf(mActivity).clickMenuItem(R.id.action_filter_image);
        runServicesUntil(() -> names(list()).equals("photo.png"));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.container_filter_status).getVisibility());

        // the screen is built again (as on rotation): same folder, same filter, same way back
        mActivity = controller.recreate().get();
        // The rebuilt screen shows the filtered folder without opening it again.
        runServicesUntil(() -> names(list()).equals("photo.png"));
        assertEquals("Documents", title());
        // Tapping the filter status clears the filter.
        mActivity.findViewById(R.id.image_filter_status).performClick();
        runServicesUntil(() -> names(list()).equals("notes.txt photo.png"));
        // Back still returns to Team after the screen was rebuilt.
        mActivity.onBackPressed();
        runServicesUntil(() -> names(list()).equals("Documents readme.txt tone.mp3"));
        assertEquals("Team", title());
    }

    @Test
    public void failuresAreShown() throws Exception {
        mActivity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        runServicesUntil(() -> names(list()).equals("Team Vault"));
        open("Team");
        runServicesUntil(() -> names(list()).equals("Documents readme.txt tone.mp3"));

        // a name that is taken
        act(R.id.action_edit, "readme.txt");
        // Renaming readme.txt to tone.mp3 clashes with the existing file, and an error dialog with
        // the general error title is shown.
        name("edit_fragment", "tone.mp3");
        runServicesUntil(() -> fragment("error_fragment") != null);
        assertEquals(mActivity.getString(R.string.title_error),
                fragment("error_fragment").getArguments().getString("title"));
        // The error dialog is dismissed so the next error fragment can be found.
        dialog("error_fragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // a file gone from the server
        mServer.deleteNode(mServer.findNode("readme.txt").id);
        // The row is still shown because the app hasn't synced since the deletion, so opening it
        // starts a download that fails.
        open("readme.txt");
        // The wait needs both the error dialog shown and the download dialog gone.
        runServicesUntil(() -> fragment("error_fragment") != null && fragment("download_fragment") == null);
        assertEquals(mActivity.getString(R.string.title_error_download),
                fragment("error_fragment").getArguments().getString("title"));
    }
}
