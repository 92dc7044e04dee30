/*
 * Drives the start screen of the client: it skips straight to the directory screen when a token
 * and a fully activated user are already stored, and otherwise lets the user sign in. The login
 * button asks the bound AuthService to fetch server data; its callback then opens either the
 * password login screen or an OAuth authorization page in the browser. When the browser returns
 * with a data URI, the next service connection validates the code and state and hands the code
 * back to the service for login. mOAuthState links these steps across the trip to the browser and
 * is kept in the saved instance state, while the activity's dialog callbacks handle update, server
 * change, progress cancel and precondition choices.
 */
package eu.symevia.sds.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.symevia.sds.client.BuildConfig;
import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.data.DocumentsProviderHelper;
import eu.symevia.sds.client.model.TokenData;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.service.user.AuthService;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.client.util.StringUtils;
import eu.symevia.sds.client.view.AppUpdateDialogFragment;
import eu.symevia.sds.client.view.ChangeServerDialogFragment;
import eu.symevia.sds.client.view.ErrorDialogFragment;
import eu.symevia.sds.client.view.PreconditionDialogFragment;
import eu.symevia.sds.client.view.ProgressDialogFragment;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.parser.OAuthErrorParser;

public class StartActivity extends AppCompatActivity
        implements AppUpdateDialogFragment.UpdateDialogListener,
        ChangeServerDialogFragment.Callback,
        ProgressDialogFragment.ProgressDialogListener,
        PreconditionDialogFragment.PreconditionDialogListener,
        ErrorDialogFragment.ErrorDialogListener {

    private static final String LOG_TAG = StartActivity.class.getSimpleName();

    /**
     * Filled by startOAuthAuthorization; with server name S, client id C and state T it yields
     * S/oauth/authorize?response_type=code&client_id=C&state=T.
     */
    private static final String OAUTH_AUTHORIZE_URL_TEMPLATE =
            "%s/oauth/authorize?response_type=%s&client_id=%s&state=%s";

    /**
     * Tags identify the shown dialog fragments; the two progress tags also tell
     * onProgressDialogCancel which service operation to cancel.
     */
    private static final String FRAGMENT_TAG_CHANGE_SERVER = "change_server_fragment";
    private static final String FRAGMENT_TAG_SERVER_PROGRESS = "server_progress_fragment";
    private static final String FRAGMENT_TAG_OAUTH_PROGRESS = "oauth_progress_fragment";
    private static final String FRAGMENT_TAG_UPDATE = "update_fragment";
    private static final String FRAGMENT_TAG_PRECONDITION = "precondition_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";

    private static final String STATE_OAUTH_STATE = "oauth_state";

    private SdsApplication mApplication;
    /**
     * Null until onServiceConnected runs, so every use assumes the service is already bound.
     */
    private AuthService mAuthService;
    /**
     * Latest intent delivered to this activity; onNewIntent replaces it because getIntent() keeps
     * returning the first one, and the browser redirect may arrive as a new intent.
     */
    private Intent mIntent;

    /**
     * Random state sent with the authorization request and compared against the returned state;
     * non-null means an authorization is pending, which is what onServiceConnected checks before
     * completing it.
     */
    private String mOAuthState;

    /**
     * Binding happens in each onResume, so this runs again on each return to the screen, including
     * after the browser redirect.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            AuthService.AuthServiceBinder binder = (AuthService.AuthServiceBinder) service;
            mAuthService = binder.getService();
            // Routes service results back into this activity; the callback is cleared again in
            // onPause.
            mAuthService.setCallback(new AuthService.Callback() {
                @Override
                public void onServerDataFetched(SdsResponseCode responseCode) {
                    if (responseCode == SdsResponseCode.SUCCESS) {
                        onFetchServerDataSuccess();
                    } else {
                        onFetchServerDataFailure(responseCode);
                    }
                }

                @Override
                public void onLoggedIn(SdsResponseCode responseCode) {
                    // Not handled here...
                }

                @Override
                public void onOAuthAuthorizationCompleted(SdsResponseCode responseCode) {
                    if (responseCode == SdsResponseCode.SUCCESS) {
                        onOAuthAuthorizationSuccess();
                    } else {
                        onOAuthAuthorizationError(responseCode);
                    }
                }
            });
            // Completes the authorization only when one was started and the current intent carries
            // a data URI, so an ordinary resume without a redirect does nothing here.
            Uri uri = mIntent.getData();
            if (mOAuthState != null && uri != null) {
                // Returned from the authorization page.
                completeOAuthAuthorization(uri);
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (SdsApplication) getApplication();

        TokenData tokenData = mApplication.getTokenData();
        UserData userData = mApplication.getUserData();
        boolean existsToken = tokenData != null;
        // An account counts as activated only if the EULA is accepted and neither the user name
        // nor the password must be changed; the same test is repeated in
        // onOAuthAuthorizationSuccess.
        boolean userAccountActivated = userData != null &&
                !userData.needsToAcceptEula() && !userData.needsToChangeUserName() &&
                !userData.needsToChangePassword();

        if (existsToken && userAccountActivated) {
            Intent intent = new Intent(this, DirectoryActivity.class);
            startActivity(intent);
            // finish() does not return early, so the layout setup below still runs before the
            // activity is closed.
            finish();
        }

        mIntent = getIntent();

        setContentView(R.layout.activity_start);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);

        View migrationContainer = findViewById(R.id.container_migration);
        if (migrationContainer != null) {
            // The migration hint is shown only when checkFirstUsage is true; the container lookup
            // is null-checked because not every layout has to contain it.
            boolean isFirstUsage = checkFirstUsage();
            int migrationContainerVisibility = isFirstUsage ? View.VISIBLE : View.GONE;
            migrationContainer.setVisibility(migrationContainerVisibility);
        }

        Button loginButton = (Button) findViewById(R.id.button);
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchServerData();
                }
            });
        }

        // A resource flag decides whether the registration text appears, letting builds switch
        // registration on or off without code changes.
        boolean showRegisterViews = getResources().getBoolean(R.bool.start_register_enabled);
        View registerContainer = findViewById(R.id.container_register_text);
        if (registerContainer != null) {
            int registerTextContainerVisibility = showRegisterViews ? View.VISIBLE : View.GONE;
            registerContainer.setVisibility(registerTextContainerVisibility);
        }
        TextView registerButton = (TextView) findViewById(R.id.button_register);
        if (registerButton != null) {
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRegisterWebPage();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mIntent = intent;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the pending state, so a recreated activity can still match the state returned
        // from the browser.
        mOAuthState = savedInstanceState.getString(STATE_OAUTH_STATE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starting the service before binding keeps it running after unbindService in onPause, so
        // work in progress can outlive the binding.
        startService(new Intent(this, AuthService.class));
        bindService(new Intent(this, AuthService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mAuthService != null) {
            // Clears the callback before unbinding so the service holds no reference to a paused
            // activity; results that arrive meanwhile are not delivered here.
            mAuthService.setCallback(null);
        }
        unbindService(mServiceConnection);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved because the activity may be destroyed while the user is in the browser; without it
        // the returned state could never match.
        outState.putString(STATE_OAUTH_STATE, mOAuthState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_start_action, menu);
        // The change-server item is only ever switched visible here; otherwise it keeps the
        // visibility given by the menu resource.
        if (getResources().getBoolean(R.bool.start_server_changeable)) {
            menu.findItem(R.id.action_change_server).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_change_server:
                showChangeServerDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onChangeServerDialogOk(String serverName) {
        // Only stores the name; it takes effect on the next fetchServerData,
        // startOAuthAuthorization or openWebUi call, each of which reads it from the settings.
        mApplication.getSettings().setServerName(serverName);
    }

    @Override
    public void onChangeServerDialogCancel() {
        // Ignored
    }

    @Override
    public void onUpdateDialogUpdate() {
        openPlayStore();
    }

    @Override
    public void onUpdateDialogCancel() {
        // Ignored
    }

    @Override
    public void onProgressDialogCancel(String fragmentTag) {
        // The tag selects which running operation to cancel; tags of other dialogs are ignored.
        switch (fragmentTag) {
            case FRAGMENT_TAG_SERVER_PROGRESS:
                mAuthService.cancelFetchServerData();
                break;
            case FRAGMENT_TAG_OAUTH_PROGRESS:
                mAuthService.cancelOAuthLogin();
                break;
        }
    }

    @Override
    public void onPreconditionDialogOpenWebUI() {
        openWebUi();
    }

    @Override
    public void onPreconditionDialogCancel() {
        // Ignored
    }

    @Override
    public void onErrorDialogOk(String fragmentTag) {
        // Ignored
    }

    /**
     * The progress dialog is shown first and closed by whichever of the two fetch result handlers
     * runs.
     */
    private void fetchServerData() {
        showServerProgressDialog();
        String serverName = mApplication.getSettings().getServerName();
        mAuthService.fetchServerData(serverName);
    }

    private void onFetchServerDataSuccess() {
        hideServerProgressDialog();
        // A build flag chooses between the browser-based OAuth flow and the separate
        // LoginActivity.
        if (BuildConfig.OAUTH_ENABLED) {
            startOAuthAuthorization();
        } else {
            startLoginActivity();
        }
    }

    private void onFetchServerDataFailure(SdsResponseCode errorCode) {
        hideServerProgressDialog();
        // SERVER_UPDATED gets an update dialog that can open the store; every other code gets a
        // plain error dialog.
        if (errorCode == SdsResponseCode.SERVER_UPDATED) {
            showAppUpdateDialog(errorCode);
        } else {
            showErrorDialog(errorCode);
        }
    }

    private void startOAuthAuthorization() {
        String grantType = mApplication.getResources().getString(R.string.oauth_grant_type);
        String clientId = mApplication.getResources().getString(R.string.oauth_client_id);

        // Only the authorization code grant is handled; any other configured grant type ends in an
        // error dialog without opening the browser.
        if (!ObjectUtils.equals(grantType, "authorization_code")) {
            onOAuthAuthorizationError(SdsResponseCode.OAUTH_GRANT_TYPE_NOT_SUPPORTED);
            return;
        }

        // A fresh 8-character state is made for every attempt, so a redirect belonging to an
        // earlier attempt fails the state comparison.
        mOAuthState = StringUtils.generateRandomString(8);

        String baseUrl = mApplication.getSettings().getServerName();
        Uri url = Uri.parse(
                String.format(OAUTH_AUTHORIZE_URL_TEMPLATE, baseUrl, "code", clientId, mOAuthState));
        Intent intent = new Intent(Intent.ACTION_VIEW, url);

        // Leaves the app for the browser; the flow continues only when an intent with a data URI
        // returns and the service reconnects.
        startActivity(intent);
    }

    private void completeOAuthAuthorization(Uri uri) {
        // An error parameter takes precedence, so the code and state are not examined when the
        // server reports a failure.
        String error = uri.getQueryParameter("error");
        if (error != null) {
            // The authorization server returned an error.
            String errorMessage = uri.getQueryParameter("error_description");
            SdsResponseCode errorCode =
                    OAuthErrorParser.parseOAuthInitError(error, errorMessage);
            // The parsed code is only logged; the user always sees the general authorization
            // failure message.
            Log.i(LOG_TAG, String.format("OAuth authorization failed with '%d'!", errorCode.getNumber()));
            onOAuthAuthorizationError(SdsResponseCode.OAUTH_AUTHORIZATION_FAILED);
        } else {
            // Shown before validation so that both invalid outcomes and the later service result
            // can close it through hideOAuthProgressDialog.
            showOAuthProgressDialog();
            String code = uri.getQueryParameter("code");
            String state = uri.getQueryParameter("state");
            if (code == null) {
                // Authorization response must contain a code!
                Log.e(LOG_TAG, "OAuth authorization invalid! Authorization response missing code!");
                onOAuthAuthorizationError(SdsResponseCode.OAUTH_AUTHORIZATION_INVALID);
            } else if (state == null || !state.equals(mOAuthState)) {
                // Authorization response must contain the right state!
                Log.e(LOG_TAG, "OAuth authorization invalid! Authorization response contains invalid state!");
                onOAuthAuthorizationError(SdsResponseCode.OAUTH_AUTHORIZATION_INVALID);
            } else {
                Log.d(LOG_TAG, "Authorization successful.");
                // Cleared before the login call because mIntent still holds the redirect URI;
                // otherwise the next service connection would complete the same authorization
                // again.
                mOAuthState = null;
                mAuthService.loginOAuth(code);
            }
        }
    }

    private void onOAuthAuthorizationSuccess() {
        hideOAuthProgressDialog();
        // Ends the pending authorization, whatever the account state turns out to be.
        mOAuthState = null;

        UserData userData = mApplication.getUserData();
        boolean userAccountActivated = userData != null &&
                !userData.needsToAcceptEula() && !userData.needsToChangeUserName() &&
                !userData.needsToChangePassword();
        if (userAccountActivated) {
            startMainActivity();
        } else {
            // An account that still needs the EULA, a user name change or a password change is not
            // let in; the dialog offers to open the web UI instead.
            showPreconditionDialog();
        }
    }

    private void onOAuthAuthorizationError(SdsResponseCode errorCode) {
        hideOAuthProgressDialog();
        // Clearing the state makes later resumes ignore the old redirect URI.
        mOAuthState = null;

        showErrorDialog(errorCode);
    }

    private boolean checkFirstUsage() {
        // True only when the app states still mark first usage and the default shared preferences
        // already contain a "host_uri" entry; both must hold.
        return mApplication.getStates().isFirstUsage() &&
                PreferenceManager.getDefaultSharedPreferences(this).contains("host_uri");
    }

    private void showChangeServerDialog() {
        String serverName = mApplication.getSettings().getServerName();
        ChangeServerDialogFragment dialog = ChangeServerDialogFragment.newInstance(serverName);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_CHANGE_SERVER);
    }

    private void showServerProgressDialog() {
        String message = getResources().getString(R.string.start_progress);
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(message, true);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_SERVER_PROGRESS);
    }

    private void hideServerProgressDialog() {
        // Lookup by tag returns null when no dialog is shown, for example after the server-error
        // path, so dismiss is guarded.
        ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_SERVER_PROGRESS);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showOAuthProgressDialog() {
        String message = getResources().getString(R.string.start_progress);
        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(message, true);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_OAUTH_PROGRESS);
    }

    private void hideOAuthProgressDialog() {
        ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_OAUTH_PROGRESS);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showAppUpdateDialog(SdsResponseCode errorCode) {
        AppUpdateDialogFragment dialog = AppUpdateDialogFragment
                .newInstance(R.string.title_update, errorCode.getTextResId(), false);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_UPDATE);
    }

    private void showPreconditionDialog() {
        PreconditionDialogFragment dialog = PreconditionDialogFragment.newInstance();
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_PRECONDITION);
    }

    private void showErrorDialog(SdsResponseCode errorCode) {
        String title = getString(R.string.title_error);
        // Each response code supplies its own text resource, so the dialog message follows the
        // code that caused the error.
        String message = getString(errorCode.getTextResId());
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(title, message);
        dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
    }

    private void openPlayStore() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=de.m.net"));
        startActivity(i);
    }

    private void openRegisterWebPage() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.start_register_link_url)));
        startActivity(i);
    }

    private void openWebUi() {
        // The configured server name is used directly as the web UI address.
        String webUiUrl = mApplication.getSettings().getServerName();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(webUiUrl));
        startActivity(i);
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void startMainActivity() {
        // Marks first usage as over, so checkFirstUsage is false from then on, and records the
        // current time as the lock time.
        mApplication.getStates().setFirstUsage(false);
        mApplication.getStates().setLockTime(System.currentTimeMillis());

        DocumentsProviderHelper.notifyRootChange(mApplication);

        Intent intent = new Intent(this, DirectoryActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this screen from the back stack, so Back from
        // the directory cannot return to the login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
