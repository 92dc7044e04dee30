/*
 * File key material held as four strings: version, iv, tag and key.
 */
package eu.symevia.sds.rest.model;

public class FileKeyContainer {

    public String version;
    public String iv;
    public String tag;
    public String key;

}
