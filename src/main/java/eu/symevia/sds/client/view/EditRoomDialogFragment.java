/*
 * Renames a room. The base class's name dialog opens with the current name taken from the
 * arguments, and the confirmed name or a cancel goes to the host activity.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import eu.symevia.sds.client.R;

/**
 * Asks for a new name for a room, prefilled with the argument "name". The host activity
 * must implement EditRoomDialogListener.
 */
public class EditRoomDialogFragment extends CreateChangeNodeDialogFragment {

    public static final String BUNDLE_KEY_NAME = "name";

    private EditRoomDialogListener mListener;

    public interface EditRoomDialogListener {

        void onEditRoomDialogOk(String name);

        void onEditRoomDialogCancel();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mListener = (EditRoomDialogListener) getActivity();
        // getArguments() must not be null here, so the fragment needs its arguments before it is
        // shown. A missing name key passes null as the initial text.
        return createNameDialog(R.string.title_edit_room, R.string.ok,
                getArguments().getString(BUNDLE_KEY_NAME));
    }

    @Override
    protected void onNameEntered(String name) {
        mListener.onEditRoomDialogOk(name);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onEditRoomDialogCancel();
    }
}
