/*
 * Started service that loops the app soundtrack. An intent with START_MUSIC starts playback if the
 * audio preference, which defaults to on, allows it. STOP_MUSIC stops and releases the player and
 * then stops the service. The player is created in onCreate and created again on demand once a
 * stop has released it, and onDestroy releases whatever remains; binding is not offered.
 */
package pl.com.valrerio.ashley.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import pl.com.valrerio.ashley.R;
import pl.com.valrerio.ashley.SharedPreferencesConstants;

public class BackgroundMusicService extends Service {

    /**
     * Compared against the intent's action in onStartCommand.
     */
    public static final String START_MUSIC = "start_music";
    public static final String STOP_MUSIC = "stop_music";
    private MediaPlayer audioPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        initAudioPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("music", "onStartCommand");

        // The system may pass a null intent when it restarts a sticky service; here that ends the
        // call with START_NOT_STICKY.
        if (intent == null) {
            Log.d("music", "intent is null");
            return START_NOT_STICKY;
        }

        if (intent.getExtras() == null) {
            Log.d("music", "extras are null");

        }
        if (intent != null) {
            if (intent.getAction().equals(START_MUSIC)) {
                startAudioPlayer();
            } else if (intent.getAction().equals(STOP_MUSIC)) {
                stopAudioPlayer();
                stopSelf();
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    public void startAudioPlayer() {
        Log.d("music", "startAudioPlayer");
        SharedPreferences sp = getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, MODE_PRIVATE);
        // A missing audio preference counts as enabled.
        if (sp.getBoolean(getString(R.string.key_pref_audio), true)) {
            // After stopAudioPlayer released the player, the field is null, so a new player is
            // created and started here.
            if (audioPlayer == null) {
                initAudioPlayer();
                audioPlayer.start();
            } else if (!audioPlayer.isPlaying()) {
                audioPlayer.start();

            }
        }
    }

    public void stopAudioPlayer() {
        // The player is released only while it is playing. A player that was created but never
        // started is kept until onDestroy.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    private void initAudioPlayer() {
        audioPlayer = MediaPlayer.create(this, R.raw.ashley_soundtrack);
        // Looping keeps the soundtrack repeating until the player is stopped.
        audioPlayer.setLooping(true);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        // Returning null means clients cannot bind to this service.
        return null;
    }


    @Override
    public void onDestroy() {
        Log.d("MusicService", "onDestroy");
        super.onDestroy();
        stopAudioPlayer();
        // A player that was never started is released here.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }
}
