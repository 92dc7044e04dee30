/*
 * Shows a horizontal progress dialog for a download. The dialog starts out indeterminate, switches
 * to a byte-scaled range once updateStart receives the total size, and advances through
 * updateProgress. Both update methods use FormatUtils with the same total, so the maximum, the
 * current value and the unit in the number format share one scale. The indeterminate state,
 * format, progress and maximum are saved in onSaveInstanceState and restored in onCreateDialog.
 * mShown guards show against repeated calls and is cleared by both the cancel button and onCancel,
 * and the host activity must implement DownloadDialogListener.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.util.FormatUtils;

public class DownloadDialogFragment extends DialogFragment {

    private static final String STATE_PROGRESS_FORMAT = "progress_format";
    private static final String STATE_PROGRESS_INDETERMINATE = "progress_indeterminate";
    private static final String STATE_PROGRESS_CURRENT = "progress_current";
    private static final String STATE_PROGRESS_TOTAL = "progress_total";

    private ProgressDialog mDialog;
    private DownloadDialogListener mListener;
    /**
     * Kept in a field so onSaveInstanceState can store the format that updateStart last set.
     */
    private String mProgressFormat;
    private boolean mShown = false;

    public interface DownloadDialogListener {

        void onDownloadDialogCancel();

    }

    public static DownloadDialogFragment newInstance() {
        return new DownloadDialogFragment();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            mListener = (DownloadDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() +
                    " must implement" + DownloadDialogListener.class.getName() + "!");
        }

        mDialog = new ProgressDialog(getContext());

        mDialog.setTitle(R.string.title_file_download);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button notifies the listener directly rather than going through
                        // onCancel.
                        mShown = false;
                        mListener.onDownloadDialogCancel();
                    }

                });
        mDialog.setCancelable(true);

        // Restored values fall back to the fresh-start defaults: indeterminate, progress 0 and
        // maximum 1.
        if (savedInstanceState != null) {
            mProgressFormat = savedInstanceState.getString(STATE_PROGRESS_FORMAT);
            mDialog.setIndeterminate(savedInstanceState.getBoolean(STATE_PROGRESS_INDETERMINATE, true));
            mDialog.setProgressNumberFormat(mProgressFormat);
            mDialog.setProgress(savedInstanceState.getInt(STATE_PROGRESS_CURRENT, 0));
            mDialog.setMax(savedInstanceState.getInt(STATE_PROGRESS_TOTAL, 1));

        } else {
            mDialog.setIndeterminate(true);
            // A null format hides the numbers until updateStart supplies one.
            mDialog.setProgressNumberFormat(null);
            mDialog.setProgress(0);
            mDialog.setMax(1);
        }

        return mDialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // super.show throws IllegalStateException once the state is saved. The exception is
        // logged and the guard is cleared so a later call can show the dialog.
        try {
            // A second call while the dialog is up is ignored; mShown is cleared on cancel, so the
            // dialog can be shown again.
            if (!mShown) {
                mShown = true;
                super.show(manager, tag);
            }

        } catch (IllegalStateException e) {
            mShown = false;
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mShown = false;
        mListener.onDownloadDialogCancel();
    }

    @Override
    public void onDestroyView() {
        if (mDialog != null && getRetainInstance()) {
            mDialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_PROGRESS_INDETERMINATE, mDialog.isIndeterminate());
        outState.putString(STATE_PROGRESS_FORMAT, mProgressFormat);
        outState.putInt(STATE_PROGRESS_CURRENT, mDialog.getProgress());
        outState.putInt(STATE_PROGRESS_TOTAL, mDialog.getMax());
        super.onSaveInstanceState(outState);
    }

    /**
     * Ignored before onCreateDialog or while detached. For 50,000 bytes, a fifth is 10,000, so the
     * format becomes %1d/%2d KB and the maximum 50. For 4,000 bytes, a fifth is below 1,000, so
     * the units stay bytes with a maximum of 4,000.
     */
    public void updateStart(long totalBytes) {
        if (mDialog != null && isAdded()) {
            mProgressFormat = FormatUtils.createReadableByteIntervalFormat(totalBytes);
            mDialog.setIndeterminate(false);
            mDialog.setProgressNumberFormat(mProgressFormat);
            mDialog.setMax(FormatUtils.calculateTotalBytesProgress(totalBytes));
        }
    }

    /**
     * totalBytes must be the value given to updateStart so the same scale applies. With a 50,000
     * total, 23,900 bytes become 23 on the KB scale.
     */
    public void updateProgress(long currentBytes, long totalBytes) {
        if (mDialog != null && isAdded()) {
            mDialog.setProgress(FormatUtils.calculateCurrentBytesProgress(currentBytes, totalBytes));
        }
    }

}
