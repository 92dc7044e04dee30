/*
 * Checked exception carrying the id of the node whose fetch failed and an SdsResponseCode;
 * NodeFetchService turns both into a failure broadcast.
 */
package eu.symevia.sds.client.service.node;

import eu.symevia.sds.rest.SdsResponseCode;

public class NodeFetchException extends Exception {

    private final long mNodeId;
    private final SdsResponseCode mCode;

    public NodeFetchException(String message, long nodeId, SdsResponseCode code) {
        super(message);
        mNodeId = nodeId;
        mCode = code;
    }

    public long getNodeId() {
        return mNodeId;
    }

    public SdsResponseCode getCode() {
        return mCode;
    }
}
