/*
 * Password-reset form that takes a user name, prefilled from the argument under
 * BUNDLE_KEY_USER_NAME, and sends a reset request through UserAccountService. The service is
 * started and bound in onResume and released in onPause, and only its onPasswordResetSend result
 * is acted on. Success shows a toast and hands the trimmed name to
 * LoginActivity.onResetPasswordSuccess, which pops this screen and fills the login form; failure
 * hides the progress dialog and shows an error dialog for the response code.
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
import android.widget.Toast;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.service.user.UserAccountService;
import eu.symevia.sds.rest.SdsResponseCode;

public class ResetPasswordFragment extends AccountSetupFragment {

    /**
     * Key that LoginActivity uses when it builds this fragment's arguments.
     */
    public static final String BUNDLE_KEY_USER_NAME = "user_name";

    private LoginActivity mActivity;
    /**
     * Null until the binding completes; attemptPasswordReset does nothing while it is null.
     */
    private UserAccountService mUserAccountService;
    private EditText mUserNameView;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            UserAccountService.UserAccountServiceBinder binder = (UserAccountService.UserAccountServiceBinder) serviceBinder;
            mUserAccountService = binder.getService();
            mUserAccountService.setCallback(new UserAccountService.Callback() {
                @Override
                public void onEulaAccepted(SdsResponseCode responseCode) {
                    // Not in use.
                }

                @Override
                public void onUserNameChanged(SdsResponseCode responseCode) {
                    // Not in use.
                }

                @Override
                public void onPasswordChanged(SdsResponseCode responseCode) {
                    // Not in use.
                }

                @Override
                public void onPasswordResetSend(SdsResponseCode responseCode) {
                    // Any response code other than SUCCESS is handled as an error.
                    if (responseCode == SdsResponseCode.SUCCESS) {
                        ResetPasswordFragment.this.onPasswordResetSuccess();
                    } else {
                        ResetPasswordFragment.this.onPasswordResetError(responseCode);
                    }
                }

                @Override
                public void onKeyPairChecked(SdsResponseCode responseCode) {
                    // Not in use.
                }

                @Override
                public void onKeyPairGenerated(SdsResponseCode responseCode) {
                    // Not in use.
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Not in use.
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Hosting this fragment in any other activity fails here with a message naming the
            // required class.
            mActivity = (LoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + LoginActivity.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get arguments
        Bundle arguments = getArguments();
        // With no arguments or no value under the key, the field starts empty.
        String userName = arguments != null ? arguments.getString(BUNDLE_KEY_USER_NAME) : null;

        // Inflate the layout.
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);

        // Set focus and text.
        mUserNameView = (EditText) view.findViewById(R.id.view_user_name);
        // On recreation the field restores its own text and focus is not forced.
        if (savedInstanceState == null) {
            if (userName != null) {
                mUserNameView.setText(userName);
                mUserNameView.setSelection(userName.length());
            }
            mUserNameView.requestFocus();
        }

        // Setup "Reset Password" button.
        Button resetPasswordButton = (Button) view.findViewById(R.id.button_reset_password);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptPasswordReset();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start and bind the service.
        mActivity.startService(new Intent(mActivity, UserAccountService.class));
        // Starting as well as binding keeps the service running apart from this binding.
        mActivity.bindService(new Intent(mActivity, UserAccountService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unbind the service.
        if (mUserAccountService != null) {
            // The callback is cleared before unbinding, so a result arriving while paused is not
            // delivered here.
            mUserAccountService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);
    }

    private void attemptPasswordReset() {
        mUserNameView.setError(null);

        String userName = mUserNameView.getText().toString().trim();

        // The request is sent only for a non-blank trimmed name.
        if (userName.isEmpty()) {
            mUserNameView.setError(getResources().getString(R.string.login_error_empty_user_name));
            mUserNameView.requestFocus();
        } else if (mUserAccountService != null) {
            showProgressDialog(false);
            mUserAccountService.resetPassword(userName);
        }
    }

    private void onPasswordResetSuccess() {
        Toast.makeText(getContext(), R.string.pw_reset_message, Toast.LENGTH_LONG).show();
        // The trimmed name goes back so the login form shows the same name the reset was requested
        // for.
        mActivity.onResetPasswordSuccess(mUserNameView.getText().toString().trim());
    }

    private void onPasswordResetError(SdsResponseCode errorCode) {
        hideProgressDialog();
        // The dialog is hidden before the error dialog opens so the two do not overlap.
        showErrorDialog(errorCode);
    }
}
