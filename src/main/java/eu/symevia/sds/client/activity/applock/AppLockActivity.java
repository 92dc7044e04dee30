/*
 * Shows the PIN screen for the action the intent carries and turns the outcome into this
 * activity's result. The PIN fragment is created once, on a fresh start, with the action and the
 * current PIN as arguments. The public success methods each finish the screen, and the dialog
 * methods show a dialog. While the activity is resumed for an unlock, a fingerprint scan runs
 * alongside the PIN entry and ends the same way as a correct PIN; onPause cancels the scan.
 * Confirming the reset dialog logs out, clears the PIN and fingerprint setting, and restarts at
 * the start screen in a fresh task.
 */
package eu.symevia.sds.client.activity.applock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AppCompatActivity;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.activity.login.StartActivity;
import eu.symevia.sds.client.task.LogoutTask;
import eu.symevia.sds.client.view.DecisionDialogFragment;
import eu.symevia.sds.client.view.ErrorDialogFragment;

/**
 * Hosts PinCodeFragment. The intent action ("unlock", "activate_pin", "change_pin",
 * "deactivate_pin") and the String extra "pin" (the current PIN) become the fragment's arguments.
 * Activating and changing return RESULT_OK with the new PIN in the extra "pin"; deactivating
 * returns RESULT_OK; unlocking resets the lock time and reveals the screen underneath.
 */
public class AppLockActivity extends AppCompatActivity
        implements ErrorDialogFragment.ErrorDialogListener, DecisionDialogFragment.DecisionDialogListener {

    private static final String FRAGMENT_TAG_PIN_CODE = "pin_code_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";
    /**
     * onDecisionDialogOk does not check the tag, and this is the only decision dialog the activity
     * shows.
     */
    private static final String FRAGMENT_TAG_RESET = "reset_fragment";

    private SdsApplication mApplication;
    /**
     * Non-null only while an unlock scan is running between onResume and onPause; onPause uses the
     * null to skip cancelling.
     */
    private CancellationSignal mFingerprintCancellation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (SdsApplication) getApplication();

        setContentView(R.layout.activity_app_lock);

        // After a recreation the fragment manager restores the existing fragment, and replacing it
        // would reset that fragment's state.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString(PinCodeFragment.BUNDLE_KEY_ACTION, getIntent().getAction());
            // Null when the intent carries no "pin" extra.
            args.putString(PinCodeFragment.BUNDLE_KEY_PIN, getIntent().getStringExtra("pin"));
            PinCodeFragment fragment = new PinCodeFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_content, fragment, FRAGMENT_TAG_PIN_CODE).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On unlock a fingerprint is accepted too, where it is switched on and a finger enrolled.
        if ("unlock".equals(getIntent().getAction()) && mApplication.getSettings().isFingerprintUnlockEnabled()
                && mApplication.getAppLockHelper().isFingerprintEnrolled()) {
            // A new signal on each resume, because a cancelled signal stays cancelled.
            mFingerprintCancellation = new CancellationSignal();
            // Only success is handled; failures and help messages are ignored, so PIN entry stays
            // usable when a scan fails.
            FingerprintManagerCompat.from(this).authenticate(null, 0, mFingerprintCancellation,
                    new FingerprintManagerCompat.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                            // Takes the same path as a correct PIN: it stamps the lock time and
                            // finishes, which uncovers the secured screen.
                            onPinCheckSuccess();
                        }
                    }, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the sensor scan when the screen is no longer in front, so no scan runs while
        // another screen is shown.
        if (mFingerprintCancellation != null) {
            mFingerprintCancellation.cancel();
            mFingerprintCancellation = null;
        }
    }

    @Override
    public void onBackPressed() {
        if ("unlock".equals(getIntent().getAction())) {
            // Going back must not reveal the locked screen.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    public void onPinCheckSuccess() {
        // Restarts the timeout count from now; isLockRequired compares against this stamp when the
        // screen underneath resumes.
        mApplication.getAppLockHelper().updateLockTime();
        finish();
    }

    public void onPinActivateSuccess(String pin) {
        // The new PIN goes back in the same "pin" extra that the intent used for the current one.
        setResult(RESULT_OK, new Intent().putExtra("pin", pin));
        finish();
    }

    public void onPinChangeSuccess(String pin) {
        setResult(RESULT_OK, new Intent().putExtra("pin", pin));
        finish();
    }

    public void onPinDeactivateSuccess() {
        // Deactivation carries no data; the OK result alone reports it.
        setResult(RESULT_OK);
        finish();
    }

    public void showPinCodeIncorrectErrorDialog() {
        showErrorDialog(R.string.app_lock_error_pin_incorrect);
    }

    public void showPinCodeNotMatchingErrorDialog() {
        showErrorDialog(R.string.app_lock_error_pin_not_matching);
    }

    public void showPinCodeResetDialog() {
        DecisionDialogFragment.newInstance(R.string.app_lock_reset_title, R.string.app_lock_reset_message)
                .show(getSupportFragmentManager(), FRAGMENT_TAG_RESET);
    }

    /**
     * Both error dialogs share one tag, and onErrorDialogOk ignores the tag anyway.
     */
    private void showErrorDialog(int messageTextId) {
        ErrorDialogFragment.newInstance(getString(R.string.title_error), getString(messageTextId))
                .show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
    }

    @Override
    public void onErrorDialogOk(String fragmentTag) {
        // Ignored
    }

    /**
     * A forgotten PIN is reset by logging out: the PIN and fingerprint unlock are removed and the
     * start screen opens in a new task.
     */
    @Override
    public void onDecisionDialogOk(String fragmentTag) {
        new LogoutTask(mApplication).execute();
        // Cleared right after starting the logout task, so the next start finds no PIN and no
        // fingerprint unlock.
        mApplication.getSettings().setPinCode(null);
        mApplication.getSettings().setFingerprintUnlockEnabled(false);

        Intent intent = new Intent(this, StartActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity of the task, including the
        // secured screens under this one, so back cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDecisionDialogCancel(String fragmentTag) {
        // Ignored
    }
}
