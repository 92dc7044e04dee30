/*
 * Pages through a node's children on the server and reconciles the local nodes table for that
 * parent in a single batch. Local children that are missing from the response, or that are present
 * but neither a room nor readable, get delete operations. Every returned child gets an insert or
 * update operation. A 404 on the first page yields null, and fetchWithResult then deletes the
 * parent row itself instead. Network errors, HTTP errors other than 404 and batch failures all
 * surface as NodeFetchException carrying a response code.
 */
package eu.symevia.sds.client.service.node;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.rest.HttpStatus;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.model.NodeList;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Task for fetching child nodes and updating the local database.
 */
@SuppressLint("DefaultLocale")
public class FetchChildNodesTask extends FetchTask {

    /**
     * Requested per call as the limit; the offset then advances by the number of items actually
     * returned, not by this constant.
     */
    private static final int NODES_PAGE_SIZE = 250;

    private static final String LOG_TAG = FetchChildNodesTask.class.getSimpleName();

    public FetchChildNodesTask(SdsApplication application) {
        super(application);
    }

    /**
     * Runs the full sync and discards the child list.
     */
    @Override
    public void fetch(long nodeId) throws InterruptedException, NodeFetchException {
        fetchWithResult(nodeId);
    }

    /**
     * An empty list and null differ: an empty list still runs updateNodes and so deletes every
     * local child, while null (404) deletes the parent row, which deleteNode skips for id 0.
     */
    public List<Node> fetchWithResult(long nodeId) throws InterruptedException, NodeFetchException {
        List<Node> nodes = getNodes(nodeId);
        if (nodes != null) {
            updateNodes(nodeId, nodes);
        } else {
            deleteNode(nodeId);
        }
        return nodes;
    }

    /**
     * Example: with range.total 600, pages of 250, 250 and 100 arrive and offset reaches 600,
     * ending the loop. An empty page also stops it even if total claims more. A 404 on a later
     * page ends the loop while keeping the children already gathered.
     */
    private List<Node> getNodes(long nodeId) throws InterruptedException, NodeFetchException {
        List<Node> nodes = null;
        NodeList nodeList;
        int offset = 0;
        do {
            nodeList = getNodes(nodeId, offset, NODES_PAGE_SIZE);
            if (nodeList != null) {
                // Created lazily so that a 404 on the first page returns null, while a found node
                // with zero children returns an empty list.
                if (nodes == null) {
                    nodes = new ArrayList<>();
                }
                Collections.addAll(nodes, nodeList.items);
                offset += nodeList.items.length;
            }
        } while (nodeList != null && nodeList.items.length > 0 && offset < nodeList.range.total);
        return nodes;
    }

    /**
     * Returns the page body on a 2xx response, null on 404, and throws otherwise;
     * InterruptedException from the request helper passes straight through.
     */
    private NodeList getNodes(long nodeId, int offset, int limit)
            throws InterruptedException, NodeFetchException {
        String authToken = mApplication.getAuthToken();
        Call<NodeList> call = mService.getNodes(authToken, nodeId, 0, null, offset, limit);
        Response<NodeList> result;
        try {
            // An IOException is mapped to the network error code; the exception itself is not
            // logged.
            result = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at node sync of node '%d'!",
                    nodeId));
            throw new NodeFetchException("Server communication error!", nodeId,
                    SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        NodeList nodeList;
        if (result.isSuccessful()) {
            nodeList = result.body();
        } else if (result.code() == HttpStatus.NOT_FOUND.value()) {
            nodeList = null;
        } else {
            // The error body is parsed into an SdsResponseCode for the exception, while the
            // message keeps the raw HTTP status.
            SdsResponseCode responseCode = SdsErrorParser.parseNodesQueryError(result);
            Log.e(LOG_TAG, String.format("Node sync of node '%d' failed with '%d'!", nodeId,
                    responseCode.getNumber()));
            throw new NodeFetchException(String.format("API error '%d'!", result.code()), nodeId,
                    responseCode);
        }
        return nodeList;
    }

    /**
     * Snapshots the ids of current local children, then builds delete operations followed by
     * insert or update operations, and applies them in one applyBatch call.
     */
    private void updateNodes(long nodeId, List<Node> nodes) throws NodeFetchException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Column 0 of the basic projection is read as the node id.
        Cursor currentNodes = mApplication.getContentResolver().query(SdsProviderContract.Nodes.CONTENT_URI,
                SdsProviderContract.Nodes.PROJECTION_BASIC, "parent_id=?",
                new String[] {Long.toString(nodeId)}, null);
        ArrayList<Long> currentNodeIds = new ArrayList<>();
        while (currentNodes != null && currentNodes.moveToNext()) {
            currentNodeIds.add(currentNodes.getLong(0));
        }
        // The cursor is closed before any operation is built, and a null cursor is treated as no
        // local children.
        if (currentNodes != null) {
            currentNodes.close();
        }
        // A nested scan over the local and server lists, so the cost grows with their product.
        for (Long currentNodeId : currentNodeIds) {
            boolean found = false;
            for (Node node : nodes) {
                if (ObjectUtils.equals(node.id, currentNodeId)) {
                    // A matching child is kept only if it is a room or carries read permission;
                    // otherwise found stays false and it is deleted.
                    if (ObjectUtils.equals(node.type, "room") || node.permissions.read) {
                        found = true;
                    }
                    break;
                }
            }
            if (!found) {
                ops.add(ContentProviderOperation.newDelete(SdsProviderContract.Nodes.buildUri(currentNodeId))
                        .build());
            }
        }
        // A single timestamp is shared as client_version by every row written in this sync.
        long clientVersion = System.currentTimeMillis();
        for (Node node : nodes) {
            // Insert versus update depends only on whether the id was in the local snapshot taken
            // above.
            ops.add(createNodeOperation(!currentNodeIds.contains(node.id), node, clientVersion));
        }
        try {
            // Any provider, remote or operation failure is logged with its cause and rethrown as a
            // database error for this parent.
            mApplication.getContentResolver().applyBatch("de.m.net.data", ops);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!",
                    nodeId), e);
            throw new NodeFetchException("Database error!", nodeId,
                    SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }
}
