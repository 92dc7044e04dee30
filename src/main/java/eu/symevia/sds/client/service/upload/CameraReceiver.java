/*
 * Starts the camera upload service whenever an older-style new-picture or new-video broadcast
 * arrives, but only on devices below Android 7. Whether anything is actually uploaded is left
 * entirely to the service.
 */
package eu.symevia.sds.client.service.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Receiver for the {@link android.hardware.Camera#ACTION_NEW_PICTURE} and
 * {@link android.hardware.Camera#ACTION_NEW_VIDEO} events.
 *
 * Not used on Android 7 and newer - see {@link CameraObserver}.
 */
public class CameraReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = CameraReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // On Android 7 and newer the receiver returns before reading the intent, so only the
        // job-based path starts the service there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return;
        }

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        Uri uri = intent.getData();
        Log.d(LOG_TAG, "Action: " + action + " Uri:" + uri);

        // Both the legacy camera-app action names and the platform action names are accepted; any
        // other action is ignored.
        switch (action) {
            case "com.android.camera.NEW_PICTURE":
            case "com.android.camera.NEW_VIDEO":
            case "android.hardware.action.NEW_PICTURE":
            case "android.hardware.action.NEW_VIDEO":
                startCameraUploadService(context);
                break;
            default:
                break;
        }
    }

    /**
     * Sends only ACTION_START; the service itself checks the settings, network and permission
     * before doing anything.
     */
    private void startCameraUploadService(Context context) {
        Intent intent = new Intent(context, CameraUploadService.class);
        intent.setAction(CameraUploadService.ACTION_START);
        context.startService(intent);
    }
}
