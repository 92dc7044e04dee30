/*
 * Lets the host clear the checked items of a directory list.
 */
package eu.symevia.sds.client.activity.directory;

public interface ListFragment {

    public void uncheckItems();
}
