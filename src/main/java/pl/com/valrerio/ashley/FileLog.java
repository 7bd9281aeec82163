package pl.com.valrerio.ashley;

/**
 * Every method body is empty, so appendLog calls write nothing.
 */
public class FileLog {

    public static void appendLog(String text) {
    }

    public static void appendLog(String tag, String text) {
    }

    private static void saveStackTrace() {
    }
}
