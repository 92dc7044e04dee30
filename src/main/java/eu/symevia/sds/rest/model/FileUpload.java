/*
 * Result of createFileUpload; uploadId keys the later uploadFile and completeFileUpload paths.
 */
package eu.symevia.sds.rest.model;

public class FileUpload {

    public String uploadId;
    public String token;

}
