/*
 * A user's id and display name, used as DownloadShare.createdBy.
 */
package eu.symevia.sds.rest.model;

public class UserInfo {

    public Long id;
    public String displayName;

}
