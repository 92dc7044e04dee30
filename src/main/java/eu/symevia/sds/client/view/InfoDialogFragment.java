/*
 * Shows an information title and message with one OK button, optionally non-cancelable, and
 * reports OK together with the fragment's tag. The title, message and cancelable flag travel in
 * the arguments from newInstance. onCreateDialog applies the flag, picks the listener and builds
 * the AlertDialog.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.symevia.sds.client.R;

/**
 * The info dialog fragment. The parent fragment or, if there is none, the activity must implement
 * {@link InfoDialogListener}.
 */
public class InfoDialogFragment extends DialogFragment
{
    public static final String BUNDLE_KEY_TITLE = "title";
    public static final String BUNDLE_KEY_MESSAGE = "message";
    public static final String BUNDLE_KEY_CANCELABLE = "cancelable";

    private InfoDialogListener mListener;

    public static InfoDialogFragment newInstance(final String title, final String message,
                                                 final boolean cancelable)
    {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TITLE, title);
        args.putString(BUNDLE_KEY_MESSAGE, message);
        args.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);
        InfoDialogFragment fragment = new InfoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Parent fragment first, then the activity. The cast fails with ClassCastException if that
        // host lacks InfoDialogListener.
        mListener = (InfoDialogListener) (getParentFragment() != null ? getParentFragment() : getActivity());

        Bundle arguments = getArguments();
        // With false, back no longer closes the dialog, which leaves OK as the way out. The
        // default true applies only if the arguments lack the key, as when the fragment was built
        // without newInstance.
        setCancelable(arguments.getBoolean(BUNDLE_KEY_CANCELABLE, true));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(arguments.getString(BUNDLE_KEY_TITLE));
        builder.setMessage(arguments.getString(BUNDLE_KEY_MESSAGE));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // There is no onCancel override, so a cancelable dialog closed by back reports
                // nothing. Only this button calls the listener.
                mListener.onInfoDialogOk(getTag());
            }
        });
        return builder.create();
    }

    public interface InfoDialogListener
    {
        void onInfoDialogOk(String fragmentTag);
    }
}
