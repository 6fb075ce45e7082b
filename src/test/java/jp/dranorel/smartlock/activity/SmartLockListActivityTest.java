package jp.dranorel.smartlock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.function.BooleanSupplier;

import jp.mivero.StubServer;
import jp.dranorel.R;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.BottomMenu;

/**
 * The smart-lock screen opened from the home's bottom menu, with the cloud stub
 * (stubs/servers/cloud, seeded doors of account 1000/user1) on a free port of 127.0.0.1. The lock library's
 * native part (libdcs) is the build's stand-in (stubs/native/dcs), which accepts no lock.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLockListActivityTest {
    private static int CLOUD_PORT;
    private StubServer cloud;
    private ActivityController<SmartLockListActivity> controller;

    @Before
    public void setUp() throws Exception {
        // a cloud stub of its own (a shared one on 18081 may be another checkout's)
        cloud = new StubServer("cloud", "CLOUD_PORT");
        CLOUD_PORT = cloud.port;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(adapter()).setEnabled(true);
        MotSettings.MiveRo.setCloudAccount(null, "1000", "user1", "pass1");
        MotSettings.MiveRo.setDataServerAddr("http://127.0.0.1:" + CLOUD_PORT);
        MotSettings.MiveRo.setVirtualCid("demo");
        MotSettings.getSharedPreferences().edit()
                .putString(MotSettings.SmartLock.PREF_BLESCAN_TIMEOUT, "1").commit();
        // the device is on Wi-Fi (NetworkMonitor follows the callbacks the app registers)
        jp.mivero.StubServer.connectWifi();
        controller = Robolectric.buildActivity(SmartLockListActivity.class,
                BottomMenu.createMenuIntent(app, FunctionMenu.BLE_UNLOCK)).setup();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (cloud != null) cloud.stop();
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private ListView doorList() {
        return controller.get().findViewById(R.id.lvDoorList);
    }

    /** The row of a door place, laid out by the list. */
    private android.view.View row(String place) {
        ListView list = doorList();
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tvPlace);
            if (place.equals(tv.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + place);
    }

    @Test
    public void doorListLoadsFromCloud() throws Exception {
        await("the door list", () -> doorList().getAdapter().getCount() == 2);
        assertFalse(row("Main entrance").isEnabled());
        assertEquals("2024/01/01 – 2099/12/31",
                ((TextView) row("Meeting room").findViewById(R.id.tvDateFromTo)).getText().toString());
    }

    /** A lock named with the door number alone (024-000123) answers the scan; the scan ends after its timeout (1 s here). */
    private void scanDoor123() throws Exception {
        await("the scan", () -> !shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        BluetoothDevice device = adapter().getRemoteDevice("00:11:22:AA:BB:CC");
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName("024-000123");
        ScanResult result = new ScanResult(device, null, -60, 0L);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(0, result);
        }
        await("the scan to end", () -> shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scannedDoorIsInRange() throws Exception {
        scanDoor123();
        await("the door in range", () -> row("Main entrance").isEnabled());
        assertFalse(row("Meeting room").isEnabled());
    }

    /**
     * Unlocking fetches the key from the cloud and hands it to the lock library; the stand-in lock
     * library accepts no lock, so the failure shows and is reported to the cloud (OpenResult 1).
     */
    @Test
    public void failedUnlockIsReported() throws Exception {
        scanDoor123();
        await("the door in range", () -> row("Main entrance").isEnabled());
        int before = reports().length();
        row("Main entrance").performClick();
        await("the unlock report", () -> reports().length() > before);
        org.json.JSONObject report = reports().getJSONObject(before);
        assertEquals("000123", report.getString("DoorNo"));
        assertEquals(1, report.getInt("OpenResult"));
        TextView message = controller.get().findViewById(R.id.tvResultMsg);
        assertEquals(controller.get().getString(R.string.smartlock_result_err_unsupported_lock),
                message.getText().toString());
    }

    private org.json.JSONArray reports() {
        try {
            return new org.json.JSONArray(cloud.get("/stub/cloud/smartlock/reports"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
