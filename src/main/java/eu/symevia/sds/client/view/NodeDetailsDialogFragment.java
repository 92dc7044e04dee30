/*
 * Shows a read-only details dialog for a node whose fields all arrive as arguments under the keys
 * declared here. onCreateDialog reads them, joins name and extension, parses the two timestamps
 * with a UTC parser and formats them again in the device time zone, then fills an inflated scroll
 * view. The classification row is made visible only for the type "file" and the notes row only
 * when notes are present. The single OK button just closes the dialog and nothing is reported
 * back.
 */
package eu.symevia.sds.client.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.util.BrandingUtils;
import eu.symevia.sds.client.util.FormatUtils;
import eu.symevia.sds.client.util.ObjectUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The node details dialog fragment.
 */
public class NodeDetailsDialogFragment extends DialogFragment
{
    /**
     * The type bundle key.
     */
    public static final String BUNDLE_KEY_TYPE = "type";

    /**
     * The name bundle key.
     */
    public static final String BUNDLE_KEY_NAME = "name";

    /**
     * The extension bundle key.
     */
    public static final String BUNDLE_KEY_EXTENSION = "extension";

    /**
     * The size bundle key.
     */
    public static final String BUNDLE_KEY_SIZE = "size";

    /**
     * The path bundle key.
     */
    public static final String BUNDLE_KEY_PATH = "path";

    /**
     * The created at bundle key.
     */
    public static final String BUNDLE_KEY_CREATED_AT = "created_at";

    /**
     * The changed at bundle key.
     */
    public static final String BUNDLE_KEY_CHANGED_AT = "changed_at";

    /**
     * The created by bundle key.
     */
    public static final String BUNDLE_KEY_CREATED_BY = "created_by";

    /**
     * The changed by bundle key.
     */
    public static final String BUNDLE_KEY_CHANGED_BY = "changed_by";

    /**
     * The file class bundle key.
     */
    public static final String BUNDLE_KEY_FILE_CLASS = "file_class";

    /**
     * The notes bundle key.
     */
    public static final String BUNDLE_KEY_NOTES = "notes";

    /**
     * The date parser.
     */
    private final SimpleDateFormat mDatePars = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    /**
     * The date formatter.
     */
    private final SimpleDateFormat mDateForm;

    /**
     * Instantiates a new node details dialog fragment.
     */
    public NodeDetailsDialogFragment()
    {
        // Timestamps in the arguments carry no zone, so they are read as UTC; without this they
        // would be read in the device zone and shown shifted.
        mDatePars.setTimeZone(TimeZone.getTimeZone("UTC"));
        mDateForm = new SimpleDateFormat("d. MMM yyyy, HH:mm", Locale.getDefault());
        // Output uses the device zone, e.g. 12:00:00 UTC is shown as 13:00 on a device set one
        // hour ahead of UTC.
        mDateForm.setTimeZone(TimeZone.getDefault());
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Get details data
        Bundle arguments = getArguments();
        if (arguments == null)
        {
            throw new IllegalStateException("Arguments missing!");
        }
        String type = arguments.getString(BUNDLE_KEY_TYPE);
        String name = arguments.getString(BUNDLE_KEY_NAME);
        String extension = arguments.getString(BUNDLE_KEY_EXTENSION);
        // A present extension is appended after a dot, e.g. name "report" and extension "pdf" show
        // "report.pdf"; without one the name is shown as it is.
        if (extension != null)
        {
            name = name + "." + extension;
        }
        long size = arguments.getLong(BUNDLE_KEY_SIZE);
        String path = arguments.getString(BUNDLE_KEY_PATH);
        Date createdAt;
        try
        {
            // The text must start with the pattern yyyy-MM-dd'T'HH:mm:ss; SimpleDateFormat ignores
            // anything after the seconds, so a zone suffix there does not change the UTC reading.
            createdAt = mDatePars.parse(arguments.getString(BUNDLE_KEY_CREATED_AT));
        }
        catch (Exception e)
        {
            // Any exception while parsing, such as malformed text, falls back to the epoch
            // instant, which is then shown in the device zone instead of failing the dialog.
            createdAt = new Date(0);
        }
        Date changedAt;
        try
        {
            changedAt = mDatePars.parse(arguments.getString(BUNDLE_KEY_CHANGED_AT));
        }
        catch (Exception e)
        {
            // Kept separate from the creation time so one bad value does not affect the other.
            changedAt = new Date(0);
        }
        String createdBy = arguments.getString(BUNDLE_KEY_CREATED_BY);
        String changedBy = arguments.getString(BUNDLE_KEY_CHANGED_BY);
        // Reads 0 when absent; it only matters for files, where BrandingUtils maps it to an icon
        // and a label.
        int classification = arguments.getInt(BUNDLE_KEY_FILE_CLASS);
        String notes = arguments.getString(BUNDLE_KEY_NOTES);

        // Inflate custom details view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView, which is why the null-root lint warning is suppressed.
        @SuppressLint("InflateParams") ScrollView view = (ScrollView) inflater.inflate(R.layout.dialog_node_details, null);
        TextView viewName = (TextView) view.findViewById(R.id.view_name_content);
        TextView viewSize = (TextView) view.findViewById(R.id.view_size_content);
        TextView viewPath = (TextView) view.findViewById(R.id.view_path_content);
        LinearLayout containerClass = (LinearLayout) view.findViewById(R.id.container_file_class);
        ImageView imageClass = (ImageView) view.findViewById(R.id.image_file_class_content);
        TextView viewClass = (TextView) view.findViewById(R.id.view_file_class_content);
        TextView viewCreatedAt = (TextView) view.findViewById(R.id.view_created_at_content);
        TextView viewCreatedBy = (TextView) view.findViewById(R.id.view_created_by_content);
        TextView viewChangedAt = (TextView) view.findViewById(R.id.view_changed_at_content);
        TextView viewChangedBy = (TextView) view.findViewById(R.id.view_changed_by_content);
        LinearLayout containerNotes = (LinearLayout) view.findViewById(R.id.container_notes);
        TextView viewNotes = (TextView) view.findViewById(R.id.view_notes_content);

        // Set details
        viewName.setText(name);
        // The size defaults to 0 when absent and is turned into readable text by FormatUtils.
        viewSize.setText(FormatUtils.createReadableByteCountString(size));
        viewPath.setText(path);
        // Only this type makes the classification row visible; for any other type the row keeps
        // the visibility the layout gives it.
        if (ObjectUtils.equals(type, "file"))
        {
            containerClass.setVisibility(View.VISIBLE);
            imageClass.setImageResource(BrandingUtils.getClassDrawableId(classification));
            viewClass.setText(BrandingUtils.getClassTextId(classification));
        }
        viewCreatedAt.setText(mDateForm.format(createdAt));
        viewCreatedBy.setText(createdBy);
        viewChangedAt.setText(mDateForm.format(changedAt));
        viewChangedBy.setText(changedBy);
        // The notes row is shown whenever the key holds a value, so an empty string still shows
        // it.
        if (notes != null)
        {
            containerNotes.setVisibility(View.VISIBLE);
            viewNotes.setText(notes);
        }

        // Create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setTitle(R.string.title_details);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            // There is nothing to do here because an AlertDialog button closes the dialog by
            // itself after the click.
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // Close
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Nothing extra is stored because every field is rebuilt from the arguments on recreation.
        super.onSaveInstanceState(outState);
    }
}
