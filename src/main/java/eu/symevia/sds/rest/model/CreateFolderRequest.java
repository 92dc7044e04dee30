/*
 * Body of createFolder; parentId is a primitive long, so it is 0 when never assigned.
 */
package eu.symevia.sds.rest.model;

public class CreateFolderRequest {

    public long parentId;
    public String name;

}
