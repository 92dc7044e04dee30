/*
 * Runs the login flow in one content container, swapping account-setup fragments that call back
 * into this activity's public on... methods. A fresh start shows either a server-change screen or
 * the login screen, and later screens are pushed onto the back stack with slide animations. After
 * a successful login it builds three step flags into mSteps (EULA, user name change, password
 * change) and walks them in that fixed order, each screen's completion callback moving on to the
 * next remaining step. mSteps and mLastUserName are saved and restored so the plan survives
 * recreation. The flow ends by marking first usage done, recording a lock time and opening the
 * directory screen in a cleared task.
 */
package eu.symevia.sds.client.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.data.DocumentsProviderHelper;
import eu.symevia.sds.client.model.ServerData;
import eu.symevia.sds.client.model.UserData;

public class LoginActivity extends AppCompatActivity {

    /**
     * The start fragment is added under this tag whichever class it is, showLoginFragment reuses
     * it, and updateLoginFragment finds the login screen by it.
     */
    private static final String FRAGMENT_TAG_LOGIN = "login_fragment";
    private static final String FRAGMENT_TAG_RESET_PASS = "reset_pass_fragment";
    private static final String FRAGMENT_TAG_EULA = "eula_fragment";
    private static final String FRAGMENT_TAG_CHANGE_USER = "change_user_fragment";
    private static final String FRAGMENT_TAG_CHANGE_PASS = "change_pass_fragment";


    private static final String STATE_STEPS = "steps";
    private static final String STATE_LAST_USER_NAME = "last_user_name";

    private SdsApplication mApplication;
    /**
     * Index 0 is the EULA step, 1 the user name change, 2 the password change; null until a login
     * succeeds or a saved array is restored.
     */
    private boolean[] mSteps;
    /**
     * Name of the last successful login, reset or name change; onLoginSuccess compares against it
     * to decide whether mSteps can be reused.
     */
    private String mLastUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instance variables
        mApplication = (SdsApplication) getApplication();

        // Restore state
        if (savedInstanceState != null) {
            // Either value may come back null if the state was saved before any login;
            // onLoginSuccess treats a null mSteps as needing to be computed.
            mLastUserName = savedInstanceState.getString(STATE_LAST_USER_NAME);
            mSteps = savedInstanceState.getBooleanArray(STATE_STEPS);
        }

        setContentView(R.layout.activity_login);

        // Show start fragment.
        // When the fragment is restored from savedInstanceState, we don't need to call replace().
        if (savedInstanceState == null) {
            final boolean serverChangeable = getResources().getBoolean(R.bool.start_server_changeable);
            final boolean firstUsage = mApplication.getStates().isFirstUsage();
            // The server screen appears only when the build allows changing the server and this is
            // the first usage; changeable but not first usage gives LoginFragment.
            final boolean showServerFragment = serverChangeable && firstUsage;
            AccountSetupFragment fragment = showServerFragment ? new ChangeServerFragment() : new LoginFragment();
            // Added without a back stack entry, so it is the base screen that popping returns to.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, fragment, FRAGMENT_TAG_LOGIN).commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_LAST_USER_NAME, mLastUserName);
        outState.putBooleanArray(STATE_STEPS, mSteps);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // popBackStackImmediate returns false when only the start screen is showing, and
                // then Up leaves to this activity's parent.
                if (!getSupportFragmentManager().popBackStackImmediate()) {
                    NavUtils.navigateUpFromSameTask(this);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Pushes the login screen on top of the server screen, so Back returns to the server choice.
     */
    public void onChangeServer(String serverName) {
        mApplication.getSettings().setServerName(serverName);
        showLoginFragment();
    }

    public void onResetPassword(String userName) {
        showResetPasswordFragment(userName);
    }

    /**
     * The reset screen is popped first so the login fragment is attached again before its user
     * name field is updated.
     */
    public void onResetPasswordSuccess(String userName) {
        // Remember user name.
        mLastUserName = userName;

        // Dismiss reset password fragment.
        getSupportFragmentManager().popBackStackImmediate();

        // Update the login fragment with the new user name.
        updateLoginFragment(userName);
    }

    public void onLoginSuccess(String userName) {
        ServerData serverData = mApplication.getServerData();
        UserData userData = mApplication.getUserData();

        // Determine the steps the user has to take.
        if (mSteps == null || !userName.equals(mLastUserName)) {
            // Flags are recomputed when none exist or a different name logs in; the same name
            // again keeps the earlier plan. Example: EULA active and required, no name change,
            // password change required gives {true, false, true}: the EULA screen shows, and after
            // acceptance onEulaAccepted skips index 1 and opens the password screen.
            mSteps = new boolean[]{
                    serverData.isEulaActive() && userData.needsToAcceptEula(),
                    userData.needsToChangeUserName(),
                    userData.needsToChangePassword()
            };
        }

        // Remember user name.
        mLastUserName = userName;

        // Start first step.

        if (mSteps[0]) {
            // Show EULA fragment.
            hideKeyboard();
            showEulaFragment();
        } else if (mSteps[1]) {
            // Show UserNameFragment
            showChangeUserNameFragment();
        } else if (mSteps[2]) {
            // Show ChangePasswordFragment
            showChangePasswordFragment();
        } else {
            // Show main activity
            hideKeyboard();
            startMainActivity();
        }
    }

    /**
     * Index 0 is already done here, so only indexes 1 and 2 are checked; relies on mSteps set by
     * onLoginSuccess.
     */
    public void onEulaAccepted() {
        // Start next step
        if (mSteps[1]) {
            showChangeUserNameFragment();
        } else if (mSteps[2]) {
            showChangePasswordFragment();
        } else {
            startMainActivity();
        }
    }

    /**
     * Storing the new name means a later login under it matches mLastUserName and keeps mSteps
     * rather than recomputing them.
     */
    public void onUserNameChanged(String userName) {
        // Start next step
        if (mSteps[2]) {
            showChangePasswordFragment();
        } else {
            startMainActivity();
        }

        // Remember user name.
        mLastUserName = userName;

        // Update the login fragment with the new user name.
        updateLoginFragment(userName);
    }

    /**
     * Password change is the last step, so it always ends the flow.
     */
    public void onPasswordChanged() {
        // Start main activity
        startMainActivity();
    }

    private void showLoginFragment() {
        showFragment(new LoginFragment(), FRAGMENT_TAG_LOGIN);
    }

    /**
     * Does nothing when the name is null or no fragment is found under the login tag.
     */
    private void updateLoginFragment(String userName) {
        if (userName != null) {
            LoginFragment fragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGIN);
            if (fragment != null) {
                fragment.setUserName(userName);
            }
        }
    }

    /**
     * The name goes through the arguments bundle so the fragment still has it after it is
     * recreated.
     */
    private void showResetPasswordFragment(String userName) {
        Bundle args = new Bundle();
        args.putString(ResetPasswordFragment.BUNDLE_KEY_USER_NAME, userName);
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        fragment.setArguments(args);
        showFragment(fragment, FRAGMENT_TAG_RESET_PASS);
    }

    private void showEulaFragment() {
        showFragment(new EulaFragment(), FRAGMENT_TAG_EULA);
    }

    private void showChangeUserNameFragment() {
        showFragment(new ChangeUserNameFragment(), FRAGMENT_TAG_CHANGE_USER);
    }

    private void showChangePasswordFragment() {
        showFragment(new ChangePasswordFragment(), FRAGMENT_TAG_CHANGE_PASS);
    }

    /**
     * The four animations are enter and exit on push, then the reverse direction on pop; each call
     * adds a back stack entry so Back or Up returns to the previous screen.
     */
    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.container_content, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Clearing first usage makes the next start show LoginFragment instead of the server screen;
     * NEW_TASK with CLEAR_TASK removes this activity so Back does not return to login.
     */
    private void startMainActivity() {
        mApplication.getStates().setFirstUsage(false);
        mApplication.getStates().setLockTime(System.currentTimeMillis());
        DocumentsProviderHelper.notifyRootChange(mApplication);
        Intent intent = new Intent(this, DirectoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Needs a focused view because the keyboard is hidden through that view's window token.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
