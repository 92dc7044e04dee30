/*
 * One setFileKeys entry: a file id, a user id and the key for that pair.
 */
package eu.symevia.sds.rest.model;

public class SetFileKeysRequestItem {

    public Long fileId;
    public Long userId;
    public FileKeyContainer fileKey;

}
