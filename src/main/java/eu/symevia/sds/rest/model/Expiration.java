/*
 * Expiry setting, a flag plus a Date, used by the share, upload and file-update bodies.
 */
package eu.symevia.sds.rest.model;

import java.util.Date;

public class Expiration {

    public Boolean enableExpiration;
    public Date expireAt;

}
