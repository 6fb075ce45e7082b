/*
 * Tests the chat login paths against the chat server stub: PBX login with main number, extension
 * and password, cloud account login, and SMS code registration. Each test starts a fresh stub,
 * which resets shared singletons and points the chat server setting at it, and stops it
 * afterwards. The private login helper walks from the CHAT menu through the chat home to the login
 * screen and submits the form. Callers then wait, since the login runs in the background and posts
 * its result to the main looper.
 */
package jp.dorleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.localdb.TalkHistory;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

/**
 * The PBX login of the chat (main number, extension, password) against the chat server stand-in,
 * and what the chat home then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLoginTest {

    private ChatStub mStub;

    @Before
    public void setUp() throws Exception {
        // startFresh is used rather than new ChatStub, so screens and settings left by an earlier
        // test in the JVM cannot react to this one.
        mStub = ChatStub.startFresh();
    }

    @After
    public void tearDown() {
        mStub.stop();
    }

    /** From the home: CHAT opens the chat start, its chat home sends a user with no account to the login. */
    private PbxorSmsRegisterActivity login(String main, String ext, String pass) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Authentication built with the CHAT menu intent starts the chat home, and that home,
        // finding no account, then starts the login screen.
        Robolectric.buildActivity(Authentication.class, jp.dranorel.sipua.ui.BottomMenu.createMenuIntent(app,
                jp.dranorel.preference.FunctionMenu.CHAT)).setup();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(MainMenuActivity.class, home).setup();
        // The redirect to the login screen happens asynchronously, so the next started activity is
        // peeked until one appears.
        ChatStub.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent register = shadowOf(app).getNextStartedActivity();
        assertEquals(PbxorSmsRegisterActivity.class.getName(), register.getComponent().getClassName());
        PbxorSmsRegisterActivity activity = Robolectric.buildActivity(PbxorSmsRegisterActivity.class, register)
                .setup().get();
        ((EditText) activity.findViewById(R.id.etPbxMainNum)).setText(main);
        ((EditText) activity.findViewById(R.id.etPbxExtensionNum)).setText(ext);
        ((EditText) activity.findViewById(R.id.etPbxPass)).setText(pass);
        // Returns right after the click, while the login request is still pending.
        activity.findViewById(R.id.pbxRegisterBtn).performClick();
        return activity;
    }

    /**
     * A logs in while B's message waits: the chat home opens, the talk with B is stored with one
     * unread message, the unread total is 1, and the home lists B as a talk.
     */
    @Test
    public void pbxLoginOpensMainMenuWithTalksAndUnreadCount() throws Exception {
        // pbxUser creates the user on the server; A's id is kept so B's message can be addressed
        // to A.
        String aId = mStub.pbxUser("0311112222", "201", "pw-a").getJSONObject("user").getString("_id");
        JSONObject b = mStub.pbxUser("0311112222", "202", "pw-b");
        // B's message is posted before A logs in, so the app sees it as unread in its first fetch.
        mStub.post(b.getString("token"), "sendMessageToUser", new JSONObject()
                .put("to_user_id", aId).put("message_type", "text").put("message_target_type", "user")
                .put("body", "hello A").put("created", 1700000000L));

        login("0311112222", "201", "pw-a");
        ChatStub.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        // Slot 0 of the user management holds the PBX login; slot 1 holds the cloud login.
        assertEquals(aId, DranoRelApp.getUsersManagement().getLoginUser(0).getId());
        assertTrue(DranoRelApp.getChatPreferences().getPbxAuthSuccess());

        String bId = b.getJSONObject("user").getString("_id");
        // The stored talk is keyed by the partner's id in slot 0; one unread message makes both
        // the talk's count and the total 1.
        TalkHistory talk = DorleriaDBUtils.getTalkHistory(0, bId);
        assertNotNull(talk);
        assertEquals("hello A", talk.getLastMessage());
        assertEquals(1, talk.getUnreadCnt());
        assertEquals(1, DranoRelApp.getUnreadCnt(0));

        MainMenuActivity home = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
        // The list fills from a background load, so its count is polled.
        ChatStub.waitFor(() -> ((ListView) home.findViewById(R.id.lvTalks)).getAdapter().getCount() == 1);
        home.findViewById(R.id.btnTabTalks).performClick();
        assertTrue(home.findViewById(R.id.lvTalks).isShown());
    }

    /** A wrong password keeps the login screen and says the login failed. */
    @Test
    public void wrongPbxPasswordShowsAuthFailed() throws Exception {
        mStub.pbxUser("0311112222", "201", "pw-a");

        PbxorSmsRegisterActivity activity = login("0311112222", "201", "wrong");
        // The toast comes from the background login, so the test waits for it instead of reading a
        // stale null.
        ChatStub.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.msg_auth_failed), ShadowToast.getTextOfLatestToast());
        // Nothing started means the login screen stays.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(DranoRelApp.getChatPreferences().getPbxAuthSuccess());
    }

    /**
     * Cloud login (account type 1): with the cloud account stored, CHAT opens the home, which logs
     * in to the cloud service and then to the chat server as that cloud user.
     */
    @Test
    public void cloudAccountLogsInFromTheHome() throws Exception {
        // The cloud stub is stopped in finally, so a failing assertion does not leave it running.
        jp.renvenor.CloudStub cloud = new jp.renvenor.CloudStub();
        try {
            // Account type 1 makes the home take the cloud login path.
            DranoRelApp.getChatPreferences().setActiveAccountType(1);
            android.app.Application app = RuntimeEnvironment.getApplication();
            Robolectric.buildActivity(Authentication.class, jp.dranorel.sipua.ui.BottomMenu.createMenuIntent(app,
                    jp.dranorel.preference.FunctionMenu.CHAT)).setup();
            Intent home = shadowOf(app).getNextStartedActivity();
            Robolectric.buildActivity(MainMenuActivity.class, home).setup();

            // Waits for slot 1 to be filled; slot 0 must stay empty, since no PBX login took
            // place.
            ChatStub.waitFor(() -> DranoRelApp.getUsersManagement().getLoginUser(1) != null);
            assertEquals(jp.renvenor.CloudStub.CID, DranoRelApp.getUsersManagement().getLoginUser(1).getCustomerCode());
            assertTrue(DranoRelApp.getChatPreferences().getCloudAuthSuccess());
            assertNull(DranoRelApp.getUsersManagement().getLoginUser(0));
        } finally {
            cloud.stop();
        }
    }

    /**
     * SMS registration: the login screen's SMS button opens RegistrationActivity; the code the
     * server texts to the number registers it and the chat home opens for that number.
     */
    @Test
    public void smsCodeRegistersTheNumber() throws Exception {
        // Built without an intent, since only its SMS button is used.
        PbxorSmsRegisterActivity choice = Robolectric.buildActivity(PbxorSmsRegisterActivity.class).setup().get();
        choice.findViewById(R.id.smsRegisterBtn).performClick();
        Intent open = shadowOf(choice).getNextStartedActivity();
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, open).setup().get();
        ((EditText) reg.findViewById(R.id.etCountryCode)).setText("81");
        ((EditText) reg.findViewById(R.id.etTelNum)).setText("09012345678");
        reg.findViewById(R.id.btnSendCode).performClick();
        // The stub writes texted codes to this file instead of sending them; registration is ready
        // once the button is enabled and the file exists.
        java.io.File outbox = new java.io.File(mStub.dataDir, "sms_outbox.json");
        ChatStub.waitFor(() -> reg.findViewById(R.id.btnRegister).isEnabled() && outbox.exists());
        // The stub's data folder is new for each test, so the first entry holds the code for this
        // request.
        String code = new org.json.JSONArray(new String(java.nio.file.Files.readAllBytes(outbox.toPath())))
                .getJSONObject(0).getString("code");
        ((EditText) reg.findViewById(R.id.etSecurityCode)).setText(code);
        reg.findViewById(R.id.btnRegister).performClick();

        ChatStub.waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        // The registered number becomes the login user in slot 0.
        assertEquals("09012345678", DranoRelApp.getUsersManagement().getLoginUser(0).getTelNum());
    }
}
