/*
 * Pairs a file id with its key container, as listed in MissingFileKeys.files.
 */
package eu.symevia.sds.rest.model;

public class FileFileKeyContainer {

    public Long id;
    public FileKeyContainer fileKeyContainer;

}
