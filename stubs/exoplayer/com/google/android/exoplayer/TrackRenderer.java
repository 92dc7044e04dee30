// Stand-in for ExoPlayer 1.x (r1.5.8), written for this app: it plays no sound and draws no video.
package com.google.android.exoplayer;

/**
 * A renderer; here it only names the source the player reads when prepared.
 */
public abstract class TrackRenderer {

    final SampleSource mSource;

    protected TrackRenderer(SampleSource source) {
        mSource = source;
    }
}
