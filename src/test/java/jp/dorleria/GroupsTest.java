/*
 * Robolectric tests that drive the group screens against a ChatStub chat server, which is started
 * fresh before each test and stopped after it. Each test clicks through the real activities. It
 * captures the intent that an activity started through its shadow, builds the next activity from
 * that intent, and feeds that activity's result back with receiveResult. It then polls the server
 * until the change arrives. The helpers serverGroup, team and profile read a group as the server
 * holds it, create a group through the server API, and open its profile once loaded.
 */
package jp.dorleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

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

import jp.dorleria.couchdb.CouchDB;
import jp.dranorel.HashEncodeUtils;
import jp.dranorel.R;

/** Groups on the chat server stand-in: create, edit, change owner, delete, invite, subscribe, leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * The server for the current test; the helpers below read it, so setUp must run first.
     */
    private ChatStub mStub;

    @Before
    public void setUp() throws Exception {
        // A new ChatStub per test; serverGroup reads only the first row of the name lookup, so
        // each test relies on no other group named Team being left over.
        mStub = ChatStub.startFresh();
    }

    @After
    public void tearDown() {
        // Runs after failing tests too, so the stub is always stopped before the next setUp starts
        // another.
        mStub.stop();
    }

    /** The group with this name as the server holds it. */
    private JSONObject serverGroup(String name) throws Exception {
        // The findGroup/name view returns rows; this takes the first row's value. With no rows
        // (for example after a delete) getJSONObject(0) throws, which is why the delete test
        // checks the row count instead.
        return mStub.get(ChatStub.appToken(), "findGroup/name/" + name).getJSONArray("rows").getJSONObject(0).getJSONObject("value");
    }

    /** A's group "Team" (made on the server) with B, if given, as a member; returns its id. */
    private String team(String tokenA, String tokenB) throws Exception {
        // Posted with tokenA, so the token's user is the group's maker.
        String id = mStub.post(tokenA, "createGroup", new JSONObject().put("name", "Team")
                .put("description", "Our team")).getString("_id");
        // B subscribes with B's own token; a null tokenB leaves the group with its maker alone.
        if (tokenB != null) mStub.post(tokenB, "subscribeGroup", new JSONObject().put("group_id", id));
        // The server's _id for the new group, which the other helpers and tests pass as
        // to_group_id or group_id.
        return id;
    }

    /** GroupProfileActivity for the group, once it shows what the server holds. */
    private GroupProfileActivity profile(String groupId) throws Exception {
        // Returns only the activity; tests that need lifecycle steps call profileController
        // directly.
        return profileController(groupId).get();
    }

    private ActivityController<GroupProfileActivity> profileController(String groupId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupProfileActivity.class).putExtra("to_group_id", groupId);
        // setup() runs create, start and resume, so the profile begins loading the group.
        ActivityController<GroupProfileActivity> controller = Robolectric.buildActivity(GroupProfileActivity.class, intent).setup();
        ListView members = (ListView) controller.get().findViewById(R.id.lvGroupMembers);
        // A non-empty member list shows the server's data has reached the screen; without this
        // wait, clicks on its buttons could act before the group is known.
        ChatStub.waitFor(() -> members.getAdapter().getCount() > 0);
        return controller;
    }

    /**
     * The home's groups header opens GroupEditActivity; a name, a description, a password (asked
     * twice) and a picture make a group on the server, owned by its maker, password stored hashed.
     */
    @Test
    public void groupCreatedWithPasswordAndAvatar() throws Exception {
        // Logs A in on the app and returns A's user id; ChatStub.appToken() is A's token from here
        // on.
        String aId = ChatStub.login("201", "pw-a");
        MainMenuActivity home = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ListView contacts = (ListView) home.findViewById(R.id.lvContacts);
        int at = 0;
        while (!home.getString(R.string.SUBSCRIBED_AND_INVITED_GROUPS, 0).equals(contacts.getAdapter().getItem(at))) at++;
        // Kept final so the lambda at the end can check the same position after the list
        // refreshes.
        final int header = at;
        // The header click starts GroupEditActivity for a result; Robolectric only records it, so
        // the next lines build it from the recorded intent.
        contacts.performItemClick(null, header, header);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, started.intent).setup().get();

        ((EditText) edit.findViewById(R.id.etGroupName)).setText("Team");
        ((EditText) edit.findViewById(R.id.etGroupDescription)).setText("Our team");
        // The password field opens its dialog on a touch-down rather than on a click, so a raw
        // ACTION_DOWN at (0, 0) is dispatched with the same down and event time.
        long now = SystemClock.uptimeMillis();
        edit.findViewById(R.id.etGroupPassword).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The latest dialog is the password dialog that the touch just opened.
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.etNewPassword)).setText("secret");
        ((EditText) password.findViewById(R.id.etConfirmPassword)).setText("secret");
        // Both fields hold the same text, so OK accepts the password.
        password.findViewById(R.id.btnOk).performClick();

        // The image opens a chooser dialog, and its gallery button starts CameraCropActivity for a
        // result.
        edit.findViewById(R.id.ivGroupImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CameraCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // A real 640x640 JPEG is written to the cache, so the editor finds a readable picture at
        // the path it is handed.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cropped.jpg");
        try (FileOutputStream os = new FileOutputStream(picture)) {
            Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // Answers as CameraCropActivity would, with the cropped file's path under "filePath".
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("filePath", picture.getPath()));
        edit.findViewById(R.id.btnSaveGroup).performClick();

        // Saving is asynchronous; the editor finishes once the server has answered.
        ChatStub.waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JSONObject group = serverGroup("Team");
        assertEquals(aId, group.getString("user_id"));
        // The server holds md5Hex("secret") rather than "secret" itself.
        assertEquals(HashEncodeUtils.md5Hex("secret"), group.getString("group_password"));
        // The uploaded picture lands under the stub's data dir in files/, named by avatar_file_id,
        // and must not be empty.
        assertTrue(new File(mStub.dataDir, "files/" + group.getString("avatar_file_id")).length() > 0);

        // back on the home, the groups list holds it
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The same header formatted with count 1; the home reloads asynchronously after the
        // result, so the test waits for that text at the same position.
        String oneGroup = home.getString(R.string.SUBSCRIBED_AND_INVITED_GROUPS, 1);
        ChatStub.waitFor(() -> oneGroup.equals(contacts.getAdapter().getItem(header)));
    }

    /** The owner edits the group: OwnerSelectActivity hands it to member B, the server follows. */
    @Test
    public void ownerHandsTheGroupToAMember() throws Exception {
        // A is the app's user; B is made on the same PBX main number and is known here only by
        // token and user record.
        ChatStub.login("201", "pw-a");
        JSONObject b = mStub.pbxUser("0311112222", "202", "pw-b");
        // A owns the group and B is subscribed, so the owner picker has two people to choose from.
        String groupId = team(ChatStub.appToken(), b.getString("token"));
        GroupProfileActivity profile = profile(groupId);
        // Edit starts GroupEditActivity for a result, so the profile can react to what the editor
        // returns.
        profile.findViewById(R.id.btnEditGroup).performClick();
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, started.intent).setup().get();
        ((EditText) edit.findViewById(R.id.etGroupDescription)).setText("B's team now");

        // The owner row starts OwnerSelectActivity for a result.
        edit.findViewById(R.id.tvOwner).performClick();
        ShadowActivity.IntentForResult select = shadowOf(edit).getNextStartedActivityForResult();
        OwnerSelectActivity owners = Robolectric.buildActivity(OwnerSelectActivity.class, select.intent).setup().get();
        ListView members = (ListView) owners.findViewById(R.id.lvMenu);
        // Waits until both members, A and B, are listed.
        ChatStub.waitFor(() -> members.getAdapter().getCount() == 2);
        // The member order is not fixed, so B's position is found by the name "202", giving 0 or
        // 1.
        int atB = "202".equals(((jp.dorleria.couchdb.model.User) members.getAdapter().getItem(0)).getName()) ? 0 : 1;
        members.performItemClick(null, atB, atB);
        // Hands the picker's own result code and intent to the editor, just as the framework
        // would.
        shadowOf(edit).receiveResult(select.intent, shadowOf(owners).getResultCode(), shadowOf(owners).getResultIntent());
        edit.findViewById(R.id.btnSaveGroup).performClick();

        ChatStub.waitFor(edit::isFinishing);
        JSONObject group = serverGroup("Team");
        // One save carries both changes: B's user id as owner and the new description.
        assertEquals(b.getJSONObject("user").getString("_id"), group.getString("user_id"));
        assertEquals("B's team now", group.getString("description"));
    }

    /** The owner deletes the group from GroupEditActivity, after the confirmation. */
    @Test
    public void ownerDeletesTheGroup() throws Exception {
        ChatStub.login("201", "pw-a");
        // B is made a member so the group holds someone besides its owner.
        String groupId = team(ChatStub.appToken(), mStub.pbxUser("0311112222", "202", "pw-b").getString("token"));
        GroupProfileActivity profile = profile(groupId);
        profile.findViewById(R.id.btnEditGroup).performClick();
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, started.intent).setup().get();
        edit.findViewById(R.id.btnDeleteGroup).performClick();
        // Deleting asks for confirmation first; OK in the latest dialog confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();

        ChatStub.waitFor(edit::isFinishing);
        // The document is still found by id with deleted set to true, while the name view (next
        // line) no longer lists it.
        assertTrue(mStub.get(ChatStub.appToken(), "findGroupJson/id/" + groupId).getBoolean("deleted"));
        assertEquals(0, mStub.get(ChatStub.appToken(), "findGroup/name/Team").getJSONArray("rows").length());
        // back on the profile, the deleted group's profile closes
        shadowOf(profile).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(profile.isFinishing());
    }

    /** Invite: a member picks a contact in UsersSelectToInviteActivity; the server lists them as invited. */
    @Test
    public void memberInvitesAContact() throws Exception {
        ChatStub.login("201", "pw-a");
        // B's user id on the same PBX; B takes no part beyond being invited.
        String bId = mStub.pbxUser("0311112222", "202", "pw-b").getJSONObject("user").getString("_id");
        // Adds B to A's contacts and stores the returned user as the login user, so the invite
        // picker lists B.
        jp.dranorel.DranoRelApp.getUsersManagement().setLoginUser(0, CouchDB.addUserContact(0, bId));
        CouchDB.findUserById(0, bId);
        // No tokenB, so B is not a member and can be invited.
        String groupId = team(ChatStub.appToken(), null);
        GroupProfileActivity profile = profile(groupId);
        profile.findViewById(R.id.btnInvite).performClick();
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        UsersSelectToInviteActivity pick = Robolectric.buildActivity(UsersSelectToInviteActivity.class, started.intent).setup().get();
        ListView users = (ListView) pick.findViewById(R.id.lvUsers);
        // B is A's only contact and not in the group, so exactly one row is expected.
        ChatStub.waitFor(() -> users.getAdapter().getCount() == 1);
        // Picking happens through the click on the name view of a row built with getView.
        users.getAdapter().getView(0, null, users).findViewById(R.id.tvName).performClick();
        // The header's right menu confirms the pick and sets the picker's result.
        pick.findViewById(R.id.headerRightMenu).performClick();
        // The profile sends the invitation when it receives the picker's result.
        shadowOf(profile).receiveResult(started.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());

        // Each invited_users entry names the invited user's id under toInvite.
        ChatStub.waitFor(() -> serverGroup("Team").getJSONArray("invited_users").length() == 1);
        assertEquals(bId, serverGroup("Team").getJSONArray("invited_users").getJSONObject(0).getString("toInvite"));
    }

    /** Subscribe: an invited user accepts on GroupProfileActivity and becomes a member. */
    @Test
    public void invitedUserAcceptsAndBecomesAMember() throws Exception {
        // A is known only by token here; B is the app's user, who sees the invitation.
        String tokenA = mStub.pbxUser("0311112222", "201", "pw-a").getString("token");
        String bId = ChatStub.login("202", "pw-b");
        String groupId = team(tokenA, null);
        // Invites B through the API, with the user ids as a JSON array under to_user_id.
        mStub.post(tokenA, "inviteGroupWithMultiUser", new JSONObject().put("group_id", groupId)
                .put("to_user_id", new org.json.JSONArray().put(bId)));
        GroupProfileActivity profile = profile(groupId);
        Button subscribe = (Button) profile.findViewById(R.id.btnSubscribe);
        // For an invited user, the subscribe button reads the accept-invitation text.
        assertEquals(profile.getString(R.string.ACCEPT_INVITATION), subscribe.getText().toString());
        subscribe.performClick();

        ChatStub.waitFor(() -> serverGroup("Team").getJSONArray("users").toString().contains(bId));
        // Accepting moves B from invited_users into users.
        assertEquals(0, serverGroup("Team").getJSONArray("invited_users").length());
    }

    /** Leave: a member (not the owner) leaves from GroupProfileActivity. */
    @Test
    public void memberLeavesTheGroup() throws Exception {
        String tokenA = mStub.pbxUser("0311112222", "201", "pw-a").getString("token");
        String bId = ChatStub.login("202", "pw-b");
        // B subscribes with the app's token, so B, not A, is the member who leaves.
        String groupId = team(tokenA, ChatStub.appToken());
        GroupProfileActivity profile = profile(groupId);
        // B is not the owner, so the profile offers Leave.
        profile.findViewById(R.id.btnLeave).performClick();

        // The users array is searched as text for B's id until it disappears.
        ChatStub.waitFor(() -> !serverGroup("Team").getJSONArray("users").toString().contains(bId));
    }

    /** The owner deletes the group from another device: a member's open profile closes when it comes back. */
    @Test
    public void groupDeletedElsewhereClosesTheProfile() throws Exception {
        String tokenA = mStub.pbxUser("0311112222", "201", "pw-a").getString("token");
        ChatStub.login("202", "pw-b");
        String groupId = team(tokenA, ChatStub.appToken());
        // The controller is kept so the test can drive the profile's later lifecycle steps.
        ActivityController<GroupProfileActivity> controller = profileController(groupId);
        // The group is deleted through the API while the profile is already open and showing it.
        mStub.post(tokenA, "deleteGroup", new JSONObject().put("_id", groupId));

        // Going through stop and restart back to resume makes the profile reload, and it finishes
        // on finding the group deleted.
        controller.pause().stop().restart().start().resume();
        ChatStub.waitFor(controller.get()::isFinishing);
    }

    /** A picture from the camera (as the group editor takes one): once the camera permission is granted, Retake stays usable. */
    @Test
    public void retakeIsEnabledAfterCameraPermissionIsGranted() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Declares a camera, so the activity takes its camera path.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        Intent intent = new Intent(app, CameraCropActivity.class).putExtra(CameraCropActivity.EXTRA_TYPE, CameraCropActivity.EXTRA_TYPE_CAMERA);
        CameraCropActivity crop = Robolectric.buildActivity(CameraCropActivity.class, intent).setup().get();
        // The permission is granted first, then its result is delivered directly with request code
        // 1, as the framework would after the prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        crop.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});

        // The camera-cancel button must read Retake and stay enabled.
        Button retake = (Button) crop.findViewById(R.id.btnCameraCancel);
        assertEquals(crop.getString(R.string.RETAKE), retake.getText().toString());
        assertTrue(retake.isEnabled());
    }

    /** A push for a group deleted since opens no wall, and the chat start that took it closes. */
    @Test
    public void pushForADeletedGroupClosesTheChatStart() throws Exception {
        String tokenA = mStub.pbxUser("0311112222", "201", "pw-a").getString("token");
        ChatStub.login("202", "pw-b");
        String groupId = team(tokenA, ChatStub.appToken());
        // The group is deleted before the push for it is opened.
        mStub.post(tokenA, "deleteGroup", new JSONObject().put("_id", groupId));
        // Extras of a group push: the target type "group" and the group id, with cflag 0 and
        // push_intent true.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), Authentication.class).putExtra("cflag", 0)
                .putExtra("push_intent", true).putExtra("messageTargetType", "group").putExtra("groupId", groupId);
        Authentication start = Robolectric.buildActivity(Authentication.class, push).setup().get();

        ChatStub.waitFor(start::isFinishing);
        // Nothing was started, so no wall opened for the deleted group.
        assertEquals(null, shadowOf(start).getNextStartedActivity());
    }

    /** Group wall: the profile's wall button opens the group's wall; what is posted there reaches the other member. */
    @Test
    public void memberPostsOnTheGroupWall() throws Exception {
        ChatStub.login("201", "pw-a");
        String tokenB = mStub.pbxUser("0311112222", "202", "pw-b").getString("token");
        String groupId = team(ChatStub.appToken(), tokenB);
        GroupProfileActivity profile = profile(groupId);
        // The wall button uses a plain startActivity, read with getNextStartedActivity.
        profile.findViewById(R.id.btnOpenWall).performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, open).setup().get();
        ((EditText) wall.findViewById(R.id.etWallMessage)).setText("hello team");
        wall.findViewById(R.id.btnWallSend).performClick();

        // Polled with B's token, so the post is checked from the other member's side.
        ChatStub.waitFor(() -> mStub.get(tokenB, "groupMessages/" + groupId + "/20/0").getJSONArray("rows").length() == 1);
        JSONObject sent = mStub.get(tokenB, "groupMessages/" + groupId + "/20/0").getJSONArray("rows").getJSONObject(0).getJSONObject("value");
        assertEquals("hello team", sent.getString("body"));
        // The message is stored with "group" as its target type, not "user".
        assertEquals("group", sent.getString("message_target_type"));
    }
}
