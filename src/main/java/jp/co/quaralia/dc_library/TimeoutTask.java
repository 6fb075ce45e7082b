/*
 * Ends an unlock attempt that outlasted its timeout, choosing by stage. A connected run is aborted
 * with DC_ERROR_NO_RESPONSE_LIBRARY and disconnects normally. A pending connection is closed by
 * calling the disconnect handler directly, which reports errorCode. A run still scanning stops the
 * scanner and reports DC_ERROR_CONNECT_FAILED.
 */
package jp.co.quaralia.dc_library;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

final class TimeoutTask implements Runnable {
    private DoorConciergeLibrary library;

    TimeoutTask(DoorConciergeLibrary library) {
        this.library = library;
    }

    @Override
    public final void run() {
        DoorConciergeLibrary handle = library;

        if(handle.connected) {
            handle.abort(handle.gatt, DoorConciergeCallback.DC_ERROR_NO_RESPONSE_LIBRARY);
            return;
        }

        if (handle.gatt != null) {
            handle.onConnectionStateChange(handle.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }

        if(handle.scanner != null) {
            handle.scanner.stop();
            handle.scanner = null;
        }

        handle.inProgress = false;
        handle.callback.onResult(DoorConciergeCallback.DC_ERROR_CONNECT_FAILED, 0, 0);
    }
}
