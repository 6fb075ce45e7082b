/*
 * Chooses a BLE scanner for the running device. When the adapter exists and is enabled, API 21 and
 * above get the ScanCallback-based BLEScanner5, and older versions get the LeScanCallback-based
 * BLEScanner4.
 */
package jp.dranorel.smartlock.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

public class BLEScanner {
    public static IBLEScanner getScanner(Context context) {
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return new BLEScanner5(adapter);
            }
            else {
                return new BLEScanner4(adapter);
            }
        }
        // Null when the device has no adapter or Bluetooth is off, so callers must check the
        // result before starting a scan.
        return null;
    }
}
