/*
 * Exercises FCMMessagingService, the push entry point, against a sipp process acting as the PBX
 * registrar and, in some tests, against local chat and partner-app servers. Most tests call
 * setUpPushAccount to start sipp with the reg.xml scenario on a free port and point account 1 at
 * it. They then feed in pushes built by push() through onMessageReceived or onNewToken.
 * EngineTestSupport.await waits until the engine, the notifications or sipp's message log show the
 * effect. setUp clears settings and collects every RECV_PUSH local broadcast into mPushBroadcasts;
 * tearDown halts the engine and closes sipp.
 */
package jp.dranorel.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.text.format.DateFormat;

import com.google.firebase.messaging.RemoteMessage;

import org.dratevan.sip.SippPeer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CallDetailsBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.dorleria.ChatStub;
import jp.dorleria.couchdb.model.User;
import jp.dranorel.CallUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.management.MotCallScreeningService;
import jp.dranorel.management.NotificationHandler.ChannelType;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.sipua.LaunchApp;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.dranorel.sipua.ui.AnswerCallActivity;
import jp.dranorel.sipua.ui.Receiver;
import jp.mivero.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {
    /**
     * Filled by the receiver registered in setUp; only the chat push test reads it.
     */
    private final List<Intent> mPushBroadcasts = new ArrayList<>();
    /**
     * Set by setUpPushAccount; it stays null in tests that never call it, which tearDown allows
     * for.
     */
    private SippPeer mSipp;

    @Before
    public void setUp() {
        // Clearing the settings first means each test begins without push calls, accounts or chat
        // switched on.
        MotSettings.getSharedPreferences().edit().clear().putBoolean("outputDebugLog", false).commit();
        DranoRelApp.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mPushBroadcasts.add(intent);
            }
        }, new IntentFilter("jp.dranorel.intent.action.RECV_PUSH"));
    }

    @After
    public void tearDown() throws Exception {
        EngineTestSupport.haltEngine();
        if (mSipp != null) mSipp.close();
    }

    private static RemoteMessage push(String type, String... kv) {
        // Every push gets a type and a timestamp of the current time, so the service's age check
        // passes.
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", type).addData("timestamp", tokyoTime(0));
        // kv is read as key, value pairs; an odd count would throw when the last key's value is
        // read.
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        return b.build();
    }

    /** Account 1 (user 1001) on sipp's registrar, push calls on, on Wi-Fi. */
    private void setUpPushAccount(boolean on) throws Exception {
        // A fresh free port per test keeps separate sipp runs from colliding.
        int port = SippPeer.freePort();
        // sipp is given account 1's user, password and realm; -trace_msg makes it write the
        // message logs that sippMessages reads.
        mSipp = SippPeer.start("reg.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", "1001", "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"",
                "-trace_msg");
        ChatStub.installPlayServices();
        LaunchApp.installProviders(RuntimeEnvironment.getApplication());
        // Push calls are switched on in settings; the INVITE and REGISTER pushes below rely on it.
        MotSettings.getSharedPreferences().edit().putBoolean("enabled_pushcall", true).commit();
        MotSettings.Phone.setAccountData(1, "1001", "1001", "127.0.0.1");
        MotSettings.Phone.setDomain(1, "127.0.0.1");
        MotSettings.Phone.setSipProtocol(1, "udp");
        MotSettings.Phone.setSipPort(1, port);
        MotSettings.Phone.setAccountEnable(1, true);
        // connectWifi puts the device on Wi-Fi, the network the account is reached over.
        StubServer.connectWifi();
        // With on false the app stays off, which the REGISTER push test needs.
        if (on) DranoRelApp.setOn(true);
    }

    /**
     * An INVITE push registers the account (PushCallManager) and then brings up the push
     * incoming call; a CANCEL push for the same pickup ends it.
     */
    @Test
    public void invitePushRingsAndCancelPushStopsIt() throws Exception {
        setUpPushAccount(true);
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).get();
        // Pickup 77 is the number the app later dials to take the call, and the one the CANCEL
        // below must match.
        service.onMessageReceived(push("INVITE", "to", "1001", "fr", "201", "pickup", "77"));
        // Pushes are handled asynchronously, so each effect is polled for with await rather than
        // asserted at once.
        EngineTestSupport.await("the push call", PushCallManager::isMotCallIncomingState);
        assertEquals("77", PushCallManager.getCurrentPickupNum());
        assertTrue(CallUtils.isIncomingState());
        // the incoming-call notification opens the incoming screen full screen
        EngineTestSupport.await("the notification", () -> notification(ChannelType.INCOMING_CALL) != null);
        assertNotNull(notification(ChannelType.INCOMING_CALL).fullScreenIntent);

        // Same caller and pickup as the INVITE, so this CANCEL is aimed at the ringing call.
        service.onMessageReceived(push("CANCEL", "to", "1001", "fr", "201", "pickup", "77"));
        EngineTestSupport.await("the cancel", () -> !PushCallManager.isMotCallIncomingState());
        // logged as missed: the missed-call notification names the caller
        EngineTestSupport.await("the missed call", () -> notification(ChannelType.MISSED_CALL) != null);
        // The missed-call notification's text is the caller's number.
        assertEquals("201", String.valueOf(notification(ChannelType.MISSED_CALL).extras.get(Notification.EXTRA_TEXT)));
    }

    /**
     * The incoming notification's answer action goes through AnswerCallActivity and
     * CallControlService: the app calls the pickup number and the PBX connects it.
     */
    @Test
    public void answerActionConnectsPushCall() throws Exception {
        setUpPushAccount(true);
        Robolectric.buildService(FCMMessagingService.class).get().onMessageReceived(
                push("INVITE", "to", "1001", "fr", "201", "pickup", "79"));
        EngineTestSupport.await("the notification", () -> notification(ChannelType.INCOMING_CALL) != null);
        Notification n = notification(ChannelType.INCOMING_CALL);
        // The last action on the incoming notification is taken as the answer action; the Intent
        // saved in its PendingIntent starts AnswerCallActivity.
        Intent answer = shadowOf(n.actions[n.actions.length - 1].actionIntent).getSavedIntent();

        Robolectric.buildActivity(AnswerCallActivity.class, answer).setup();
        Intent accept = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Services started before it are skipped until the acceptCall request comes up.
        while (!"acceptCall".equals(accept.getAction())) {
            accept = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // The service is created and its start command run with no flags and start id 1.
        Robolectric.buildService(CallControlService.class, accept).create().startCommand(0, 1);
        EngineTestSupport.await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
        // Answering a push call dials the pickup number, so sipp's log must show an INVITE to 79.
        assertTrue(sippMessages().contains("INVITE sip:79@"));
        // The connected call is ended before tearDown halts the engine.
        CallUtils.hangupCall(CallConnectionManager.getMotCallUa());
    }

    /**
     * Returns the first posted notification on the given type's channel, or null when none is
     * posted yet; the await conditions poll through it.
     */
    private static Notification notification(ChannelType channel) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (channel.getChannelId().equals(n.getChannelId())) return n;
        }
        return null;
    }

    /**
     * The app's start creates the notification channels: all 12 types but UPDATE_APP (no firmware
     * update on this device), with their names; registering shows the state in its channel.
     */
    @Test
    public void channelsAreCreatedAndRegistrationIsNotified() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This is checked before setUpPushAccount, so the channels come from the application's
        // start alone: 12 types minus UPDATE_APP gives 11.
        assertEquals(11, shadowOf(nm).getNotificationChannels().size());
        for (ChannelType type : ChannelType.values()) {
            android.app.NotificationChannel channel = nm.getNotificationChannel(type.getChannelId());
            // For each type, the channel must exist exactly when the type is not UPDATE_APP; the
            // type name labels any failure.
            assertEquals(type.name(), type != ChannelType.UPDATE_APP, channel != null);
            if (channel != null) assertEquals(type.getChannelName(), channel.getName().toString());
        }
        setUpPushAccount(true);
        SipdroidEngine engine = Receiver.engine();
        // Registration is started by hand, and its success is awaited before the REGISTER
        // channel's notification is looked for.
        engine.register();
        EngineTestSupport.await("registration", engine::isMotCallAccountRegisterSucceed);
        EngineTestSupport.await("the registration notification", () -> notification(ChannelType.REGISTER) != null);
    }

    /** What sipp received and sent (its -trace_msg log). */
    private String sippMessages() throws Exception {
        StringBuilder all = new StringBuilder();
        // sipp writes files ending in _messages.log into its directory; all of them are joined so
        // one search sees every message.
        for (File f : mSipp.dir.listFiles((d, n) -> n.endsWith("_messages.log"))) {
            all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return all.toString();
    }

    /**
     * With the partner app on, a push call logs in there, uploads the incoming call's log, and
     * the incoming notification names the caller the partner app knows (name and label).
     */
    @Test
    public void partnerAppLogsPushCallAndNamesCaller() throws Exception {
        // The partner server is stopped in finally so it does not outlive a failed test.
        StubServer partner = new StubServer("partner", "PARTNER_PORT");
        try {
            // The partner server is loaded with an account and one contact for caller 201 before
            // the app is pointed at it.
            partner.send("/admin/account", "accountId=taro&password=pw");
            partner.send("/admin/contact", "{\"fullname\":\"Hanako Sato\",\"contactType\":2,"
                    + "\"fromNum\":\"201\",\"label\":[\"Sales\"]}", "Content-Type", "application/json");
            // The partner-app settings go in before setUpPushAccount, so they are in place when
            // the push call is handled.
            MotSettings.getSharedPreferences().edit().putBoolean("corpApp_phoneAppli_enable", true)
                    .putString("corpApp_phoneAppli_account", "taro").putString("corpApp_phoneAppli_passwd", "pw")
                    .putString("corpApp_phoneAppli_server", partner.url("")).commit();
            setUpPushAccount(true);
            Robolectric.buildService(FCMMessagingService.class).get().onMessageReceived(
                    push("INVITE", "to", "1001", "fr", "201", "pickup", "78", "pcpi", "1001"));

            // The title is polled until it shows the contact's full name followed by its label in
            // parentheses, which needs the partner lookup to have finished.
            EngineTestSupport.await("the partner's name", () -> {
                Notification n = notification(ChannelType.INCOMING_CALL);
                return n != null && String.valueOf(n.extras.get(Notification.EXTRA_TITLE))
                        .contains("Hanako Sato(Sales)");
            });
            // The partner's state lists the uploaded call logs; the first must be this incoming
            // call from 201 to 1001.
            JSONObject call = new JSONObject(partner.get("/admin/state")).getJSONArray("calls").getJSONObject(0);
            assertEquals("incoming", call.getString("type"));
            assertEquals("201", call.getString("from"));
            assertEquals("1001", call.getString("to"));
        } finally {
            partner.stop();
        }
    }

    /**
     * A new token is stored, sent to the chat server for the device's project and for the
     * logged-in chat user (registDeviceToken), and to the PBX in an OPTIONS body.
     */
    @Test
    public void newTokenGoesToChatServerAndPbx() throws Exception {
        setUpPushAccount(true);
        ChatStub chat = new ChatStub();
        try {
            // pbxUser returns the chat user's record and a token; both are set for account 0 so
            // the app counts as logged in to chat.
            JSONObject me = chat.pbxUser("0311112222", "201", "pw");
            User user = new User();
            user.setId(me.getJSONObject("user").getString("_id"));
            DranoRelApp.getUsersManagement().setLoginUser(0, user);
            DranoRelApp.getChatPreferences().setUserToken(0, me.getString("token"));
            // The chat tab is switched on and the account registered first, giving both the chat
            // server and the PBX a route for the token.
            MotSettings.SelectApp.setShowFunctionTabFlg(FunctionMenu.CHAT, true);
            SipdroidEngine engine = Receiver.engine();
            engine.register();
            EngineTestSupport.await("registration", engine::isMotCallAccountRegisterSucceed);

            // onNewToken is called directly on the service, as the messaging library would call it
            // when the token changes.
            Robolectric.buildService(FCMMessagingService.class).get().onNewToken("tok-42");

            // Storing the token is checked at once; the three uploads are asynchronous and are
            // awaited.
            assertEquals("tok-42", MotSettings.getPushToken());
            EngineTestSupport.await("the chat token", () -> "tok-42".equals(user.getAndroidToken()));
            // and the device's token for the project
            EngineTestSupport.await("the device token", () -> new String(Files.readAllBytes(
                    new File(chat.dataDir, "state.json").toPath()), StandardCharsets.UTF_8).contains(
                    "\"devices\": {\"tok-42\": {\"os\": \"android\", \"project\": \"dranorel\"}}"));
            // The PBX receives the token in an OPTIONS body, which shows up in sipp's log.
            EngineTestSupport.await("the OPTIONS", () -> sippMessages().contains("token=tok-42"));
        } finally {
            chat.stop();
        }
    }

    /** While a SIP call is up, the call-screening service rejects an incoming mobile call. */
    @Test
    public void mobileCallIsRejectedDuringSipCall() throws Exception {
        setUpPushAccount(true);
        // Set to the string false, so an incoming mobile call is not let through while a SIP call
        // is up.
        MotSettings.getSharedPreferences().edit().putString("answer_while_ip_talking", "false").commit();
        SipdroidEngine engine = Receiver.engine();
        engine.register();
        EngineTestSupport.await("registration", engine::isMotCallAccountRegisterSucceed);
        // Calls 202 through account 1's user agent, then waits until that call is in progress,
        // because the screening is tested during a live SIP call.
        assertTrue(engine.call("202", engine.getUserAgent(1), null));
        EngineTestSupport.await("the answer", () -> CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));

        MotCallScreeningService screening = Robolectric.setupService(MotCallScreeningService.class);
        // Only the call direction is set on the screened call.
        screening.onScreenCall(CallDetailsBuilder.newBuilder()
                .setCallDirection(Call.Details.DIRECTION_INCOMING).build());
        CallScreeningService.CallResponse response =
                shadowOf(screening).getLastRespondToCallInput().get().getCallResponse();
        // The response must both disallow and reject the mobile call.
        assertTrue(response.getDisallowCall());
        assertTrue(response.getRejectCall());
        CallUtils.hangupCall(CallConnectionManager.getMotCallUa());
    }

    /** A REGISTER push while the phone is off switches it on just for one REGISTER to the PBX. */
    @Test
    public void registerPushRegistersOnce() throws Exception {
        // false leaves the app off, so the push has to switch it on just to register.
        setUpPushAccount(false);
        Robolectric.buildService(FCMMessagingService.class).get().onMessageReceived(push("REGISTER"));
        // A REGISTER in sipp's log shows the push reached the PBX.
        EngineTestSupport.await("the REGISTER", () -> sippMessages().contains("REGISTER sip:"));
    }

    /**
     * Formats the current Tokyo time, moved minutesAgo minutes into the past, as a 14-digit
     * yyyyMMddkkmmss string; a negative value gives a future time.
     */
    private static String tokyoTime(int minutesAgo) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        c.add(Calendar.MINUTE, -minutesAgo);
        return DateFormat.format("yyyyMMddkkmmss", c).toString();
    }

    /** A push call older than 3 minutes (Tokyo time) is dropped; a recent one and a future one pass. */
    @Test
    public void timestampOlderThanThreeMinutesIsInvalid() {
        // A push one minute old passes, and so does one five minutes in the future.
        assertTrue(FCMMessagingService.isValidTimestamp(tokyoTime(1)));
        assertTrue(FCMMessagingService.isValidTimestamp(tokyoTime(-5)));
        // Four minutes old is past the three-minute limit; a string not in the 14-digit form is
        // rejected too.
        assertFalse(FCMMessagingService.isValidTimestamp(tokyoTime(4)));
        assertFalse(FCMMessagingService.isValidTimestamp("2026-01-01 10:00"));
    }

    /**
     * A MOTCHA push reaches the chat (the chat-message broadcast with the push data) once the PBX
     * chat is authenticated; before that it is ignored.
     */
    @Test
    public void motchaPushGoesToChatOnlyWhenAuthenticated() {
        ChatStub.installPlayServices();
        // The chat tab is on, but PBX chat is not yet authenticated, so the first push must be
        // ignored.
        MotSettings.SelectApp.setShowFunctionTabFlg(FunctionMenu.CHAT, true);
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).get();
        RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "MOTCHA")
                .addData("timestamp", tokyoTime(0))
                .addData("talk_id", "t1")
                .addData("fromUser", "u2")
                .addData("message", "hello")
                .build();

        service.onMessageReceived(push);
        shadowOf(Looper.getMainLooper()).idle();
        // No RECV_PUSH broadcast yet: the push was dropped because chat was not authenticated.
        assertTrue(mPushBroadcasts.isEmpty());

        // Once PBX chat authentication is marked as succeeded, the same push is sent again.
        DranoRelApp.getChatPreferences().setPbxAuthSuccess(true);
        service.onMessageReceived(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mPushBroadcasts.size());
        assertEquals("t1", mPushBroadcasts.get(0).getStringExtra("talk_id"));
        // and the talk's notification, which opening the talk clears
        android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Chat notifications are looked up with the sender u2 as tag and the CHAT type's ordinal
        // as id.
        int chat = jp.dranorel.management.NotificationHandler.NotificationType.CHAT.ordinal();
        assertEquals("hello", shadowOf(nm).getNotification("u2", chat).extras.getString(android.app.Notification.EXTRA_TEXT));
        // Clearing the sender's counter, as opening the talk does, cancels its notification.
        jp.dorleria.utils.DorleriaUtils.clearNotificationCounter("u2");
        assertEquals(null, shadowOf(nm).getNotification("u2", chat));
    }
}
