/*
 * Adapts the Android 5.0 BluetoothLeScanner API to LeScanner, with this object acting as the
 * ScanCallback. Each scan result is unpacked into device, RSSI and raw record bytes for the
 * listener that start stored.
 */
package jp.co.quaralia.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

@TargetApi(21)
public final class LollipopLeScanner extends ScanCallback implements LeScanner {

    private final BluetoothLeScanner scanner;

    private LeScanListener listener;

    public LollipopLeScanner(BluetoothAdapter adapter) {
        scanner = adapter.getBluetoothLeScanner();
    }

    @Override
    public final void stop() {
        scanner.stopScan(this);
    }

    @Override
    public final void start(LeScanListener listener) {
        this.listener = listener;
        // A null filter list means every advertising device is reported, and the low-latency mode
        // is used.
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), this);
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // A result that has no scan record is passed on with null bytes.
        listener.onLeScan(result.getDevice(), result.getRssi(), record != null ? record.getBytes() : null);
    }
}
