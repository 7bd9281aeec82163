/*
 * Shared harness for the UI tests. launch builds MainActivity with setup and drains the main
 * looper. saveUserName and storeGame seed the preferences and the database before a launch, so
 * that the app resumes in a chosen state, and openAshley adds a tap on row 4 of the contact list.
 * Lines arrive from timers on real threads, so the Callables here are polled by waitUntil in real
 * time. endProcess runs after every test, stops PlotHandler's static instance and tidies the last
 * toast.
 */
package pl.com.valrerio.ashley;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import pl.com.valrerio.ashley.activity.MainActivity;
import pl.com.valrerio.ashley.custom.NodeDeserializer;
import pl.com.valrerio.ashley.db.DBHelper;
import pl.com.valrerio.ashley.fragment.PlotHandler;
import pl.com.valrerio.ashley.model.Contact;
import pl.com.valrerio.ashley.model.Message;
import pl.com.valrerio.ashley.model.Node;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and drives it as a user would. Robolectric stands for the
 * phone; a new process is one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Node JSON goes through NodeDeserializer, so plot nodes and a test's current node are read in
     * the same way.
     */
    private static final Gson PLOT_GSON = new GsonBuilder().registerTypeAdapter(Node.class, new NodeDeserializer()).create();

    protected final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set by openAshley or by the tests; a later launch replaces both without destroying the
     * earlier activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Starts the app with a saved name and taps Ashley on the contact list.
     */
    protected void openAshley() {
        saveUserName("Neo");
        controller = launch();
        activity = controller.get();
        // Position 4 is taken as the contact's row; tapRow needs that row to be laid out already.
        tapRow((RecyclerView) activity.findViewById(R.id.fragment_chat_recycler_view), 4);
    }

    protected String status() {
        return ((TextView) activity.findViewById(R.id.contact_writing_text_info)).getText().toString();
    }

    protected List<Message> messages() {
        // Reads the live list through the static instance, which is null until a conversation has
        // been opened.
        return PlotHandler.instance.getMessages();
    }

    protected Callable<Boolean> messageCount(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least count, so lines that arrive before the poll still satisfy it.
                return messages().size() >= count;
            }
        };
    }

    protected Callable<Boolean> choicesShown() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.choice_buttons_layout).getVisibility() == View.VISIBLE;
            }
        };
    }

    protected Callable<Boolean> endDialogShown() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only a support AlertDialog matches; ProgressDialog extends the platform
                // AlertDialog and so never counts as the end dialog.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        };
    }

    protected void choose(int buttonId) {
        // the buttons ignore taps within 5 s of the phone's start and of each other
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        activity.findViewById(buttonId).performClick();
        // Runs the work the click posted.
        idle();
    }

    protected RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.fragment_conversation_recycler_view);
    }

    @After
    public void endProcess() {
        // Statics outlive a test here, as a process would not: stop the plot's timers.
        if (PlotHandler.instance != null) {
            PlotHandler.instance.exit();
            PlotHandler.instance = null;
        }
        // Called for its side effect: the leftover toast gets a view that is not shown.
        lastToast();
    }

    protected ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    protected void saveUserName(String name) {
        // apply updates the in-memory preferences at once, so a launch right after reads the name.
        app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.key_user_name), name)
                .putBoolean(app.getString(R.string.key_user_name_exist), true).apply();
    }

    /**
     * A game stored as PlotHandler stores it, with Ashley's plot and the given current node.
     */
    protected void storeGame(String state, String currentNode, int earlierMessages) {
        // The whole plot from the raw resource, keyed by nr; a repeated nr keeps the last node.
        Map<Integer, Node> nodes = new HashMap<>();
        for (Node node : PLOT_GSON.fromJson(new InputStreamReader(
                app.getResources().openRawResource(R.raw.plot_ashley)), Node[].class)) {
            nodes.put(node.getNr(), node);
        }
        LinkedList<Message> messages = new LinkedList<>();
        for (int i = 0; i < earlierMessages; i++) {
            // Filler lines said by the contact, numbered from 0.
            messages.add(new Message("Line " + i, "Ashley", true));
        }
        DBHelper.saveCurrentContact(new Contact("Ashley", R.drawable.profile_ashley, true));
        DBHelper.saveNodeMap(nodes);
        DBHelper.saveWrittenMessages(messages);
        // Parsed with the same Gson as the plot; textIndex starts at 0, so the node resumes at its
        // first line.
        DBHelper.saveCurrentNode(PLOT_GSON.fromJson(currentNode, Node.class));
        DBHelper.saveCurrentState(state);
        DBHelper.saveGameStarted();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The plot's timers run on real threads, so this waits in real time.
     */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // A 30 s real-time budget; each round moves the looper clock 50 ms and sleeps 50 ms, so
        // the condition is checked at most about 300 times.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // the phone's clock goes on too, so that views are laid out
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            // The sleep gives the timer threads real time to post their work.
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }

    /**
     * A finger down and up on the row's centre.
     */
    protected static void tapRow(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the
        // tap then fails with a NullPointerException.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events share one down time and the up comes 50 ms later, short enough for
        // GestureDetector to see a single tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Robolectric's toasts have no view, which the app reads to see if its toast is still shown;
     * give the latest one a view that is not on screen, as a toast that has gone.
     */
    protected String lastToast() {
        // Null when this test showed no toast.
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        toast.setView(new View(app));
        return ShadowToast.getTextOfLatestToast();
    }
}
