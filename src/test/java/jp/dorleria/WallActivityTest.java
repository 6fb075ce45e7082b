package jp.dorleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.utils.ChatPreferences;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

/**
 * A 1:1 wall between two users of the chat server stand-in: what A types and sends is stored and
 * B sees it, unread, in its talk with A.
 */
@RunWith(RobolectricTestRunner.class)
public class WallActivityTest {

    private ChatStub mStub;

    @Before
    public void setUp() throws Exception {
        mStub = new ChatStub();
    }

    @After
    public void tearDown() {
        mStub.stop();
    }

    @Test
    public void textSentOnTheWallReachesTheOtherUser() throws Exception {
        mStub.pbxUser("0311112222", "201", "pw-a");
        JSONObject b = mStub.pbxUser("0311112222", "202", "pw-b");
        String bId = b.getJSONObject("user").getString("_id");

        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        prefs.setMainNumber("0311112222");
        prefs.setExtensionNumber("201");
        prefs.setPassNo("pw-a");
        assertTrue(CouchDB.authPbxUser().isSuccess());
        String aId = DranoRelApp.getUsersManagement().getLoginUser(0).getId();
        User userB = CouchDB.findUserById(0, bId);
        DranoRelApp.getUsersManagement().setToUser(0, userB);
        DranoRelApp.getUsersManagement().setToGroup(0, null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallActivity.class);
        intent.putExtra("accType", 0);
        intent.putExtra("to_user_id", bId);
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();

        EditText input = (EditText) wall.findViewById(R.id.etWallMessage);
        input.setText("hi B");
        wall.findViewById(R.id.btnWallSend).performClick();
        assertEquals("", input.getText().toString());

        String tokenB = b.getString("token");
        ChatStub.waitFor(() -> mStub.get(tokenB, "userMessagesNotClearActivity/" + aId + "/20/0")
                .getJSONArray("rows").length() == 1);
        JSONObject sent = mStub.get(tokenB, "userMessages/" + aId + "/20/0").getJSONArray("rows")
                .getJSONObject(0).getJSONObject("value");
        assertEquals("hi B", sent.getString("body"));
        assertEquals("text", sent.getString("message_type"));
        assertEquals(aId, sent.getString("from_user_id"));
    }

    /** Pressing send with an empty field sends nothing. */
    @Test
    public void emptyTextIsNotSent() throws Exception {
        mStub.pbxUser("0311112222", "201", "pw-a");
        JSONObject b = mStub.pbxUser("0311112222", "202", "pw-b");
        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        prefs.setMainNumber("0311112222");
        prefs.setExtensionNumber("201");
        prefs.setPassNo("pw-a");
        CouchDB.authPbxUser();
        String aId = DranoRelApp.getUsersManagement().getLoginUser(0).getId();
        DranoRelApp.getUsersManagement().setToUser(0, CouchDB.findUserById(0, b.getJSONObject("user").getString("_id")));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallActivity.class);
        intent.putExtra("accType", 0);
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, intent).setup().get();
        wall.findViewById(R.id.btnWallSend).performClick();
        ChatStub.waitFor(() -> true);

        JSONArray rows = mStub.get(b.getString("token"), "userMessagesNotClearActivity/" + aId + "/20/0").getJSONArray("rows");
        assertEquals(0, rows.length());
    }
}
