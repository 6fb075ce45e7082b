/*
 * Receives each scan result: the device, its signal strength and its raw advertisement bytes.
 */
package jp.co.quaralia.ble;

import android.bluetooth.BluetoothDevice;

public interface LeScanListener {
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
