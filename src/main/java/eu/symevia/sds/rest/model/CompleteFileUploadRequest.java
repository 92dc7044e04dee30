/*
 * Body of completeFileUpload: the final name, a file key, a per-user key list and a resolution
 * strategy.
 */
package eu.symevia.sds.rest.model;

public class CompleteFileUploadRequest {

    public String fileName;
    public FileKeyContainer fileKey;
    public FileKeyContainerList userFileKeyList;
    public String resolutionStrategy;

}
