/*
 * Paging window of a NodeList: offset, limit and a long total count.
 */
package eu.symevia.sds.rest.model;

public class Range {

    public Integer offset;
    public Integer limit;
    public Long total;

}
