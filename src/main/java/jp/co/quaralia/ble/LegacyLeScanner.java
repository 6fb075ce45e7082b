/*
 * Adapts the older BluetoothAdapter.startLeScan API to LeScanner. start stores the listener and
 * registers this object as the callback, and stop unregisters the same object. Each result is
 * forwarded unchanged to the listener that the latest start supplied.
 */
package jp.co.quaralia.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public final class LegacyLeScanner implements BluetoothAdapter.LeScanCallback, LeScanner {

    private final BluetoothAdapter adapter;

    private LeScanListener listener;

    public LegacyLeScanner(BluetoothAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void stop() {
        adapter.stopLeScan(this);
    }

    @Override
    public final void start(LeScanListener listener) {
        this.listener = listener;
        adapter.startLeScan(this);
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        listener.onLeScan(device, rssi, scanRecord);
    }
}
