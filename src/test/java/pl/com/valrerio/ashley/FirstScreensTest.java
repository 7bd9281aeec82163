/*
 * Drives MainActivity's first screens under Robolectric: the name screen, the contact list, the
 * close dialog and the photo screen. Each test launches through the inherited helpers, acts on
 * views by id, calls idle() between an action and its checks, and then asks shown() which fragment
 * is in front. Tests that begin past the name screen store a name first with saveUserName, because
 * a stored name makes a launch go straight to the contact list, as the first test proves.
 */
package pl.com.valrerio.ashley;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pl.com.valrerio.ashley.activity.MainActivity;
import pl.com.valrerio.ashley.fragment.ChatFragment;
import pl.com.valrerio.ashley.fragment.ConversationFragment;
import pl.com.valrerio.ashley.fragment.PhotoViewFragment;
import pl.com.valrerio.ashley.fragment.UserNameFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstScreensTest extends AppTestBase {

    /**
     * Three letters pass where two fail in the next test; the click must store the name and put
     * the contact list in place of the name screen.
     */
    @Test
    public void nameOfThreeCharactersIsSavedAndOpensContacts() {
        MainActivity activity = launch().get();
        ((EditText) activity.findViewById(R.id.login_edit_text)).setText("Neo");
        activity.findViewById(R.id.logging_button).performClick();
        idle();

        assertTrue(shown(activity) instanceof ChatFragment);
        // The name is read back from the shared_preferences file under key_user_name.
        assertEquals("Neo", app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
                .getString(app.getString(R.string.key_user_name), null));
        // the next start skips the name screen
        assertTrue(shown(launch().get()) instanceof ChatFragment);
    }

    @Test
    public void shortNameShowsErrorAndFifteenthCharacterShowsLimit() {
        MainActivity activity = launch().get();
        EditText name = (EditText) activity.findViewById(R.id.login_edit_text);
        name.setText("Al");
        activity.findViewById(R.id.logging_button).performClick();
        idle();
        assertEquals(app.getString(R.string.toast_name_error_message), lastToast());
        assertTrue(shown(activity) instanceof UserNameFragment);
        // A rejected name must not set key_user_name_exist either.
        assertFalse(app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE)
                .contains(app.getString(R.string.key_user_name_exist)));

        name.setText("abcdefghijklmn");
        // Fourteen letters bring no new toast, so the last toast is still the error from the click
        // above; the limit toast appears only once append makes it fifteen.
        assertEquals(app.getString(R.string.toast_name_error_message), lastToast());
        name.append("o");
        assertEquals(app.getString(R.string.toast_user_name_max_limit_message), lastToast());
    }

    @Test
    public void contactListShowsContactsAndIgnoresInactiveTap() {
        saveUserName("Neo");
        MainActivity activity = launch().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.fragment_chat_recycler_view);
        String[] names = app.getResources().getStringArray(R.array.chat_contacts);
        // Every entry of chat_contacts gets its own row.
        assertEquals(names.length, list.getAdapter().getItemCount());

        // findViewHolderForAdapterPosition is null for rows not laid out, so these lookups need
        // rows 0 and 4 on screen right after launch; row 4 is Ashley's active row and row 0 an
        // inactive one.
        TextView ashley = (TextView) list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.sender_name);
        TextView first = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sender_name);
        assertEquals(names[4], ashley.getText().toString());
        assertEquals(names[0], first.getText().toString());
        // Active and inactive names must differ in text colour.
        assertNotEquals(ashley.getCurrentTextColor(), first.getCurrentTextColor());
        // the active name glows in glow_light, no wider than its letters
        assertEquals(AppUtils.getColor(app, R.color.glow_light), ashley.getShadowColor());
        assertTrue(ashley.getShadowRadius() > 0 && ashley.getShadowRadius() <= ashley.getTextSize());
        ImageView thumbnail = (ImageView) list.findViewHolderForAdapterPosition(4).itemView
                .findViewById(R.id.item_thumbnail_image);
        // Robolectric records the resource a drawable was loaded from, which is how the row's
        // thumbnail is matched to profile_ashley.
        assertEquals(R.drawable.profile_ashley, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());

        // Tapping an inactive contact keeps the list in front and adds no fragment tagged
        // PlotHandler.
        tapRow(list, 0);
        assertTrue(shown(activity) instanceof ChatFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PlotHandler"));
    }

    @Test
    public void closeDialogFinishesOnlyOnConfirm() {
        saveUserName("Neo");
        MainActivity activity = launch().get();
        activity.findViewById(R.id.logout_image_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button only closes the dialog; the activity finishes only after the
        // positive one below.
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.logout_image_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * The photo screen opens from both the contact list and a conversation, and its back button
     * must return to whichever one opened it.
     */
    @Test
    public void filesButtonsOpenPhotosAndBackReturns() throws Exception {
        saveUserName("Neo");
        final MainActivity activity = launch().get();
        activity.findViewById(R.id.files_image_button).performClick();
        idle();
        assertTrue(shown(activity) instanceof PhotoViewFragment);
        GridView grid = (GridView) activity.findViewById(R.id.photos_view_grid);
        // At this point the grid holds a single photo, drawn as an ImageView.
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(grid.getChildAt(0) instanceof ImageView);
        // The close button still opens its dialog over the photo screen; dismissing it leaves the
        // screen as it was for the back-button check.
        activity.findViewById(R.id.logout_image_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.photos_back_button).performClick();
        idle();
        assertTrue(shown(activity) instanceof ChatFragment);

        // Row 4 is Ashley, and tapping it opens her conversation.
        tapRow((RecyclerView) activity.findViewById(R.id.fragment_chat_recycler_view), 4);
        assertTrue(shown(activity) instanceof ConversationFragment);
        activity.findViewById(R.id.files_image_button).performClick();
        idle();
        assertTrue(shown(activity) instanceof PhotoViewFragment);
        activity.findViewById(R.id.photos_back_button).performClick();
        idle();
        assertTrue(shown(activity) instanceof ConversationFragment);
    }
}
