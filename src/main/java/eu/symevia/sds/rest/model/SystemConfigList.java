/*
 * Result of getSystemConfig: the settings as an array of key-value entries.
 */
package eu.symevia.sds.rest.model;

public class SystemConfigList {

    public KeyValueEntry[] items;

}
