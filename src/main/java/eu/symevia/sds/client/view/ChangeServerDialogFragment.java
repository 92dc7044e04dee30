/*
 * Shows an AlertDialog with one text field, preloaded from the arguments, and reports the final
 * text or a cancel through the Callback found when the dialog is built. The fragment is its own
 * text watcher: each edit re-runs the server URL check, sets or clears the field error and enables
 * or disables OK. onStart repeats the check because the dialog's buttons don't exist while the
 * first text is set.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.util.ValidationUtils;

/**
 * Edits the server address. The parent fragment or, if there is none, the activity must implement
 * {@link Callback}. OK is enabled only while the text is a valid server URL.
 */
public class ChangeServerDialogFragment extends DialogFragment implements TextWatcher
{
    public static final String BUNDLE_KEY_SERVER_NAME = "server_name";

    private Callback mCallback;
    private EditText mServerNameView;

    public static ChangeServerDialogFragment newInstance(final String serverName)
    {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_SERVER_NAME, serverName);
        ChangeServerDialogFragment fragment = new ChangeServerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // A ClassCastException here means the parent fragment or activity doesn't implement
        // Callback.
        mCallback = (Callback) (getParentFragment() != null ? getParentFragment() : getActivity());

        mServerNameView = new EditText(getContext());
        // The fixed id lets the field save and restore its text when the dialog is recreated,
        // which is why the argument text is only set on a fresh start.
        mServerNameView.setId(R.id.view_server_name);
        if (savedInstanceState == null)
        {
            mServerNameView.setText(getArguments().getString(BUNDLE_KEY_SERVER_NAME));
        }
        // Added after the initial text is set, so the first check happens in onStart.
        mServerNameView.addTextChangedListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_change_server);
        builder.setView(mServerNameView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // Passes the raw text; OK can only be pressed while that text passed the URL
                // check.
                mCallback.onChangeServerDialogOk(mServerNameView.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // cancel rather than dismiss, so onCancel runs and the callback is told.
                getDialog().cancel();
            }
        });
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        afterTextChanged(mServerNameView.getText());
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Also runs on back or a touch outside, not only on the Cancel button.
        mCallback.onChangeServerDialogCancel();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {}

    @Override
    public void afterTextChanged(Editable s)
    {
        boolean valid = ValidationUtils.checkIsValidServerUrl(s.toString());
        // An empty field shows no error, yet OK stays disabled because "" is not a valid URL.
        mServerNameView.setError(valid || s.length() == 0 ? null : getString(R.string.message_e_invalid_server_url));
        AlertDialog dialog = (AlertDialog) getDialog();
        // The dialog or its button may not exist yet when the text changes before the dialog is
        // shown.
        if (dialog != null && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
        }
    }

    public interface Callback
    {
        void onChangeServerDialogOk(String serverName);

        void onChangeServerDialogCancel();
    }
}
