/*
 * Shows one contact's chat history and reply buttons, driven by the plot object taken from
 * PlotHandler.instance. The fragment registers itself as that plot's ConversationListener and
 * builds its adapter from the plot's messages. The plot then calls back notifyOnNewMessage,
 * showChoices, setOnline, setWriting and plotEnd, each of which switches to the UI thread. A
 * tapped button hands its tagged Choice back through onActionSelected and hides the button area,
 * and the list and button area share their height through layout weights. An unread counter tracks
 * messages that arrive while the user is scrolled up, and a delayed runnable starts the
 * NoiseHelper effects after onResume until onPause cancels it.
 */
package pl.com.valrerio.ashley.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pl.com.valrerio.ashley.AppUtils;
import pl.com.valrerio.ashley.AshleyApp;
import pl.com.valrerio.ashley.OnFragmentInteraction;
import pl.com.valrerio.ashley.R;
import pl.com.valrerio.ashley.SharedPreferencesConstants;
import pl.com.valrerio.ashley.custom.ConversationAdapter;
import pl.com.valrerio.ashley.db.DBHelper;
import pl.com.valrerio.ashley.model.Choice;
import pl.com.valrerio.ashley.model.Contact;
import pl.com.valrerio.ashley.model.Message;
import pl.com.valrerio.ashley.noise.NoiseFactory;
import pl.com.valrerio.ashley.noise.NoiseHelper;
import pl.com.valrerio.ashley.service.ServiceConstants;

/**
 * The fragment is the NoiseFactory handed to its own NoiseHelper, so resetNoises below is its
 * scheduling hook.
 */
public class ConversationFragment extends Fragment implements NoiseFactory, ConversationListener {
    public final static String CONTACT_NAME_ARG = "CONTACT_NAME_ARG";

    private static final String CONTACT_SHARED_PREFERENCE_KEY_ARG = "CONTACT_SHARED_PREFERENCE_KEY_ARG";
    private final static String CONTACT_THUMBNAIL_ARG = "CONTACT_THUMBNAIL_ARG";
    private final static String UNREAD_NEW_MESSAGES_COUNT = "unread_new_messages_count";

    /**
     * A choice text of this many characters or more gets the wider button weight; only buttons 1
     * and 2 are checked.
     */
    public static final int ANSWER_CHAR_COUNT_THRESHOLD = 45;
    private static final int THREE_BUTTONS = 3;
    private static final int TWO_BUTTONS = 2;
    private static final float ALL_THREE_BUTTONS_LAYOUT_WEIGHT = 2;
    private static final float ALL_TWO_BUTTONS_LAYOUT_WEIGHT = 1.5f;
    public static final float CHOICE_BUTTON_WEIGHT_WITH_LONG_TEXT = 1.15f;
    public static final float CHOICE_BUTTON_REGULAR_WEIGHT = 1.0f;
    public static final float CHOICE_BUTTON_WEIGHT_WITH_SHORT_TEXT = 0.85f;
    /**
     * Inside the button area, three choices split it evenly between the two-option row and the
     * third-option row (1 and 1). Two choices give the two-option row weight 2 and the third row
     * weight 0.
     */
    private static final float THREE_BUTTONS_LAYOUT_WEIGHT = 1.0f;
    private static final float TWO_BUTTONS_LAYOUT_WEIGHT = 2.0f;
    private static final float THREE_BUTTONS_SECOND_BUTTON_LAYOUT_WEIGHT = 1.0f;
    private static final float TWO_BUTTONS_THIRD_BUTTON_LAYOUT_WEIGHT = 0.0f;
    /**
     * The list and the button area always add up to 6. With no buttons the list alone is 6, with
     * two buttons it is 4.5 + 1.5, and with three it is 4.0 + 2, so the list shrinks by exactly
     * what the buttons take.
     */
    private static final float RECYCLER_VIEW_ALONE_WEIGHT = 6.0f;
    private static final float RECYCLER_VIEW_WITH_TWO_BUTTONS_WEIGHT = 4.5f;
    private static final float RECYCLER_VIEW_WITH_THREE_BUTTONS_WEIGHT = 4.0f;
    private static final int OPTION_ONE = 0;
    private static final int OPTION_TWO = 1;
    private static final int OPTION_THREE = 2;
    /**
     * Taps within 5000 ms of the last accepted tap are ignored, and lastClickTime is shared, so
     * this spans all three buttons.
     */
    private static final int MIN_TIME_BETWEEN_CLICKS = 5000;
    public final static String FRAGMENT_TAG = "ConversationFragment";
    /**
     * The user counts as "at the bottom" when fewer than 2 items sit past the last fully visible
     * one. With 20 items, position 18 gives 20 - 18 = 2, so autoScroll turns off, while position
     * 19 gives 1, so it turns on.
     */
    private static final int AUTO_SCROLL_THRESHOLD = 2;
    /**
     * Noises start a random delay between these two bounds after resume or reset, roughly 20 to 35
     * seconds.
     */
    private static final int NOISES_MAX_DELAY_MS = 35000;
    private static final int NOISES_MIN_DELAY_MS = 20000;
    private static final int SECOND_IN_MS = 1000;

    private OnFragmentInteraction onFragmentInteraction;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ConversationAdapter conversationAdapter;
    private View.OnClickListener choiceButtonOnClickListener;
    private Button choiceButton1;
    private Button choiceButton2;
    private Button choiceButton3;
    private PlotListener plotListener;
    private List<Integer> nextChoicesNode = new ArrayList<>();
    private String contactName;
    /**
     * Size of the last choice list; adjustConversationListAndButtons reads it, and sizes other
     * than 2 or 3 leave the weights as they were.
     */
    private int numberOfChoiceButtons = 0;
    private ImageButton settingsButton;
    private ImageButton closeApplicationButton;
    private ImageButton viewPhotosButton;
    private TextView contactWritingInfo;
    private TextView unreadNewMessagesCountTextView;
    private LinearLayout choiceButtonsLayout;
    private LinearLayout choiceButtonsTwoOptionLayout;
    private LinearLayout choiceButtonsThirdOptionLayout;
    private ImageView noiseImageView;
    private ImageView profileImageView;
    private NoiseHelper noiseHelper;
    private SharedPreferences sharedPreferences;
    private SharedPreferences contactSharedPreferences;
    /**
     * elapsedRealtime of the last accepted choice tap, compared against MIN_TIME_BETWEEN_CLICKS.
     */
    private long lastClickTime = 0;
    private Handler noisesHandler;
    /**
     * Messages that arrived while the user was scrolled up; it survives recreation through
     * onSaveInstanceState.
     */
    private int unreadNewMessagesCount = 0;
    /**
     * True while the list is at or near its end; new messages then scroll into view instead of
     * counting as unread.
     */
    private boolean autoScroll;
    /**
     * Posted with a random delay; it starts the noises only if a NoiseHelper exists and the
     * fragment is visible at that moment.
     */
    private Runnable initialNoisesRunnable;

    public ConversationFragment() {
        super();
    }

    /**
     * The contact's name, preferences key and thumbnail resource id go into the arguments, so
     * onCreate and configView can read them again after the system recreates the fragment.
     */
    public static ConversationFragment newInstance(Contact contact) {
        ConversationFragment cf = new ConversationFragment();
        Bundle args = new Bundle();

        args.putString(CONTACT_NAME_ARG, contact.getName());
        args.putString(CONTACT_SHARED_PREFERENCE_KEY_ARG, contact.getSharedPreferenceKey());
        args.putInt(CONTACT_THUMBNAIL_ARG, contact.getThumbnailPhotoId());
        cf.setArguments(args);
        return cf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        autoScroll = true;
        contactName = getArguments().getString(CONTACT_NAME_ARG);
        sharedPreferences = getActivity().getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        Log.d(FRAGMENT_TAG, "PlotHandler.instance == null: " + (PlotHandler.instance == null));
        // Registering here routes plot callbacks to this fragment from creation on; onCreateView
        // repeats it because onDetach clears the registration.
        if (PlotHandler.instance != null) {
            plotListener = PlotHandler.instance.getActionListener();
            PlotHandler.instance.setConversationListener(this);
        }

        // notifyOnNewMessage never adds items itself; it only refreshes this adapter, so new
        // messages are expected to come through the list passed here.
        conversationAdapter = new ConversationAdapter(getActivity(), plotListener.getMessages());


        String sharedContactNameKey = getArguments().getString(CONTACT_SHARED_PREFERENCE_KEY_ARG);
        // Each contact has its own preferences file, named by the key from the arguments; the
        // unread count is written there.
        contactSharedPreferences = getActivity().getSharedPreferences(sharedContactNameKey, Context.MODE_PRIVATE);


        if (savedInstanceState != null) {
            unreadNewMessagesCount = savedInstanceState.getInt(UNREAD_NEW_MESSAGES_COUNT);
        }

        choiceButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both reads use elapsedRealtime, so a change to the wall clock cannot cut short
                // or stretch the 5000 ms window.
                if (SystemClock.elapsedRealtime() - lastClickTime < MIN_TIME_BETWEEN_CLICKS){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                // setChoiceButtons stores the Choice as the button's tag, and a button without a
                // tag does nothing when tapped.
                Object o = v.getTag();
                if (o != null) {
                    Choice choice = (Choice) o;
                    plotListener.onActionSelected(choice);
                    // Hiding right after the choice is sent stops a second answer being picked for
                    // the same question.
                    hideAnswerButtons();
                }
            }
        };

        noisesHandler = new Handler();
        initialNoisesRunnable = new Runnable() {
            @Override
            public void run() {
                // The delay can outlast a hide of the fragment, so visibility is checked again
                // when the runnable fires.
                if (noiseHelper != null && isVisible()) {
                    noiseHelper.startNoises();
                }
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);
        Log.d(getClass().getName(), "onCreateView");
        Log.d(FRAGMENT_TAG, "(PlotHandler.instance != null): " + (PlotHandler.instance != null));
        if (PlotHandler.instance != null) {
            plotListener = PlotHandler.instance.getActionListener();
            PlotHandler.instance.setConversationListener(this);
        }

        configView(view);

        // The helper is created once per fragment instance and kept across later calls to
        // onCreateView.
        if (noiseHelper == null) {
            noiseHelper = new NoiseHelper(noiseImageView, AshleyApp.getContext(), this);
        }

        // The listeners are attached only now because configView is what looks up the three
        // buttons.
        choiceButton1.setOnClickListener(choiceButtonOnClickListener);
        choiceButton2.setOnClickListener(choiceButtonOnClickListener);
        choiceButton3.setOnClickListener(choiceButtonOnClickListener);
        return view;
    }

    private void configView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_conversation_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(conversationAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                int totalCount = layoutManager.getItemCount() ;
                int lastCompletelyVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();

                // The "else" branch means the user reached the end, so every unread message counts
                // as seen and the counter is cleared and saved.
                if (totalCount - lastCompletelyVisibleItem >= AUTO_SCROLL_THRESHOLD) {
                    autoScroll = false;
                } else {
                    autoScroll = true;
                    unreadNewMessagesCount = 0;
                    setUnreadNewMessagesCount();
                }
                // While scrolled up, the counter can never exceed the number of items below the
                // last fully visible one. With 20 items and position 15, diff is 4, so an unread
                // count of 6 drops to 4.
                if (unreadNewMessagesCount > 0) {
                    int diff = totalCount - lastCompletelyVisibleItem - 1;
                    if (diff < unreadNewMessagesCount) {
                        unreadNewMessagesCount = diff;
                        setUnreadNewMessagesCount();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        recyclerView.smoothScrollToPosition(conversationAdapter.getItemCount());


        choiceButton1 = (Button) view.findViewById(R.id.choice_button_1);
        choiceButton2 = (Button) view.findViewById(R.id.choice_button_2);
        choiceButton3 = (Button) view.findViewById(R.id.choice_button_3);

        settingsButton = (ImageButton) view.findViewById(R.id.settings_image_button);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFragmentInteraction.showSettings();
            }
        });

        closeApplicationButton = (ImageButton) view.findViewById(R.id.logout_image_button);
        closeApplicationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.buildAndShowCloseAppDialog(getActivity());
            }
        });


        viewPhotosButton = (ImageButton) view.findViewById(R.id.files_image_button);
        viewPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFragmentInteraction.showFragment(PhotoViewFragment.newInstance(), R.id.main_activity_container,
                        PhotoViewFragment.FRAGMENT_TAG, true);
            }
        });

        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), AppUtils.APP_FONT_PATH);
        choiceButton1.setTypeface(typeFace);
        choiceButton2.setTypeface(typeFace);
        choiceButton3.setTypeface(typeFace);
        // Each choice button is capped at half the screen width, in pixels from the default
        // display.
        choiceButton1.setMaxWidth(getScreenSize().x / 2);
        choiceButton2.setMaxWidth(getScreenSize().x / 2);
        choiceButton3.setMaxWidth(getScreenSize().x / 2);

        choiceButtonsLayout = (LinearLayout) view.findViewById(R.id.choice_buttons_layout);
        choiceButtonsTwoOptionLayout = (LinearLayout) view.findViewById(R.id.choice_buttons_two_options);
        choiceButtonsThirdOptionLayout = (LinearLayout) view.findViewById(R.id.choice_buttons_third_option);

        contactWritingInfo = (TextView) view.findViewById(R.id.contact_writing_text_info);
        AppUtils.setFont(contactWritingInfo, AshleyApp.getContext(), AppUtils.APP_FONT_PATH);
        Log.d(FRAGMENT_TAG, "configView   (plotListener != null): " + (plotListener != null));
        // This must stay after the buttons, button layouts and contactWritingInfo are looked up.
        // On the UI thread runOnUiThread runs the status and choice callbacks at once, so they
        // touch those views immediately.
        if (plotListener != null) {
            Log.d(FRAGMENT_TAG, "plotListener.getCurrentState(): " + plotListener.getCurrentState()
                    + "      (plotListener.getCurrentChoices() != null): " + (plotListener.getCurrentChoices() != null));
            setCurrentState(plotListener.getCurrentState());
            if (plotListener.getCurrentChoices() != null) {
                showChoices(plotListener.getCurrentChoices());
            }
        }


        unreadNewMessagesCountTextView = (TextView) view.findViewById(R.id.contact_new_message_counter);
        AppUtils.setFont(unreadNewMessagesCountTextView, AshleyApp.getContext(), AppUtils.APP_FONT_PATH);

        noiseImageView = (ImageView) view.findViewById(R.id.noise_image_view);
        profileImageView = (ImageView) view.findViewById(R.id.profile_image_view);

        // The thumbnail is a drawable resource id stored by newInstance.
        int drawableId = getArguments().getInt(CONTACT_THUMBNAIL_ARG);
        Drawable profileIcon =
                ContextCompat.getDrawable(getActivity(), drawableId);
        profileImageView.setImageDrawable(profileIcon);
    }

    /**
     * Maps the plot's state string to the status line. Log-in and choice states show online, and
     * log-out and both end-game states show offline. The writing state shows "writing", and a null
     * or unknown state leaves the text unchanged.
     */
    private void setCurrentState(String state) {
        if (state != null) {
            if (state.equals(ServiceConstants.TASK_LOG_IN) || state.equals(ServiceConstants.TASK_CHOICE)) {
                setOnline(true);
            } else if (state.equals(ServiceConstants.TASK_LOG_OUT)) {
                setOnline(false);
            } else if (state.equals(ServiceConstants.TASK_WRITING_ON)) {
                setWriting(true);
            } else if (state.equals(ServiceConstants.TASK_END_GAME_WON) || state.equals(ServiceConstants.TASK_END_GAME_LOST)) {
                setOnline(false);
            }
        }
    }


    /**
     * Updates the label and saves the count in the contact's preferences under
     * UNREAD_MESSAGES_FROM_SCROLL. A count of 3 shows "(3)", and zero or less shows nothing.
     */
    private void setUnreadNewMessagesCount() {
        if (unreadNewMessagesCount > 0) {
            unreadNewMessagesCountTextView.setText(String.format("(%d)", unreadNewMessagesCount));
        } else {
            unreadNewMessagesCountTextView.setText("");
        }
        contactSharedPreferences.edit().putInt(SharedPreferencesConstants.UNREAD_MESSAGES_FROM_SCROLL, unreadNewMessagesCount).apply();
    }

    private Point getScreenSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        return size;
    }

    @Override
    public void notifyOnNewMessage(Message message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conversationAdapter.notifyDataSetChanged();
                int itemCount = conversationAdapter.getItemCount();
                /* Scroll to the newest message, or count it as unread if the user scrolled away */
                if (autoScroll) {
                    recyclerView.scrollToPosition(itemCount - 1);
                } else {
                    unreadNewMessagesCount++;
                    setUnreadNewMessagesCount();
                }

            }
        });
    }

    @Override
    public void showChoices(final List<Choice> choices) {
        Log.d(FRAGMENT_TAG, "showChoices: " + choices);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(FRAGMENT_TAG, "showChoices runOnUiThread");
                setChoiceButtons(choices);
                showAnswerButtons();
            }
        });
    }

    @Override
    public void plotEnd(final int endType) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contactStatusPlotEnd();
                String end = "";
                if (endType == ServiceConstants.END_GAME_WON) {
                    end = ServiceConstants.TASK_END_GAME_WON;
                } else if (endType == ServiceConstants.END_GAME_LOST) {
                    end = ServiceConstants.TASK_END_GAME_LOST;
                }
                showEndGameDialog(end);
            }

        });
    }

    @Override
    public void setOnline(final boolean online) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeContactStatus(false, online);
            }
        });
    }

    @Override
    public void setWriting(final boolean writing) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeContactStatus(writing, true);
            }
        });
    }

    /**
     * An empty list changes nothing and keeps the buttons as they were. Only sizes 2 and 3 fill
     * buttons; with 2 the third button is left untouched and adjustConversationListAndButtons
     * gives its row weight 0.
     */
    private void setChoiceButtons(List<Choice> choices) {
        numberOfChoiceButtons = choices.size();

        if (numberOfChoiceButtons > 0) {
            // Any new, non-empty set of choices clears this list.
            nextChoicesNode.clear();
            switch (numberOfChoiceButtons) {
                case THREE_BUTTONS:
                    Choice choice = choices.get(OPTION_ONE);
                    choiceButton1.setText(choice.getText());
                    choiceButton1.setTag(choice);

                    choice = choices.get(OPTION_TWO);
                    choiceButton2.setText(choice.getText());
                    choiceButton2.setTag(choice);

                    choice = choices.get(OPTION_THREE);
                    choiceButton3.setText(choice.getText());
                    choiceButton3.setTag(choice);
                    break;
                case TWO_BUTTONS:
                    choice = choices.get(OPTION_ONE);
                    choiceButton1.setText(choice.getText());
                    choiceButton1.setTag(choice);

                    choice = choices.get(OPTION_TWO);
                    choiceButton2.setText(choice.getText());
                    choiceButton2.setTag(choice);

                    break;
            }
            showAnswerButtons();
            adjustConversationListAndButtons();
        }
    }

    /**
     * GONE drops the button area out of the weight sum, so the list at weight 6 takes the whole
     * height.
     */
    private void hideAnswerButtons() {
        Log.d("tutaj!", "hideAnswerButtons");
        choiceButtonsLayout.setVisibility(View.GONE);
        changeWeight(recyclerView, RECYCLER_VIEW_ALONE_WEIGHT);
    }

    private void showAnswerButtons() {
        Log.d("TUTAJ!", "showAnswerButtons");
        choiceButtonsLayout.setVisibility(View.VISIBLE);
        fixButtonsWeightDependingOnTextLength();
        adjustConversationListAndButtons();
    }

    /**
     * Button 2 is checked first, so if both texts are long, button 2 gets 1.15 and button 1 gets
     * 0.85. Button 3's weight is never changed here.
     */
    private void fixButtonsWeightDependingOnTextLength() {
        if (choiceButton2.getText().length() >= ANSWER_CHAR_COUNT_THRESHOLD) {
            changeWeight(choiceButton1, CHOICE_BUTTON_WEIGHT_WITH_SHORT_TEXT);
            changeWeight(choiceButton2, CHOICE_BUTTON_WEIGHT_WITH_LONG_TEXT);
        } else if (choiceButton1.getText().length() >= ANSWER_CHAR_COUNT_THRESHOLD) {
            changeWeight(choiceButton1, CHOICE_BUTTON_WEIGHT_WITH_LONG_TEXT);
            changeWeight(choiceButton2, CHOICE_BUTTON_WEIGHT_WITH_SHORT_TEXT);
        } else {
            changeWeight(choiceButton1, CHOICE_BUTTON_REGULAR_WEIGHT);
            changeWeight(choiceButton2, CHOICE_BUTTON_REGULAR_WEIGHT);
        }
    }

    /**
     * Resizes the list and button rows for 2 or 3 choices, then jumps to the last item so the
     * newest message stays visible above the buttons when autoScroll is on.
     */
    private void adjustConversationListAndButtons() {
        switch (numberOfChoiceButtons) {
            case THREE_BUTTONS:
                changeWeight(recyclerView, RECYCLER_VIEW_WITH_THREE_BUTTONS_WEIGHT);
                changeWeight(choiceButtonsLayout, ALL_THREE_BUTTONS_LAYOUT_WEIGHT);
                changeWeight(choiceButtonsThirdOptionLayout, THREE_BUTTONS_LAYOUT_WEIGHT);
                changeWeight(choiceButtonsTwoOptionLayout, THREE_BUTTONS_SECOND_BUTTON_LAYOUT_WEIGHT);
                break;
            case TWO_BUTTONS:
                changeWeight(recyclerView, RECYCLER_VIEW_WITH_TWO_BUTTONS_WEIGHT);
                changeWeight(choiceButtonsLayout, ALL_TWO_BUTTONS_LAYOUT_WEIGHT);
                changeWeight(choiceButtonsTwoOptionLayout, TWO_BUTTONS_LAYOUT_WEIGHT);
                changeWeight(choiceButtonsThirdOptionLayout, TWO_BUTTONS_THIRD_BUTTON_LAYOUT_WEIGHT);
                break;

        }

        if (autoScroll) {
            int itemCount = conversationAdapter.getItemCount();
            recyclerView.scrollToPosition(itemCount - 1);
        }
    }

    private void setNoisesHandler() {
        // A new Handler is needed on each resume because onPause sets the field to null.
        noisesHandler = new Handler();
        int randomDelay = AppUtils.getRandom(new Random(), NOISES_MIN_DELAY_MS, NOISES_MAX_DELAY_MS);
        noisesHandler.postDelayed(initialNoisesRunnable, randomDelay);
    }

    /**
     * Schedules the next noise start. After onPause the handler is null, so this does nothing
     * until onResume sets it up again.
     */
    @Override
    public void resetNoises() {
        int randomDelay = AppUtils.getRandom(new Random(), NOISES_MIN_DELAY_MS, NOISES_MAX_DELAY_MS);
        if (noisesHandler != null) {
            noisesHandler.postDelayed(initialNoisesRunnable, randomDelay);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setNoisesHandler();
        // If the stored state shows the game has ended, the plot-end text replaces whatever status
        // configView set from the plot.
        final String currentState = DBHelper.getCurrentState();
        if (ServiceConstants.TASK_END_GAME_WON.equals(currentState) || ServiceConstants.TASK_END_GAME_LOST.equals(currentState)) {
            contactStatusPlotEnd();
        }
        // Each resume opens the conversation at its last message, whatever the scroll position was
        // before.
        recyclerView.scrollToPosition(conversationAdapter.getItemCount() - 1);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        try {
            // The host activity must implement OnFragmentInteraction; settings, photo viewing and
            // the end dialog all go through it.
            onFragmentInteraction = (OnFragmentInteraction) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteraction");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(UNREAD_NEW_MESSAGES_COUNT, unreadNewMessagesCount);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(getClass().getName(), "onPause");

        // Stops any running noises and cancels a pending start. Nulling the handler also makes
        // resetNoises do nothing while paused.
        if (noiseHelper != null) {
            noiseHelper.stopNoises();
        }
        if (noisesHandler != null){
            noisesHandler.removeCallbacks(initialNoisesRunnable);
            noisesHandler = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getClass().getName(), "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(getClass().getName(), "onDetach");
        // Both references are cleared so plot callbacks and end dialogs stop reaching a detached
        // fragment; showEndGameDialog checks for this null.
        onFragmentInteraction = null;
        if (PlotHandler.instance != null) {
            PlotHandler.instance.setConversationListener(null);
        }
    }

    /**
     * "Writing" wins over the online flag. Any exception while setting the text is logged and not
     * thrown.
     */
    public void changeContactStatus(boolean writing, boolean online) {
        try {

            if (writing) {
                contactWritingInfo.setText(AshleyApp.getContext().getResources().getString(R.string.writing));
                Log.d(getClass().getName(), "Show writing!");
            } else {
                if (online) {
                    contactWritingInfo.setText(AshleyApp.getContext().getResources().getString(R.string.online));
                    Log.d(getClass().getName(), "show online");
                } else {
                    contactWritingInfo.setText(AshleyApp.getContext().getResources().getString(R.string.offline));
                    Log.d(getClass().getName(), "show offline");
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e));
        }
    }

    public void contactStatusPlotEnd() {
        // Unlike changeContactStatus, this has no try/catch and does not switch to the UI thread
        // itself, so callers must already be on it.
        contactWritingInfo.setText(R.string.contact_plot_end);
        Log.d(getClass().getName(), "show plotEnd");
    }

    public void showEndGameDialog(String endType) {
        if (onFragmentInteraction != null) {
            onFragmentInteraction.showEndGameDialog(endType);
        }
    }

    /**
     * The view's parent must be a LinearLayout, or the cast throws ClassCastException. The params
     * are changed in place, so the new weight applies on the next layout pass, such as the one
     * that follows a visibility change.
     */
    private void changeWeight(View view, float weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
    }
}
