/*
 * Declares DataContainer as an empty interface, so it supplies a shared type but no methods.
 */
package eu.symevia.sds.crypto.model;

public interface DataContainer {
}
