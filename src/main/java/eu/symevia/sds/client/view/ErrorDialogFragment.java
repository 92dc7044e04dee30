/*
 * Shows an error title and message, passed as strings in the arguments, with a single OK button,
 * and reports OK together with the fragment's tag. Unlike the decision dialog it does not override
 * onCancel, so closing it with back calls no listener method.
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
 * The error dialog fragment. The parent fragment or, if there is none, the activity must implement
 * {@link ErrorDialogListener}.
 */
public class ErrorDialogFragment extends DialogFragment
{
    public static final String BUNDLE_KEY_TITLE = "title";
    public static final String BUNDLE_KEY_MESSAGE = "message";

    private ErrorDialogListener mListener;

    /**
     * The texts travel in the arguments, so the dialog can be rebuilt with the same content after
     * recreation.
     */
    public static ErrorDialogFragment newInstance(final String title, final String message)
    {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_TITLE, title);
        args.putString(BUNDLE_KEY_MESSAGE, message);
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // The listener is looked up at each creation, preferring a parent fragment. A host lacking
        // the interface throws ClassCastException.
        mListener = (ErrorDialogListener) (getParentFragment() != null ? getParentFragment() : getActivity());

        Bundle arguments = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(arguments.getString(BUNDLE_KEY_TITLE));
        builder.setMessage(arguments.getString(BUNDLE_KEY_MESSAGE));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // Passing the tag lets a host with several error dialogs tell which one was
                // acknowledged.
                mListener.onErrorDialogOk(getTag());
            }
        });
        return builder.create();
    }

    public interface ErrorDialogListener
    {
        void onErrorDialogOk(String fragmentTag);
    }
}
