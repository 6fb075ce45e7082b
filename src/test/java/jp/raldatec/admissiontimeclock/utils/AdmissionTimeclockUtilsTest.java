/*
 * Exercises the kiosk's QR handling in AdmissionTimeclockUtils under Robolectric: visitor
 * admission and leave against the facility stub, staff go-work and leave-work against a cloud
 * stub, and the admission/timeclock home activity from menu click to the history the stub stores.
 * The qr helper builds reservation QR text by Triple-DES encrypting a visitor string with a key
 * and IV derived by hash. The run and runWork helpers start the asynchronous calls and block on
 * CloudStub.waitFor until the listener reports. Outcomes are read back from the stubs' own
 * endpoints and from the local unsent-history queue in ReceptionDBUtils. Each test gets a fresh
 * FacilityStub, created in setUp and stopped in tearDown.
 */
package jp.raldatec.admissiontimeclock.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;

import com.google.zxing.client.android.Intents;

import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.R;
import jp.raldatec.admissiontimeclock.activity.AdmissionTimeclockHomeActivity;
import jp.raldatec.admissiontimeclock.activity.RegisterGuestInfoActivity;
import jp.raldatec.preference.PreferenceUtils;
import jp.dranorel.management.CipherUtils;
import jp.dranorel.preference.MotSettings;
import jp.raldatec.FacilityStub;
import jp.raldatec.admissiontimeclock.data.ReservedVisitorInfo;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.renvenor.CloudStub;

/**
 * QR admission and leave at the admission/timeclock kiosk against the facility-reserve stub
 * (stubs/servers/facility, client FR1000): the encrypted visitor data of the QR is decrypted, the
 * history is sent, and a history the server asks to resend (E21) is queued and sent first next time.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmissionTimeclockUtilsTest {
    /**
     * Kept equal to the client the stub is seeded with, so history queries below ask for the same
     * client the settings name.
     */
    private static final String CLIENT = FacilityStub.CLIENT;
    private FacilityStub mFacility;

    @Before
    public void setUp() throws Exception {
        // Constructing the stub also writes the facility cloud URL and client ID into the shared
        // settings, so every test starts pointed at this test's own port.
        mFacility = new FacilityStub();
    }

    @After
    public void tearDown() {
        mFacility.stop();
    }

    /**
     * Thin wrapper so tests can set stub state and read stub results with one call.
     */
    private String post(String path, String body) throws Exception {
        return mFacility.post(path, body);
    }

    /**
     * SHA-1 gives 20 bytes, and Arrays.copyOf truncates or zero-pads them to length: 24 pads four
     * zero bytes for a DESede key, and 8 keeps the first eight bytes for the CBC IV. The source is
     * hashed as UTF-16LE bytes, so the same text in another charset gives a different key.
     */
    private static byte[] hash(String source, int length) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return Arrays.copyOf(md.digest(source.getBytes("UTF-16LE")), length);
    }

    /** The QR text a reservation mail carries: the code and the visitor data encrypted with it. */
    private static String qr(String reserveCd, String visitor) throws Exception {
        // The key text is the code, eight zeros and the code again; for "R123" it is
        // "R12300000000R123". Each reservation code therefore yields its own key.
        String key = reserveCd + "00000000" + reserveCd;
        // Encrypts with DESede/CBC/PKCS5Padding, using the 24-byte key hash and an 8-byte IV hash
        // of a fixed string, all in UTF-16LE, so the utility under test must derive the same key
        // from reservecd to read pardata.
        String data = CipherUtils.encrypt(visitor, "DESede", "CBC", "PKCS5Padding", hash(key, 24), hash("valtec24", 8), "UTF-16LE");
        return "reservecd=" + reserveCd + "&pardata=" + data;
    }

    /**
     * Blocks until the asynchronous admission or leave finishes. A failure only sets done, so it
     * returns null and the caller's assertions see no visitor.
     */
    private static ReservedVisitorInfo run(boolean admission, String data) throws Exception {
        // One-element arrays let the anonymous listener write results that the enclosing method
        // reads after the wait.
        final ReservedVisitorInfo[] result = {null};
        final boolean[] done = {false};
        ResultListener<ReservedVisitorInfo> listener = new ResultListener<ReservedVisitorInfo>() {
            @Override
            public void onResultsSucceded(ReservedVisitorInfo info) {
                result[0] = info;
                done[0] = true;
            }

            @Override
            public void onResultsFail(Exception error) {
                done[0] = true;
            }
        };
        if (admission) {
            AdmissionTimeclockUtils.processAdmissionAsync(data, listener, RuntimeEnvironment.getApplication(), false);
        } else {
            AdmissionTimeclockUtils.processLeaveAsync(data, listener, RuntimeEnvironment.getApplication(), false);
        }
        // Polls until either callback has run; without this wait the method would return before
        // the background work had reported.
        CloudStub.waitFor(() -> done[0]);
        return result[0];
    }

    @Test
    public void qrAdmissionDecryptsAndQueuesUnsentHistory() throws Exception {
        // Marks the client busy on the stub, so the history sent with this admission is turned
        // back with E21 and must stay queued locally.
        post("/stub/facility/client", new JSONObject().put("CloudClientID", CLIENT).put("busy", true).toString());

        // The visitor string has three fields split by "@@@": e-mail, name and extension, as the
        // three assertions below read them back.
        ReservedVisitorInfo visitor = run(true, qr("R123", "guest@example.com@@@Hanako Suzuki@@@201"));

        assertEquals("Hanako Suzuki", visitor.getName());
        assertEquals("guest@example.com", visitor.getEmail());
        assertEquals("201", visitor.getExtNum());
        // The send error code is kept on the visitor info, and the one queued row shows the
        // refused history was stored for a later send.
        assertEquals("E21", visitor.getSendLogErrorCd());
        assertEquals(1, ReceptionDBUtils.getUnSentAdmissionHistoryList().size());

        // The server takes histories again: the queued admission goes first, then the leave.
        post("/stub/facility/client", new JSONObject().put("CloudClientID", CLIENT).put("busy", false).toString());
        // Busy is now cleared, so this leave first flushes the queued admission and then sends its
        // own history.
        ReservedVisitorInfo leave = run(false, qr("R123", "guest@example.com@@@Hanako Suzuki@@@201"));

        assertTrue(leave.isValid());
        assertTrue(ReceptionDBUtils.getUnSentAdmissionHistoryList().isEmpty());
        // The stub returns every history it accepted for the client as a JSON array, in the order
        // received.
        JSONArray history = new JSONArray(post("/stub/facility/history?CloudClientID=" + CLIENT, ""));
        assertEquals(2, history.length());
        // Index 0 is the queued admission (division "1") and index 1 is the leave (division "2"),
        // which shows the queue is sent before the new history.
        assertEquals("1", history.getJSONObject(0).getString("AdmissionAndExitDiv"));
        assertEquals("2", history.getJSONObject(1).getString("AdmissionAndExitDiv"));
        assertEquals("R123", history.getJSONObject(1).getString("ReserveCode"));
    }

    /**
     * Same blocking pattern as run, but the listener yields a message string. A success with a
     * null message and a failure both return null.
     */
    private static String runWork(boolean goWork, String data) throws Exception {
        final String[] result = {null};
        final boolean[] done = {false};
        ResultListener<String> listener = new ResultListener<String>() {
            @Override
            public void onResultsSucceded(String msg) {
                result[0] = msg;
                done[0] = true;
            }

            @Override
            public void onResultsFail(Exception error) {
                done[0] = true;
            }
        };
        if (goWork) {
            // Go-work and leave-work take the staff QR text and report through the same listener
            // type.
            AdmissionTimeclockUtils.processGoWorkAsync(data, listener, RuntimeEnvironment.getApplication(), false);
        } else {
            AdmissionTimeclockUtils.processLeaveWorkAsync(data, listener, RuntimeEnvironment.getApplication(), false);
        }
        CloudStub.waitFor(() -> done[0]);
        return result[0];
    }

    /** A staff QR (key and encrypted account) punches that staff in and out at the cloud. */
    @Test
    public void qrGoWorkAndLeaveWork() throws Exception {
        CloudStub cloud = new CloudStub();
        try {
            // The kiosk's cloud account has logged in: its data server and virtual code are stored.
            MotSettings.getSharedPreferences().edit()
                    .putString(MotSettings.MiveRo.PREF_DATA_SERVER, "127.0.0.1:" + cloud.port)
                    .putString(MotSettings.MiveRo.PREF_VIRTUAL_CUSTOMER_CODE, "demo")
                    .commit();
            // Staff QRs carry the key in clear text next to the data, and the key is hashed
            // directly instead of being built from a reservation code.
            String key = "k3y";
            // The decrypted payload is a form-style string of contract client code, user ID and
            // password.
            String body = CipherUtils.encrypt("ContClientCd=1000&uid=user1&pw=pass1", "DESede", "CBC", "PKCS5Padding",
                    hash(key, 24), hash("valtec24", 8), "UTF-16LE");
            String staffQr = "key=" + key + "&data=" + body;

            // A null message is the expected outcome of a successful punch. The stub's current
            // status for the account then reads 2 after go-work and 8 after leave-work.
            assertNull(runWork(true, staffQr));
            assertEquals(2, cloud.post("/demo/outside_api/Attendance/getCurrentStatus.aspx", CloudStub.account())
                    .getJSONObject("currentstatus").getInt("status"));
            assertNull(runWork(false, staffQr));
            assertEquals(8, cloud.post("/demo/outside_api/Attendance/getCurrentStatus.aspx", CloudStub.account())
                    .getJSONObject("currentstatus").getInt("status"));

            // A second staff account whose password holds "=" punches in with the whole password.
            new java.net.URL("http://127.0.0.1:" + cloud.port
                    + "/stub/cloud/account?cid=1001&uid=user2&pw=pa%3Dss&virtual=demo").openStream().close();
            // The payload's pw value "pa=ss" holds an "=". The stub account above was registered
            // with it URL-encoded as %3D, so the stub holds the same password.
            body = CipherUtils.encrypt("ContClientCd=1001&uid=user2&pw=pa=ss", "DESede", "CBC", "PKCS5Padding",
                    hash(key, 24), hash("valtec24", 8), "UTF-16LE");
            // The punch succeeds only if the utility splits each pair at its first "=" and keeps
            // the rest of the value intact.
            assertNull(runWork(true, "key=" + key + "&data=" + body));
        } finally {
            cloud.stop();
        }
    }

    /**
     * The admission kiosk started by intent: a leave QR shows its result; guest admission, once
     * its call has ended, asks for the guest's details (RegisterGuestInfoActivity) and then reads
     * the guest's QR, whose code is sent as the GuestCode of an admission history; a later call's
     * end asks no more.
     */
    @Test
    public void kioskLeaveQrAndGuestInfo() throws Exception {
        // Time clock use is turned off before the activity starts, so the kiosk builds its
        // admission menus rather than the timeclock ones.
        PreferenceUtils.AdmissionTimeclock.setUseTimeClock(false);
        // CAMERA is granted in the shadow application before setup, because the menus below start
        // the QR scanner for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<AdmissionTimeclockHomeActivity> home = Robolectric.buildActivity(AdmissionTimeclockHomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdmissionTimeclockHomeActivity.class)).setup();
        AdmissionTimeclockHomeActivity kiosk = home.get();
        // Runs the work the activity posted to the main looper during setup before any button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();

        kiosk.findViewById(R.id.btnMenu4).performClick();
        // Robolectric records the scanner launch instead of starting it; receiveResult then feeds
        // back a scan result as if the scanner had returned this QR.
        ShadowActivity.IntentForResult scan = shadowOf(kiosk).getNextStartedActivityForResult();
        shadowOf(kiosk).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, qr("R123", "guest@example.com@@@Hanako Suzuki@@@201")));
        TextView message = kiosk.findViewById(R.id.tvCallMsg);
        String left = kiosk.getString(R.string.reception_admissionTimeclock_readqr_msg_leave_success);
        // The leave completes on a background task, so the test waits until the message view shows
        // the leave-success text. contentEquals compares it with the CharSequence the view holds.
        CloudStub.waitFor(() -> left.contentEquals(message.getText()));

        // No delivery number is set, so no call is made; the end of the call brings the form.
        kiosk.findViewById(R.id.btnMenu3).performClick();
        // Called directly so the kiosk handles the end of the guest-admission call without any
        // real call being made.
        kiosk.onCallStateChanged();
        ShadowActivity.IntentForResult form = shadowOf(kiosk).getNextStartedActivityForResult();
        // The end of the first call must open the guest-info form for a result.
        assertEquals(RegisterGuestInfoActivity.class.getName(), form.intent.getComponent().getClassName());
        ActivityController<RegisterGuestInfoActivity> guest = Robolectric.buildActivity(RegisterGuestInfoActivity.class, form.intent).setup();
        ((EditText) guest.get().findViewById(R.id.etVisitorInfo)).setText("Hanako Suzuki, ABC Corp.");
        guest.get().findViewById(R.id.btnRegister).performClick();
        assertTrue(guest.get().isFinishing());
        // The form's own result code is passed back, so the kiosk goes on exactly as it would
        // after a real registration.
        shadowOf(kiosk).receiveResult(form.intent, shadowOf(guest.get()).getResultCode(), null);
        // After the form, the kiosk opens a second scan whose prompt asks for the guest's QR.
        Intent guestScan = shadowOf(kiosk).getNextStartedActivityForResult().intent;
        assertEquals(kiosk.getString(R.string.reception_admissionTimeclock_readqr_msg_guestAdmission),
                guestScan.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        // The scanned text is taken as the guest code.
        shadowOf(kiosk).receiveResult(guestScan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "G-0001"));
        String admitted = kiosk.getString(R.string.reception_admissionTimeclock_readqr_msg_admission_success);
        CloudStub.waitFor(() -> admitted.contentEquals(message.getText()));
        // Index 1 is the guest admission; index 0 is the leave sent earlier in this same test.
        JSONArray history = new JSONArray(post("/stub/facility/history?CloudClientID=" + CLIENT, ""));
        assertEquals("G-0001", history.getJSONObject(1).getString("GuestCode"));
        assertEquals("1", history.getJSONObject(1).getString("AdmissionAndExitDiv"));

        // A later call's end, as the app broadcasts it, brings no second form.
        LocalBroadcastReceiver.sendEndCallIntent();
        // Lets the broadcast reach the kiosk's receiver before the test checks that nothing more
        // was started.
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the kiosk asked for the guest form only once.
        assertNull(shadowOf(kiosk).getNextStartedActivityForResult());

        guest.destroy();
        // Runs the home activity through its remaining lifecycle so its receivers and work are
        // released before the next test.
        home.pause().stop().destroy();
    }
}
