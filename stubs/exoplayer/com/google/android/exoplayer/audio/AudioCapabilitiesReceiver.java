// Stand-in for ExoPlayer 1.x (r1.5.8), written for this app: it plays no sound and draws no video.
package com.google.android.exoplayer.audio;

import android.content.Context;

/**
 * Registers nothing: the capabilities never change, so the listener is never called.
 */
public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context mContext;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        mContext = context;
    }

    public AudioCapabilities register() {
        return AudioCapabilities.getCapabilities(mContext);
    }

    public void unregister() {
    }
}
