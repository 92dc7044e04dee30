/*
 * Reads node rows, their download status and their permission flags through the app's content
 * provider, and turns each row into a NodeData. Nodes are looked up by parent path, name and
 * extension together, by row id, or by parent id to get a folder's children. Every method opens a
 * cursor through the resolver, reads either the first row or all rows, and closes the cursor
 * before returning. Mapping a row to an object relies on fixed column positions, so each
 * projection used here must keep its column order in step with the index reads in the two create
 * methods.
 */
package eu.symevia.sds.client.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import eu.symevia.sds.client.model.NodeData;
import eu.symevia.sds.client.model.NodePermissionData;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to all data related to nodes.
 */
public class NodesRepository {

    /**
     * Used only to reach the content resolver, which every query goes through.
     */
    private Context mContext;

    public NodesRepository(Context context) {
        mContext = context;
    }

    /**
     * Returns the _id of the first node that matches all three key parts. Returns -1 when nothing
     * matches or when the resolver returns no cursor.
     */
    public long getNodeId(String parentPath, String name, String ext) {
        long id = -1;

        // The selection is built by hand rather than with "?" arguments because a null part must
        // become IS NULL, and an equality placeholder cannot express that. sqlEscapeString quotes
        // each value and doubles any embedded quote. For parentPath "/docs/", name "a" and ext
        // null, the clause reads parent_path = '/docs/' AND name = 'a' AND extension IS NULL.
        String parentPathSelection = parentPath != null ? " = " + DatabaseUtils.sqlEscapeString(parentPath) : " IS NULL";
        String nameSelection = name != null ? " = " + DatabaseUtils.sqlEscapeString(name) : " IS NULL";
        String extSelection = ext != null ? " = " + DatabaseUtils.sqlEscapeString(ext) : " IS NULL";

        Cursor cursor = mContext.getContentResolver().query(
                SdsProviderContract.Nodes.CONTENT_URI,
                SdsProviderContract.Nodes.PROJECTION_BASIC,
                "parent_path" + parentPathSelection +
                        " AND " +
                        "name" + nameSelection +
                        " AND " +
                        "extension" + extSelection,
                null,
                null
        );

        if (cursor != null && cursor.moveToNext()) {
            // Column 0 of the basic projection is read as the id. When several rows match, only
            // the first is used.
            id = cursor.getLong(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return id;
    }

    /**
     * Uses the same selection as getNodeId but with the full projection. Returns a mapped
     * NodeData, or null when no row matches or no cursor is returned.
     */
    public NodeData getNode(String parentPath, String name, String ext) {
        NodeData nodeData = null;

        String parentPathSelection = parentPath != null ? " = " + DatabaseUtils.sqlEscapeString(parentPath) : " IS NULL";
        String nameSelection = name != null ? " = " + DatabaseUtils.sqlEscapeString(name) : " IS NULL";
        String extSelection = ext != null ? " = " + DatabaseUtils.sqlEscapeString(ext) : " IS NULL";

        Cursor cursor = mContext.getContentResolver().query(
                SdsProviderContract.Nodes.CONTENT_URI,
                SdsProviderContract.Nodes.PROJECTION_ALL,
                "parent_path" + parentPathSelection +
                        " AND " +
                        "name" + nameSelection +
                        " AND " +
                        "extension" + extSelection,
                null,
                null
        );

        if (cursor != null && cursor.moveToNext()) {
            nodeData = createNodeFromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }

        return nodeData;
    }

    /**
     * Queries the downloads single-row URI, so the provider filters on _id equal to nodeId.
     * Returns 0 when there is no such row.
     */
    public int getNodeDownloadStatus(long nodeId) {
        int status = 0;

        Cursor cursor = mContext.getContentResolver().query(
                SdsProviderContract.Downloads.buildUri(nodeId),
                SdsProviderContract.Downloads.PROJECTION_ALL,
                null,
                null,
                null
        );

        if (cursor != null && cursor.moveToNext()) {
            // Column 2 of the downloads projection is read as the status value.
            status = cursor.getInt(2);
        }
        if (cursor != null) {
            cursor.close();
        }

        return status;
    }

    /**
     * Reads one node by row id with the permission projection. That projection must carry the node
     * columns and also the permission columns at positions 21 to 25.
     */
    public NodeData getNodeWithNodePermission(long id) {
        NodeData nodeData = null;

        Cursor cursor = mContext.getContentResolver().query(
                SdsProviderContract.Nodes.buildUri(id),
                SdsProviderContract.Nodes.PROJECTION_PERMISSION,
                null,
                null,
                null
        );

        if (cursor != null && cursor.moveToNext()) {
            nodeData = createNodeWithNodePermissionFromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }

        return nodeData;
    }

    /**
     * Returns every node whose parent_id equals parentId. The list is empty, never null, when
     * there are no children or no cursor comes back.
     */
    public List<NodeData> getChildNodesWithNodePermissions(long parentId) {
        NodeData nodeData;
        List<NodeData> childNodes = new ArrayList<>();

        Cursor cursor = mContext.getContentResolver().query(
                SdsProviderContract.Nodes.CONTENT_URI,
                SdsProviderContract.Nodes.PROJECTION_PERMISSION,
                "parent_id = ?",
                new String[]{ Long.toString(parentId) },
                null
        );

        while (cursor != null && cursor.moveToNext()) {
            nodeData = createNodeWithNodePermissionFromCursor(cursor);
            childNodes.add(nodeData);
        }
        if (cursor != null) {
            cursor.close();
        }

        return childNodes;
    }

    /**
     * Maps columns by position; indices 5, 17 and 18 are not read. Integer flags become booleans
     * by testing for a value above zero, so 1 gives true and 0 gives false.
     */
    private NodeData createNodeFromCursor(Cursor cursor) {
        NodeData nodeData = new NodeData();
        nodeData.setId(cursor.getLong(0));
        nodeData.setType(cursor.getString(1));
        nodeData.setName(cursor.getString(2));
        nodeData.setExtension(cursor.getString(3));
        nodeData.setSize(cursor.getLong(4));
        nodeData.setVersion(cursor.getLong(6));
        nodeData.setCountChildren(cursor.getInt(7));
        nodeData.setParentId(cursor.getLong(8));
        nodeData.setParentPath(cursor.getString(9));
        nodeData.setHash(cursor.getString(10));
        nodeData.setCreatedAt(cursor.getString(11));
        nodeData.setCreatedBy(cursor.getString(12));
        nodeData.setChangedAt(cursor.getString(13));
        nodeData.setChangedBy(cursor.getString(14));
        nodeData.setClassification(cursor.getInt(15));
        nodeData.setNotes(cursor.getString(16));
        nodeData.setEncrypted(cursor.getInt(19) > 0);
        nodeData.setFavorite(cursor.getInt(20) > 0);
        return nodeData;
    }

    private NodeData createNodeWithNodePermissionFromCursor(Cursor cursor) {
        NodeData nodeData = createNodeFromCursor(cursor);

        NodePermissionData nodePermissionData = new NodePermissionData();
        // The permission object takes the node's own id from column 0.
        nodePermissionData.setId(cursor.getLong(0));
        nodePermissionData.setManage(cursor.getInt(21) > 0);
        nodePermissionData.setReadNode(cursor.getInt(22) > 0);
        nodePermissionData.setCreateNode(cursor.getInt(23) > 0);
        nodePermissionData.setChangeNode(cursor.getInt(24) > 0);
        nodePermissionData.setDeleteNode(cursor.getInt(25) > 0);
        nodeData.setPermission(nodePermissionData);

        return nodeData;
    }

}
