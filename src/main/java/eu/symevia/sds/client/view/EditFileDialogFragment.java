/*
 * Lets the user change a file name through the base class's name dialog, prefilled from the
 * arguments. The confirmed name or a cancel goes to the host activity.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import eu.symevia.sds.client.R;

/**
 * Asks for a new file name with its extension, prefilled with the argument "name". The host
 * activity must implement EditFileDialogListener.
 */
public class EditFileDialogFragment extends CreateChangeNodeDialogFragment {

    public static final String BUNDLE_KEY_NAME = "name";

    private EditFileDialogListener mListener;

    public interface EditFileDialogListener {

        void onEditFileDialogOk(String name);

        void onEditFileDialogCancel();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mListener = (EditFileDialogListener) getActivity();
        // The arguments bundle must be set before the dialog is shown. Without the name key the
        // dialog gets null, the same value the create dialogs pass.
        return createNameDialog(R.string.title_edit_file, R.string.ok,
                getArguments().getString(BUNDLE_KEY_NAME));
    }

    @Override
    protected void onNameEntered(String name) {
        mListener.onEditFileDialogOk(name);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onEditFileDialogCancel();
    }
}
