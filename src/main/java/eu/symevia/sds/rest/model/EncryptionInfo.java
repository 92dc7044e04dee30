/*
 * Three key-state strings, for the data space, the room and the user, kept unparsed.
 */
package eu.symevia.sds.rest.model;

public class EncryptionInfo {

    public String dataSpaceKeyState;
    public String roomKeyState;
    public String userKeyState;

}
