/*
 * Persists game progress in one SnappyDB store held in static fields: written messages, the node
 * map, the current node, contact, choices and state, a wake-up time and a game-started flag. init
 * must run before any other method, since each uses the static db handle. Objects go in as JSON
 * through AppUtils.gson and come back through TypeTokens for generic types. Apart from init,
 * failures are printed and swallowed, so getters fall back to null, false or an empty collection.
 */
package pl.com.valrerio.ashley.db;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pl.com.valrerio.ashley.AppUtils;
import pl.com.valrerio.ashley.model.Choice;
import pl.com.valrerio.ashley.model.Contact;
import pl.com.valrerio.ashley.model.Message;
import pl.com.valrerio.ashley.model.Node;

public class DBHelper {

    private DBHelper() {
    }

    /**
     * Kept so clearDB can reopen the store after destroying it.
     */
    private static Context context;
    private static DB db = null;

    private final static String WRITTEN_MESSAGES = "WRITTEN_MESSAGES";
    private final static String NODE_MAP = "NODE_MAP";
    private final static String CURRENT_NODE = "CURRENT_NODE";
    private final static String CURRENT_CONTACT = "CURRENT_CONTACT";
    private static final String CURRENT_CHOICES = "CURRENT_CHOICES";
    private static final String CURRENT_STATE = "CURRENT_STATE";
    private static final String WAKE_UP_DATE = "WAKE_UP_DATE";
    private static final String GAME_STARTED = "GAME_STARTED";

    /**
     * Opens the store and remembers the context; a failure to open is rethrown as a
     * RuntimeException, unlike every other method here.
     */
    public static void init(Context context) {
        DBHelper.context = context;
        try {
            db = DBFactory.open(context);
        } catch (SnappydbException e) {
            e.printStackTrace();
            throw new RuntimeException("Can't open database: " + e.getMessage());
        }
    }

    public static void closeDB() {
        try {
            db.close();
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the whole store, then reopens an empty one with the context saved by init; if
     * destroy throws, init is skipped and the old handle stays in db.
     */
    public static void clearDB() {
        try {
            db.destroy();
            init(context);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    public static void saveWrittenMessages(LinkedList<Message> messageList) {
        try {
            db.put(WRITTEN_MESSAGES, AppUtils.gson.toJson(messageList));
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list rather than null when nothing was saved or the read fails.
     */
    public static LinkedList<Message> getWrittenMessages() {
        try {
            if (db.exists(WRITTEN_MESSAGES)) {
                String serial = db.get(WRITTEN_MESSAGES);
                Type type = new TypeToken<LinkedList<Message>>() {
                }.getType();
                return AppUtils.gson.fromJson(serial, type);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return new LinkedList<Message>();
    }

    public static void saveNodeMap(Map<Integer, Node> nodeMap) {
        try {
            db.put(NODE_MAP, AppUtils.gson.toJson(nodeMap));
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    public static Map<Integer, Node> getNodesMap() {
        try {
            if (db.exists(NODE_MAP)) {
                String serial = db.get(NODE_MAP);
                Type type = new TypeToken<Map<Integer, Node>>() {
                }.getType();
                return AppUtils.gson.fromJson(serial, type);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        // Empty map when the key is missing or reading fails.
        return new HashMap<>();
    }

    public static void saveCurrentNode(Node node) {
        try {
            db.put(CURRENT_NODE, AppUtils.gson.toJson(node));
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when no node was saved or the read failed.
     */
    @Nullable
    public static Node getCurrentNode() {
        try {
            if (db.exists(CURRENT_NODE)) {
                String serial = db.get(CURRENT_NODE);
                Type type = new TypeToken<Node>() {
                }.getType();
                return AppUtils.gson.fromJson(serial, type);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void saveCurrentContact(Contact contact) {
        try {
            db.put(CURRENT_CONTACT, AppUtils.gson.toJson(contact));
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static Contact getCurrentContact() {
        try {
            if (db.exists(CURRENT_CONTACT)) {
                String serial = db.get(CURRENT_CONTACT);
                Type type = new TypeToken<Contact>() {
                }.getType();
                return AppUtils.gson.fromJson(serial, type);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passing null stores the JSON literal null, which Gson reads back as null, so
     * getCurrentChoices can return null as well as an empty list.
     */
    public static void saveCurrentChoices(@Nullable List<Choice> choices) {
        try {
            db.put(CURRENT_CHOICES, AppUtils.gson.toJson(choices));
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static List<Choice> getCurrentChoices() {
        try {
            if (db.exists(CURRENT_CHOICES)) {
                String serial = db.get(CURRENT_CHOICES);
                Type type = new TypeToken<List<Choice>>() {
                }.getType();
                return AppUtils.gson.fromJson(serial, type);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        // Empty list only when the key is missing or reading fails.
        return new ArrayList<>();
    }

    /**
     * Stored as a raw string, not JSON, and read back unchanged by getCurrentState.
     */
    public static void saveCurrentState(String currentState) {
        try {
            db.put(CURRENT_STATE, currentState);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    public static String getCurrentState() {
        try {
            if (db.exists(CURRENT_STATE)) {
                return db.get(CURRENT_STATE);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the date as epoch milliseconds; a null date deletes the key, so getWakeUpTime then
     * returns null.
     */
    public static void saveWakeUpTime(@Nullable Date nextDate) {
        try {
            if (nextDate != null) {
                db.put(WAKE_UP_DATE, nextDate.getTime());
            } else {
                db.del(WAKE_UP_DATE);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: 5 minutes becomes 300000 ms, which saveWakeUpTimeDelayMs adds to the current time.
     */
    public static void saveWakeUpTime(int delayMinutes) {
        long delayMs = TimeUnit.MINUTES.toMillis(delayMinutes);
        saveWakeUpTimeDelayMs(delayMs);
    }

    public static void saveWakeUpTimeDelayMs(long delayMs) {
        Date date = new Date();
        // Current time plus the delay; a negative delay yields a time already past.
        date.setTime(date.getTime() + delayMs);
        Log.d("DBHelper", "saveWakeUpTime delayMs=" + delayMs + "   " + date);
        saveWakeUpTime(date);
    }

    public static Long getWakeUpTime() {
        try {
            if (db.exists(WAKE_UP_DATE)) {
                // Read back as Long to match the long that saveWakeUpTime writes.
                return db.getObject(WAKE_UP_DATE, Long.class);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only ever writes true; within this class only clearDB removes the flag.
     */
    public static void saveGameStarted() {
        try {
            db.putBoolean(GAME_STARTED, true);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    public static boolean isGameStarted() {
        try {
            if (db.exists(GAME_STARTED)) {
                return db.getBoolean(GAME_STARTED);
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        // False when the flag was never written or reading fails.
        return false;
    }
}
