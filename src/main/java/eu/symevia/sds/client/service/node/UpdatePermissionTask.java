/*
 * Copies a room's permission flags from its RoomData onto the room's own node row and onto every
 * descendant row in the nodes table. Both updates are sent to the content resolver as one batch of
 * two operations. The room row is found by parent path and name, and descendants by comparing the
 * start of their parent path with the room's full path. A failed batch is logged and rethrown as a
 * NodeSyncException that carries the room ID and a database error code.
 */
package eu.symevia.sds.client.service.node;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.model.RoomData;
import eu.symevia.sds.client.util.StringUtils;
import eu.symevia.sds.rest.SdsResponseCode;

import java.security.ProviderException;
import java.util.ArrayList;

/**
 * Synchronization task for detailed node update (e.g. permissions).
 */
public class UpdatePermissionTask {

    /**
     * Log tag.
     */
    protected static final String LOG_TAG = UpdatePermissionTask.class.getSimpleName();

    /**
     * Global application instance.
     */
    private SdsApplication mApplication;

    /**
     * Constructor.
     *
     * @param application Global application instance.
     */
    public UpdatePermissionTask(SdsApplication application) {
        this.mApplication = application;
    }

    /**
     * Update detailed fields of a single room which shall be updated.
     *
     * @param room Room entity.
     *
     * @throws NodeSyncException Thrown on error.
     */
    public void update(RoomData room) throws NodeSyncException {
        Log.d(LOG_TAG, String.format("Started permission update of '%s%s'.", room.getParentPath(), room.getName()));

        // Both operations below write this same set of values. The manage column is not included,
        // so each row keeps its stored manage value.
        ContentValues values = new ContentValues();
        values.put("read_node", room.isReadNode());
        values.put("create_node", room.isCreateNode());
        values.put("change_node", room.isChangeNode());
        values.put("delete_node", room.isDeleteNode());
        values.put("manage_ul_share", room.isManageUlShare());
        values.put("manage_dl_share", room.isManageDlShare());
        values.put("read_recycle_bin", room.isReadRecycleBin());
        values.put("restore_recycle_bin", room.isRestoreRecycleBin());
        values.put("delete_recycle_bin", room.isDeleteRecycleBin());

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Update root node.
        ops.add(ContentProviderOperation.newUpdate(SdsProviderContract.Nodes.CONTENT_URI)
                .withValues(values)
                .withSelection("parent_path = ? AND name = ?",
                        new String[]{room.getParentPath(), room.getName()})
                .build());

        // Update all child nodes.
        String childPrefix = StringUtils.concat(room.getParentPath(), room.getName(), "/");
        // SQLite's substr counts characters, so the length argument is the code point count rather
        // than length(). For example, an emoji in the prefix counts once here but twice in
        // length(). Rows at any depth match, because deeper parent paths also begin with the
        // prefix.
        ops.add(ContentProviderOperation.newUpdate(SdsProviderContract.Nodes.CONTENT_URI)
                .withValues(values)
                .withSelection("substr(parent_path, 1, ?) = ?",
                        new String[]{String.valueOf(childPrefix.codePointCount(0, childPrefix.length())),
                                childPrefix})
                .build());

        try {
            // If the provider throws, neither log line nor return confirms the update.
            mApplication.getContentResolver().applyBatch("de.m.net.data", ops);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at permission update of '%s%s'!", room.getParentPath(), room.getName()), e);
            // The error carries the room ID, not a node ID, so callers can tell which room failed.
            throw new NodeSyncException("Database error!", room.getId(), SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        }

        Log.d(LOG_TAG, String.format("Finished permission update of '%s%s'.", room.getParentPath(), room.getName()));
    }
}
