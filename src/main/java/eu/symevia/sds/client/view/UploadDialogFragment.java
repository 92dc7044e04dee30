package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.util.FormatUtils;

/**
 * The upload dialog fragment.
 */
public class UploadDialogFragment extends DialogFragment
{
    /**
     * The multi upload bundle key.
     */
    public static final String BUNDLE_KEY_MULTI_UPLOAD = "multi_upload";

    /**
     * The saved state progress indeterminate key.
     */
    private static final String STATE_PROGRESS_INDETERMINATE = "progress_indeterminate";

    /**
     * The saved state progress format key.
     */
    private static final String STATE_PROGRESS_FORMAT = "progress_format";

    /**
     * The saved state current progress key.
     */
    private static final String STATE_PROGRESS_CURRENT = "progress_current";

    /**
     * The saved state total progress key.
     */
    private static final String STATE_PROGRESS_TOTAL = "progress_total";

    /**
     * The progress dialog.
     */
    private ProgressDialog mDialog;

    /**
     * The listener.
     */
    private UploadDialogListener mListener;

    /**
     * The progress format.
     */
    private String mProgressFormat;

    /**
     * Instantiates a new upload dialog fragment.
     *
     * @param multiUpload whether multiple files are uploaded
     * @return the new upload dialog fragment
     */
    public static UploadDialogFragment newInstance(final boolean multiUpload)
    {
        // Create bundle with data
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_MULTI_UPLOAD, multiUpload);
        UploadDialogFragment fragment = new UploadDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Setup and check listener
        try
        {
            // Needs a host activity that implements UploadDialogListener and the argument from
            // newInstance.
            mListener = (UploadDialogFragment.UploadDialogListener) getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getActivity().toString() + " must implement" +
                                         UploadDialogFragment.UploadDialogListener.class.getName() + "!");
        }

        // Get data
        Bundle arguments = getArguments();
        if (arguments == null)
        {
            throw new IllegalStateException("Arguments missing!");
        }
        boolean multiUpload = arguments.getBoolean(BUNDLE_KEY_MULTI_UPLOAD);

        // Create new progress dialog
        mDialog = new ProgressDialog(getContext());
        mDialog.setTitle(multiUpload ? R.string.title_file_upload_2 : R.string.title_file_upload_1);
        // A single upload starts with no message. Multi uploads start with an empty one.
        // updateStart later fills in the file counter.
        mDialog.setMessage(multiUpload ? "" : null);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A button click dismisses rather than cancels, so onCancel does not run too. Each cancel
        // path notifies the listener exactly once.
        mDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                mListener.onUploadDialogCancel();
            }
        });
        mDialog.setCancelable(true);

        // Set progress values
        if (savedInstanceState != null)
        {
            mProgressFormat = savedInstanceState.getString(STATE_PROGRESS_FORMAT);
            mDialog.setIndeterminate(savedInstanceState.getBoolean(STATE_PROGRESS_INDETERMINATE, true));
            mDialog.setProgressNumberFormat(mProgressFormat);
            mDialog.setProgress(savedInstanceState.getInt(STATE_PROGRESS_CURRENT, 0));
            mDialog.setMax(savedInstanceState.getInt(STATE_PROGRESS_TOTAL, 1));
        }
        else
        {
            mDialog.setIndeterminate(true);
            mDialog.setProgressNumberFormat(null);
            mDialog.setProgress(0);
            // Max starts at 1 rather than 0 until updateStart sets the real total.
            mDialog.setMax(1);
        }

        return mDialog;
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);

        mListener.onUploadDialogCancel();
    }

    @Override
    public void onDestroyView()
    {
        // For a retained instance, the dismiss message is cleared so that tearing down the view
        // does not report a dismiss back to the fragment.
        if (mDialog != null && getRetainInstance())
        {
            mDialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The format is saved from mProgressFormat rather than read from the dialog. The other
        // values come straight from the dialog.
        outState.putBoolean(STATE_PROGRESS_INDETERMINATE, mDialog.isIndeterminate());
        outState.putString(STATE_PROGRESS_FORMAT, mProgressFormat);
        outState.putInt(STATE_PROGRESS_CURRENT, mDialog.getProgress());
        outState.putInt(STATE_PROGRESS_TOTAL, mDialog.getMax());
    }

    /**
     * Update start.
     *
     * @param uploadNumber The current upload number
     * @param uploadTotal  The total upload number
     * @param bytesTotal   The total bytes to upload
     */
    public void updateStart(final int uploadNumber, final int uploadTotal, final long bytesTotal)
    {
        // Updates that arrive before the dialog exists or after the fragment is detached are
        // dropped. getString needs an attached fragment.
        if (mDialog != null && isAdded())
        {
            String title = getString(R.string.message_i_file_upload);
            // The string is formatted with the current number first, then the total. For example,
            // 2 and 5 fill the two placeholders in that order.
            mDialog.setMessage(String.format(title, uploadNumber, uploadTotal));
            mDialog.setIndeterminate(false);
            mProgressFormat = FormatUtils.createReadableByteIntervalFormat(bytesTotal);
            mDialog.setProgressNumberFormat(mProgressFormat);
            // Max is scaled by FormatUtils to fit the dialog's int range. updateProgress must
            // scale with the same bytesTotal.
            mDialog.setMax(FormatUtils.calculateTotalBytesProgress(bytesTotal));
        }
    }

    /**
     * Update progress.
     *
     * @param uploadNumber The current upload number
     * @param uploadTotal  The total upload number
     * @param bytesRead    The bytes already uploaded
     * @param bytesTotal   The total bytes to upload
     */
    public void updateProgress(final int uploadNumber, final int uploadTotal, final long bytesRead, final long bytesTotal)
    {
        if (mDialog != null && isAdded())
        {
            String title = getString(R.string.message_i_file_upload);
            mDialog.setMessage(String.format(title, uploadNumber, uploadTotal));
            // Progress is scaled with bytesTotal so it matches the max set in updateStart. Callers
            // must pass the same total to both.
            mDialog.setProgress(FormatUtils.calculateCurrentBytesProgress(bytesRead, bytesTotal));
        }
    }

    /**
     * The listener.
     */
    public interface UploadDialogListener
    {
        /**
         * Called on cancel
         */
        void onUploadDialogCancel();
    }
}
