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

/**
 * Grid variant for picking nodes. It reuses the parent's binding, adds an overlay and hides the
 * details button.
 */
public class PickerGridAdapter extends NodesGridAdapter {

    /**
     * Initializes a new instance of the class.
     *
     * @param context Application context.
     * @param cursor  The database cursor.
     * @param flags   Flags used to determine the behavior of the adapter; may
     *                be any combination of {@link #FLAG_AUTO_REQUERY} and
     *                {@link #FLAG_REGISTER_CONTENT_OBSERVER}.
     */
    public PickerGridAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.grid_item_picker, parent, false);
        // The holder must be this subclass because bindView casts the tag to it. The parent's
        // bindView still accepts it as its own holder type.
        PickerGridAdapter.ViewHolder holder = new PickerGridAdapter.ViewHolder();
        holder.iconView = (ImageView) view.findViewById(R.id.image_icon);
        holder.imageView = (ImageView) view.findViewById(R.id.image_thumbnail);
        holder.nameView = (TextView) view.findViewById(R.id.view_name);
        holder.detailsView = (ImageView) view.findViewById(R.id.image_details);
        holder.overlayView = (FrameLayout) view.findViewById(R.id.container_overlay);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // This must run first, because the parent makes the details button visible and the hide
        // below has to come after. INVISIBLE keeps the button's space in the layout.
        super.bindView(view, context, cursor);
        PickerGridAdapter.ViewHolder holder = (PickerGridAdapter.ViewHolder) view.getTag();

        // Update overlay alpha.
        String type = cursor.getString(1);
        // Files are covered by the overlay at 80% opacity; every other type leaves it fully
        // transparent.
        if (ObjectUtils.equals(type, "file")) {
            holder.overlayView.setAlpha(0.8f);
        } else {
            holder.overlayView.setAlpha(0f);
        }

        // Hide details button.
        holder.detailsView.setVisibility(View.INVISIBLE);
    }

    protected static class ViewHolder extends NodesGridAdapter.ViewHolder {

        FrameLayout overlayView;
    }
}
