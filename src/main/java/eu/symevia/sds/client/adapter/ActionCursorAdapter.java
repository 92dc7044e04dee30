/*
 * Lets list and grid adapters report a click on a node's action control, by node id.
 */
package eu.symevia.sds.client.adapter;

import android.widget.ListAdapter;

public interface ActionCursorAdapter extends ListAdapter {

    void setOnActionClickedListener(OnActionClickedListener listener);

    interface OnActionClickedListener {
        void onAction(long nodeId);
    }
}
