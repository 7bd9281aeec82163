/*
 * Collects the player's name on a login screen and, once it is long enough, saves it to the app's
 * private shared preferences and hands control to the chat screen. onCreateView inflates the
 * layout and applies the app font to the button, field and title. It also wires a click listener
 * that checks and saves the name, and a text watcher that warns when the length limit is reached.
 * The host activity is captured in onAttach and cleared in onDetach, and it performs the screen
 * switch, so the click handler relies on the fragment being attached at that moment.
 */
package pl.com.valrerio.ashley.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import pl.com.valrerio.ashley.AppUtils;
import pl.com.valrerio.ashley.AshleyApp;
import pl.com.valrerio.ashley.OnFragmentInteraction;
import pl.com.valrerio.ashley.R;
import pl.com.valrerio.ashley.SharedPreferencesConstants;

public class UserNameFragment extends Fragment {

    public static final String FRAGMENT_TAG = "UserNameFragment";
    /**
     * A name is accepted only with at least this many characters, so "Al" (2) is rejected and
     * "Ann" (3) passes.
     */
    public static final int MIN_NAME_LENGTH = 3;
    /**
     * Used only to trigger a warning toast when the typed text reaches exactly this length.
     */
    private static final int MAX_NAME_LENGTH = 15;
    private EditText loginEditText;
    /**
     * Host activity cast in onAttach, set back to null in onDetach.
     */
    private OnFragmentInteraction onFragmentInteraction;

    public static UserNameFragment newInstance() {
        return new UserNameFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_user_name, container, false);
        loginEditText = (EditText) v.findViewById(R.id.login_edit_text);
        Button loggingButton = (Button) v.findViewById(R.id.logging_button);
        TextView loginTitle = (TextView) v.findViewById(R.id.login_title);


        //fontChange
        AppUtils.setFont(loggingButton, AshleyApp.getContext(), AppUtils.APP_FONT_PATH);
        AppUtils.setFont(loginEditText, AshleyApp.getContext(), AppUtils.APP_FONT_PATH);
        AppUtils.setFont(loginTitle, AshleyApp.getContext(), AppUtils.APP_FONT_PATH);


        loggingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input or input shorter than MIN_NAME_LENGTH falls to the else branch and
                // shows an error toast instead of saving anything.
                if (!TextUtils.isEmpty(loginEditText.getText()) && loginEditText.getText().length
                        () >= MIN_NAME_LENGTH) {
                    // add name to shared preferences

                    SharedPreferences sp = getActivity().getSharedPreferences(
                            SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE);

                    // The name and the flag written next go through two separate editors, each
                    // applied asynchronously, and the flag marks that a name has been stored.
                    sp.edit().putString(getString(R.string.key_user_name), loginEditText.getText()
                            .toString()).apply();
                    sp.edit().putBoolean(getString(R.string.key_user_name_exist), true).apply();

                    // Focus is cleared and the keyboard hidden before this screen is replaced, so
                    // the keyboard does not stay open over the chat screen.
                    loginEditText.clearFocus();
                    AppUtils.hideKeyboard(getView(), getContext());
                    // The host swaps in a new ChatFragment in the main activity container under
                    // ChatFragment.FRAGMENT_TAG.
                    onFragmentInteraction.showFragment(ChatFragment.newInstance(), R.id
                            .main_activity_container, ChatFragment.FRAGMENT_TAG, false);
                } else {
                    //Toast: write your name
                    AppUtils.showToastIfInvisible(AshleyApp.getContext(), getString(R.string
                            .toast_name_error_message));
                }
            }
        });

        loginEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on any change whose resulting length equals MAX_NAME_LENGTH, so typing the
                // 15th character shows the toast.
                if (s.length() == MAX_NAME_LENGTH) {
                    AppUtils.showToastIfInvisible(getContext(), getString(R.string
                            .toast_user_name_max_limit_message));
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement OnFragmentInteraction fails here, and the exception
            // is rethrown with the host's description in its message.
            onFragmentInteraction = (OnFragmentInteraction) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        onFragmentInteraction = null;
    }

}
