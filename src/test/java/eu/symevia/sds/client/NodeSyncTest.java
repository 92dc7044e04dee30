/*
 * Checks that NodeSyncService and NodeFetchService keep the provider's node tree in step with a
 * StubServer, logged in as alice before each test. The first test runs a full sync, changes the
 * server tree by rename, delete and add, syncs again and then fetches one folder's children,
 * comparing stored paths each time. The second makes syncs fail, first through a pending EULA and
 * then through a stopped server, reading each error code from the last EVENT_SYNC_FAILED
 * broadcast.
 */
package eu.symevia.sds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import eu.symevia.sds.client.data.NodesRepository;
import eu.symevia.sds.client.service.node.NodeFetchService;
import eu.symevia.sds.client.service.node.NodeSyncService;
import eu.symevia.sds.rest.SdsResponseCode;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    @Test
    public void fullAndIncrementalSyncAndChildFetchFillTheProvider() throws Exception {
        TestSupport.syncNodes();
        List<String> nodes = TestSupport.storedNodes();
        assertTrue(nodes.toString(), nodes.containsAll(List.of("/Team", "/Vault", "/Team/Documents",
                "/Team/readme.txt", "/Team/Documents/notes.txt", "/Team/Documents/photo.png")));

        // Rename, delete and add in one round: the second sync must apply all three and leave no
        // stale path behind.
        mServer.renameNode(mServer.findNode("notes.txt").id, "minutes.txt");
        mServer.deleteNode(mServer.findNode("readme.txt").id);
        mServer.addFolder(mServer.findNode("Team").id, "v1.2");
        TestSupport.syncNodes();
        nodes = TestSupport.storedNodes();
        assertTrue(nodes.toString(), nodes.containsAll(List.of("/Team/Documents/minutes.txt", "/Team/v1.2")));
        assertFalse(nodes.contains("/Team/Documents/notes.txt"));
        assertFalse(nodes.contains("/Team/readme.txt"));
        // A folder keeps the dot in its name, as the documents provider looks it up.
        assertTrue(new NodesRepository(mApp).getNodeId("/Team/", "v1.2", null) > 0);

        long documentsId = mServer.findNode("Documents").id;
        mServer.addFile(documentsId, "new.txt", new byte[]{1});
        // Fetching only the children of Documents picks up new.txt without another full sync.
        TestSupport.handle(NodeFetchService.class, new Intent(mApp, NodeFetchService.class)
                .setAction(NodeFetchService.ACTION_FETCH_CHILDREN)
                .putExtra(NodeFetchService.EXTRA_NODE_ID, documentsId));
        assertTrue(TestSupport.storedNodes().contains("/Team/Documents/new.txt"));
    }

    @Test
    public void failedSyncsKeepStoredNodesAndReportTheCause() throws Exception {
        TestSupport.syncNodes();
        // Snapshot of the provider before the failures; the last assertion requires it unchanged.
        List<String> before = TestSupport.storedNodes();

        // A pending EULA (412) is reported as the must-accept-EULA code.
        mServer.setPreconditions("alice", true, false, false);
        TestSupport.syncNodes();
        assertEquals(SdsResponseCode.PRECONDITION_MUST_ACCEPT_EULA.getNumber(), lastSyncError());

        // The EULA flag is cleared and readme.txt deleted on the server, so a working sync would
        // now drop it; stopping the server turns the next sync into a network error instead.
        mServer.setPreconditions("alice", false, false, false);
        mServer.deleteNode(mServer.findNode("readme.txt").id);
        mServer.stop();
        TestSupport.syncNodes();
        assertEquals(SdsResponseCode.NETWORK_COMMUNICATION_ERROR.getNumber(), lastSyncError());
        // Equality with the snapshot shows the failed sync removed nothing, though readme.txt is
        // gone from the server.
        assertEquals(before, TestSupport.storedNodes());
    }

    /**
     * Returns the code of the latest sync failure and clears the recorded broadcasts, so the next
     * call sees only new ones; it needs at least one failure since the last clear, and 0 means the
     * extra was missing.
     */
    private int lastSyncError() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        Intent last = null;
        // Each match overwrites the last, so the final EVENT_SYNC_FAILED broadcast wins when
        // several were sent.
        for (Intent i : sent) {
            if (NodeSyncService.EVENT_SYNC_FAILED.equals(i.getAction())) {
                last = i;
            }
        }
        shadowOf(mApp).clearBroadcastIntents();
        return last.getIntExtra(NodeSyncService.EXTRA_ERROR_CODE, 0);
    }
}
