/*
 * Plays the conversation through the UI, either from the plot's first node or from a state seeded
 * with storeGame. The tests check the status line, the typing delay through the stored wake-up
 * time, the choice buttons, both end dialogs, the noise image, the unread counter, and resuming
 * after a restart or a log-out. Timers run on real threads, so most waits are real-time waitUntil
 * calls; the noise test and the gaps between choices move only the looper clock.
 */
package pl.com.valrerio.ashley;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import pl.com.valrerio.ashley.db.DBHelper;
import pl.com.valrerio.ashley.fragment.ConversationFragment;
import pl.com.valrerio.ashley.fragment.PlotHandler;
import pl.com.valrerio.ashley.model.Choice;
import pl.com.valrerio.ashley.model.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationTest extends AppTestBase {

    private static float weight(View view) {
        // Used to tell whether the third choice is shown: weight 1 while there are three choices,
        // 0 with two.
        return ((LinearLayout.LayoutParams) view.getLayoutParams()).weight;
    }

    /**
     * The wake-up time was stored between before and after, the delay from then.
     */
    private static void assertTypingDelay(long delay, long before, long after) {
        // The wake-up is an absolute currentTimeMillis, so bounding it by before and after allows
        // for launch time. With before 1000, after 1200 and delay 1300, it must lie between 2300
        // and 2500.
        long wakeUp = DBHelper.getWakeUpTime();
        assertTrue(wakeUp >= before + delay && wakeUp <= after + delay);
    }

    private static long wakeUpIn() {
        // Positive while the wake-up is still ahead; a null wake-up fails when it is unboxed.
        return DBHelper.getWakeUpTime() - System.currentTimeMillis();
    }

    @Test
    public void tapOnAshleyOpensConversationAndLinesFollowTypingDelay() throws Exception {
        long before = System.currentTimeMillis();
        openAshley();
        long after = System.currentTimeMillis();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PlotHandler"));
        assertTrue(shown(activity) instanceof ConversationFragment);
        assertEquals(app.getString(R.string.writing), status());
        // "Hi?" takes 1000 ms plus 100 ms a character
        assertTypingDelay(1300, before, after);

        waitUntil("first line", messageCount(1));
        // Row 0 is the oldest line.
        View row = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Hi?", ((TextView) row.findViewById(R.id.message_text)).getText().toString());
        assertEquals("Ashley", ((TextView) row.findViewById(R.id.message_author)).getText().toString());
    }

    @Test
    public void choicesShowAsButtonsAndReplyPlaysChosenNode() throws Exception {
        openAshley();
        waitUntil("three choices", choicesShown());
        assertEquals(app.getString(R.string.online), status());
        assertEquals("Wrong number.", ((TextView) activity.findViewById(R.id.choice_button_3)).getText().toString());
        assertEquals(1f, weight(activity.findViewById(R.id.choice_buttons_third_option)), 0f);

        choose(R.id.choice_button_1);
        // Index 2, after the contact's two lines that came before the choices.
        Message reply = messages().get(2);
        assertEquals("A friend.", reply.getText());
        assertEquals("Neo", reply.getAuthorName());
        assertFalse(reply.isContactSaid());
        assertEquals(View.GONE, activity.findViewById(R.id.choice_buttons_layout).getVisibility());

        waitUntil("two choices", choicesShown());
        assertEquals("I'm Ashley.", messages().get(3).getText());
        assertEquals("Look around.", ((TextView) activity.findViewById(R.id.choice_button_1)).getText().toString());
        assertEquals(0f, weight(activity.findViewById(R.id.choice_buttons_third_option)), 0f);
    }

    @Test
    public void logOutWaitsForWakeUpAndWonGameShowsEndDialog() throws Exception {
        // Node 2 waits one minute and then leads to node 4.
        storeGame("task_writing_on", "{\"nr\":2,\"text\":\"Wait...\",\"action\":{\"time\":1,\"next\":4}}", 0);
        openAshley();
        assertEquals(app.getString(R.string.offline), status());
        // More than 55000 of the 60000 ms left, which allows for the time the launch took.
        assertTrue(wakeUpIn() > 55000);

        // the minute has passed when the app comes back
        DBHelper.saveWakeUpTimeDelayMs(-1000);
        // Pausing and resuming makes the app read the wake-up time again.
        controller.pause().resume();
        idle();
        assertEquals(app.getString(R.string.writing), status());
        waitUntil("the won end", endDialogShown());
        // The last line of node 4, whose next of -2 is the won end.
        assertEquals("I'm out.", messages().get(messages().size() - 1).getText());
        assertEquals(app.getString(R.string.contact_plot_end), status());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_end_game_won_dialog),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button must open a VIEW intent for the app's own store page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=pl.com.valrerio.ashley", store.getDataString());
    }

    @Test
    public void lostGameShowsEndedStatusAndLostDialog() throws Exception {
        openAshley();
        waitUntil("three choices", choicesShown());
        choose(R.id.choice_button_3);
        waitUntil("the lost end", endDialogShown());
        // Index 3: two lines, the reply, then the line of the losing branch.
        assertEquals("Oh. Bye.", messages().get(3).getText());
        assertEquals(app.getString(R.string.contact_plot_end), status());
        assertEquals(app.getString(R.string.message_end_game_lost_dialog), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void noiseFlickersAfterTwentyToThirtyFiveSecondsAndHides() {
        // the phone's clock moves on while the screens change, so the delay counts from before the tap
        long start = SystemClock.uptimeMillis();
        openAshley();
        ImageView noise = (ImageView) activity.findViewById(R.id.noise_image_view);
        // Steps of 100 ms of looper time, for at most 37 s, until the noise image gets a drawable.
        while (noise.getDrawable() == null && SystemClock.uptimeMillis() - start < 37000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        long delay = SystemClock.uptimeMillis() - start;
        assertTrue(delay >= 20000 && delay < 37000);
        // Two seconds on, the noise must be hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, noise.getVisibility());
    }

    @Test
    public void linesArrivingWhileScrolledUpAreCounted() throws Exception {
        // Twenty filler lines plus node 4's two lines, 22 in all.
        storeGame("task_writing_on", "{\"nr\":4,\"text\":\"A door!\\nI'm out.\",\"action\":{\"next\":-2}}", 20);
        openAshley();
        // A scroll far past the top leaves the list at its first row, so new lines arrive out of
        // view.
        list().scrollBy(0, -100000);
        idle();
        final TextView counter = (TextView) activity.findViewById(R.id.contact_new_message_counter);
        // the line is in the list before its screen update is posted: wait for the update
        waitUntil("the counter", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return counter.length() > 0;
            }
        });
        assertEquals(22, messages().size());
        // The counter shows one unread line in brackets.
        assertEquals("(1)", counter.getText().toString());
    }

    @Test
    public void conversationResumesAfterRestart() throws Exception {
        openAshley();
        waitUntil("three choices", choicesShown());
        controller.pause().stop().destroy();

        openAshley();
        // The two lines said before the choices are restored.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choice_buttons_layout).getVisibility());
        // The stored choices show on the buttons again without any waiting.
        assertEquals("A friend.", ((TextView) activity.findViewById(R.id.choice_button_1)).getText().toString());
        choose(R.id.choice_button_1);
        waitUntil("the chosen node", messageCount(4));
        assertEquals("I'm Ashley.", messages().get(3).getText());
    }

    @Test
    public void ellipsisAddsASecondToTypingDelay() throws Exception {
        storeGame("task_writing_on", "{\"nr\":2,\"text\":\"Go\\nHm...\",\"action\":{\"next\":-2}}", 0);
        long before = System.currentTimeMillis();
        openAshley();
        long after = System.currentTimeMillis();
        // "Hm..." takes 1000 ms, 500 ms for its characters and 1000 ms for the ellipsis
        assertTypingDelay(2500, before, after);
    }

    @Test
    public void choiceOfUnknownNodeAddsReplyAndPlaysNothing() throws Exception {
        // Seeded in the choice state with one earlier line and two choices whose target nodes are
        // not in the plot.
        storeGame("task_choice", "{\"nr\":0,\"text\":\"Hi?\"}", 1);
        List<Choice> choices = new Gson().fromJson("[{\"text\":\"Yes\",\"next\":99},{\"text\":\"No\",\"next\":98}]",
                new TypeToken<List<Choice>>() {
                }.getType());
        DBHelper.saveCurrentChoices(choices);
        openAshley();
        choose(R.id.choice_button_1);
        assertEquals("Yes", messages().get(1).getText());
        // The choices are cleared, while the state stays task_choice.
        assertNull(DBHelper.getCurrentChoices());
        assertEquals("task_choice", DBHelper.getCurrentState());
        Thread.sleep(1500);
        idle();
        // 1.5 s later there is still only the earlier line and the reply, so no timer added a
        // line.
        assertEquals(2, messages().size());
    }

    @Test
    public void loggedOutContactResumesOnlyOnceWakeUpHasPassed() throws Exception {
        String node = "{\"nr\":4,\"text\":\"A door!\\nI'm out.\",\"action\":{\"next\":-2}}";
        storeGame("task_log_out", node, 1);
        // The contact is logged out with its wake-up one minute ahead.
        DBHelper.saveWakeUpTimeDelayMs(60000);
        openAshley();
        assertEquals(app.getString(R.string.offline), status());
        assertTrue(wakeUpIn() > 55000);
        controller.pause().stop().destroy();

        storeGame("task_log_out", node, 1);
        // This time the wake-up passed a second ago.
        DBHelper.saveWakeUpTimeDelayMs(-1000);
        openAshley();
        assertEquals(app.getString(R.string.writing), status());
        // Once the app has used the wake-up, it is no longer stored.
        assertNull(DBHelper.getWakeUpTime());
        waitUntil("the line after the wake-up", messageCount(2));
        // Index 1 is node 4's first line, right after the one filler line.
        assertEquals("A door!", messages().get(1).getText());
    }

    @Test
    public void resumeReschedulesOnlyAPendingTimer() throws Exception {
        storeGame("task_choice", "{\"nr\":0,\"text\":\"Hi?\"}", 1);
        // A wake-up already in the past while choices wait; the resume must not start a timer for
        // it.
        DBHelper.saveWakeUpTimeDelayMs(-1000);
        openAshley();
        controller.pause().resume();
        Thread.sleep(1500);
        idle();
        // no timer ran: the choices still wait for the player
        assertEquals(1, messages().size());

        controller.pause().stop().destroy();
        storeGame("task_log_out", "{\"nr\":4,\"text\":\"A door!\"}", 1);
        DBHelper.saveWakeUpTimeDelayMs(60000);
        openAshley();
        // The log-out timer is only rescheduled: the contact stays offline with the rest of the
        // minute to wait.
        controller.pause().resume();
        // still offline, with the rest of the minute to wait
        assertEquals(app.getString(R.string.offline), status());
        assertTrue(wakeUpIn() > 55000);
    }
}
