/*
 * Collects the name for a new room with the base class's name dialog, passing null as the initial
 * name, and hands a confirmed name or a cancel to the host activity.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import eu.symevia.sds.client.R;

/**
 * Asks for the name of a new room. The host activity must implement CreateRoomDialogListener.
 */
public class CreateRoomDialogFragment extends CreateChangeNodeDialogFragment {

    private CreateRoomDialogListener mListener;

    public interface CreateRoomDialogListener {

        void onCreateRoomDialogCreate(String name);

        void onCreateRoomDialogCancel();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cast anew each time the dialog is built. A host activity lacking
        // CreateRoomDialogListener fails here with ClassCastException.
        mListener = (CreateRoomDialogListener) getActivity();
        return createNameDialog(R.string.title_create_room, R.string.create, null);
    }

    @Override
    protected void onNameEntered(String name) {
        mListener.onCreateRoomDialogCreate(name);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onCreateRoomDialogCancel();
    }
}
