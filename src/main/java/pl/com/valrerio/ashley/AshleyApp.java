/*
 * Application subclass that keeps the application Context in a static field, initializes DBHelper
 * and registers itself for the lifecycle callbacks of every activity. The inBackground flag,
 * shared by those callbacks, decides when BackgroundMusicService is told to start or stop. A
 * resume while marked background asks ForegroundCheckTask and starts the music if the app is in
 * the foreground. A pause with the screen off stops it, and a stop while marked foreground checks
 * again and stops it once the app has left the foreground. Each check blocks the callback until
 * get() returns the task's result.
 */
package pl.com.valrerio.ashley;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.ExecutionException;

import pl.com.valrerio.ashley.activity.MainActivity;
import pl.com.valrerio.ashley.db.DBHelper;
import pl.com.valrerio.ashley.service.BackgroundMusicService;

public class AshleyApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate; getContext returns null before then.
     */
    private static Context context;
    private boolean inBackground;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Until an activity is resumed the app is not in front, so the first resume starts the music.
        inBackground = true;
        DBHelper.init(getApplicationContext());
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (inBackground) {
            try {
                // get() makes the main thread wait for the background check. An interrupted or
                // failed check leaves inBackground true, so the next resume tries again.
                boolean foreground = new ForegroundCheckTask().execute(getApplicationContext()).get();
                if (foreground) {
                    getMyActivityNotification("", false);
                    Log.d("AshleyApp", "application is in foreground");
                    inBackground = false;
                } else {
                    Log.d("AshleyApp", "application is in background");
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            if (!inBackground) {
                final Intent musicIntent = new Intent(this, BackgroundMusicService.class);
                musicIntent.setAction(BackgroundMusicService.START_MUSIC);
                startService(musicIntent);
            }
        }
    }

    /**
     * Builds a notification titled with the app name and the given text that opens MainActivity
     * when tapped; enableSound adds the default notification sound.
     */
    private Notification getMyActivityNotification(String text, boolean enableSound) {
        CharSequence title = getText(R.string.app_name);
        Notification notif;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (enableSound) {
            notif = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.ic_ashley_notification)
                    .setSound(soundUri)
                    .setContentIntent(contentIntent).getNotification();
        } else {
            notif = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.ic_ashley_notification)
                    .setContentIntent(contentIntent).getNotification();
        }

        return notif;
    }

    /**
     * Uses isInteractive on API 20 and up and isScreenOn below that. Only a pause with the screen
     * off stops the music and marks the app as background; a pause with the screen on, such as a
     * switch between activities, leaves the music playing.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        boolean isScreenOn;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= 20) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }

        if (!isScreenOn) {
            final Intent musicIntent = new Intent(this, BackgroundMusicService.class);
            musicIntent.setAction(BackgroundMusicService.STOP_MUSIC);
            startService(musicIntent);
            inBackground = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Acts only while marked foreground. If the check still reports foreground nothing
        // changes; otherwise the music stops and the flag is set, so the next resume starts it
        // again.
        if (!inBackground) {
            try {
                boolean foreground = new ForegroundCheckTask().execute(getApplicationContext()).get();
                if (foreground) {
                    Log.d("AshleyApp", "application is in foreground");
                } else {
                    Log.d("AshleyApp", "application is in background");
                    inBackground = true;
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            if (inBackground) {
                final Intent musicIntent = new Intent(this, BackgroundMusicService.class);
                musicIntent.setAction(BackgroundMusicService.STOP_MUSIC);
                startService(musicIntent);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
