/*
 * Receives each scan hit as the device, the RSSI passed as the int, and the raw advertisement
 * bytes, which may be null.
 */
package jp.dranorel.smartlock.scanner;

import android.bluetooth.BluetoothDevice;

public interface IBLEScanCallback {
    void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes);
}
