/*
 * Fully syncs a room by syncing the room node itself and then walking its folder tree
 * breadth-first with the SyncTask helpers. A queue holds the folder ids still to visit; each
 * syncChildNodes call syncs the children of one folder and returns them, and only those of type
 * folder are queued for a later round. A NodeSyncException is logged with the room's path and
 * rethrown unchanged.
 */
package eu.symevia.sds.client.service.node;

import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.model.RoomData;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.rest.model.Node;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SyncFullTask extends SyncTask {

    protected static final String LOG_TAG = SyncFullTask.class.getSimpleName();

    public SyncFullTask(final SdsApplication application) {

        super(application);
    }


    @Override
    public void sync(final RoomData room, final long lastVersion) throws InterruptedException, NodeSyncException {

        Log.d(LOG_TAG, String.format("Started full sync of '%s%s'.", room.getParentPath(), room.getName()));

        try {

            // sync the node itself
            syncNode(room.getId());

            // setup folder queue
            final Queue<Long> folders = new LinkedList<>();
            // Seeded with the room id so the first round syncs the room's direct children.
            folders.add(room.getId());

            // sync all child nodes of the node itself
            while (!folders.isEmpty()) {

                final Long folderId = folders.poll();

                // sync nodes and get child folders
                final List<Node> nodes = syncChildNodes(folderId);

                // add child folders
                addNodes(folders, nodes);
            }

        } catch (final NodeSyncException e) {
            Log.d(LOG_TAG, String.format("Full sync of '%s%s' failed with '%d'!", room.getParentPath(), room.getName(), e.getCode().getNumber()));
            throw e;
        }

        Log.d(LOG_TAG, String.format("Finished full sync of '%s%s'.", room.getParentPath(), room.getName()));
    }

    private void addNodes(final Queue<Long> folders, final List<Node> nodes) {

        if (nodes != null) {
            for (final Node node : nodes) {
                // Other node types are synced by syncChildNodes but never descended into; a null
                // list adds nothing.
                if (ObjectUtils.equals(node.type, "folder")) {
                    folders.add(node.id);
                }
            }
        }
    }
}
