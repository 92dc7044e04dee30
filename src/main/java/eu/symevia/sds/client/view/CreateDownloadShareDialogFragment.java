/*
 * Asks the user to confirm creating a download link and reports the answer to the host activity.
 * Create calls the create method directly, while Cancel, back and a touch outside all reach the
 * cancel method through onCancel. The listener is taken from the activity each time the dialog is
 * built.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.symevia.sds.client.R;

/**
 * Asks before a download link is created for the checked node. The host activity must implement
 * CreateDownloadShareDialogListener.
 */
public class CreateDownloadShareDialogFragment extends DialogFragment {

    private CreateDownloadShareDialogListener mListener;

    public interface CreateDownloadShareDialogListener {

        void onCreateDownloadShareDialogCreate();

        void onCreateDownloadShareDialogCancel();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A ClassCastException here means the activity doesn't implement the listener.
        mListener = (CreateDownloadShareDialogListener) getActivity();

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_create_download_link)
                .setMessage(R.string.message_q_create_download_link)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onCreateDownloadShareDialogCreate();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel rather than dismiss, so onCancel runs and reports the cancel.
                        getDialog().cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The single place that reports a cancel, whichever way the dialog was cancelled.
        mListener.onCreateDownloadShareDialogCancel();
    }
}
