/*
 * Wrapper holding an array of Role items.
 */
package eu.symevia.sds.rest.model;

public class RoleList {

    public Role[] items;

}
