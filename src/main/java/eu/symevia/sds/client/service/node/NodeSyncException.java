/*
 * Exception pairing a message with the id of the node whose sync failed and the SdsResponseCode
 * describing why, both fixed at construction.
 */
package eu.symevia.sds.client.service.node;

import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Error occurred during node sync.
 */
public class NodeSyncException extends Exception {

    private final long mNodeId;
    private final SdsResponseCode mCode;

    public NodeSyncException(final String message, long nodeId, SdsResponseCode code) {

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
