/*
 * Drives NodeService actions end to end against a StubServer logged in as alice. Each run call
 * builds the intent the directory screen sends, handles it, then handles the NodeFetchService
 * intents it started, and returns the provider's stored paths so a test can see the local copy
 * followed the server. The single test walks one tree through create, rename, copy, move, delete
 * and share, so each step depends on names made by the steps before it.
 */
package eu.symevia.sds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import eu.symevia.sds.client.service.node.NodeFetchService;
import eu.symevia.sds.client.service.node.NodeService;

import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NodeServiceTest {

    private StubServer mServer;
    /**
     * mServer is assigned inside the test itself, before any helper that reads it runs.
     */
    private final SdsApplication mApp = TestSupport.app();

    @After
    public void tearDown() {
        mServer.stop();
    }

    private long id(String name) {
        // Looks the node up by name on the stub, so a name must occur once in its tree for the id
        // to be the intended one.
        return mServer.findNode(name).id;
    }

    /** Runs a NodeService action as the directory screen sends it, then the fetches it starts. */
    private List<String> run(String action, Intent extras) {
        Intent intent = new Intent(mApp, NodeService.class).setAction(action).putExtras(extras);
        TestSupport.handle(NodeService.class, intent);
        // Fetches started by the action are handled here explicitly, so the provider already shows
        // their results when it is read.
        TestSupport.handleStarted(NodeFetchService.class);
        return TestSupport.storedNodes();
    }

    private static Intent node(long nodeId, String name) {
        return new Intent().putExtra(NodeService.EXTRA_NODE_ID, nodeId).putExtra(NodeService.EXTRA_NAME, name);
    }

    /**
     * The varargs become the long[] extra; target 0 is the root, as a room created at node 0 lands
     * at /Board.
     */
    private static Intent nodes(long targetId, long... nodeIds) {
        return new Intent().putExtra(NodeService.EXTRA_TARGET_NODE_ID, targetId)
                .putExtra(NodeService.EXTRA_NODE_IDS, nodeIds);
    }

    @Test
    public void nodeActionsChangeServerAndProvider() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.login(mServer, "alice");
        // A recursive fetch of Team fills the provider with its subtree first, so later path
        // checks compare against existing rows.
        TestSupport.handle(NodeFetchService.class, new Intent(mApp, NodeFetchService.class)
                .setAction(NodeFetchService.ACTION_FETCH_NODE).putExtra(NodeFetchService.EXTRA_NODE_ID, id("Team"))
                .putExtra(NodeFetchService.EXTRA_RECURSIVE, true));

        assertTrue(run(NodeService.ACTION_CREATE_FOLDER, node(id("Team"), "Plans")).contains("/Team/Plans"));
        assertTrue(run(NodeService.ACTION_CREATE_ROOM, node(0, "Board")).contains("/Board"));
        assertTrue(run(NodeService.ACTION_UPDATE_ROOM, node(id("Board"), "Board2")).contains("/Board2"));
        assertTrue(run(NodeService.ACTION_UPDATE_FOLDER, node(id("Plans"), "Plans2")).contains("/Team/Plans2"));
        // A renamed file must replace its old row rather than add a second one, hence both checks.
        List<String> stored = run(NodeService.ACTION_UPDATE_FILE, node(id("readme.txt"), "read.txt"));
        assertTrue(stored.contains("/Team/read.txt"));
        assertFalse(stored.contains("/Team/readme.txt"));

        // Copying read.txt into Documents keeps the original; the move below must also remove
        // tone.mp3 from /Team.
        assertTrue(run(NodeService.ACTION_COPY_NODES, nodes(id("Documents"), id("read.txt")))
                .contains("/Team/Documents/read.txt"));
        stored = run(NodeService.ACTION_MOVE_NODES, nodes(id("Plans2"), id("tone.mp3")));
        assertTrue(stored.contains("/Team/Plans2/tone.mp3"));
        assertFalse(stored.contains("/Team/tone.mp3"));

        // Deleting Documents must drop its whole subtree from the provider and from the server,
        // checked through notes.txt inside it.
        stored = run(NodeService.ACTION_DELETE_NODES, nodes(0, id("Documents")));
        assertFalse(stored.toString(), stored.stream().anyMatch(n -> n.startsWith("/Team/Documents")));
        assertEquals(null, mServer.findNode("notes.txt"));

        // Sharing takes no name, so null is passed; its result comes as a broadcast, not as a
        // stored node.
        run(NodeService.ACTION_SHARE_NODE, node(id("tone.mp3"), null));
        Intent shared = Stream.of(shadowOf(mApp).getBroadcastIntents().toArray(new Intent[0]))
                .filter(i -> NodeService.EVENT_SHARE_CREATED.equals(i.getAction())).findFirst().get();
        // The access key in the broadcast must equal the one the stub recorded for its first
        // download share.
        assertEquals(mServer.getDownloadShares().get(0).get("accessKey").getAsString(),
                shared.getStringExtra(NodeService.EXTRA_ACCESS_KEY));
    }
}
