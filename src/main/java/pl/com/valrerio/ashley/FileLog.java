package pl.com.valrerio.ashley;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends the app's log, a line a call, to ashley_log.txt in external storage. Timer threads call
 * this too, so writes are synchronized. A failed write is logged and the app goes on.
 */
public class FileLog {

    private static final String T = "FileLog";
    private static final String LOG_FILE_NAME = "ashley_log.txt";

    public static void appendLog(String text) {
        writeLine(text);
    }

    public static void appendLog(String tag, String text) {
        writeLine(tag + ": " + text);
    }

    private static synchronized void writeLine(String line) {
        File logFile = new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            FileWriter writer = new FileWriter(logFile, true);
            writer.write(time + " " + line + "\n");
            writer.close();
        } catch (IOException e) {
            Log.e(T, "Can't write to log file: " + e.getMessage());
        }
    }

    private static void saveStackTrace() {
    }
}
