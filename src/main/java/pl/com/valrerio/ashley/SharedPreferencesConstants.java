/*
 * Names used with SharedPreferences. MAIN_SHARED_PREFERENCES is a file name,
 * CONTACT_SHARED_PREFERENCES_SUFFIX builds per-contact file names, and the rest are keys for
 * counters, flags, stored lists and dates inside those files. Readers and writers have to use the
 * same constant, because a key matches only by its exact string.
 */
package pl.com.valrerio.ashley;

public class SharedPreferencesConstants {

    public static final String WAKE_UP_DATE = "DATE";
    public static final String TASK_EXECUTION_DATE = "task_execution_date";
    public static final String SHOW_CHOICES = "show_choices";
    public static final String SHOW_NEW_MESSAGE = "show_new_message";
    public static final String MESSAGE_COUNTER = "message_counter";
    public static final String LAST_TEXT_ID = "last_text_id";
    public static final String LAST_NODE_ID = "last_node_id";
    public static final String SERVICE_IN_PROGRESS = "service_in_progress";
    /**
     * AppUtils.resetGameState sets this true in each active contact's file and clears it about 1.7
     * s later, around the reset of that file's values.
     */
    public static final String KEY_PREF_RESET_GAME_STATE = "key_pref_reset_game_state";
    public static final String CONTACT_NAME = "contact_name";
    public static final String RESTART_SERVICE = "restart_service";
    public static final String KEY_SHARED_PREF_NUM_OF_BUTTONS = "key_shared_pref_num_of_buttons";
    public static final String TASK_IN_EXECUTION = "task_in_execution";
    public static final String FRAGMENT_SAVED_INSTANCE_STATE = "FRAGMENT_SAVED_INSTANCE_STATE";
    public static final String MAIN_SHARED_PREFERENCES = "shared_preferences";
    /**
     * Appended to a lowercased contact name, so "abc" gives the file "abc_shared_preferences".
     */
    public static final String CONTACT_SHARED_PREFERENCES_SUFFIX = "_shared_preferences";
    public static final String CHOICES = "choices";
    public static final String PLOT_END = "plot_end";
    public static final String PLOT_END_TYPE = "plot end type";
    public static final String LOG = "LOG";
    public static final String PLOT_LOADED = "plot_loaded";
    public static final String KEY_PREF_CONTACT_WRITING = "key_pref_contact_writing";
    public static final String DELAYS = "DELAYS";
    public static final String TASKS = "TASKS";
    public static final String UNREAD_MESSAGES = "unread_messages";
    public static final String UNREAD_MESSAGES_FROM_SCROLL = "unread_messages_from_scroll";
}
