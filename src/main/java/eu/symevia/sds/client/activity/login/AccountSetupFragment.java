package eu.symevia.sds.client.activity.login;

import android.support.v4.app.Fragment;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.view.ErrorDialogFragment;
import eu.symevia.sds.client.view.InfoDialogFragment;
import eu.symevia.sds.client.view.ProgressDialogFragment;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Abstract superclass of the dialogs to handle the user account setup, e.g. user authentication, user account changes etc.
 */
public abstract class AccountSetupFragment extends Fragment implements ProgressDialogFragment.ProgressDialogListener,
                                                                       InfoDialogFragment.InfoDialogListener,
                                                                       ErrorDialogFragment.ErrorDialogListener
{
    /**
     * Tag for the fragment transaction for the progress dialog.
     */
    private static final String FRAGMENT_TAG_PROGRESS = "progress_fragment";

    /**
     * Tag for the fragment transaction for the info dialog.
     */
    private static final String FRAGMENT_TAG_INFO = "info_fragment";

    /**
     * Tag for the fragment transaction for the error dialog.
     */
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";

    /**
     * Is called if the user cancels the progress dialog.
     */
    @Override
    public void onProgressDialogCancel(String fragmentTag)
    {}

    /**
     * Is called if the user has pressed the OK-button in the info dialog.
     */
    @Override
    public void onInfoDialogOk(String fragmentTag)
    {}

    /**
     * Is called if the user has pressed the OK-button in the error dialog.
     */
    @Override
    public void onErrorDialogOk(String fragmentTag)
    {}

    /**
     * Shows the progress dialog.
     *
     * @param showCancelButton Whether the dialog can be cancelled.
     */
    protected void showProgressDialog(boolean showCancelButton)
    {
        // The progress text is a fixed string resource; callers only choose whether the dialog can
        // be cancelled.
        String message = this.getResources().getString(R.string.start_progress);
        ProgressDialogFragment progressFragment = ProgressDialogFragment.newInstance(message, showCancelButton);
        // Shown through the child fragment manager under a fixed tag, so hideProgressDialog can
        // find it again with the same manager and tag.
        progressFragment.show(this.getChildFragmentManager(), FRAGMENT_TAG_PROGRESS);
    }

    /**
     * Hides the progress dialog.
     */
    protected void hideProgressDialog()
    {
        // Looked up by tag rather than kept in a field, so this finds whichever progress dialog is
        // currently registered under that tag.
        ProgressDialogFragment progressFragment = (ProgressDialogFragment)this.getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_PROGRESS);

        // Null when no progress dialog is showing, so calling this twice, or without showing
        // first, does nothing.
        if (progressFragment != null)
        {
            progressFragment.dismiss();
        }
    }

    /**
     * Displays an info dialog.
     *
     * @param title   Dialog title.
     * @param message Dialog message.
     */
    protected void showInfoDialog(String title, String message)
    {
        InfoDialogFragment.newInstance(title, message, false).show(this.getChildFragmentManager(), FRAGMENT_TAG_INFO);
    }

    /**
     * Displays an error dialog.
     *
     * @param errorCode Error code to show.
     */
    protected void showErrorDialog(SdsResponseCode errorCode)
    {
        String errorTitle = this.getString(R.string.title_error);
        // The message comes from the response code's own string resource, so each code shown here
        // must carry a text resource id.
        String errorMessage = this.getString(errorCode.getTextResId());
        ErrorDialogFragment.newInstance(errorTitle, errorMessage).show(this.getChildFragmentManager(), FRAGMENT_TAG_ERROR);
    }
}
