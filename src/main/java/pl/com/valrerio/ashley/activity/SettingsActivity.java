/*
 * Shows ProfileSettingsFragment full screen with the action bar hidden, using the font size
 * setting that MainActivity also applies. It writes the foreground flag that MainActivity uses, so
 * the flag stays true while settings are open. The activity being left pauses before the new one
 * resumes, so the last write is true. On return, MainActivity sets the flag back to true when it
 * resumes, and it handles the result of the settings screen.
 */
package pl.com.valrerio.ashley.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import pl.com.valrerio.ashley.AppUtils;
import pl.com.valrerio.ashley.SharedPreferencesConstants;
import pl.com.valrerio.ashley.fragment.ProfileSettingsFragment;

public class SettingsActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AppUtils.setFontSize(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }
        // The platform fragment manager is used because replace here takes a platform Fragment,
        // unlike the support fragments in MainActivity.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, ProfileSettingsFragment.newInstance(),
                        ProfileSettingsFragment.FRAGMENT_TAG).commit();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The same key is written as in MainActivity, so both activities share one foreground
        // flag.
        getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(MainActivity
                .ACTIVITY_IN_FOREGROUND, false).apply();
        Log.d("FOREGROUND", MainActivity.ACTIVITY_IN_FOREGROUND + " false");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(MainActivity
                .ACTIVITY_IN_FOREGROUND, true).apply();
        Log.d("FOREGROUND", MainActivity.ACTIVITY_IN_FOREGROUND + " true");
    }

}
