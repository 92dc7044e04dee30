/*
 * Confirms a deletion with a fixed title, message and Delete/Cancel buttons, and tells the host
 * activity which was chosen. Delete calls onDeleteDialogOk. The Cancel button cancels the dialog,
 * so it shares the onCancel path with back and reaches onDeleteDialogCancel once.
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
 * Asks before the checked nodes are deleted. The host activity must implement DeleteDialogListener.
 */
public class DeleteDialogFragment extends DialogFragment {

    private DeleteDialogListener mListener;

    public interface DeleteDialogListener {

        void onDeleteDialogOk();

        void onDeleteDialogCancel();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cast on each creation. An activity without DeleteDialogListener makes this throw
        // ClassCastException.
        mListener = (DeleteDialogListener) getActivity();

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_delete)
                .setMessage(R.string.message_q_delete)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDeleteDialogOk();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() instead of dismiss() routes this through onCancel below, so no
                        // separate cancel callback is needed here.
                        getDialog().cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onDeleteDialogCancel();
    }
}
