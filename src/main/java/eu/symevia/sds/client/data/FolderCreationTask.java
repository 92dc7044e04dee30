/*
 * Creates one folder on the server from a Thread, then mirrors the returned node into the local
 * nodes table. The request carries the parent id, the name and the application's auth token, and
 * goes out as a blocking Retrofit call. An interrupt, a communication error or a non-successful
 * response is only logged and ends the run without touching the database. On success, any local
 * row with the same parent, name and extension is deleted before the new row is inserted.
 */
package eu.symevia.sds.client.data;

import android.content.ContentValues;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.CreateFolderRequest;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class FolderCreationTask extends Thread {

    /**
     * The logger tag for this class.
     */
    private static final String LOG_TAG = FolderCreationTask.class.getSimpleName();

    /**
     * The id of the parent node.
     */
    private long mParentNodeId;

    /**
     * The name of the folder to create.
     */
    private String mName;

    /**
     * The application context.
     */
    private SdsApplication mApplication;

    public FolderCreationTask(SdsApplication application, long parentNodeId, String name) {
        mApplication = application;
        mParentNodeId = parentNodeId;
        mName = name;
    }

    /**
     * Runs the blocking request on this thread; an interrupt while waiting is treated as a cancel,
     * not an error.
     */
    @Override
    public void run() {
        CreateFolderRequest createFolderRequest = new CreateFolderRequest();
        createFolderRequest.parentId = mParentNodeId;
        createFolderRequest.name = mName;

        final SdsService sdsService = mApplication.getSdsService();
        final String authToken = mApplication.getAuthToken();
        final Call<Node> createFolderCall = sdsService.createFolder(authToken, createFolderRequest);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, createFolderCall);
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, String.format("Creation of folder '%s' was canceled.", mName));
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of folder '%s'!", mName));
            return;
        }

        // The error body is parsed into an SdsResponseCode only for the log; no one else is told
        // about the failure.
        if (!response.isSuccessful()) {
            SdsResponseCode errorCode = SdsErrorParser.parseFolderCreationError(response);
            Log.e(LOG_TAG, String.format("Creation of folder '%s' failed with '%d'!", mName, errorCode.getNumber()));
        } else {
            // The client version is the wall-clock time in milliseconds when the response arrived.
            updateNodesTable(response.body(), System.currentTimeMillis());
        }
    }

    private void updateNodesTable(Node node, long clientVersion) {
        // Index 0 holds the name and index 1 the extension, which may be null; both are stored as
        // separate columns.
        String[] nameAndExtension = FileUtils.getNameAndExtension(node.type, node.name);

        // Any row with the same parent, name and extension is removed first, so the insert does
        // not leave a second row for that name in the folder. "= NULL" never matches, so a null
        // extension (always for folders) becomes IS NULL.
        mApplication.getContentResolver().delete(SdsProviderContract.Nodes.CONTENT_URI,
                nameAndExtension[1] != null
                        ? "parent_id = ? AND name = ? AND extension = ?"
                        : "parent_id = ? AND name = ? AND extension IS NULL",
                nameAndExtension[1] != null
                        ? new String[]{String.valueOf(node.parentId), nameAndExtension[0], nameAndExtension[1]}
                        : new String[]{String.valueOf(node.parentId), nameAndExtension[0]});

        // createdBy, updatedBy and permissions are dereferenced without checks, so the response
        // must contain them. Null share counts become 0, and booleans are stored as 1 or 0.
        ContentValues values = new ContentValues();
        values.put("_id", node.id);
        values.put("type", node.type);
        values.put("name", nameAndExtension[0]);
        values.put("extension", nameAndExtension[1]);
        values.put("size", node.size);
        values.put("client_version", clientVersion);
        values.put("server_version", node.branchVersion);
        values.put("count_children", node.cntChildren);
        values.put("parent_id", node.parentId);
        values.put("parent_path", node.parentPath);
        values.put("hash", node.hash);
        values.put("created_at", node.createdAt);
        values.put("created_by", node.createdBy.displayName);
        values.put("changed_at", node.updatedAt);
        values.put("changed_by", node.updatedBy.displayName);
        values.put("classification", node.classification);
        values.put("notes", node.notes);
        values.put("count_upload_shares", node.cntUploadShares != null ? node.cntUploadShares : 0);
        values.put("count_download_shares", node.cntDownloadShares != null ? node.cntDownloadShares : 0);
        values.put("is_encrypted", node.isEncrypted ? 1 : 0);
        values.put("is_favorite", node.isFavorite ? 1 : 0);
        values.put("_id", node.id);
        values.put("manage", node.permissions.manage);
        values.put("read_node", node.permissions.read);
        values.put("create_node", node.permissions.create);
        values.put("change_node", node.permissions.change);
        values.put("delete_node", node.permissions.delete);
        values.put("manage_dl_share", node.permissions.manageDownloadShare);
        values.put("manage_ul_share", node.permissions.manageUploadShare);
        values.put("read_recycle_bin", node.permissions.readRecycleBin);
        values.put("restore_recycle_bin", node.permissions.restoreRecycleBin);
        values.put("delete_recycle_bin", node.permissions.deleteRecycleBin);

        // The insert runs only after the delete above, so a folder re-created under the same
        // parent and name replaces the old row instead of adding a second one.
        mApplication.getContentResolver().insert(SdsProviderContract.Nodes.CONTENT_URI, values);
    }
}
