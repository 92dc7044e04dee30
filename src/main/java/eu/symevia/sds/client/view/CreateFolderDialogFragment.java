/*
 * Collects a folder name through the base class's name dialog, passing null as the initial name. A
 * confirmed name goes to onCreateFolderDialogCreate and a cancel goes to
 * onCreateFolderDialogCancel on the host activity.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import eu.symevia.sds.client.R;

/**
 * Asks for the name of a new folder. The host activity must implement CreateFolderDialogListener.
 */
public class CreateFolderDialogFragment extends CreateChangeNodeDialogFragment {

    private CreateFolderDialogListener mListener;

    public interface CreateFolderDialogListener {

        void onCreateFolderDialogCreate(String name);

        void onCreateFolderDialogCancel();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity is cast again each time the dialog is built, so after recreation the
        // new activity gets the calls. A host without the interface throws ClassCastException
        // here.
        mListener = (CreateFolderDialogListener) getActivity();
        return createNameDialog(R.string.title_create_folder, R.string.create, null);
    }

    @Override
    protected void onNameEntered(String name) {
        mListener.onCreateFolderDialogCreate(name);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onCreateFolderDialogCancel();
    }
}
