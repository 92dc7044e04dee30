/*
 * Body of updateFolder, carrying only the name.
 */
package eu.symevia.sds.rest.model;

public class UpdateFolderRequest {

    public String name;

}
