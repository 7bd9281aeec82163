/*
 * Stand-in for Google Play Games' AchievementBuffer: the achievements a load returned.
 */
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer {

    private final List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }

    /**
     * Clears the shared list, so other buffers from that result empty too.
     */
    public void release() {
        achievements.clear();
    }
}
