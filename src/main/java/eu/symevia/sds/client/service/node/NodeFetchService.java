/*
 * Handles fetch-node and fetch-children intents on the IntentService worker thread, one intent at
 * a time. Each intent runs the matching task and can optionally descend through folders and
 * readable rooms and request thumbnails. A finished run sends a completed broadcast with the
 * requested id. A NodeFetchException instead sends a failed broadcast with the exception's node id
 * and code number, while an interruption ends the run with no broadcast.
 */
package eu.symevia.sds.client.service.node;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.service.download.ThumbnailService;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.model.Node;

import java.util.List;

/**
 * {@link IntentService} implementation to sync nodes.
 */
public class NodeFetchService extends IntentService {

    public static final String ACTION_FETCH_NODE = "de.m.net.action.FETCH_NODE";
    public static final String ACTION_FETCH_CHILDREN = "de.m.net.action.FETCH_CHILDREN";

    public static final String EVENT_FETCH_COMPLETED = "de.m.net.event.NODE_FETCH_COMPLETED";
    public static final String EVENT_FETCH_FAILED = "de.m.net.event.NODE_FETCH_FAILED";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_RECURSIVE = "RECURSIVE";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String EXTRA_CREATE_THUMBNAILS = "CREATE_THUMBNAILS";

    private static final String LOG_TAG = NodeFetchService.class.getSimpleName();

    private SdsApplication mApplication;

    public NodeFetchService() {
        super(NodeFetchService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application object must be an SdsApplication, otherwise the cast fails.
        mApplication = (SdsApplication) getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // A missing action or node id throws out of onHandleIntent uncaught, as does an unknown
        // action in the switch below.
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }
        if (!intent.hasExtra(EXTRA_NODE_ID)) {
            throw new IllegalStateException("Extra 'node_id' must be provided!");
        }
        // The default 0 is never used, because the extra's presence was checked above.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        boolean recursive = intent.getBooleanExtra(EXTRA_RECURSIVE, false);
        // The thumbnail flag is passed down unchanged through every recursive level.
        boolean createThumbnails = intent.getBooleanExtra(EXTRA_CREATE_THUMBNAILS, false);
        try {
            switch (action) {
                case ACTION_FETCH_NODE:
                    Log.d(LOG_TAG, String.format("Started node fetch for '%d'.", nodeId));
                    fetchNode(nodeId, recursive, createThumbnails);
                    Log.d(LOG_TAG, String.format("Completed node fetch for '%d'.", nodeId));
                    sendCompletedBroadcast(nodeId);
                    break;
                case ACTION_FETCH_CHILDREN:
                    Log.d(LOG_TAG, String.format("Started child nodes fetch for '%d'.", nodeId));
                    fetchChildren(nodeId, recursive, createThumbnails);
                    Log.d(LOG_TAG, String.format("Completed child nodes fetch for '%d'.", nodeId));
                    sendCompletedBroadcast(nodeId);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
            }
        } catch (InterruptedException e) {
            //NOP
        } catch (NodeFetchException e) {
            // The id comes from the exception, so after recursion it can be a descendant rather
            // than the requested node.
            sendErrorBroadcast(e.getNodeId(), e.getCode());
        }
    }

    /**
     * Descends only when the node still exists on the server and recursion was asked for; folders
     * qualify regardless of permissions.
     */
    private void fetchNode(long nodeId, boolean recursive, boolean createThumbnails)
            throws InterruptedException, NodeFetchException {
        FetchNodeTask fetchNodeTask = new FetchNodeTask(mApplication);
        Node node = fetchNodeTask.fetchWithResult(nodeId);
        if (node != null && recursive) {
            if ((ObjectUtils.equals(node.type, "room") && node.permissions.read) ||
                    ObjectUtils.equals(node.type, "folder")) {
                fetchChildren(nodeId, true, createThumbnails);
            }
        }
    }

    /**
     * Depth-first traversal. Thumbnails are requested for every parent whose children were
     * fetched. The first exception from any descendant aborts the rest of the traversal, and a 404
     * skips both thumbnails and recursion.
     */
    private void fetchChildren(long nodeId, boolean recursive, boolean createThumbnails)
            throws InterruptedException, NodeFetchException {
        FetchChildNodesTask fetchChildNodesTask = new FetchChildNodesTask(mApplication);
        List<Node> nodes = fetchChildNodesTask.fetchWithResult(nodeId);
        if (nodes != null) {
            if (createThumbnails) {
                executeThumbnailService(nodeId);
            }
            if (recursive) {
                for (Node node : nodes) {
                    // As in fetchNode, only readable rooms are descended into.
                    if ((ObjectUtils.equals(node.type, "room") && node.permissions.read) ||
                            ObjectUtils.equals(node.type, "folder")) {
                        fetchChildren(node.id, true, createThumbnails);
                    }
                }
            }
        }
    }

    /**
     * The thumbnail service receives the parent id under the same key string as EXTRA_NODE_ID.
     */
    private void executeThumbnailService(long nodeId) {
        Intent thumbnailIntent = new Intent(this, ThumbnailService.class);
        thumbnailIntent.setAction("de.m.net.action.CREATE_FROM_DOWNLOAD");
        thumbnailIntent.putExtra("NODE_ID", nodeId);
        startService(thumbnailIntent);
    }

    private void sendErrorBroadcast(long nodeId, SdsResponseCode code) {
        Intent broadcast = new Intent(EVENT_FETCH_FAILED);
        broadcast.putExtra(EXTRA_NODE_ID, nodeId);
        // Only the numeric form of the response code is broadcast.
        broadcast.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(broadcast);
    }

    /**
     * Sent with the requested node id after the whole traversal, including any recursion, has
     * finished.
     */
    private void sendCompletedBroadcast(long nodeId) {
        Intent broadcast = new Intent(EVENT_FETCH_COMPLETED);
        broadcast.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(broadcast);
    }
}
