package pl.com.valrerio.ashley;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import pl.com.valrerio.ashley.activity.MainActivity;
import pl.com.valrerio.ashley.fragment.PlotHandler;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and drives it as a user would. Robolectric stands for the
 * phone; a new process is one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Context app = RuntimeEnvironment.getApplication();

    @After
    public void endProcess() {
        // Statics outlive a test here, as a process would not: stop the plot's timers.
        if (PlotHandler.instance != null) {
            PlotHandler.instance.exit();
            PlotHandler.instance = null;
        }
        lastToast();
    }

    protected ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    protected void saveUserName(String name) {
        app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.key_user_name), name)
                .putBoolean(app.getString(R.string.key_user_name_exist), true).apply();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The plot's timers run on real threads, so this waits in real time.
     */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // the phone's clock goes on too, so that views are laid out
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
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
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Robolectric's toasts have no view, which the app reads to see if its toast is still shown;
     * give the latest one a view that is not on screen, as a toast that has gone.
     */
    protected String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        toast.setView(new View(app));
        return ShadowToast.getTextOfLatestToast();
    }
}
