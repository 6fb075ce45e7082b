/*
 * Runs one Bluetooth SPP session with a lock as a foreground service, in one of three modes chosen
 * by the start intent: authenticate with a stored key, receive and store a new key, or send an
 * RSSI threshold. onStartCommand picks the matching BaseAlv2Control, reads thresholds and
 * timeouts, then initialises Bluetooth, checks permission and starts a scan. getAcceptADV filters
 * advertisements for the chosen mode. Received frames are routed by command byte to the active
 * control's callbacks, which reply and end the session. onSppDisconnected then broadcasts the
 * numeric result to the app's own package.
 */
package com.zallania.alv2core.ble;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zallania.alv2core.data.Alv2Key;
import com.zallania.alv2core.data.Alv2KeyDb;
import com.zallania.alv2core.data.AuditLog;
import com.zallania.alv2core.data.LogDb;
import com.zallania.alv2core.data.NgInfo;
import com.zallania.alv2core.data.TempData;
import com.zallania.alv2lib.R;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Alv2Service extends MiwaSppService{
	protected static final int CODE_SCAN = 1000;
	private static final String ACTION_SET_RSSI = "action_set_rssi";
	public static final String ACTION_AUTH = "action_auth";
	public static final String ACTION_RECV = "action_recv";
	public static final String EXT_KEY_ID = "ext_key_id";
	/**
	 * Used only to format dates in log lines from saveNgInfo and saveAuditInfo, in the default
	 * time zone.
	 */
	private static DateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm");
	public static final String EXT_RECV_ROOM = "ext_recv_room";
	public static final String EXT_SERIAL = "ext_serial";
	public static final String EXT_SET_RSSI = "ext_set_rssi";
	public static final String EXT_KEY_CACHE = "ext_key_cache";
	private SendAlv2Key keyData;
	private TempData tempData;
	private byte[] recvKeyData;
	private byte[] recvAttData;
	private byte setRssiValue;
	private BaseAlv2Control control;
	/**
	 * Code reported in the final broadcast: 254 means no outcome yet, 252 scan cancelled, 251 key
	 * missing, 253 Bluetooth init failed, 248 permission denied, 249/250 scan outcomes; otherwise
	 * a result byte from the lock.
	 */
	private int result;
	private long recvRoom;
	/**
	 * Row id from saveKeyData (-1 when refused), sent with the receive-key broadcast; stays 0 if
	 * nothing was stored.
	 */
	private long storeKeyId;
	private int rssiTh;
	/**
	 * Threshold used in auth mode for advertisements whose raw roomType is 0; defaults to rssiTh
	 * when the extra is absent.
	 */
	private int commonRssiTh;
	private boolean isKeyCache;

	/**
	 * Passed to sendData with the RSSI frame, so success is recorded and the session ends once
	 * that frame is sent.
	 */
	private Runnable onSetRssiTxEnd = new Runnable(){
		@Override
		public void run(){
			result = 0;
			addLog("RSSI設定完了");
			discAndStop();
		}
	};
	/**
	 * Auth flow: on connect, use a cached AES key for this MAC via a key-load request, or do a
	 * full key exchange; either success leads to sendKeyData, and a failed load falls back to
	 * exchange.
	 */
	private BaseAlv2Control authControl = new BaseAlv2Control(){
		@Override
		public void onConnect(){
			String mac = getDeviceMac();
			addLog("CONNECTED MAC="+mac);
			// Cleared first so a key from an earlier connection is never reused when caching is
			// off or the MAC is null.
			aesKey = null;
			if(mac != null && isKeyCache){
				aesKey = loadAesKey(mac);
			}
			if(aesKey != null){
				sendKeyLoadReq(aesKey.getCreated());
			}else{
				if(!sendKeyExReq()){
					discAndStop();
				}
			}
		}
		@Override
		public void onKeyExAns(byte[] data,int len){
			if(Alv2Service.this.onKeyExAns(data,len)){
				sendKeyData();
			}else{
				addLog("鍵交換失敗");
				discAndStop();
			}
		}
		@Override
		public void onKeyLoadAns(byte[] data, int len) {
			if(Alv2Service.this.onKeyLoadAns(data,len)){
				sendKeyData();
			}else{
				//鍵再設定フローに
				aesKey = null;
				sendKeyExReq();
			}
		}
		@Override
		public void onAuditReq(byte[] data,int len){
			boolean res = saveAuditInfo(data);
			sendAuditRes(res);
		}
		@Override
		public void onAuthRes(byte[] data,int len){
			// Frames start with the 2-byte command, so the result is byte 2; a failure result is
			// only read from a frame of at least 20 bytes, whose bytes 4..19 carry the NG info.
			if(len < 3){
				addLog("onAuthRes:lengthError");
				discAndStop();
			}else{
				if(data[2] == 0){
					addLog("onAuthRes: Success:00");
					tempData.setSuccssCount(tempData.getSuccessCount() + 1);
					lastRoomNo = advData.roomNo;
					lastAuthTime = new Date();
					// For a roomType mapping to 2, with caching on and no cached key used, the
					// session stays open to ask the lock to save the key with keyData's expiry
					// instead of disconnecting.
					if(Alv2Key.RoomType.getType(advData.roomType) == 2 && isKeyCache && aesKey == null){
						result = data[2];
						sendKeySave(keyData.getCo());
					}else{
						result = data[2];
						discAndStop();
					}
					return;
				}else if(20 <= len){
					addLog(String.format("onAuthRes: res=%02x",data[4]));
					tempData.setSuccssCount(tempData.getSuccessCount() + 1);
					result = data[4];
					saveNgInfo(data);
					discAndStop();
					return;
				}
				addLog("onAuthRes:lengthError");
				discAndStop();
			}
		}
	};
	/**
	 * Receive flow: key exchange, then a key notify (220 bytes) and an attribute notify (120
	 * bytes); if the key's room equals recvRoom the key is sent back for verification, and the
	 * lock's auth result decides whether it is stored.
	 */
	private BaseAlv2Control recvKeyControl = new BaseAlv2Control(){
		// Delay passed to disconnect after a key has been stored.
		private static final int DETECT_RETRY_TIME = 500;
		@Override
		public void onConnect(){
			String mac = getDeviceMac();
			addLog("CONNECTED-PC:" +mac);
			sendKeyExReq();
		}
		@Override
		public void onKeyExAns(byte[] data,int len){
			if(!Alv2Service.this.onKeyExAns(data,len)){
				addLog("鍵交換失敗");
				discAndStop();
				return;
			}
		}
		@Override
		public void onKeyNotify(byte[] data, int len) {
			// len - 2 skips the command header, so a 222-byte frame yields exactly 220 key bytes;
			// shorter frames are ignored.
			if(220 <= len - 2){
				recvKeyData = new byte[220];
				System.arraycopy(data, 2, recvKeyData, 0, recvKeyData.length);
				// Persisted so that both the verification frame and saveKeyData read the key from
				// tempData.
				tempData.setTempKey(recvKeyData);
				tempData.save(Alv2Service.this);
			}
		}
		@Override
		public void onKeyAttNotify(byte[] data, int len) {
			if(120 <= len - 2){
				recvAttData = new byte[120];
				System.arraycopy(data, 2, recvAttData, 0, recvAttData.length);
			}
			// Requires the key notify to arrive before the attribute notify in this session; any
			// other order ends it.
			if(recvKeyData != null && recvAttData != null){
				if(checkSaveKey(recvKeyData, recvAttData)){
					sendKeyDataForVerify();
				}else{
					sendSppCmd((short)5, null);
					discAndStop();
				}
			}else{
				addLog("不正な順序でコマンドを受信");
				discAndStop();
			}
		}
		@Override
		public void onAuthRes(byte[] data,int len){
			if(recvKeyData != null && recvAttData != null){
				if(len < 3){
					addLog("onAuthRes 不正なコマンドを受診");
					discAndStop();
				}else{
					byte res = data[2];
					if(res == 0){
						addLog("onAuthRes Success:00");
						// saveKeyData returns -1 when a room-0 key already blocks storing; result
						// is still set to 0 in that case.
						storeKeyId = saveKeyData(tempData.getTempKey(), recvAttData);
						result = 0;
						sendMntBroadcast(111, 0);
						disconnect(DETECT_RETRY_TIME);
					}else{
						addLog(String.format("onAuthRes ERROR:res=%02x",res));
						result = res;
						discAndStop();
					}
				}
			}else{
				addLog("onAuthRes 不正な順序でコマンドを受診");
				discAndStop();
			}
		}
	};
	/**
	 * RSSI flow: key exchange, then send setRssiValue; completion is handled by onSetRssiTxEnd.
	 */
	private BaseAlv2Control setRssiControl = new BaseAlv2Control(){
		@Override
		public void onConnect(){
			String mac = getDeviceMac();
			addLog("CONNECTED-PC:" +mac);
			sendKeyExReq();
		}
		@Override
		public void onKeyExAns(byte[] data,int len){
			if(Alv2Service.this.onKeyExAns(data,len)){
				sendSetRssi(setRssiValue);
			}else{
				addLog("鍵交換失敗");
				discAndStop();
				return;
			}
		}
	};
	@Override
	public void onCreate(){
		super.onCreate();
		tempData = TempData.get(this);
		// 254 marks no outcome yet; onSppDisconnected maps it per mode.
		result = 254;
	}

	@Override
	public int onStartCommand(Intent intent, @SuppressWarnings("unused") int flags, @SuppressWarnings("unused") int startId){
		if(intent == null){
			discAndStop();
			return START_NOT_STICKY;
		}
		// Every start, including a cancel, must carry a serial that Alv2Utility.checkSerial
		// accepts, or the service stops.
		if(!Alv2Utility.checkSerial(intent.getStringExtra(EXT_SERIAL))){
			discAndStop();
			return START_NOT_STICKY;
		}

		// Cancel from the notification: ignored while already disconnecting or stopping, otherwise
		// the scan stops with result 252.
		if("action_scan_stop".equals(intent.getAction())){
			//スキャンキャンセル処理
			if(sppStatus == SppStatus.WAIT_DISC || sppStatus == SppStatus.WAIT_STOP){
				return START_NOT_STICKY;
			}
			stopScan();
			result = 252;
			discAndStop();
			return START_NOT_STICKY;
		}

		// Each mode replaces this with ext_scan_timeout (default 10000). Mode setup only happens
		// while sppStatus is DISC, so a start during a session changes nothing.
		int scanTimeout = 1000;
		if(ACTION_AUTH.equals(intent.getAction())){
			if(sppStatus == SppStatus.DISC){
				// The stored key is cast to SendAlv2Key; a missing id (-1 default) or no row gives
				// null and result 251.
				keyData = (SendAlv2Key)loadKeyData(intent.getLongExtra(EXT_KEY_ID, -1L));
				if(keyData == null){
					addLog("鍵データがありません");
					result = 251;
					discAndStop();
					return START_NOT_STICKY;
				}
				control = authControl;
				rssiTh = intent.getIntExtra("ext_rssi_th", -100);
				commonRssiTh = intent.getIntExtra("ext_common_rssi_th", rssiTh);
				scanTimeout = intent.getIntExtra("ext_scan_timeout", 10000);
				isKeyCache = intent.getBooleanExtra(EXT_KEY_CACHE, true);
				filterMac = intent.getStringArrayExtra("ext_filter_mac");
				// Auth mode uses 0 here, receive mode 60; the value is read by the base class.
				txMinInterval = 0;
				addLog(String.format(Locale.US,"scan_auth room=%d",
						keyData.getRoom()));
			}
		}else if(ACTION_RECV.equals(intent.getAction())){
			if(sppStatus == SppStatus.DISC){
				control = recvKeyControl;
				rssiTh = intent.getIntExtra("ext_rssi_th", -100);
				scanTimeout = intent.getIntExtra("ext_scan_timeout", 10000);
				recvRoom = intent.getLongExtra(EXT_RECV_ROOM, -1);
				txMinInterval = 60;
				addLog(String.format(Locale.US,"scan_recv room=%d",
						recvRoom));
			}
		}else if(ACTION_SET_RSSI.equals(intent.getAction())){
			if(sppStatus == SppStatus.DISC){
				control = setRssiControl;
				rssiTh = intent.getIntExtra("ext_rssi_th", -100);
				commonRssiTh = intent.getIntExtra("ext_common_rssi_th", rssiTh);
				scanTimeout = intent.getIntExtra("ext_scan_timeout", 10000);
				setRssiValue = intent.getByteExtra(EXT_SET_RSSI, (byte)0);
			}
		}
		// Order is Bluetooth init, permission, then scan; the foreground notification is posted
		// only once the scan has started.
		if(sppStatus == SppStatus.DISC){
			if(!initBt()){
				result = 253;
				discAndStop();
				return START_NOT_STICKY;
			}
			if(!checkPermission()){
				result = 248;
				discAndStop();
				return START_NOT_STICKY;
			}
			if(!scanStart(scanTimeout)){
				addLog("スキャンの開始に失敗しました");
				discAndStop();
			}else{
				setNotification();
			}
		}
		return START_NOT_STICKY;
	}
	private void setNotification(){
		Intent intent = new Intent(this,Alv2Service.class);
		intent.setAction("action_scan_stop");
		// A tap on the notification sends action_scan_stop back to this service; FLAG_ONE_SHOT
		// lets it fire once.
		PendingIntent pintent = PendingIntent.getService(this, 100, intent, PendingIntent.FLAG_ONE_SHOT);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.ic_menu_search);
		builder.setContentTitle(getNotifyTitle());
		builder.setContentText(getNotifyText());
		builder.setContentIntent(pintent);
		startForeground(CODE_SCAN, builder.build());

	}

	/**
	 * Protected so a subclass can replace the notification texts.
	 */
	protected String getNotifyTitle(){
		return getString(R.string.ble_notify_title);
	}
	protected String getNotifyText(){
		return getString(R.string.ble_notify_message);
	}
	@Override
	protected void onRecvComplete(byte cmd,byte[] recvData,int len){
		addLog(String.format("受信:%02x:%s",cmd,Utility.byteToHex(recvData,0,len)));
		// Command 0 goes to management handling, 1 to the crypto handshake, 2 to lock application
		// data; other values are only logged.
		switch(cmd){
		case 0:
			onRecvMan(recvData,len);
			break;
		case 1:
			onRecvCrypt(recvData,len);
			break;
		case 2:
			onAlv2Data(recvData,len);
			break;
		}
	}
	@Override
	protected void onSppConnected(){
		// control was chosen in onStartCommand before the scan, so it is set by the time a
		// connection exists.
		control.onConnect();
	}
	@Override
	protected void onSppDisconnected(){
		// Receive mode turns an untouched 254 into 249 only if no advertisement was accepted; RSSI
		// mode always does. Auth mode reports the raw result when an advertisement was accepted,
		// else maps 254 by scanResult: 0 to 249, 1 (room mismatch) to 250.
		if(control == recvKeyControl){
			if(result == 254 && advData == null){
				result = 249;
			}
			sendBroadcastRecvKeyId(result, storeKeyId);
		}else if(control == setRssiControl){
			if(result == 254){
				result = 249;
			}
			sendBroadcast(102, result);
		}else{
			if(advData != null){
				sendBroadcastAuthRes(advData.mac,100, result, advData.roomNo,advData.roomType);
			}else{
				if(result == 254){
					if(scanResult == 0){
						result = 249;
					}else if(scanResult == 1){
						result = 250;
					}
				}
				sendBroadcastAuthRes("", 100, result, 0,0);
			}
		}
	}

	protected void onRecvCrypt(byte[] recvData,int len){
		// First payload byte selects the crypto answer: 0x02 key exchange, 0x05 key load.
		switch(recvData[0]){
		case 0x02:
			control.onKeyExAns(recvData,len);
			break;
		case 0x05:
			control.onKeyLoadAns(recvData,len);
			break;
		}
	}

	/**
	 * Opens and closes the key database per call; find returns the row for id.
	 */
	public Alv2Key loadKeyData(long id){
		Alv2KeyDb db = new Alv2KeyDb(this);
		try{
			return SendAlv2Key.find(db.getReadableDatabase(), id);
		}finally{
			db.close();
		}
	
	}
	public List<Alv2Key> loadKeyData(){
		Alv2KeyDb db = new Alv2KeyDb(this);
		try{
			return Alv2Key.list(db.getReadableDatabase());
		}finally{
			db.close();
		}
	}
	protected void onAlv2Data(byte[] recvData,int len){
		if(len < 2){
			addLog("データ異常");
			discAndStop();
			return;
		}
		// getShort reads the 2-byte command big-endian (ByteBuffer's default); the later bb.get()
		// reads byte 2 only for the log.
		ByteBuffer bb = ByteBuffer.wrap(recvData,0,len);
		switch(bb.getShort()){
		case LockCmd.KEY_NOTIFY:
			addLog("受信:キー情報通知");
			control.onKeyNotify(recvData,len);
			break;
		case LockCmd.KEY_ATT_NOTIFY:
			addLog("受信:キー付属情報通知");
			control.onKeyAttNotify(recvData,len);
			break;
		case LockCmd.AUDIT_REQ:
			addLog("受信:オーディット書込み要求");
			control.onAuditReq(recvData,len);
			break;
		case LockCmd.AUTH_RES_NOTIFY:
			addLog("受信:有効判定結果通知:" + (len > 2 ? bb.get() : ""));
			control.onAuthRes(recvData,len);
			break;
		default:
			addLog("受信:未対応のコマンド:");
			return;
		}
	}
	public void sendKeyData(){
		// 2-byte command plus 220 key bytes; the four key parts fill the rest, and ByteBuffer
		// throws if they exceed it.
		ByteBuffer bb = ByteBuffer.allocate(222);
		bb.putShort(LockCmd.KEY_NOTIFY);
		bb.put(keyData.getBasic());
		bb.put(keyData.getExt1());
		bb.put(keyData.getExt2());
		bb.put(keyData.getFree());
		addLog("送信:カードデータ");
		sendData(bb.array(), (byte)3, 1000,null);
	}
	public void sendKeyDataForVerify(){
		ByteBuffer bb = ByteBuffer.allocate(222);
		bb.putShort(LockCmd.KEY_NOTIFY);
		// Same frame layout, filled from the key received earlier in this session.
		bb.put(tempData.getTempKey());
		addLog("送信:カードデータ");
		sendData(bb.array(), (byte)3, 2000,null);
	}
	public void sendAuditRes(boolean isSuccess){
		ByteBuffer bb = ByteBuffer.allocate(3);
		bb.putShort(LockCmd.AUDIT_ANS);
		// 0 reports the audit as stored, 1 as failed.
		bb.put((byte)(isSuccess ? 0 : 1));
		addLog("送信:オーディット応答");
		sendData(bb.array(), (byte)3, 200,null);
	}
	public boolean sendSetRssi(byte value){
		ByteBuffer bb = ByteBuffer.allocate(3);
		bb.putShort(LockCmd.SET_RSSI_NOTIFY);
		bb.put(value);
		addLog("送信:RSSI閾値");
		sendData(bb.array(), (byte)3, 200, onSetRssiTxEnd);
		// Always returns true; the send outcome is not checked here.
		return true;
	}
	public long saveKeyData(byte[] key,byte[] att){
		Alv2Key data = new Alv2Key(key,att);
		Alv2KeyDb db = new Alv2KeyDb(this);
		try{
			SQLiteDatabase sdb = db.getWritableDatabase();
			if(data.getRoom() == 0){
				//部屋番号0の鍵は期限を2099/12/31 23:59(GMT)にして既存の鍵を全削除
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				// clear() zeroes seconds and milliseconds, so the expiry is exactly 23:59:00 GMT.
				c.clear();
				c.set(2099, Calendar.DECEMBER, 31, 23, 59);
				data.setCo(c.getTime());
				Alv2Key.deleteAll(sdb);
			}else{
				// While any room-0 key is stored, a key for another room is refused with -1, so a
				// room-0 key excludes all others.
				for(Alv2Key k : Alv2Key.list(sdb)){
					if(k.getRoom() == 0){
						return -1;
					}
				}
			}
			return data.insert(sdb);
		}finally{
			db.close();
		}
	}

	public boolean checkSaveKey(byte[] key,byte[] att){
		Alv2Key data = new Alv2Key(key,att);
		// Leaving result at 254 here means the receive-mode broadcast reports 254 when an
		// advertisement was accepted but the room differed.
		if(data.getRoom() != recvRoom){
			result = 254;
			return false;
		}
		return true;
	}
	public void saveNgInfo(byte[] recvData){
		byte[] data = new byte[16];
		// Bytes 4..19 of the auth response; the caller only gets here when len is at least 20.
		System.arraycopy(recvData,4, data, 0, 16);
		NgInfo info = NgInfo.get(this);
		info.set(data);
		info.save(this);
		addLog(String.format(Locale.US,"error:%02x roomType=%d spNo=%d batt=%d date=%s, room=%d", 
				info.getError(),info.getRoomType(),info.getSpNo(),info.getBattery(),
				df.format(info.getDate()),info.getRoom()));
	}
	public boolean saveAuditInfo(byte[] data){
		LogDb db = new LogDb(this);
		try{
			db.openWrite();
			byte[] audit = new byte[8];
			// Audit payload is bytes 4..11; a shorter frame throws inside the try and is answered
			// as a failure.
			System.arraycopy(data, 4, audit, 0, 8);
			AuditLog al = new AuditLog(audit);
			addLog(String.format(Locale.US,"date=%s roomType=%d, room=%d, batt=%d",
							df.format(al.getDate()),
							al.getRoomType(),
							al.getRoom(),
							al.getBattery()));
			al.insert(db.getDb());
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}finally{
			db.close();
		}
		return true;
	}

	@Override
	protected MiwaSppAdv getAcceptADV(byte[] rec,int recvRssi){
		MiwaSppAdv adv = super.getAcceptADV(rec, recvRssi);
		if(adv != null){
			String info = String.format(Locale.ROOT, "ADV:roomType=%d, room=%d, rssi_offset=%d, recvRssi=%d", adv.roomType, adv.roomNo,adv.rssiOffset,recvRssi);
			Log.d(TAG,info);
			addLog(info);
			addLog(String.format(Locale.US,"rssiTh:%d, commonRssiTh:%d", rssiTh,commonRssiTh));
			if(control == recvKeyControl){
				if(rssiTh + adv.rssiOffset <= recvRssi && 
						Alv2Key.RoomType.getType(adv.roomType) == 255 &&
						adv.roomNo == recvRoom
				){
					return adv;
				}
			}else if(control == setRssiControl){
				if(rssiTh + adv.rssiOffset <= recvRssi && 
					Alv2Key.RoomType.getType(adv.roomType) != 255){
					return adv;
				}
			}else{
				// Type 2 advertisements match when the key's room is 0 (any room), equals the
				// advertised room, or is in getRoom2; a mismatch records scanResult 1 and rejects
				// it.
				if(Alv2Key.RoomType.getType(adv.roomType) == 2){
					if(rssiTh + adv.rssiOffset <= recvRssi){
						boolean containRoom = false;
						if(keyData.getRoom() == 0 || keyData.getRoom() == adv.roomNo){
							containRoom = true;
						}else{
							for(Long r : keyData.getRoom2()){
								if(r.longValue() == adv.roomNo){
									containRoom = true;
									break;
								}
							}
						}
						if(containRoom){
							scanResult = 2;//鍵マッチ
						}else{
							scanResult = 1;//鍵未マッチ
							adv = null;
						}
						return adv;
					}
				}else if(adv.roomType != 255){
					int areaTh = 0;
					if(adv.roomType == 0){
						areaTh = commonRssiTh + adv.rssiOffset;
					}else{
						areaTh = rssiTh + adv.rssiOffset;
					}
					if(areaTh <= recvRssi){
						scanResult = 2;//鍵マッチ
						return adv;
					}
				}
			}
		}
		return null;
	}
	private void sendBroadcastAuthRes(String macMax,int type,int res,long room,int roomType){
		addLog(String.format("sendBroadcast res=%02x",res));
		Intent i = new Intent("com.zallania.miwasppservice.action_notify");
		i.putExtra("ext_notify_type", type);
		i.putExtra("ext_result", res);
		i.putExtra("ext_unlock_room", room);
		i.putExtra("ext_unlock_room_type", roomType);
		// The MAC is sent under the extra name ext_bt_max.
		i.putExtra("ext_bt_max", macMax);
		// setPackage limits delivery to receivers in this app's own package.
		i.setPackage(getPackageName());
		sendBroadcast(i);
	}
	private void sendBroadcastRecvKeyId(int res,long id){
		addLog(String.format("sendBroadcastRecvKeyId res=%02x",res));
		Intent i = new Intent("com.zallania.miwasppservice.action_notify");
		i.putExtra("ext_notify_type", 101);
		i.putExtra("ext_result", res);
		i.putExtra(EXT_KEY_ID, id);
		i.setPackage(getPackageName());
		sendBroadcast(i);
	}
	/**
	 * Two-byte command codes at the start of lock application frames: 0x02xx for key, audit and
	 * auth messages, 0x0301 for the RSSI setting.
	 */
	public static class LockCmd{
		public static final short KEY_NOTIFY = 0x0201;
		public static final short KEY_ATT_NOTIFY = 0x0202;
		public static final short AUDIT_REQ = 0x0203 ;
		public static final short AUDIT_ANS = 0x0204 ;
		public static final short AUTH_RES_NOTIFY = 0x0205;
		public static final short SET_RSSI_NOTIFY = 0x0301;
	}
}
