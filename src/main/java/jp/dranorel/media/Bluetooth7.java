/*
 * Wrapper variant that reports Bluetooth audio as neither supported nor available and ignores
 * every switching and status call. Only init does work: it fills this class's own static adapter
 * and audio manager, which are separate from the fields declared in Bluetooth8.
 */
package jp.dranorel.media;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;

import jp.dranorel.DranoRelApp;

public class Bluetooth7 extends BluetoothWrapper {
	static AudioManager audioManager;
	static BluetoothAdapter bluetoothAdapter;
	@Override
	public void init(){
		if(bluetoothAdapter==null){
			bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
			audioManager=(AudioManager)DranoRelApp.
					getSystemServiceInstance(Context.AUDIO_SERVICE);
		}
	}
	@Override
	public void setBluetoothOn(boolean onoff){
	}

	@Override
	public void restart() {

	}

	@Override
	public void setStatus(int status) {

	}

	@Override
	public boolean statusIs(int status) {
		return false;
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public void setBluetoothConStat(boolean isBluetoothConnected) {}

	@Override
	public void setBluetoothOn2(boolean onoff) {}

	@Override
	public void enable(boolean b) {
	}

	@Override
	public int getStatus() {
		// -1 matches the status Bluetooth8 holds before setStatus is first called.
		return -1;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
