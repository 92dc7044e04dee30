/*
 * A group's id and name, plus an isMember flag.
 */
package eu.symevia.sds.rest.model;

public class UserGroup {

    public Long id;
    public String name;
    public Boolean isMember;

}
