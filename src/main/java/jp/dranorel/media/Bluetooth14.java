/*
 * Narrows availability to an enabled adapter whose headset profile is connected right now, instead
 * of scanning bonded devices.
 */
package jp.dranorel.media;

import android.bluetooth.BluetoothProfile;

public class Bluetooth14 extends Bluetooth8{
	@Override
	public boolean isAvailable(){
		if(bluetoothAdapter==null || !bluetoothAdapter.isEnabled())return false;
		return bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)==
				BluetoothProfile.STATE_CONNECTED;
	}
}
