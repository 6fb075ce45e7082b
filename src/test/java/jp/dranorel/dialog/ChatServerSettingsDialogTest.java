/*
 * Tests two dialogs driven by settings: the chat server dialog opened over MotSettings, and the
 * announcement offer the home shows. The first test checks that Cancel writes nothing, while OK
 * stores the address and timeout, marks chat as activated and shows the chat menu. The second
 * sends the broadcast that reports a newer announcement and follows the home's offer through to
 * the announcement page. Cached preferences are dropped before each test so values saved by one
 * test cannot leak into the next.
 */
package jp.dranorel.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.dranorel.PackageUtils;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.activity.WebviewActivity;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.EngineTestSupport;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.ui.DranoRel;

@RunWith(RobolectricTestRunner.class)
public class ChatServerSettingsDialogTest {

	@Before
	public void dropProcessCaches() throws Exception {
		EngineTestSupport.forgetCachedPreferences();
	}

	/** The chat server dialog, as the settings screen opens it: OK stores and activates, Cancel leaves chat off. */
	@Test
	public void okStoresServerAndActivatesChat_cancelLeavesItOff() {
		MotSettings activity = Robolectric.buildActivity(MotSettings.class).setup().get();

		AlertDialog dialog = new ChatServerSettingsDialog(activity).show();
		// Cancel is tried first, on fresh settings, so the OK later on is what turns chat on.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(MotSettings.MotCha.hasActiveted());
		assertFalse(MotSettings.SelectApp.isOptionalMenuShown(PackageUtils.Function.CHAT));

		// A new dialog is opened; the cancelled one is not reused.
		dialog = new ChatServerSettingsDialog(activity).show();
		((EditText) dialog.findViewById(R.id.chatServerAddress)).setText("127.0.0.1:5984");
		((EditText) dialog.findViewById(R.id.chatServerTimeout)).setText("7");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(MotSettings.MotCha.hasActiveted());
		assertEquals("https://127.0.0.1:5984", MotSettings.MotCha.getChatServerUrl());
		assertEquals(7, MotSettings.MotCha.getChatServerTimeout());
		assertTrue(MotSettings.SelectApp.isOptionalMenuShown(PackageUtils.Function.CHAT));
	}

	/**
	 * A newer announcement found (the broadcast CheckAnnounceManager sends) makes the home offer it
	 * once per run; Show opens the announcement page.
	 */
	@Test
	public void newAnnouncementOnTheHomeOpensItsPage() throws Exception {
		jp.dranorel.sipua.LaunchApp.installProviders(RuntimeEnvironment.getApplication());
		ActivityController<DranoRel> home = Robolectric.buildActivity(DranoRel.class).setup();
		try {
			ShadowLooper.idleMainLooper();
			// true reports that a newer announcement was found; the home reacts on the main
			// looper, hence the idles around this call.
			LocalBroadcastReceiver.sendNewAnnounceCheckedIntent(true);
			ShadowLooper.idleMainLooper();
			AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(MotSettings.AnnounceInfo.getAnnouncePageUrl(), page.getStringExtra(WebviewActivity.EXTRA_URL));
			// Once the offer has been acted on, the popup flag is cleared so the offer is not made
			// again in this run.
			assertFalse(MotSettings.AnnounceInfo.isShowPopup());
		} finally {
			// The home is torn down and the engine halted in finally, so a failed assertion does
			// not leave them running for later tests.
			home.pause().stop().destroy();
			EngineTestSupport.haltEngine();
		}
	}
}
