/*
 * Result of createDownloadShare, describing the share: its node and path, access key, creator,
 * downloads counted against maxDownloads, expiry, and protection and encryption flags. createdAt
 * and expireAt stay raw strings, unlike the Date in Expiration.
 */
package eu.symevia.sds.rest.model;

public class DownloadShare {

    public Long id;
    public Long nodeId;
    public String nodePath;
    public String accessKey;
    public String createdAt;
    public UserInfo createdBy;
    public Integer cntDownloads;
    public Integer maxDownloads;
    public String notes;
    public String name;
    public String recipients;
    public String expireAt;
    public Boolean notifyCreator;
    public Boolean showCreatorName;
    public Boolean showCreatorUsername;
    public Boolean isProtected;
    public Boolean isEncrypted;
    public Integer classification;

}
