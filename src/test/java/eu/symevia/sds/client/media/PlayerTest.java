/*
 * Drives PlayerService, AudioPlayerActivity, the folder screen's mini-player and
 * VideoPlayerActivity under Robolectric against a StubServer that is started fresh for each test,
 * with alice logged in and extra files added to the room Team. Tests watch the service through the
 * broadcasts it sends, which awaitEvent reads in order through the shared index mSeen. They drive
 * it through waitFor, which hands intents the app started to the one bound mService and idles the
 * main looper. Any node change on the server must be followed by fetchNodes before the app sees it
 * locally.
 */
package eu.symevia.sds.client.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer.upstream.DataSpec;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.TestSupport;
import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.service.node.NodeFetchService;
import eu.symevia.sds.crypto.CryptoUtils;
import eu.symevia.sds.crypto.CryptoWrapper;
import eu.symevia.sds.crypto.model.EncryptedDataContainer;
import eu.symevia.sds.crypto.model.EncryptedFileKey;
import eu.symevia.sds.crypto.model.PlainDataContainer;
import eu.symevia.sds.crypto.model.PlainFileKey;
import eu.symevia.sds.crypto.model.UserKeyPair;
import eu.symevia.sds.rest.SdsResponseCode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import stub.server.StubServer;
import stub.server.StubUser;

/**
 * The audio player (PlayerService driven by AudioPlayerActivity, its control bar, the notification
 * and the folder screen's mini-player) and the video player, against the stand-in server. The
 * audio tracks are the room Team's a.mp3, c.mp3 and tone.mp3; the stand-in engine plays each for 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final SdsApplication mApp = TestSupport.app();
    private StubServer mServer;
    private PlayerService mService;
    private long mRoomId;
    /**
     * The track that startPlayer opens; the encryption test points it, and mRoomId, at the room
     * Vault's secret.mp3.
     */
    private long mToneId;
    /**
     * Index of the first broadcast intent that awaitEvent has not yet examined. It only grows, so
     * each event is consumed once, and awaits in a test must follow the order in which the service
     * broadcasts.
     */
    private int mSeen;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.login(mServer, "alice");
        mRoomId = mServer.findNode("Team").id;
        mToneId = mServer.findNode("tone.mp3").id;
        // a.mp3 and c.mp3 reuse tone.mp3's bytes, so every track in the room can play, and the
        // room lists a, c and tone.
        mServer.addFile(mRoomId, "a.mp3", mServer.getFileBytes(mToneId));
        mServer.addFile(mRoomId, "c.mp3", mServer.getFileBytes(mToneId));
        // Both videos hold 3000 zero bytes; gone.mp4 is deleted on the server before it is opened.
        mServer.addFile(mRoomId, "clip.mp4", new byte[3000]);
        mServer.addFile(mRoomId, "gone.mp4", new byte[3000]);
        // The added files must be in the local provider before a player looks up the folder or the
        // node ids.
        fetchNodes();
        mService = Robolectric.buildService(PlayerService.class).create().get();
        // With this binding, an activity's bindService connects to mService rather than to a
        // second instance Robolectric would create, so every check on mService sees the same state
        // the screens use.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, PlayerService.class),
                mService.onBind(null));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void opensTheFolderAsPlaylistAndPlaysTheTrack() throws Exception {
        AudioPlayerActivity activity = openPlayer();
        List<String> names = new ArrayList<>();
        for (PlayListItem item : mService.getPlaylist()) {
            names.add(item.getName());
        }
        // Playlist names come without the extension.
        assertEquals("[a, c, tone]", names.toString());
        assertEquals("tone", text(activity.findViewById(android.R.id.content), R.id.view_name));
        View notification = notificationView();
        assertEquals("tone", text(notification, R.id.view_name));
        assertEquals(View.VISIBLE, notification.findViewById(R.id.image_pause_resume).getVisibility());

        // restarted by the system after its process was killed, the service has nothing to play and stops
        PlayerService restarted = Robolectric.buildService(PlayerService.class).create().get();
        // A null intent with START_FLAG_RETRY gives the service nothing to play, so it answers
        // START_NOT_STICKY and stops itself.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void aTrackPickedWhileTheLastOneIsOnItsWayPlaysAlone() throws Exception {
        long a = mServer.findNode("a.mp3").id;
        // Both starts are issued while this thread holds mServer's monitor, so any server code
        // that synchronizes on the same object waits until the second request, for a.mp3 without a
        // parent id, has replaced the first.
        synchronized (mServer) {
            mService.onStartCommand(new Intent(PlayerService.ACTION_PLAY).putExtra(PlayerService.EXTRA_PARENT_NODE_ID, mRoomId)
                    .putExtra(PlayerService.EXTRA_NODE_ID, mServer.findNode("c.mp3").id), 0, 1);
            mService.onStartCommand(new Intent(PlayerService.ACTION_PLAY).putExtra(PlayerService.EXTRA_NODE_ID, a), 0, 1);
        }
        awaitEvent(PlayerService.EVENT_START, "a");
        mService.onStartCommand(new Intent(PlayerService.ACTION_STOP), 0, 1);
        awaitEvent(PlayerService.EVENT_STOP, null);
        // no other player runs on to its end and on to the next track
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        }
        assertEquals(a, mService.getCurrentNodeId());
    }

    @Test
    public void controlsFollowTheUser() throws Exception {
        AudioPlayerActivity activity = openPlayer();
        // From tone, the last of a, c, tone, next wraps around to a, and previous then goes back
        // to tone.
        activity.findViewById(R.id.button_media_next).performClick();
        awaitEvent(PlayerService.EVENT_START, "a");
        activity.findViewById(R.id.button_media_previous).performClick();
        awaitEvent(PlayerService.EVENT_START, "tone");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.button_media_play).performClick();
        awaitEvent(PlayerService.EVENT_PAUSE, "tone");
        // The notification's own pause/resume button resumes the paused track.
        notificationView().findViewById(R.id.image_pause_resume).performClick();
        awaitEvent(PlayerService.EVENT_START, "tone");

        SeekBar seekBar = activity.findViewById(R.id.bar_media_progress);
        // Progress 500 leads to a position of about 5000 ms, so each step of the bar is 10 ms: 500
        // × 10 = 5000, with a tolerance of 100.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        assertEquals(5000, mService.getPlayerControl().getCurrentPosition(), 100);
        // the track ends 5 s later and the next one (the list wraps) plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitEvent(PlayerService.EVENT_START, "a");

        // With shuffle on, next from a has to start a track other than a.
        activity.findViewById(R.id.button_randomize).performClick();
        activity.findViewById(R.id.button_media_next).performClick();
        assertNotEquals("a", awaitEvent(PlayerService.EVENT_START, null).getStringExtra(PlayerService.EXTRA_TITLE));

        activity.findViewById(R.id.button_media_stop).performClick();
        awaitEvent(PlayerService.EVENT_STOP, null);
        // Stopping removes notification 4 and resets the position to 0.
        assertNull(notifications().getNotification(4));
        assertEquals(0, mService.getPlayerControl().getCurrentPosition());
    }

    @Test
    public void nextSkipsATrackGoneFromTheFolderAndReportsOneGoneFromTheServer() throws Exception {
        openPlayer();
        // a.mp3 is deleted and refetched, so it leaves the local folder; c.mp3 is deleted only on
        // the server and stays listed. Next from tone therefore skips a and fails on c with the
        // server's not-found code.
        mServer.deleteNode(mServer.findNode("a.mp3").id);
        fetchNodes();
        long c = mServer.findNode("c.mp3").id;
        mServer.deleteNode(c);
        // Goes through mApp, so the intent is recorded and reaches mService only when waitFor
        // forwards it.
        mApp.startService(new Intent(mApp, PlayerService.class).setAction(PlayerService.ACTION_NEXT));
        Intent failed = awaitEvent(PlayerService.EVENT_FAILED, null);
        assertEquals(c, failed.getLongExtra(PlayerService.EXTRA_NODE_ID, 0));
        assertEquals(SdsResponseCode.SERVER_FILE_NOT_FOUND.getNumber(), failed.getIntExtra(PlayerService.EXTRA_ERROR_CODE, 0));
        // next is taken again once the failed fetch has ended (just after its broadcast)
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        mApp.startService(new Intent(mApp, PlayerService.class).setAction(PlayerService.ACTION_NEXT));
        // The second next moves past the failed c and starts tone.
        awaitEvent(PlayerService.EVENT_START, "tone");
    }

    @Test
    public void cachesAStreamedTrackAndReadsItsTags() throws Exception {
        // A streamed track is cached under files/downloads/ with its node id as the file name.
        File cached = new File(mApp.getFilesDir(), "downloads/" + mToneId);
        DataSource source = DataSource.toDataSource(cached.getAbsolutePath());
        // Robolectric's retriever returns these tags only for this path, so the title Sine can
        // only come from reading the cached file.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab");
        // the tags may arrive before the start, so the start's title is either
        AudioPlayerActivity activity = startPlayer();
        awaitEvent(PlayerService.EVENT_START, null);
        waitFor(() -> "Sine".equals(mService.getTitle()));
        // tags of another track, whose cache write ended late, are dropped
        mService.onStartCommand(new Intent(PlayerService.EVENT_META_DATA).putExtra(PlayerService.EXTRA_NODE_ID, 999L)
                .putExtra(PlayerService.EXTRA_TITLE, "Late"), 0, 1);
        assertEquals("Sine", mService.getTitle());
        assertArrayEquals(mServer.getFileBytes(mToneId), Files.readAllBytes(cached.toPath()));
        // The Downloads row for the track holds status 5 once the stream has been cached in full.
        assertEquals(5, downloadStatus());
        // a reopen past the start (a seek) reads on and caches nothing
        OkUriDataSource seek = new OkUriDataSource(mApp, "test", 999L);
        seek.open(new DataSpec(Uri.fromFile(cached), cached.length() - 10, -1));
        while (seek.read(new byte[64], 0, 64) != -1) { }
        seek.close();
        assertFalse(new File(mApp.getFilesDir(), "downloads/999").exists());
        View content = activity.findViewById(android.R.id.content);
        assertEquals("Sine", text(content, R.id.view_name));
        assertEquals("Lab", text(content, R.id.view_meta_information));

        // gone on the server, the track still plays from the cache (as a tap in the playlist asks)
        mServer.deleteNode(mToneId);
        activity.findViewById(R.id.button_media_stop).performClick();
        awaitEvent(PlayerService.EVENT_STOP, null);
        mApp.startService(new Intent(mApp, PlayerService.class).setAction(PlayerService.ACTION_PLAY)
                .putExtra(PlayerService.EXTRA_NODE_ID, mToneId));
        awaitEvent(PlayerService.EVENT_START, "Sine");
    }

    @Test
    public void downloadsAndDecryptsAnEncryptedTrackFirst() throws Exception {
        CryptoWrapper crypto = CryptoWrapper.getInstance();
        // The key pair is locked with Crypt-Pass-1; its version A is stored with both halves in
        // alice's key containers on the server.
        UserKeyPair keyPair = crypto.generateUserKeyPair("Crypt-Pass-1", "A");
        StubUser alice = mServer.getUser("alice");
        alice.keyPair = json("privateKeyContainer", json("version", "A", "privateKey",
                keyPair.getUserPrivateKey().getPrivateKey()), "publicKeyContainer", json("version", "A",
                "publicKey", keyPair.getUserPublicKey().getPublicKey()));
        mApp.storeUserData(new UserData(alice.id, alice.firstName, alice.lastName, alice.email, false, false, false, true));

        byte[] plain = mServer.getFileBytes(mToneId);
        PlainFileKey fileKey = crypto.generateFileKey("A");
        // The tone bytes are encrypted under a fresh file key. The final tag is set on that key
        // before it is wrapped with alice's public key, so the server holds the ciphertext plus
        // the wrapped key with iv, tag and version.
        EncryptedDataContainer encrypted = crypto.processEncryption(crypto.startEncryption(fileKey),
                new PlainDataContainer(plain), true);
        fileKey.setTag(CryptoUtils.byteArrayToString(encrypted.getTag()));
        EncryptedFileKey key = crypto.encryptFileKey(fileKey, keyPair.getUserPublicKey());
        // mRoomId and mToneId now point at secret.mp3 in Vault, so startPlayer opens the encrypted
        // track.
        mRoomId = mServer.findNode("Vault").id;
        mToneId = mServer.addFile(mRoomId, "secret.mp3", encrypted.getContent()).id;
        mServer.getNode(mToneId).fileKeys.put(alice.id, json("key", key.getKey(), "iv", key.getIv(),
                "tag", key.getTag(), "version", key.getVersion()));
        fetchNodes();

        // fails without the encryption password, and can be retried once it is entered
        startPlayer();
        awaitEvent(PlayerService.EVENT_FAILED, null);
        // next is taken again after a download that an earlier next started has failed
        for (int i = 0; i < 2; i++) {
            mService.onStartCommand(new Intent(PlayerService.ACTION_NEXT), 0, 1);
            awaitEvent(PlayerService.EVENT_FAILED, null);
        }
        mApp.storeEncryptionPassword("Crypt-Pass-1");
        // paused before the download thread runs: the canceled download plays nothing
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        startPlayer();
        awaitEvent(PlayerService.EVENT_DOWNLOADING, "secret");
        mService.onStartCommand(new Intent(PlayerService.ACTION_PAUSE), 0, 1);
        hold.countDown();
        // Once released, the canceled download ends without creating a player control.
        waitFor(() -> !mService.isDownloading());
        assertNull(mService.getPlayerControl());

        startPlayer();
        awaitEvent(PlayerService.EVENT_DOWNLOADING, "secret");
        awaitEvent(PlayerService.EVENT_START, "secret");
        // The decrypted plaintext, not the ciphertext, ends up in the cache file.
        assertArrayEquals(plain, Files.readAllBytes(new File(mApp.getFilesDir(), "downloads/" + mToneId).toPath()));
    }

    @Test
    public void folderScreenMiniPlayerFollowsAndStopsThePlayer() throws Exception {
        openPlayer();
        // Opened while tone plays, so the overlay must already show it.
        DirectoryActivity folders = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        View overlay = folders.findViewById(R.id.container_audio_overlay);
        ImageView play = folders.findViewById(R.id.image_player_play);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("tone", text(overlay, R.id.view_player_text));
        // The play image's tag holds the resource id of the drawable it shows.
        assertEquals(R.drawable.ic_pause_black_24dp, play.getTag());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A tap (dx 0) pauses, and the icon turns to play.
        touch(play, 0);
        awaitEvent(PlayerService.EVENT_PAUSE, "tone");
        assertEquals(R.drawable.ic_play_arrow_black_24dp, play.getTag());

        View controls = folders.findViewById(R.id.container_audio_controls);
        // A swipe across the full width of the controls hides the overlay after a second of looper
        // time and stops the player.
        touch(controls, controls.getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, overlay.getVisibility());
        awaitEvent(PlayerService.EVENT_STOP, null);
        assertNull(notifications().getNotification(4));
    }

    @Test
    public void playsAStreamedVideoAndShowsAFileDeletedOnTheServer() throws Exception {
        // a download of the file that is still running elsewhere leaves it streamed
        ContentValues running = new ContentValues();
        running.put("_id", mServer.findNode("clip.mp4").id);
        // created_at is the current time divided by SdsConstants.SECOND.
        running.put("created_at", System.currentTimeMillis() / SdsConstants.SECOND);
        running.put("status", SdsConstants.DownloadStatus.RUNNING);
        mApp.getContentResolver().insert(SdsProviderContract.Downloads.CONTENT_URI, running);
        VideoPlayerActivity video = openVideo(mServer.findNode("clip.mp4").id);
        // The progress bar becomes INVISIBLE once the stream is ready; the error container must
        // stay gone.
        waitFor(() -> video.findViewById(R.id.view_progress_bar).getVisibility() == View.INVISIBLE);
        assertEquals(View.GONE, video.findViewById(R.id.container_error).getVisibility());
        // A tap on the content shows the controls; the pause icon means the clip is playing.
        touch(video.findViewById(android.R.id.content), 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, video.findViewById(R.id.container_controls).getVisibility());
        ImageButton play = video.findViewById(R.id.button_media_play);
        assertEquals(R.drawable.ic_pause_white_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        long gone = mServer.findNode("gone.mp4").id;
        mServer.deleteNode(gone);
        // gone.mp4 is deleted on the server without a refetch, so the local node still exists and
        // the error text comes from the server's not-found code.
        TextView error = openVideo(gone).findViewById(R.id.view_error_message);
        String deleted = mApp.getString(SdsResponseCode.SERVER_FILE_NOT_FOUND.getTextResId());
        waitFor(() -> deleted.equals(error.getText().toString()));
    }

    /**
     * Returns column 2 of the Downloads row for mToneId, in PROJECTION_ALL order, or 0 when there
     * is no row.
     */
    private int downloadStatus() {
        try (Cursor row = mApp.getContentResolver().query(SdsProviderContract.Downloads.buildUri(mToneId),
                SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null)) {
            return row.moveToFirst() ? row.getInt(2) : 0;
        }
    }

    private void fetchNodes() {
        // A recursive fetch from node id 0 stores every node of alice's tree in the local
        // provider.
        TestSupport.handle(NodeFetchService.class, new Intent(mApp, NodeFetchService.class)
                .setAction(NodeFetchService.ACTION_FETCH_CHILDREN)
                .putExtra(NodeFetchService.EXTRA_NODE_ID, 0L).putExtra(NodeFetchService.EXTRA_RECURSIVE, true));
    }

    /** Opens the player screen as the folder screen does for a tap on the track mToneId. */
    private AudioPlayerActivity startPlayer() {
        return Robolectric.buildActivity(AudioPlayerActivity.class, new Intent(mApp, AudioPlayerActivity.class)
                .putExtra(AudioPlayerActivity.EXTRA_PARENT_ID, mRoomId)
                .putExtra(AudioPlayerActivity.EXTRA_NODE_ID, mToneId)).setup().get();
    }

    /**
     * Waits for a start titled tone, so it is only valid while mToneId is tone.mp3.
     */
    private AudioPlayerActivity openPlayer() throws Exception {
        AudioPlayerActivity activity = startPlayer();
        awaitEvent(PlayerService.EVENT_START, "tone");
        return activity;
    }

    private VideoPlayerActivity openVideo(long nodeId) {
        return Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(mApp, VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.VIDEO_NODE, nodeId)).setup().get();
    }

    /**
     * Takes alternating keys and values. Each value must be a String or a JsonObject or the cast
     * fails, and an odd count throws at i + 1.
     */
    private static JsonObject json(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], value instanceof JsonObject ? (JsonObject) value : new JsonPrimitive((String) value));
        }
        return o;
    }

    /** A touch moving by dx (a tap when dx is 0), as the mini-player's swipe listener sees it. */
    private static void touch(View view, float dx) {
        // All three events share one timestamp and y = 1; only x moves from 0 to dx.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 1, 0));
        if (dx != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, dx, 1, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, dx, 1, 0));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private View notificationView() {
        // Inflates notification 4's remote view into a FrameLayout so its buttons can be clicked;
        // it fails if that notification is absent.
        return notifications().getNotification(4).contentView.apply(mApp, new FrameLayout(mApp));
    }

    /**
     * Hands the intents the app started to the player service (as the system would) and runs the
     * main looper until the condition holds.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 30 s of real time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                // bindService is recorded here too, as an intent without action
                if (intent.getAction() != null && intent.getComponent().getClassName().equals(PlayerService.class.getName())) {
                    mService.onStartCommand(intent, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Real sleep gives background download and playback threads time to progress between
            // looper runs.
            Thread.sleep(10);
        }
    }

    /** Waits for the service's next broadcast with this action (and title, unless null). */
    private Intent awaitEvent(String action, String title) throws InterruptedException {
        // A one-element array lets the lambda hand out the match.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
            // When an event matches, mSeen is still incremented before the loop ends, so the next
            // await starts just after it; events skipped on the way are not seen again.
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
