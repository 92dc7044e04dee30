/*
 * Posts upload and download outcomes as system notifications. Each public method picks title and
 * text string resources and passes them on to notifyInfo or notifyFailed. Those methods resolve
 * the strings, insert the file name and build the notification through buildNotification.
 * updateNotification then posts it under one fixed id.
 */
package eu.symevia.sds.client.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Handles all notifications for the provider and its transfers.
 */
public class DocumentsProviderNotifier {
    private Context mContext;
    private NotificationManager mNotificationManager;


    public DocumentsProviderNotifier(Context context) {
        mContext = context;
        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }


    public void showUploadSuccess(String fileName) {
        notifyInfo(R.string.notify_upload_title, R.string.notify_upload_text_complete_1, fileName);
    }

    public void showError(String fileName, SdsResponseCode errorCode) {
        // A text resource of 0 means no main text, so the error message becomes the content text.
        notifyFailed(R.string.title_error, 0, fileName, errorCode);
    }

    public void showUploadError(String fileName, SdsResponseCode errorCode) {
        notifyFailed(R.string.notify_upload_title, R.string.notify_upload_text_failed, fileName,
                errorCode);
    }

    public void showDownloadError(String fileName, SdsResponseCode errorCode) {
        notifyFailed(R.string.notify_download_title, R.string.notify_download_text_failed, fileName,
                errorCode);
    }


    /**
     * A resource id of 0 leaves that part null; otherwise the text resource is used as a format
     * string that receives the file name.
     */
    private void notifyInfo(int titleResId, int textResId, String fileName) {
        String title = null;
        if (titleResId != 0) {
            title = mContext.getString(titleResId);
        }

        String text = null;
        if (textResId != 0) {
            text = String.format(mContext.getString(textResId), fileName);
        }

        Notification n = buildNotification(mContext, title, text, null);
        updateNotification(n);
    }

    private void notifyFailed(int titleResId, int textResId, String fileName,
            SdsResponseCode code) {
        String title = null;
        if (titleResId != 0) {
            title = mContext.getString(titleResId);
        }

        String text = null;
        if (textResId != 0) {
            text = String.format(mContext.getString(textResId), fileName);
        }

        // code must be non-null here, since its text resource is always resolved to a string.
        String errorText = mContext.getString(code.getTextResId());

        Notification n = buildNotification(mContext, title, text, errorText);
        updateNotification(n);
    }

    private Notification buildNotification(Context context, String title, String text,
            String errorText) {
        NotificationCompat.Builder nb =
                new NotificationCompat.Builder(context).setCategory(NotificationCompat.CATEGORY_PROGRESS)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_cloud_white_24dp);

        if (text != null) {
            nb.setContentText(text);
        }

        // The error text becomes the main line when there is no text; otherwise it goes underneath
        // as subtext.
        if (errorText != null) {
            if (text == null) {
                nb.setContentText(errorText);
            }
            else {
                nb.setSubText(errorText);
            }
        }

        return nb.build();
    }

    private void updateNotification(Notification n) {
        // Every call uses the same id, so each new notification replaces the one shown before it.
        mNotificationManager.notify(SdsConstants.NotificationIds.DOCUMENT_PROVIDER_NOTIFIER, n);
    }
}
