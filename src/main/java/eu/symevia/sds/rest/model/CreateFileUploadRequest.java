/*
 * Body of createFileUpload, giving the file's parent, size, name, notes, classification and
 * expiration.
 */
package eu.symevia.sds.rest.model;

public class CreateFileUploadRequest {

    public Long parentId;
    public Long size;
    public String name;
    public String notes;
    public Integer classification;
    public Expiration expiration;

}
