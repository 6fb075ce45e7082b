/*
 * Instance-based Bluetooth SCO control that Bluetooth14 and Bluetooth31 build on. The adapter and
 * audio manager are static, so every instance shares them; init fills them once and must run
 * before any switching method. A lock serialises SCO start and stop calls and status writes. The
 * forced-SCO phone setting decides whether switching also starts or stops the link or only changes
 * the routing flag.
 */
package jp.dranorel.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import java.util.Set;

import jp.dranorel.DranoRelApp;
import jp.dranorel.preference.MotSettings;

public class Bluetooth8 extends BluetoothWrapper{
	static AudioManager audioManager;
	static BluetoothAdapter bluetoothAdapter;
	/**
	 * Stays -1 until setStatus is called.
	 */
	int status=-1;
	private Object lock=new Object();
	private boolean isBluetoothConnected =false;
	@Override
	public void init(){
		if(bluetoothAdapter==null){
			bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
			audioManager=(AudioManager)DranoRelApp.
					getSystemServiceInstance(Context.AUDIO_SERVICE);
		}
	}
	/**
	 * Bluetooth接続のON/OFFを行う。
	 */
	@Override
	public void setBluetoothOn(boolean onoff){
		// Read before the lock is taken; without forced SCO, only the routing flag changes and the
		// link is left as it is.
		boolean mForceBTSco=MotSettings.Phone.isForceBTSco();
		synchronized(lock){
			if(onoff){
				audioManager.setBluetoothScoOn(true);
				if(mForceBTSco)audioManager.startBluetoothSco();
			}else{
				if(mForceBTSco)audioManager.stopBluetoothSco();
				audioManager.setBluetoothScoOn(false);
			}
		}
	}
	@Override
	public void setBluetoothConStat(boolean bluetoothCon){
		isBluetoothConnected =bluetoothCon;
	}
	public boolean getBluetoothConStat(){
		return isBluetoothConnected;
	}
	@Override
	public void setBluetoothOn2(boolean onoff){
		boolean mForceBTSco=MotSettings.Phone.isForceBTSco();
		// When the request differs from the recorded connection, the link is started or torn down.
		// When they match, only the routing flag is brought in line: for example, recorded true,
		// request true and flag false sets the flag to true.
		if(onoff!= isBluetoothConnected){
			if(onoff){
				if(mForceBTSco)audioManager.startBluetoothSco();
			}else{
				audioManager.setBluetoothScoOn(false);
				if(mForceBTSco)audioManager.stopBluetoothSco();
			}
		}else{
			if(onoff != audioManager.isBluetoothScoOn())
				audioManager.setBluetoothScoOn(onoff);
		}
	}

	@Override
	public void restart() {
		synchronized(lock){
			// Stop and start run under the lock, so no other locked switching call can run between
			// the two.
			audioManager.stopBluetoothSco();
			audioManager.startBluetoothSco();
		}
	}

	@Override
	public void setStatus(int status) {
		synchronized(lock){
			this.status=status;
		}
	}

	@Override
	public boolean statusIs(int status) {
		return (this.status==status);
	}

	@Override
	public int getStatus(){
		return status;
	}
	@Override
	public void enable(boolean onoff) {
		synchronized(lock){
			if(onoff){
				audioManager.startBluetoothSco();
			}else
				audioManager.stopBluetoothSco();
		}
	}
	@Override
	public boolean isAvailable(){
		if(bluetoothAdapter==null || !bluetoothAdapter.isEnabled())return false;
		Set<BluetoothDevice> ds=bluetoothAdapter.getBondedDevices();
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
	@Override
	public boolean isSupported() {
		init();
		return audioManager.isBluetoothScoAvailableOffCall();
	}
}
