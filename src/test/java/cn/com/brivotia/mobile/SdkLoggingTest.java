/*
 * Checks how the SDK's java.util.logging logger ships records to the server's /log/uploadLog
 * route. Upload is asynchronous, so each test polls the server's recorded calls with waitFor. When
 * uploads fail, records are appended one per line to a backup file in the cache directory and
 * resent by the next initialization. A third test checks the on-device log directory that
 * deleteLog removes.
 */
package cn.com.brivotia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.brivotia.mobile.android.IMSSdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import mauth.MAuthServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkLoggingTest extends SdkTestBase {

    /**
     * Reads the "data" form field of every recorded upload as JSON and keeps its "message";
     * optString gives "" rather than throwing when the key is absent.
     */
    private List<String> uploadedMessages() throws Exception {
        List<String> messages = new ArrayList<>();
        for (Map<String, String> form : server.calls("/log/uploadLog")) {
            messages.add(new JSONObject(form.get("data")).optString("message"));
        }
        return messages;
    }

    @Test
    public void eachLogRecordIsUploadedAsOneJsonLine() throws Exception {
        assertEquals("000000", init().getResultID());
        IMSSdk.mLogger.log(Level.SEVERE, "hello");

        // The record goes up in the background, so the test idles the main looper until exactly
        // one upload is recorded.
        waitFor(() -> server.calls("/log/uploadLog").size() == 1);
        String data = server.calls("/log/uploadLog").get(0).get("data");
        // Each record travels as a single JSON object with no trailing newline.
        assertFalse(data.endsWith("\n"));
        JSONObject record = new JSONObject(data);
        assertEquals("hello", record.getString("message"));
        assertEquals("SEVERE", record.getString("level"));
        // The record embeds the device block, whose identifier must match the SDK's own
        // deviceIdentifier().
        assertEquals(IMSSdk.deviceIdentifier(), record.getJSONObject("device").getString("identifier"));
    }

    @Test
    public void failedUploadsAreKeptAndSentAgainAtTheNextStart() throws Exception {
        assertEquals("000000", init().getResultID());
        // A handler that throws makes every upload fail, which drives records into the backup
        // file.
        server.on("/log/uploadLog", form -> {
            throw new IOException("log store down");
        });
        IMSSdk.mLogger.log(Level.SEVERE, "first");
        IMSSdk.mLogger.log(Level.SEVERE, "second");
        File backup = new File(context.getCacheDir(), IMSSdk.BACKUP_LOG_FILE_NAME);
        // One backup line per failed record: two records, two lines.
        waitFor(() -> backup.exists() && lines(backup) == 2);

        server.on("/log/uploadLog", form -> MAuthServer.reply("000000"));
        // Re-initializing with uploads working resends the backed-up records.
        assertEquals("000000", init().getResultID());
        // Four calls: the two failed first attempts are still recorded by the server, plus the two
        // resends. Sorting removes any dependence on send order.
        waitFor(() -> server.calls("/log/uploadLog").size() == 4);
        List<String> messages = uploadedMessages();
        Collections.sort(messages);
        assertEquals(List.of("first", "first", "second", "second"), messages);
        // The backup file is removed once its records have gone up.
        assertFalse(backup.exists());
    }

    @Test
    public void xlogWritesUnderTheLogPathThatDeleteLogRemoves() throws Exception {
        assertEquals("000000", init().getResultID());
        File logDir = new File(IMSSdk.getLogPath());
        // The log path is the "infosec_log" folder under the external cache directory.
        assertEquals(new File(context.getExternalCacheDir(), "infosec_log"), logDir);
        waitFor(() -> logDir.isDirectory() && logDir.list().length > 0);
        assertTrue(IMSSdk.deleteLog());
        assertFalse(logDir.exists());
    }

    /**
     * Returns -1 on a read error, so a file being written concurrently makes the waitFor condition
     * false instead of throwing.
     */
    private static int lines(File file) {
        try {
            return Files.readAllLines(file.toPath()).size();
        } catch (IOException e) {
            return -1;
        }
    }
}
