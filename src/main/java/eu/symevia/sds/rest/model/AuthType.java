/*
 * One key and value pair within AuthResources.authTypes.
 */
package eu.symevia.sds.rest.model;

public class AuthType {

    public String key;
    public String value;

}
