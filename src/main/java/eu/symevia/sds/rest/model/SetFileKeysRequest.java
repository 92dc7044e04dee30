/*
 * Body of setFileKeys: an array of items, each tying one file key to one file and one user.
 */
package eu.symevia.sds.rest.model;

public class SetFileKeysRequest {

    public SetFileKeysRequestItem[] items;

}
