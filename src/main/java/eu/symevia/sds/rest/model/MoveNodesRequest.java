/*
 * Body of moveNodes, with the same two fields as CopyNodesRequest.
 */
package eu.symevia.sds.rest.model;

public class MoveNodesRequest {

    public Long[] nodeIds;
    public String resolutionStrategy;

}
