/*
 * Wraps the API 21+ BluetoothLeScanner behind IBLEScanner. The object serves as its own
 * ScanCallback and turns each ScanResult into the device, RSSI and raw advertisement bytes that
 * IBLEScanCallback expects.
 */
package jp.dranorel.smartlock.scanner;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import jp.dranorel.PermissionUtils;

class BLEScanner5 extends ScanCallback implements IBLEScanner {
    private final BluetoothLeScanner mScanner;
    private IBLEScanCallback mCallback;

    BLEScanner5(BluetoothAdapter adapter) {
        // Fetched once at construction; BLEScanner.getScanner builds this class only while the
        // adapter is enabled.
        mScanner = adapter.getBluetoothLeScanner();
    }

    @Override
    public void startLeScan(IBLEScanCallback callback) {
        mCallback= callback;
        if (PermissionUtils.isGranted(Manifest.permission.BLUETOOTH_SCAN)) {
            // A null filter list reports every advertiser, and low-latency mode trades battery for
            // faster results; without the BLUETOOTH_SCAN permission no scan is started.
            mScanner.startScan(null,
                    new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    this);
        }
    }

    @Override
    public void stopLeScan() {
        if (PermissionUtils.isGranted(Manifest.permission.BLUETOOTH_SCAN)) {
            mScanner.stopScan(this);
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // A result may carry no scan record, and then the callback receives null instead of bytes.
        ScanRecord record = result.getScanRecord();
        mCallback.onLeScan(result.getDevice(), result.getRssi(),
                record != null ? record.getBytes() : null);
    }
}
