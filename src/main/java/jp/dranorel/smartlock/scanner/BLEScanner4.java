/*
 * Adapts the legacy BluetoothAdapter.startLeScan API to IBLEScanner. The object registers itself
 * as the LeScanCallback and forwards each hit unchanged to the callback passed to startLeScan.
 */
package jp.dranorel.smartlock.scanner;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import jp.dranorel.PermissionUtils;

class BLEScanner4 implements BluetoothAdapter.LeScanCallback, IBLEScanner {
    private final BluetoothAdapter mAdapter;
    private IBLEScanCallback mCallback;

    BLEScanner4(BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void startLeScan(IBLEScanCallback callback) {
        // The callback is stored before the permission check, so it is kept even when no scan
        // starts.
        mCallback= callback;
        if (PermissionUtils.isGranted(Manifest.permission.BLUETOOTH_SCAN)) {
            mAdapter.startLeScan(this);
        }
    }

    @Override
    public void stopLeScan() {
        if (PermissionUtils.isGranted(Manifest.permission.BLUETOOTH_SCAN)) {
            mAdapter.stopLeScan(this);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
        // mCallback is null until startLeScan has run, so results must not arrive before that
        // call.
        mCallback.onLeScan(bluetoothDevice, i, bytes);
    }
}
