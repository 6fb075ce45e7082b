/*
 * Covers the log side of DLCenterUtils and DranoRelIntentService. One test rebuilds the expected
 * access key from the current date and checks it against getOptions. The other writes an outdated
 * log file and a fresh line, then runs the rotation and upload intents one after the other through
 * runNextServiceIntent. It then reads the local server's record of the upload to check the key
 * field and the zip's first entry. The rotation is awaited before the upload, so the old file is
 * already gone when the zip is built.
 */
package jp.dranorel.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.dranorel.DranoRelIntentService;
import jp.dranorel.LogUtils;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.sipua.R;
import jp.mivero.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DLCenterUtilsTest {

    /**
     * The log upload's access key "k": the letters KEYCHARS, each followed by one digit of
     * 30000000 - today (yyyymmdd), the digits read from the last one back.
     */
    @Test
    public void accessKeyEncodesTodaysDate() {
        Map<String, String> options = DLCenterUtils.getOptions();
        String key = options.get("k");
        Calendar cal = Calendar.getInstance();
        // Calendar months start at zero, hence the + 1; the result is today as a yyyymmdd integer.
        int today = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
                + cal.get(Calendar.DAY_OF_MONTH);

        // While today is in the 2000s, 30000000 - today lies between 9000000 and 9999999. Its
        // seven digits, interleaved with the eight letters, give 15 characters.
        assertEquals(15, key.length());
        StringBuilder letters = new StringBuilder();
        StringBuilder digits = new StringBuilder();
        // Even positions hold the letters and odd positions the digits, so this split undoes the
        // interleaving.
        for (int i = 0; i < key.length(); i++) {
            (i % 2 == 0 ? letters : digits).append(key.charAt(i));
        }
        assertEquals("KEYCHARS", letters.toString());
        // The digits were written from the last one back, so reversing them gives the number
        // itself.
        assertEquals(30000000 - today, Integer.parseInt(digits.reverse().toString()));
        // The o option carries the OS release with its dots turned into underscores.
        assertEquals(android.os.Build.VERSION.RELEASE.replace('.', '_'), options.get("o"));
    }

    @After
    public void tearDown() throws Exception {
        EngineTestSupport.haltEngine();
    }

    /** Runs the service intent the app sent last (DranoRelIntentService handles it on its thread). */
    private static void runNextServiceIntent() throws Exception {
        // Consumes the next recorded service start, so each call runs the intent sent just before
        // it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DranoRelIntentService service = Robolectric.buildService(DranoRelIntentService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * The daily rotation drops logs older than the kept generations; the upload sends today's
     * logs as a zip (l1) with the access key to errlog.aspx, and the server's "0" is a success.
     */
    @Test
    public void logsRotateAndUploadAsZip() throws Exception {
        // Debug logging is switched on before the line is written that the upload is expected to
        // carry.
        MotSettings.getSharedPreferences().edit().putBoolean("outputDebugLog", true).commit();
        // the folder LogUtils fixed when it loaded (an earlier test's data folder, in this JVM)
        java.lang.reflect.Field dir = LogUtils.class.getDeclaredField("LOGDIR");
        // LOGDIR is private and static, so reflection reads it. The old file has to go in that
        // same folder for the rotation to see it.
        dir.setAccessible(true);
        File logs = (File) dir.get(null);
        // A year-2000 name puts this file well before any kept generation, so the rotation is
        // expected to delete it.
        File old = new File(logs, "log_20000101_SIP.txt");
        assertTrue(old.createNewFile());
        LogUtils.put("SIP", "today's line");

        DranoRelIntentService.sendRotateDebugLogIntent();
        runNextServiceIntent();
        // The service works on its own thread, so waiting here keeps the upload from starting
        // before the old file is gone.
        EngineTestSupport.await("the rotation", () -> !old.exists());

        // This server keeps uploaded files under a fresh temporary folder, which its /admin/state
        // later names.
        StubServer server = new StubServer("vendor", "server.py", "VENDOR_PORT", "VENDOR_DATA",
                java.nio.file.Files.createTempDirectory("vendorstub").toString());
        try {
            server.takeHttps("phone.service.example", -1);
            DranoRelIntentService.sendUploadDebugLogsIntent();
            runNextServiceIntent();
            String success = RuntimeEnvironment.getApplication().getString(R.string.msg_upload_file_success);
            // The upload is awaited through its success toast; only then is the server's state
            // read.
            EngineTestSupport.await("the upload", () -> success.equals(ShadowToast.getTextOfLatestToast()));

            // Each upload is listed with its form fields and the folder holding its files. The
            // first one is this test's.
            JSONObject upload = new JSONObject(server.get("/admin/state")).getJSONArray("uploads").getJSONObject(0);
            assertEquals(DLCenterUtils.getOptions().get("k"), upload.getJSONObject("fields").getString("k"));
            File zip = new File(upload.getString("dir"), "l1_logfiles.zip");
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                ZipEntry entry = in.getNextEntry();
                // The first entry has to be a dated SIP log holding today's line, not the deleted
                // year-2000 file.
                assertTrue(entry.getName().matches("log_\\d{8}_SIP\\.txt"));
                assertTrue(new String(in.readAllBytes()).contains("today's line"));
                assertFalse(entry.getName().startsWith("log_2000"));
            }
        } finally {
            server.stop();
        }
    }
}
