/*
 * Checks how CallUtils screens a dial number and an account before placing a call, with a bare
 * Robolectric Activity as the caller. checkNumToMotCall returns a string resource id for a refused
 * number and 0 for an accepted one. Only an accepted number leaves a MotCallDialog launch on the
 * activity's shadow. motCall returns a Pair: its first value says whether the call went ahead, and
 * its second is the dialog shown instead.
 */
package jp.dranorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import jp.dranorel.sipua.R;
import jp.dranorel.sipua.ui.MotCallDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallUtilsTest {

    /**
     * A number is checked before MotCallDialog is opened: empty, or more than 31 digits with the
     * dial prefix, gives the "empty" message; a good number opens MotCallDialog with it.
     */
    @Test
    public void numberIsCheckedBeforeTheCallDialogOpens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        assertEquals(R.string.empty, CallUtils.checkNumToMotCall(activity, ""));
        // Thirty-two digits, long enough to be refused with the same message as an empty number.
        assertEquals(R.string.empty, CallUtils.checkNumToMotCall(activity, "01234567890123456789012345678901"));
        // Both refusals must leave nothing queued, so any launch seen next can only come from
        // "201".
        assertEquals(null, shadow.getNextStartedActivityForResult());

        assertEquals(0, CallUtils.checkNumToMotCall(activity, "201"));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(MotCallDialog.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("201", started.intent.getStringExtra("callTo"));
        // The -1 default makes a missing "action" extra fail, instead of passing as ordinal 0.
        assertEquals(MotCallDialog.Action.DEFAULT.ordinal(), started.intent.getIntExtra("action", -1));
    }

    /**
     * Without a registered account, dialing shows the "no account" message and opens nothing.
     */
    @Test
    public void dialingWithoutRegisteredAccountShowsTheMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The third argument is null, and this fresh test process has no registered account, so
        // the call is refused.
        Pair<Boolean, AlertDialog> result = CallUtils.motCall(activity, "201", null);
        // The dialog is posted through the main looper, so the looper is run before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(result.first);
        assertNotNull(result.second);
        ShadowAlertDialog dialog = shadowOf(result.second);
        assertEquals(activity.getString(R.string.noaccount), dialog.getMessage().toString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(null, next);
    }
}
