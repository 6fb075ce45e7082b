/*
 * Checks DorleriaUtils.openGroupWall for a group whose stored password is the MD5 hex of secret: a
 * non-owner gets a password dialog, while the owner goes straight to WallActivity. Each test first
 * sets the login user in slot 0, because ownership is judged against that user.
 */
package jp.dorleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.HashEncodeUtils;
import jp.dranorel.R;

/**
 * A group with a password (stored as its MD5 hash) asks for it before its wall opens, unless the
 * login user owns the group.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupPasswordTest {

    /**
     * Builds group g1, owned by the given user id.
     */
    private Group group(String owner) {
        Group g = new Group();
        g.setId("g1");
        g.setName("Team");
        g.setUserId(owner);
        g.setPassword(HashEncodeUtils.md5Hex("secret"));
        return g;
    }

    @Test
    public void wrongPasswordRefusedRightPasswordOpensWall() {
        User me = new User();
        me.setId("u1");
        DranoRelApp.getUsersManagement().setLoginUser(0, me);
        // A plain Activity serves as the context that shows the dialog and starts the wall.
        Activity activity = Robolectric.setupActivity(Activity.class);
        Group g = group("u9");

        DorleriaUtils.openGroupWall(activity, 0, g);
        // Owner u9 differs from login user u1, so nothing starts and a dialog asks for the
        // password instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        EditText field = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etGroupPassword);
        field.setText("guess");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // Idling lets the wrong-password toast post; the dialog stays open, so the same field is
        // reused below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        field.setText("secret");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The right password starts the wall for g1 and stores that very Group object as the
        // target group.
        Intent wall = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallActivity.class.getName(), wall.getComponent().getClassName());
        assertEquals("g1", wall.getStringExtra("to_group_id"));
        assertSame(g, DranoRelApp.getUsersManagement().getToGroup(0));
    }

    @Test
    public void ownerOpensWallWithoutPassword() {
        User me = new User();
        me.setId("u1");
        DranoRelApp.getUsersManagement().setLoginUser(0, me);
        Activity activity = Robolectric.setupActivity(Activity.class);

        DorleriaUtils.openGroupWall(activity, 0, group("u1"));

        Intent wall = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallActivity.class.getName(), wall.getComponent().getClassName());
        // Passes if no dialog was ever made or if none is showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
