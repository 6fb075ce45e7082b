package jp.dorleria.couchdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.dorleria.couchdb.model.ActivitySummary;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dranorel.DranoRelApp;

/** How the chat server's replies become models. */
@RunWith(RobolectricTestRunner.class)
public class CouchDBHelperTest {

    /** A successful login reply makes its user the login user (ids, lists, token kept). */
    @Test
    public void authResultStoresTheLoginUser() throws Exception {
        JSONObject reply = new JSONObject("{\"auth\":true,\"token\":\"t1\",\"user\":{\"_id\":\"u1\",\"_rev\":\"1\","
                + "\"name\":\"Aoi\",\"contacts\":[\"u2\"],\"subscribed_groups\":[\"g1\"],\"invited_groups\":[\"g2\"]}}");

        AuthResult result = CouchDBHelper.getAuthResult(0, reply);

        assertTrue(result.isSuccess());
        User user = DranoRelApp.getUsersManagement().getLoginUser(0);
        assertEquals("Aoi", user.getName());
        assertEquals(Arrays.asList("u2"), user.getContactIds());
        assertEquals(Arrays.asList("g1"), user.getSubscribedGroupIds());
        assertEquals(Arrays.asList("g2"), user.getInvitedGroupIds());
        assertEquals("t1", DranoRelApp.getChatPreferences().getUserToken(0));
        assertEquals("Aoi", DorleriaDBUtils.getUser(0, "u1").getName());
    }

    /** A refused login stores nobody; a reply without an id is no user. */
    @Test
    public void refusedLoginAndEmptyObjects() throws Exception {
        AuthResult result = CouchDBHelper.getAuthResult(1, new JSONObject("{\"auth\":false,\"error\":\"API1_E4\"}"));
        assertFalse(result.isSuccess());
        assertTrue(result.isError(AuthResult.ErrorType.INVALID_USER_AUTHENTICATION));
        assertNull(DranoRelApp.getUsersManagement().getLoginUser(1));
        assertNull(CouchDBHelper.parseSingleUserObjectWithoutRowParam(new JSONObject("{}")));
        assertNull(CouchDBHelper.parseSingleGroupObjectWithoutRowParam(null));
    }

    /** Groups keep members and who invited whom; lists come as CouchDB view rows. */
    @Test
    public void groupsWithMembersAndInvitations() throws Exception {
        JSONObject reply = new JSONObject("{\"rows\":[{\"value\":{\"_id\":\"g1\",\"name\":\"Team\",\"user_id\":\"u1\","
                + "\"group_password\":\"5f4dcc3b5aa765d61d8327deb882cf99\",\"users\":[\"u1\",\"u2\"],"
                + "\"invited_users\":[{\"toInvite\":\"u3\",\"fromInvite\":\"u2\"}]}},{\"value\":{\"name\":\"no id\"}}]}");

        List<Group> groups = CouchDBHelper.parseMultiGroupObjects(0, reply);

        assertEquals(1, groups.size());
        Group g = groups.get(0);
        assertEquals(Arrays.asList("u1", "u2"), g.getSubscribedUserIds());
        assertEquals(Arrays.asList("u3"), g.getInvitedUserIds());
        assertEquals("u2", g.getInviterId("u3"));
        assertNull(g.getInviterId("u1"));
        assertFalse(g.isDeleted());
    }

    /** The activity summary gives the unread direct messages per sender. */
    @Test
    public void activitySummaryUnreadIdsPerSender() throws Exception {
        JSONObject reply = new JSONObject("{\"_id\":\"as1\",\"_rev\":\"3\",\"user_id\":\"u1\",\"recent_activity\":{"
                + "\"direct_messages\":{\"target_type\":\"user\",\"notification_count\":3,\"notifications\":["
                + "{\"target_id\":\"u2\",\"count\":2,\"messages\":[{\"message_id\":\"m1\"},{\"message_id\":\"m2\"}]},"
                + "{\"target_id\":\"u3\",\"count\":1,\"messages\":[{\"message_id\":\"m3\"}]}]},"
                + "\"group_posts\":{\"target_type\":\"group\",\"notification_count\":1,\"notifications\":["
                + "{\"target_id\":\"g1\",\"count\":1,\"messages\":[{\"message_id\":\"m4\"}]}]}}}");

        ActivitySummary summary = CouchDBHelper.parseSingleActivitySummaryObject(0, reply);

        assertEquals("u1", summary.getUserId());
        assertEquals(Arrays.asList("m1", "m2"), Arrays.asList(summary.getUnreadMessageIdsFromUser("u2").toArray()));
        assertTrue(summary.getUnreadMessageIdsFromUser("g1").isEmpty());
        assertEquals(1, summary.getNotifications("group").size());
    }

    /** Messages keep their kind, files and reply; a new one has no server id yet. */
    @Test
    public void messagesFromViewRows() throws Exception {
        JSONObject reply = new JSONObject("{\"rows\":[{\"value\":{\"_id\":\"m1\",\"_rev\":\"1\",\"message_type\":\"image\","
                + "\"message_target_type\":\"user\",\"from_user_id\":\"u1\",\"to_user_id\":\"u2\",\"created\":1700000000,"
                + "\"picture_file_id\":\"f1\",\"picture_thumb_file_id\":\"f2\",\"reply_id\":\"m0\",\"valid\":true,"
                + "\"_attachments\":{\"a\":1}}}]}");

        List<Message> messages = CouchDBHelper.parseMessagesForUser(reply);

        Message m = messages.get(0);
        assertEquals("image", m.getMessageType());
        assertEquals("f1", m.getImageFileId());
        assertEquals("f2", m.getImageThumbFileId());
        assertEquals("m0", m.getReplyId());
        assertEquals(1700000000L, m.getCreated());
        assertEquals("{\"a\":1}", m.getAttachments());
        assertFalse(m.isNewMessage());
        Message fresh = new Message();
        fresh.setId("_id");
        assertTrue(fresh.isNewMessage());
    }
}
