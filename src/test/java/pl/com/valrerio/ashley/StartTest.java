/*
 * Checks that a first launch, with no stored name, shows the name screen and its text field.
 */
package pl.com.valrerio.ashley;

import org.junit.Test;

import pl.com.valrerio.ashley.activity.MainActivity;
import pl.com.valrerio.ashley.fragment.UserNameFragment;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsNameScreen() {
        MainActivity activity = launch().get();

        assertTrue(shown(activity) instanceof UserNameFragment);
        assertTrue(activity.findViewById(R.id.login_edit_text).isShown());
    }
}
