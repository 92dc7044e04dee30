/*
 * Keeps the stored room table in step with the rooms on the server, doing the work on a background
 * thread started by an ACTION_SYNC intent and interrupted by an ACTION_CANCEL intent. A run
 * fetches the room tree, flattens it and orders it by depth, then compares each room with its
 * stored row. Rooms that are new or whose read flag, version or permissions differ go to full,
 * incremental or permission-update tasks before their row is written back, and stored rooms gone
 * from the server are deleted. Non-forced requests are throttled by the last sync time kept in
 * application state, and a failure is reported by broadcast.
 */
package eu.symevia.sds.client.service.node;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.DbException;
import eu.symevia.sds.client.data.RoomsRepository;
import eu.symevia.sds.client.model.RoomData;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.client.util.StringUtils;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.model.NodeList;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

@SuppressLint("DefaultLocale")
public class NodeSyncService extends Service {

    /**
     * Intent actions accepted by onStartCommand; any other action makes it throw.
     */
    public static final String ACTION_SYNC = "de.m.net.action.SYNC";
    public static final String ACTION_CANCEL = "de.m.net.action.CANCEL";

    /**
     * Boolean extra on a sync intent that bypasses the SYNC_INTERVAL throttle.
     */
    public static final String EXTRA_FORCE = "FORCE";

    /**
     * Broadcast sent when a run ends with a NodeSyncException, carrying EXTRA_NODE_ID and
     * EXTRA_ERROR_CODE.
     */
    public static final String EVENT_SYNC_FAILED = "de.m.net.event.NODE_SYNC_FAILED";

    /**
     * The node id is 0 when the room list query itself failed; the error code is the numeric value
     * of the SdsResponseCode.
     */
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private static final String LOG_TAG = NodeSyncService.class.getSimpleName();
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000): a non-forced sync is skipped unless
     * this long has passed since the last start.
     */
    private static final long SYNC_INTERVAL = 5L * 60L * 1000L;

    private SdsApplication mApplication;
    /**
     * Latest started sync thread; startNodeSync replaces it and cancelNodeSync clears it so the
     * next start creates a fresh thread.
     */
    private NodeSyncThread mSyncThread;
    // Held by a sync thread for its whole run, so a new thread waits for an interrupted one.
    private final Object mSyncLock = new Object();

    @Override
    public void onCreate() {

        super.onCreate();
        // The cast gives access to the app state, auth token and REST service that the sync thread
        // uses.
        mApplication = (SdsApplication)getApplication();
    }

    @Override
    public IBinder onBind(final Intent intent) {

        // Start-only service: binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        final String action = intent.getAction();
        if (action == null) {
            // A start intent without an action is rejected with an exception rather than ignored.
            throw new IllegalStateException("Action missing!");
        }

        // Read for every action but only used by ACTION_SYNC.
        final boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);

        switch (action) {
            case ACTION_SYNC:
                startNodeSync(force);
                break;
            case ACTION_CANCEL:
                cancelNodeSync();
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unsupported action '%s'!", action));
        }

        // The work runs on its own thread, so if the process is killed the service is not
        // recreated until another intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Synchronized so two start requests cannot both see no running thread and start two runs.
     */
    private synchronized void startNodeSync(final boolean force) {

        final long lastSyncTime = mApplication.getStates().getNodeSyncTime();
        // Example: if the last sync started at 1,000,000 ms, a non-forced request before 1,300,000
        // ms does nothing; force skips the time check but not the running-thread check.
        if (lastSyncTime + SYNC_INTERVAL <= System.currentTimeMillis() || force) {
            Log.d(LOG_TAG, "Starting node sync.");

            // start sync if no sync is running
            if (mSyncThread == null || mSyncThread.isFinished()) {
                // The time is stored when a thread starts, not when it ends, so a failed or
                // cancelled run still delays the next non-forced one by the full interval. A
                // request that arrives while a run is active is dropped without touching the time.
                mApplication.getStates().setNodeSyncTime(System.currentTimeMillis());
                mSyncThread = new NodeSyncThread();
                mSyncThread.start();
            }
        }
    }

    private void cancelNodeSync() {

        Log.d(LOG_TAG, "Stopping node sync.");

        // interrupt sync if it is running
        if (mSyncThread != null && !mSyncThread.isFinished()) {
            // The interrupt only takes effect where the run checks for it, and the thread then
            // exits through the InterruptedException handler in run. Clearing the reference lets
            // the next start create a new thread, which blocks on mSyncLock until the interrupted
            // one has left its sync.
            mSyncThread.interrupt();
            mSyncThread = null;
        }
    }

    private void sendErrorBroadcast(final long nodeId, final SdsResponseCode code) {

        // Sent with sendBroadcast; receivers filter on EVENT_SYNC_FAILED.
        final Intent intent = new Intent(EVENT_SYNC_FAILED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(intent);
    }

    /**
     * One sync run per instance; startNodeSync creates a new thread for every run it starts.
     */
    private class NodeSyncThread extends Thread {

        /**
         * Field initializers run in the constructor, so the service and repository are created on
         * the thread calling startNodeSync, not on this thread.
         */
        private SdsService mService = mApplication.getSdsService();
        private RoomsRepository mRoomsRepository = new RoomsRepository(mApplication);
        /**
         * Volatile because this thread writes it while startNodeSync and cancelNodeSync read it
         * from the caller thread.
         */
        private volatile boolean mIsFinished = false;

        public boolean isFinished() {

            return mIsFinished;
        }

        @Override
        public void run() {

            // Holding the lock for the whole run keeps a newly started thread away from the room
            // table until an interrupted predecessor has finished.
            synchronized (mSyncLock) {
            try {
                Log.d(LOG_TAG, "Started node sync.");

                syncNodes();

                Log.d(LOG_TAG, "Finished node sync.");
            } catch (final InterruptedException ex) {
                // A cancel is not treated as an error, so no broadcast is sent.
                Log.d(LOG_TAG, "Canceled node sync.");
            } catch (final NodeSyncException ex) {
                Log.e(LOG_TAG, String.format("Node sync failed with '%d'.", ex.getCode().getNumber()));
                // The first failure stops the whole run; rooms after the failing one wait for the
                // next start.
                sendErrorBroadcast(ex.getNodeId(), ex.getCode());
            }
            }

            // Set only after the lock is released, so isFinished turns true once the run has left
            // its synchronized section.
            mIsFinished = true;
        }

        private void syncNodes() throws InterruptedException, NodeSyncException {

            // Sorted so rooms with a lower level in their parent path are processed before deeper
            // ones.
            final List<RoomData> serverRooms = getServerRooms();
            sortRoomsByLevel(serverRooms);
            // Read once before any pass; all three passes compare against this snapshot, not
            // against rows written during the run.
            List<RoomData> localRooms = getLocalRooms();


            // next, detect permission changes and execute full sync if a new node, or a node permission changed

            for (final RoomData serverRoom : serverRooms) {
                // Linear search by id, so each pass costs the number of server rooms times the
                // number of stored rooms.
                RoomData localRoom = null;
                for (final RoomData room : localRooms) {
                    if (room.getId() == serverRoom.getId()) {
                        localRoom = room;
                        break;
                    }
                }

                // A room missing from the snapshot is new and gets a full sync and an insert; a
                // stored room whose read flag changed gets a full sync again and an update.
                final boolean isNew = localRoom == null;

                // if not new node or no read permission change then skip

                if (isNew || !haveRoomsSameReadPermissions(serverRoom, localRoom)) {

                    // full sync node
                    executeFullNodeSync(serverRoom);

                    // Written only after the full sync returns, so a failed or cancelled full sync
                    // leaves the stored row as it was and the room is picked up again on the next
                    // run.
                    updateLocalRoom(isNew, serverRoom);
                }
            }


            // incremental sync modified and created nodes

            for (final RoomData serverRoom : serverRooms) {
                RoomData localRoom = null;
                for (final RoomData room : localRooms) {
                    if (room.getId() == serverRoom.getId()) {
                        localRoom = room;
                        break;
                    }
                }
                // Only rooms present in the snapshot are handled here; rooms inserted in the first
                // pass already had a full sync and are skipped.
                if (localRoom != null) {

                    // The stored version is passed as the base, so only nodes changed after it are
                    // fetched: stored 41 and server 45 asks for branch versions from 42 up.
                    if (!haveRoomsSameVersion(serverRoom, localRoom)) {

                        // incremental sync of node
                        executeIncrementalNodeSync(serverRoom, localRoom.getServerVersion());
                    }

                    // Checked apart from the version, so one room can get both an incremental sync
                    // and a permission update in the same pass.
                    if (!haveRoomsSamePermissions(serverRoom, localRoom)) {

                        // update permissions of all files and folders
                        executePermissionUpdate(serverRoom);
                    }

                    // Rewrites the stored row with the server's values even when nothing differed.
                    updateLocalRoom(false, serverRoom);
                }
            }


            // detect and delete deleted nodes

            for (final RoomData data : localRooms) {
                RoomData serverRoom = null;
                for (final RoomData room : serverRooms) {
                    if (room.getId() == data.getId()) {
                        serverRoom = room;
                        break;
                    }
                }
                // Any stored room absent from the server list is deleted; this pass is reached
                // only if both earlier passes finished without an exception.
                if (serverRoom == null) {
                    mRoomsRepository.deleteRoom(data.getId());
                }
            }
        }

        private List<RoomData> getServerRooms() throws InterruptedException, NodeSyncException {

            final String authToken = mApplication.getAuthToken();
            // Filter selecting rooms only; it is escaped before being sent as a query value.
            String search = "type:eq:room";
            search = HttpUtils.escapeQueryValue(LOG_TAG, search);

            // execute HTTP request
            final Call<NodeList> call = mService.getNodes(authToken, 0L, -1, search, null, null);
            final Response<NodeList> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            } catch (final IOException ex) {
                Log.e(LOG_TAG, "Server communication failed at query of rooms!");
                // Node id 0 marks a failure that is not tied to one room.
                throw new NodeSyncException("Server communication error!", 0L, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            }
            if (!response.isSuccessful()) {
                // The error body is mapped to an SdsResponseCode, while the exception message
                // keeps the raw HTTP status.
                final SdsResponseCode code = SdsErrorParser.parseNodesQueryError(response);
                Log.e(LOG_TAG, String.format("Query of rooms failed with '%d'!", code.getNumber()));
                throw new NodeSyncException(String.format("API error '%d'!", response.code()), 0L, code);
            }

            // parse response items
            final List<RoomData> rooms = new ArrayList<>();
            // Nested rooms arrive as children, so the tree is flattened into this one list.
            convertServerRooms(rooms, response.body().items);

            return rooms;
        }

        private void convertServerRooms(final List<RoomData> rooms, final Node[] items) {

            // Depth-first: each room is added before its children, so a parent already precedes
            // its subrooms before sorting.
            for (final Node item : items) {
                final RoomData room = new RoomData();
                room.setId(item.id);
                room.setName(item.name);
                room.setServerVersion(item.branchVersion);
                // A room without a parent id is stored with 0 in its place.
                room.setParentId((item.parentId != null) ? item.parentId : 0L);
                room.setParentPath(item.parentPath);
                // Copies the same ten permission flags that haveRoomsSamePermissions compares.
                room.setManage(item.permissions.manage);
                room.setReadNode(item.permissions.read);
                room.setCreateNode(item.permissions.create);
                room.setChangeNode(item.permissions.change);
                room.setDeleteNode(item.permissions.delete);
                room.setManageUlShare(item.permissions.manageUploadShare);
                room.setManageDlShare(item.permissions.manageDownloadShare);
                room.setReadRecycleBin(item.permissions.readRecycleBin);
                room.setRestoreRecycleBin(item.permissions.restoreRecycleBin);
                room.setDeleteRecycleBin(item.permissions.deleteRecycleBin);
                rooms.add(room);

                // parse child folders
                if (item.children != null) {
                    convertServerRooms(rooms, item.children);
                }
            }
        }

        private List<RoomData> getLocalRooms() {

            return mRoomsRepository.getRooms();
        }

        /**
         * insert selects insertRoom for a room new to the snapshot and updateRoom for one already
         * stored.
         */
        private void updateLocalRoom(final boolean insert, final RoomData room) throws NodeSyncException {

            try {
                if (insert) {
                    mRoomsRepository.insertRoom(room);
                } else {
                    mRoomsRepository.updateRoom(room);
                }
            } catch (final DbException ex) {
                Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!", room.getId()));
                // A database error aborts the run like a server error, carrying the room id so the
                // broadcast names the room.
                throw new NodeSyncException("Database error!", room.getId(), SdsResponseCode.DATABASE_UNKNOWN_ERROR);
            }
        }

        private void sortRoomsByLevel(final List<RoomData> rooms) {

            // sort nodes by level
            Collections.sort(rooms, new Comparator<RoomData>() {
                @Override
                public int compare(final RoomData room1, final RoomData room2) {
                    // The level is StringUtils.count of '/' in the parent path; lower counts sort
                    // first, and equal counts keep their server order because Collections.sort is
                    // stable.
                    final int level1 = StringUtils.count(room1.getParentPath(), '/');
                    final int level2 = StringUtils.count(room2.getParentPath(), '/');
                    if (level1 == level2) {
                        return 0;
                    } else if (level1 < level2) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        }

        private boolean haveRoomsSameVersion(final RoomData room1, final RoomData room2) {

            // Any difference, not only a higher server version, counts as a change.
            return room1.getServerVersion() == room2.getServerVersion();
        }

        private boolean haveRoomsSamePermissions(final RoomData room1, final RoomData room2) {

            return room1.isManage() == room2.isManage()
                && room1.isReadNode() == room2.isReadNode()
                && room1.isCreateNode() == room2.isCreateNode()
                && room1.isChangeNode() == room2.isChangeNode()
                && room1.isDeleteNode() == room2.isDeleteNode()
                && room1.isManageUlShare() == room2.isManageUlShare()
                && room1.isManageDlShare() == room2.isManageDlShare()
                && room1.isReadRecycleBin() == room2.isReadRecycleBin()
                && room1.isRestoreRecycleBin() == room2.isRestoreRecycleBin()
                && room1.isDeleteRecycleBin() == room2.isDeleteRecycleBin();
        }

        private boolean haveRoomsSameReadPermissions(final RoomData room1, final RoomData room2) {

            // Only the read flag decides whether a stored room needs a full resync; other flag
            // changes go to executePermissionUpdate instead.
            return room1.isReadNode() == room2.isReadNode();
        }

        private void executeFullNodeSync(final RoomData room) throws InterruptedException, NodeSyncException {

            final SyncFullTask task = new SyncFullTask(mApplication);
            // Full sync starts from version 0; SyncFullTask.sync does not read this argument.
            task.sync(room, 0L);
        }

        private void executeIncrementalNodeSync(final RoomData room, final long serverVersion) throws InterruptedException,NodeSyncException {

            final SyncIncrementalTask task = new SyncIncrementalTask(mApplication);
            // A fresh task is built for each room, so no task state carries over from one room to
            // the next.
            task.sync(room, serverVersion);
        }

        private void executePermissionUpdate(final RoomData room) throws NodeSyncException {

            final UpdatePermissionTask task = new UpdatePermissionTask(mApplication);
            task.update(room);
        }
    }
}
