package eu.symevia.sds.client.media;

import com.google.android.exoplayer.ExoPlayer;

/**
 * The MediaPlayerControl over a MyPlayer's engine, which PlayerService, the screens and
 * MediaController drive.
 */
public class PlayerControl extends com.google.android.exoplayer.util.PlayerControl {

    public PlayerControl(ExoPlayer player) {
        super(player);
    }
}
