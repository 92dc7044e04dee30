/*
 * Body of copyNodes: an array of node ids and a resolution strategy.
 */
package eu.symevia.sds.rest.model;

public class CopyNodesRequest {

    public Long[] nodeIds;
    public String resolutionStrategy;

}
