package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * The progress dialog fragment. It requires the parent fragment or, if there is none, the activity to
 * implement the listener interface {@link ProgressDialogListener}. The
 * {@link ProgressDialogListener#onProgressDialogCancel(String)} method will be called on dismiss.
 */
public class ProgressDialogFragment extends DialogFragment
{
    /**
     * The message bundle key.
     */
    public static final String BUNDLE_KEY_MESSAGE = "message";

    /**
     * The cancelable bundle key.
     */
    public static final String BUNDLE_KEY_CANCELABLE = "cancelable";

    /**
     * The listener.
     */
    private ProgressDialogListener mListener;

    /**
     * Instantiates a new progress dialog fragment.
     *
     * @param message the message text
     * @return the new progress dialog fragment
     */
    public static ProgressDialogFragment newInstance(final String message, final boolean cancelable)
    {
        // Create bundle with data
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_MESSAGE, message);
        args.putBoolean(BUNDLE_KEY_CANCELABLE, cancelable);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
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
            FragmentActivity activity = getActivity();
            Fragment fragment = getParentFragment();
            // The parent fragment, when present, is the listener that is checked. The activity is
            // used only for a top-level dialog.
            mListener = (ProgressDialogListener) (fragment != null ? fragment : activity);
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getActivity().toString() + " must implement " +
                                         ProgressDialogListener.class.getName() + "!");
        }

        // Get message and cancelable
        Bundle arguments = getArguments();
        if (arguments == null)
        {
            throw new IllegalStateException("Arguments missing!");
        }
        String message = arguments.getString(BUNDLE_KEY_MESSAGE);
        // A missing key reads as false, which makes the dialog non-cancelable. setCancelable is
        // applied to the fragment, which passes it on to the dialog it shows.
        boolean cancelable = arguments.getBoolean(BUNDLE_KEY_CANCELABLE);

        // Configure dialog
        setCancelable(cancelable);
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // onDismiss fires on every dismiss, including programmatic ones, not only user cancels.
        // The callback is skipped once the fragment is no longer added, so a removed fragment does
        // not notify its listener.
        if (isAdded())
        {
            mListener.onProgressDialogCancel(getFragmentTag());
        }
    }

    /**
     * Gets the fragment tag or an empty String if null.
     *
     * @return the fragment tag
     */
    private String getFragmentTag()
    {
        // An untagged fragment reports "", so listeners never receive null.
        String tag = getTag();
        if (tag == null)
        {
            tag = "";
        }
        return tag;
    }

    /**
     * The listener.
     */
    public interface ProgressDialogListener
    {
        /**
         * Called on cancel
         *
         * @param fragmentTag the fragment tag
         */
        void onProgressDialogCancel(String fragmentTag);
    }
}
