/*
 * Handles a broadcast by refreshing the application's cached connectivity state, sending
 * EVENT_CONNECTIVITY_CHANGED, and then sending a start action to CameraUploadService.
 * DelayedUpdater performs the same refresh and broadcast after UPDATE_DELAY milliseconds, with at
 * most one timer pending at a time.
 */
package eu.symevia.sds.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import eu.symevia.sds.client.service.upload.CameraUploadService;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = ConnectivityReceiver.class.getSimpleName();

    public static final String EVENT_CONNECTIVITY_CHANGED = "connectivity_changed";

    private static final int UPDATE_DELAY = 3000;

    @Override
    public void onReceive(Context context, Intent intent) {
        updateConnectivityState(context);
        startServices(context);
    }

    private void updateConnectivityState(Context context) {
        SdsApplication application = (SdsApplication) context.getApplicationContext();
        // The application state is set up again before EVENT_CONNECTIVITY_CHANGED goes out.
        application.initConnectivityState();

        Intent intent = new Intent(EVENT_CONNECTIVITY_CHANGED);
        context.sendBroadcast(intent);
    }

    private void startServices(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), CameraUploadService.class);
        intent.setAction("de.m.net.action.START");
        context.startService(intent);
    }


    private static class DelayedUpdater {
        private static Context sContext;
        private static Timer sTimer;


        public static void update(Context context) {
            sContext = context;

            // While a timer is pending, further calls only replace sContext, so the single task
            // uses the latest context. Clearing sTimer at the end of run lets the next call
            // schedule a new timer.
            if (sTimer == null) {
                sTimer = new Timer();
                sTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SdsApplication application = (SdsApplication) sContext.getApplicationContext();
                        application.initConnectivityState();

                        Intent intent = new Intent(EVENT_CONNECTIVITY_CHANGED);
                        sContext.sendBroadcast(intent);

                        Log.d(LOG_TAG, "Connectivity changed: connected=" + application.isConnected()
                                + " type=" + application.getConnectionType());

                        sTimer = null;
                    }
                }, UPDATE_DELAY);
            }
        }

    }

}
