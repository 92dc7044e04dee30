/*
 * Posts the player notification with a custom RemoteViews layout, either in a playing/paused form
 * or in a loading form. Both forms use the same notification id, so each call replaces what is
 * shown, and hideNotification removes it. The icon and name open AudioPlayerActivity. The
 * previous, next and pause/resume buttons send PendingIntents with action strings to
 * PlayerService.
 */
package eu.symevia.sds.client.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsConstants;

public class PlayerNotifier {


    private Context mContext;
    private NotificationManager mNotificationManager;


    public PlayerNotifier(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    public void showNotification(boolean play, String playing) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.notification_view);

        views.setViewVisibility(R.id.spinner, View.GONE);
        views.setViewVisibility(R.id.image_pause_resume, View.VISIBLE);
        views.setOnClickPendingIntent(R.id.image_icon, createActivityIntent());
        views.setTextViewText(R.id.view_name, playing);
        views.setOnClickPendingIntent(R.id.view_name, createActivityIntent());
        views.setOnClickPendingIntent(R.id.image_previous, createPreviousIntent());
        // When play is true the button shows pause and sends PAUSE; when false it shows the play
        // arrow and sends RESUME.
        views.setImageViewResource(R.id.image_pause_resume, play ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
        views.setOnClickPendingIntent(R.id.image_pause_resume, play ? createPauseIntent() : createResumeIntent());
        views.setOnClickPendingIntent(R.id.image_next, createNextIntent());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setAutoCancel(false)
                .setOngoing(play)
                .setOnlyAlertOnce(true);
        Notification notification = builder.build();
        // The custom layout is set on the built notification rather than through the builder.
        notification.contentView = views;
        mNotificationManager.notify(SdsConstants.NotificationIds.AUDIO_PLAYER_NOTIFIER, notification);
    }

    public void showDownloadNotification(String loading) {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.notification_view);

        // The spinner takes the pause/resume button's place while loading; INVISIBLE keeps the
        // button's space, and this form is never ongoing.
        views.setViewVisibility(R.id.image_pause_resume, View.INVISIBLE);
        views.setViewVisibility(R.id.spinner, View.VISIBLE);
        views.setOnClickPendingIntent(R.id.image_icon, createActivityIntent());
        views.setTextViewText(R.id.view_name, "Loading: " + loading);
        views.setOnClickPendingIntent(R.id.view_name, createActivityIntent());
        views.setOnClickPendingIntent(R.id.image_previous, createPreviousIntent());
        views.setOnClickPendingIntent(R.id.image_next, createNextIntent());


        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setAutoCancel(false)
                .setOngoing(false)
                .setOnlyAlertOnce(true);
        Notification notification = builder.build();
        notification.contentView = views;
        mNotificationManager.notify(SdsConstants.NotificationIds.AUDIO_PLAYER_NOTIFIER, notification);

    }

    public void hideNotification() {
        mNotificationManager.cancel(SdsConstants.NotificationIds.AUDIO_PLAYER_NOTIFIER);
    }


    private PendingIntent createActivityIntent() {
        Intent intent = new Intent(mContext, AudioPlayerActivity.class);
        return PendingIntent.getActivity(mContext, 0, intent, 0);
    }

    private PendingIntent createPreviousIntent() {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction("de.m.net.action.PREVIOUS");
        // Each service intent carries its own action, and the request codes 1 to 4 also differ, so
        // the buttons get separate PendingIntents.
        return PendingIntent.getService(mContext, 1, intent, 0);
    }

    private PendingIntent createPauseIntent() {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction("de.m.net.action.PAUSE");
        return PendingIntent.getService(mContext, 2, intent, 0);
    }

    private PendingIntent createResumeIntent() {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction("de.m.net.action.RESUME");
        return PendingIntent.getService(mContext, 3, intent, 0);
    }

    private PendingIntent createNextIntent() {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction("de.m.net.action.NEXT");
        return PendingIntent.getService(mContext, 4, intent, 0);
    }


}
