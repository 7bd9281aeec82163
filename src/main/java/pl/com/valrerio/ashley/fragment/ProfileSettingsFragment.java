/*
 * A settings screen built from an XML preference resource. onCreate connects three preference
 * clicks: one opens the system display settings, one opens a dialog to reset the game, and one
 * opens a dialog to change the user name. While the fragment is resumed it listens for preference
 * changes: a font size change is applied by recreating the activity, and the audio switch turns
 * background music on or off.
 */
package pl.com.valrerio.ashley.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import pl.com.valrerio.ashley.AppUtils;
import pl.com.valrerio.ashley.R;
import pl.com.valrerio.ashley.SharedPreferencesConstants;
import pl.com.valrerio.ashley.service.BackgroundMusicService;

public class ProfileSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String FRAGMENT_TAG = "ProfileSettingsFragment";

    public static ProfileSettingsFragment newInstance() {
        return new ProfileSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The click handlers below look these preferences up, so the resource must be loaded
        // first.
        addPreferencesFromResource(R.xml.settings);

        Preference preference = findPreference(getString(R.string.key_settings_launch));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS);
                startActivity(intent);
                // Returning true marks the click as handled.
                return true;
            }
        });

        preference = findPreference(getString(R.string.key_settings_reset_game_state));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.buildAndShowResetGameStateDialog(getActivity());

                return true;
            }
        });

        preference = findPreference(getString(R.string.key_change_username));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppUtils.buildAndShowChangeNameDialog(getActivity());

                return true;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys react; any other change is ignored.
        if(key.equals(getString(R.string.key_shared_preference_font_size))) {
            // set new font size
            AppUtils.setFontSize(getActivity());
            // apply
            getActivity().recreate();
        } else if(key.equals(getString(R.string.key_pref_audio))) {
            // check if music is on or off
            if (sharedPreferences.getBoolean(key, false)) {
                // The new value is copied into MAIN_SHARED_PREFERENCES under the same key, and the
                // music service is sent START_MUSIC; the else branch stores false and sends
                // STOP_MUSIC.
                SharedPreferences preferences = getActivity().getSharedPreferences(
                        SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                preferences.edit().putBoolean(key, true).apply();
                Intent intent = new Intent(getActivity(), BackgroundMusicService.class);
                intent.setAction(BackgroundMusicService.START_MUSIC);
                // startService delivers the action to BackgroundMusicService and starts the
                // service if it is not already running.
                getActivity().startService(intent);
            } else {
                SharedPreferences preferences = getActivity().getSharedPreferences(
                        SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                preferences.edit().putBoolean(key, false).apply();
                Intent intent = new Intent(getActivity(), BackgroundMusicService.class);
                intent.setAction(BackgroundMusicService.STOP_MUSIC);
                getActivity().startService(intent);
            }
        }
    }

    // preference changes monitoring
    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered here and removed in onPause, so changes are handled only
        // while this screen is in the foreground.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }
}
