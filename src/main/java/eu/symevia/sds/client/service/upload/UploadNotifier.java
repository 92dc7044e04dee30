/*
 * Turns upload event broadcasts into one system notification for uploads. onReceive reads the
 * extras (file name, batch ID, position in the batch, batch size, bytes sent, error code) and
 * picks a notify method from the intent action. Each notify method chooses title, text and
 * progress values and passes them to buildNotification, then posts the result through
 * updateNotification. All of them post under the same notification ID, so each event replaces the
 * notification before it. Only progress notifications get a cancel action, which starts
 * UploadService with the batch ID.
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
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Notifies the user about upload progress and error if necessary.
 */
public class UploadNotifier extends BroadcastReceiver {

    // log tag, limited to 23 characters, therefore no full class name is used
    private static final String LOG_TAG = UploadNotifier.class.getSimpleName();

    public UploadNotifier() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String fileName = intent.getStringExtra("FILE_NAME");
        intent.getIntExtra("UPLOAD_ID", 0);
        int uploadBatchId = intent.getIntExtra("UPLOAD_BATCH_ID", 0);
        // Position and total both default to 1, so an intent without them counts as a single-file
        // upload: it passes the started check (position 1) and the finished check (position equals
        // total).
        int uploadPos = intent.getIntExtra("UPLOAD_POS", 1);
        int uploadTotal = intent.getIntExtra("UPLOAD_TOTAL", 1);
        long bytesSend = intent.getLongExtra("BYTES_SEND", 0);
        long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0);
        // The error code is read for every event but used only by the failed case.
        SdsResponseCode uploadResponseCode
                = SdsResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));

        boolean isMultipleUpload = false;
        String action = intent.getAction();
        switch (action) {
            case "de.m.net.event.UPLOAD_STARTED":
                // Only the first file of a batch shows the started notification; later files go
                // straight to progress updates.
                if (uploadPos == 1) {
                    // display notification
                    notifyStarted(context, fileName);
                }
                break;
            case "de.m.net.event.UPLOAD_PROGRESS":
                // send progress notification
                notifyProgress(context, uploadBatchId, fileName, bytesSend, bytesTotal);
                break;
            case "de.m.net.event.UPLOAD_FINISHED":
                // The finished notification waits for the last file of the batch; with more than
                // one file the text without the file name is used.
                if (uploadPos == uploadTotal) {
                    if (uploadTotal > 1) {
                        isMultipleUpload = true;
                    }
                    // display notification
                    notifyFinished(context, isMultipleUpload, fileName);
                }
                break;
            case "de.m.net.event.UPLOAD_CANCELED":
                // Cancellation is reported whatever the position, and the batch size alone picks
                // the single or multiple text.
                if (uploadTotal > 1) {
                    isMultipleUpload = true;
                }
                // display notification
                notifyCanceled(context, isMultipleUpload, fileName);
                break;
            case "de.m.net.event.UPLOAD_FAILED":
                notifyFailed(context, fileName, uploadResponseCode);
                break;
            // Other actions leave the current notification untouched.
            default:
                break;
        }
    }

    private void notifyStarted(Context context, String fileName) {
        // build notification
        String title = context.getString(R.string.notify_upload_title);
        String text = String.format(context.getString(R.string.notify_upload_text_progress), fileName);
        // Batch ID 0 and no cancel action: this shows the bar at 0 of 100 until the first progress
        // event arrives.
        Notification notification = buildNotification(context, 0, title, text,
                null, 0, 100, false);
        updateNotification(context, notification);
    }

    private void notifyProgress(Context context, int uploadBatchId, String fileName, long currentProgress,
            long totalProgress) {
        String title = context.getString(R.string.notify_upload_title);
        String text = String.format(context.getString(R.string.notify_upload_text_progress), fileName);
        // The byte counts are multiplied before dividing so the percentage isn't cut to 0, e.g.
        // 512 of 2048 bytes gives 512*100/2048 = 25; a total of 0 shows 0 % instead of dividing by
        // zero.
        int progressPercent = totalProgress > 0 ? (int) (currentProgress * 100 / totalProgress) : 0;
        Notification notification = buildNotification(context, uploadBatchId, title, text,
                null, progressPercent, 100, true);
        updateNotification(context, notification);
    }

    private void notifyFinished(Context context, boolean isMultipleUpload, String fileName) {
        // build notification
        String title = context.getString(R.string.notify_upload_title);
        String text = (isMultipleUpload) ? context.getString(R.string.notify_upload_text_complete_2) :
                String.format(context.getString(R.string.notify_upload_text_complete_1), fileName);
        // A maximum and progress of 0 make NotificationCompat drop the progress bar, so the
        // finished text stands alone.
        Notification notification = buildNotification(context, 0, title, text,
                null, 0, 0, false);
        updateNotification(context, notification);
    }

    private void notifyCanceled(Context context, boolean isMultipleUpload, String fileName) {
        // build notification
        String title = context.getString(R.string.notify_upload_title);
        String text = (isMultipleUpload) ? context.getString(R.string.notify_upload_text_canceled_2) :
                String.format(context.getString(R.string.notify_upload_text_canceled_1), fileName);
        Notification notification = buildNotification(context, 0, title, text,
                null, 0, 0, false);
        updateNotification(context, notification);
    }

    private void notifyFailed(Context context, String fileName, SdsResponseCode responseCode) {
        // build notification
        // set text for error message response code
        String title = context.getString(R.string.notify_upload_title);
        String text = String.format(context.getString(R.string.notify_upload_text_failed), fileName);
        // The response code maps to a string resource, which is shown as the notification's sub
        // text under the failure message.
        String errorText = context.getString(responseCode.getTextResId());
        Notification notification = buildNotification(context, 0, title, text,
                errorText, 0, 0, false);
        updateNotification(context, notification);
    }

    private Notification buildNotification(Context context, int uploadBatchId, String title, String text,
            String error, int currentProgress, int totalProgress, boolean isCancelable) {
        // initialize notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setProgress(totalProgress, currentProgress, false)
            .setSmallIcon(R.drawable.ic_upload_white_24dp);

        // if sub text is available, add it
        if (error != null) {
            notificationBuilder.setSubText(error);
        }

        if (isCancelable) {
            // add "cancel" action
            int actionIcon = R.drawable.ic_cancel_black_24dp;
            String actionText = context.getString(R.string.notify_upload_action_cancel);

            // The intent targets UploadService directly, so tapping cancel goes to the service,
            // not back through this receiver.
            Intent actionIntent = new Intent(context, UploadService.class);
            actionIntent.setAction("de.m.net.action.CANCEL");
            actionIntent.putExtra("UPLOAD_BATCH_ID", uploadBatchId);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the
            // latest batch ID on each progress update; FLAG_ONE_SHOT lets it fire only once.
            PendingIntent actionPendingIntent = PendingIntent.getService(context, 0, actionIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            notificationBuilder.addAction(actionIcon, actionText, actionPendingIntent);
        }

        return notificationBuilder.build();
    }

    private void updateNotification(Context context, Notification notification) {
        // notify
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed ID means starts, progress, finishes, cancels and failures of every batch all
        // overwrite one another in a single notification slot.
        nm.notify(SdsConstants.NotificationIds.UPLOAD_NOTIFIER, notification);
    }

}
