package eu.symevia.sds.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import eu.symevia.sds.client.R;

/**
 * The precondition or account activation dialog fragment.
 */
public class PreconditionDialogFragment extends DialogFragment
{
    /**
     * The listener.
     */
    private PreconditionDialogListener mListener;

    /**
     * Instantiates a new precondition or account activation dialog fragment.
     *
     * @return the new precondition dialog fragment
     */
    public static PreconditionDialogFragment newInstance()
    {
        // No arguments are needed because the title and message are fixed resources.
        return new PreconditionDialogFragment();
    }

    /**
     * Needs a host activity that implements PreconditionDialogListener. The dialog has no negative
     * button, so leaving without opening the web UI only happens by cancelling.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // Setup and check listener
        try
        {
            mListener = (PreconditionDialogListener) getActivity();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getActivity().toString() + " must implement " +
                                         PreconditionDialogListener.class.getName() + "!");
        }

        // Create alert dialog builder and data
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_account_activation);
        builder.setMessage(R.string.message_e_account_activation);
        builder.setPositiveButton(R.string.open_webui, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                // A button click dismisses rather than cancels, so the cancel callback does not
                // fire on this path.
                mListener.onPreconditionDialogOpenWebUI();
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        super.onCancel(dialog);

        // This runs for back or outside cancels only.
        mListener.onPreconditionDialogCancel();
    }

    /**
     * The listener.
     */
    public interface PreconditionDialogListener
    {
        /**
         * Called on cancel.
         */
        void onPreconditionDialogCancel();

        /**
         * Called on open WebUI.
         */
        void onPreconditionDialogOpenWebUI();
    }
}
