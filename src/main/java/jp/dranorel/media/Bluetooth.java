/*
 * Static helpers that send call audio over a Bluetooth SCO link through the system AudioManager
 * and check whether a suitable audio device is paired. init fills the two shared static fields
 * once. setBluetoothOn and enable use audioManager directly, so init must run before them;
 * isSupported calls init itself.
 */
package jp.dranorel.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import java.util.Set;

import jp.dranorel.DranoRelApp;

public class Bluetooth {
	static AudioManager audioManager;
	static BluetoothAdapter bluetoothAdapter;
	public static void init(){
		if(bluetoothAdapter==null){
			bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
			audioManager=(AudioManager)DranoRelApp.
					getSystemServiceInstance(Context.AUDIO_SERVICE);
		}
	}
	public static void setBluetoothOn(boolean onoff){
		if(onoff){
			// The routing flag is raised before the link starts, and on the off path the link
			// stops before the flag is cleared.
			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();
		}else{
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
		}
	}
	public static void enable(boolean onoff) {
		if(onoff){
			audioManager.startBluetoothSco();
		}else
			audioManager.stopBluetoothSco();
	}
	public static boolean isAvailable(){
		if(bluetoothAdapter==null || !bluetoothAdapter.isEnabled())return false;
		Set<BluetoothDevice> ds=bluetoothAdapter.getBondedDevices();
		// Devices with no class are skipped, and the first device that renders audio or is a
		// handsfree, car or wearable headset ends the search with true.
		for(BluetoothDevice d:ds){
			BluetoothClass bc=d.getBluetoothClass();
			if(bc!=null){
				if(bc.hasService(BluetoothClass.Service.RENDER)){
					return true;
				}
				if(bc.getDeviceClass()==BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
						bc.getDeviceClass()==BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
						bc.getDeviceClass()==BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)return true;
			}
		}
		return false;
	}
	public static boolean isSupported() {
		init();
		return audioManager.isBluetoothScoAvailableOffCall();
	}
}
