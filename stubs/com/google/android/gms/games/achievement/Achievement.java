/*
 * Stand-in for Google Play Games' Achievement: an id and its state, 0 when unlocked and 1 when it
 * has only been incremented.
 */
package com.google.android.gms.games.achievement;

/**
 * The real Achievement is an interface with many more getters.
 */
public class Achievement {

    private final String achievementId;
    private final int state;

    Achievement(String achievementId, int state) {
        this.achievementId = achievementId;
        this.state = state;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public int getState() {
        return state;
    }
}
