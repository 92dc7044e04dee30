/*
 * Builds the ExoPlayer renderers for one media URI and hands them to a MyPlayer. When no data
 * source was given, buildRenderers makes one. IS_CACHED and DO_NOT_CACHE get a
 * DefaultUriDataSource, and any other nodeId gets an OkUriDataSource, which writes a fully read
 * file to the cache under that id. One ExtractorSampleSource reads the chosen source and feeds the
 * video, audio and text renderers. The player then receives the renderer array together with the
 * TrafficControl.
 */
package eu.symevia.sds.client.media;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import eu.symevia.sds.client.SdsConstants;

/**
 * Builds the renderers for media that can be read using an extractor.
 */
public class ExtractorRendererBuilder {

    /**
     * Segment size in bytes for the allocator; times BUFFER_SEGMENT_COUNT it gives the sample
     * source's buffer target, 64 KiB × 256 = 16,777,216 bytes (16 MiB).
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;
    /**
     * file is already in the cache and does not have to be stored again
     */
    public static final long IS_CACHED = -1;
    /**
     * file is read to display image cache should not be used for saving
     */
    public static final long DO_NOT_CACHE = -2;


    private final Context context;
    private final String userAgent;
    private final Uri uri;
    /**
     * Caller-supplied source, or null; when null, buildRenderers creates one and stores it here,
     * so a later call reuses it.
     */
    private DataSource source = null;
    private long nodeId;
    private SdsConstants.FileType type;

    /**
     * @param userAgent A User-Agent string to pass to {@link DefaultUriDataSource} if the media is
     *                  not stored in the cache.
     * @param uri       The {@link Uri} of the media.
     */

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri, DataSource source, long nodeId, SdsConstants.FileType type) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        this.source = source;
        this.nodeId = nodeId;
        this.type = type;
    }


    public void buildRenderers(MyPlayer player) {
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

        Handler mainHandler = player.getMainHandler();
        Log.d("RendererBuilder", "nodeId " + nodeId);
        // Only a source created below reports its transfers to this listener; a caller-supplied
        // source does not, though the player still receives the meter.
        TrafficControl bitrateMeter = new TrafficControl(mainHandler, null);

        if (source == null) {
            // Both markers mean nothing should be written, so the plain source with the caller's
            // user agent is used. Any other id uses OkUriDataSource, which copies a complete read
            // into the cache under that id and builds its own user agent from the package name.
            if (nodeId == IS_CACHED || nodeId == DO_NOT_CACHE) {
                source = new DefaultUriDataSource(context, bitrateMeter, userAgent);
            } else {
                source = new OkUriDataSource(context, bitrateMeter, getUserAgent(context, context.getPackageName()), nodeId);
            }

        }

        ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                uri, source, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, mainHandler,
                player, 0);

        // For AUDIO files slot 0 stays null; otherwise the renderer gets a 5000 ms allowed joining
        // time and a dropped-frame count of 50 before the player is told.
        MediaCodecVideoTrackRenderer videoRenderer = type == SdsConstants.FileType.AUDIO ? null : new MediaCodecVideoTrackRenderer(context,
                sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                mainHandler, player, 50);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                MediaCodecSelector.DEFAULT, null, true, mainHandler, player,
                AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        // Subtitle output is delivered on the main handler's looper.
        TrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player, mainHandler.getLooper());


        // slots: 0 video, 1 audio, 2 text
        TrackRenderer[] renderers = new TrackRenderer[4];
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        renderers[2] = textRenderer;

        player.onRenderers(renderers, bitrateMeter);
    }

    public void cancel() {
    }

    /**
     * Result has the form name/version (Linux;Android release) ExoPlayerLib/1.5.8; when the
     * package can't be found the version part becomes "?".
     */
    private String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") " + "ExoPlayerLib/1.5.8";
    }

}
