/*
 * A numbered, named role together with its array of Right items.
 */
package eu.symevia.sds.rest.model;

public class Role {

    public Integer id;
    public String name;
    public Right[] items;

}
