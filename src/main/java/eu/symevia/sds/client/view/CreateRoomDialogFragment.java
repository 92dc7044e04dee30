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
        mListener = (CreateRoomDialogListener) getActivity();

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_node_name, null);
        mNameView = (EditText) view.findViewById(R.id.view_node_name);
        mRemainingCharsView = (TextView) view.findViewById(R.id.view_remaining_chars);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_create_room)
                .setView(view)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onCreateRoomDialogCreate(mNameView.getText().toString());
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
        mListener.onCreateRoomDialogCancel();
    }
}
