/*
 * Stand-in for Google Play Games' achievements service. The game service is not rebuilt: each
 * client's unlocked and incremented achievements are kept in memory, and load returns them.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Achievements {

    private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.example.games.SHOW_ACHIEVEMENTS";
    private static final int STATE_UNLOCKED = 0;
    private static final int STATE_REVEALED = 1;

    private final Map<GoogleApiClient, Map<String, Integer>> players = new WeakHashMap<>();

    public interface LoadAchievementsResult {
        AchievementBuffer getAchievements();
    }

    /**
     * forceReload is ignored; the states are copied into a new list at call time, so later unlocks
     * do not show in this result.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final List<Achievement> loaded = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : states(client).entrySet()) {
            loaded.add(new Achievement(entry.getKey(), entry.getValue()));
        }
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public AchievementBuffer getAchievements() {
                return new AchievementBuffer(loaded);
            }
        });
    }

    public void unlock(GoogleApiClient client, String id) {
        states(client).put(id, STATE_UNLOCKED);
    }

    /**
     * Returns nothing here, whereas Play Games returns a PendingResult for the unlock.
     */
    public void unlockImmediate(GoogleApiClient client, String id) {
        unlock(client, id);
    }

    /**
     * The stand-in knows no step totals, so an increment reveals the achievement and never
     * unlocks it.
     */
    public void increment(GoogleApiClient client, String id, int numSteps) {
        if (!states(client).containsKey(id)) {
            states(client).put(id, STATE_REVEALED);
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    private Map<String, Integer> states(GoogleApiClient client) {
        if (client == null) {
            throw new IllegalStateException("No signed-in client");
        }
        Map<String, Integer> states = players.get(client);
        if (states == null) {
            states = new LinkedHashMap<>();
            players.put(client, states);
        }
        return states;
    }
}
