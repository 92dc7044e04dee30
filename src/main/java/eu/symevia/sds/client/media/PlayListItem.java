package eu.symevia.sds.client.media;

/**
 * One track of the player's playlist: a node and its file name.
 */
public class PlayListItem {

    private final long mNodeId;
    private final String mName;

    public PlayListItem(long nodeId, String name) {
        mNodeId = nodeId;
        mName = name;
    }

    public long getNodeId() {
        return mNodeId;
    }

    public String getName() {
        return mName;
    }
}
