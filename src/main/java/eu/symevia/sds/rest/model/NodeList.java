/*
 * One page returned by getNodes or searchNodes: the node items plus their Range.
 */
package eu.symevia.sds.rest.model;

public class NodeList {

    public Node[] items;
    public Range range;

}
