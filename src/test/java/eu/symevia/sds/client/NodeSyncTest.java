package eu.symevia.sds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import eu.symevia.sds.client.data.NodesRepository;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.service.node.NodeFetchService;
import eu.symevia.sds.client.service.node.NodeSyncService;
import eu.symevia.sds.rest.SdsResponseCode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NodeSyncTest {

    private StubServer mServer;
    private final SdsApplication mApp = TestSupport.app();

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.login(mServer, "alice");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Sends a forced SYNC as the directory screen does and waits for the sync thread. */
    private void sync() throws Exception {
        Intent intent = new Intent(mApp, NodeSyncService.class)
                .setAction(NodeSyncService.ACTION_SYNC).putExtra(NodeSyncService.EXTRA_FORCE, true);
        NodeSyncService service = Robolectric.buildService(NodeSyncService.class, intent)
                .create().startCommand(0, 1).get();
        Field f = NodeSyncService.class.getDeclaredField("mSyncThread");
        f.setAccessible(true);
        ((Thread) f.get(service)).join(20000);
    }

    /** Stored nodes as "parent_path name[.ext]". */
    static List<String> storedNodes(SdsApplication app) {
        List<String> nodes = new ArrayList<>();
        Cursor c = app.getContentResolver().query(SdsProviderContract.Nodes.CONTENT_URI,
                SdsProviderContract.Nodes.PROJECTION_BASIC, "_id != 0", null, "_id");
        while (c.moveToNext()) {
            nodes.add(c.getString(8) + c.getString(2) + (c.isNull(3) ? "" : "." + c.getString(3)));
        }
        c.close();
        return nodes;
    }

    @Test
    public void fullAndIncrementalSyncAndChildFetchFillTheProvider() throws Exception {
        sync();
        List<String> nodes = storedNodes(mApp);
        assertTrue(nodes.toString(), nodes.containsAll(List.of("/Team", "/Vault", "/Team/Documents",
                "/Team/readme.txt", "/Team/Documents/notes.txt", "/Team/Documents/photo.png")));

        mServer.renameNode(mServer.findNode("notes.txt").id, "minutes.txt");
        mServer.deleteNode(mServer.findNode("readme.txt").id);
        mServer.addFolder(mServer.findNode("Team").id, "v1.2");
        sync();
        nodes = storedNodes(mApp);
        assertTrue(nodes.toString(), nodes.containsAll(List.of("/Team/Documents/minutes.txt", "/Team/v1.2")));
        assertFalse(nodes.contains("/Team/Documents/notes.txt"));
        assertFalse(nodes.contains("/Team/readme.txt"));
        // A folder keeps the dot in its name, as the documents provider looks it up.
        assertTrue(new NodesRepository(mApp).getNodeId("/Team/", "v1.2", null) > 0);

        long documentsId = mServer.findNode("Documents").id;
        mServer.addFile(documentsId, "new.txt", new byte[]{1});
        TestSupport.handle(NodeFetchService.class, new Intent(mApp, NodeFetchService.class)
                .setAction(NodeFetchService.ACTION_FETCH_CHILDREN)
                .putExtra(NodeFetchService.EXTRA_NODE_ID, documentsId));
        assertTrue(storedNodes(mApp).contains("/Team/Documents/new.txt"));
    }

    @Test
    public void failedSyncsKeepStoredNodesAndReportTheCause() throws Exception {
        sync();
        List<String> before = storedNodes(mApp);

        // A pending EULA (412) is reported as the must-accept-EULA code.
        mServer.setPreconditions("alice", true, false, false);
        sync();
        assertEquals(SdsResponseCode.PRECONDITION_MUST_ACCEPT_EULA.getNumber(), lastSyncError());

        mServer.setPreconditions("alice", false, false, false);
        mServer.deleteNode(mServer.findNode("readme.txt").id);
        mServer.stop();
        sync();
        assertEquals(SdsResponseCode.NETWORK_COMMUNICATION_ERROR.getNumber(), lastSyncError());
        assertEquals(before, storedNodes(mApp));
    }

    private int lastSyncError() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        Intent last = null;
        for (Intent i : sent) {
            if (NodeSyncService.EVENT_SYNC_FAILED.equals(i.getAction())) {
                last = i;
            }
        }
        shadowOf(mApp).clearBroadcastIntents();
        return last.getIntExtra(NodeSyncService.EXTRA_ERROR_CODE, 0);
    }
}
