package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_node_name, null);
        mNameView = (EditText) view.findViewById(R.id.view_node_name);
        mRemainingCharsView = (TextView) view.findViewById(R.id.view_remaining_chars);
        mNameView.setText(getArguments().getString(BUNDLE_KEY_NAME));

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_edit_room)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onEditRoomDialogOk(mNameView.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getDialog().cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onEditRoomDialogCancel();
    }
}
