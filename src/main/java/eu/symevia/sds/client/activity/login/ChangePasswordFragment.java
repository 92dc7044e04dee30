/*
 * Lets the user enter a new password twice, checks it locally and hands it to UserAccountService,
 * which reports the outcome through a callback. The fragment binds to the service in onResume and
 * unbinds in onPause, and mUserAccountService is set only while it is bound, so a change can only
 * start between those two calls. A click runs attemptPasswordChange, which shows the progress
 * dialog and calls changePassword. The service's onPasswordChanged result then hides that dialog
 * and shows either the info dialog or an error dialog. Pressing OK in the info dialog tells
 * LoginActivity that the password was changed.
 */
package eu.symevia.sds.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.model.ServerData;
import eu.symevia.sds.client.service.user.UserAccountService;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.client.util.ValidationUtils;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Dialog to enable the user to change its password.
 */
public class ChangePasswordFragment extends AccountSetupFragment
{
    /**
     * Host activity, cast in onAttach; used to start and bind the service and to report the
     * finished change.
     */
    private LoginActivity      mActivity;
    /**
     * Server settings taken from the application; their weak-password flag decides whether the
     * stricter password check runs.
     */
    private ServerData         mServerData;
    private EditText           mPasswordView1;
    private EditText           mPasswordView2;
    /**
     * Set when the binding connects and set back to null in onPause; while it is null, no change
     * request can be sent.
     */
    private UserAccountService mUserAccountService;
    /**
     * The same instance is passed to both bindService and unbindService, which Android needs to
     * match the binding it releases.
     */
    private ServiceConnection  mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder is expected to be a UserAccountServiceBinder; any other binder type makes
            // this cast throw.
            UserAccountService.UserAccountServiceBinder binder = (UserAccountService.UserAccountServiceBinder)service;
            mUserAccountService = binder.getService();
            // Replaces whatever callback the service held before. Only onPasswordChanged is acted
            // on here; the other events are ignored.
            mUserAccountService.setCallback(new UserAccountService.Callback()
            {
                @Override
                public void onEulaAccepted(SdsResponseCode errorCode)
                {}

                @Override
                public void onUserNameChanged(SdsResponseCode errorCode)
                {}

                @Override
                public void onPasswordChanged(SdsResponseCode errorCode)
                {
                    // Any code other than SUCCESS counts as a failure and is shown in the error
                    // dialog with that code.
                    if (errorCode == SdsResponseCode.SUCCESS)
                    {
                        onPasswordChangeSuccess();
                    }
                    else
                    {
                        onPasswordChangeError(errorCode);
                    }
                }

                @Override
                public void onPasswordResetSend(SdsResponseCode errorCode)
                {}

                @Override
                public void onKeyPairChecked(SdsResponseCode errorCode)
                {}

                @Override
                public void onKeyPairGenerated(SdsResponseCode errorCode)
                {}
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {}
    };

    /**
     * Requires the host to be a LoginActivity; any other context leads to a ClassCastException
     * whose message names the host.
     */
    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        try
        {
            mActivity = (LoginActivity)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement " + LoginActivity.class.getName());
        }

        SdsApplication application = (SdsApplication)mActivity.getApplication();
        mServerData = application.getServerData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);

        mPasswordView1 = (EditText)rootView.findViewById(R.id.view_password_1);
        mPasswordView2 = (EditText)rootView.findViewById(R.id.view_password_2);

        Button changePasswordButton = (Button)rootView.findViewById(R.id.button_change_password);
        changePasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptPasswordChange();
            }
        });

        // Focus is set only on a fresh creation, so the focus of a restored state is not
        // overridden.
        if (savedInstanceState == null)
        {
            mPasswordView1.requestFocus();
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Starting the service as well as binding it keeps the service from being destroyed when
        // this fragment unbinds in onPause.
        mActivity.startService(new Intent(mActivity, UserAccountService.class));
        mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unbinding happens even if the connection has not delivered the service yet. The callback
        // is cleared first, so results that arrive while paused do not reach this fragment.
        if (mUserAccountService != null)
        {
            mUserAccountService.setCallback(null);
            mUserAccountService = null;
        }
        mActivity.unbindService(mServiceConnection);
    }

    /**
     * Overrides the empty default: confirming the success message is what hands control back to
     * the activity.
     */
    @Override
    public void onInfoDialogOk(String fragmentTag)
    {
        mActivity.onPasswordChanged();
    }

    /**
     * Starts the password change.
     */
    private void attemptPasswordChange()
    {
        // Reset errors.
        mPasswordView1.setError(null);
        mPasswordView2.setError(null);

        // Store values at the time of the password change attempt.
        String password1 = mPasswordView1.getText().toString();
        String password2 = mPasswordView2.getText().toString();

        // Check first password.
        if (password1.isEmpty())
        {
            // The checks run in order and stop at the first failure, so only one field shows an
            // error and gets focus. For example, an empty second field is reported only once the
            // first password has passed all of its checks.
            mPasswordView1.setError(this.getResources().getString(R.string.login_error_empty_password));
            mPasswordView1.requestFocus();
        }
        else if (!ValidationUtils.checkIsPasswordSecure(password1, false))
        {
            mPasswordView1.setError(this.getResources().getString(R.string.login_error_invalid_password));
            mPasswordView1.requestFocus();
        }
        else if (!mServerData.isAllowWeakPasswords() && !ValidationUtils.checkIsPasswordSecure(password1, true))
        {
            // Reached only when the server disallows weak passwords. The password, which already
            // passed the check with false, is checked again with the flag set to true.
            mPasswordView1.setError(this.getResources().getString(R.string.login_error_invalid_strong_password));
            mPasswordView1.requestFocus();
        }
        // Check second password.
        else if (password2.isEmpty())
        {
            mPasswordView2.setError(this.getResources().getString(R.string.login_error_empty_password));
            mPasswordView2.requestFocus();
        }
        else if (!ObjectUtils.equals(password1, password2))
        {
            // Any difference between the two entries shows a mismatch error on the second field.
            mPasswordView2.setError(this.getResources().getString(R.string.login_error_compare_passwords));
            mPasswordView2.requestFocus();
        }
        // Change the password.
        else
        {
            // Valid input is dropped without any feedback while the service is not bound yet.
            if (mUserAccountService == null)
            {
                return;
            }
            // The progress dialog is shown without a cancel button; it is hidden again in
            // onPasswordChangeSuccess or onPasswordChangeError.
            this.showProgressDialog(false);
            mUserAccountService.changePassword(password1);
        }
    }

    /**
     * Called if the password change was successful.
     */
    private void onPasswordChangeSuccess()
    {
        // Dismisses the progress dialog before the info dialog appears; hideProgressDialog does
        // nothing if no progress dialog is found under its tag.
        this.hideProgressDialog();
        this.showInfoDialog();
    }

    /**
     * Called if an error has occurred during the password change.
     *
     * @param errorCode Error code.
     */
    private void onPasswordChangeError(SdsResponseCode errorCode)
    {
        this.hideProgressDialog();
        this.showErrorDialog(errorCode);
    }

    /**
     * Fills the inherited two-argument showInfoDialog with the password-change title and message
     * strings.
     */
    protected void showInfoDialog()
    {
        String title = this.getString(R.string.login_message_title_password);
        String message = this.getString(R.string.login_message_content_password);
        this.showInfoDialog(title, message);
    }
}
