/*
 * Robolectric tests of the chat home (MainMenuActivity) and the profile screens it opens, each
 * against a fresh ChatStub. Some tests log in through ChatStub.login; others put A's PBX
 * credentials into ChatPreferences and call CouchDB.authPbxUser directly. Each test drives the UI,
 * builds activities that Robolectric recorded as started from their intents, and passes results
 * back. It then checks the server, the local database, or the stored login user.
 */
package jp.dorleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.model.EmoticonGroup;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.utils.ChatPreferences;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

/** The chat home: adding a contact, and the emoticons and group categories it fetches. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    /**
     * Set before each test and stopped after it, so no server state crosses tests.
     */
    private ChatStub mStub;

    @Before
    public void setUp() throws Exception {
        mStub = ChatStub.startFresh();
    }

    @After
    public void tearDown() {
        mStub.stop();
    }

    /**
     * The contacts header opens the user picker (UsersSelectToContactActivity, listing the PBX's
     * other chat users); the users picked there become contacts on the server and the home lists them.
     */
    @Test
    public void pickedUsersBecomeContacts() throws Exception {
        // A and B on one PBX main number; A logs in, and B is the other chat user for the picker
        // to offer.
        mStub.pbxUser("0311112222", "201", "pw-a");
        JSONObject b = mStub.pbxUser("0311112222", "202", "pw-b");
        String bId = b.getJSONObject("user").getString("_id");
        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        // A's main number, extension and password, which authPbxUser logs in with.
        prefs.setMainNumber("0311112222");
        prefs.setExtensionNumber("201");
        prefs.setPassNo("pw-a");
        // Login is asserted up front, so a later failure points at the home rather than at login.
        assertTrue(CouchDB.authPbxUser().isSuccess());

        MainMenuActivity home = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ListView contacts = (ListView) home.findViewById(R.id.lvContacts);
        int header = 2; // "My profile", the profile row, then "My contacts (0)"
        assertEquals(home.getString(R.string.MY_CONTACTS, 0), contacts.getAdapter().getItem(header));
        // The contacts header starts the picker with a plain startActivity.
        contacts.performItemClick(null, header, header);

        Intent picker = shadowOf(home).getNextStartedActivity();
        UsersSelectToContactActivity pick = Robolectric.buildActivity(UsersSelectToContactActivity.class, picker).setup().get();
        ListView users = (ListView) pick.findViewById(R.id.lvUsers);
        // Only B is offered, since A is the logged-in user.
        ChatStub.waitFor(() -> users.getAdapter().getCount() == 1);
        users.getAdapter().getView(0, null, users).findViewById(R.id.tvName).performClick();
        pick.findViewById(R.id.headerRightMenu).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // Passes the picker's result back under the intent that started it.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, shadowOf(pick).getResultIntent());

        String oneContact = home.getString(R.string.MY_CONTACTS, 1);
        // The home refreshes asynchronously, so the test waits for the header at the same position
        // to read count 1.
        ChatStub.waitFor(() -> oneContact.equals(contacts.getAdapter().getItem(header)));
        // The locally stored login user now holds B in its contacts as well.
        assertTrue(DranoRelApp.getUsersManagement().getLoginUser(0).hasUserInContacts(bId));
    }

    /** Opening the home starts DorleriaIntentService, which stores the server's emoticons and group categories. */
    @Test
    public void homeFetchesEmoticonsAndGroupCategories() throws Exception {
        mStub.pbxUser("0311112222", "201", "pw-a");
        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        prefs.setMainNumber("0311112222");
        prefs.setExtensionNumber("201");
        prefs.setPassNo("pw-a");
        assertTrue(CouchDB.authPbxUser().isSuccess());

        Robolectric.buildActivity(MainMenuActivity.class).setup();
        // Runs the services the home started, so the stored data is in place before the asserts.
        ChatStub.runStartedServices();

        List<EmoticonGroup> groups = DorleriaDBUtils.getEmoticonGroups(0);
        assertEquals(1, groups.size());
        // The single emoticon group must hold three emoticons, and a category named "fax" must be
        // stored.
        assertEquals(3, DorleriaDBUtils.getGroupEmoticons(0, groups.get(0)).size());
        assertNotNull(DorleriaDBUtils.getGroupCategorybyName(0, "fax"));
    }

    /** The home's profile row opens MyProfileActivity; the name and about saved there reach the server. */
    @Test
    public void myProfileEditsReachTheServer() throws Exception {
        String aId = ChatStub.login("201", "pw-a");
        MainMenuActivity home = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ListView contacts = (ListView) home.findViewById(R.id.lvContacts);
        // Position 1 is the profile row, below the "My profile" header.
        contacts.performItemClick(null, 1, 1);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MyProfileActivity.class.getName(), open.getComponent().getClassName());
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, open).setup().get();
        EditText name = (EditText) profile.findViewById(R.id.etUserName);
        // The name loads from the server, starting as the extension "201"; text set before then
        // could be overwritten by the load.
        ChatStub.waitFor(() -> "201".equals(name.getText().toString()));
        name.setText("Alice");
        ((EditText) profile.findViewById(R.id.etUserAbout)).setText("Front desk");
        profile.findViewById(R.id.btnSave).performClick();

        ChatStub.waitFor(profile::isFinishing);
        JSONObject user = mStub.get(ChatStub.appToken(), "findUserJson/id/" + aId);
        assertEquals("Alice", user.getString("name"));
        assertEquals("Front desk", user.getString("about"));
    }

    /** A contact's profile (UserProfileActivity) removes them from the contacts on the server. */
    @Test
    public void contactRemovedFromTheirProfile() throws Exception {
        String aId = ChatStub.login("201", "pw-a");
        String bId = mStub.pbxUser("0311112222", "202", "pw-b").getJSONObject("user").getString("_id");
        // Makes B a contact and stores the returned user as A's login user, so the profile opens
        // with Remove contact.
        DranoRelApp.getUsersManagement().setLoginUser(0, CouchDB.addUserContact(0, bId));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("to_user_id", bId);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, open).setup().get();
        android.widget.Button contact = (android.widget.Button) profile.findViewById(R.id.btnContact);
        // The button reads remove_contact once the profile knows B is a contact.
        ChatStub.waitFor(() -> profile.getString(R.string.remove_contact).equals(contact.getText().toString()));
        contact.performClick();

        ChatStub.waitFor(() -> profile.getString(R.string.add_contact).equals(contact.getText().toString()));
        // After the click, the label flips to add_contact and A's contacts on the server are
        // empty.
        assertEquals(0, mStub.get(ChatStub.appToken(), "findUserJson/id/" + aId).getJSONArray("contacts").length());
    }

    /** A profile given a new intent for the other account type works on that account once it resumes. */
    @Test
    public void newIntentSwitchesTheAccountType() throws Exception {
        ChatStub.login("201", "pw-a");
        String bId = mStub.pbxUser("0311112222", "202", "pw-b").getJSONObject("user").getString("_id");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra("to_user_id", bId).putExtra("accType", 0);
        org.robolectric.android.controller.ActivityController<UserProfileActivity> profile =
                Robolectric.buildActivity(UserProfileActivity.class, open).setup();
        // The new intent arrives while paused, as the framework delivers it, and resume follows.
        profile.pause().newIntent(new Intent(open).putExtra("accType", 1)).resume();
        // mAccType is private in the DorleriaActivity base, so it is read by reflection.
        java.lang.reflect.Field accType = jp.dorleria.extendables.DorleriaActivity.class.getDeclaredField("mAccType");
        accType.setAccessible(true);
        assertEquals(1, accType.getInt(profile.get()));
    }

    /**
     * A contact's long-press menu is placed by its size with the Delete item in it: a cell 70dp
     * down has room above for the two 32dp arrows alone but not with the item, so it opens below.
     */
    @Test
    public void contactMenuTooTallForTheRoomAboveOpensBelow() throws Exception {
        ChatStub.login("201", "pw-a");
        String bId = mStub.pbxUser("0311112222", "202", "pw-b").getJSONObject("user").getString("_id");
        DranoRelApp.getUsersManagement().setLoginUser(0, CouchDB.addUserContact(0, bId));
        MainMenuActivity home = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ListView contacts = (ListView) home.findViewById(R.id.lvContacts);
        // Row 2 reading count 1 shows the contact list has loaded, with B's row at position 3.
        ChatStub.waitFor(() -> home.getString(R.string.MY_CONTACTS, 1).equals(contacts.getAdapter().getItem(2)));
        View cell = new View(home);
        android.widget.FrameLayout.LayoutParams at = new android.widget.FrameLayout.LayoutParams(100, 40);
        // 70dp in pixels; at density 1.0 this is 70 px, and at 1.5 it is 105 px.
        at.topMargin = Math.round(70 * home.getResources().getDisplayMetrics().density);
        home.addContentView(cell, at);
        // Idling the main looper lays out the new view, so its on-screen position is set.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int[] onScreen = new int[2];
        cell.getLocationOnScreen(onScreen);
        // Confirms that the cell sits exactly topMargin pixels down, which the room-above
        // calculation depends on.
        assertEquals(at.topMargin, onScreen[1]);

        // The listener is called directly, with the positioned cell standing as B's row at
        // position 3.
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, cell, 3, 3);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The upward arrow shows, meaning the menu opened below the cell.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.arrow_up).getVisibility());
    }
}
