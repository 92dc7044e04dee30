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
import eu.symevia.sds.client.model.RoomData;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.client.util.StringUtils;
import eu.symevia.sds.rest.HttpStatus;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.model.NodeList;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Abstract base task for main node sync.
 */
@SuppressLint("DefaultLocale")
public abstract class SyncTask {

    /**
     * Page size fetch of nodes from backend.
     */
    protected static final int NODES_PAGE_SIZE = 250;

    /**
     * Log tag.
     */
    protected static final String LOG_TAG = SyncTask.class.getSimpleName();

    /**
     * Global application instance.
     */
    protected SdsApplication mApplication;

    /**
     * SDS backend service.
     */
    protected SdsService mService;

    /**
     * Execution thread.
     */
    protected Thread mThread;

    /**
     * Constructor.
     *
     * @param application Global application instance.
     */
    public SyncTask(SdsApplication application) {
        this.mApplication = application;
        this.mService = application.getSdsService();
        // Interruption is checked on this thread, so the task has to run on the same thread that
        // constructed it.
        this.mThread = Thread.currentThread();
    }

    /**
     * Sync a single node.
     *
     * @param nodeId Node ID to sync.
     *
     * @return Fetched node or null if no node could be found for given node ID.
     * null means that the node has been removed from the sync database meanwhile.
     *
     * @throws InterruptedException When sync task is interrupted.
     * @throws NodeSyncException    When an error occurs.
     */
    protected Node syncNode(long nodeId) throws InterruptedException,
            NodeSyncException {

        // A missing node on the backend removes the local row, so callers get null both for "gone
        // remotely" and "now gone locally".
        Node node = getNode(nodeId);
        if (node != null) {
            updateNode(node);
        } else {
            deleteNode(nodeId);
        }

        return node;
    }

    /**
     * Sync all child nodes for a certain parent node.
     *
     * @param nodeId Parent node ID.
     *
     * @return Fetched nodes or null if no nodes could be found for given parent node ID.
     * null means that the parent node has been removed from the sync database meanwhile.
     *
     * @throws InterruptedException When sync task is interrupted.
     * @throws NodeSyncException    When an error occurs.
     */
    protected List<Node> syncChildNodes(long nodeId) throws InterruptedException,
            NodeSyncException {

        // Null only when the first page request returns 404. A parent that exists but has no
        // children gives a non-null empty list, and updateNodes then deletes all of its local
        // folder and file children.
        List<Node> nodes = getChildNodes(nodeId);
        if (nodes != null) {
            updateNodes(nodeId, nodes);
        } else {
            deleteNode(nodeId);
        }

        return nodes;
    }

    /**
     * Get a single node from backend.
     *
     * @param nodeId Node ID to sync.
     *
     * @return Fetched node or null if no node could be found for given node ID.
     * null means that the node has been removed.
     *
     * @throws InterruptedException When sync task is interrupted.
     * @throws NodeSyncException    When an error occurs.
     */
    private Node getNode(long nodeId) throws InterruptedException,
            NodeSyncException {

        String authToken = mApplication.getAuthToken();

        Call<Node> call = mService.getNode(authToken, nodeId);

        Response<Node> response;
        Node node = null;
        try {
            // A 404 means the node was removed and is not an error. Any other failure is thrown
            // with the parsed backend code, and I/O failures map to NETWORK_COMMUNICATION_ERROR.
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            if (response.isSuccessful()) {
                node = response.body();
            } else if (response.code() == HttpStatus.NOT_FOUND.value()) {
                return null;
            } else {
                SdsResponseCode error = SdsErrorParser.parseNodesQueryError(response);
                Log.e(LOG_TAG, String.format("Node sync of node '%d' failed with '%d'!", nodeId, error.getNumber()));
                throw new NodeSyncException(String.format("API error '%d'!", response.code()),
                        nodeId, error);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at node sync of node '%d'!", nodeId));
            throw new NodeSyncException("Server communication error!", nodeId,
                    SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        return node;
    }

    /**
     * Get all child nodes from backend and respect paged results.
     *
     * @param nodeId Parent node ID.
     *
     * @return Fetched nodes or null if no nodes could be found for given parent node ID.
     * null means that the parent node has been removed.
     *
     * @throws InterruptedException When sync task is interrupted.
     * @throws NodeSyncException    When an error occurs.
     */
    private List<Node> getChildNodes(long nodeId) throws InterruptedException,
            NodeSyncException {

        List<Node> nodes = null;

        NodeList nodeList;
        int offset = 0;

        // Pages are requested until the summed item count reaches the reported total. For example,
        // with a total of 600 and page size 250, the offsets are 0, 250 and 500, and the last page
        // of 100 items brings the offset to 600.
        do {
            nodeList = fetchChildNodes(nodeId, offset, NODES_PAGE_SIZE);

            // Checked after each fetch, so a page that has just arrived is discarded when the task
            // is interrupted.
            if (mThread.isInterrupted()) {
                throw new InterruptedException();
            }

            if (nodeList != null && nodeList.items != null) {
                if (nodes == null) {
                    nodes = new ArrayList<>();
                }
                Collections.addAll(nodes, nodeList.items);
                offset += nodeList.items.length;
            }
        } while (nodeList != null && nodeList.range != null && offset < nodeList.range.total);

        return nodes;
    }

    /**
     * Fetch one page of child nodes.
     *
     * @param nodeId Parent node ID.
     * @param offset Result page offset.
     * @param limit  Result page size/limit.
     *
     * @return Node list or null if not found.
     *
     * @throws InterruptedException When sync task is interrupted.
     * @throws NodeSyncException    When an error occurs.
     */
    private NodeList fetchChildNodes(long nodeId, int offset, int limit)
            throws InterruptedException, NodeSyncException {

        String authToken = mApplication.getAuthToken();

        // Only folders and files are requested, matching the type filter in getCurrentChildNodes.
        // Local children of other types are therefore never treated as removed.
        String filter = "type:eq:folder:file";
        filter = HttpUtils.escapeQueryValue(LOG_TAG, filter);

        Call<NodeList> call = mService.getNodes(authToken, nodeId, 0, filter, offset, limit);
        Response<NodeList> response;
        NodeList nodeList = null;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            if (response.isSuccessful()) {
                nodeList = response.body();
            } else {
                if (response.code() == HttpStatus.NOT_FOUND.value()) {
                    return null;
                } else {
                    SdsResponseCode error = SdsErrorParser.parseNodesQueryError(response);
                    Log.e(LOG_TAG, String.format("Sync of node '%d' failed with '%d'!", nodeId, error.getNumber()));
                    throw new NodeSyncException(String.format("API error '%d'!", response.code()),
                            nodeId, error);
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at sync of node '%d'!", nodeId));
            throw new NodeSyncException("Server communication error!", nodeId,
                    SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        return nodeList;
    }

    /**
     * @param remoteNode Updated node.
     *
     * @throws NodeSyncException On database error.
     */
    private void updateNode(Node remoteNode) throws NodeSyncException {

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        NodeData currentNodeData = getCurrentNode(remoteNode.id);
        boolean newEntity = (currentNodeData == null);

        // The local sync time is stored as client_version, beside the backend's branch version in
        // server_version.
        long clientVersionTs = System.currentTimeMillis();

        ops.add(createNodeOperation(newEntity, remoteNode, clientVersionTs));

        try {
            mApplication.getContentResolver().applyBatch("de.m.net.data", ops);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at sync of node '%d'!", remoteNode.id), e);
            throw new NodeSyncException("Database error!", remoteNode.id,
                    SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * @param parentNodeId Parent node ID.
     * @param remoteNodes  Node entities to be sync'd.
     *
     * @throws NodeSyncException On database error.
     */
    private void updateNodes(long parentNodeId, List<Node> remoteNodes) throws NodeSyncException {

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Only folder and file children are candidates for deletion below, mirroring the remote
        // filter.
        List<NodeData> currentNodeData = getCurrentChildNodes(parentNodeId);
        boolean newEntity;

        // One timestamp is shared by every row written in this batch.
        long clientVersionTs = System.currentTimeMillis();

        // Create or update nodes in database.
        for (Node remoteNode : remoteNodes) {
            // Both lookups are linear scans. n local and m remote children cost about n × m ID
            // comparisons.
            newEntity = (findNodeData(currentNodeData, remoteNode.id) == null);

            ops.add(createNodeOperation(newEntity, remoteNode, clientVersionTs));
        }

        // Remove outdated/removed nodes from database.
        for (NodeData currentNodeDatum : currentNodeData) {
            Node remoteNode = findNode(remoteNodes, currentNodeDatum.getId());
            if (remoteNode == null) {
                ops.add(ContentProviderOperation.newDelete(SdsProviderContract.Nodes.buildUri(currentNodeDatum.getId())).build());
            }
        }

        try {
            // All inserts, updates and deletes for this parent go to the provider in one
            // applyBatch call. A failure is reported against the parent ID.
            mApplication.getContentResolver().applyBatch("de.m.net.data", ops);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at sync of node '%d'!", parentNodeId), e);
            throw new NodeSyncException("Database error!", parentNodeId,
                    SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * @param id Node ID.
     *
     * @return Node entity or null if not found.
     */
    private NodeData getCurrentNode(long id) {
        // The row is addressed by server node ID, because inserts store the server ID as _id.
        Cursor cursor = mApplication.getContentResolver().query(
                SdsProviderContract.Nodes.buildUri(id), SdsProviderContract.Nodes.PROJECTION_BASIC,
                null, null, null);

        NodeData nodeData = null;
        if (cursor != null) {
            // Only the first row is read. A null cursor yields null, which makes updateNode
            // insert.
            while (cursor.moveToNext()) {
                nodeData = new NodeData();
                // Column indexes follow the order of PROJECTION_BASIC. Indexes 5 and 6 are not
                // read, and the same mapping is repeated in getCurrentChildNodes.
                nodeData.setId(cursor.getLong(0));
                nodeData.setType(cursor.getString(1));
                nodeData.setName(cursor.getString(2));
                nodeData.setExtension(cursor.getString(3));
                nodeData.setSize(cursor.getLong(4));
                nodeData.setParentId(cursor.getLong(7));
                nodeData.setParentPath(cursor.getString(8));
                break;
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return nodeData;
    }

    /**
     * @param parentNodeId Parent node ID.
     *
     * @return Node entity list.
     */
    private List<NodeData> getCurrentChildNodes(long parentNodeId) {
        // Local children are matched by parent_id and limited to folder and file rows.
        Cursor cursor = mApplication.getContentResolver().query(
                SdsProviderContract.Nodes.CONTENT_URI, SdsProviderContract.Nodes.PROJECTION_BASIC,
                "parent_id = ? AND type IN ('folder','file')",
                new String[]{Long.toString(parentNodeId)}, null);

        List<NodeData> nodeDataList = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                NodeData nodeData = new NodeData();
                nodeData.setId(cursor.getLong(0));
                nodeData.setType(cursor.getString(1));
                nodeData.setName(cursor.getString(2));
                nodeData.setExtension(cursor.getString(3));
                nodeData.setSize(cursor.getLong(4));
                nodeData.setParentId(cursor.getLong(7));
                nodeData.setParentPath(cursor.getString(8));
                nodeDataList.add(nodeData);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return nodeDataList;
    }

    /**
     * @param nodes  Node entity list.
     * @param nodeId Node ID to be found.
     *
     * @return Node entity or null if not found.
     */
    private Node findNode(List<Node> nodes, long nodeId) {
        for (Node node : nodes) {
            if (node.id == nodeId) {
                return node;
            }
        }
        return null;
    }

    /**
     * @param nodeDataList Node data entity list.
     * @param nodeId       Node ID to be found.
     *
     * @return Node data entity or null if not found.
     */
    private NodeData findNodeData(List<NodeData> nodeDataList, long nodeId) {
        for (NodeData nodeData : nodeDataList) {
            if (nodeData.getId() == nodeId) {
                return nodeData;
            }
        }
        return null;
    }

    /**
     * Sort nodes by folder level.
     *
     * @param nodes Sync subject.
     */
    protected void sortNodesByLevel(List<Node> nodes) {

        // Sort node list with special deep comparator, i.e. folder level.
        Collections.sort(nodes, new Comparator<Node>() {
            @Override
            public int compare(Node n1, Node n2) {
                // Depth is the number of '/' in the parent path. For example, "/a/" counts 2 and
                // "/a/b/" counts 3, so a node sorts before the nodes stored inside it.
                // Collections.sort is stable, so nodes at equal depth keep their input order.
                int depth1 = StringUtils.count(n1.parentPath, '/');
                int depth2 = StringUtils.count(n2.parentPath, '/');
                return depth1 == depth2 ? 0 : (depth1 < depth2 ? -1 : 1);
            }
        });
    }

    /**
     * Create node content provider operation.
     *
     * @param newEntity     Pass true when the node entity is a new record.
     * @param node          Node entity.
     * @param clientVersion Set client version timestamp.
     *
     * @return Content provider operation.
     */
    private ContentProviderOperation createNodeOperation(boolean newEntity, Node node, long clientVersion) {
        ContentProviderOperation.Builder builder;

        if (newEntity) {
            // The server node ID becomes the local _id, which lets buildUri(node.id) address the
            // same row for later updates and deletes.
            builder = ContentProviderOperation.newInsert(SdsProviderContract.Nodes.CONTENT_URI)
                    .withValue("_id", node.id);
        } else {
            builder = ContentProviderOperation.newUpdate(SdsProviderContract.Nodes.buildUri(node.id));
        }

        // The name is stored split into base name and extension (rooms and folders keep the full
        // name). Element 0 goes to "name" and element 1 to "extension".
        String[] nodeNameParts = FileUtils.getNameAndExtension(node.type, node.name);
        // Nodes with no parent are stored under parent ID 0. deleteNode never deletes that ID.
        long parentNodeId = (node.parentId != null) ? node.parentId : 0;

        builder.withValue("type", node.type);
        builder.withValue("name", nodeNameParts[0]);
        builder.withValue("extension", nodeNameParts[1]);
        builder.withValue("size", node.size);
        builder.withValue("client_version", clientVersion);
        builder.withValue("server_version", node.branchVersion);
        builder.withValue("count_children", node.cntChildren);
        builder.withValue("parent_id", parentNodeId);
        builder.withValue("parent_path", node.parentPath);
        builder.withValue("hash", node.hash);
        builder.withValue("created_at", node.createdAt);
        builder.withValue("created_by", node.createdBy.displayName);
        builder.withValue("changed_at", node.updatedAt);
        builder.withValue("changed_by", node.updatedBy.displayName);
        builder.withValue("classification", node.classification);
        builder.withValue("notes", node.notes);
        // Missing share counts are stored as 0 instead of null.
        builder.withValue("count_upload_shares", node.cntUploadShares != null
                ? node.cntUploadShares : 0);
        builder.withValue("count_download_shares", node.cntDownloadShares != null
                ? node.cntDownloadShares : 0);
        // Booleans are written as 1/0 integers.
        builder.withValue("is_encrypted", node.isEncrypted ? 1 : 0);
        builder.withValue("is_favorite", node.isFavorite ? 1 : 0);

        builder.withValue("manage", node.permissions.manage);
        builder.withValue("read_node", node.permissions.read);
        builder.withValue("create_node", node.permissions.create);
        builder.withValue("change_node", node.permissions.change);
        builder.withValue("delete_node", node.permissions.delete);
        builder.withValue("manage_dl_share", node.permissions.manageDownloadShare);
        builder.withValue("manage_ul_share", node.permissions.manageUploadShare);
        builder.withValue("read_recycle_bin", node.permissions.readRecycleBin);
        builder.withValue("restore_recycle_bin", node.permissions.restoreRecycleBin);
        builder.withValue("delete_recycle_bin", node.permissions.deleteRecycleBin);

        return builder.build();
    }

    /**
     * Delete node from database.
     *
     * @param nodeId Node ID.
     */
    private void deleteNode(long nodeId) throws NodeSyncException {
        // Node ID 0 is never deleted.
        if (nodeId != 0) {
            // Deleting by URI targets the row whose _id equals the server node ID.
            mApplication.getContentResolver().delete(
                    SdsProviderContract.Nodes.buildUri(nodeId), null, null);
        }
    }

    /**
     * Sync a given node.
     *
     * @param room        Parent room instance.
     * @param lastVersion Last synced server version.
     *
     * @throws InterruptedException When sync task is interrupted.
     * @throws NodeSyncException    When an error occurs.
     */
    public abstract void sync(RoomData room, long lastVersion) throws InterruptedException,
            NodeSyncException;
}
