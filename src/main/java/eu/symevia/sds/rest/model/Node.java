package eu.symevia.sds.rest.model;

/**
 * A room, folder or file as the server lists it; type is "room", "folder" or "file".
 */
public class Node {

    public Long id;
    public String type;
    public String name;
    public Long parentId;
    public String parentPath;
    public Long size;
    public Long branchVersion;
    public Integer cntChildren;
    public String hash;
    public String createdAt;
    public UserInfo createdBy;
    public String updatedAt;
    public UserInfo updatedBy;
    public Integer classification;
    public String notes;
    public Integer cntUploadShares;
    public Integer cntDownloadShares;
    public Boolean isEncrypted;
    public Boolean isFavorite;
    public NodePermissions permissions;
    public String mediaToken;
    public Node[] children;

}
