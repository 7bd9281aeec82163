/*
 * Checks, by driving the app, how achievements reach the game service and the shared
 * AchievementHandler singleton: sign-in loads the unlocked ones, starting and resetting a game add
 * steps, both endings and node achievements unlock or step theirs, and the run of consecutive
 * playing days is counted. service reads the states back from the service, and loadedAsUnlocked
 * reloads the handler's local copy before asking it. Every test begins by clearing the handler,
 * because the singleton outlives a test.
 */
package pl.com.valrerio.ashley;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import pl.com.valrerio.ashley.achievements.AchievementHandler;
import pl.com.valrerio.ashley.achievements.AchievementHandler.AchievementEventType;
import pl.com.valrerio.ashley.achievements.AchievementHandler.AchievementType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AchievementsTest extends AppTestBase {

    /**
     * Compared with the getState values that service returns.
     */
    private static final int UNLOCKED = 0;
    private static final int STEPPED = 1;

    /**
     * The same instance the app uses, so the test sees what the activity's code loaded.
     */
    private final AchievementHandler handler = AchievementHandler.getInstance();

    @Before
    public void forgetEarlierLoads() {
        handler.clear();
    }

    /**
     * What the game service holds for the player signed in on the current activity.
     */
    private Map<String, Integer> service() {
        // states is filled inside the callback and returned right after setResultCallback, so it
        // holds results only if the callback runs during that call; otherwise the map comes back
        // empty.
        final Map<String, Integer> states = new HashMap<>();
        Games.Achievements.load(activity.getApiClient(), true).setResultCallback(
                new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(Achievements.LoadAchievementsResult result) {
                        AchievementBuffer buffer = result.getAchievements();
                        for (int i = 0; i < buffer.getCount(); i++) {
                            // A repeated id overwrites the earlier entry.
                            states.put(buffer.get(i).getAchievementId(), buffer.get(i).getState());
                        }
                    }
                });
        return states;
    }

    private boolean loadedAsUnlocked(String id) {
        // The reload makes isUnlocked reflect the service now rather than an older local copy.
        handler.loadAchievements();
        return handler.isUnlocked(id);
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Seeds the last play day and day count, then launches the app so that sign-in updates them.
     * It replaces controller and activity, and returns the stored count, or -1 if the key is
     * missing.
     */
    private int playingDaysAfterSignIn(int lastPlayDay, int playingDays) {
        saveUserName("Neo");
        preferences().edit().putInt(app.getString(R.string.key_last_play_day), lastPlayDay)
                .putInt(app.getString(R.string.key_number_of_playing_days), playingDays).apply();
        controller = launch();
        activity = controller.get();
        return preferences().getInt(app.getString(R.string.key_number_of_playing_days), -1);
    }

    /**
     * Ashley's last two lines, then the given end.
     */
    private void playToEnd(int end) throws Exception {
        // Node 4 with two lines and no wait, whose action leads to end (-2 won, -1 lost); there
        // are no earlier messages.
        storeGame("task_writing_on", "{\"nr\":4,\"text\":\"A door!\\nI'm out.\",\"action\":{\"next\":" + end + "}}", 0);
        openAshley();
        waitUntil("the end", endDialogShown());
    }

    private static int today() {
        // Day of the year runs from 1 to 365, or 366 in a leap year.
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    @Test
    public void signInLoadsUnlockedAchievements() {
        saveUserName("Neo");
        controller = launch();
        activity = controller.get();
        // Right after the won dialog, the local copy is expected to still be locked; the restart
        // below signs in again, and that sign-in must reload it from the service.
        activity.showEndGameDialog("task_game_won");
        assertFalse(handler.isUnlocked(AchievementType.ZBAWCA));

        controller.pause().stop().restart().start();
        assertTrue(handler.isUnlocked(AchievementType.ZBAWCA));
    }

    @Test
    public void newGameAndResetGameAddSteps() throws Exception {
        openAshley();
        waitUntil("the first line", messageCount(1));
        // Starting the conversation is expected to have stepped the achievement.
        assertEquals(Integer.valueOf(STEPPED), service().get(AchievementType.CIERPLIWY_PRZEWODNIK));

        controller.pause().stop().destroy();
        saveUserName("Neo");
        controller = launch();
        activity = controller.get();
        // Only the state is compared, and it stays STEPPED, so this shows that the reset reached
        // the service rather than how many steps there are.
        activity.resetGame();
        assertEquals(Integer.valueOf(STEPPED), service().get(AchievementType.CIERPLIWY_PRZEWODNIK));
    }

    @Test
    public void wonGameUnlocksSaviour() throws Exception {
        playToEnd(-2);
        assertTrue(loadedAsUnlocked(AchievementType.ZBAWCA));
    }

    @Test
    public void lostGameAddsStepsToTwoAchievements() throws Exception {
        playToEnd(-1);
        Map<String, Integer> service = service();
        assertEquals(Integer.valueOf(STEPPED), service.get(AchievementType.PROWADZIL_SLEPY_KULAWEGO));
        assertEquals(Integer.valueOf(STEPPED), service.get(AchievementType.SERYJNY_MORDERCA));
        // A lost game must leave the won achievement without any entry on the service.
        assertNull(service.get(AchievementType.ZBAWCA));
    }

    @Test
    public void nodeAchievementUnlocksOnItsFirstLine() {
        // Node 1 has two lines; when the conversation opens, only the first has been shown, yet
        // the node's achievement must already be unlocked.
        storeGame("task_writing_on", "{\"nr\":1,\"text\":\"I'm Ashley.\\nI'm lost.\",\"achievement\":\""
                + AchievementType.PROWADZIL_SLEPY_KULAWEGO + "\"}", 0);
        openAshley();
        assertEquals(1, messages().size());
        assertTrue(loadedAsUnlocked(AchievementType.PROWADZIL_SLEPY_KULAWEGO));
    }

    @Test
    public void seventhConsecutiveDayUnlocksGuardianAngel() {
        // Yesterday with six days counted: this sign-in makes the seventh.
        playingDaysAfterSignIn(today() - 1, 6);
        assertTrue(loadedAsUnlocked(AchievementType.ANIOL_STROZ));
    }

    @Test
    public void onlyConsecutiveDaysCount() {
        // Yesterday with 2 gives 3; the same day leaves 2; two days ago gives 2; the day 364 after
        // today, seen as the end of last year, gives 3.
        assertEquals(3, playingDaysAfterSignIn(today() - 1, 2));
        assertEquals(2, playingDaysAfterSignIn(today(), 2));
        assertEquals(2, playingDaysAfterSignIn(today() - 2, 2));
        // from day 365 to day 1 the difference is 1 - 365
        assertEquals(3, playingDaysAfterSignIn(today() + 364, 2));
        // Each sign-in stores today as the last play day.
        assertEquals(today(), preferences().getInt(app.getString(R.string.key_last_play_day), -1));
        // The count never reaches seven here, so the seven-day achievement must stay absent.
        assertFalse(service().containsKey(AchievementType.ANIOL_STROZ));
    }

    @Test
    public void handlerReachesServiceOnlyWhenSignedIn() {
        // the stand-in refuses calls without a signed-in client
        AchievementHandler signedOut = new AchievementHandler();
        signedOut.handleAchievementEvent(AchievementEventType.GAME_OVER_WIN);
        signedOut.unlockNodeAchievement(AchievementType.ZBAWCA);

        saveUserName("Neo");
        controller = launch();
        activity = controller.get();
        AchievementHandler.Achievement guide = handler.getAchievements().get(AchievementType.CIERPLIWY_PRZEWODNIK);
        // guide is not incremental, so this increment is expected to reach nothing and the service
        // stays empty.
        handler.incrementAchievement(guide, 1);
        assertTrue(service().isEmpty());
        guide.incremental = true;
        handler.incrementAchievement(guide, 1);
        // The Achievement object is held by the singleton, so the flag is put back for later
        // tests.
        guide.incremental = false;
        assertEquals(Integer.valueOf(STEPPED), service().get(AchievementType.CIERPLIWY_PRZEWODNIK));
    }

    @Test
    public void clearForgetsLocalCopiesAndShowOpensServiceScreen() {
        playingDaysAfterSignIn(today() - 1, 6);
        assertTrue(loadedAsUnlocked(AchievementType.ANIOL_STROZ));
        // clear drops only the local copy; the service still reports the achievement as unlocked.
        handler.clear();
        assertFalse(handler.isUnlocked(AchievementType.ANIOL_STROZ));
        assertEquals(UNLOCKED, (int) service().get(AchievementType.ANIOL_STROZ));

        handler.showAchievements(activity);
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // filterEquals compares action, data, type, class and categories, not extras.
        assertEquals(101, shown.requestCode);
        assertTrue(shown.intent.filterEquals(Games.Achievements.getAchievementsIntent(activity.getApiClient())));
    }
}
