/*
 * Body of createRoom; every field is boxed or an array, so any may be left null.
 */
package eu.symevia.sds.rest.model;

public class CreateRoomRequest {

    public Long parentId;
    public String name;
    public Long quota;
    public Boolean hasRecycleBin;
    public Integer recycleBinRetentionPeriod;
    public Long[] adminIds;

}
