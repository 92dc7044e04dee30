/*
 * Brings a room up to date after its stored version fell behind the server. It syncs the room
 * node, pages through the nodes below it whose branch version is newer than the last synced one,
 * and then syncs the children of each of those nodes. Paging, interruption checks and the
 * not-found case are handled in getChangedNodes and fetchChangedNodes, and a NodeSyncException is
 * logged and rethrown to the caller.
 */
package eu.symevia.sds.client.service.node;

import android.annotation.SuppressLint;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.model.RoomData;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.HttpStatus;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.model.NodeList;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

@SuppressLint("DefaultLocale")
public class SyncIncrementalTask extends SyncTask {

    protected static final String LOG_TAG = SyncIncrementalTask.class.getSimpleName();

    public SyncIncrementalTask(final SdsApplication application) {

        super(application);
    }

    @Override
    public void sync(final RoomData room, final long lastVersion) throws InterruptedException, NodeSyncException {

        Log.d(LOG_TAG, String.format("Started incremental sync of '%s%s'.", room.getParentPath(), room.getName()));

        try {

            // sync the node itself
            syncNode(room.getId());

            // get all changed and created nodes
            final List<Node> nodes = getChangedNodes(room.getId(), lastVersion);
            Log.d(LOG_TAG, String.format("%d nodes have been changed.", nodes.size()));

            // sync all changed and created nodes
            for (final Node node : nodes) {
                // Only the children of changed nodes are synced; branches below the room with no
                // newer version are left alone.
                syncChildNodes(node.id);
            }

        } catch (final NodeSyncException e) {
            Log.d(LOG_TAG, String.format("Incremental sync of '%s%s' failed with '%d'!", room.getParentPath(), room.getName(), e.getCode().getNumber()));
            throw e;
        }

        Log.d(LOG_TAG, String.format("Finished incremental sync of '%s%s'.", room.getParentPath(), room.getName()));
    }

    private List<Node> getChangedNodes(final long nodeId, final long serverVersion) throws InterruptedException, NodeSyncException {

        final List<Node> nodes = new ArrayList<>();

        NodeList list;
        // Counts the items received so far and serves as the offset of the next page.
        int index = 0;
        final int size = NODES_PAGE_SIZE;
        do {

            // fetch next list
            list = fetchChangedNodes(nodeId, serverVersion, index, size);
            // Checked after each page, so a cancel stops the loop before the next request.
            if (mThread.isInterrupted()) {
                throw new InterruptedException();
            }

            // add nodes
            if (list != null && list.items != null) {
                Collections.addAll(nodes, list.items);
                // Advanced by the items actually returned: for a total of 250 served in pages of
                // 100, the offsets are 0, 100 and 200, and the loop ends when index reaches 250.
                index += list.items.length;
            }
        } while (list != null && list.range != null && index < list.range.total);

        // sort nodes by level
        sortNodesByLevel(nodes);
        return nodes;
    }

    private NodeList fetchChangedNodes(final long nodeId, final long serverVersion, final int index, final int size) throws InterruptedException, NodeSyncException {

        final String authToken = mApplication.getAuthToken();

        // execute HTTP request
        String search = "type:eq:room:folder|branchVersion:ge:" + (serverVersion + 1);
        // The filter uses ge on serverVersion + 1, so for stored version 41 only nodes with branch
        // version 42 or higher match.
        search = HttpUtils.escapeQueryValue(LOG_TAG, search);
        final Call<NodeList> call = mService.searchNodes(authToken, "*", nodeId, -1, search, index, size);
        final Response<NodeList> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (final IOException ex) {
            Log.e(LOG_TAG, "Server communication failed at query of changed nodes!");
            // Node id 0, as for the room query in NodeSyncService.
            throw new NodeSyncException("Server communication error!", 0L, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        if (response.isSuccessful()) {
            return response.body();
        }

        if (response.code() == HttpStatus.NOT_FOUND.value()) {
            // A 404 returns null, which ends paging in getChangedNodes and keeps the nodes already
            // collected, so this case does not fail the sync.
            return null;
        }

        final SdsResponseCode code = SdsErrorParser.parseNodesQueryError(response);
        Log.e(LOG_TAG, String.format("Query of changed nodes failed with '%d'!", code.getNumber()));
        // Any other failure maps the error body to an SdsResponseCode, while the message keeps the
        // HTTP status.
        throw new NodeSyncException(String.format("API error '%d'!", response.code()), 0L, code);
    }
}
