/*
 * Lets the user enter a new e-mail user name twice, checks it and sends it to UserAccountService.
 * The service's onUserNameChanged callback ends the progress dialog with an info dialog or an
 * error dialog. Confirming the info dialog passes the trimmed name to
 * LoginActivity.onUserNameChanged, while the skip button passes null. When the user data says no
 * change is required, the fields are pre-filled with the current e-mail and skipping is enabled.
 * The service is bound in onResume and released in onPause, and a change can only start while it
 * is bound.
 */
package eu.symevia.sds.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.service.user.UserAccountService;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Dialog to enable the user to change its user name.
 */
public class ChangeUserNameFragment extends AccountSetupFragment
{
    private LoginActivity      mActivity;
    /**
     * Account data from the application; it decides whether the change is required and supplies
     * the current e-mail.
     */
    private UserData           mUserData;
    private EditText           mUserNameView1;
    private EditText           mUserNameView2;
    /**
     * Set when the binding connects and set back to null in onPause; while it is null,
     * attemptUserNameChange sends nothing.
     */
    private UserAccountService mUserAccountService;
    private ServiceConnection  mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder is expected to be a UserAccountServiceBinder; any other binder type makes
            // this cast throw.
            UserAccountService.UserAccountServiceBinder binder = (UserAccountService.UserAccountServiceBinder)service;
            mUserAccountService = binder.getService();
            // Replaces whatever callback the service held before. Only onUserNameChanged is acted
            // on here.
            mUserAccountService.setCallback(new UserAccountService.Callback()
            {
                @Override
                public void onEulaAccepted(SdsResponseCode errorCode)
                {}

                @Override
                public void onUserNameChanged(SdsResponseCode errorCode)
                {
                    // Any code other than SUCCESS is shown in the error dialog.
                    if (errorCode == SdsResponseCode.SUCCESS)
                    {
                        onUserNameChangeSuccess();
                    }
                    else
                    {
                        onUserNameChangeError(errorCode);
                    }
                }

                @Override
                public void onPasswordChanged(SdsResponseCode errorCode)
                {}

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
     * naming the host.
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
        mUserData = application.getUserData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_change_user_name, container, false);

        mUserNameView1 = (EditText)rootView.findViewById(R.id.view_user_name_1);
        mUserNameView2 = (EditText)rootView.findViewById(R.id.view_user_name_2);

        Button changeUserNameButton = (Button)rootView.findViewById(R.id.button_change_user_name);
        changeUserNameButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptUserNameChange();
            }
        });

        Button skipButton = (Button)rootView.findViewById(R.id.button_skip);
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes null instead of a name, while the success path in onInfoDialogOk passes
                // the entered text.
                mActivity.onUserNameChanged(null);
            }
        });

        // The skip button is enabled here only when the change is optional; otherwise it keeps the
        // state set by the layout.
        if (!mUserData.needsToChangeUserName())
        {
            // Pre-filling happens only on a fresh creation, so restored edits are not overwritten.
            if (savedInstanceState == null)
            {
                mUserNameView1.setText(mUserData.getEMail());
                mUserNameView2.setText(mUserData.getEMail());
            }

            skipButton.setEnabled(true);
        }

        if (savedInstanceState == null)
        {
            mUserNameView1.requestFocus();
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Started as well as bound, so the service is not destroyed when this fragment unbinds in
        // onPause.
        mActivity.startService(new Intent(mActivity, UserAccountService.class));
        mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The binding made in onResume is always released. Once connected, the callback is cleared
        // first so late results do not reach a paused fragment.
        if (mUserAccountService != null)
        {
            mUserAccountService.setCallback(null);
            mUserAccountService = null;
        }
        mActivity.unbindService(mServiceConnection);
    }

    @Override
    public void onInfoDialogOk(String fragmentTag)
    {
        // The name handed to the activity is the first field's text with surrounding whitespace
        // trimmed.
        mActivity.onUserNameChanged(mUserNameView1.getText().toString().trim());
    }

    /**
     * Starts the user name change.
     */
    private void attemptUserNameChange()
    {
        // Reset errors.
        mUserNameView1.setError(null);
        mUserNameView2.setError(null);

        // Store values at the time of the user name change attempt.
        String userName1 = mUserNameView1.getText().toString();
        String userName2 = mUserNameView2.getText().toString();

        // Check first user name.
        if (userName1.isEmpty())
        {
            // The checks run in order and stop at the first failure, so only one field shows an
            // error and gets focus.
            mUserNameView1.setError(this.getResources().getString(R.string.login_error_empty_user_name));
            mUserNameView1.requestFocus();
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(userName1).matches())
        {
            // Uses Android's e-mail address pattern, so the user name must look like an e-mail
            // address; for example, a plain word with no at sign fails here.
            mUserNameView1.setError(this.getResources().getString(R.string.login_error_invalid_user_name));
            mUserNameView1.requestFocus();
        }
        // Check second user name.
        else if (userName2.isEmpty())
        {
            mUserNameView2.setError(this.getResources().getString(R.string.login_error_empty_user_name));
            mUserNameView2.requestFocus();
        }
        else if (!ObjectUtils.equals(userName1, userName2))
        {
            // Any difference between the two entries shows a mismatch error on the second field.
            mUserNameView2.setError(this.getResources().getString(R.string.login_error_compare_user_names));
            mUserNameView2.requestFocus();
        }
        // Change the user name once the service is connected.
        else if (mUserAccountService != null)
        {
            // Reached only when both entries are valid and the service is bound; if the service is
            // not bound, nothing happens. The progress dialog has no cancel button.
            this.showProgressDialog(false);
            mUserAccountService.changeUserName(userName1);
        }
    }

    /**
     * Called if the user name change was successful.
     */
    private void onUserNameChangeSuccess()
    {
        // Dismisses the progress dialog before the info dialog appears; hideProgressDialog does
        // nothing if no progress dialog is found under its tag.
        this.hideProgressDialog();
        this.showInfoDialog();
    }

    /**
     * Called if an error has occurred during the user name change.
     *
     * @param errorCode Error code.
     */
    private void onUserNameChangeError(SdsResponseCode errorCode)
    {
        this.hideProgressDialog();
        this.showErrorDialog(errorCode);
    }

    /**
     * Fills the inherited two-argument showInfoDialog with the user-name title and message
     * strings.
     */
    protected void showInfoDialog()
    {
        String title = this.getString(R.string.login_message_title_user_name);
        String message = this.getString(R.string.login_message_content_user_name);
        this.showInfoDialog(title, message);
    }
}
