package jp.dranorel.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.dranorel.preference.MotSettings.Phone;
import jp.dranorel.preference.MotSettings.Phone.AccountType;

@RunWith(RobolectricTestRunner.class)
public class MotSettingsTest {

	/**
	 * MotSettings caches the preferences object and the shared_prefs directory once per process;
	 * Robolectric gives every test a new application and data directory in the same process, so
	 * the caches of an earlier test are dropped first.
	 */
	@Before
	public void dropProcessCaches() throws Exception {
		for (String name : new String[] {"sPreferences", "DIR_SHARED_PREFERENCE"}) {
			Field field = MotSettings.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * Opening the settings screen fills in the defaults (onStart's setDefaultValues), the static
	 * accessors read them back, and a preferences file exported through the document picker result
	 * and imported again brings back a value changed in between.
	 */
	@Test
	public void startWritesDefaults_exportThenImportRestoresValue() throws Exception {
		MotSettings activity = Robolectric.buildActivity(MotSettings.class).setup().get();
		ShadowLooper.idleMainLooper();

		assertEquals("192.168.10.200", Phone.getServerAddr(AccountType.PRIMARY_L.getIndex()));
		assertEquals("udp", Phone.getSipProtocol(AccountType.SECONDARY_G.getIndex()));
		assertEquals(Phone.CallRejectMode.MOBILE, Phone.getCallRejectMode());
		assertTrue(MotSettings.getSharedPreferences().getBoolean("3g", false));
		assertFalse(MotSettings.Centrex.isUseMotPBX());

		// The document picker's answer: a document the export writes to and the import reads from.
		File exported = new File(activity.getCacheDir(), "exported_prefs.xml");
		Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary:Download/prefs.xml");
		// The export writes through the application's resolver (FileUtils), the import reads
		// through the activity's.
		shadowOf(activity.getApplication().getContentResolver()).registerOutputStream(document, new FileOutputStream(exported));
		activity.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(document));
		assertTrue(exported.length() > 0);

		MotSettings.getSharedPreferences().edit().putString("server", "10.0.0.9").commit();
		assertEquals("10.0.0.9", Phone.getServerAddr(AccountType.PRIMARY_L.getIndex()));

		shadowOf(activity.getContentResolver()).registerInputStream(document, new FileInputStream(exported));
		activity.onActivityResult(11, Activity.RESULT_OK, new Intent().setData(document));
		ShadowLooper.idleMainLooper();
		assertEquals("192.168.10.200", Phone.getServerAddr(AccountType.PRIMARY_L.getIndex()));
	}
}
