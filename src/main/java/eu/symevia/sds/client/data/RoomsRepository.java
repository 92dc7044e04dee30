/*
 * Reads and writes room rows through the content provider, converting between cursor rows or
 * provider operations and RoomData objects. Reads map each row by column position. Inserts and
 * updates each wrap one ContentProviderOperation in a batch, apply it, and rethrow any provider
 * failure as DbException. Every write stamps a fresh client_version from the current clock, while
 * the server version is copied from the RoomData.
 */
package eu.symevia.sds.client.data;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import eu.symevia.sds.client.model.RoomData;

import java.security.ProviderException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to all data related to rooms.
 */
public class RoomsRepository {

    private Context mContext;

    public RoomsRepository(Context context) {
        mContext = context;
    }

    /**
     * Returns all rooms in the order the provider gives them. The list is empty when there are
     * none or no cursor is returned.
     */
    public List<RoomData> getRooms() {
        RoomData roomData;
        List<RoomData> rooms = new ArrayList<>();

        Cursor cursor = mContext.getContentResolver().query(
                SdsProviderContract.Rooms.CONTENT_URI,
                SdsProviderContract.Rooms.PROJECTION_ALL,
                null,
                null,
                null
        );

        while (cursor != null && cursor.moveToNext()) {
            roomData = createRoomFromCursor(cursor);
            rooms.add(roomData);
        }
        if (cursor != null) {
            cursor.close();
        }

        return rooms;
    }

    /**
     * The provider stores inserts with a replace, so inserting a room whose id already exists
     * overwrites that row instead of failing. The ProviderException the provider throws when a row
     * cannot be written is caught here, together with batch and remote failures, and rethrown as
     * DbException.
     */
    public void insertRoom(RoomData roomData) throws DbException {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        ContentProviderOperation operation = createRoomOperation(true, roomData);

        batch.add(operation);

        try {
            mContext.getContentResolver().applyBatch(SdsProviderContract.CONTENT_AUTHORITY, batch);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            throw new DbException("Database error!", e);
        }
    }

    /**
     * Targets the room's single-row URI, so the provider ignores any selection and updates only
     * the row with this id. A missing row gives an update count of zero, not an error.
     */
    public void updateRoom(RoomData roomData) throws DbException {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        ContentProviderOperation operation = createRoomOperation(false, roomData);

        batch.add(operation);

        try {
            mContext.getContentResolver().applyBatch(SdsProviderContract.CONTENT_AUTHORITY, batch);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            throw new DbException("Database error!", e);
        }
    }

    /**
     * An id of 0 is treated as no room, and nothing is deleted.
     */
    public void deleteRoom(long id) {
        if (id != 0) {
            mContext.getContentResolver().delete(SdsProviderContract.Rooms.buildUri(id), null, null);
        }
    }

    /**
     * Insert operations set _id explicitly from roomData, while update operations take the id from
     * the URI. All other columns are written by name, so the order of the calls below does not
     * matter.
     */
    private ContentProviderOperation createRoomOperation(boolean insert, RoomData roomData) {
        ContentProviderOperation.Builder builder;

        if (insert) {
            builder = ContentProviderOperation.newInsert(SdsProviderContract.Rooms.CONTENT_URI)
                    .withValue("_id", roomData.getId());
        } else {
            builder = ContentProviderOperation.newUpdate(SdsProviderContract.Rooms.buildUri(roomData.getId()));
        }

        // Taken fresh on each write: a room written at 1000 ms and again at 1500 ms ends with
        // client_version 1500.
        long clientVersion = System.currentTimeMillis();

        builder.withValue("name", roomData.getName());
        builder.withValue("client_version", clientVersion);
        builder.withValue("server_version", roomData.getServerVersion());

        builder.withValue("parent_id", roomData.getParentId());
        builder.withValue("parent_path", roomData.getParentPath());

        builder.withValue("manage", roomData.isManage());
        builder.withValue("read_node", roomData.isReadNode());
        builder.withValue("create_node", roomData.isCreateNode());
        builder.withValue("change_node", roomData.isChangeNode());
        builder.withValue("delete_node", roomData.isDeleteNode());
        builder.withValue("manage_dl_share", roomData.isManageDlShare());
        builder.withValue("manage_ul_share", roomData.isManageUlShare());
        builder.withValue("read_recycle_bin", roomData.isReadRecycleBin());
        builder.withValue("restore_recycle_bin", roomData.isRestoreRecycleBin());
        builder.withValue("delete_recycle_bin", roomData.isDeleteRecycleBin());

        return builder.build();
    }

    /**
     * Reads by position, so these indices must match the column order of Rooms.PROJECTION_ALL.
     * Column 11 is read as the upload-share flag and column 12 as the download-share flag. As
     * elsewhere, any value above zero counts as true.
     */
    private RoomData createRoomFromCursor(Cursor cursor) {
        RoomData roomData = new RoomData();
        roomData.setId(cursor.getLong(0));
        roomData.setName(cursor.getString(1));
        roomData.setClientVersion(cursor.getLong(2));
        roomData.setServerVersion(cursor.getLong(3));
        roomData.setParentId(cursor.getLong(4));
        roomData.setParentPath(cursor.getString(5));
        roomData.setManage(cursor.getInt(6) > 0);
        roomData.setReadNode(cursor.getInt(7) > 0);
        roomData.setCreateNode(cursor.getInt(8) > 0);
        roomData.setChangeNode(cursor.getInt(9) > 0);
        roomData.setDeleteNode(cursor.getInt(10) > 0);
        roomData.setManageUlShare(cursor.getInt(11) > 0);
        roomData.setManageDlShare(cursor.getInt(12) > 0);
        roomData.setReadRecycleBin(cursor.getInt(13) > 0);
        roomData.setRestoreRecycleBin(cursor.getInt(14) > 0);
        roomData.setDeleteRecycleBin(cursor.getInt(15) > 0);
        return roomData;
    }

}
