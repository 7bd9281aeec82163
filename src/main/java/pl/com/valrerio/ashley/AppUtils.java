/*
 * Static helpers shared by the app's screens: font scaling from a stored preference, asset
 * typefaces, colors across API levels, keyboard hiding, bounded random numbers and alert dialogs.
 * The reset and change-name dialogs end the calling activity with setResult, so a caller that
 * started it for a result receives RESET_GAME_CODE or CHANGE_USER_NAME_CODE. resetGameState
 * empties the database at once and then rewrites each active contact's preference file in three
 * posted steps. One static Toast is shared by every showToastIfInvisible call, so a new toast
 * appears only once the last one is gone.
 */
package pl.com.valrerio.ashley;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pl.com.valrerio.ashley.db.DBHelper;
import pl.com.valrerio.ashley.fragment.UserNameFragment;
import pl.com.valrerio.ashley.model.Contact;
import pl.com.valrerio.ashley.service.ServiceConstants;

public final class AppUtils {

    public static final String APP_FONT_PATH = "fonts/OxygenMono-Regular.ttf";
    /**
     * A stored font level maps to a scale of MIN_FONT_SIZE + level * FONT_SIZE_MULTIPLIER, so the
     * default level 2 gives 0.7 + 2 * 0.15 = 1.0, the normal size.
     */
    private static final int DEFAULT_FONT_SIZE = 2;
    private static final float FONT_SIZE_MULTIPLIER = 0.15f;
    private static final float MIN_FONT_SIZE = 0.7f;
    public static final int FIRST_IN_ORDER = 0;
    public static String NOTIFICATION_ID = "com.bitevil.ashley.NOTIFICATION_ID";
    public static String FORWARD_FROM_NOTIFICATION_TO_CONVERSATION = "notification_to_conversation";
    public static final int INIT_VALUE = 0;
    public static final Gson gson = new Gson();
    /**
     * Result code set by the reset dialog's confirm button just before the activity finishes.
     */
    public static final int RESET_GAME_CODE = 3;
    /**
     * Result code set once the change-name dialog has stored an accepted name.
     */
    public static final int CHANGE_USER_NAME_CODE = 4;
    private static final String INIT_CHOICES = "";
    /**
     * Last toast made by showToastIfInvisible; it is null until the first call.
     */
    private static Toast toast;

    /**
     * Reads the level string from default preferences under a key held in resources, turns it into
     * a scale and applies it to the application's Resources along with a matching scaledDensity.
     */
    public static void setFontSize(Activity activity) {
        final Context context = activity.getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String fontSize = sharedPreferences.getString(context.getString(R.string.key_shared_preference_font_size), String.valueOf(DEFAULT_FONT_SIZE));
        // Level 4 gives 0.7 + 0.6 = 1.3 and level 0 gives 0.7; a stored string that is not a
        // number makes parseFloat throw NumberFormatException.
        float fontScale = MIN_FONT_SIZE + Float.parseFloat(fontSize) * FONT_SIZE_MULTIPLIER;

        Configuration configuration = activity.getResources().getConfiguration();
        configuration.fontScale = fontScale;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // scaledDensity converts sp to pixels, so it has to follow the new scale: density 2.0 at
        // scale 1.3 gives 2.6 pixels per sp.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        context.getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * v must be a TextView or a subclass of one, or the cast throws ClassCastException; the
     * typeface is created from the assets again on every call.
     */
    public static void setFont(View v, Context context, String fontPath) {
        TextView txt = (TextView) v;
        Typeface font = Typeface.createFromAsset(context.getAssets(), fontPath);
        txt.setTypeface(font);
    }

    /**
     * API 23 and up use the theme-aware overload with no theme, and older levels use the
     * one-argument call. A missing id is logged and yields -1, the same int as opaque white
     * 0xFFFFFFFF.
     */
    public static int getColor(Context context, int id) {
        int color;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                color = context.getResources().getColor(id, null);
            } else {
                color = context.getResources().getColor(id);
            }
        } catch (Resources.NotFoundException e) {
            Log.e("AppUtils", e.getMessage());
            color = -1;
        }
        return color;
    }

    /**
     * Names are copied, lowercased, into a local list before anything is posted, so the three
     * runnables work from that snapshot. The Handlers bind to the calling thread's Looper, so this
     * must run on a thread that has one, and the steps run only after this call returns: the reset
     * flag is raised at about 1 ms, values are reset at 1200 ms and the flag is cleared at 1700
     * ms.
     */
    public static void resetGameState(final Activity activity, final List<Contact> contactList) {
        Log.d("RESET", "reset game data");
        final List<String> contactNames = new ArrayList<>();
        for (Contact contact : contactList) {
            if (contact.isActive()) {
                // Lowercasing matches the per-contact file names: the name "AbC" maps to
                // "abc_shared_preferences".
                contactNames.add(contact.getName().toLowerCase());
            }
        }

        // set the reset flag for every active contact
        Handler setResetFlagHandler = new Handler();
        // Even with a 1 ms delay the flags are written on a later message, after this method and
        // the synchronous clearDB have finished.
        setResetFlagHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("RESET", "setResetFlagHandler");
                for (String contactName : contactNames) {
                    String sharedPref = contactName + SharedPreferencesConstants.CONTACT_SHARED_PREFERENCES_SUFFIX;
                    SharedPreferences sharedPreferences = activity.getSharedPreferences(sharedPref, Context.MODE_PRIVATE);
                    sharedPreferences.edit()
                            .putBoolean(SharedPreferencesConstants.KEY_PREF_RESET_GAME_STATE, true)
                            .apply();
                }
            }
        }, 1);

        Handler resetSharedPreferencesHandler = new Handler();
        // At 1200 ms the counters, button count, unread counts, choices and the service, plot and
        // task flags go back to their starting values, LOG becomes true, and DELAYS and TASKS
        // become "[]", the text of an empty list.
        resetSharedPreferencesHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("RESET", "resetSharedPreferencesHandler");
                for (String contactName : contactNames) {
                    String sharedPref = contactName + SharedPreferencesConstants.CONTACT_SHARED_PREFERENCES_SUFFIX;
                    SharedPreferences sharedPreferences = activity.getSharedPreferences(sharedPref, Context.MODE_PRIVATE);
                    sharedPreferences.edit()
                            .putInt(SharedPreferencesConstants.MESSAGE_COUNTER, AppUtils.INIT_VALUE)
                            .putInt(SharedPreferencesConstants.KEY_SHARED_PREF_NUM_OF_BUTTONS, AppUtils.INIT_VALUE)
                            .putInt(SharedPreferencesConstants.UNREAD_MESSAGES, AppUtils.INIT_VALUE)
                            .putInt(SharedPreferencesConstants.UNREAD_MESSAGES_FROM_SCROLL, AppUtils.INIT_VALUE)
                            .putString(SharedPreferencesConstants.CHOICES, AppUtils.INIT_CHOICES)
                            .putBoolean(SharedPreferencesConstants.SHOW_CHOICES, false)
                            .putBoolean(SharedPreferencesConstants.SERVICE_IN_PROGRESS, false)
                            .putBoolean(SharedPreferencesConstants.RESTART_SERVICE, false)
                            .putBoolean(SharedPreferencesConstants.PLOT_END, false)
                            .putBoolean(SharedPreferencesConstants.LOG, true)
                            .putBoolean(SharedPreferencesConstants.TASK_IN_EXECUTION, false)
                            .putString(SharedPreferencesConstants.DELAYS, String.valueOf(new ArrayList<Integer>()))
                            .putString(SharedPreferencesConstants.TASKS, String.valueOf(new ArrayList<Object>()))
                            .apply();

                    // This write sits inside the loop, so it repeats once per active contact with
                    // the same value and is skipped entirely when no contact is active.
                    activity.getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(SharedPreferencesConstants.RESTART_SERVICE, false)
                            .apply();
                }
            }
        }, 1200);

        Handler removeResetFlagHandler = new Handler();
        // At 1700 ms, 500 ms after the values were reset, the reset flag is lowered again for the
        // same contacts.
        removeResetFlagHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("RESET", "removeResetFlagHandler");
                for (String contactName : contactNames) {
                    String keyPref = SharedPreferencesConstants.KEY_PREF_RESET_GAME_STATE;
                    String sharedPref = contactName + SharedPreferencesConstants.CONTACT_SHARED_PREFERENCES_SUFFIX;
                    SharedPreferences sharedPreferences = activity.getSharedPreferences(sharedPref, Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean(keyPref, false).apply();
                }
            }
        }, 1700);

        // Runs synchronously, so the database is empty before any of the posted preference steps
        // runs.
        DBHelper.clearDB();
    }

    /**
     * Confirming reports RESET_GAME_CODE and finishes the activity; the negative listener is
     * empty, so cancelling only dismisses the dialog.
     */
    public static void buildAndShowResetGameStateDialog(final Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        dialog.setTitle(activity.getString(R.string.title_alert_dialog));
        dialog.setMessage(activity.getString(R.string.message_alert_dialog));
        dialog.setPositiveButton(activity.getString(R.string.positive_alert_dialog),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                        Intent resultIntent = new Intent();
                        activity.setResult(AppUtils.RESET_GAME_CODE, resultIntent);
                        activity.finish();
                    }
                }
        );
        dialog.setNegativeButton(activity.getString(R.string.negative_alert_dialog),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                    }
                }
        );
        dialog.show();
    }

    public static void buildAndShowEndGameDialog(final Context context, String endType) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        dialog.setTitle(context.getString(R.string.end_game_dialog_title));
        if (endType.equals(ServiceConstants.TASK_END_GAME_WON)) {
            dialog.setMessage(context.getString(R.string.message_end_game_won_dialog));
        } else {
            dialog.setMessage(context.getString(R.string.message_end_game_lost_dialog));
        }
        dialog.setPositiveButton(context.getString(R.string.positive_alert_dialog),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                        final String appPackageName = context.getPackageName();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    }
                }
        );
        dialog.setNegativeButton(context.getString(R.string.negative_alert_dialog),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                    }
                }
        );
        dialog.show();
    }

    public static void buildAndShowCloseAppDialog(final Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        dialog.setTitle(activity.getString(R.string.close_app_dialog_title));
        dialog.setMessage(activity.getString(R.string.close_app_dialog_description));
        dialog.setPositiveButton(activity.getString(R.string.positive_alert_dialog),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                        activity.finish();
                    }
                }
        );
        dialog.setNegativeButton(activity.getString(R.string.negative_alert_dialog),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                    }
                }
        );
        dialog.show();
    }

    /**
     * The field is prefilled with the name stored in the main preferences file, or with the
     * default name from resources. A name with at least UserNameFragment.MIN_NAME_LENGTH
     * characters is saved, CHANGE_USER_NAME_CODE is set and the activity finishes. A shorter or
     * empty name only shows a toast, and the dialog still closes, so the user has to open it
     * again.
     */
    public static void buildAndShowChangeNameDialog(final Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.change_name_dialog, null);
        dialog.setView(dialogView);

        final SharedPreferences sp = activity.getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        final EditText ed = (EditText) dialogView.findViewById(R.id.name_edit_text);
        Resources resources = activity.getResources();
        ed.setText(sp.getString(resources.getString(R.string.key_user_name), resources.getString(R.string.default_user_name)));

        dialog.setTitle(activity.getString(R.string.enter_your_new_name));
        dialog.setMessage(activity.getString(R.string.change_name_info));
        dialog.setPositiveButton(activity.getString(R.string.confirm_dialog_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                        if (!TextUtils.isEmpty(ed.getText()) && ed.getText().length() >= UserNameFragment.MIN_NAME_LENGTH) {
                            sp.edit().putString(activity.getString(R.string.key_user_name), ed.getText().toString()).apply();
                            ed.clearFocus();
                            Intent resultIntent = new Intent();
                            activity.setResult(AppUtils.CHANGE_USER_NAME_CODE, resultIntent);
                            activity.finish();
                        } else {
                            AppUtils.showToastIfInvisible(activity, activity.getString(R.string.toast_name_error_message));
                        }
                    }
                }
        );
        dialog.setNegativeButton(activity.getString(R.string.cancel_dialog_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface paramDialogInterface, final int paramInt) {
                    }
                }
        );

        dialog.show();
        ed.requestFocus();
    }

    /**
     * A toast is made only when none exists yet or the last one's window is no longer visible, so
     * calls made while one is on screen are dropped rather than queued.
     */
    public static void showToastIfInvisible(Context context, CharSequence text) {
        if (isToastNullOrInvisible()) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private static boolean isToastNullOrInvisible() {
        return toast == null || toast.getView().getWindowVisibility() != View.VISIBLE;
    }

    /**
     * A null view does nothing; otherwise the keyboard attached to the view's window is hidden.
     */
    public static void hideKeyboard(View view, Context context) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns a value in [min, max) with max excluded: min 3 and max 7 call nextInt(4), giving
     * 0..3 and so 3..6. max must exceed min, because nextInt throws IllegalArgumentException for a
     * bound of zero or less.
     */
    public static int getRandom(Random random, int min, int max) {
        return random.nextInt(max - min) + min;
    }
}
