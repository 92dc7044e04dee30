/*
 * Turns the camera upload service's broadcasts into one status notification that the user sees.
 * Each event is first mapped to a number, and that number picks a method that builds a
 * notification or removes it. Every notification is posted under the same id, so each new state
 * replaces the previous one. The progress notification offers a stop action that sends
 * EVENT_UPLOAD_DISABLE back to this receiver, which then switches camera upload off in the
 * settings. A failure notification offers a retry action that restarts the service.
 */
package eu.symevia.sds.client.service.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Listener for {@link CameraUploadService} events to notify the user about
 * the upload progress.
 */
public class CameraUploadNotifier extends BroadcastReceiver {

    private static final String LOG_TAG = CameraUploadNotifier.class.getSimpleName();

    /**
     * Event fired by the notifier when the user wants to disable
     * camera upload.
     */
    public static final String EVENT_UPLOAD_DISABLE =
            "de.m.net.event.CAMERA_UPLOAD_DISABLE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // All extras are read before the action is known; an event that lacks them gets a null
        // file name and zero byte counts.
        String fileName = intent.getStringExtra(CameraUploadService.EXTRA_FILE_NAME);
        long bytesRead = intent.getLongExtra(CameraUploadService.EXTRA_BYTES_SEND, 0L);
        long bytesTotal = intent.getLongExtra(CameraUploadService.EXTRA_BYTES_TOTAL, 0L);
        // A missing error extra defaults to 0 before it is mapped through
        // SdsResponseCode.getErrorCode; only the failed branch uses the result.
        SdsResponseCode error = SdsResponseCode.getErrorCode(
                intent.getIntExtra(CameraUploadService.EXTRA_ERROR_CODE, 0));

        // Actions that match none of the cases keep -1 and fall through the second switch without
        // any effect.
        int eventType = -1;
        String action = intent.getAction();
        switch (action) {
            case CameraUploadService.EVENT_STARTED:
                eventType = 0;
                break;
            case CameraUploadService.EVENT_PROGRESS:
                eventType = 1;
                break;
            case CameraUploadService.EVENT_FINISHED:
                eventType = 2;
                break;
            case CameraUploadService.EVENT_CANCELED:
                eventType = 3;
                break;
            case CameraUploadService.EVENT_FAILED:
                eventType = 4;
                break;
            case CameraUploadNotifier.EVENT_UPLOAD_DISABLE:
                eventType = 5;
                break;
        }

        switch (eventType) {
            case 0:
                notifyStarted(context);
                break;
            case 1:
                notifyProgress(context, fileName, bytesRead, bytesTotal);
                break;
            case 2:
                notifyFinished(context);
                break;
            case 3:
                notifyCanceled(context);
                break;
            case 4:
                notifyFailed(context, fileName, error);
                break;
            case 5:
                disableUpload(context);
                break;
            default:
        }
    }

    private void notifyStarted(Context context) {
        String title = context.getString(R.string.notify_c_upload_title);
        String text = context.getString(R.string.notify_c_upload_text_started);
        // A maximum of 100 with progress 0 shows an empty bar while the first file is being
        // prepared.
        Notification n = buildNotification(context, title, text, null, 0, 100, false);
        updateNotification(context, n);
    }

    private void notifyProgress(Context context, String fileName, long bytesRead, long bytesTotal) {
        String title = context.getString(R.string.notify_c_upload_title);
        String text = String.format(
                context.getString(R.string.notify_c_upload_text_progress),
                fileName);
        // Example: 512 of 2048 bytes gives 512*100/2048 = 25. The multiplication is done in long,
        // and a total of 0 gives 0 instead of dividing by zero.
        int progress = bytesTotal > 0 ? (int) (bytesRead * 100 / bytesTotal) : 0;
        // Only the progress state passes true, so the disable action is offered only while an
        // upload is running.
        Notification n = buildNotification(context, title, text, null, progress, 100, true);
        updateNotification(context, n);
    }

    private void notifyFinished(Context context) {
        String title = context.getString(R.string.notify_c_upload_title);
        String text = context.getString(R.string.notify_c_upload_text_complete);
        // A maximum of 0 removes the progress bar, so the finished notification shows only text.
        Notification n = buildNotification(context, title, text, null, 0, 0, false);
        updateNotification(context, n);
    }

    private void notifyCanceled(Context context) {
        // just remove the notification
        removeNotification(context);
    }

    private void notifyFailed(Context context, String fileName, SdsResponseCode error) {
        String title = context.getString(R.string.notify_c_upload_title);
        // When the failure is not tied to a file, for example the missing-permission case, the
        // text without a file name is used.
        String text = fileName == null ?
                context.getString(R.string.notify_c_upload_text_failed) :
                String.format(context.getString(R.string.notify_c_upload_text_failed_file), fileName);
        String errorText = context.getString(error.getTextResId());
        // Passing an error text is what makes buildNotification add the retry action.
        Notification n = buildNotification(context, title, text, errorText, 0, 0, false);
        updateNotification(context, n);
    }

    private void disableUpload(Context context) {
        // Only the stored setting changes here; the service reads it at the next start and then
        // returns at once.
        SdsApplication application = (SdsApplication) context.getApplicationContext();
        application.getSettings().setCameraUploadEnabled(false);
    }

    private Notification buildNotification(Context context, String title, String text,
                                           String errorText, int currentProgress,
                                           int totalProgress, boolean isCancelable) {
        // Both pending intents share request code 0, but one targets a service and the other a
        // broadcast, so neither replaces the other. FLAG_UPDATE_CURRENT refreshes an existing
        // matching pending intent, and FLAG_ONE_SHOT lets each one fire only once.
        final int REQ_CODE = 0;

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setProgress(totalProgress, currentProgress, false)
                .setSmallIcon(R.drawable.ic_photo_white_24dp);

        // add error text and an action to retry the upload
        if (errorText != null) {
            // The error description is shown as sub text beneath the main text that names the
            // file.
            nb.setSubText(errorText);

            int retryIcon = R.drawable.ic_retry_black_24dp;
            String retryText = context.getString(R.string.notify_c_upload_action_retry);

            Intent retryIntent = new Intent(context, CameraUploadService.class);
            retryIntent.setAction(CameraUploadService.ACTION_START);
            // Retry sends ACTION_START, which runs every start check again; the failed item was
            // not recorded, so it is the first one tried again.
            PendingIntent retryPendingIntent = PendingIntent.getService(
                    context, REQ_CODE, retryIntent, PendingIntent.FLAG_ONE_SHOT |
                            PendingIntent.FLAG_UPDATE_CURRENT);

            nb.addAction(retryIcon, retryText, retryPendingIntent);
        }

        // add action to disable the upload
        if (isCancelable) {
            int stopIcon = R.drawable.ic_stop_black_24dp;
            String stopText = context.getString(R.string.notify_c_upload_action_disable);

            // Restricting the broadcast to this package keeps the disable request inside the app.
            Intent stopIntent = new Intent(EVENT_UPLOAD_DISABLE);
            stopIntent.setPackage(context.getPackageName());
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
                    context, REQ_CODE, stopIntent, PendingIntent.FLAG_ONE_SHOT |
                            PendingIntent.FLAG_UPDATE_CURRENT);

            nb.addAction(stopIcon, stopText, stopPendingIntent);
        }

        return nb.build();
    }

    private void updateNotification(Context context, Notification n) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing one id means each call overwrites the notification currently shown.
        nm.notify(SdsConstants.NotificationIds.CAMERA_UPLOAD_NOTIFIER, n);
    }

    private void removeNotification(Context context) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling by the shared id clears whichever upload state was last shown.
        nm.cancel(SdsConstants.NotificationIds.CAMERA_UPLOAD_NOTIFIER);
    }
}
