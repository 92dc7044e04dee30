/*
 * Login form with user name, password, an authentication method spinner built from the server's
 * reported methods, a save-user-name checkbox and a reset-password link shown only for the "sql"
 * method. While resumed it starts and binds AuthService and registers a callback on it.
 * attemptLogin validates the fields and hands an AuthData to the service, whose onLoggedIn result
 * comes back through that callback. Success is forwarded to LoginActivity.onLoginSuccess with the
 * trimmed user name, failure becomes a field error or a toast, and either outcome hides the
 * progress dialog shown before the request.
 */
package eu.symevia.sds.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.model.AuthData;
import eu.symevia.sds.client.model.ServerData;
import eu.symevia.sds.client.service.user.AuthService;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.rest.SdsResponseCode;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends AccountSetupFragment {

    /**
     * Set in onAttach and used both for flow callbacks and for starting and binding the service.
     */
    private LoginActivity mActivity;
    private SdsApplication mApplication;
    /**
     * Null until the first binding completes; attemptLogin quietly does nothing while it is null.
     */
    private AuthService mAuthService;

    // Views
    private EditText mUserNameView;
    private EditText mPasswordView;
    private View mResetPasswordContainer;
    /**
     * Holds AuthMethod items; the spinner shows each item's toString, the localized label.
     */
    private ArrayAdapter<AuthMethod> mAuthMethodsAdapter;
    private Spinner mAuthMethodView;

    /**
     * One connection object per fragment, reused for every bind in onResume and unbind in onPause.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            AuthService.AuthServiceBinder binder = (AuthService.AuthServiceBinder) serviceBinder;
            mAuthService = binder.getService();
            // Only onLoggedIn is acted on; any response code other than SUCCESS is treated as a
            // failure.
            mAuthService.setCallback(new AuthService.Callback() {
                @Override
                public void onServerDataFetched(SdsResponseCode responseCode) {
                    // Not in use.
                }

                @Override
                public void onLoggedIn(SdsResponseCode responseCode) {
                    if (responseCode == SdsResponseCode.SUCCESS) {
                        LoginFragment.this.onLoginSuccess();
                    } else {
                        LoginFragment.this.onLoginFailure(responseCode);
                    }
                }

                @Override
                public void onOAuthAuthorizationCompleted(SdsResponseCode responseCode) {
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
        mApplication = (SdsApplication) mActivity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Methods come from the server data the application holds when the view is created.
        ServerData serverData = mApplication.getServerData();

        // Inflate the layout.
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mUserNameView = (EditText) view.findViewById(R.id.view_user_name);

        // Setup password input field.
        mPasswordView = (EditText) view.findViewById(R.id.view_password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled;
                // Submits on the R.id.login action or IME_NULL (such as a hardware Enter); other
                // actions return false and keep their default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        // Setup authentication methods.
        List<AuthMethod> authMethods = new ArrayList<>();
        // Only the three known keys are mapped, in server order, and other keys are dropped.
        // Example: ["active_directory", "sql", "oauth"] yields two entries, AD then SQL, so the
        // spinner is shown.
        for (String key : serverData.getAuthMethods()) {
            if (ObjectUtils.equals(key, "sql")) {
                authMethods.add(new AuthMethod(key, getString(R.string.login_method_sql)));
            }
            if (ObjectUtils.equals(key, "active_directory")) {
                authMethods.add(new AuthMethod(key, getString(R.string.login_method_ad)));
            }
            if (ObjectUtils.equals(key, "radius")) {
                authMethods.add(new AuthMethod(key, getString(R.string.login_method_radius)));
            }
        }
        mAuthMethodView = (Spinner) view.findViewById(R.id.view_method);
        // With zero or one method the spinner is hidden; with zero, getSelectedItem is null and
        // login sends a null method.
        mAuthMethodView.setVisibility(authMethods.size() > 1 ? View.VISIBLE : View.GONE);
        mAuthMethodsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, authMethods);
        mAuthMethodsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAuthMethodView.setAdapter(mAuthMethodsAdapter);
        mAuthMethodView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AuthMethod am = mAuthMethodsAdapter.getItem(position);
                // The reset link applies only to the "sql" method and is hidden for the others.
                mResetPasswordContainer.setVisibility(am != null && am.key.equals("sql") ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Setup "Save User Name"
        CheckBox saveUserNameView = (CheckBox) view.findViewById(R.id.view_save_user_name);
        saveUserNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Store state of saveUserName.
                CheckBox cb = (CheckBox) v;
                // The preference is stored at click time, not when a login succeeds.
                mApplication.getSettings().setSaveUserName(cb.isChecked());
            }
        });

        // Setup login button.
        Button loginButton = (Button) view.findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Setup "Reset Password" button.
        mResetPasswordContainer = view.findViewById(R.id.container_reset_password);
        // Assigned before the view is laid out, because the spinner's selection listener uses it;
        // initial visibility follows item 0, the spinner's default selection, since a hidden
        // spinner may not report one.
        AuthMethod am = mAuthMethodsAdapter.getCount() > 0 ? mAuthMethodsAdapter.getItem(0) : null;
        mResetPasswordContainer.setVisibility(am != null && am.key.equals("sql") ? View.VISIBLE : View.GONE);
        TextView resetPasswordButton = (TextView) view.findViewById(R.id.button_reset_password);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the untrimmed field text so the reset screen starts prefilled with it.
                mActivity.onResetPassword(mUserNameView.getText().toString());
            }
        });

        // Set last entered user name.
        if (savedInstanceState == null) {
            // Runs only on first creation; on recreation the fields restore their own text. A
            // stored name prefills the field and moves focus to the password.
            final AuthData authData = mApplication.getAuthData();
            final String userName = authData != null ? authData.getUserName() : null;
            if (userName == null) {
                mUserNameView.requestFocus();
            } else {
                mUserNameView.setText(userName);
                mPasswordView.requestFocus();
            }

            // Set "Save User Name" state.
            saveUserNameView.setChecked(mApplication.getSettings().isSaveUserName());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start and bind the AuthService.
        mActivity.startService(new Intent(mActivity, AuthService.class));
        // Starting as well as binding keeps the service running apart from this binding.
        mActivity.bindService(new Intent(mActivity, AuthService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Release the AuthService.
        if (mAuthService != null) {
            // The callback is cleared before unbinding, so a login that finishes while paused is
            // not reported to this fragment.
            mAuthService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);
    }

    /**
     * Ignored before the view exists; the cursor is placed after the last character.
     */
    public void setUserName(String userName) {
        if (mUserNameView != null) {
            mUserNameView.setText(userName);
            if (userName != null) {
                mUserNameView.setText(userName);
                mUserNameView.setSelection(userName.length());
            }
        }
    }

    @Override
    public void onProgressDialogCancel(String fragmentTag) {
        // Cancelling the progress dialog aborts the pending login in the service.
        mAuthService.cancelLogin();
    }

    private void attemptLogin() {
        mUserNameView.setError(null);
        mPasswordView.setError(null);

        // The name is trimmed but the password is not, so spaces in a password are kept. Checks
        // run name first, then password, so only the first problem is shown.
        String userName = mUserNameView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        AuthMethod authMethod = (AuthMethod) mAuthMethodView.getSelectedItem();
        String method = authMethod != null ? authMethod.key : null;

        if (userName.isEmpty()) {
            mUserNameView.setError(getResources().getString(R.string.login_error_empty_user_name));
            mUserNameView.requestFocus();
        } else if (password.isEmpty()) {
            mPasswordView.setError(getResources().getString(R.string.login_error_empty_password));
            mPasswordView.requestFocus();
        } else if (mAuthService != null) {
            showProgressDialog(true);
            AuthData authData = new AuthData(userName, password, method, null);
            mAuthService.login(authData);
        }
    }

    public void onLoginSuccess() {
        hideProgressDialog();
        // Read again from the field and trimmed the same way, so the activity gets the name that
        // was sent.
        mActivity.onLoginSuccess(mUserNameView.getText().toString().trim());
    }

    public void onLoginFailure(SdsResponseCode errorCode) {
        hideProgressDialog();
        switch (errorCode) {
            case AUTH_UNAUTHORIZED:
                // An unauthorized result is shown on the password field; every other code becomes
                // a long toast.
                mPasswordView.setError(getResources().getString(errorCode.getTextResId()));
                break;
            default:
                Toast.makeText(getContext(), errorCode.getTextResId(), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * key is the server identifier sent with the login; text is the label the spinner shows.
     */
    private static class AuthMethod {

        public final String key;
        public final String text;

        public AuthMethod(String key, String text) {
            this.key = key;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
