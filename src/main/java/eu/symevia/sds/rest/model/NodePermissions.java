/*
 * Permission flags for a node, covering create, read, change, delete, manage, both kinds of share
 * and three recycle-bin actions; each is boxed, so any may be null.
 */
package eu.symevia.sds.rest.model;

public class NodePermissions {

    public Boolean create;
    public Boolean read;
    public Boolean change;
    public Boolean delete;
    public Boolean manage;
    public Boolean manageDownloadShare;
    public Boolean manageUploadShare;
    public Boolean readRecycleBin;
    public Boolean restoreRecycleBin;
    public Boolean deleteRecycleBin;

}
