/*
 * Shows an alert with a caller-chosen title and message, an update button and, when cancelable, a
 * cancel button, and reports the user's choice to the hosting activity. newInstance packs the
 * three settings into the fragment arguments, and onCreateDialog reads them back, so the dialog
 * rebuilds with the same settings after recreation. The host activity must implement
 * UpdateDialogListener.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.symevia.sds.client.R;

public class AppUpdateDialogFragment extends DialogFragment {

    public static final String BUNDLE_KEY_CANCELABLE = "cancelable";
    public static final String BUNDLE_KEY_MESSAGE_TEXT_ID = "message_text_id";
    public static final String BUNDLE_KEY_TITLE_TEXT_ID = "title_text_id";

    private UpdateDialogListener mListener;

    public interface UpdateDialogListener {

        void onUpdateDialogUpdate();

        void onUpdateDialogCancel();

    }

    public static AppUpdateDialogFragment newInstance(@StringRes int titleTextId,
            @StringRes int messageTextId, boolean cancelable) {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_TITLE_TEXT_ID, titleTextId);
        args.putInt(BUNDLE_KEY_MESSAGE_TEXT_ID, messageTextId);
        args.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);

        AppUpdateDialogFragment fragment = new AppUpdateDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // The host activity is the only listener. A host without the interface fails here with
            // a message naming the required interface.
            mListener = (UpdateDialogListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() +
                    " must implement " + UpdateDialogListener.class.getName() + "!");
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Arguments missing!");
        }
        int titleTextId = arguments.getInt(BUNDLE_KEY_TITLE_TEXT_ID);
        int messageTextId = arguments.getInt(BUNDLE_KEY_MESSAGE_TEXT_ID);
        // Defaults to true if the key is missing, though newInstance always sets it.
        boolean cancelable = arguments.getBoolean(BUNDLE_KEY_CANCELABLE, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(titleTextId)
                .setMessage(messageTextId)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onUpdateDialogUpdate();
                    }
                });

        if (cancelable) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int id) {
                    // Cancelling rather than dismissing makes onCancel run, and onCancel reports
                    // the cancel to the listener.
                    getDialog().cancel();
                }
            });
        }
        // With false, back presses and outside touches no longer close the dialog, so the update
        // button is the only way out.
        setCancelable(cancelable);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached by the cancel button, a back press or an outside touch. The update button
        // dismisses without cancelling, so it does not lead here.
        mListener.onUpdateDialogCancel();
    }

}
