/*
 * Binds node rows from a cursor to grid cells that show an icon or thumbnail, a name with its
 * extension and a details button. newView inflates a cell once and keeps its child views in a
 * holder. bindView runs on every reuse of a cell, reads fixed cursor columns and resets each child
 * view's state so nothing from an earlier row remains. Thumbnails load through a per-adapter
 * ThumbnailFetcher into a separate image view, and a details click reports the row's node id to
 * the registered listener.
 */
package eu.symevia.sds.client.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.util.BrandingUtils;
import eu.symevia.sds.client.util.DbUtils;

public class NodesGridAdapter extends CursorAdapter implements ActionCursorAdapter {

    /**
     * May be null; clicks are then ignored.
     */
    private OnActionClickedListener mOnActionClickedListener;
    private final ThumbnailFetcher mThumbnailFetcher;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int mColumnCount;

    /**
     * Initializes a new instance of the class.
     *
     * @param context Application context.
     * @param cursor  The database cursor.
     * @param flags   Flags used to determine the behavior of the adapter; may
     *                be any combination of {@link #FLAG_AUTO_REQUERY} and
     *                {@link #FLAG_REGISTER_CONTENT_OBSERVER}.
     */
    public NodesGridAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        // Created once per adapter, so every cell this adapter binds shares one fetcher and its
        // memory cache.
        mThumbnailFetcher = new ThumbnailFetcher(context);
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public void setColumnCount(int count) {
        mColumnCount = count;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with the parent only so layout parameters resolve, and not attached, since the
        // grid adds the returned view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.grid_item_node, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.iconView = (ImageView) view.findViewById(R.id.image_icon);
        holder.imageView = (ImageView) view.findViewById(R.id.image_thumbnail);
        holder.nameView = (TextView) view.findViewById(R.id.view_name);
        holder.detailsView = (ImageView) view.findViewById(R.id.image_details);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Get view holder.
        ViewHolder holder = (ViewHolder) view.getTag();

        // Get item data components.
        final long id = cursor.getLong(0);
        // Column positions are fixed (0 id, 1 type, 2 name, 3 extension, 19 encrypted flag, 22
        // thumbnail status), so the cursor's projection must keep this order. Name 'report' with
        // extension 'pdf' shows as 'report.pdf'; a null extension leaves the name unchanged.
        String type = cursor.getString(1);
        String name = cursor.getString(2);
        String extension = cursor.getString(3);
        if (extension != null) {
            // Append file extension to file name.
            name = name + "." + extension;
        }
        // Any positive value counts as encrypted; zero or negative does not.
        boolean encrypted = cursor.getInt(19) > 0;
        int hasThumbnail = cursor.getInt(22);

        // Update type view.
        updateTypeView(holder.iconView, holder.imageView, id, type, extension, encrypted, hasThumbnail);

        // Update name view.
        updateNameView(holder.nameView, name);

        // Show the details button.
        updateDetailsView(holder.detailsView, true);

        // A new listener is set on each bind so the captured id matches the row now shown in a
        // reused cell. The listener field is read at click time, so a listener set later still
        // applies.
        holder.detailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnActionClickedListener != null) {
                    mOnActionClickedListener.onAction(id);
                }
            }
        });
    }

    @Override
    public void setOnActionClickedListener(OnActionClickedListener lis) {
        mOnActionClickedListener = lis;
    }

    protected void updateTypeView(ImageView view, ImageView imageView, long nodeId, String type, String extension,
                                  boolean encrypted, int hasThumbnail) {
        @DrawableRes int resId;
        @ColorRes int colorResId;
        // Rooms pick a locked or plain icon from the encrypted flag, files take icon and tint from
        // their extension, and any other type gets the error icon.
        switch (type) {
            case "room":
                resId = encrypted ? R.drawable.ic_room_lock_black_24px : R.drawable.ic_room_black_24dp;
                colorResId = R.color.icon_color_primary;
                break;
            case "folder":
                resId = R.drawable.ic_folder_black_24dp;
                colorResId = R.color.icon_color_primary;
                break;
            case "file":
                resId = BrandingUtils.getFileDrawableId(extension);
                colorResId = BrandingUtils.getFileColorId(extension);
                break;
            default:
                resId = R.drawable.ic_error_black_24dp;
                colorResId = R.color.icon_color_primary;
                break;
        }

        // Each branch makes exactly one of the icon view and the thumbnail view visible, which a
        // recycled cell needs. The fetcher either shows a cached thumbnail at once or starts a
        // background load, unless one for the same node is already running on this view.
        if (hasThumbnail == SdsConstants.ThumbnailStatus.HAS_THUMBNAIL) {
            // Thumbnail available.
            view.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            mThumbnailFetcher.fetchThumbnail(imageView, nodeId);
        } else if (hasThumbnail == SdsConstants.ThumbnailStatus.CORRUPTED_IMAGE
                && DbUtils.toSelectionString(SdsConstants.SupportedFileExtensions.IMAGE)
                .contains(extension)) {
            // Thumbnail encountered an error while generating.
            imageView.setVisibility(View.GONE);
            // Reached only when the extension is found within the selection string built from the
            // supported image extensions; other nodes with this status fall through to their
            // default icon.
            view.setVisibility(View.VISIBLE);
            view.setImageResource(R.drawable.ic_photo_corrupt_black_24dp);
            view.setColorFilter(ContextCompat.getColor(mContext, colorResId));
        } else {
            // Use default icon.
            imageView.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            view.setImageResource(resId);
            view.setColorFilter(ContextCompat.getColor(mContext, colorResId));
        }
    }

    protected void updateNameView(TextView view, String name) {
        view.setText(name);
    }

    protected void updateDetailsView(ImageView view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected static class ViewHolder {

        ImageView iconView;
        ImageView imageView;
        TextView nameView;
        ImageView detailsView;
    }
}
