/*
 * Drives one unlock attempt against a Bluetooth LE lock as a chain of GATT callbacks, each step
 * started by the completion of the one before. tryUnlock checks the input, encodes commandPacket
 * and connects, scanning first when the device name is unknown. A connection leads to service
 * discovery, then enabling notifications, then a read/write handshake through codec, then writing
 * the encoded command and parsing the lock's notified reply. Once connected, a run ends by
 * disconnecting; the disconnected state clears fields and reports errorCode. errorCode is advanced
 * at each stage, so a run cut short reports the last stage it reached, and TimeoutTask ends
 * stalled runs.
 */
package jp.co.quaralia.dc_library;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Arrays;
import java.util.UUID;

import jp.co.quaralia.ble.LeScanListener;
import jp.co.quaralia.ble.LeScanner;
import jp.co.quaralia.ble.LegacyLeScanner;
import jp.co.quaralia.ble.LollipopLeScanner;

public class DoorConciergeLibrary extends BluetoothGattCallback implements LeScanListener {

    /**
     * Descriptor written with ENABLE_NOTIFICATION_VALUE or DISABLE_NOTIFICATION_VALUE to turn
     * notifications on notifyCharacteristic on or off.
     */
    private static final UUID CLIENT_CONFIG_UUID;
    /**
     * Twenty 0xFF bytes; a read that returns exactly this is not treated as a handshake message
     * and is read again.
     */
    private static final byte[] BLANK_RESPONSE = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Two ASCII bytes that a read must match exactly before the unlock command is sent.
     */
    private static final byte[] OK_RESPONSE = {'O', 'K'};

    static {
        CLIENT_CONFIG_UUID = new UUID(0x00002902_00001000L, 0x80000080_5F9B34FBL);
    }

    private final Context context;
    private final BluetoothAdapter adapter;

    /**
     * Package-visible so TimeoutTask can abort or close the connection. The disconnect handler
     * clears it only when it is still the disconnecting connection.
     */
    BluetoothGatt gatt;

    /**
     * Filled by CommandBuilder.encodeCommand in tryUnlock and handed to codec.b once the lock
     * answers OK. tryUnlock refuses to start while inProgress, so the buffer is not overwritten
     * during a run.
     */
    private final byte[] commandPacket = new byte[17];
    /**
     * Reassembly buffer for notified bytes; bufferLength counts its valid prefix and is reset to 0
     * for each run.
     */
    private final byte[] receiveBuffer = new byte[32];
    /**
     * Chosen in onServicesDiscovered and nulled on disconnect. disableNotifyAndDisconnect checks
     * whether notifyCharacteristic is non-null to decide if notifications must be turned off
     * first.
     */
    private BluetoothGattCharacteristic commandCharacteristic, notifyCharacteristic, readCharacteristic;

    private final d codec = new d();

    /**
     * Non-null only while scanning for a device whose name was unknown; onLeScan and TimeoutTask
     * both stop and clear it.
     */
    LeScanner scanner;

    DoorConciergeCallback callback;

    /**
     * A single instance, so removeCallbacks cancels exactly the timeout that tryUnlock posted.
     */
    private final Runnable timeoutTask = new TimeoutTask(this);

    /**
     * Compared against each scan result in onLeScan; it is set only when scanning is needed.
     */
    private String address;

    /**
     * Request codes that preparePermission uses, so the activity can match the results it
     * receives.
     */
    public static final int BT_ENABLE_CODE  = 0x38D2B1A1;
    public static final int GPS_ENABLE_CODE = 0x38D2B1A2;
    public static final int PERM_REQ_CODE   = 0x236F71DA;

    /**
     * Main-looper handler that runs timeoutTask.
     */
    private final Handler handler;

    /**
     * Reported on disconnect. It holds a stage code while the run advances and the final outcome
     * once the run ends.
     */
    private int errorCode;
    /**
     * Status of the GATT operation that failed, reported as the second onResult argument and reset
     * to GATT_SUCCESS after each report.
     */
    private int gattStatus;
    private int bufferLength;

    /**
     * True from a started tryUnlock until a result is reported; a second tryUnlock during that
     * time gets DC_ERROR_IN_PROGRESS.
     */
    boolean inProgress;
    /**
     * True between STATE_CONNECTED and the disconnect; TimeoutTask uses it to choose how to end
     * the run.
     */
    boolean connected;

    /**
     * Set after the first handshake reply is written, so later 20-byte reads are polled again
     * instead of answered.
     */
    private boolean handshakeSent;

    private DoorConciergeLibrary(Context context, BluetoothAdapter adapter) {
        // Keeps the application context rather than the one passed in; connectGatt later uses it.
        this.context = context.getApplicationContext();
        handler      = new Handler(Looper.getMainLooper());
        this.adapter = adapter;
    }

    /**
     * Checks the prerequisites in order and starts at most one request per call. On Android 6+ it
     * checks coarse-location permission, then the system location mode; on every version it then
     * checks that Bluetooth is on. Returns true only when all checks pass. false means a request
     * was started, and its outcome arrives in the activity under PERM_REQ_CODE, GPS_ENABLE_CODE or
     * BT_ENABLE_CODE.
     */
    public static boolean preparePermission(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted;

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERM_REQ_CODE);
                granted = false;
            } else if (Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) == Settings.Secure.LOCATION_MODE_OFF) {
                // A missing LOCATION_MODE setting defaults to OFF, so that case also leads here.
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_ENABLE_CODE);
                granted = false;
            } else {
                granted = true;
            }

            if (!granted) return false;
        }

        // Older versions reach this point directly, with no location checks.
        BluetoothAdapter adapter = ((BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        if (adapter != null && adapter.isEnabled()) {
            return true;
        }

        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BT_ENABLE_CODE);
        return false;
    }

    /**
     * Returns null when the device has no Bluetooth adapter or it is switched off.
     */
    public static DoorConciergeLibrary init(Context context) {

        BluetoothAdapter adapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }

        return new DoorConciergeLibrary(context, adapter);
    }

    /**
     * Closes any connection still open when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(gatt != null) {
            gatt.close();
        }
    }

    // 鍵コマンドの送信に成功すると onCharacteristicChanged が呼び出される

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Reassembles frames from notification chunks of any size. Bytes are appended to
        // receiveBuffer, leading bytes before 0xAA are discarded, and each frame that ends 0x55
        // 0x0D is examined and shifted out. responseCode stays -1 unless a complete reply frame
        // with 0x81 as its second byte arrives.
        byte[] packet  = characteristic.getValue();
        int responseCode = -1;

        for(int offset = 0, length = packet.length; length > 0;) {
            // When the buffer is full, the oldest byte is dropped to make room.
            if (bufferLength >= receiveBuffer.length) {
                System.arraycopy(receiveBuffer, 1, receiveBuffer, 0, --bufferLength);
            }

            // The copy is capped by free space. For example, with 30 bytes buffered and a 20-byte
            // chunk, 2 bytes are copied now and the other 18 in later passes.
            int fill = bufferLength + length >= receiveBuffer.length ? receiveBuffer.length - bufferLength : length;
            System.arraycopy(packet, offset, receiveBuffer, bufferLength, fill);
            bufferLength += fill;

            offset += fill;
            length -= fill;

            // Resynchronizes: shifts the buffer so it starts at the first 0xAA, or empties it when
            // no 0xAA is present.
            if(receiveBuffer[0] != (byte)0xAA) {

                boolean found = false;
                for (int i = 0; i < bufferLength; ++i) {
                    if(receiveBuffer[i] == (byte)0xAA) {
                        found = true;
                        System.arraycopy(receiveBuffer, i, receiveBuffer, 0, bufferLength -= i);
                        break;
                    }
                }
                if(!found) {
                    bufferLength = 0;
                    continue;
                }
            }

            // a frame ends with 0x55 0x0D; consumed bytes are shifted out of the buffer
            for (int i = 0; i + 1 < bufferLength; ++i) {
                if(receiveBuffer[i] == 0x55 && receiveBuffer[i + 1] == 0x0D) {
                    i += 2;
                    // Because the buffer starts at the frame's 0xAA, i is now the frame length. A
                    // 23-byte frame carries a code in bytes 14 and 15, low byte first, so 0x31
                    // then 0x01 gives 0x0131; a 21-byte frame means success.
                    if(i == 23) {
                        if(receiveBuffer[1] == (byte)0x81) {
                            responseCode = (receiveBuffer[15] & 0xFF) << 8 | (receiveBuffer[14] & 0xFF);
                        }
                    } else if(i == 21) {
                        if (receiveBuffer[1] == (byte) 0x81) {
                            responseCode = 0;
                        }
                    }
                    System.arraycopy(receiveBuffer, i, receiveBuffer, 0, bufferLength -= i);
                }
            }
        }

        // Only a recognised reply ends the run. The lock's code is mapped to a callback code, with
        // unknown codes becoming DC_ERROR_LOCK_INTERNAL_ERROR, and the connection is wound down.
        if(responseCode >= 0) {
            switch (responseCode) {
                case 0:
                    errorCode = DoorConciergeCallback.DC_SUCCESS;
                    break;
                case 0x0131:
                    errorCode = DoorConciergeCallback.DC_ERROR_LOCK_INVALID_SERIAL;
                    break;
                case 0x0141:
                    errorCode = DoorConciergeCallback.DC_ERROR_LOCK_INVALID_PASSWORD;
                    break;
                case 0x0151:
                    errorCode = DoorConciergeCallback.DC_ERROR_LOCK_INVALID_CONTROLLER;
                    break;
                case 0x8000:
                    errorCode = DoorConciergeCallback.DC_ERROR_LOCK_UNABLE_UNLOCK;
                    break;
                default:
                    errorCode = DoorConciergeCallback.DC_ERROR_LOCK_INTERNAL_ERROR;
                    break;
            }

            disableNotifyAndDisconnect(gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // A failed read ends the run, with its status reported through gattStatus.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            gattStatus = status;
            disableNotifyAndDisconnect(gatt);
            return;
        }

        byte[] message = characteristic.getValue();

        // The first 20-byte, non-blank read is answered with the bytes codec.a returns, written
        // back to the same characteristic. A null from codec.a ends the run with
        // DC_ERROR_LIBRARY_ERROR.
        if(!handshakeSent && message.length == 20 && !Arrays.equals(BLANK_RESPONSE, message)) {
            byte[] response = codec.a(message);
            if(response == null) {
                abort(gatt, DoorConciergeCallback.DC_ERROR_LIBRARY_ERROR);
                return;
            }

            characteristic.setValue(response);
            gatt.writeCharacteristic(characteristic);

            handshakeSent = true;
        } else if(Arrays.equals(OK_RESPONSE, message)) {

            // OK を受信したので解錠コマンドを送信する

            byte[] command = codec.b(commandPacket);
            if(command == null) {
                abort(gatt, DoorConciergeCallback.DC_ERROR_LIBRARY_ERROR);
                return;
            }

            // From this point, a missing reply is reported as no response from the lock.
            errorCode = DoorConciergeCallback.DC_ERROR_NO_RESPONSE_LOCK;
            commandCharacteristic.setValue(command);
            gatt.writeCharacteristic(commandCharacteristic);
        } else {
            // Anything else, including blank or repeated messages, is polled by reading the
            // characteristic again.
            gatt.readCharacteristic(characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if(status != BluetoothGatt.GATT_SUCCESS) {
            gattStatus = status;
            disableNotifyAndDisconnect(gatt);
            return;
        }

        // Each successful write is followed by a read of the same characteristic, which keeps the
        // handshake polling going in onCharacteristicRead.
        gatt.readCharacteristic(characteristic);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // A failed state change other than a disconnect is answered with disconnect rather than
        // reported here.
        if(newState != BluetoothProfile.STATE_DISCONNECTED && status != BluetoothGatt.GATT_SUCCESS) {
            gatt.disconnect();
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            // Stage marker: this is the code reported if discovery never completes.
            errorCode = DoorConciergeCallback.DC_ERROR_SYSTEM_DISCOVER;
            gatt.discoverServices();
            return;
        }

        if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // Ends the run: cancels the pending timeout, drops the characteristics, closes the
            // connection, then reports errorCode, the failing GATT status and this callback's
            // status.
            handler.removeCallbacks(timeoutTask);

            commandCharacteristic = null;
            notifyCharacteristic  = null;
            readCharacteristic    = null;

            gatt.close();
            // A disconnect from a stale connection leaves a newer connection in place.
            if (this.gatt == gatt) {
                this.gatt = null;
            }

            connected = false;
            inProgress = false;
            callback.onResult(errorCode, gattStatus, status);
            // Reset for the next run; tryUnlock resets errorCode instead.
            gattStatus = BluetoothGatt.GATT_SUCCESS;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if(status != BluetoothGatt.GATT_SUCCESS) {
            gattStatus = status;
            disableNotifyAndDisconnect(gatt);
            return;
        }

        // The descriptor's value shows which write completed. The enabling write continues with
        // the first handshake read, while the disabling write from disableNotifyAndDisconnect
        // falls through to disconnect.
        if(Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            errorCode = DoorConciergeCallback.DC_ERROR_AUTHENTICATION_FAILED;
            gatt.readCharacteristic(readCharacteristic);
            return;
        }

        gatt.disconnect();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Ignores every other device; tryUnlock set address before it started scanning.
        if(!address.equals(device.getAddress())) return;

        scanner.stop();
        scanner = null;

        // The scanned name is checked by d.a, just as tryUnlock checks a known name; false ends
        // the run without connecting.
        if(!d.a(device.getName())) {
            handler.removeCallbacks(timeoutTask);
            inProgress = false;
            callback.onResult(DoorConciergeCallback.DC_ERROR_UNSUPPORTED_LOCK, 0, 0);
            return;
        }

        gatt = device.connectGatt(context, false, this);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        if(status != BluetoothGatt.GATT_SUCCESS) {
            gattStatus = status;
            disableNotifyAndDisconnect(gatt);
            return;
        }

        // Takes the first service that has one characteristic of each kind. Properties must match
        // exactly, so a characteristic with extra flags is ignored; when a kind appears twice, the
        // later one is kept.
        for(BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic notifyIn  = null;
            BluetoothGattCharacteristic writeOut  = null;
            BluetoothGattCharacteristic readIn    = null;

            for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                switch(characteristic.getProperties()) {
                    case BluetoothGattCharacteristic.PROPERTY_NOTIFY:
                        notifyIn = characteristic;
                        break;
                    case BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE:
                        writeOut = characteristic;
                        break;
                    case BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE:
                        readIn = characteristic;
                        break;
                }
            }

            if(notifyIn != null && writeOut != null && readIn != null) {
                this.commandCharacteristic = writeOut;
                this.notifyCharacteristic = notifyIn;
                this.readCharacteristic = readIn;

                // Notifications are enabled locally and then on the device by writing the
                // descriptor; the run continues in onDescriptorWrite.
                errorCode = DoorConciergeCallback.DC_ERROR_SYSTEM_UPDATE_NOTIFY;
                gatt.setCharacteristicNotification(notifyIn, true);
                BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
                return;
            }
        }

        // No service had all three characteristics.
        abort(gatt, DoorConciergeCallback.DC_ERROR_SERVICE_NOT_FOUND);
    }

    /**
     * Starts one unlock attempt, and every outcome, including input errors, is delivered to
     * callback.onResult. Checks run in this order: busy, address format, serial and passcode
     * encoding, then name support. A device with no known name is found by scanning before
     * connecting; otherwise the connection starts at once. timeoutMillis bounds the whole attempt.
     */
    public void tryUnlock(String macAddress,
                          boolean isController, CharSequence serialNumber, CharSequence passCode, int keyId,
                          DoorConciergeCallback callback, long timeoutMillis) {

        if(inProgress) {
            callback.onResult(DoorConciergeCallback.DC_ERROR_IN_PROGRESS, 0, 0);
            return;
        }

        if(!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            callback.onResult(DoorConciergeCallback.DC_ERROR_ADDRESS_NOT_SUITABLE, 0, 0);
            return;
        }

        int commandResult = CommandBuilder.encodeCommand(commandPacket, isController, serialNumber, passCode, keyId);

        if(commandResult != 0) {
            // on failure the first byte flags an invalid serial number
            callback.onResult(commandPacket[0] != 0 ? DoorConciergeCallback.DC_ERROR_SERIAL_NOT_SUITABLE : DoorConciergeCallback.DC_ERROR_PASSCODE_NOT_SUITABLE, 0, 0);
            return;
        }

        BluetoothDevice device = adapter.getRemoteDevice(macAddress);

        String name = device.getName();

        if (name == null) {
            this.address = macAddress;

            // Picks the scanning API by platform version.
            scanner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new LollipopLeScanner(adapter) : new LegacyLeScanner(adapter);
            scanner.start(this);
        } else if(!d.a(name)) {
            // A known name that d.a rejects is reported without scanning or connecting.
            callback.onResult(DoorConciergeCallback.DC_ERROR_UNSUPPORTED_LOCK, 0, 0);
            return;
        }

        // Per-run state is reset here. errorCode starts at DC_ERROR_CONNECT_FAILED, which is what
        // gets reported if no connection is made.
        inProgress = true;
        errorCode = DoorConciergeCallback.DC_ERROR_CONNECT_FAILED;
        handshakeSent = false;


        this.callback = callback;
        bufferLength = 0;

        // Closes a connection left from an earlier run before it is replaced.
        if(gatt != null) {
            gatt.close();
        }

        connected = false;

        if (name != null) {
            gatt = device.connectGatt(context, false, this);
        }

        // The timeout is cancelled on disconnect or when onLeScan rejects the device.
        handler.postDelayed(timeoutTask, timeoutMillis);
    }

    /**
     * Records the outcome, then winds the connection down.
     */
    final void abort(BluetoothGatt gatt, int error) {
        errorCode = error;
        disableNotifyAndDisconnect(gatt);
    }

    /**
     * With notifications enabled, writes the disabling descriptor value first, and
     * onDescriptorWrite then disconnects; otherwise disconnects directly.
     */
    private void disableNotifyAndDisconnect(BluetoothGatt gatt) {
        if(notifyCharacteristic != null) {
            gatt.setCharacteristicNotification(notifyCharacteristic, false);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        } else {
            gatt.disconnect();
        }
    }
}
