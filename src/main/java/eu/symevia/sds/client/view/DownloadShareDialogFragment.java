/*
 * Shows a download link, built from three string arguments, in an editable text field, and reports
 * the user's choice to the hosting activity. onCreateDialog must run first: it binds the activity
 * as the listener and builds the dialog, and every click and cancel handler calls that listener.
 * Share reports the share action, while the cancel button, a back press or an outside touch all
 * end in onCancel and report a cancel.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;

import eu.symevia.sds.client.R;

/**
 * The download share dialog fragment.
 */
public class DownloadShareDialogFragment extends DialogFragment
{
    /**
     * The link server URL bundle key.
     */
    public static final String BUNDLE_KEY_LINK_SERVER_URL = "link_server_url";

    /**
     * The link path bundle key.
     */
    public static final String BUNDLE_KEY_LINK_PATH = "link_path";

    /**
     * The link access key bundle key.
     */
    public static final String BUNDLE_KEY_LINK_ACCESS_KEY = "link_access_key";

    /**
     * The listener.
     */
    private DownloadShareDialogListener mListener;

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Setup and check listener
        try
        {
            // The listener is bound again on every dialog creation, so a recreated activity
            // becomes the new listener; an activity that does not implement the interface fails
            // here.
            mListener = (DownloadShareDialogListener) getActivity();
        }
        catch (ClassCastException e)
        {
            // Rethrown with the activity's name so the missing interface shows in the crash
            // message.
            throw new ClassCastException(getActivity().toString() + " must implement " +
                                         DownloadShareDialogListener.class.getName() + "!");
        }

        // Get link data
        Bundle arguments = getArguments();
        // Callers must supply the three link keys through setArguments before the dialog is shown.
        if (arguments == null)
        {
            throw new IllegalStateException("Arguments missing!");
        }
        String serverUrl = arguments.getString(BUNDLE_KEY_LINK_SERVER_URL);
        String path = arguments.getString(BUNDLE_KEY_LINK_PATH);
        String key = arguments.getString(BUNDLE_KEY_LINK_ACCESS_KEY);

        // Create alert dialog builder and inflate custom view
        FrameLayout view = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_link, null);
        EditText viewLink = (EditText) view.findViewById(R.id.view_link);
        // The link is plain concatenation with a slash only before the key, e.g. server "S", path
        // "/p" and key "k" give "S/p/k"; no separator is added between server and path.
        viewLink.setText(serverUrl + path + "/" + key);

        // Create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setTitle(R.string.title_create_download_link);
        builder.setPositiveButton(R.string.share_link, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // A button click closes the dialog without cancelling it, so only the share
                // callback fires, not the cancel one.
                mListener.onDownloadShareDialogShareLink();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // Cancelling rather than dismissing sends this button through onCancel, giving the
                // same callback as a back press.
                DownloadShareDialogFragment.this.getDialog().cancel();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);

        mListener.onDownloadShareDialogCancel();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Nothing extra is saved; the link is rebuilt from the arguments when the dialog is
        // created again.
        super.onSaveInstanceState(outState);
    }

    /**
     * Listener.
     */
    public interface DownloadShareDialogListener
    {
        /**
         * Called on cancel.
         */
        void onDownloadShareDialogCancel();

        /**
         * Called on share link click.
         */
        void onDownloadShareDialogShareLink();
    }
}
