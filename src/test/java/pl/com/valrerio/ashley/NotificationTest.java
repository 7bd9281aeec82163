/*
 * Checks the notifications for lines that arrive while the app is away: what they show, what their
 * tap opens, and when none may be posted. Notifications are read from Robolectric's shadow of the
 * system NotificationManager, and waitUntil polls the Callable from notificationPosted until one
 * appears. Two tests send NotificationReceiver's or AlarmReceiver's broadcast directly instead of
 * running the game.
 */
package pl.com.valrerio.ashley;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.Callable;

import pl.com.valrerio.ashley.activity.MainActivity;
import pl.com.valrerio.ashley.fragment.ConversationFragment;
import pl.com.valrerio.ashley.fragment.PlotHandler;
import pl.com.valrerio.ashley.service.NotificationReceiver;
import pl.com.valrerio.ashley.service.ServiceConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTestBase {

    /**
     * A stored node whose text is two lines; the tests expect the first while the app is in front
     * and the second either as a notification or, with notifications off, as a second message.
     */
    private static final String LAST_TWO_LINES = "{\"nr\":4,\"text\":\"A door!\\nI'm out.\",\"action\":{\"next\":-2}}";

    /**
     * Looks the shadow up on every call, so counts include anything posted since the last call.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Callable<Boolean> notificationPosted() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications().size() > 0;
            }
        };
    }

    /**
     * Ashley says her first line with the app in front, then the app goes to the background.
     */
    private void leaveAppAfterFirstLine() {
        // With node 4 stored, opening Ashley shows its first line; pause and stop then put
        // MainActivity in the background before the second line comes.
        storeGame("task_writing_on", LAST_TWO_LINES, 0);
        openAshley();
        controller.pause().stop();
    }

    @Test
    public void lineWhileAwayPostsNotificationThatOpensConversation() throws Exception {
        leaveAppAfterFirstLine();
        waitUntil("a notification", notificationPosted());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Ashley", notification.extras.getString(Notification.EXTRA_TITLE));
        // The title is the sender, and the text is only the line said while away, not the whole
        // node text.
        assertEquals("I'm out.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // getSavedIntent unwraps the Intent the PendingIntent would fire on a tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // by the tap, the phone has ended the app's process
        controller.destroy();
        // Clearing the static instance leaves the activity built from the tap with no PlotHandler
        // from the old one.
        PlotHandler.instance = null;
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        idle();
        assertTrue(shown(opened) instanceof ConversationFragment);
        // The tap must open the conversation as a single back-stack entry holding both lines of
        // node 4.
        assertEquals(1, opened.getSupportFragmentManager().getBackStackEntryCount());
        RecyclerView lines = (RecyclerView) opened.findViewById(R.id.fragment_conversation_recycler_view);
        assertEquals(2, lines.getAdapter().getItemCount());
    }

    @Test
    public void eachNotificationOpensItsOwnSender() {
        // Two broadcasts from different senders must give two separate notifications, each tap
        // intent carrying its own sender under FORWARD_FROM_NOTIFICATION_TO_CONVERSATION, equal to
        // that notification's title.
        for (String sender : new String[]{"Ashley", "Tom"}) {
            app.sendBroadcast(new Intent(ServiceConstants.NOTIFICATION_ACTION).setClass(app, NotificationReceiver.class)
                    .putExtra(ServiceConstants.NOTIFICATION_SENDER_NAME, sender)
                    .putExtra(ServiceConstants.NOTIFICATION_MESSAGE, "Hi"));
        }
        idle();
        assertEquals(2, notifications().size());
        for (Notification notification : notifications().getAllNotifications()) {
            assertEquals(notification.extras.getString(Notification.EXTRA_TITLE), shadowOf(notification.contentIntent)
                    .getSavedIntent().getStringExtra(AppUtils.FORWARD_FROM_NOTIFICATION_TO_CONVERSATION));
        }
    }

    @Test
    public void noNotificationWhenSwitchedOff() throws Exception {
        // The switch is read from the default SharedPreferences under key_pref_notifications.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_pref_notifications), false).apply();
        leaveAppAfterFirstLine();
        waitUntil("the second line", messageCount(2));
        // Waiting for the second line and then idling lets any pending post run before zero is
        // asserted.
        idle();
        assertEquals(0, notifications().size());
    }

    @Test
    public void noNotificationWhileInFront() throws Exception {
        // No pause this time, so the second line arrives with MainActivity in front.
        storeGame("task_writing_on", LAST_TWO_LINES, 0);
        openAshley();
        waitUntil("the second line", messageCount(2));
        idle();
        assertEquals(0, notifications().size());
    }

    @Test
    public void alarmReceiverLogsItsTestValue() {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("TEST_VAL", 123.1));
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AlarmReceiver");
        // The double extra is logged as Java prints it, and a broadcast without the extra logs
        // 1.0, so 1.0 is the fallback.
        assertEquals("onReceive. TEST_VAL=123.1", logs.get(0).msg);
        assertEquals("onReceive. TEST_VAL=1.0", logs.get(1).msg);
    }
}
