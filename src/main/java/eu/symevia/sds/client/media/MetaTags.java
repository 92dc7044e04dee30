package eu.symevia.sds.client.media;

/**
 * used to store meta information from audio and video files
 */

public class MetaTags {
    public String title;
    public String artist;
    public String album;
    /**
     * Raw bytes of the embedded picture; null when none is set.
     */
    public byte[] picture;
    public boolean hasAudio;
    public boolean hasVideo;
}
