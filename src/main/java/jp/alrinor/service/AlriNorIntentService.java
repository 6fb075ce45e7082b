/*
 * Runs contact-maintenance jobs, one intent at a time, on the IntentService worker thread. The
 * jobs are clearing the shared contacts, initialising the contact key table, syncing a PBX address
 * book from a URI, and the periodic shared-contact sync. The static starters build an explicit
 * intent carrying one action string and start it as a foreground service. onHandleIntent then goes
 * to the foreground on Android O and later, holds a partial wake lock for the job, dispatches on
 * the action, and undoes both in finally. The sync action ends by sending a SYNC_SHARED_CONTACT
 * alarm with the delay it computed.
 */
package jp.alrinor.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.security.SecureRandom;
import java.util.Date;

import jp.brariro.utils.HotelCloudUtils;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.sharedcontacts.PbxUtility;
import jp.alrinor.sharedcontacts.SharedContactUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.R;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.AlarmReceiver;
import jp.dranorel.sipua.ui.Receiver;
import jp.raldatec.management.AsyncTaskUtils;

import org.apache.http.conn.ConnectTimeoutException;

public class AlriNorIntentService extends IntentService {
	private static final String ACTION_PREFIX = "jp.alrinor.intent.action.";
	public static final String ACTION_GET_PBX_CONTACTS = "jp.dranorel.sipua.intent.action.SYNC_PBX_CONTACTS";
    private static final String ACTION_SYNC_SHAREDCONTACTS = ACTION_PREFIX + "syncSharedContacts"; 
	private static final String ACTION_INIT_CONTACTKEY_TBL = ACTION_PREFIX + "initContactKeyTbl";
	private static final String ACTION_CLEAR_SHARED_CONTACTS = ACTION_PREFIX + "clearSharedContacts";
	public static final String EXTRA_URI = "uri";
    
    /**
     * Created once per service instance; acquired at the start of each intent and released when
     * that intent finishes.
     */
    private PowerManager.WakeLock mWakeLock;
    
	public AlriNorIntentService() {
		super("AlriNorIntentService");
		PowerManager powerManager = (PowerManager)DranoRelApp.getSystemServiceInstance(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GlobalParam.APP_NAME + ":" + getClass().getSimpleName());
	}

	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent) {
		// A service started with startForegroundService must call startForeground promptly on O
		// and later, which is why the static starters below can use
		// ContextCompat.startForegroundService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationHandler.ChannelType.SERVICE.getChannelId());
			builder.setSmallIcon(R.drawable.icon_service_progress);
			int notifyId = NotificationHandler.NotificationType.SERVICE.ordinal();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				// From API 34 a foreground service type must be given; the short-service type
				// limits the run time, and the system calls onTimeout when that limit is reached.
				startForeground(notifyId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
			} else {
				startForeground(notifyId, builder.build());
			}
		}
		
		try {
			final PowerManager.WakeLock wakeLock = mWakeLock;
			if (wakeLock != null) {
				// Acquired without a timeout, so only the release in finally ends it.
				wakeLock.acquire();
			}
			String action = intent.getAction();
			if (ACTION_CLEAR_SHARED_CONTACTS.equals(action)) {
				MotDBUtils.deleteAllSharedContact();
				MotSettings.SharedContact.setLastSyncTime("", 0L);
			} else if (ACTION_INIT_CONTACTKEY_TBL.equals(action)) {
				MotDBUtils.initContactKeyTbl();
			} else if (ACTION_GET_PBX_CONTACTS.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_URI);
				// A missing or empty URI syncs nothing and shows no toast.
				if (!TextUtils.isEmpty(uri)) {
					StringBuilder sb = new StringBuilder();
					try {
						PbxUtility.syncContactList(uri);
						sb.append(getString(R.string.msg_pbxcontact_sync_finished, DranoRelApp.getAppName()));
					} catch (ConnectTimeoutException e) {
						sb.append("[").append(DranoRelApp.getAppName()).append("] ").append(getString(R.string.msg_connection_timeout));
					}
					// The toast needs forced-use mode off and the message setting on; if the "only
					// when active" setting is also on, the app must be in the foreground as well.
					if (!PhoneLookupUtils.AlriNor.forcedUse() && MotSettings.SharedContact.isShowPBXSyncMessage()) {
						if (MotSettings.SharedContact.isShowPBXSyncMessageOnlyActive()==false || DranoRelApp.checkInForeground()) {
							DranoRelApp.showToast(sb.toString(), Toast.LENGTH_LONG);
						}
					}
				}
			} else if (ACTION_SYNC_SHAREDCONTACTS.equals(action)) {
				final int interval;
				// With auto sync off, nothing is synced and a zero interval goes to sendAlarm.
				if (MotSettings.SharedContact.isAutoSyncSharedContact()==false) {
					interval = 0;
				} else {
					// The package type picks the sync backend: cloud contacts for reception
					// builds, hotel cloud contacts with the stored login for the hotel builds, and
					// SharedContactUtils otherwise.
					switch (PackageUtils.getPackageType()) {
						case MOT_RECEPTION:
							AsyncTaskUtils.Contact.syncCloudContactsAsync(null, DranoRelApp.getInstance(), false);
							break;
						case BRARIRO:
						case BRARIRO_LITE:
						case OEM_FAVHOTEL:
							HotelCloudUtils.getHotelCotactsAsync(MotSettings.ObdaFen.getClientCode(), MotSettings.ObdaFen.getLoginId(), MotSettings.ObdaFen.getLoginPasswd(), null, getApplicationContext(), false);
							break;
						default:
							SharedContactUtils.syncSharedContact(SharedContactUtils.SyncType.AUTO);
							break;
					}

	            	// The delay is in seconds, as the log's multiplication by 1000 to milliseconds
	            	// shows: the result of getIntervalUpTo(2, 0, 0) plus a random 0 to 10799
	            	// seconds. For example, 3600 plus a random 600 gives the next sync 4200 s
	            	// later.
	            	interval = DranoRelApp.getIntervalUpTo(2, 0, 0) + new SecureRandom().nextInt(3600*3);
	            	LogUtils.put("CONTACT", "autoSyncContact interval=" + interval + ", nextTime= " + new Date(System.currentTimeMillis() + interval*1000));
				}
            	// Sent in both branches, so the alarm is always sent for this action.
            	Receiver.sendAlarm(AlarmReceiver.AlarmType.SYNC_SHARED_CONTACT, interval);
			}
		} finally {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Passing true also removes the service notification.
				stopForeground(true);
			}
			final PowerManager.WakeLock wakeLock = mWakeLock;
			if (wakeLock != null) {
				// The isHeld check matters because releasing a reference-counted wake lock that is
				// not held throws.
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}
	}

	@Override
	public void onTimeout(int startId) {
		// フォアグラウンドサービスの実行時間が上限に達した時に呼ばれる
		LogUtils.put(null, "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "] startId=" + startId);
		stopSelf();	// サービスを停止してフォアグラウンドを解除する
	}
	
    /**
     * Each static starter uses the application singleton as its Context, so callers need no
     * Context of their own.
     */
    static public void initContactKeyTable() {
		DranoRelApp app = DranoRelApp.getInstance();
		Intent intent = new Intent(app, AlriNorIntentService.class);
		intent.setAction(ACTION_INIT_CONTACTKEY_TBL);
		ContextCompat.startForegroundService(app, intent);
    }
    
    static public void clearSharedContacts() {
    	DranoRelApp app = DranoRelApp.getInstance();
		Intent intent = new Intent(app, AlriNorIntentService.class);
		intent.setAction(ACTION_CLEAR_SHARED_CONTACTS);
		ContextCompat.startForegroundService(app, intent);
    }

    /**
     * PBXのアドレス帳を同期する
     * @param uri 接続先
     */
	static public void getPBXContacts(String uri) {
		DranoRelApp app = DranoRelApp.getInstance();
		Intent intent = new Intent(app, AlriNorIntentService.class);
		intent.setAction(ACTION_GET_PBX_CONTACTS);
		// A null uri is passed on as is; the handler then does nothing for this intent.
		intent.putExtra(AlriNorIntentService.EXTRA_URI, uri);
		ContextCompat.startForegroundService(app, intent);
	}

	static public void startSyncSharedContacts() {
		// This only logs the start; the next run is scheduled by the handler after the sync.
		LogUtils.put("CONTACT", "-----------start syncSharedContact Timer");
		DranoRelApp app = DranoRelApp.getInstance();
		Intent intent = new Intent(app, AlriNorIntentService.class);
		intent.setAction(ACTION_SYNC_SHAREDCONTACTS);
		ContextCompat.startForegroundService(app, intent);
	}
}
