/*
 * Checks that opening Ashley's conversation writes a timestamped start line and her first message
 * to ashley_log.txt on external storage.
 */
package pl.com.valrerio.ashley;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

public class FileLogTest extends AppTestBase {

    @Test
    public void startAndAshleysFirstLineAreAppendedToLogFile() throws Exception {
        openAshley();
        waitUntil("first line", messageCount(1));

        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "ashley_log.txt").toPath()), StandardCharsets.UTF_8);
        // (?s) lets .* cross newlines, so the start line may sit anywhere; its stamp needs
        // two-digit hours, minutes and seconds plus three-digit milliseconds, as in 09:05:07.123.
        assertTrue(log.matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d{3} Application start\n.*"));
        assertTrue(log.contains(" PlotHandler: message: Hi?\n"));
    }
}
