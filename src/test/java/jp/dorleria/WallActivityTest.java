/*
 * Drives WallActivity under Robolectric against a ChatStub server created for each test, and
 * checks every way of sending on the wall (text, gallery image, emoticon, location, voice, video,
 * edit, reply, draft) by reading B's side of the talk straight from the server. It also checks
 * search, profiles, push, media viewing, re-login and approval clean-up. loginA registers both
 * users, stores A's credentials in ChatPreferences, logs in through the app and targets B on
 * account 0. Screens the wall starts for a result are built from the started intent, and their
 * result is fed back through returnToWall. seenByB and row poll with ChatStub.waitFor because
 * sends and loads finish asynchronously.
 */
package jp.dorleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.model.Emoticon;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.localdb.DorleriaIntentService;
import jp.dorleria.messageshandling.SendMessageAsync;
import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.view.PostReplyView;
import jp.dorleria.view.WallMenuView;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;

/**
 * A 1:1 wall between two users of the chat server stand-in: what A sends is stored and B sees it
 * in its talk with A.
 */
@RunWith(RobolectricTestRunner.class)
public class WallActivityTest {

    /**
     * Server the app talks to, obtained from startFresh in setUp and stopped in tearDown.
     */
    private ChatStub mStub;
    /**
     * A's user id as the app's own login reports it; it names A in B's message paths and is the
     * expected from_user_id of A's messages.
     */
    private String mAId;
    /**
     * Server tokens of A and B, returned by pbxUser; post and get use them to act as either user
     * directly, apart from the app.
     */
    private String mTokenA;
    private String mTokenB;

    @Before
    public void setUp() throws Exception {
        mStub = ChatStub.startFresh();
    }

    @After
    public void tearDown() throws Exception {
        // a wall fetch still in flight ends while the stub answers, not in the next test
        jp.dranorel.sipua.EngineTestSupport.settle();
        mStub.stop();
    }

    /** A logs in and opens its wall with B, as the chat home does. */
    private WallActivity openWallWithB() throws Exception {
        // setup() drives the activity through create, start and resume before it is returned.
        // Tests that need messages on the server before the wall's first load call loginA
        // themselves instead, post, and then build the wall.
        return Robolectric.buildActivity(WallActivity.class, loginA()).setup().get();
    }

    /** A logs in (B exists too); returns the intent that opens A's wall with B. */
    private Intent loginA() throws Exception {
        // Both users are registered under the same main number with extensions 201 and 202; A's
        // token is kept here, but A's id is read later from the app's login.
        mTokenA = mStub.pbxUser("0311112222", "201", "pw-a").getString("token");
        JSONObject b = mStub.pbxUser("0311112222", "202", "pw-b");
        mTokenB = b.getString("token");
        String bId = b.getJSONObject("user").getString("_id");
        // The app logs in from these stored preferences, so they must match A's registration
        // before authPbxUser runs.
        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        prefs.setMainNumber("0311112222");
        prefs.setExtensionNumber("201");
        prefs.setPassNo("pw-a");
        // A real login through the app, which fills the account-0 entry that getLoginUser reads on
        // the next line.
        assertTrue(CouchDB.authPbxUser().isSuccess());
        mAId = DranoRelApp.getUsersManagement().getLoginUser(0).getId();
        // The wall's target is B as fetched from the server, with no group, so the wall opens a
        // 1:1 talk.
        DranoRelApp.getUsersManagement().setToUser(0, CouchDB.findUserById(0, bId));
        DranoRelApp.getUsersManagement().setToGroup(0, null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallActivity.class);
        // accType 0 is the account set up above; newIntentChecksTheLoginOfItsAccount switches to
        // 1.
        intent.putExtra("accType", 0);
        intent.putExtra("to_user_id", bId);
        return intent;
    }

    /** Posts a text message straight to the server, as the holder of token. */
    private String post(String token, String toUserId, String body) throws Exception {
        // Bypasses the app's send path so a test can seed messages from either side before the
        // wall opens. Returns the server's id for the new message, which
        // replyNamesTheMessageItAnswers expects as reply_id.
        return mStub.post(token, "sendMessageToUser", new JSONObject().put("to_user_id", toUserId)
                .put("message_type", "text").put("message_target_type", "user").put("body", body)
                .put("created", 1700000000L)).getString("id");
    }

    /** B's talk with A, newest first, once it holds count messages. */
    private JSONArray seenByB(int count) throws Exception {
        // Polls the NotClearActivity listing until it holds count rows, then reads the
        // userMessages listing for the result. Callers take row 0 as the newest message.
        ChatStub.waitFor(() -> mStub.get(mTokenB, "userMessagesNotClearActivity/" + mAId + "/20/0")
                .getJSONArray("rows").length() >= count);
        return mStub.get(mTokenB, "userMessages/" + mAId + "/20/0").getJSONArray("rows");
    }

    /** Hands what the screen the wall started returns back to the wall. */
    private void returnToWall(WallActivity wall, ShadowActivity.IntentForResult started, Activity screen) {
        // Replays the child screen's result code and intent into the wall, matched to the request
        // by the started intent. This is how the wall learns of a crop, recording, location or
        // edit.
        shadowOf(wall).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The wall's row showing the message (not a draft) with this body, once the wall lists it. */
    private View row(WallActivity wall, String body) throws Exception {
        return row(wall, body, false);
    }

    /**
     * Searches the adapter's items rather than visible children, so rows off screen still count.
     * draft tells a draft apart from a sent message with the same body. The index leaves the
     * lambda through a one-element array, because a lambda can't assign a local. The returned view
     * is newly built by the adapter for that position, so clicks reach the listeners the adapter
     * sets on it.
     */
    private View row(WallActivity wall, String body, boolean draft) throws Exception {
        ListView list = (ListView) wall.findViewById(R.id.lvWallMessages);
        int[] at = {-1};
        ChatStub.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Message && ((Message) item).isDraft() == draft && body.equals(((Message) item).getBody())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        return list.getAdapter().getView(at[0], null, list);
    }

    @Test
    public void textSentOnTheWallReachesTheOtherUser() throws Exception {
        WallActivity wall = openWallWithB();
        EditText input = (EditText) wall.findViewById(R.id.etWallMessage);
        input.setText("hi B");
        wall.findViewById(R.id.btnWallSend).performClick();
        // The field is cleared at once on send, before the server shows anything.
        assertEquals("", input.getText().toString());

        // value holds the stored message document.
        JSONObject sent = seenByB(1).getJSONObject(0).getJSONObject("value");
        assertEquals("hi B", sent.getString("body"));
        assertEquals("text", sent.getString("message_type"));
        assertEquals(mAId, sent.getString("from_user_id"));
    }

    /** Pressing send with an empty field sends nothing. */
    @Test
    public void emptyTextIsNotSent() throws Exception {
        WallActivity wall = openWallWithB();
        wall.findViewById(R.id.btnWallSend).performClick();
        ChatStub.waitFor(() -> true);

        JSONArray rows = mStub.get(mTokenB, "userMessagesNotClearActivity/" + mAId + "/20/0").getJSONArray("rows");
        assertEquals(0, rows.length());
    }

    /** Gallery: a picked picture, cropped in CameraCropActivity, is uploaded and sent as an image. */
    @Test
    public void galleryImageReachesTheOtherUser() throws Exception {
        WallActivity wall = openWallWithB();
        // The gallery choice starts CameraCropActivity for a result; that screen in turn starts
        // the document picker.
        wall.onWallMenuSelected(WallMenuView.Menu.GALLERY);
        ShadowActivity.IntentForResult started = shadowOf(wall).getNextStartedActivityForResult();
        CameraCropActivity crop = Robolectric.buildActivity(CameraCropActivity.class, started.intent).setup().get();

        // An 800x600 PNG in the cache dir becomes the file the picker "returns".
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream os = new FileOutputStream(picked)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // The crop screen's picker request is answered with the file's Uri, as if the user had
        // picked it.
        ShadowActivity.IntentForResult picker = shadowOf(crop).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(crop).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // OK sets the crop result; once handed back, the wall uploads the picture and sends an
        // image message.
        crop.findViewById(R.id.btnCameraOk).performClick();
        returnToWall(wall, started, crop);

        JSONObject sent = seenByB(1).getJSONObject(0).getJSONObject("value");
        assertEquals("image", sent.getString("message_type"));
        String fileId = sent.getString("picture_file_id");
        // The uploaded file is stored under the stub's data dir by the id the message carries; a
        // non-zero length shows real bytes were uploaded.
        assertTrue(new File(mStub.dataDir, "files/" + fileId).length() > 0);
    }

    /** An emoticon picked in the wall's emoticon panel is sent by its identifier. */
    @Test
    public void emoticonReachesTheOtherUser() throws Exception {
        Intent intent = loginA();
        // Emoticons come from the intent service. runStartedServices runs the queued service so
        // the panel has data when the wall opens.
        DorleriaIntentService.sendGetEmoticonAndGroupCategoryIntent(0, true);
        ChatStub.runStartedServices();
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
        wall.onWallMenuSelected(WallMenuView.Menu.EMOTICON);
        GridView grid = (GridView) wall.findViewById(R.id.gvEmoticonList);
        // Three entries are expected once loaded. The identifier of entry 0, tapped next, is what
        // B must receive as body.
        ChatStub.waitFor(() -> grid.getAdapter().getCount() == 3);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivIcon).performClick();

        JSONObject sent = seenByB(1).getJSONObject(0).getJSONObject("value");
        assertEquals("emoticon", sent.getString("message_type"));
        assertEquals(((Emoticon) grid.getAdapter().getItem(0)).getIdentifier(), sent.getString("body"));
    }

    /** Location: LocationActivity sends the GPS position it found. */
    @Test
    public void currentLocationReachesTheOtherUser() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // LocationActivity needs the fine-location permission and an enabled GPS provider before
        // it can use the last known fix.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // west of Greenwich: a negative longitude is a position too
        here.setLatitude(35.68);
        here.setLongitude(-74.01);
        // Set before the wall opens, so LocationActivity finds a fix as soon as it starts.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        WallActivity wall = openWallWithB();

        wall.onWallMenuSelected(WallMenuView.Menu.LOCATION);
        ShadowActivity.IntentForResult started = shadowOf(wall).getNextStartedActivityForResult();
        LocationActivity screen = Robolectric.buildActivity(LocationActivity.class, started.intent).setup().get();
        screen.findViewById(R.id.btnSend).performClick();
        returnToWall(wall, started, screen);

        JSONObject sent = seenByB(1).getJSONObject(0).getJSONObject("value");
        assertEquals("location", sent.getString("message_type"));
        // Coordinates come back as strings, so their text form is compared, sign included.
        assertEquals("35.68", sent.getString("latitude"));
        assertEquals("-74.01", sent.getString("longitude"));
    }

    /** Voice: RecordingActivity records and returns the file; B's VoiceActivity downloads it to play. */
    @Test
    public void recordedVoiceReachesTheOtherUserAndPlays() throws Exception {
        // Without RECORD_AUDIO the recording screen can't start recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        WallActivity wall = openWallWithB();
        wall.onWallMenuSelected(WallMenuView.Menu.VOICE);
        ShadowActivity.IntentForResult started = shadowOf(wall).getNextStartedActivityForResult();
        RecordingActivity rec = Robolectric.buildActivity(RecordingActivity.class, started.intent).setup().get();
        // Record starts writing into the private mVoiceFile, which is reached below by reflection.
        rec.findViewById(R.id.btnRecord).performClick();
        // the microphone: what MediaRecorder writes into its output file
        java.lang.reflect.Field out = RecordingActivity.class.getDeclaredField("mVoiceFile");
        out.setAccessible(true);
        // Four bytes give the upload a non-empty file.
        java.nio.file.Files.write(((File) out.get(rec)).toPath(), new byte[] {1, 2, 3, 4});
        ((EditText) rec.findViewById(R.id.etVoiceTitle)).setText("memo");
        rec.findViewById(R.id.btnSendVoice).performClick();
        returnToWall(wall, started, rec);

        JSONObject sent = seenByB(1).getJSONObject(0).getJSONObject("value");
        assertEquals("voice", sent.getString("message_type"));
        assertEquals("memo", sent.getString("body"));

        // B's player gets the message as stored on the server, fetched through the app by the id B
        // saw.
        Intent play = new Intent().putExtra("message", CouchDB.findMessageById(0, sent.getString("_id")));
        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class, play).setup().get();
        // An enabled play button is taken as the end of the download; the status must then show
        // voice_ready.
        ChatStub.waitFor(() -> voice.findViewById(R.id.ivPlayPause).isEnabled());
        assertEquals(voice.getString(R.string.voice_ready), ((TextView) voice.findViewById(R.id.tvVoiceStatus)).getText().toString());
    }

    /** Video: a picked video, titled in RecordingVideoActivity, is uploaded and sent. */
    @Test
    public void pickedVideoReachesTheOtherUser() throws Exception {
        // Picking a video needs the storage permissions PermissionUtils lists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.getStorageRequiredPermissions());
        WallActivity wall = openWallWithB();
        wall.onWallMenuSelected(WallMenuView.Menu.VIDEO);
        // The video choice opens a dialog; its gallery button starts RecordingVideoActivity for a
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.llBtnGallery).performClick();
        ShadowActivity.IntentForResult started = shadowOf(wall).getNextStartedActivityForResult();
        RecordingVideoActivity video = Robolectric.buildActivity(RecordingVideoActivity.class, started.intent).setup().get();

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // Eight bytes, the exact length the last assertion expects of the uploaded file.
        java.nio.file.Files.write(picked.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ShadowActivity.IntentForResult picker = shadowOf(video).getNextStartedActivityForResult();
        // The picker is asked for any video type.
        assertEquals("video/*", picker.intent.getType());
        shadowOf(video).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ((EditText) video.findViewById(R.id.etNameOfUserVideo)).setText("clip");
        video.findViewById(R.id.btnSend).performClick();
        returnToWall(wall, started, video);

        JSONObject sent = seenByB(1).getJSONObject(0).getJSONObject("value");
        assertEquals("video", sent.getString("message_type"));
        assertEquals("clip", sent.getString("body"));
        assertEquals(8, new File(mStub.dataDir, "files/" + sent.getString("video_file_id")).length());
    }

    /** Edit: A's own text, changed in MessageEditActivity from the message menu, is updated for B. */
    @Test
    public void editedTextIsUpdatedForTheOtherUser() throws Exception {
        Intent intent = loginA();
        // A's own message exists before the wall opens, so the wall's first load lists it.
        post(mTokenA, intent.getStringExtra("to_user_id"), "hi B");
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
        // Tapping A's own bubble opens the message menu; item 0 is taken as edit, which starts
        // MessageEditActivity.
        row(wall, "hi B").findViewById(R.id.rlFromMeTopLayout).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult started = shadowOf(wall).getNextStartedActivityForResult();
        MessageEditActivity edit = Robolectric.buildActivity(MessageEditActivity.class, started.intent).setup().get();
        ((EditText) edit.findViewById(R.id.etMessage)).setText("hi B, edited");
        edit.findViewById(R.id.btnSave).performClick();
        returnToWall(wall, started, edit);

        // Waits for the new body; a single row then shows the message was replaced, not added.
        ChatStub.waitFor(() -> "hi B, edited".equals(seenByB(1).getJSONObject(0).getJSONObject("value").getString("body")));
        assertEquals(1, seenByB(1).length());
    }

    /** Reply: A answers B's message from its reply button; the answer names B's message. */
    @Test
    public void replyNamesTheMessageItAnswers() throws Exception {
        Intent intent = loginA();
        // B's message to A; its id is what A's answer must carry.
        String bMsg = post(mTokenB, mAId, "lunch?");
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
        // The reply button opens the PostReplyView panel, which must be open before typing.
        row(wall, "lunch?").findViewById(R.id.btnReply).performClick();
        PostReplyView reply = (PostReplyView) wall.findViewById(R.id.cvReply);
        assertTrue(reply.isOpened());
        ((EditText) reply.findViewById(R.id.etMessage)).setText("yes");
        reply.findViewById(R.id.btnPostMsg).performClick();

        // Two rows: B's question and, newest, A's answer.
        JSONObject sent = seenByB(2).getJSONObject(0).getJSONObject("value");
        assertEquals("yes", sent.getString("body"));
        assertEquals(bMsg, sent.getString("reply_id"));
    }

    /** Search: the header's search field lists only the messages of the talk that hold the term. */
    @Test
    public void searchListsOnlyMatchingMessages() throws Exception {
        Intent intent = loginA();
        // Both messages share the word "at", so only the rest of a term tells them apart.
        post(mTokenB, mAId, "lunch at noon");
        post(mTokenB, mAId, "meeting at three");
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
        // Waits for the first load, so the search runs on a talk already listed.
        row(wall, "lunch at noon");
        // The header's right menu shows the search field.
        wall.findViewById(R.id.headerRightMenu).performClick();
        ((EditText) wall.findViewById(R.id.etSearchTerm)).setText("meeting");
        wall.findViewById(R.id.btnSearch).performClick();

        ListView list = (ListView) wall.findViewById(R.id.lvWallMessages);
        ChatStub.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("meeting at three", ((Message) list.getAdapter().getItem(0)).getBody());
        // a term of two words finds the message that holds it
        ((EditText) wall.findViewById(R.id.etSearchTerm)).setText("at noon");
        wall.findViewById(R.id.btnSearch).performClick();
        // The two-word search must leave exactly the lunch message.
        ChatStub.waitFor(() -> list.getAdapter().getCount() == 1
                && "lunch at noon".equals(((Message) list.getAdapter().getItem(0)).getBody()));
    }

    /** Drafts: text left unsent when the wall stops is kept as a draft; its menu sends it later. */
    @Test
    public void unsentTextBecomesADraftThatCanBeSentLater() throws Exception {
        // The controller is kept so the wall can be paused and stopped like a real one.
        ActivityController<WallActivity> first = Robolectric.buildActivity(WallActivity.class, loginA()).setup();
        String bId = first.get().getIntent().getStringExtra("to_user_id");
        ((EditText) first.get().findViewById(R.id.etWallMessage)).setText("later");
        // Stopping with text in the field saves it as a draft in the local DB under account 0 and
        // B.
        first.pause().stop();
        assertEquals("later", DorleriaDBUtils.getDraftMessages(0, bId).get(0).getBody());

        // A second wall from the same intent lists the draft; row with draft true finds it.
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, first.get().getIntent()).setup().get();
        row(wall, "later", true).findViewById(R.id.ivDraftIcon).performClick();
        // Item 0 of the draft menu sends it.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

        assertEquals("later", seenByB(1).getJSONObject(0).getJSONObject("value").getString("body"));
        // After sending, the draft must also leave the local store.
        ChatStub.waitFor(() -> DorleriaDBUtils.getDraftMessages(0, bId).isEmpty());
    }

    /** Delete: a draft deleted from its menu, after the confirmation, is gone and never sent. */
    @Test
    public void deletedDraftIsGone() throws Exception {
        WallActivity wall = openWallWithB();
        String bId = wall.getIntent().getStringExtra("to_user_id");
        Bundle args = new Bundle();
        args.putString("body", "never mind");
        // Saved straight to the local store, not through the field; createMessage builds a text
        // message from the body in args.
        DorleriaDBUtils.saveDraftMessage(0, SendMessageAsync.createMessage(0, SendMessageAsync.Type.TEXT, args));
        // The wall is told that drafts changed, so it lists the new one.
        wall.onDraftMessagesChanged();
        row(wall, "never mind", true).findViewById(R.id.ivDraftIcon).performClick();
        // Item 2 of the draft menu deletes, after a confirmation whose OK button is pressed next.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();

        ChatStub.waitFor(() -> DorleriaDBUtils.getDraftMessages(0, bId).isEmpty());
        // Nothing reached B, so the deleted draft was never sent.
        assertEquals(0, mStub.get(mTokenB, "userMessagesNotClearActivity/" + mAId + "/20/0").getJSONArray("rows").length());
    }

    /** Profiles: the avatar on B's message opens UserProfileActivity, which shows B's profile. */
    @Test
    public void avatarOpensTheSendersProfile() throws Exception {
        Intent intent = loginA();
        // B's profile is changed on the server first, so the profile screen must fetch it.
        mStub.post(mTokenB, "updateUser", new JSONObject().put("name", "Bob").put("about", "Sales, 2F"));
        post(mTokenB, mAId, "hello");
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
        // The avatar shown beside an incoming row.
        row(wall, "hello").findViewById(R.id.btnAvatarToMe).performClick();
        Intent open = shadowOf(wall).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), open.getComponent().getClassName());

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, open).setup().get();
        TextView about = (TextView) profile.findViewById(R.id.tvUserAbout);
        // The about text appears only after the profile loads, so it is waited for before the name
        // is checked.
        ChatStub.waitFor(() -> "Sales, 2F".equals(about.getText().toString()));
        assertEquals("Bob", ((TextView) profile.findViewById(R.id.tvUserName)).getText().toString());
    }

    /** Push: a chat push for the open talk (as the push service hands it over) brings B's new message onto A's wall. */
    @Test
    public void pushForTheOpenTalkShowsTheNewMessage() throws Exception {
        Intent intent = loginA();
        String bId = intent.getStringExtra("to_user_id");
        // The first message is listed before the push, so the second can reach the wall only
        // through the push.
        post(mTokenB, mAId, "hello");
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
        row(wall, "hello");
        post(mTokenB, mAId, "are you there?");
        // The push carries the sender and text of the open talk with target type user, as the push
        // service would hand it over.
        Bundle push = new Bundle();
        push.putString("cflag", "0");
        push.putString("messageTargetType", "user");
        push.putString("fromUser", bId);
        push.putString("message", "are you there?");
        jp.dorleria.utils.DorleriaUtils.processPushMessage(RuntimeEnvironment.getApplication(), push);

        // Found only if the push made the wall fetch the talk again.
        row(wall, "are you there?");
    }

    /** Viewing: the picture of B's image message opens PhotoActivity, which shows the downloaded image. */
    @Test
    public void imageMessageOpensInPhotoActivity() throws Exception {
        Intent intent = loginA();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream os = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // Uploaded through the app's own client as A; the same id serves as both full picture and
        // thumbnail.
        String fileId = CouchDB.uploadFile(0, picture.getPath());
        mStub.post(mTokenB, "sendMessageToUser", new JSONObject().put("to_user_id", mAId).put("message_type", "image")
                .put("message_target_type", "user").put("picture_file_id", fileId).put("picture_thumb_file_id", fileId)
                .put("body", "photo").put("created", 1700000000L));
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
        row(wall, "photo").findViewById(R.id.rlImageToMe).performClick();
        Intent open = shadowOf(wall).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), open.getComponent().getClassName());

        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
        android.widget.ImageView image = (android.widget.ImageView) photo.findViewById(R.id.ivPhotoImage);
        // A width of 64 shows the drawable is the uploaded picture.
        ChatStub.waitFor(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);
    }

    /** Viewing: B's video message opens VideoActivity, which downloads the video to play it. */
    @Test
    public void videoMessageOpensInVideoActivity() throws Exception {
        Intent intent = loginA();
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String fileId = CouchDB.uploadFile(0, clip.getPath());
        mStub.post(mTokenB, "sendMessageToUser", new JSONObject().put("to_user_id", mAId).put("message_type", "video")
                .put("message_target_type", "user").put("video_file_id", fileId).put("body", "clip")
                .put("created", 1700000000L));
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
        // Tapping the background of an incoming video row opens the player.
        row(wall, "clip").findViewById(R.id.rlForBackgroundToMe).performClick();
        Intent open = shadowOf(wall).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), open.getComponent().getClassName());

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, open).setup().get();
        // An enabled play button means the video was downloaded.
        ChatStub.waitFor(() -> video.findViewById(R.id.ivPlayPause).isEnabled());
    }

    /** A wall given a new intent for the cloud account (none set up here) checks that account's login, not the PBX one's. */
    @Test
    public void newIntentChecksTheLoginOfItsAccount() throws Exception {
        Intent open = loginA();
        ActivityController<WallActivity> wall = Robolectric.buildActivity(WallActivity.class, open).setup();
        // Paused before newIntent and resumed after, as the framework does. The new intent asks
        // for auth on account type 1, which has no login here.
        wall.pause().newIntent(new Intent(open).putExtra("accType", 1).putExtra("auth", true)).resume();
        String failed = wall.get().getString(R.string.msg_auth_failed);
        // The failed auth is reported by a toast.
        ChatStub.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The wall's clean-up of finished approval marks drops only marks of messages the server no
     * longer has: with the server unreachable the look-up fails and the mark stays.
     */
    @Test
    public void finishedApprovalMarkStaysWhenTheServerIsUnreachable() throws Exception {
        // A finished mark for an id the server can't confirm either way.
        Message approval = new Message();
        approval.setId("approval-1");
        DorleriaDBUtils.ApprovalMessages.setActionFinished(approval);
        // Points the server address at a port where nothing listens, so the look-up fails.
        jp.dranorel.preference.MotSettings.MotCha.setServerAddress("http://127.0.0.1:1");
        DorleriaDBUtils.ApprovalMessages.removeDeletedMessageIdsAsync();
        // The clean-up runs on a thread whose class is nested in ApprovalMessages; the test finds
        // it by class name and waits up to 15 seconds for it.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(DorleriaDBUtils.ApprovalMessages.class.getName())) {
                t.join(15000); // the clean-up's own thread
            }
        }
        // The mark survives the failed look-up unchanged.
        assertEquals(java.util.Collections.singleton("approval-1"), DorleriaDBUtils.ApprovalMessages.getFinishedMessageIds());
    }
}
