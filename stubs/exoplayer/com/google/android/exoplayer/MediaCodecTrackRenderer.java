// Stand-in for ExoPlayer 1.x (r1.5.8), written for this app: it plays no sound and draws no video.
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /** The stand-in never calls its listeners. */
    public interface EventListener {
    }

    public static class DecoderInitializationException extends Exception {

        /** Null when no decoder was found. */
        public final String decoderName;
        public final boolean secureDecoderRequired;

        public DecoderInitializationException(String decoderName, boolean secureDecoderRequired, Throwable cause) {
            super("Decoder init failed: " + decoderName, cause);
            this.decoderName = decoderName;
            this.secureDecoderRequired = secureDecoderRequired;
        }
    }

    MediaCodecTrackRenderer(SampleSource source) {
        super(source);
    }
}
