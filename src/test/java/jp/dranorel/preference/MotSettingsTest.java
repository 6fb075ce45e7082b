package jp.dranorel.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

	/**
	 * Each account slot has its own keys; the primary and secondary pairs share the tenant code and
	 * protocol keys, only the mobile primary slot and the transceiver are enabled by default, and
	 * NONE has no keys.
	 */
	@Test
	public void accountTypeKeysAndDefaultsPerSlot() {
		assertEquals("server", AccountType.PRIMARY_L.getKey_server());
		assertEquals("server_3g", AccountType.PRIMARY_G.getKey_server());
		assertEquals("server2", AccountType.SECONDARY_L.getKey_server());
		assertEquals("server_3g2", AccountType.SECONDARY_G.getKey_server());
		assertEquals("transceiver_acc_server", AccountType.TRANSCEIVER.getKey_server());
		assertNull(AccountType.NONE.getKey_server());

		assertEquals(AccountType.PRIMARY_L.getKey_tenantCode(), AccountType.PRIMARY_G.getKey_tenantCode());
		assertEquals("tenantCode_2", AccountType.SECONDARY_G.getKey_tenantCode());
		assertEquals("protocol_2", AccountType.SECONDARY_L.getKey_sipProtocol());

		assertFalse(AccountType.PRIMARY_L.getDefault_enable());
		assertTrue(AccountType.PRIMARY_G.getDefault_enable());
		assertFalse(AccountType.SECONDARY_G.getDefault_enable());
		assertTrue(AccountType.TRANSCEIVER.getDefault_enable());

		assertEquals(AccountType.SECONDARY_L, AccountType.fromIndex(AccountType.SECONDARY_L.getIndex()));
		assertEquals(AccountType.NONE, AccountType.fromIndex(9));

		// The transceiver accessors go through Phone's per-account methods with the TRANSCEIVER slot.
		Phone.Transceiver.setAccountEnable(false);
		assertFalse(Phone.isAccountEnabled(AccountType.TRANSCEIVER));
		assertFalse(MotSettings.getSharedPreferences().getBoolean("transceiver_acc_enable", true));
	}
}
