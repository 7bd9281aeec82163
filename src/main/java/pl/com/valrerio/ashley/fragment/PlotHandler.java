/*
 * Runs a branching chat story for one contact. The plot is read from a raw JSON resource into
 * nodes keyed by number, and each node's lines are played one at a time on java.util.Timer tasks
 * whose delay grows with the length of the text. play posts a line and then does one of these:
 * plays the node's next line, shows the node's choices, waits some minutes with the contact
 * offline, or ends the game. onActionSelected carries on from the chosen node. Messages, choices,
 * state and current node are written through DBHelper, so onCreate can rebuild the story and
 * resume it. A retained instance, reachable through the static field, passes events to an optional
 * ConversationListener.
 */
package pl.com.valrerio.ashley.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import pl.com.valrerio.ashley.AlarmReceiver;
import pl.com.valrerio.ashley.AshleyApp;
import pl.com.valrerio.ashley.FileLog;
import pl.com.valrerio.ashley.R;
import pl.com.valrerio.ashley.SharedPreferencesConstants;
import pl.com.valrerio.ashley.achievements.AchievementHandler;
import pl.com.valrerio.ashley.activity.MainActivity;
import pl.com.valrerio.ashley.custom.NodeDeserializer;
import pl.com.valrerio.ashley.db.DBHelper;
import pl.com.valrerio.ashley.model.Choice;
import pl.com.valrerio.ashley.model.Contact;
import pl.com.valrerio.ashley.model.Message;
import pl.com.valrerio.ashley.model.Node;
import pl.com.valrerio.ashley.service.NotificationReceiver;
import pl.com.valrerio.ashley.service.ServiceConstants;

public class PlotHandler extends Fragment implements PlotListener {

    public static final String FRAGMENT_TAG = "PlotHandler";
    public static final String T = FRAGMENT_TAG;

    /**
     * Points at the most recently created handler; set in onCreate and never cleared here.
     */
    public static PlotHandler instance;

    /**
     * A new Timer is made after every cancel because a cancelled java.util.Timer rejects further
     * schedule calls. Its tasks run on the Timer's own background thread, not the UI thread.
     */
    private Timer                   timer;
    /**
     * Full chat history in display order, holding both the contact's lines and the user's answers;
     * the whole list is saved on every append.
     */
    private LinkedList<Message>     writtenMessages = new LinkedList<>();
    /**
     * Plot nodes keyed by their number; node 0 is where a new game starts.
     */
    private Map<Integer, Node>      nodeMap         = new HashMap<>();
    private List<Choice>            currentChoices;
    private Node                    currentNode;
    /**
     * One of the ServiceConstants TASK_* values, or null before any step; onCreate uses it to
     * decide how to resume.
     */
    private String                  currentState;
    /**
     * May be null while no conversation screen is attached. Every use checks for null, so the plot
     * keeps running without a UI.
     */
    private ConversationListener    conversationListener;
    private String                  userName;
    private String                  contactName;

    public static PlotHandler newInstance() {
        return newInstance(null);
    }

    /**
     * The contact may be null, in which case onCreate falls back to the contact stored in
     * DBHelper. The bundle is always set here, and onCreate requires it.
     */
    public static PlotHandler newInstance(Contact contact) {
        Log.d(T, "newInstance");
        FileLog.appendLog(T, "newInstance");
        PlotHandler plotHandler = new PlotHandler();
        Bundle args = new Bundle();
        args.putSerializable(ConversationFragment.CONTACT_NAME_ARG, contact);
        plotHandler.setArguments(args);
        return plotHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);

        Log.d(T, "onCreate");
        FileLog.appendLog(T, "onCreate");
        boolean readSavedState = false;
        // Set before any other work, so the static reference is published even if onCreate later
        // returns early.
        instance = this;

        Bundle bundle = getArguments();
        if(bundle == null) {
            FileLog.appendLog(T, "ERROR - No arguments bundle passed to PlotHandler!");
            throw new RuntimeException("No arguments bundle passed to PlotHandler!");
        }

        Contact contact = (Contact) bundle.getSerializable(ConversationFragment.CONTACT_NAME_ARG);

        Contact currentContact = DBHelper.getCurrentContact();
        // A passed contact whose name differs from the stored one starts a new plot and becomes
        // the current contact. The same name, or no contact at all, resumes the saved game.
        if(contact != null) {
            // jezeli przekazano kontakt i nie jest to aktualny kontakt
            if(currentContact == null ||
                    !contact.getName().equals(currentContact.getName())) {
                DBHelper.saveCurrentContact(contact);
            } else {
                readSavedState = true;
            }
            contactName = contact.getName();
        } else {
            if(currentContact != null) {
                // If no contact is stored either, contactName stays null.
                contactName = currentContact.getName();
            }
            readSavedState = true;
        }

        SharedPreferences preferences = getActivity().getSharedPreferences(
                SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        // The user's name labels the user's own answers in onActionSelected.
        userName = preferences.getString(getString(R.string.key_user_name),
                getActivity().getString(R.string.default_user_name));

        Log.d(T, "readSavedState: " + readSavedState);
        FileLog.appendLog(T, "readSavedState: " + readSavedState);
        if(readSavedState) {
            // Restores everything that play and onActionSelected persist.
            nodeMap         = DBHelper.getNodesMap();
            writtenMessages = DBHelper.getWrittenMessages();
            currentNode     = DBHelper.getCurrentNode();
            currentChoices  = DBHelper.getCurrentChoices();
            currentState    = DBHelper.getCurrentState();

            Log.d(T, "currentState: " + currentState + "     currentNode: " + currentNode);
            FileLog.appendLog(T, "currentState: " + currentState + "     currentNode: " + currentNode);
            // Nothing is scheduled for a finished game, a missing node, or a state not handled
            // below, such as TASK_CHOICE. In that case the restored choices are read back through
            // getCurrentChoices.
            if (currentState != null && !currentState.equals(ServiceConstants.TASK_END_GAME_WON) &&
                    !currentState.equals(ServiceConstants.TASK_END_GAME_LOST) && currentNode != null) {
                if (currentState.equals(ServiceConstants.TASK_LOG_IN) || currentState.equals(ServiceConstants.TASK_WRITING_ON)) {
                    // A line was due or being typed when the app stopped, so the node plays at
                    // once instead of waiting again.
                    play(currentNode);
                } else if (currentState.equals(ServiceConstants.TASK_LOG_OUT)) {
                    Long wakeUpTime = DBHelper.getWakeUpTime();
                    // A logged-out game with no stored wake-up time stays idle here.
                    if (wakeUpTime != null && wakeUpTime > 0L) {
                        long now = new Date().getTime();
                        // The offline wait is over. The node is scheduled like a fresh line with
                        // its typing delay, or NO_DELAY when it has no current text, and the
                        // stored wake-up time is cleared so it is not used again.
                        if (now >= wakeUpTime) {
                            // nie wysylaj powiadomienia, tylko ustaw timer
                            String currentText = currentNode.getCurrentText();
                            int delay = (currentText != null) ? getDelay(currentText) : ServiceConstants.NO_DELAY;
                            startTimer(currentNode, delay);

                            // zresetuj czas do wstania
                            DBHelper.saveWakeUpTime(null);
                        } else {
                            // Only the remaining wait is scheduled, without the writing indicator.
                            // For example, a wake-up time 120000 ms ahead gives a delay of 120000.
                            long delay = wakeUpTime - now;
                            startTimer(currentNode, delay, false);
                        }
                    }
                }
            }
        } else {
            // If the plot fails to load, onCreate returns without marking the game as started.
            if(!initPlot()) {
                Log.e(T, "Error on creating plot!");
                FileLog.appendLog(T, "ERROR - Error on creating plot!");
                return;
            }
            // The freshly parsed map is saved before play starts, so later restores read the same
            // nodes.
            DBHelper.saveNodeMap(nodeMap);

           // If node 0 is missing, nothing is scheduled and no NEW_GAME event is sent, but the
           // game is still marked as started below.
           Node startNode = nodeMap.get(0);
             if(startNode != null) {

            startTimer(startNode, getDelay(startNode.getCurrentText()));

            AchievementHandler.getInstance().handleAchievementEvent(AchievementHandler.AchievementEventType.NEW_GAME);

            }
        }

        DBHelper.saveGameStarted();
    }

    /**
     * Loads the raw resource named "plot_" plus the lowercased contact name and parses it with
     * Gson into a Node array, using NodeDeserializer. It then fills nodeMap by node number; a
     * later node replaces an earlier one that has the same number. Returns false only when reading
     * the stream fails.
     */
    private boolean initPlot() {
        int plotResID = AshleyApp.getContext().getResources()
                .getIdentifier("plot_" + contactName.toLowerCase(), "raw", getActivity().getPackageName());

        InputStream rawPlot = getActivity().getResources().openRawResource(plotResID);
        BufferedReader reader = new BufferedReader(new InputStreamReader(rawPlot));

        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // The reader is closed on every path, which also closes the resource stream it
                // wraps.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String json = sb.toString();
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.registerTypeAdapter(Node.class, new NodeDeserializer());
        Gson gson = gsonb.create();

        Node[] nodes = gson.fromJson(json, Node[].class);

        for (Node node : nodes) {
            nodeMap.put(node.getNr(), node);
        }

        return true;
    }

    private void notifyOnNewMessage(Message message) {
        if(conversationListener != null) {
            conversationListener.notifyOnNewMessage(message);
        }
    }

    /**
     * Plays one step of a node. When a TimerTask calls it, it runs on the Timer's thread, so
     * listener calls made from here arrive off the UI thread.
     */
    private void play(Node node) {
        // any node with achievement, unlock achievement
        // title achievements - only on first text of node
        if(node.getAchievement() != null &&
                node.getTextIndex() == 0) {
            AchievementHandler.getInstance().unlockNodeAchievement(node.getAchievement());
        }

        // Each call posts at most one line. The current text becomes a message from the contact,
        // is saved with the history and passed to the listener, and then the node moves on to its
        // next text.
        if(node.getCurrentText() != null) {
            Log.d(T, "message: " + node.getCurrentText());
            FileLog.appendLog(T, "message: " + node.getCurrentText());
            Message message = new Message(node.getCurrentText(), contactName, true);
            addWrittenMessage(message);

            // MainActivity and SettingsActivity keep this flag; away from them the line becomes a
            // notification.
            Context appContext = AshleyApp.getContext();
            // The flag defaults to true, so a missing value counts as foreground and no
            // notification is sent.
            if(!appContext.getSharedPreferences(SharedPreferencesConstants.MAIN_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                    .getBoolean(MainActivity.ACTIVITY_IN_FOREGROUND, true)) {
                Intent notificationIntent = new Intent(appContext, NotificationReceiver.class);
                notificationIntent.setAction(ServiceConstants.NOTIFICATION_ACTION);
                notificationIntent.putExtra(ServiceConstants.NOTIFICATION_SENDER_NAME, contactName);
                notificationIntent.putExtra(ServiceConstants.NOTIFICATION_MESSAGE, message.getText());
                appContext.sendBroadcast(notificationIntent);
            }

            // The node advances before it is saved, so the stored node already points past this
            // line.
            node.nextText();

            currentNode = node;
            DBHelper.saveCurrentNode(currentNode);
        }
        // Once the node has no text left, its action decides what follows; otherwise the else
        // branch schedules the node's next line.
        if(node.isFinished()) {
            boolean setWriting = true; // in case of showing choices or logging out
            // An action time of at least one minute takes the contact offline for that wait. For
            // example, a time of 5 gives a 300000 ms delay below, with no writing indicator.
            if(node.getAction() != null && node.getAction().getTime() >= 1) {
                setWriting = false;
                if(conversationListener != null) {
                    conversationListener.setOnline(false);
                }
                setCurrentState(ServiceConstants.TASK_LOG_OUT);
            }
            // When the node has answers, this overrides the LOG_OUT state just set, so the saved
            // state ends up as TASK_CHOICE.
            if (node.hasAnswers()) {
                // show answers to user
                if(conversationListener != null) {
                    // Each schedule cancels the Timer held here before making a new one, so
                    // exit() and onResumeAction cancel every pending step.
                    if(timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (conversationListener != null) {
                                conversationListener.showChoices(node.getAction().getChoices());
                                conversationListener.setOnline(true);
                            }
                        }
                    };
                    // The choices appear only after CHOICE_DELAY, and only if a listener was
                    // attached when play ran. The choices and the state are saved either way, so a
                    // screen attached later can read them.
                    timer.schedule(task, ServiceConstants.CHOICE_DELAY);
                }

                setCurrentChoices(node.getAction().getChoices());
                setCurrentState(ServiceConstants.TASK_CHOICE);
            } else if(node.getAction() != null && node.getAction().getNext() != null) {

                Log.d(T, "node has action next");
                FileLog.appendLog(T, "node has action next");
                // get next node and play it
                int nextNodeNumber = node.getAction().getNext();

                // -2 means the game is won, -1 means the game is lost
                if(nextNodeNumber == ServiceConstants.END_GAME_WON) {
                    if(conversationListener != null) {
                        // Both endings pass the raw end code to the listener and store an end
                        // state, which onCreate treats as nothing to resume.
                        conversationListener.plotEnd(nextNodeNumber);
                    }
                    setCurrentState(ServiceConstants.TASK_END_GAME_WON);

                    Log.d(T, "game won");
                    FileLog.appendLog(T, "game won");
                } else if(nextNodeNumber == ServiceConstants.END_GAME_LOST) {
                    if(conversationListener != null) {
                        conversationListener.plotEnd(nextNodeNumber);
                    }
                    setCurrentState(ServiceConstants.TASK_END_GAME_LOST);

                    Log.d(T, "game lost");
                    FileLog.appendLog(T, "game lost");
                } else if(nextNodeNumber >= 0) {
                    // The next node is scheduled after the action's minutes, where zero means
                    // right away, and becomes currentNode in memory. Its stored copy is updated
                    // when its first line plays or on pause and exit.
                    Node nextNode = nodeMap.get(nextNodeNumber);
                    if(nextNode != null) {
                        Log.d(T, "nextNodeNumber=" + nextNodeNumber + "   OK, play next");
                        FileLog.appendLog(T, "nextNodeNumber=" + nextNodeNumber + "   OK, play next");
                        int minutes = node.getAction().getTime();
                        long delay = TimeUnit.MINUTES.toMillis(minutes);
                        startTimer(nextNode, delay, setWriting);

                        currentNode = nextNode;
                    } else {
                        Log.e(T, "nextNodeNumber1=" + nextNodeNumber + "   not OK");
                        FileLog.appendLog(T, "ERROR - nextNodeNumber1=" + nextNodeNumber + "   not OK");
                    }
                } else {
                    Log.e(T, "nextNodeNumber2=" + nextNodeNumber + "   not OK");
                    FileLog.appendLog(T, "ERROR - nextNodeNumber2=" + nextNodeNumber + "   not OK");
                }
            } else {
                Log.e(T, "node has no action next");
                FileLog.appendLog(T, "ERROR - node has no action next, node: " + node);
            }
        } else {
            // in case of not finished node time action has no sense
            long delay = getDelay(node.getCurrentText());
            // The same node's next line follows after its typing delay, with the writing indicator
            // on.
            startTimer(node, delay);
        }
    }

    private void startTimer(final Node node, long delay) {
        startTimer(node, delay, true);
    }
    
    /**
     * Schedules play(node) after delay ms and replaces any pending step. With setWriting, the
     * listener shows the contact typing and the state becomes TASK_WRITING_ON. Without it the
     * state is left alone, which is how the offline wait keeps TASK_LOG_OUT.
     */
    private void startTimer(final Node node, long delay, boolean setWriting) {
        if (setWriting) {
            if (conversationListener != null) {
                conversationListener.setWriting(true);
            }

            setCurrentState(ServiceConstants.TASK_WRITING_ON);
        }
        // The delay is recorded through DBHelper for every scheduled step, including typing
        // delays, not only offline waits.
        DBHelper.saveWakeUpTimeDelayMs(delay);

        if(timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                play(node);
            }
        };
        timer.schedule(task, delay);
    }

    /**
     * Typing time for a line is MS_PER_CHAR per character plus SET_WRITING_ON_DELAY, with
     * LONGER_DELAY added when the text holds an ellipsis, either three dots or the single
     * character. For example, a 12-character line with "..." gives 12 × MS_PER_CHAR + LONGER_DELAY
     * + SET_WRITING_ON_DELAY. nodeText must not be null.
     */
    private int getDelay(String nodeText) {
        int delay = nodeText.length() * ServiceConstants.MS_PER_CHAR;
        if(nodeText.contains("...") || nodeText.contains("\u2026")) {
            // add additional 1s if there is '...' or '\u2026'
            delay += ServiceConstants.LONGER_DELAY;
        }
        delay += ServiceConstants.SET_WRITING_ON_DELAY;
        return delay;
    }

    @Override
    public void onActionSelected(Choice choice) {
        // The user's answer is added to the history under the user's name and the pending choices
        // are cleared and saved. The choice's next node is then scheduled with the typing
        // indicator, which also sets TASK_WRITING_ON. An unknown or null next number only logs,
        // and no step is scheduled.
        Message message = new Message(choice.getText(), userName, false);

        addWrittenMessage(message);
        setCurrentChoices(null);

        Integer nextNodeNumber = choice.getNext();
        Node nextNode = nodeMap.get(nextNodeNumber);
        if(nextNode != null) {
            Log.d(T, "choice nextNodeNumber=" + nextNodeNumber + "   OK, play next");
            FileLog.appendLog(T, "choice nextNodeNumber=" + nextNodeNumber + "   OK, play next");
            currentNode = nextNode;
            DBHelper.saveCurrentNode(nextNode);
            startTimer(nextNode, getDelay(nextNode.getCurrentText()));
        } else {
            Log.e(T, "choice nextNodeNumber=" + nextNodeNumber + "   not OK");
            FileLog.appendLog(T, "ERROR - choice nextNodeNumber=" + nextNodeNumber + "   not OK");
        }
    }

    @Override
    public List<Message> getMessages() {
        // Returns the live list, not a copy, so callers see later appends.
        return writtenMessages;
    }

    public void setConversationListener(ConversationListener conversationListener) {
        this.conversationListener = conversationListener;
    }

    public PlotListener getActionListener() {
        return this;
    }

    @Override
    public List<Choice> getCurrentChoices() {
        return currentChoices;
    }

    @Override
    public String getCurrentState() {
        return currentState;
    }

    private void setCurrentChoices(List<Choice> choices) {
        // Keeps the field and its DBHelper copy in step.
        this.currentChoices = choices;
        DBHelper.saveCurrentChoices(currentChoices);
    }

    private void setCurrentState(String state) {
        this.currentState = state;
        DBHelper.saveCurrentState(currentState);
    }

    private void addWrittenMessage(Message message) {
        // The whole list is saved before the listener is told, so any message the listener
        // receives is already stored.
        writtenMessages.add(message);
        DBHelper.saveWrittenMessages(writtenMessages);
        notifyOnNewMessage(message);
    }

    /**
     * Cancelling drops the scheduled tasks and ends the Timer thread, and purge clears its queue.
     * All plot state is then saved, and nothing plays again until a new step is scheduled.
     */
    public void exit() {

        Log.d(T, "exit(), timer==null: " + (timer == null));
        FileLog.appendLog(T, "exit(), timer==null: " + (timer == null));
        if(timer != null) {
            timer.cancel();
            timer.purge();
        }

        DBHelper.saveCurrentChoices(currentChoices);
        DBHelper.saveCurrentState(currentState);
        DBHelper.saveWrittenMessages(writtenMessages);
        DBHelper.saveNodeMap(nodeMap);
        DBHelper.saveCurrentNode(currentNode);
    }

    /**
     * Saves the same state as exit but leaves the Timer running, so the story keeps advancing
     * while the app is paused.
     */
    public void onPauseAction() {
        DBHelper.saveCurrentChoices(currentChoices);
        DBHelper.saveCurrentState(currentState);
        DBHelper.saveWrittenMessages(writtenMessages);
        DBHelper.saveNodeMap(nodeMap);
        DBHelper.saveCurrentNode(currentNode);
    }

    /**
     * Brings a pending step back in line with the stored wake-up time. If that time has passed,
     * the current node plays after its typing delay and the time is cleared; if not, only the
     * remaining wait is scheduled. Nothing happens without a Timer and a stored positive wake-up
     * time, and currentNode must be set.
     */
    public void onResumeAction() {
        if(timer != null) {

            Long wakeUpTime = DBHelper.getWakeUpTime();
            if(wakeUpTime != null && wakeUpTime > 0L) {
                long now = new Date().getTime();
                timer.cancel();
                if(now >= wakeUpTime) {
                    // nie wysylaj powiadomienia, tylko ustaw timer
                    String currentText = currentNode.getCurrentText();
                    int delay = (currentText != null) ? getDelay(currentText) : ServiceConstants.NO_DELAY;
                    startTimer(currentNode, delay);

                    // zresetuj czas do wstania
                    DBHelper.saveWakeUpTime(null);
                } else {
                    long delay = wakeUpTime - now;
                    startTimer(currentNode, delay, false);
                }
            }

        }
    }


    private void setAlarm(Node node) {
        final Calendar calendar = Calendar.getInstance();
        Log.d(T, "setAlarm, now: " + calendar);
        // add action time in minutes
        calendar.add(Calendar.MINUTE, node.getAction().getTime());

        Log.d(T, "setAlarm, alarm time: " + calendar);

        Intent intent = new Intent(getActivity(), AlarmReceiver.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra("TEST_VAL", 123.1);

        PendingIntent sender = PendingIntent.getBroadcast(getActivity(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Get the AlarmManager service
        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            }

        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

}
