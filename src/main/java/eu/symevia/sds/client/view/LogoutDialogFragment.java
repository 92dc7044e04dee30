/*
 * Shows an alert whose title and message are string resource IDs and reports OK or cancel to the
 * hosting activity. newInstance packs the title, message and a cancelable flag into the arguments,
 * and onCreateDialog reads them back, binds the activity as listener and builds the dialog. When
 * the flag is false there is no cancel button and back press or outside touch cannot cancel, so OK
 * is the only way out and onCancel never reports.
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
 * The logout or authentication failed dialog fragment.
 */
public class LogoutDialogFragment extends DialogFragment
{
    /**
     * The title text bundle key.
     */
    public static final String BUNDLE_KEY_TITLE_TEXT_ID = "title_text_id";

    /**
     * The message text bundle key.
     */
    public static final String BUNDLE_KEY_MESSAGE_TEXT_ID = "message_text_id";

    /**
     * The cancelable bundle key.
     */
    public static final String BUNDLE_KEY_CANCELABLE = "cancelable";

    /**
     * The listener.
     */
    private LogoutDialogListener mListener;

    /**
     * Instantiates a new logout or authentication failed dialog fragment.
     *
     * @return the new logout dialog fragment
     */
    public static LogoutDialogFragment newInstance(final int titleTextId,
                                                   final int messageTextId,
                                                   final boolean cancelable)
    {
        // Create bundle with data
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreateDialog; the values travel in the
        // arguments bundle, which is kept across fragment recreation, rather than in fields.
        args.putInt(BUNDLE_KEY_TITLE_TEXT_ID, titleTextId);
        args.putInt(BUNDLE_KEY_MESSAGE_TEXT_ID, messageTextId);
        args.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);
        LogoutDialogFragment fragment = new LogoutDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Setup and check listener
        try
        {
            // Bound on each creation so a recreated activity becomes the new listener; an activity
            // without the interface fails immediately.
            mListener = (LogoutDialogListener) getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getActivity().toString() + " must implement " +
                                         LogoutDialogListener.class.getName() + "!");
        }

        // Get data
        Bundle arguments = getArguments();
        if (arguments == null)
        {
            throw new IllegalStateException("Arguments missing!");
        }
        int titleTextId = arguments.getInt(BUNDLE_KEY_TITLE_TEXT_ID);
        int messageTextId = arguments.getInt(BUNDLE_KEY_MESSAGE_TEXT_ID);
        // Defaults to true when the key is absent, so a fragment built without newInstance stays
        // cancelable.
        boolean cancelable = arguments.getBoolean(BUNDLE_KEY_CANCELABLE, true);

        // Create alert dialog builder and data
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(titleTextId);
        builder.setMessage(messageTextId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // Pressing OK closes the dialog without cancelling it, so onLogoutDialogCancel is
                // not called as well.
                mListener.onLogoutDialogOk();
            }
        });
        if (cancelable)
        {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int id)
                {
                    // Cancelling instead of dismissing routes this button through onCancel, giving
                    // the same callback as a back press.
                    LogoutDialogFragment.this.getDialog().cancel();
                }
            });
        }
        // Set on the fragment rather than on the builder, because a DialogFragment applies its own
        // cancelable setting to the dialog when it shows it.
        setCancelable(cancelable);

        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);

        // Relies on mListener from onCreateDialog, which has run before any dialog exists that
        // could be cancelled.
        mListener.onLogoutDialogCancel();
    }

    /**
     * The listener.
     */
    public interface LogoutDialogListener
    {
        /**
         * Called on cancel.
         */
        void onLogoutDialogCancel();

        /**
         * Called on OK.
         */
        void onLogoutDialogOk();
    }
}
