/*
 * Body of updateRoom: the name and the quota.
 */
package eu.symevia.sds.rest.model;

public class UpdateRoomRequest {

    public String name;
    public Long quota;

}
