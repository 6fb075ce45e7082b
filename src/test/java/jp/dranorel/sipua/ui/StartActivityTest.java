/*
 * Starts StartActivity from the package's launch intent under Robolectric and follows where it
 * hands over. On a first start that is the debug-log consent dialog, then the DranoRel home, or
 * SmartMenuActivity with the SmartMenu theme. Settings are cleared before each test and the engine
 * halted after, since both persist across tests. Storing outputDebugLog false beforehand lets the
 * start hand over without the consent being answered.
 */
package jp.dranorel.sipua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.dorleria.dialog.PrivacyPolicyDialog;
import jp.dranorel.DranoRelApp;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.sipua.LaunchApp;
import jp.dranorel.preference.MotSettings;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** MotSettings keeps its SharedPreferences across tests: each test starts from none stored. */
    @Before
    public void clearSettings() throws Exception {
        LaunchApp.installProviders(RuntimeEnvironment.getApplication());
        // The clear uses commit, not apply, so the empty state is written before any activity
        // reads it.
        MotSettings.getSharedPreferences().edit().clear().commit();
    }

    /** StartActivity starts the engine (DranoRelApp.setOn): it is gone before the next test. */
    @After
    public void haltEngine() throws Exception {
        EngineTestSupport.haltEngine();
    }

    private static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the package manager's launch intent for this package, so StartActivity receives
        // the action and categories a launcher start carries.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The home the start hands over to: its HISTORY item opens the call history. */
    @Test
    public void homeHistoryItemOpensTheCallHistory() {
        // With logging already stored as off, the start hands straight over to the home.
        MotSettings.getSharedPreferences().edit().putBoolean("outputDebugLog", false).commit();
        Robolectric.buildActivity(StartActivity.class, launchIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The home intent that the start recorded is reused to build DranoRel, so the home
        // receives exactly what the start passed.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<DranoRel> controller = Robolectric.buildActivity(DranoRel.class, home).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears activities recorded while the home was starting, so the next one read is the one
        // started by the tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // tab_telhistory is the history item, and the tap must start AlriNor with the calls
        // directory type.
        controller.get().findViewById(jp.dranorel.sipua.R.id.tab_telhistory).performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(jp.alrinor.AlriNor.class.getName(), next.getComponent().getClassName());
        assertEquals("vnd.android.cursor.dir/calls", next.getType());
        // The home is torn down here because no field holds it for the After method to close.
        controller.pause().stop().destroy();
    }

    /**
     * First start: the debug-log consent shows, declining it stores "off" and hands over to the
     * DranoRel home.
     */
    @Test
    public void firstStartAsksConsentThenOpensHome() {
        // Asserts that Robolectric built the manifest's application class, DranoRelApp, not a
        // plain Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DranoRelApp);
        ActivityController<StartActivity> controller =
                Robolectric.buildActivity(StartActivity.class, launchIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // The consent is shown and nothing is started before it is answered.
        PrivacyPolicyDialog dialog = (PrivacyPolicyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // The negative button declines logging, so after idling the stored setting must read
        // false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MotSettings.outputDebugLog());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DranoRel.class.getName(), next.getComponent().getClassName());
        // StartActivity finishes itself once it has handed over to the home.
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Agreeing without ticking the box shows a note that logging stays off; cancelling that note
     * still hands over to the home.
     */
    @Test
    public void cancellingTheLogOffNoteOpensHome() {
        ActivityController<StartActivity> controller =
                Robolectric.buildActivity(StartActivity.class, launchIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PrivacyPolicyDialog dialog = (PrivacyPolicyDialog) ShadowDialog.getLatestDialog();
        // The positive button agrees. With the box left unticked, a second dialog, the log-off
        // note, becomes the latest dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The note is cancelled, as by the back key or an outside touch, rather than dismissed by
        // a button, and the hand-over must still happen on this path.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DranoRel.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    /**
     * With the "SmartMenu" theme the hand-over goes to the grid home instead.
     */
    @Test
    public void smartMenuThemeOpensGridHome() {
        MotSettings.getSharedPreferences().edit().putBoolean("outputDebugLog", false).commit();
        // The theme is the only difference from the history test's start, and it makes
        // SmartMenuActivity the hand-over target.
        MotSettings.Phone.setTheme("SmartMenu");
        Robolectric.buildActivity(StartActivity.class, launchIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SmartMenuActivity.class.getName(), next.getComponent().getClassName());
    }
}
