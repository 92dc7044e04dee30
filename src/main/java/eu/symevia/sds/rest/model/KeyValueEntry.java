/*
 * One key and value string pair, the item type of SystemConfigList.
 */
package eu.symevia.sds.rest.model;

public class KeyValueEntry {

    public String key;
    public String value;

}
