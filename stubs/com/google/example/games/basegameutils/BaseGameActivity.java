/*
 * Stand-in for Google Play Games' BaseGameActivity (sign-in helper). The sign-in service is not
 * rebuilt: a local player is signed in each time the activity starts.
 */
package com.google.example.games.basegameutils;

import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Sign-in always succeeds at once here, whereas the real helper connects asynchronously and can
 * call onSignInFailed.
 */
public abstract class BaseGameActivity extends FragmentActivity {

    private GoogleApiClient apiClient;
    private boolean debugLog;

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    protected void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (apiClient == null) {
            apiClient = new GoogleApiClient();
        }
        if (debugLog) {
            Log.d("BaseGameActivity", "local player signed in");
        }
        onSignInSucceeded();
    }
}
