/*
 * Builds the players that need no screen. The one factory makes a RadioServicePlayer and binds it
 * to its service before returning it, so the caller can go straight to setVideoURI.
 */
package fi.lanrovia.hbx.mediaplayer.util;

import android.content.Context;

import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer;

/**
 * Creates the players that are not tied to a video screen.
 */
public final class PlayerHelper {

    /**
     * Only static factories; the class is never instantiated.
     */
    private PlayerHelper() {
    }

    /**
     * The radio player: its stream plays in LanroviaMediaPlayerService, so it goes on in the
     * background with the service's notification. setVideoURI alone starts playback.
     */
    public static LanroviaMediaPlayer createRadioPlayer(Context context) {
        LanroviaMediaPlayer player = new RadioServicePlayer();
        player.initMediaPlayer(context);
        return player;
    }
}
