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
        mListener = (CreateFolderDialogListener) getActivity();

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_node_name, null);
        mNameView = (EditText) view.findViewById(R.id.view_node_name);
        mRemainingCharsView = (TextView) view.findViewById(R.id.view_remaining_chars);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_create_folder)
                .setView(view)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onCreateFolderDialogCreate(mNameView.getText().toString());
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
        mListener.onCreateFolderDialogCancel();
    }
}
