/*
 * Body of deleteNodes, sent through its bodied DELETE, holding the node ids.
 */
package eu.symevia.sds.rest.model;

public class DeleteNodeRequest {

    public Long[] nodeIds;

}
