package eu.symevia.sds.client.activity.applock;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import eu.symevia.sds.client.SdsApplication;

/**
 * Fingerprint checks and the PIN lock decision. The lock time is the moment the app was last left
 * or unlocked (also set at login).
 */
public class AppLockHelper {

    private final SdsApplication mApplication;

    public AppLockHelper(SdsApplication application) {
        mApplication = application;
    }

    /**
     * False below API 23 and without the USE_FINGERPRINT permission.
     */
    public boolean isFingerprintHardwareAvailable() {
        return FingerprintManagerCompat.from(mApplication).isHardwareDetected();
    }

    public boolean isFingerprintEnrolled() {
        return FingerprintManagerCompat.from(mApplication).hasEnrolledFingerprints();
    }

    /**
     * True when a PIN is set and the lock timeout (seconds) has passed since the lock time.
     */
    public boolean isLockRequired() {
        String pinCode = mApplication.getSettings().getPinCode();
        long lockTimeout = mApplication.getSettings().getPinCodeLockTimeout() * 1000L;
        return pinCode != null
                && System.currentTimeMillis() - mApplication.getStates().getLockTime() >= lockTimeout;
    }

    /**
     * Sets the lock time to now: call when the app is left and after an unlock.
     */
    public void updateLockTime() {
        mApplication.getStates().setLockTime(System.currentTimeMillis());
    }
}
