/*
 * A secured screen that only inflates the licence layout; its base class applies the PIN lock on
 * resume and stamps the lock time on pause.
 */
package eu.symevia.sds.client.activity.setting;

import android.os.Bundle;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.activity.applock.AppLockSecuredActivity;

/**
 * Shows the third-party licences as plain text.
 */
public class LicenseActivity extends AppLockSecuredActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
    }
}
