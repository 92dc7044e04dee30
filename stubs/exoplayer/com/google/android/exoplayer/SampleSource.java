// Stand-in for ExoPlayer 1.x (r1.5.8), written for this app: it plays no sound and draws no video.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    /**
     * Stand-in hook, called by the player on its loading thread: reads the medium from its start
     * to its end and returns the number of bytes read. Stops early when the thread is interrupted.
     */
    long load() throws IOException;
}
