/*
 * Turns a notification broadcast into a system notification for a chat sender. onReceive reads the
 * message, sender and id from the extras and builds an intent that opens MainActivity with the
 * sender name attached. It wraps that intent in a PendingIntent and posts the notification, unless
 * notifications are turned off in the default shared preferences. Posts use the sender name as tag
 * together with the id, so a later post with the same sender and id replaces the earlier
 * notification.
 */
package pl.com.valrerio.ashley.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import pl.com.valrerio.ashley.AppUtils;
import pl.com.valrerio.ashley.R;
import pl.com.valrerio.ashley.activity.MainActivity;

public class NotificationReceiver extends BroadcastReceiver {

    public static final int NOTIFICATION_ID = 5250;
    /**
     * Added to the sender's hash to form the request code; with 0 the code is just that hash.
     */
    private static final int NOTIFICATION_CODE = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(ServiceConstants.NOTIFICATION_ACTION)) {
            // Notification arrived. Grab the message
            String message = intent.getExtras().getString(ServiceConstants.NOTIFICATION_MESSAGE);
            String sender = intent.getExtras().getString(ServiceConstants.NOTIFICATION_SENDER_NAME);
            int notificationId = intent.getExtras().getInt(AppUtils.NOTIFICATION_ID);
            //set intent
            Intent openAshleyIntent = new Intent(context, MainActivity.class);
            // Carries the sender name so MainActivity can open that sender's conversation.
            openAshleyIntent.putExtra(AppUtils.FORWARD_FROM_NOTIFICATION_TO_CONVERSATION, sender);
            // The app's old screens end, and their plot handler with them, so only the opened
            // MainActivity plays the plot.
            openAshleyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A request code per sender gives each sender's notification its own PendingIntent,
            // so tapping an older one opens its own sender.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                    NOTIFICATION_CODE + String.valueOf(sender).hashCode(), openAshleyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);


            // setting notification
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Uses the default notification sound, and auto-cancel removes the notification once
            // it is tapped.
            NotificationCompat.Builder myBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(sender)
                    .setContentText(message)
                    .setSound(alarmSound)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true);

            //notification manager
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);


            // Reads the default preferences file, not the MAIN_SHARED_PREFERENCES file that the
            // music service reads.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing notifications preference counts as enabled.
            boolean notification = sp.getBoolean(context.getString(R.string
                    .key_pref_notifications), true);

            if (notification) {
                notificationManager.notify(sender, notificationId, myBuilder.build());
                Log.d("NOTIFICATION", myBuilder.mContentText.toString());
            }
        }
    }

    private int getNotificationIcon(){
        // From Lollipop on, the dedicated notification icon is used; older versions get the
        // launcher-style icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.ic_ashley_notification : R.mipmap.ic_ashley;
    }
}
