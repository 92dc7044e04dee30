// Stand-in for ExoPlayer 1.x (r1.5.8), written for this app: it plays no sound and draws no video.
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {

    /** The URI of the open source, or null. */
    String getUri();
}
