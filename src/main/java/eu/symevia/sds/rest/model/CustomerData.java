/*
 * Customer record pairing space and account limits with the amounts used, plus provider and
 * encryption flags.
 */
package eu.symevia.sds.rest.model;

public class CustomerData {

    public Long id;
    public String name;
    public Boolean isProviderCustomer;
    public Long spaceLimit;
    public Long spaceUsed;
    public Integer accountsLimit;
    public Integer accountsUsed;
    public Boolean customerEncryptionEnabled;

}
