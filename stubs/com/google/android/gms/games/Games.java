/*
 * Stand-in for Google Play Games' Games entry point, with the achievements service only.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;

public final class Games {

    /**
     * A concrete shared instance; in Play Games this is an interface.
     */
    public static final Achievements Achievements = new Achievements();

    private Games() {
    }
}
