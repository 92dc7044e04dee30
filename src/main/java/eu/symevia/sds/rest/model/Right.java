/*
 * A numbered, named right; Role holds an array of these.
 */
package eu.symevia.sds.rest.model;

public class Right {

    public Integer id;
    public String name;

}
