package eu.symevia.sds.client.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.TestSupport;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.service.node.NodeFetchService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stub.server.StubServer;

/**
 * The audio player: PlayerService driven by AudioPlayerActivity, its control bar and the
 * notification, against the stand-in server (tracks are the room Team's a.mp3, c.mp3, tone.mp3).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private final SdsApplication mApp = TestSupport.app();
    private StubServer mServer;
    private PlayerService mService;
    private long mRoomId;
    private long mToneId;
    private int mSeen;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.login(mServer, "alice");
        mRoomId = mServer.findNode("Team").id;
        mToneId = mServer.findNode("tone.mp3").id;
        mServer.addFile(mRoomId, "a.mp3", mServer.getFileBytes(mToneId));
        mServer.addFile(mRoomId, "c.mp3", mServer.getFileBytes(mToneId));
        TestSupport.handle(NodeFetchService.class, new Intent(mApp, NodeFetchService.class)
                .setAction(NodeFetchService.ACTION_FETCH_CHILDREN)
                .putExtra(NodeFetchService.EXTRA_NODE_ID, 0L).putExtra(NodeFetchService.EXTRA_RECURSIVE, true));
        mService = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, PlayerService.class),
                mService.onBind(null));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void opensTheFolderAsPlaylistAndPlaysTheTrack() {
        AudioPlayerActivity activity = openPlayer();
        List<String> names = new ArrayList<>();
        for (PlayListItem item : mService.getPlaylist()) {
            names.add(item.getName());
        }
        assertEquals("[a, c, tone]", names.toString());
        assertEquals("tone", text(activity.findViewById(android.R.id.content), R.id.view_name));
        View notification = notificationView();
        assertEquals("tone", text(notification, R.id.view_name));
        assertEquals(View.VISIBLE, notification.findViewById(R.id.image_pause_resume).getVisibility());
    }

    @Test
    public void controlsFollowTheUser() {
        AudioPlayerActivity activity = openPlayer();
        activity.findViewById(R.id.button_media_next).performClick();
        awaitEvent(PlayerService.EVENT_START, "a");
        activity.findViewById(R.id.button_media_previous).performClick();
        awaitEvent(PlayerService.EVENT_START, "tone");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.button_media_play).performClick();
        awaitEvent(PlayerService.EVENT_PAUSE, "tone");
        notificationView().findViewById(R.id.image_pause_resume).performClick();
        awaitEvent(PlayerService.EVENT_START, "tone");

        SeekBar seekBar = activity.findViewById(R.id.bar_media_progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        assertEquals(5000, mService.getPlayerControl().getCurrentPosition(), 100);
        // the track ends 5 s later and the next one (the list wraps) plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitEvent(PlayerService.EVENT_START, "a");

        activity.findViewById(R.id.button_randomize).performClick();
        activity.findViewById(R.id.button_media_next).performClick();
        assertNotEquals("a", awaitEvent(PlayerService.EVENT_START, null).getStringExtra(PlayerService.EXTRA_TITLE));

        activity.findViewById(R.id.button_media_stop).performClick();
        awaitEvent(PlayerService.EVENT_STOP, null);
        assertNull(notificationManager().getNotification(4));
        assertEquals(0, mService.getPlayerControl().getCurrentPosition());
    }

    @Test
    public void cachesAStreamedTrackAndReadsItsTags() throws Exception {
        File cached = new File(mApp.getFilesDir(), "downloads/" + mToneId);
        DataSource source = DataSource.toDataSource(cached.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab");
        AudioPlayerActivity activity = openPlayer();
        TestSupport.waitFor(() -> {
            deliver();
            return "Sine".equals(mService.getTitle());
        });
        assertArrayEquals(mServer.getFileBytes(mToneId), Files.readAllBytes(cached.toPath()));
        Cursor row = mApp.getContentResolver().query(SdsProviderContract.Downloads.buildUri(mToneId),
                SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);
        row.moveToFirst();
        assertEquals(5, row.getInt(2));
        row.close();
        View content = activity.findViewById(android.R.id.content);
        assertEquals("Sine", text(content, R.id.view_name));
        assertEquals("Lab", text(content, R.id.view_meta_information));

        // gone on the server, the track still plays from the cache
        mServer.deleteNode(mToneId);
        activity.findViewById(R.id.button_media_stop).performClick();
        awaitEvent(PlayerService.EVENT_STOP, null);
        mApp.startService(new Intent(mApp, PlayerService.class).setAction(PlayerService.ACTION_PLAY)
                .putExtra(PlayerService.EXTRA_NODE_ID, mToneId));
        awaitEvent(PlayerService.EVENT_START, "Sine");
    }

    private AudioPlayerActivity openPlayer() {
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(mApp, AudioPlayerActivity.class)
                        .putExtra(AudioPlayerActivity.EXTRA_PARENT_ID, mRoomId)
                        .putExtra(AudioPlayerActivity.EXTRA_NODE_ID, mToneId)).setup().get();
        awaitEvent(PlayerService.EVENT_START, "tone");
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private View notificationView() {
        return notificationManager().getNotification(4).contentView.apply(mApp, new FrameLayout(mApp));
    }

    /** Hands the intents the app started to the player service, as the system would. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            // bindService is recorded here too, as an intent without action
            if (intent.getAction() != null
                    && intent.getComponent().getClassName().equals(PlayerService.class.getName())) {
                mService.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Waits for the service's next START, PAUSE, STOP, DOWNLOAD or FAILED broadcast of that kind. */
    private Intent awaitEvent(final String action, final String title) {
        final Intent[] found = new Intent[1];
        TestSupport.waitFor(() -> {
            deliver();
            List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
            for (; mSeen < sent.size() && found[0] == null; mSeen++) {
                Intent event = sent.get(mSeen);
                if (action.equals(event.getAction())
                        && (title == null || title.equals(event.getStringExtra(PlayerService.EXTRA_TITLE)))) {
                    found[0] = event;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
