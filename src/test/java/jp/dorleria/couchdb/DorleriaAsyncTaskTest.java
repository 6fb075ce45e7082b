/*
 * Checks that a request refused for a stale token logs in again from the stored PBX account and is
 * then retried. The preferences look as if A had logged in before, but account 0 holds the token
 * "stale". findUserByIdAsync for B must still succeed and leave a new token stored.
 */
package jp.dorleria.couchdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dorleria.ChatStub;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.utils.ChatPreferences;
import jp.dranorel.DranoRelApp;

/** A request refused with "Invalid token" logs in again with the stored account and is retried. */
@RunWith(RobolectricTestRunner.class)
public class DorleriaAsyncTaskTest {

    private ChatStub mStub;

    @Before
    public void setUp() throws Exception {
        // A plain ChatStub rather than startFresh; it is stopped in tearDown.
        mStub = new ChatStub();
    }

    @After
    public void tearDown() {
        mStub.stop();
    }

    @Test
    public void staleTokenLogsInAgainAndRetries() throws Exception {
        mStub.pbxUser("0311112222", "201", "pw-a");
        JSONObject b = mStub.pbxUser("0311112222", "202", "pw-b");
        ChatPreferences prefs = DranoRelApp.getChatPreferences();
        prefs.setActiveAccountType(0);
        prefs.setMainNumber("0311112222");
        prefs.setExtensionNumber("201");
        prefs.setPassNo("pw-a");
        prefs.setPbxAuthSuccess(true);
        // A token the server doesn't know, so the first request is refused.
        prefs.setUserToken(0, "stale");

        AtomicReference<User> found = new AtomicReference<>();
        CouchDB.findUserByIdAsync(0, b.getJSONObject("user").getString("_id"), new ResultListener<User>() {
            @Override
            public void onResultsSucceded(User result) {
                found.set(result);
            }

            @Override
            public void onResultsFail() {
            }
        }, RuntimeEnvironment.getApplication(), false);
        // The listener is called asynchronously; the reference becomes non-null only on success.
        ChatStub.waitFor(() -> found.get() != null);

        // The found user has extension 202 as its name.
        assertEquals("202", found.get().getName());
        assertNotEquals("stale", prefs.getUserToken(0));
    }
}
