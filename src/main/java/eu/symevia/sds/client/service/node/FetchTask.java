/*
 * Base class for the node fetch tasks. It holds the application and the REST service, both taken
 * once in the constructor. It also provides two shared helpers: one turns a server Node into an
 * insert or update operation on the nodes table, and one deletes a node row. Subclasses implement
 * fetch and call these helpers when applying server results locally.
 */
package eu.symevia.sds.client.service.node;

import android.content.ContentProviderOperation;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.Node;

public abstract class FetchTask {

    protected SdsApplication mApplication;
    /**
     * Read from the application once at construction, so a task keeps the service instance it
     * started with.
     */
    protected SdsService mService;

    public FetchTask(SdsApplication application) {
        mApplication = application;
        mService = application.getSdsService();
    }

    public abstract void fetch(long nodeId) throws InterruptedException, NodeFetchException;

    /**
     * Maps a server Node to one row. An insert sets _id explicitly to the server id, while an
     * update targets that id's row URI. Precondition: createdBy, updatedBy and permissions must be
     * non-null, since their fields are read directly.
     */
    protected ContentProviderOperation createNodeOperation(boolean isNewNode, Node node,
                                                           long clientVersion) {
        ContentProviderOperation.Builder builder;
        if (isNewNode) {
            builder = ContentProviderOperation.newInsert(SdsProviderContract.Nodes.CONTENT_URI)
                    .withValue("_id", node.id);
        } else {
            builder = ContentProviderOperation.newUpdate(SdsProviderContract.Nodes.buildUri(node.id));
        }
        // The raw name is split for the node's type, and index 0 and index 1 are stored as name
        // and extension.
        String[] nameExtension = FileUtils.getNameAndExtension(node.type, node.name);
        // A null parent is stored as 0, the same id that deleteNode refuses to delete.
        long parentId = node.parentId != null ? node.parentId : 0;
        builder.withValue("type", node.type);
        builder.withValue("name", nameExtension[0]);
        builder.withValue("extension", nameExtension[1]);
        builder.withValue("size", node.size);
        builder.withValue("client_version", clientVersion);
        builder.withValue("server_version", node.branchVersion);
        builder.withValue("count_children", node.cntChildren);
        builder.withValue("parent_id", parentId);
        builder.withValue("parent_path", node.parentPath);
        builder.withValue("hash", node.hash);
        builder.withValue("created_at", node.createdAt);
        builder.withValue("created_by", node.createdBy.displayName);
        builder.withValue("changed_at", node.updatedAt);
        builder.withValue("changed_by", node.updatedBy.displayName);
        builder.withValue("classification", node.classification);
        builder.withValue("notes", node.notes);
        // Null share counts are stored as 0, and the two flags below are stored as 1 or 0.
        builder.withValue("count_upload_shares", node.cntUploadShares != null ? node.cntUploadShares : 0);
        builder.withValue("count_download_shares", node.cntDownloadShares != null ? node.cntDownloadShares : 0);
        builder.withValue("is_encrypted", node.isEncrypted ? 1 : 0);
        builder.withValue("is_favorite", node.isFavorite ? 1 : 0);
        // Permission flags are passed through with their own types, unlike the 1/0 flags above.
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
     * Deletes the row for nodeId, skipping id 0; it declares NodeFetchException but never throws
     * it.
     */
    protected void deleteNode(long nodeId) throws NodeFetchException {
        if (nodeId != 0) {
            mApplication.getContentResolver().delete(SdsProviderContract.Nodes.buildUri(nodeId), null, null);
        }
    }
}
