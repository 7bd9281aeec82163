/*
 * Shared keys and values for the service, notification and game-flow code: task names, the
 * notification action and its extra keys, end-game choice codes, delays and a per-character time.
 */
package pl.com.valrerio.ashley.service;

public class ServiceConstants {
    //TASKS
    public static final String TASK_CHOICE = "task_choice";
    public static final String TASK_END_GAME_WON = "task_game_won";
    public static final String TASK_END_GAME_LOST = "task_game_lost";
    public static final String TASK_LOG_IN = "task_log_in";
    public static final String TASK_LOG_OUT = "task_log_out";
    public static final String TASK_WRITING_ON = "task_writing_on";
    public static final String NOTIFICATION_MESSAGE = "pl.com.valrerio.ashley.NOTIFICATION_MSG";
    public static final String NOTIFICATION_ACTION = "pl.com.valrerio.ashley.NOTIFICATION_ACTION";
    public static final String NOTIFICATION_SENDER_NAME = "pl.com.valrerio.ashley.NOTIFICATION_SENDER";
    //CHOICE
    public static final int END_GAME_LOST = -1;
    /**
     * The two negative codes tell a lost ending apart from a won one.
     */
    public static final int END_GAME_WON = -2;
    //DELAYS
    public static final int CHOICE_DELAY = 2000;
    public static final int LONGER_DELAY = 1000;
    public static final int SET_WRITING_ON_DELAY = 1000;
    public static final int NO_DELAY = 0;
    //OTHER
    public static final int MS_PER_CHAR = 100;


}
