/*
 * Hosts the game's main screen. onCreate requests storage and wake permissions, builds the contact
 * list from a string array, and shows either the user name screen or the chat screen. When opened
 * from a notification, it can also show that contact's conversation. Results from SettingsActivity
 * can reset the game or restart this activity. Pause and resume write a foreground flag to shared
 * preferences and forward the change to the PlotHandler fragment once a game has started. A
 * successful Games sign-in hands the client to AchievementHandler, loads achievements and updates
 * the count of consecutive play days.
 */
package pl.com.valrerio.ashley.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.WindowManager;

import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.Calendar;

import pl.com.valrerio.ashley.AppUtils;
import pl.com.valrerio.ashley.FileLog;
import pl.com.valrerio.ashley.OnFragmentInteraction;
import pl.com.valrerio.ashley.R;
import pl.com.valrerio.ashley.SharedPreferencesConstants;
import pl.com.valrerio.ashley.achievements.AchievementHandler;
import pl.com.valrerio.ashley.db.DBHelper;
import pl.com.valrerio.ashley.fragment.ChatFragment;
import pl.com.valrerio.ashley.fragment.ConversationFragment;
import pl.com.valrerio.ashley.fragment.PlotHandler;
import pl.com.valrerio.ashley.fragment.ResetProgressDialogFragment;
import pl.com.valrerio.ashley.fragment.UserNameFragment;
import pl.com.valrerio.ashley.model.Contact;
import pl.com.valrerio.ashley.model.ContactGroup;
import pl.com.valrerio.ashley.service.ServiceConstants;

public class MainActivity extends BaseGameActivity implements OnFragmentInteraction
{
    /**
     * A one millisecond post defers the restart to a later turn of the message loop, so it does
     * not run inside the current callback.
     */
    private static final long RECREATE_DELAY_MS = 1;

    /**
     * Shared preferences key. SettingsActivity writes it too, so the flag stays true while the
     * settings screen is in front.
     */
    public static final String ACTIVITY_IN_FOREGROUND = "isInForeground";

    private static final int SETTINGS_ACTIVITY_RESULT = 1;

    private ContactGroup contactList;

    /**
     * Kept so the same dialog can be dismissed later by hideProgressDialog or replaced by
     * showProgressDialog.
     */
    private ResetProgressDialogFragment resetDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("MainActivity", "onCreate");
        enableDebugLog(true);
        super.onCreate(savedInstanceState);
        // If any one of the three permissions is missing, all three are requested together.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) !=
                        PackageManager.PERMISSION_GRANTED))
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK}, 111);
        }
        FileLog.appendLog("Application start");
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            // Only logs the extra; the conversation itself is opened further down.
            Log.d("INTENT", String.valueOf(getIntent().getExtras().get(AppUtils.FORWARD_FROM_NOTIFICATION_TO_CONVERSATION)));
        }
        // Set only here, so each new instance rebuilds its contact list.
        if (contactList == null)
        {
            initContactListFromStringResources();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SharedPreferences sharedPreferences = getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        // Opening the activity resets the stored unread message count to 0.
        sharedPreferences.edit().putInt(SharedPreferencesConstants.UNREAD_MESSAGES, 0).apply();
        AppUtils.setFontSize(this);
        setContentView(R.layout.activity_main);
        // Defaults to false when the key is absent, so a first run shows the user name screen.
        boolean login = getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(getString(R.string.key_user_name_exist), false);
        if (!login)
        {
            showFragment(UserNameFragment.newInstance(), R.id.main_activity_container, UserNameFragment.FRAGMENT_TAG, false);
        }
        else
        {
            // After a recreation the fragment manager restores the earlier fragments itself. The
            // screens are added only on a fresh start, so they are not stacked twice.
            if (savedInstanceState == null)
            {
                showFragment(ChatFragment.newInstance(), R.id.main_activity_container, ChatFragment.FRAGMENT_TAG, false);
                if (getIntent().getExtras() != null)
                {
                    String contactName = getIntent().getExtras().getString(AppUtils.FORWARD_FROM_NOTIFICATION_TO_CONVERSATION);
                    for (Contact contact : contactList.getContactList())
                    {
                        // The extra has spaces replaced by underscores and both sides are
                        // lowercased before comparing, so an extra "Some Name" matches a contact
                        // named "some_name". A missing extra is compared with null and matches no
                        // contact.
                        if (contact.getName().toLowerCase().equals(contactName != null ? contactName.replace(" ", "_")
                                .toLowerCase() : null))
                        {
                            // As on the contact list, its plot handler is registered first. Added
                            // to the back stack so Back returns to ChatFragment.
                            addPlotHandler(PlotHandler.newInstance(contact));
                            showFragment(ConversationFragment.newInstance(contact), R.id.main_activity_container,
                                    ConversationFragment.FRAGMENT_TAG, true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Requires the chat_contacts array to have at least five entries, because index 4 is read for
     * every name.
     */
    private void initContactListFromStringResources()
    {
        String[] contactsName = getResources().getStringArray(R.array.chat_contacts);
        contactList = new ContactGroup();
        for (String name : contactsName)
        {
            // The entry at index 4 gets the profile drawable and true. Entries 0 to 2 get the
            // unknown picture and false, and any other entry uses the two-argument constructor. A
            // name equal to the one at index 4 is caught by this first test, wherever it appears
            // in the array.
            if (name.equals(contactsName[4]))
            {
                contactList.addContact(new Contact(name, R.drawable.profile_ashley, true));
            }
            else if (name.equals(contactsName[0]))
            {
                contactList.addContact(new Contact(name, R.drawable.unknown_contact, false));
            }
            else if (name.equals(contactsName[1]))
            {
                contactList.addContact(new Contact(name, R.drawable.unknown_contact, false));
            }
            else if (name.equals(contactsName[2]))
            {
                contactList.addContact(new Contact(name, R.drawable.unknown_contact, false));
            }
            else
            {
                contactList.addContact(new Contact(name, R.drawable.unknown_contact));
            }
        }
    }

    @Override
    public void showFragment(Fragment fragment, int container, String tag, boolean addToBackStack)
    {
        // Always checks the main container, whatever container is passed in.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
        // Showing a fragment of the same class as the one already shown does nothing. For example,
        // opening the chat screen again from the chat screen leaves the back stack unchanged.
        if (f != null && fragment.getClass().equals(f.getClass()))
        {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (addToBackStack)
        {
            ft.addToBackStack(null);
        }
        // Custom animations apply only to operations added after this call, so this must come
        // before replace.
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in,
                android.R.anim.fade_out);
        ft.replace(container, fragment, tag);
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings request is handled. Other request codes, such as 101 from the
        // achievements screen, go only to the superclass.
        switch (requestCode)
        {
            case SETTINGS_ACTIVITY_RESULT:
                switch (resultCode)
                {
                    // game reset requested from settings
                    case AppUtils.RESET_GAME_CODE:
                        FileLog.appendLog("RESET GAME");
                        // Both delays are measured from now. The back stack is cleared and the
                        // game state reset at 500 ms, and the restart follows at 2000 ms, which
                        // leaves 1.5 s for the reset.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                clearFragmentsBackStack();
                                showProgressDialog();
                                AppUtils.resetGameState(MainActivity.this, contactList.getContactList());
                            }
                        }, 500);
                        Handler recreateActivityHandler = new Handler();
                        recreateActivityHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                recreateActivity(true);
                            }
                        }, 2000);
                        break;
                    case AppUtils.CHANGE_USER_NAME_CODE:
                        recreateActivity(true);
                        break;
                    default:
                        // Any other result from settings, including a cancelled one, recreates the
                        // activity while keeping its saved state.
                        recreateActivity(false);
                }
        }
    }

    private void recreateActivity(final boolean resetState)
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // A true value finishes this instance and starts a new one, so the new onCreate
                // gets a null savedInstanceState and rebuilds its screens. A false value uses
                // recreate, whose saved state brings back the current fragments.
                if (resetState)
                {
                    // The dialog is hidden before finish, while this instance still owns it.
                    hideProgressDialog();
                    finish();
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                else
                {
                    recreate();
                }
            }
        }, RECREATE_DELAY_MS);
    }

    private void clearFragmentsBackStack()
    {
        FragmentManager fm = getSupportFragmentManager();
        // The count is read once because each popBackStack call only schedules one pop. Calling it
        // count times removes every entry that existed at the start.
        int count = fm.getBackStackEntryCount();
        for (int i = 0; i < count; i++)
        {
            fm.popBackStack();
        }
    }

    @Override
    public void showSettings()
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        // This request code is the one onActivityResult checks before it acts on reset or
        // name-change results.
        startActivityForResult(intent, SETTINGS_ACTIVITY_RESULT);
    }

    @Override
    public ContactGroup getContactList()
    {
        return contactList;
    }

    @Override
    public void showEndGameDialog(String endType)
    {
        // The dialog is shown for any endType. Only the won and lost values also report an
        // achievement event, and the event is dropped before sign-in.
        AppUtils.buildAndShowEndGameDialog(this, endType);
        switch (endType)
        {
            case ServiceConstants.TASK_END_GAME_WON:
                AchievementHandler.getInstance().handleAchievementEvent(AchievementHandler.AchievementEventType.GAME_OVER_WIN);
                break;
            case ServiceConstants.TASK_END_GAME_LOST:
                AchievementHandler.getInstance().handleAchievementEvent(AchievementHandler.AchievementEventType.GAME_OVER_DIE);
                break;
        }
    }

    @Override
    public void resetGame()
    {
        // Reports only the new-game achievement event; no local state changes here.
        AchievementHandler.getInstance().handleAchievementEvent(AchievementHandler.AchievementEventType.NEW_GAME);
    }

    @Override
    public void addPlotHandler(PlotHandler plotHandler)
    {
        FragmentManager fm = getSupportFragmentManager();
        // At most one PlotHandler is kept under its tag. A handler passed in while one is
        // registered is dropped.
        PlotHandler plotHandlerFragment = (PlotHandler) fm.findFragmentByTag(PlotHandler.FRAGMENT_TAG);
        if (plotHandlerFragment == null)
        {
            fm.beginTransaction().add(plotHandler, PlotHandler.FRAGMENT_TAG).commit();
        }
    }

    @Override
    protected void onPause()
    {
        Log.d("MainActivity", "onPause");
        super.onPause();
        // Written with apply, so the flag is saved in the background without blocking the pause.
        getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(ACTIVITY_IN_FOREGROUND, false).apply();
        Log.d("FOREGROUND", ACTIVITY_IN_FOREGROUND + " false");
        // The plot is paused only after a game has started.
        if (DBHelper.isGameStarted())
        {
            PlotHandler plotHandlerFragment = (PlotHandler) getSupportFragmentManager().findFragmentByTag(PlotHandler.FRAGMENT_TAG);
            if (plotHandlerFragment != null)
            {
                plotHandlerFragment.onPauseAction();
            }
        }
    }

    @Override
    protected void onResume()
    {
        Log.d("MainActivity", "onResume");
        super.onResume();
        getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(ACTIVITY_IN_FOREGROUND, true).apply();
        Log.d("FOREGROUND", ACTIVITY_IN_FOREGROUND + " true");
        if (DBHelper.isGameStarted())
        {
            // commit only schedules the add, so a handler first added here is not yet found by the
            // lookup below, and its onResumeAction is skipped on this pass.
            addPlotHandler(PlotHandler.newInstance());
            PlotHandler plotHandlerFragment = (PlotHandler) getSupportFragmentManager().findFragmentByTag(PlotHandler.FRAGMENT_TAG);
            if (plotHandlerFragment != null)
            {
                plotHandlerFragment.onResumeAction();
            }
        }
    }

    protected void showProgressDialog()
    {
        // Dismisses any earlier dialog first, so at most one reset dialog is tracked.
        if (resetDialogFragment != null)
        {
            resetDialogFragment.dismiss();
        }
        resetDialogFragment = ResetProgressDialogFragment.newInstance();
        resetDialogFragment.show(getSupportFragmentManager(), "ResetProgressDialogFragment");
    }

    protected void hideProgressDialog()
    {
        // Safe to call when no dialog has been shown, since it does nothing while
        // resetDialogFragment is null.
        if (resetDialogFragment != null)
        {
            resetDialogFragment.dismiss();
        }
    }

    /**
     * Counts consecutive play days using the day of the year. The default of 366 keeps a first run
     * from counting, except on 1 or 2 January, which it takes for the day after a year's end.
     * Going from day 365 or 366 to day 1 gives -364 or -365 and counts. A gap or a same-day run
     * leaves the count unchanged. Once the count reaches 7 it stops being stored, and the event
     * fires on each later consecutive day.
     */
    private void checkHowManyDaysPlayerPlay()
    {
        SharedPreferences sharedPreferences = getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        Calendar calendar = Calendar.getInstance();
        // Read with the key's default of 366, as described above.
        int lastPlayDay = getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getInt(getString(R.string.key_last_play_day), 366);
        int today = calendar.get(Calendar.DAY_OF_YEAR);
        int differenceInDays = today - lastPlayDay;
        Log.e("lastPlayDay: ", Integer.toString(lastPlayDay));
        Log.e("today; ", Integer.toString(today));
        Log.e("differenceInDays", Integer.toString(differenceInDays));
        Log.e("playingDays", Integer.toString(getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES,
                Context.MODE_PRIVATE).getInt(getString(R.string.key_number_of_playing_days), 0)));
        // Today is stored before the comparison, so the next call measures from this one. A second
        // call on the same day gives a difference of 0 and counts nothing.
        sharedPreferences.edit().putInt(getString(R.string.key_last_play_day), today).apply();
        switch (differenceInDays)
        {
            case 1:
            // consecutive days across the turn of the year, after a common or a leap year
            case 1 - 365:
            case 1 - 366:
                int numberOfPlayingDays = getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                        .getInt(getString(R.string.key_number_of_playing_days), 0);
                numberOfPlayingDays = numberOfPlayingDays + 1;
                Log.e("numberOfPlayingDays", Integer.toString(numberOfPlayingDays));
                // For example, a stored count of 6 and a play on the next day gives 7. The event
                // fires and 6 stays stored, so the next consecutive day again reaches 7.
                if (numberOfPlayingDays >= 7)
                {
                    AchievementHandler.getInstance().handleAchievementEvent(AchievementHandler.AchievementEventType.SEVEN_DAYS_PLAYED);
                }
                else
                {
                    sharedPreferences.edit().putInt(getString(R.string.key_number_of_playing_days), numberOfPlayingDays).apply();
                }
                break;
        }
    }

    @Override
    public void onSignInFailed()
    {
        Log.e(getClass().getSimpleName(), "onSignInFailed");
    }

    @Override
    public void onSignInSucceeded()
    {
        Log.d(getClass().getSimpleName(), "onSignInSucceeded");
        // The client must be set before loadAchievements, which uses it, and before the day check,
        // which can fire an achievement event.
        AchievementHandler.getInstance().setGoogleApiClient(getApiClient());
        AchievementHandler.getInstance().loadAchievements();
        // Runs only on a successful sign-in, so days on which sign-in fails are not counted.
        checkHowManyDaysPlayerPlay();
    }

    @Override
    protected void onDestroy()
    {
        Log.d("MainActivity", "onDestroy");
        Fragment plotHandlerFragment = getSupportFragmentManager().findFragmentByTag(PlotHandler.FRAGMENT_TAG);
        // The instanceof test keeps the cast from failing if another fragment type holds the tag.
        if (plotHandlerFragment != null && plotHandlerFragment instanceof PlotHandler)
        {
            ((PlotHandler) plotHandlerFragment).exit();
            // commitAllowingStateLoss is used because the state may already be saved by the time
            // onDestroy runs, and a plain commit would then throw.
            getSupportFragmentManager().beginTransaction().remove(plotHandlerFragment).commitAllowingStateLoss();
        }
        super.onDestroy();
    }

}
