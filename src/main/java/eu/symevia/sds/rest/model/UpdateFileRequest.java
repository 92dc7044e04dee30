/*
 * Body of updateFile: the name, notes, classification and expiration.
 */
package eu.symevia.sds.rest.model;

public class UpdateFileRequest {

    public String name;
    public String notes;
    public Integer classification;
    public Expiration expiration;

}
