/*
 * Adds a BLUETOOTH_CONNECT permission check to availability and switches call audio through the
 * communication-device API instead of SCO start and stop calls.
 */
package jp.dranorel.media;

import android.Manifest;
import android.bluetooth.BluetoothProfile;
import android.media.AudioDeviceInfo;

import java.util.List;

import jp.dranorel.PermissionUtils;

public class Bluetooth31 extends Bluetooth14{
	@Override
	public boolean isAvailable(){
		if(bluetoothAdapter==null || !bluetoothAdapter.isEnabled())return false;
		if(!PermissionUtils.isGranted(Manifest.permission.BLUETOOTH_CONNECT)) return false;
		return bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)==
				BluetoothProfile.STATE_CONNECTED;
	}
	@Override
	public void setBluetoothOn2(boolean onoff){
		AudioDeviceInfo devInfo=null;
		List<android.media.AudioDeviceInfo> infos=audioManager.getAvailableCommunicationDevices();
		// When several SCO-type devices are listed, the last one wins.
		for(android.media.AudioDeviceInfo i:infos){
			if(i.getType()!=AudioDeviceInfo.TYPE_BLUETOOTH_SCO)continue;
			devInfo=i;
		}
		// Acts only when the request differs from the state recorded by setBluetoothConStat;
		// turning on when no SCO device was found does nothing.
		if(getBluetoothConStat()!=onoff){
			if(onoff){
				if(devInfo!=null)
					audioManager.setCommunicationDevice(devInfo);
			}else
				audioManager.clearCommunicationDevice();
		}
	}
}
