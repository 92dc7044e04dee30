/*
 * Syncs one node by reading its local row and its server copy, then inserting, updating or
 * deleting the local row depending on which of the two exist. The local row is read before the
 * request is made. The server node is returned, or null when the server answers 404. Network
 * errors, HTTP errors other than 404 and database failures are rethrown as NodeFetchException with
 * a response code, as in the child task.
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
import eu.symevia.sds.client.model.NodeData;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.HttpStatus;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Task for fetching the basic node and updating the local database.
 */
@SuppressLint("DefaultLocale")
public class FetchNodeTask extends FetchTask {

    private static final String LOG_TAG = FetchNodeTask.class.getSimpleName();

    public FetchNodeTask(SdsApplication application) {
        super(application);
    }

    /**
     * Runs the sync and discards the returned node.
     */
    @Override
    public void fetch(long nodeId) throws InterruptedException, NodeFetchException {
        fetchWithResult(nodeId);
    }

    /**
     * Decision table: local absent and remote present means insert; both present means update;
     * local present and remote 404 means delete; both absent means nothing is written and null is
     * returned.
     */
    public Node fetchWithResult(long nodeId) throws InterruptedException, NodeFetchException {
        NodeData localNode = getLocalNode(nodeId);
        Node remoteNode = getRemoteNode(nodeId);
        if (localNode == null && remoteNode != null) {
            insertNode(nodeId, remoteNode);
        } else if (localNode != null && remoteNode != null) {
            updateNode(nodeId, remoteNode);
        } else if (localNode != null && remoteNode == null) {
            deleteNode(nodeId);
        }
        return remoteNode;
    }

    /**
     * Reads columns 0 and 6 of the basic projection as id and version. Returns null when the
     * cursor is null or has no row.
     */
    private NodeData getLocalNode(long nodeId) {
        Cursor cursor = mApplication.getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        NodeData node = null;
        if (cursor != null && cursor.moveToNext()) {
            node = new NodeData();
            node.setId(cursor.getLong(0));
            node.setVersion(cursor.getLong(6));
        }
        if (cursor != null) {
            cursor.close();
        }
        return node;
    }

    /**
     * Yields the body on a 2xx response and null on 404. Any other status is parsed into a
     * response code and thrown.
     */
    private Node getRemoteNode(long nodeId) throws InterruptedException, NodeFetchException {
        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.getNode(authToken, nodeId);
        Response<Node> result;
        try {
            // An IOException becomes a network communication error; interruption propagates
            // unchanged.
            result = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at node sync of node '%d'!",
                    nodeId));
            throw new NodeFetchException("Server communication error!", nodeId,
                    SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        Node node;
        if (result.isSuccessful()) {
            node = result.body();
        } else if (result.code() == HttpStatus.NOT_FOUND.value()) {
            node = null;
        } else {
            SdsResponseCode responseCode = SdsErrorParser.parseNodesQueryError(result);
            Log.e(LOG_TAG, String.format("Node sync of node '%d' failed with '%d'!", nodeId,
                    responseCode.getNumber()));
            throw new NodeFetchException(String.format("API error '%d'!", result.code()), nodeId,
                    responseCode);
        }
        return node;
    }

    /**
     * Writes a single insert with the server id as the row id, stamped with the current time as
     * client_version.
     */
    private void insertNode(long nodeId, Node node) throws NodeFetchException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        long clientVersion = System.currentTimeMillis();
        ops.add(createNodeOperation(true, node, clientVersion));
        try {
            // On failure the cause is not passed to the log call, unlike in the child task.
            mApplication.getContentResolver().applyBatch("de.m.net.data", ops);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!",
                    nodeId));
            throw new NodeFetchException("Database error!", nodeId,
                    SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * Same as insertNode, except the operation is an update addressed to the node's own row URI.
     */
    private void updateNode(long nodeId, Node node) throws NodeFetchException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        long clientVersion = System.currentTimeMillis();
        ops.add(createNodeOperation(false, node, clientVersion));
        try {
            mApplication.getContentResolver().applyBatch("de.m.net.data", ops);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!",
                    nodeId));
            throw new NodeFetchException("Database error!", nodeId,
                    SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }
}
