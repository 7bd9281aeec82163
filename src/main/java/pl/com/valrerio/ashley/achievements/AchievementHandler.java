/*
 * Keeps one shared table of the game's five achievements, keyed by Games achievement ID, and turns
 * game events into Games achievements API calls. setGoogleApiClient must be called before
 * loadAchievements, showAchievements or incrementAchievement. handleAchievementEvent and
 * unlockNodeAchievement do nothing until a client is set. loadAchievements fetches server states
 * asynchronously, copies them into AchievementData and passes them to onAchievementLoaded, which
 * updates the local unlocked flags. clear resets those local flags to their defaults.
 */
package pl.com.valrerio.ashley.achievements;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.HashMap;

public class AchievementHandler implements AchievementsListener
{
    /**
     * Created lazily by getInstance and shared by every caller of it, so the client and the flags
     * outlive any single MainActivity instance.
     */
    private static AchievementHandler achievementHandler = null;

    /**
     * Holds one entry per AchievementType constant, filled in the constructor. Looking up any
     * other ID returns null.
     */
    private final HashMap<String, Achievement> achievements = new HashMap<>();

    private GoogleApiClient googleApiClient;

    public static AchievementHandler getInstance()
    {
        if (achievementHandler == null)
        {
            achievementHandler = new AchievementHandler();
        }
        return achievementHandler;
    }

    public AchievementHandler()
    {
        achievements.put(AchievementType.PROWADZIL_SLEPY_KULAWEGO, new Achievement(
                AchievementType.PROWADZIL_SLEPY_KULAWEGO, false));
        achievements.put(AchievementType.SERYJNY_MORDERCA, new Achievement(AchievementType.SERYJNY_MORDERCA, false));
        achievements.put(AchievementType.CIERPLIWY_PRZEWODNIK, new Achievement(
                AchievementType.CIERPLIWY_PRZEWODNIK, false));
        achievements.put(AchievementType.ANIOL_STROZ, new Achievement(AchievementType.ANIOL_STROZ, false));
        achievements.put(AchievementType.ZBAWCA, new Achievement(AchievementType.ZBAWCA, false));
    }

    @Override
    public void loadAchievements()
    {
        // The second argument forces a fresh load from the server instead of cached data. The
        // callback runs later, after this method has returned.
        Games.Achievements.load(googleApiClient, true).setResultCallback(new ResultCallback<Achievements
                .LoadAchievementsResult>()
        {
            @Override
            public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult)
            {
                AchievementBuffer achievements = loadAchievementsResult.getAchievements();
                // Values are copied into plain objects because the buffer is released right after
                // the loop, and its entries must not be read after that.
                AchievementData[] achievementsData = new AchievementData[achievements.getCount()];
                for (int i = 0; i < achievementsData.length; i++)
                {
                    achievementsData[i] = new AchievementData();
                    achievementsData[i].id = achievements.get(i).getAchievementId();
                    // A state of 0 is recorded as unlocked, and any other state as locked.
                    achievementsData[i].unlocked = achievements.get(i).getState() == 0;
                }
                achievements.release();
                onAchievementLoaded(achievementsData);
            }
        });
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient)
    {
        this.googleApiClient = googleApiClient;
    }

    @Override
    public void onAchievementLoaded(AchievementData[] achievements)
    {
        for (AchievementData data : achievements)
        {
            // Each loaded ID must be one of the five keys put in the constructor; for any other
            // ID, get returns null here.
            this.achievements.get(data.id).unlocked = data.unlocked;
            System.out.println(data.id + " unlocked: " + data.unlocked);
        }
        onUpdateCompleted();
    }

    @Override
    public void incrementAchievement(Achievement achievement, int numSteps)
    {
        // Sends the increment only for achievements flagged as incremental. Any other achievement
        // is ignored without an error.
        if (achievement.incremental)
        {
            Games.Achievements.increment(googleApiClient, achievement.id, numSteps);
        }
    }

    public void onUpdateCompleted()
    {

    }

    public void handleAchievementEvent(byte gameEvent)
    {
        // Without a client from sign-in the event is dropped, not queued for later.
        if (googleApiClient != null)
        {
            // Event codes other than the four AchievementEventType constants match no case and are
            // ignored.
            switch (gameEvent)
            {
                case AchievementEventType.GAME_OVER_WIN:
                    Games.Achievements.unlockImmediate(googleApiClient, AchievementType.ZBAWCA);
                    Log.e("handle achievement ", "GAME_WIN");
                    break;
                case AchievementEventType.GAME_OVER_DIE:
                    // A single loss adds one step to two achievements at once.
                    Games.Achievements.increment(googleApiClient, AchievementType.PROWADZIL_SLEPY_KULAWEGO, 1);
                    Games.Achievements.increment(googleApiClient, AchievementType.SERYJNY_MORDERCA, 1);
                    Log.e("handle achievement ", "GAME_OVER_DIE");
                    break;
                case AchievementEventType.SEVEN_DAYS_PLAYED:
                    Games.Achievements.unlock(googleApiClient, AchievementType.ANIOL_STROZ);
                    Log.e("handle achievement ", "SEVEN_DAYS_PLAYED");
                    break;
                case AchievementEventType.NEW_GAME:
                    Games.Achievements.increment(googleApiClient, AchievementType.CIERPLIWY_PRZEWODNIK, 1);
                    Log.e("handle achievement ", "NEW_GAME");
                    break;
            }
        }
    }

    public void unlockNodeAchievement(String achievementID)
    {
        // Does nothing before sign-in has supplied a client.
        if (googleApiClient != null)
        {
            Games.Achievements.unlock(googleApiClient, achievementID);
            Log.e("handle achievement ", "Unlocked Achievement ID: " + achievementID);
        }
    }

    public void clear()
    {
        // Resets only the local copies; nothing is sent to the server.
        for (Achievement achievement : achievements.values())
        {
            achievement.value = 0;
            achievement.unlocked = false;
        }
    }

    public boolean isUnlocked(String id)
    {
        // Returns the last loaded or default flag. For an ID outside the five keys, get returns
        // null.
        return achievements.get(id).unlocked;
    }

    public HashMap<String, Achievement> getAchievements()
    {
        // Returns the live map, so changes made by the caller change this handler's state.
        return achievements;
    }

    public void showAchievements(Activity activity)
    {
        // Request code 101 has no case in MainActivity.onActivityResult, which only reacts to the
        // settings request code.
        activity.startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient), 101);
    }

    /**
     * Local mirror of one achievement. clear resets value, and onAchievementLoaded sets unlocked
     * from server data.
     */
    public static class Achievement
    {
        public String id;

        public int value = 0;

        public boolean incremental = false;

        public boolean unlocked = false;

        Achievement(String id, boolean incremental)
        {
            this.id = id;
            this.incremental = incremental;
        }
    }

    /**
     * IDs passed straight to the Games API. The same strings are the keys of the achievements map.
     */
    public static class AchievementType
    {
        public static final String PROWADZIL_SLEPY_KULAWEGO = "CgkI8YjktJEfEAIQAQ";

        public static final String SERYJNY_MORDERCA = "CgkI8YjktJEfEAIQAg";

        public static final String CIERPLIWY_PRZEWODNIK = "CgkI8YjktJEfEAIQAw";

        public static final String ANIOL_STROZ = "CgkI8YjktJEfEAIQBA";

        public static final String ZBAWCA = "CgkI8YjktJEfEAIQBQ";
    }

    /**
     * Byte codes that handleAchievementEvent accepts.
     */
    public static class AchievementEventType
    {
        public static final byte GAME_OVER_WIN = 1;

        public static final byte GAME_OVER_DIE = 2;

        public static final byte SEVEN_DAYS_PLAYED = 3;

        public static final byte NEW_GAME = 4;
    }
}
