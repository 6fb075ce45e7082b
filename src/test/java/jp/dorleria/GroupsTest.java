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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.dranorel.HashEncodeUtils;
import jp.dranorel.R;

/** Groups on the chat server stand-in: create, edit, change owner, delete, invite, subscribe, leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private ChatStub mStub;

    @Before
    public void setUp() throws Exception {
        mStub = new ChatStub();
    }

    @After
    public void tearDown() {
        mStub.stop();
    }

    /** The group with this name as the server holds it. */
    private JSONObject serverGroup(String name) throws Exception {
        return mStub.get(ChatStub.appToken(), "findGroup/name/" + name).getJSONArray("rows").getJSONObject(0).getJSONObject("value");
    }

    /**
     * The home's groups header opens GroupEditActivity; a name, a description, a password (asked
     * twice) and a picture make a group on the server, owned by its maker, password stored hashed.
     */
    @Test
    public void groupCreatedWithPasswordAndAvatar() throws Exception {
        String aId = ChatStub.login("201", "pw-a");
        MainMenuActivity home = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        ListView contacts = (ListView) home.findViewById(R.id.lvContacts);
        int header = 0;
        while (!home.getString(R.string.SUBSCRIBED_AND_INVITED_GROUPS, 0).equals(contacts.getAdapter().getItem(header))) header++;
        contacts.performItemClick(null, header, header);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        GroupEditActivity edit = Robolectric.buildActivity(GroupEditActivity.class, started.intent).setup().get();

        ((EditText) edit.findViewById(R.id.etGroupName)).setText("Team");
        ((EditText) edit.findViewById(R.id.etGroupDescription)).setText("Our team");
        long now = SystemClock.uptimeMillis();
        edit.findViewById(R.id.etGroupPassword).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.etNewPassword)).setText("secret");
        ((EditText) password.findViewById(R.id.etConfirmPassword)).setText("secret");
        password.findViewById(R.id.btnOk).performClick();

        edit.findViewById(R.id.ivGroupImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CameraCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cropped.jpg");
        try (FileOutputStream os = new FileOutputStream(picture)) {
            Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("filePath", picture.getPath()));
        edit.findViewById(R.id.btnSaveGroup).performClick();

        ChatStub.waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JSONObject group = serverGroup("Team");
        assertEquals(aId, group.getString("user_id"));
        assertEquals(HashEncodeUtils.md5Hex("secret"), group.getString("group_password"));
        assertTrue(new File(mStub.dataDir, "files/" + group.getString("avatar_file_id")).length() > 0);
    }
}
