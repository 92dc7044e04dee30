/*
 * Body of createDownloadShare, naming the node by nodeId or fileId. Every field is a reference
 * type, so any field, such as the mail recipients, subject or body, may be left null.
 */
package eu.symevia.sds.rest.model;

public class CreateDownloadShareRequest {

    public Long nodeId;
    public Long fileId;
    public String name;
    public String password;
    public Integer maxDownloads;
    public String notes;
    public Boolean notifyCreator;
    public Boolean sendMail;
    public Boolean showCreatorName;
    public Boolean showCreatorUsername;
    public Expiration expiration;
    public String mailRecipients;
    public String mailSubject;
    public String mailBody;

}
