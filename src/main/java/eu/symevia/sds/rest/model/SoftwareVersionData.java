/*
 * Result of getVersion: the REST API version, server version and build date, all as strings.
 */
package eu.symevia.sds.rest.model;

public class SoftwareVersionData {

    public String restApiVersion;
    public String sdsServerVersion;
    public String buildDate;

}
