package com.mivorio.canto.de.passaros.sibite.aa;

import android.content.Context;

/**
 * Player settings the screens read in onStart.
 */
public class PodcastPreferences {
    /**
     * There is no setting to choose another player: every screen gets STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
