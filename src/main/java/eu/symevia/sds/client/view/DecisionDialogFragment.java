/*
 * Shows a titled OK/Cancel question whose texts are string resource ids passed in the fragment
 * arguments, and reports the answer together with the fragment's tag. newInstance fills the
 * arguments, and onCreateDialog resolves the listener and builds the AlertDialog. Both the Cancel
 * button and back end in onCancel, so there is a single cancel callback.
 */
package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.symevia.sds.client.R;

/**
 * The OK/Cancel dialog fragment. The parent fragment or, if there is none, the activity must
 * implement {@link DecisionDialogListener}. Back counts as cancel.
 */
public class DecisionDialogFragment extends DialogFragment
{
    public static final String BUNDLE_KEY_TITLE_TEXT_ID = "title_text_id";
    public static final String BUNDLE_KEY_MESSAGE_TEXT_ID = "message_text_id";

    private DecisionDialogListener mListener;

    /**
     * Resource ids go into the arguments rather than into fields, so they survive the system
     * recreating the fragment.
     */
    public static DecisionDialogFragment newInstance(@StringRes final int titleTextId,
                                                     @StringRes final int messageTextId)
    {
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_TITLE_TEXT_ID, titleTextId);
        args.putInt(BUNDLE_KEY_MESSAGE_TEXT_ID, messageTextId);
        DecisionDialogFragment fragment = new DecisionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Resolved at each creation, so a recreated host is used. The cast throws
        // ClassCastException if the chosen host lacks the interface.
        mListener = (DecisionDialogListener) (getParentFragment() != null ? getParentFragment() : getActivity());

        Bundle arguments = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(arguments.getInt(BUNDLE_KEY_TITLE_TEXT_ID));
        builder.setMessage(arguments.getInt(BUNDLE_KEY_MESSAGE_TEXT_ID));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // The tag lets one listener tell several decision dialogs apart. The AlertDialog
                // closes itself after this click.
                mListener.onDecisionDialogOk(getTag());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // Cancel rather than dismiss, so that onCancel runs and the Cancel button reports
                // exactly as back does.
                getDialog().cancel();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);
        mListener.onDecisionDialogCancel(getTag());
    }

    public interface DecisionDialogListener
    {
        void onDecisionDialogOk(String fragmentTag);

        void onDecisionDialogCancel(String fragmentTag);
    }
}
