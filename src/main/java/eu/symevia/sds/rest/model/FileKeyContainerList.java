/*
 * Wraps a FileKeyContainer array; it is the type of CompleteFileUploadRequest.userFileKeyList.
 */
package eu.symevia.sds.rest.model;

public class FileKeyContainerList {

    public FileKeyContainer[] items;

}
