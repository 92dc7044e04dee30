/*
 * Runs room, folder and file operations requested by intents: create, rename, copy, move, delete
 * and share-link creation, each handled on the IntentService worker thread one intent at a time.
 * onHandleIntent picks a handler by action; each handler reads its extras, builds a REST request,
 * sends it with the application's auth token through HttpUtils.executeHttpRequest, and on a
 * network or server error broadcasts EVENT_FAILED with a response code. After success most
 * handlers start NodeFetchService so the local node data is reloaded, and some also broadcast a
 * success event. Deletion instead removes the local rows itself in one content provider batch.
 */
package eu.symevia.sds.client.service.node;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.client.util.TypeUtils;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.CopyNodesRequest;
import eu.symevia.sds.rest.model.CreateDownloadShareRequest;
import eu.symevia.sds.rest.model.CreateFolderRequest;
import eu.symevia.sds.rest.model.CreateRoomRequest;
import eu.symevia.sds.rest.model.DeleteNodeRequest;
import eu.symevia.sds.rest.model.DownloadShare;
import eu.symevia.sds.rest.model.MoveNodesRequest;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.model.UpdateFileRequest;
import eu.symevia.sds.rest.model.UpdateFolderRequest;
import eu.symevia.sds.rest.model.UpdateRoomRequest;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Request service for operations on nodes.
 */
public class NodeService extends IntentService {

    /**
     * Intent actions accepted by onHandleIntent; each maps to exactly one private handler, and any
     * other action makes onHandleIntent throw.
     */
    public static final String ACTION_CREATE_ROOM = "de.m.net.action.CREATE_ROOM";
    public static final String ACTION_CREATE_FOLDER = "de.m.net.action.CREATE_FOLDER";
    public static final String ACTION_UPDATE_ROOM = "de.m.net.action.UPDATE_ROOM";
    public static final String ACTION_UPDATE_FOLDER = "de.m.net.action.UPDATE_FOLDER";
    public static final String ACTION_UPDATE_FILE = "de.m.net.action.UPDATE_FILE";
    public static final String ACTION_COPY_NODES = "de.m.net.action.COPY_NODES";
    public static final String ACTION_MOVE_NODES = "de.m.net.action.MOVE_NODES";
    public static final String ACTION_DELETE_NODES = "de.m.net.action.UPDATE_NODES";
    public static final String ACTION_SHARE_NODE = "de.m.net.action.SHARE_NODE";

    /**
     * Broadcast actions sent back to listeners; EVENT_FAILED carries EXTRA_ERROR_CODE plus
     * EXTRA_NODE_ID for single-node operations or EXTRA_NODE_IDS for copy, move and delete.
     */
    public static final String EVENT_FAILED = "de.m.net.event.UPDATE_FAILED";
    public static final String EVENT_FOLDER_CREATED = "de.m.net.event.FOLDER_CREATED";
    public static final String EVENT_NODES_COPIED = "de.m.net.event.NODES_COPIED";
    public static final String EVENT_NODES_MOVED = "de.m.net.event.NODES_MOVED";
    public static final String EVENT_SHARE_CREATED = "de.m.net.event.SHARE_CREATED";

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; EXTRA_NODE_ID is also passed
     * on to NodeFetchService.
     */
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_NODE_IDS = "NODE_IDS";
    public static final String EXTRA_NAME = "NAME";
    public static final String EXTRA_SOURCE_NODE_ID = "SOURCE_NODE_ID";
    public static final String EXTRA_TARGET_NODE_ID = "TARGET_NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String EXTRA_ACCESS_KEY = "ACCESS_KEY";

    private static final String LOG_TAG = NodeService.class.getSimpleName();

    /**
     * Both are set in onCreate, which the framework runs before any intent reaches onHandleIntent,
     * so handlers may use them without null checks.
     */
    private SdsApplication mApplication;
    private SdsService mService;

    public NodeService() {

        super(NodeService.class.getName());
    }

    @Override
    public void onCreate() {

        super.onCreate();

        mApplication = (SdsApplication) getApplication();
        mService = mApplication.getSdsService();
    }

    /**
     * Runs on the worker thread, so the blocking HTTP calls in the handlers do not block the main
     * thread; an intent without an action is treated as a programming error and throws rather than
     * being ignored.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        String action = intent.getAction();
        if(action == null) {
            throw new IllegalStateException("Action missing!");
        }

        switch(action) {
            case ACTION_CREATE_ROOM:
                createRoom(intent);
                break;
            case ACTION_CREATE_FOLDER:
                createFolder(intent);
                break;
            case ACTION_UPDATE_ROOM:
                updateRoom(intent);
                break;
            case ACTION_UPDATE_FOLDER:
                updateFolder(intent);
                break;
            case ACTION_UPDATE_FILE:
                updateFile(intent);
                break;
            case ACTION_COPY_NODES:
                copyNodes(intent);
                break;
            case ACTION_MOVE_NODES:
                moveNodes(intent);
                break;
            case ACTION_DELETE_NODES:
                deleteNodes(intent);
                break;
            case ACTION_SHARE_NODE:
                shareNode(intent);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
    }

    /**
     * Creates a room under the given parent with the current user as its only admin, then reloads
     * the parent's children; no success event is broadcast, listeners only hear about failures.
     */
    private void createRoom(final Intent intent) {

        // A missing EXTRA_NODE_ID reads as 0, which this method treats as having no parent.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UserData userData = mApplication.getUserData();
        CreateRoomRequest createRoomRequest = new CreateRoomRequest();
        // For example, nodeId 0 leaves parentId unset in the request, while nodeId 42 sets
        // parentId to 42; the children fetch below still uses 0 in the first case.
        if(nodeId != 0) {
            createRoomRequest.parentId = nodeId;
        }
        createRoomRequest.name = name;
        // A one-element array holding the logged-in user's id, taken from the application's
        // UserData.
        createRoomRequest.adminIds = new Long[1];
        createRoomRequest.adminIds[0] = userData.getId();

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.createRoom(authToken, createRoomRequest);
        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch(InterruptedException e) {
            return;
        } catch(IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of room '%s'!", name));
            sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        // A non-2xx response is turned into a specific SdsResponseCode by the room-creation
        // parser, and that code's number is what listeners receive.
        if(!response.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseRoomCreationError(response);
            Log.e(LOG_TAG, String.format("Creation of room '%s' failed with '%d'!", name, code.getNumber()));
            sendErrorBroadcast(nodeId, code);
            return;
        }

        // Reloads the children of the parent so the new room appears in local data.
        executeNodeChildrenFetch(nodeId);
    }

    /**
     * Creates a folder under the given parent, refreshes that parent's children and broadcasts
     * EVENT_FOLDER_CREATED with the requested name and the parent id.
     */
    private void createFolder(final Intent intent) {

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        CreateFolderRequest createFolderRequest = new CreateFolderRequest();
        // Unlike createRoom, parentId is always set, including to 0 when the extra is missing.
        createFolderRequest.parentId = nodeId;
        createFolderRequest.name = name;

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.createFolder(authToken, createFolderRequest);
        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch(InterruptedException e) {
            return;
        } catch(IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of folder '%s'!", name));
            sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if(!response.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseFolderCreationError(response);
            Log.e(LOG_TAG, String.format("Creation of folder '%s' failed with '%d'!", name, code.getNumber()));
            sendErrorBroadcast(nodeId, code);
            return;
        }

        // The refresh is started before the success broadcast; it runs in NodeFetchService, so it
        // may still be in progress when listeners receive the event.
        executeNodeChildrenFetch(nodeId);

        Intent i = new Intent(EVENT_FOLDER_CREATED);
        i.putExtra(EXTRA_NAME, name);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    /**
     * Renames a room and then reloads the children of the parent reported in the server's response
     * rather than any id from the intent.
     */
    private void updateRoom(final Intent intent) {

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UpdateRoomRequest request = new UpdateRoomRequest();
        request.name = name;

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.updateRoom(authToken, nodeId, request);
        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch(InterruptedException e) {
            return;
        } catch(IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at update of room '%s'!", nodeId));
            sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if(!response.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseUpdateRoomError(response);
            Log.e(LOG_TAG, String.format("Update of room '%s' failed with '%d'!", nodeId, code.getNumber()));
            sendErrorBroadcast(nodeId, code);
            return;
        }

        // Assumes a successful response has a body; the parent comes from the returned node.
        Node node = response.body();
        // A null parentId maps to 0, so renaming a top-level room reloads the children of node 0.
        executeNodeChildrenFetch(node.parentId != null ? node.parentId : 0);
    }

    /**
     * Renames a folder; error handling and refresh follow the same pattern as updateRoom, but with
     * the folder-specific error parser.
     */
    private void updateFolder(final Intent intent) {

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UpdateFolderRequest request = new UpdateFolderRequest();
        request.name = name;

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.updateFolder(authToken, nodeId, request);
        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch(InterruptedException e) {
            return;
        } catch(IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at renaming of folder '%s'!", nodeId));
            sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if(!response.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseUpdateFolderError(response);
            Log.e(LOG_TAG, String.format("Renaming of folder '%s' failed with '%d'!", nodeId, code.getNumber()));
            sendErrorBroadcast(nodeId, code);
            return;
        }

        Node node = response.body();
        executeNodeChildrenFetch(node.parentId != null ? node.parentId : 0);
    }

    /**
     * Renames a file by sending only the new name; the refresh target is the parent taken from the
     * returned node, as in updateRoom.
     */
    private void updateFile(final Intent intent) {

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        String name = intent.getStringExtra(EXTRA_NAME);

        UpdateFileRequest request = new UpdateFileRequest();
        request.name = name;

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.updateFile(authToken, nodeId, request);
        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch(InterruptedException e) {
            return;
        } catch(IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at metadata update of file '%s'!", nodeId));
            sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if(!response.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseUpdateFileError(response);
            Log.e(LOG_TAG, String.format("Metadata update of file '%s' failed with '%d'!", nodeId, code.getNumber()));
            sendErrorBroadcast(nodeId, code);
            return;
        }

        Node node = response.body();
        executeNodeChildrenFetch(node.parentId != null ? node.parentId : 0);
    }

    /**
     * Copies the listed nodes into the target node, reloads the target's children and broadcasts
     * EVENT_NODES_COPIED with no extras.
     */
    private void copyNodes(final Intent intent) {

        long targetNodeId = intent.getLongExtra(EXTRA_TARGET_NODE_ID, 0);
        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        CopyNodesRequest request = new CopyNodesRequest();
        // Converts the primitive long[] extra into the Long[] the request model holds.
        request.nodeIds = TypeUtils.toLongArray(nodeIds);

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.copyNodes(authToken, targetNodeId, request);
        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch(InterruptedException e) {
            return;
        } catch(IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at copy of nodes '%s'!", Arrays.toString(nodeIds)));
            // Failures of batch operations report the whole id array, so listeners cannot tell
            // which individual node caused the error.
            sendErrorBroadcast(nodeIds, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if(!response.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseNodeCopyError(response);
            Log.e(LOG_TAG, String.format("Copy of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds), code.getNumber()));
            sendErrorBroadcast(nodeIds, code);
            return;
        }

        // Only the target is refreshed; the sources are unchanged by a copy.
        executeNodeChildrenFetch(targetNodeId);

        Intent i = new Intent(EVENT_NODES_COPIED);
        sendBroadcast(i);
    }

    /**
     * Moves the listed nodes into the target node, then refetches each moved node and broadcasts
     * EVENT_NODES_MOVED.
     */
    private void moveNodes(final Intent intent) {

        long targetNodeId = intent.getLongExtra(EXTRA_TARGET_NODE_ID, 0);
        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        MoveNodesRequest request = new MoveNodesRequest();
        request.nodeIds = TypeUtils.toLongArray(nodeIds);

        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.moveNodes(authToken, targetNodeId, request);
        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch(InterruptedException e) {
            return;
        } catch(IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at move of nodes '%s'!", Arrays.toString(nodeIds)));
            sendErrorBroadcast(nodeIds, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if(!response.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseNodeMoveError(response);
            Log.e(LOG_TAG, String.format("Move of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds), code.getNumber()));
            sendErrorBroadcast(nodeIds, code);
            return;
        }

        // Each moved node is refetched individually with the recursive flag, rather than
        // refreshing the target's children as copyNodes does; for three moved ids this starts
        // three NodeFetchService requests.
        for(long nodeId : nodeIds) {
            executeNodeFetch(nodeId);
        }

        Intent i = new Intent(EVENT_NODES_MOVED);
        sendBroadcast(i);
    }

    /**
     * Deletes the listed nodes on the server, then removes their rows from the local content
     * provider; no NodeFetchService refresh is started and no success event is broadcast.
     */
    private void deleteNodes(final Intent intent) {

        long[] nodeIds = intent.getLongArrayExtra(EXTRA_NODE_IDS);

        DeleteNodeRequest request = new DeleteNodeRequest();
        request.nodeIds = TypeUtils.toLongArray(nodeIds);

        String authToken = mApplication.getAuthToken();
        Call<Void> call = mService.deleteNodes(authToken, request);
        Response<Void> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch(InterruptedException e) {
            return;
        } catch(IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at deletion of nodes '%s'!", Arrays.toString(nodeIds)));
            sendErrorBroadcast(nodeIds, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if(!response.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseNodeDeletionError(response);
            Log.e(LOG_TAG, String.format("Deletion of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds), code.getNumber()));
            sendErrorBroadcast(nodeIds, code);
            return;
        }

        // One delete operation per node URI, applied together in a single batch after the server
        // has confirmed the deletion.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for(long nodeId : nodeIds) {
            ops.add(ContentProviderOperation.newDelete(SdsProviderContract.Nodes.buildUri(nodeId)).build());
        }
        // If the local batch fails, the nodes are already gone on the server, so the failure is
        // reported as DATABASE_UNKNOWN_ERROR rather than retried.
        try {
            mApplication.getContentResolver().applyBatch(
                    "de.m.net.data", ops);
        } catch(ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at deletion of nodes '%s'!", Arrays.toString(nodeIds)));
            sendErrorBroadcast(nodeIds, SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * Creates a download share link for a file without notifying the creator or sending mail, and
     * broadcasts the resulting access key with EVENT_SHARE_CREATED.
     */
    private void shareNode(final Intent intent) {

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        // Encrypted nodes are rejected locally with CRYPTO_SHARE_LINK_NOT_SUPPORTED before any
        // request is sent, using the locally stored flag.
        if(isNodeEncrypted(nodeId)) {
            sendErrorBroadcast(nodeId, SdsResponseCode.CRYPTO_SHARE_LINK_NOT_SUPPORTED);
            return;
        }

        CreateDownloadShareRequest request = new CreateDownloadShareRequest();
        request.fileId = nodeId;
        request.notifyCreator = false;
        request.sendMail = false;

        String authToken = mApplication.getAuthToken();
        Call<DownloadShare> call = mService.createDownloadShare(authToken, request);
        Response<DownloadShare> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch(InterruptedException e) {
            return;
        } catch(IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of download share for file '%s'!", nodeId));
            sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        if(!response.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseShareFileError(response);
            Log.e(LOG_TAG, String.format("Creation of download share for file '%s' failed with '%d'!", nodeId, code.getNumber()));
            sendErrorBroadcast(nodeId, code);
            return;
        }

        // The access key is read from the response body, which a successful response is assumed to
        // contain.
        DownloadShare downloadShare = response.body();

        Intent i = new Intent(EVENT_SHARE_CREATED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        i.putExtra(EXTRA_ACCESS_KEY, downloadShare.accessKey);
        sendBroadcast(i);
    }

    /**
     * Reads the encryption flag from the locally stored node row; returns false when there is no
     * cursor or no row, so an unknown node is treated as unencrypted.
     */
    private boolean isNodeEncrypted(long nodeId) {

        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId), SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);

        boolean isEncrypted = false;
        // Only the first row is read; the URI addresses a single node.
        if(cursor != null && cursor.moveToNext()) {
            // Column 9 of the basic node projection holds the encryption flag
            isEncrypted = cursor.getInt(9) > 0;
        }

        // Closed on every path that obtained a cursor, including when no row was found.
        if(cursor != null) {
            cursor.close();
        }

        return isEncrypted;
    }

    /**
     * Broadcasts EVENT_FAILED for a single node with the numeric error code.
     */
    private void sendErrorBroadcast(long nodeId, SdsResponseCode code) {

        Intent i = new Intent(EVENT_FAILED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        i.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(i);
    }

    /**
     * Broadcasts EVENT_FAILED for a batch, carrying the same id array the caller received in its
     * intent.
     */
    private void sendErrorBroadcast(long[] nodeIds, SdsResponseCode code) {

        Intent i = new Intent(EVENT_FAILED);
        i.putExtra(EXTRA_NODE_IDS, nodeIds);
        i.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(i);
    }

    /**
     * Asks NodeFetchService to reload one node, passing the recursive flag as true.
     */
    private void executeNodeFetch(long nodeId) {

        Intent intent = new Intent(this, NodeFetchService.class);
        intent.setAction("de.m.net.action.FETCH_NODE");
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        intent.putExtra("RECURSIVE", true);
        startService(intent);
    }

    /**
     * Asks NodeFetchService to reload the children of a node; 0 is passed through unchanged when
     * the parent is unknown or absent.
     */
    private void executeNodeChildrenFetch(long nodeId) {

        Intent intent = new Intent(this, NodeFetchService.class);
        intent.setAction("de.m.net.action.FETCH_CHILDREN");
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        startService(intent);
    }
}
