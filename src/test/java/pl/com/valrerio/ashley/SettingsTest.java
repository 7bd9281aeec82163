/*
 * Exercises SettingsActivity as MainActivity opens it for a result, and BackgroundMusicService,
 * under Robolectric. openSettings captures the intent MainActivity starts, builds SettingsActivity
 * from it and keeps the fragment tagged ProfileSettingsFragment; click, dialog and press act on
 * its preferences and dialogs, and returnToMain passes the settings' result code back under the
 * same request. The @Before hook gives Robolectric's MediaPlayer a playable source and collects
 * every player made. runInService delivers the service intent the app last started, after
 * setProcessImportance has set how the process ranks.
 */
package pl.com.valrerio.ashley;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.valrerio.ashley.activity.MainActivity;
import pl.com.valrerio.ashley.activity.SettingsActivity;
import pl.com.valrerio.ashley.db.DBHelper;
import pl.com.valrerio.ashley.fragment.ProfileSettingsFragment;
import pl.com.valrerio.ashley.service.BackgroundMusicService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * Every MediaPlayer made during a test, oldest first, so players.get(size - 1) is the latest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Kept so that returnToMain can hand the result back under the same request.
     */
    private Intent settingsRequest;
    private SettingsActivity settings;
    private ProfileSettingsFragment preferences;

    @Before
    public void phoneCanPlaySound() {
        // Every source reports a 1000 ms duration and no preparation delay, so players can prepare
        // and play at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
    }

    /**
     * Opens the settings from the contact list's settings button.
     */
    private ActivityController<SettingsActivity> openSettings() {
        saveUserName("Neo");
        controller = launch();
        activity = controller.get();
        activity.findViewById(R.id.settings_image_button).performClick();
        // Robolectric records the start instead of running it, so SettingsActivity is built from
        // the captured intent.
        settingsRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<SettingsActivity> settingsController =
                Robolectric.buildActivity(SettingsActivity.class, settingsRequest).setup();
        showSettings(settingsController.get());
        // Services started during launch are dropped, so getNextStartedService later returns only
        // what settings start.
        shadowOf(app).clearStartedServices();
        return settingsController;
    }

    private void showSettings(SettingsActivity activity) {
        settings = activity;
        // The preference screen is a framework fragment, so it is found through getFragmentManager
        // and not the support manager.
        preferences = (ProfileSettingsFragment) settings.getFragmentManager().findFragmentByTag("ProfileSettingsFragment");
    }

    private Preference preference(int key) {
        return preferences.findPreference(app.getString(key));
    }

    private void click(int key) {
        // Calls the listener directly rather than clicking a list row, then idles.
        preference(key).getOnPreferenceClickListener().onPreferenceClick(preference(key));
        idle();
    }

    private void returnToMain() {
        shadowOf(activity).receiveResult(settingsRequest, shadowOf(settings).getResultCode(), null);
        // idleFor moves the main looper 10 ms ahead, so tasks delayed up to then also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private void runInService(ServiceController<BackgroundMusicService> service) {
        Intent sent = shadowOf(app).getNextStartedService();
        // Fails unless the last started service is BackgroundMusicService; startCommand then hands
        // it that intent with flags 0 and start id 1.
        assertEquals(BackgroundMusicService.class.getName(), sent.getComponent().getClassName());
        service.withIntent(sent).startCommand(0, 1);
    }

    private void setProcessImportance(int importance) {
        // The fake process list holds one entry named after the package, so a check of the app's
        // importance through ActivityManager sees the given value.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "pl.com.valrerio.ashley";
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void fontSizeIsStoredAndScreenRecreatedAtItsScale() {
        ActivityController<SettingsActivity> settingsController = openSettings();
        ((ListPreference) preference(R.string.key_shared_preference_font_size)).setValue("4");
        idle();
        assertTrue(settingsController.get() != settings);
        showSettings(settingsController.get());

        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.key_shared_preference_font_size), null));
        assertEquals(1.3f, app.getResources().getConfiguration().fontScale, 0.001f);
        assertEquals(1.3f, settings.getResources().getConfiguration().fontScale, 0.001f);
    }

    /**
     * Worked values: no stored size gives 1.0, "0" gives 0.7 on the next launch, and "4" gives 1.3
     * in the test above.
     */
    @Test
    public void fontScaleFollowsStoredSizeWithNormalAsDefault() {
        saveUserName("Neo");
        assertEquals(1.0f, launch().get().getResources().getConfiguration().fontScale, 0.001f);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_shared_preference_font_size), "0").apply();
        assertEquals(0.7f, launch().get().getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void audioSwitchStopsAndStartsMusic() {
        openSettings();
        ((SwitchPreference) preference(R.string.key_pref_audio)).setChecked(false);
        idle();
        // Switching off starts the service with STOP_MUSIC and stores false in the
        // shared_preferences file, not the default preferences; switching on sends START_MUSIC and
        // stores true. The opposite getBoolean defaults make each check fail if the key is
        // missing.
        assertEquals(BackgroundMusicService.STOP_MUSIC, shadowOf(app).getNextStartedService().getAction());
        assertFalse(app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.key_pref_audio), true));

        ((SwitchPreference) preference(R.string.key_pref_audio)).setChecked(true);
        idle();
        assertEquals(BackgroundMusicService.START_MUSIC, shadowOf(app).getNextStartedService().getAction());
        assertTrue(app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.key_pref_audio), false));
    }

    @Test
    public void notificationsSwitchIsStoredForTheReceiver() {
        openSettings();
        ((SwitchPreference) preference(R.string.key_pref_notifications)).setChecked(false);
        // Unlike the audio switch, this value lands in the default SharedPreferences, the same
        // place noNotificationWhenSwitchedOff writes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.key_pref_notifications), true));
    }

    @Test
    public void displaySettingsLinkOpensSystemSettings() {
        openSettings();
        click(R.string.key_settings_launch);
        // The link must launch the system display settings.
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void changeNameSavesNameAndRestartsMain() throws Exception {
        openSettings();
        click(R.string.key_change_username);
        EditText name = (EditText) dialog().findViewById(R.id.name_edit_text);
        // The dialog opens filled with the stored name.
        assertEquals("Neo", name.getText().toString());
        name.setText("Al");
        press(DialogInterface.BUTTON_POSITIVE);
        // Two letters fail here as on the name screen: a toast, and settings stay open.
        assertEquals(app.getString(R.string.toast_name_error_message), lastToast());
        assertFalse(settings.isFinishing());

        click(R.string.key_change_username);
        ((EditText) dialog().findViewById(R.id.name_edit_text)).setText("Trinity");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        // A valid name finishes settings with CHANGE_USER_NAME_CODE; on that result MainActivity
        // finishes and starts itself again.
        assertEquals(AppUtils.CHANGE_USER_NAME_CODE, shadowOf(settings).getResultCode());
        returnToMain();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the restarted app answers under the new name
        controller.pause().stop().destroy();
        // Stores a choice node and saves its choices as current before the relaunch; after
        // choice_button_1 the message at index 2, past the node's two lines, must carry the new
        // name.
        storeGame("task_choice", "{\"nr\":0,\"text\":\"Hi?\\nWho's there?\",\"textIndex\":2,"
                + "\"action\":{\"choices\":[{\"text\":\"A friend.\",\"next\":1},{\"text\":\"Bye.\",\"next\":5}]}}", 2);
        DBHelper.saveCurrentChoices(DBHelper.getCurrentNode().getAction().getChoices());
        controller = launch();
        activity = controller.get();
        tapRow((RecyclerView) activity.findViewById(R.id.fragment_chat_recycler_view), 4);
        choose(R.id.choice_button_1);
        assertEquals("Trinity", messages().get(2).getAuthorName());
    }

    @Test
    public void resetGameClearsProgressAndRestartsFresh() throws Exception {
        storeGame("task_choice", "{\"nr\":1,\"text\":\"I'm lost.\"}", 3);
        // message_counter is set to 7 so that the reset can be seen bringing it to 0.
        app.getSharedPreferences("ashley_shared_preferences", Context.MODE_PRIVATE).edit()
                .putInt("message_counter", 7).apply();
        openSettings();
        click(R.string.key_settings_reset_game_state);
        // Negative leaves settings open; only positive returns RESET_GAME_CODE.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(settings.isFinishing());
        click(R.string.key_settings_reset_game_state);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppUtils.RESET_GAME_CODE, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());

        returnToMain();
        // After 600 ms the reset dialog is showing, and the game's progress and current contact
        // are already gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ResetProgressDialogFragment"));
        assertFalse(DBHelper.isGameStarted());
        assertNull(DBHelper.getCurrentContact());
        // Two more seconds complete the reset: the counter reads 0, where the default of -1 would
        // show if the key had been removed instead of written; MainActivity then finishes and
        // starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, app.getSharedPreferences("ashley_shared_preferences", Context.MODE_PRIVATE)
                .getInt("message_counter", -1));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        controller.pause().stop().destroy();
        // The fresh game opens with its first line, Hi?.
        openAshley();
        waitUntil("the first line", messageCount(1));
        assertEquals("Hi?", messages().get(0).getText());
    }

    @Test
    public void musicPlaysInFrontAndStopsInBackground() {
        saveUserName("Neo");
        controller = launch();
        ServiceController<BackgroundMusicService> service = Robolectric.buildService(BackgroundMusicService.class).create();
        // The first command, with the app launched, must make the newest player play in a loop.
        runInService(service);
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        // Cached importance plus a stopped activity make the next command end the player and stop
        // the service.
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        controller.pause().stop();
        runInService(service);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Back in front, the next command must play again on the newest player, since the old one
        // has ended.
        setProcessImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        controller.restart().resume();
        runInService(service);
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void musicServicePlaysOnlyWhileAudioIsOn() {
        BackgroundMusicService service = Robolectric.buildService(BackgroundMusicService.class).create().get();
        MediaPlayer player = players.get(0);
        // A null intent is accepted, and the service asks not to be restarted if it is killed.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        // a stop before any start keeps the player ready
        service.onStartCommand(new Intent(BackgroundMusicService.STOP_MUSIC), 0, 2);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());

        // With audio off in shared_preferences, START_MUSIC must not start playback.
        app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.key_pref_audio), false).apply();
        service.onStartCommand(new Intent(BackgroundMusicService.START_MUSIC), 0, 3);
        assertFalse(player.isPlaying());
    }
}
