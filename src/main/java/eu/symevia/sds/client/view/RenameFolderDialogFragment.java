/*
 * Renames a folder. The base class's name dialog opens with the current name taken from the
 * arguments, and the result or a cancel is passed to the host activity.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import eu.symevia.sds.client.R;

/**
 * Asks for a new name for a folder, prefilled with the argument "name". The host activity
 * must implement RenameFolderDialogListener.
 */
public class RenameFolderDialogFragment extends CreateChangeNodeDialogFragment {

    public static final String BUNDLE_KEY_NAME = "name";

    private RenameFolderDialogListener mListener;

    public interface RenameFolderDialogListener {

        void onRenameFolderDialogOk(String name);

        void onRenameFolderDialogCancel();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cast at each creation, so an activity without RenameFolderDialogListener throws
        // ClassCastException here.
        mListener = (RenameFolderDialogListener) getActivity();
        // Requires an arguments bundle. A bundle without the name key starts the dialog with null.
        return createNameDialog(R.string.title_rename_folder, R.string.ok,
                getArguments().getString(BUNDLE_KEY_NAME));
    }

    @Override
    protected void onNameEntered(String name) {
        mListener.onRenameFolderDialogOk(name);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onRenameFolderDialogCancel();
    }
}
