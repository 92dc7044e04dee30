package eu.symevia.sds.client.activity.applock;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;

/**
 * Base of the screens behind the PIN lock. Leaving a screen stamps the lock time; coming back
 * after the lock timeout, while a PIN is set, shows AppLockActivity "unlock" on top.
 */
public class AppLockSecuredActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();

        SdsApplication application = (SdsApplication) getApplication();
        if (getResources().getBoolean(R.bool.app_lock_enabled) && application.getAppLockHelper().isLockRequired()) {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.setAction("unlock");
            intent.putExtra("pin", application.getSettings().getPinCode());
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((SdsApplication) getApplication()).getAppLockHelper().updateLockTime();
    }
}
