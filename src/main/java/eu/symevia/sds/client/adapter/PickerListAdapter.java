/*
 * Reuses the node list binding for a picker layout that adds an overlay above each item. newView
 * fills a holder subclass with the same child views plus the overlay, so the base bindView's
 * holder cast still works. bindView runs the base binding first and then sets the overlay and the
 * details button; that order is required because the base binding makes the button visible.
 */
package eu.symevia.sds.client.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.util.ObjectUtils;

public class PickerListAdapter extends NodesListAdapter {

    public PickerListAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_picker, parent, false);
        PickerListAdapter.ViewHolder holder = new PickerListAdapter.ViewHolder();
        holder.typeView = (ImageView) view.findViewById(R.id.image_icon);
        holder.nameView = (TextView) view.findViewById(R.id.view_name);
        holder.downloadStatusView = (ImageView) view.findViewById(R.id.image_download_status);
        holder.uploadShareView = (ImageView) view.findViewById(R.id.image_upload_share);
        holder.downloadShareView = (ImageView) view.findViewById(R.id.image_download_share);
        holder.informationView = (TextView) view.findViewById(R.id.view_information);
        holder.detailsView = (ImageView) view.findViewById(R.id.image_details);
        // The picker layout must provide every id the base binding uses, plus the overlay
        // container.
        holder.overlayView = (FrameLayout) view.findViewById(R.id.container_overlay);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        PickerListAdapter.ViewHolder holder = (PickerListAdapter.ViewHolder) view.getTag();

        // Update overlay alpha.
        String type = cursor.getString(1);
        // Files get an overlay at 0.8 alpha and every other type a fully transparent one. The
        // value is set on every bind because items are reused.
        if (ObjectUtils.equals(type, "file")) {
            holder.overlayView.setAlpha(0.8f);
        } else {
            holder.overlayView.setAlpha(0f);
        }

        // Hide details button.
        holder.detailsView.setVisibility(View.INVISIBLE);
    }

    private static class ViewHolder extends NodesListAdapter.ViewHolder {

        FrameLayout overlayView;
    }
}
