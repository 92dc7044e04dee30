/*
 * Binds node rows from a cursor to list items that show an icon or thumbnail, the name, download
 * and share indicators, a size and change-time line and a details button. newView inflates an item
 * once and keeps its child views in a holder. On each reuse, bindView reads fixed cursor columns
 * and hands each value to a protected update method that sets every affected view state, so
 * subclasses can build on it. Time stamps are parsed as UTC and shown in the device's zone and
 * locale, and a details click reports the row's node id to the listener.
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
import eu.symevia.sds.client.util.FormatUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NodesListAdapter extends CursorAdapter implements ActionCursorAdapter {

    private OnActionClickedListener mOnActionClickedListener;
    private final ThumbnailFetcher mThumbnailFetcher;
    private final SimpleDateFormat mDateForm;
    private final SimpleDateFormat mDatePars;

    public NodesListAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        // One fetcher per adapter, shared by all its items.
        mThumbnailFetcher = new ThumbnailFetcher(context);

        // Set date parser.
        mDatePars = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        // The parse pattern carries no zone, so UTC is fixed here; a stored 12:00:00 then shows as
        // 13:00 on a device one hour ahead of UTC.
        mDatePars.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Set date formatter.
        mDateForm = new SimpleDateFormat("d. MMM yyyy, HH:mm", Locale.getDefault());
        mDateForm.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_node, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.typeView = (ImageView) view.findViewById(R.id.image_icon);
        holder.nameView = (TextView) view.findViewById(R.id.view_name);
        holder.downloadStatusView = (ImageView) view.findViewById(R.id.image_download_status);
        holder.uploadShareView = (ImageView) view.findViewById(R.id.image_upload_share);
        holder.downloadShareView = (ImageView) view.findViewById(R.id.image_download_share);
        holder.informationView = (TextView) view.findViewById(R.id.view_information);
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
        String type = cursor.getString(1);
        String name = cursor.getString(2);
        String extension = cursor.getString(3);
        if (extension != null) {
            // Append file extension to file name.
            name = name + "." + extension;
        }
        // Columns beyond those the grid uses: 4 size, 11 created time, 13 changed time, 17 upload
        // share count, 18 download share count, 21 download state. These positions must match the
        // cursor's projection.
        long size = cursor.getLong(4);
        int downloadState = cursor.getInt(21);
        int uploadShares = cursor.getInt(17);
        int downloadShares = cursor.getInt(18);
        boolean encrypted = cursor.getInt(19) > 0;
        int hasThumbnail = cursor.getInt(22);

        // Both stay null unless parsed, and the information line then shows the unknown-change
        // text.
        Date createdAt = null;
        Date changedAt = null;
        try {
            String createdAtString = cursor.getString(11);
            // parse reads from the start of the text and ignores anything after the seconds, such
            // as fractional seconds or a zone suffix. If the created time fails to parse, the
            // changed time is never read, so the line shows it as unknown even when it is valid.
            createdAt = mDatePars.parse(createdAtString);
            String changedAtString = cursor.getString(13);
            changedAt = mDatePars.parse(changedAtString);
        } catch (ParseException ignored) {
        }

        // Update type view.
        updateTypeView(holder.typeView, id, type, extension, encrypted, hasThumbnail);

        // Update name view.
        updateNameView(holder.nameView, name);

        // Update download state view.
        updateDownloadStateView(holder.downloadStatusView, downloadState);

        // Update upload share view.
        updateUploadShareView(holder.uploadShareView, uploadShares);

        // Update download share view.
        updateDownloadShareView(holder.downloadShareView, downloadShares);

        // Update modified data view.
        updateInformationView(holder.informationView, size, createdAt, changedAt);

        // Show the details button.
        updateDetailsView(holder.detailsView, true);

        // Re-attached on each bind so a reused item reports its current row's id.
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

    protected void updateTypeView(ImageView view, long nodeId, String type, String extension, boolean encrypted,
                                  int hasThumbnail) {
        @DrawableRes int resId;
        @ColorRes int colorResId;
        // Same icon choice as the grid adapter: room icon by encrypted flag, file icon and tint by
        // extension, error icon for any other type.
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

        // One view shows both icons and thumbnails, so each branch sets the drawable and tint
        // again for recycled items.
        if (hasThumbnail == SdsConstants.ThumbnailStatus.HAS_THUMBNAIL) {
            // Thumbnail available.
            mThumbnailFetcher.fetchThumbnail(view, nodeId);
            // Colour 0 is fully transparent, so the icon tint left from an earlier bind no longer
            // colours the thumbnail.
            view.setColorFilter(0);
        } else if (hasThumbnail == SdsConstants.ThumbnailStatus.CORRUPTED_IMAGE
                && DbUtils.toSelectionString(SdsConstants.SupportedFileExtensions.IMAGE)
                .contains(extension)) {
            // Thumbnail encountered an error while generating.
            view.setImageResource(R.drawable.ic_photo_corrupt_black_24dp);
            view.setColorFilter(ContextCompat.getColor(mContext, colorResId));

        } else {
            // Use default icon.
            view.setColorFilter(ContextCompat.getColor(mContext, colorResId));
            view.setImageResource(resId);
        }
    }

    protected void updateNameView(TextView view, String name) {
        view.setText(name);
    }

    protected void updateDownloadStateView(ImageView view, int downloadState) {
        // Created, started and running all show the running icon and finished shows the complete
        // icon; any other state hides the indicator.
        switch (downloadState) {
            case SdsConstants.DownloadStatus.CREATED:
            case SdsConstants.DownloadStatus.STARTED:
            case SdsConstants.DownloadStatus.RUNNING:
                // Download in progress.
                view.setImageResource(R.drawable.ic_download_running_black_24dp);
                view.setVisibility(View.VISIBLE);
                break;
            case SdsConstants.DownloadStatus.FINISHED:
                // Download completed.
                view.setImageResource(R.drawable.ic_download_complete_black_24dp);
                view.setVisibility(View.VISIBLE);
                break;
            default:
                view.setVisibility(View.GONE);
        }
    }

    protected void updateUploadShareView(ImageView view, int countUploadShare) {
        // Visible for a positive count and gone for zero or less, so a hidden indicator takes no
        // space.
        view.setVisibility(countUploadShare > 0 ? View.VISIBLE : View.GONE);
    }

    protected void updateDownloadShareView(ImageView view, int countDownloadShare) {
        // Same rule as the upload share indicator.
        view.setVisibility(countDownloadShare > 0 ? View.VISIBLE : View.GONE);
    }

    protected void updateInformationView(TextView view, long size, Date createdAt, Date changedAt) {
        // Produces the size text, then ' - ', then either the changed-at label followed by the
        // formatted time or the unknown-change label.
        String size_info = FormatUtils.createReadableByteCountString(size);
        String change_info;
        if (changedAt != null) {
            final String dateString = mDateForm.format(changedAt);
            change_info = mContext.getResources().getString(R.string.item_changed_at) + " " + dateString;
        } else {
            change_info = mContext.getResources().getString(R.string.item_changed_at_unknown);
        }
        String info = size_info + " - " + change_info;
        view.setText(info);
    }

    protected void updateDetailsView(ImageView view, boolean visible) {
        // The only caller here passes true; subclasses such as the picker hide the button
        // afterwards.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected static class ViewHolder {

        ImageView typeView;
        TextView nameView;
        TextView informationView;
        ImageView downloadStatusView;
        ImageView uploadShareView;
        ImageView downloadShareView;
        ImageView detailsView;
    }
}
