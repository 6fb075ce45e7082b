// Stand-in for the Bluetooth lock library's (com.zallania.alv2core) SPP service, the base class of
// Alv2Service. The lock is a device this build has no link to: the stand-in keeps the state and
// the log that Alv2Service reads and writes, reports results by the library's broadcast, and its
// key exchange, scan and send steps find no lock.
package com.zallania.alv2core.ble;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class MiwaSppService extends Service {
	protected static final String TAG = "MiwaSppService";

	/** A session key agreed with a lock, with the time it was made. */
	public static class AesKey {
		private Date created;
		public Date getCreated(){
			return created;
		}
	}

	protected SppStatus sppStatus = SppStatus.DISC;
	protected AesKey aesKey;
	protected MiwaSppAdv advData;
	protected long lastRoomNo;
	protected Date lastAuthTime;
	protected String[] filterMac;
	protected int txMinInterval;
	protected int scanResult;

	private BluetoothAdapter adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<String> log = new ArrayList<>();

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	protected abstract void onRecvComplete(byte cmd, byte[] recvData, int len);
	protected abstract void onSppConnected();
	protected abstract void onSppDisconnected();

	public void addLog(String msg){
		Log.d(TAG, msg);
		log.add(msg);
	}

	public List<String> getLog(){
		return log;
	}

	public String getDeviceMac(){
		return advData != null ? advData.mac : null;
	}

	protected boolean initBt(){
		BluetoothManager bm = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		adapter = bm != null ? bm.getAdapter() : null;
		return adapter != null && adapter.isEnabled();
	}

	protected boolean checkPermission(){
		return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/** The stand-in has no lock link, so no scan starts. */
	protected boolean scanStart(int timeout){
		return false;
	}

	protected void stopScan(){
		if(sppStatus == SppStatus.SCAN){
			sppStatus = SppStatus.DISC;
		}
	}

	/** Ends the session: the flow's result goes out through onSppDisconnected, then the service stops. */
	public void discAndStop(){
		stopScan();
		sppStatus = SppStatus.WAIT_STOP;
		onSppDisconnected();
		sppStatus = SppStatus.DISC;
		stopForeground(true);
		stopSelf();
	}

	/** Drops the link after delay ms; the flow's result goes out through onSppDisconnected. */
	public void disconnect(int delay){
		sppStatus = SppStatus.WAIT_DISC;
		handler.postDelayed(new Runnable(){
			@Override
			public void run(){
				discAndStop();
			}
		}, delay);
	}

	/** No session keys are kept without a lock. */
	protected AesKey loadAesKey(String mac){
		return null;
	}

	protected boolean sendKeyExReq(){
		addLog("no lock link: key exchange not sent");
		return false;
	}

	protected void sendKeyLoadReq(Date created){
		addLog("no lock link: key load not sent");
	}

	protected boolean onKeyExAns(byte[] data, int len){
		return false;
	}

	protected boolean onKeyLoadAns(byte[] data, int len){
		return false;
	}

	protected void sendKeySave(Date co){
		addLog("no lock link: key save not sent");
		discAndStop();
	}

	protected void sendSppCmd(short cmd, byte[] data){
		addLog(String.format("no lock link: command %04x not sent", cmd));
	}

	protected void sendData(byte[] data, byte type, int timeout, Runnable onTxEnd){
		addLog("no lock link: data not sent");
	}

	protected void onRecvMan(byte[] recvData, int len){
	}

	/** Advertisements are not read without a lock. */
	protected MiwaSppAdv getAcceptADV(byte[] rec, int recvRssi){
		return null;
	}

	protected void sendBroadcast(int type, int res){
		Intent i = new Intent("com.zallania.miwasppservice.action_notify");
		i.putExtra("ext_notify_type", type);
		i.putExtra("ext_result", res);
		i.setPackage(getPackageName());
		sendBroadcast(i);
	}

	protected void sendMntBroadcast(int type, int res){
		sendBroadcast(type, res);
	}
}
