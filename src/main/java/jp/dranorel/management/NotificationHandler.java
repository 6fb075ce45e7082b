/*
 * Builds and posts the app's status-bar notifications through Android's NotificationManager. It
 * covers SIP registration state, call progress, incoming and missed calls, out-only mode, WiFi
 * loss, attendance reminders, company notices, chat messages and a foreground-service progress
 * bar. ChannelType and ChannelGroup use their constant names as channel and group ids, and each
 * ChannelType carries the settings that the shared private showNotification applies to a
 * NotificationCompat builder. Every notification is keyed by the ordinal of a NotificationType
 * plus an optional tag, so a new post of the same key replaces the old one and the cancel helpers
 * remove it by that key. Static fields keep the last registration state per account, and a
 * singleton holds once-only flags for the WiFi-lost and auto-punch-in alerts, which
 * setWifiConnection arms.
 */
package jp.dranorel.management;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.renvenor.AttendanceManagementActivity;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PackageUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PhoneSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.CallerInfo;
import jp.dranorel.sipua.phone.Connection;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.dranorel.sipua.ui.AnswerCallActivity;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.ui.StartActivity;
import jp.dranorel.sipua.util.WifiDisconnectAlert;
import jp.weltenex.TransceiverUtils;

/**
 * Every member used from outside is static; the single instance made by getInstance exists only to
 * own notifyFlgs.
 */
public class NotificationHandler {
	
	public static final String EXTRA_NOTIFY_TYPE = "notifyType";

	/**
	 * The ordinal of each constant is the notification id given to NotificationManager, so
	 * reordering or inserting constants changes the ids used both for posting and for cancelling.
	 */
	public enum NotificationType {
		REGISTER,
		CALL,
		MISSED_CALL,
		OUTONLY,
		WIFI_DISCONNECTED,
		CHAT,
		ATTENDANCE_AUTO_PUNCHIN,
		ATTENDANCE_NOTIFY_PUNCHIN_TIME,
		UPDATE_AVAILABLE,
		NOTICE_IN_COMPANY,
		SERVICE,
		BACKGROUND_PROGRESS
	}

	/**
	 * Constructor arguments in order are: name string, group, badge, description string, LED,
	 * vibration, sound, importance, lock-screen visibility, and then optionally an LED pattern
	 * {ARGB colour, on ms, off ms}, a vibration pattern and a sound URI. The shorter constructors
	 * leave the patterns null and set the sound to the system default notification URI.
	 * showNotification takes the channel id, importance and the three patterns from here.
	 */
	public enum ChannelType {
		SERVICE(
				R.string.notification_channel_bgservice,
				ChannelGroup.SYSTEM,
				false,
				R.string.notification_channel_desc_bgservice,
				false,
				false,
				false,
				NotificationManager.IMPORTANCE_MIN,
				Notification.VISIBILITY_SECRET
				),
		/**
		 * Red LED on for 125 ms and off for 2875 ms, so one flash every 125 + 2875 = 3000 ms.
		 */
		UPDATE_APP(
				R.string.notification_channel_updateapp,
				ChannelGroup.SYSTEM,
				false,
				R.string.notification_channel_desc_updateapp,
				true,
				false,
				true,
				NotificationManager.IMPORTANCE_HIGH,
				Notification.VISIBILITY_PUBLIC,
				new int[] {Color.RED, 125, 2875},
				null
				),

		NOTICE_IN_COMPANY(
				R.string.notification_channel_notice_in_company,
				ChannelGroup.NOTICE_IN_COMPANY,
				true,
				R.string.notification_channel_desc_notice_in_company,
				true,
				true,
				true,
				NotificationManager.IMPORTANCE_HIGH,
				Notification.VISIBILITY_PUBLIC
				),

		REGISTER(
				R.string.notification_channel_register,
				ChannelGroup.PHONE,
				false,
				R.string.notification_channel_desc_register,
				false,
				false,
				false,
				NotificationManager.IMPORTANCE_LOW,
				Notification.VISIBILITY_SECRET
				),
		REGISTER_FAILED(
				R.string.notification_channel_register_failed,
				ChannelGroup.PHONE,
				false,
				R.string.notification_channel_desc_register_failed,
				true,
				false,
				false,
				NotificationManager.IMPORTANCE_DEFAULT,
				Notification.VISIBILITY_SECRET,
				new int[] {Color.RED, 125, 2875},
				null
				),
		/**
		 * Low importance, so showNotification maps it to PRIORITY_LOW; notifyCallStatus and
		 * notifyOutOnly both post on it.
		 */
		CALL(
				R.string.notification_channel_call,
				ChannelGroup.PHONE,
				false,
				R.string.notification_channel_desc_call,
				false,
				false,
				false,
				NotificationManager.IMPORTANCE_LOW,
				Notification.VISIBILITY_PRIVATE
				),
		/**
		 * All three optional values are passed explicitly as null, so unlike the other constants
		 * it has no sound URI. notifyIncomingCall builds this notification itself and starts the
		 * ringtone separately.
		 */
		INCOMING_CALL(
				R.string.notification_channel_incoming_call,
				ChannelGroup.PHONE,
				false,
				R.string.notification_channel_desc_incoming_call,
				false,
				false,
				true,
				NotificationManager.IMPORTANCE_HIGH,
				Notification.VISIBILITY_PUBLIC,
				null,
				null,
				null
				),
		/**
		 * Blue LED with the same 3000 ms cycle as UPDATE_APP; notifyMissedCall applies it only
		 * when its LED setting is on.
		 */
		MISSED_CALL(
				R.string.notification_channel_missed_call,
				ChannelGroup.PHONE,
				true,
				R.string.notification_channel_desc_missed_call,
				true,
				false,
				true,
				NotificationManager.IMPORTANCE_LOW,
				Notification.VISIBILITY_PUBLIC,
				new int[] {Color.BLUE, 125, 2875},
				null
				),
		/**
		 * No LED pattern, so a requested LED falls back to DEFAULT_LIGHTS. The vibration starts at
		 * once and gives four 500 ms pulses, each followed by a 1000 ms pause, which takes 4 ×
		 * (500 + 1000) = 6000 ms in total.
		 */
		WIFI_DISCONN(
				R.string.notification_channel_wifi_disconnected,
				ChannelGroup.PHONE,
				false,
				R.string.notification_channel_desc_wifi_disconnected,
				false,
				true,
				true,
				NotificationManager.IMPORTANCE_HIGH,
				Notification.VISIBILITY_PUBLIC,
				null,
				new long[] {0l, 500l, 1000l, 500l, 1000l, 500l, 1000l, 500l, 1000l}
				),
		CHAT(
				R.string.notification_channel_chat,
				ChannelGroup.CHAT,
				true,
				R.string.notification_channel_desc_chat,
				true,
				true,
				true,
				NotificationManager.IMPORTANCE_HIGH,
				Notification.VISIBILITY_PUBLIC,
				new int[] {Color.BLUE, 100, 3000},
				null
				),
		/**
		 * notifyChatMsgReceived picks this channel instead of CHAT while a call is active; its
		 * importance is low and its vibration and sound flags are off.
		 */
		CHAT_SILENCE(
				R.string.notification_channel_chat_on_call,
				ChannelGroup.CHAT,
				true,
				R.string.notification_channel_desc_chat_on_call,
				true,
				false,
				false,
				NotificationManager.IMPORTANCE_LOW,
				Notification.VISIBILITY_PUBLIC,
				new int[] {Color.BLUE, 100, 3000},
				null
				),
		/**
		 * Green LED, on for 100 ms and off for 3000 ms, plus the same 6000 ms vibration pattern as
		 * WIFI_DISCONN.
		 */
		ATTENDANCE(
				R.string.notification_channel_attendance,
				ChannelGroup.ATTENDANCE,
				false,
				R.string.notification_channel_desc_attendance,
				true,
				true,
				true,
				NotificationManager.IMPORTANCE_HIGH,
				Notification.VISIBILITY_PUBLIC,
				new int[] {Color.GREEN, 100, 3000},
				new long[] {0l, 500l, 1000l, 500l, 1000l, 500l, 1000l, 500l, 1000l}
				);

		private int mNameResId;
		private ChannelGroup mGroup;
		private int mImportance;
		private int mVisibility;
		private int mDescriptionResId;
		private boolean mShowBadge;
		private boolean mEnableLed;
		private boolean mEnableVibration;
		private boolean mEnableSound;
		/**
		 * Read as {colour, on ms, off ms}; showNotification uses it only when it has more than two
		 * entries.
		 */
		private int[] mLedPattern;
		/**
		 * An initial delay, then alternating on and off durations in milliseconds, as
		 * NotificationCompat.Builder.setVibrate expects.
		 */
		private long[] mVibratePattern;
		/**
		 * Null makes showNotification add DEFAULT_SOUND when sound is requested, instead of
		 * calling setSound.
		 */
		private Uri mSoundUri;

		/**
		 * No LED pattern.
		 */
		ChannelType(int mNameResId, ChannelGroup mGroup, boolean mShowBadge, int mDescResId, boolean mEnableLed, boolean mEnableVibration, boolean mEnableSound, int mImportance, int mVisibility) {
			this(mNameResId, mGroup, mShowBadge, mDescResId, mEnableLed, mEnableVibration, mEnableSound, mImportance, mVisibility, null);
		}
		ChannelType(int mNameResId, ChannelGroup mGroup, boolean mShowBadge, int mDescResId, boolean mEnableLed, boolean mEnableVibration, boolean mEnableSound, int mImportance, int mVisibility, int[] mLedPattern) {
			this(mNameResId, mGroup, mShowBadge, mDescResId, mEnableLed, mEnableVibration, mEnableSound, mImportance, mVisibility, mLedPattern, null);
		}
		/**
		 * Fills the sound with the system's default notification URI.
		 */
		ChannelType(int mNameResId, ChannelGroup mGroup, boolean mShowBadge, int mDescResId, boolean mEnableLed, boolean mEnableVibration, boolean mEnableSound, int mImportance, int mVisibility, int[] mLedPattern, long[] mVibratePattern) {
			this(mNameResId, mGroup, mShowBadge, mDescResId, mEnableLed, mEnableVibration, mEnableSound, mImportance, mVisibility, mLedPattern, mVibratePattern, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		ChannelType(int mNameResId, ChannelGroup mGroup, boolean mShowBadge, int mDescResId, boolean mEnableLed, boolean mEnableVibration, boolean mEnableSound, int mImportance, int mVisibility, int[] mLedPattern, long[] mVibratePattern, Uri mSoundUri) {
			this.mNameResId = mNameResId;
			this.mImportance = mImportance;
			this.mVisibility = mVisibility;
			this.mGroup = mGroup;
			this.mShowBadge = mShowBadge;
			this.mEnableLed = mEnableLed;
			this.mEnableVibration = mEnableVibration;
			this.mEnableSound = mEnableSound;
			this.mDescriptionResId = mDescResId;
			this.mLedPattern = mLedPattern;
			this.mVibratePattern = mVibratePattern;
			this.mSoundUri = mSoundUri;
		}

		/**
		 * The same string also serves as the notification group key in showNotification, so
		 * renaming a constant changes both the channel and the grouping.
		 */
		public String getChannelId() {
			return name();
		}

		/**
		 * The string is resolved from the application instance on each call rather than stored.
		 */
		public String getChannelName() {
			return DranoRelApp.getInstance().getString(mNameResId);
		}

		public int getImportance() {
			return mImportance;
		}

		public int getVisibility() {
			return mVisibility;
		}

		public String getDescription() {
			return DranoRelApp.getInstance().getString(mDescriptionResId);
		}

		public ChannelGroup getGroup() {
			return mGroup;
		}

		public boolean isShowBadge() {
			return mShowBadge;
		}

		public boolean enableLed() {
			return mEnableLed;
		}

		public boolean enableVibration() {
			return mEnableVibration;
		}

		public boolean enableSound() {
			return mEnableSound;
		}

		public int[] getLightPattern() {
			return mLedPattern;
		}

		public long[] getVibratePattern() {
			return mVibratePattern;
		}

		public Uri getSoundUri() {
			return mSoundUri;
		}
	}

	/**
	 * Each group is tied to an app function, and needToCreate uses that function to decide whether
	 * the group applies to the running package.
	 */
	public enum ChannelGroup {
		PHONE(
				R.string.notification_group_phone,
				PackageUtils.Function.PHONE),
		/**
		 * The display name is chosen once, when this enum initialises: the notice label for the
		 * three listed package types or when isMelriNorApp holds, and the chat label otherwise.
		 */
		CHAT(
				PackageUtils.isPackageType(
						PackageUtils.PackageType.MOT_ENTRANCE)
				|| PackageUtils.isPackageType(
						PackageUtils.PackageType.MOT_ENTRANCE_CLIENT)
				|| PackageUtils.isPackageType(
						PackageUtils.PackageType.MY_SEMINAR)
				|| PackageUtils.isMelriNorApp()
				? R.string.notification_group_notice
				: R.string.notification_group_chat,
				PackageUtils.Function.CHAT),
		ATTENDANCE(
				R.string.notification_group_attendance,
				PackageUtils.Function.ATTENDANCE),
		NOTICE_IN_COMPANY(
				R.string.notification_group_notice_in_company,
				PackageUtils.Function.NOTICE_IN_COMPANY),
		/**
		 * A null function makes needToCreate return true unconditionally.
		 */
		SYSTEM(
				R.string.notification_group_system,
				null);
		
		private int mNameResId;
		private PackageUtils.Function mFunction;
		
		ChannelGroup(int mNameResId, PackageUtils.Function mFunction) {
			this.mNameResId = mNameResId;
			this.mFunction = mFunction;
		}
		
		public String getGroupId() {
			return name();
		}
		
		public String getGroupName() {
			return DranoRelApp.getInstance().getString(mNameResId);
		}
		
		/**
		 * CHAT is needed when either CHAT or CLOUD_CHAT is available, so a package that has only
		 * cloud chat still gets the group. Any other group with a function follows that function's
		 * availability.
		 */
		public boolean needToCreate() {
			if (mFunction == null) {
				return true;
			} else if (this == CHAT) {
				return PackageUtils.isFunctionAvailable(
						PackageUtils.Function.CHAT)
						|| PackageUtils.isFunctionAvailable(
								PackageUtils.Function.CLOUD_CHAT);
			} else {
				return PackageUtils.isFunctionAvailable(mFunction);
			}
		}
	}
	
	/**
	 * Constants map to the theme icons and colours read in the outer static block. UNCHANGE
	 * carries icon 0 and colour 0 and tells notifyRegisterStatus to keep the stored state. No
	 * constant asks for the screen to be lit.
	 */
	public enum RegisterStatus {
		UNCHANGE	( 0,			 0, false),
		ERROR		(NOTIFY_ICON_REGISTER_ERROR,	NOTIFY_COLOR_REGISTER_ERROR, false),
		PROGRESS	(NOTIFY_ICON_REGISTER_PROGRESS,	NOTIFY_COLOR_REGISTER_PROGRESS, false),
		REG_LOCAL	(NOTIFY_ICON_REGISTER_LOCAL,	NOTIFY_COLOR_REGISTER_LOCAL, false),
		REG_GLOBAL	(NOTIFY_ICON_REGISTER_GLOBAL,	NOTIFY_COLOR_REGISTER_GLOBAL, false);

		private int  mIconId;
		private int  mColor;
		private boolean mIsScreenOn;

		/**
		 * Maps an int back by ordinal; anything out of range, for example -1 or 5, yields
		 * UNCHANGE.
		 */
		public static RegisterStatus fromOrdinal(int id) {
			RegisterStatus[] status_list = values();
			if (id >= 0 && id <status_list.length) {
				return status_list[id];
			}
			return UNCHANGE;
		}
		RegisterStatus(int icon_id, int color, boolean lightScreenOn) {
			mIconId = icon_id;
			mColor  = color;
			mIsScreenOn = lightScreenOn;
		}
		public int getIconId() {
			return mIconId;
		}
		public int getColor() {
			return mColor;
		}
		public boolean isScreenOn() {
			return mIsScreenOn;
		}
	}

	/**
	 * CallConnectionManager.getCallProgress supplies the value, and notifyCallStatus turns it into
	 * a status text and icon; IDLE removes the call notification.
	 */
	public enum CallProgress {
		IDLE,		//待ち受け
		INCOMING,	//着呼済み
		OUTGOING,	//発呼中
		INCALL,		//通話中
		HOLDED;		//保留
	}
	
	/**
	 * The ordinal is the key in notifyFlgs. Each flag gates one alert so that it fires once, until
	 * setWifiConnection arms it again.
	 */
	public enum NotifyType {
		ATTENDANCE_AUTO_PUNCHIN,
		WIFI_DISCONN;
		
	}
	/**
	 * A key that was never set reads as false in getNotifyFlg, so neither alert fires before
	 * setWifiConnection has run.
	 */
	private SparseBooleanArray notifyFlgs = new SparseBooleanArray();

	/**
	 * Created on the first call to getInstance.
	 */
	private static NotificationHandler sInstance;

	/**
	 * Drawable ids read from the app theme once, in the static block. Each falls back to a
	 * platform or app drawable when the theme leaves the attribute unset.
	 */
	public static final int NOTIFY_ICON_REGISTER_ERROR;
	public static final int NOTIFY_ICON_REGISTER_PROGRESS;
	public static final int NOTIFY_ICON_REGISTER_LOCAL;
	public static final int NOTIFY_ICON_REGISTER_GLOBAL;
	public static final int NOTIFY_ICON_OUTONLY;
	public static final int NOTIFY_ICON_CALL_MISSED;
	public static final int NOTIFY_ICON_CALL_MUTE;
	public static final int NOTIFY_ICON_CALL_SPEAKER;
	public static final int NOTIFY_ICON_CALL_BLUETOOTH;
	public static final int NOTIFY_ICON_CALL_HOLD;
	public static final int NOTIFY_ICON_CALL_INCOMING;
	public static final int NOTIFY_ICON_CALL_OUTGOING;
	public static final int NOTIFY_ICON_CALL_INCALL;

	/**
	 * Theme colours, which are 0 when unset; showNotification skips setColor for 0.
	 */
	public static final int NOTIFY_COLOR_REGISTER_ERROR;
	public static final int NOTIFY_COLOR_REGISTER_PROGRESS;
	public static final int NOTIFY_COLOR_REGISTER_LOCAL;
	public static final int NOTIFY_COLOR_REGISTER_GLOBAL;
	public static final int NOTIFY_COLOR_OUTONLY;
	public static final int NOTIFY_COLOR_CALL_MISSED;

	static {
			// Attributes are read by index into the CustomTheme styleable. Every value is copied
			// into a field before the TypedArray is recycled. This runs when the class first
			// loads, so DranoRelApp.getInstance() must already return the application.
			TypedArray theme = DranoRelApp.getInstance().obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
			NOTIFY_ICON_REGISTER_ERROR = theme.getResourceId(378, android.R.drawable.stat_notify_call_mute);
			NOTIFY_ICON_REGISTER_PROGRESS = theme.getResourceId(381, android.R.drawable.stat_notify_call_mute);
			NOTIFY_ICON_REGISTER_LOCAL = theme.getResourceId(380,android.R.drawable.stat_notify_call_mute);
			NOTIFY_ICON_REGISTER_GLOBAL = theme.getResourceId(379,android.R.drawable.stat_notify_call_mute);
			NOTIFY_ICON_OUTONLY = theme.getResourceId(377,android.R.drawable.stat_notify_call_mute);
			NOTIFY_ICON_CALL_MISSED = theme.getResourceId(373,R.drawable.stat_notify_missed_call);
			NOTIFY_ICON_CALL_MUTE = theme.getResourceId(374,android.R.drawable.stat_notify_call_mute);
			NOTIFY_ICON_CALL_SPEAKER = theme.getResourceId(376,android.R.drawable.stat_sys_speakerphone);
			NOTIFY_ICON_CALL_BLUETOOTH = theme.getResourceId(369,R.drawable.stat_sys_phone_call_bluetooth);
			NOTIFY_ICON_CALL_HOLD = theme.getResourceId(370,android.R.drawable.stat_sys_phone_call_on_hold);
			NOTIFY_ICON_CALL_INCOMING = theme.getResourceId(372,android.R.drawable.sym_call_incoming);
			NOTIFY_ICON_CALL_OUTGOING = theme.getResourceId(375,android.R.drawable.sym_call_outgoing);
			NOTIFY_ICON_CALL_INCALL = theme.getResourceId(371,android.R.drawable.stat_sys_phone_call);
			NOTIFY_COLOR_REGISTER_ERROR = theme.getColor(365, 0);
			NOTIFY_COLOR_REGISTER_PROGRESS = theme.getColor(368, 0);
			NOTIFY_COLOR_REGISTER_LOCAL = theme.getColor(367, 0);
			NOTIFY_COLOR_REGISTER_GLOBAL = theme.getColor(366, 0);
			NOTIFY_COLOR_OUTONLY = theme.getColor(364, 0);
			NOTIFY_COLOR_CALL_MISSED = theme.getColor(363, 0);
			theme.recycle();
	}

	/**
	 * what codes for mHandler. The specific-SSID code also leads to the generic notification.
	 */
	private static final int MSG_NOTIFY_WIFI_DISCONN = 1;
	private static final int MSG_NOTIFY_SPECIFIC_WIFI_DISCONN = 2;
	/**
	 * Bound to the main looper, whichever thread first initialises this class. Both messages are
	 * sent one second after a disconnect is detected. This lets cancelWifiDisconnectedNotification
	 * drop them if WiFi returns within that time.
	 */
	private static Handler mHandler = new Handler (Looper.getMainLooper()) {
		// The specific-SSID message does nothing while a connection with the specific SSID exists.
		// Otherwise it starts the disconnect alert and falls into the generic case, so both
		// messages end by posting the same notification.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NOTIFY_SPECIFIC_WIFI_DISCONN:
				if (MotSettings.Brariro.hasConnectionWithSpecificWiFiSSID())
					break;
				WifiDisconnectAlert.startDisconnAlert();						// no break !!
			case MSG_NOTIFY_WIFI_DISCONN: {
				// The icon is read from the theme on each message, with the dialog icon as the
				// fallback.
				TypedArray theme = DranoRelApp.getInstance().obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
				int iconId = theme.getResourceId(361, GlobalParam.getDialogIconId());
				theme.recycle();

				// Given the WIFI_DISCONN channel, the LED falls back to DEFAULT_LIGHTS, the
				// vibration uses the channel's 6000 ms pattern and the sound uses the default URI.
				// No intent is passed, so tapping opens nothing; the notification is auto-cancel.
				showNotification(ChannelType.WIFI_DISCONN, NotificationType.WIFI_DISCONNECTED,
						iconId, 0, GlobalParam.APP_NAME,
						DranoRelApp.getInstance().getString(R.string.msg_wifi_connection_is_down),
						true/*light screen*/, null /*pendingIntent*/,
						true/*flash led*/, true/*vibration*/, true/*notify sound*/);
			}
			};
	    }
	};
	
	/**
	 * Start at ERROR. notifyRegisterStatus overwrites them only with non-UNCHANGE values. A clear
	 * sets primary and secondary to null but leaves transceiver unchanged, so the getters can
	 * return null.
	 */
	private static RegisterStatus gPrimaryRegStatus = RegisterStatus.ERROR;
	private static RegisterStatus gSecondaryRegStatus = RegisterStatus.ERROR;
	private static RegisterStatus gTransceiverRegStatus = RegisterStatus.ERROR;

	private NotificationHandler () {
		notifyFlgs.clear();
	}

	/**
	 * The first call creates the object and later calls return that same one.
	 */
	public static NotificationHandler getInstance() {
		if (sInstance == null)
			sInstance = new NotificationHandler();
		return sInstance;
	}

	/**
	 * Removes every notification this app has posted, whatever its id or tag.
	 */
	public static void clearAllNotifications () {
		NotificationManager nMgr = (NotificationManager) DranoRelApp.getSystemServiceInstance(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
	}
	/**
	 * Matches only notifications posted with a null tag, which is what the tagless
	 * showNotification overloads use.
	 */
	private static void cancelNotification (NotificationType uniqId) {
		NotificationManager nMgr = (NotificationManager) DranoRelApp.getSystemServiceInstance(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(uniqId.ordinal());
	}
	/**
	 * CALL and CHAT notifications are posted with a tag, and only a cancel with that same tag
	 * removes them.
	 */
	private static void cancelNotification(NotificationType uniqId, String tag) {
		NotificationManager notificationManager = (NotificationManager) DranoRelApp.getSystemServiceInstance(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(tag, uniqId.ordinal());
	}
	/**
	 * Auto-cancel form: the notification goes away when tapped and is not ongoing.
	 */
	@SuppressWarnings("deprecation")
	private static void showNotification(final ChannelType channelType,
										 final NotificationType notificationType,
										 final int iconId, final int color,
										 String title, String message,
										 boolean bLight, Intent intent,
										 boolean bLED,
										 boolean bVib, boolean bSnd) {
		showNotification(channelType, notificationType, iconId, color, title, message,
				bLight, intent, bLED, bVib, bSnd, true);
	}
	/**
	 * Posts with no tag and a count of 0.
	 */
	@SuppressWarnings("deprecation")
	private static void showNotification(final ChannelType channelType,
										 final NotificationType notificationType,
										 final int iconId, final int color,
										 String title, Object message,
										 boolean bLight, Intent intent,
										 boolean bLED,
										 boolean bVib, boolean bSnd,
										 boolean isAutoCancel) {
		showNotification(channelType, notificationType, null, iconId, color, title, message, 0, bLight, intent, bLED, bVib, bSnd, isAutoCancel);
	}
	/**
	 * Builds and posts one notification under tag plus the ordinal of notificationType, replacing
	 * any earlier one with the same key. message may be a String, shown as text with an expandable
	 * big-text style, or RemoteViews used as the whole content. Any other type leaves the body
	 * empty. The flags bLight, bLED, bVib and bSnd only decide whether the channel's patterns or
	 * the system defaults are applied.
	 */
	private static void showNotification(final ChannelType channelType,
										 final NotificationType notificationType,
										 String tag, final int iconId, final int color,
										 String title, Object message, int number,
										 boolean bLight, Intent intent,
										 boolean bLED,
										 boolean bVib, boolean bSnd,
										 boolean isAutoCancel) {
		Context context = DranoRelApp.getInstance();

		// Turns the screen on for up to 3000 ms. ON_AFTER_RELEASE lets it stay lit a little after
		// the lock ends. The lock tag includes the notification type.
		if (bLight) {
			WakeLock wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, GlobalParam.APP_NAME+":"+"jp.dranorel.notification."+notificationType);
			if (wakeLock != null) wakeLock.acquire(3000);
		}
		// Auto-cancel and ongoing are always opposite. A notification the user can dismiss by
		// tapping is never pinned, and a pinned one stays after it is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelType.getChannelId())
				.setContentTitle(title)
				.setSmallIcon(iconId)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(isAutoCancel)
				.setOngoing(!isAutoCancel)
				.setGroup(channelType.getChannelId());
		// notifyChatMsgReceived passes a message count here; every other caller passes 0.
		builder.setNumber(number);
		// Only CALL and CHAT get a category; every other type is posted without one.
		switch (notificationType) {
			case CALL:
				builder.setCategory(Notification.CATEGORY_CALL);
				break;
			case CHAT:
				builder.setCategory(Notification.CATEGORY_MESSAGE);
				break;
			default:
				break;
		}
		if (message instanceof String) {
			String messageStr = (String) message;
			builder.setContentText(messageStr);
			// The ticker is set only for high-importance channels, for example WIFI_DISCONN, CHAT
			// or ATTENDANCE, and not for REGISTER or MISSED_CALL.
			if (channelType.getImportance() == NotificationManager.IMPORTANCE_HIGH) {
				builder.setTicker(messageStr);
			}
			builder.setStyle(new NotificationCompat.BigTextStyle(builder)
					.setBigContentTitle(title)
					.bigText(messageStr));
		} else if (message instanceof RemoteViews) {
			builder.setContent((RemoteViews) message);
		}

		int notifyDefaults = 0;
		// Request code 0 with FLAG_UPDATE_CURRENT means content intents to the same target share
		// one PendingIntent, and the latest post replaces its extras. FLAG_IMMUTABLE stops others
		// from filling in the intent.
		if (intent != null) {
			PendingIntent pendingIntent = PendingIntent.getActivity(
					context, 0, intent,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
			);
			builder.setContentIntent(pendingIntent);
		}
		// A colour of 0 means no accent colour is set.
		if (color != 0) {
			builder.setColor(color);
		}
		// Maps channel importance onto the pre-Android 8 priority; from Android 8 the channel
		// itself governs. An unknown value lands in the default case, which shares the UNSPECIFIED
		// branch.
		switch (channelType.getImportance()) {
			default:
			case NotificationManager.IMPORTANCE_UNSPECIFIED:
				builder.setPriority(Notification.PRIORITY_DEFAULT);
				break;
			case NotificationManager.IMPORTANCE_MIN:
				builder.setPriority(Notification.PRIORITY_MIN);
				break;
			case NotificationManager.IMPORTANCE_LOW:
				builder.setPriority(Notification.PRIORITY_LOW);
				break;
			case NotificationManager.IMPORTANCE_DEFAULT:
				builder.setPriority(Notification.PRIORITY_DEFAULT);
				break;
			case NotificationManager.IMPORTANCE_HIGH:
				builder.setPriority(Notification.PRIORITY_HIGH);
				break;
		}
		// A pattern with at least three entries sets colour, on and off times; a missing or
		// shorter one requests the system default lights. On Android 7 and later the custom lights
		// come with a single-zero vibration pattern, and a true bVib then replaces it below.
		if (bLED) {
			int[] lightPattern = channelType.getLightPattern();
			if (lightPattern != null && lightPattern.length > 2) {
				builder.setLights(lightPattern[0], lightPattern[1], lightPattern[2]);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					builder.setVibrate(new long[]{ 0 });
				}
			} else {
				notifyDefaults = Notification.DEFAULT_LIGHTS;
			}
		}
		// Uses the channel's pattern if it has one, otherwise adds DEFAULT_VIBRATE to the defaults
		// mask.
		if (bVib) {
			long[] vibratePattern = channelType.getVibratePattern();
			if (vibratePattern != null) {
				builder.setVibrate(vibratePattern);
			} else {
				notifyDefaults |= Notification.DEFAULT_VIBRATE;
			}
		}
		// Among the constants above, only INCOMING_CALL has a null URI, so only that channel would
		// take DEFAULT_SOUND here. Every other channel gets the default notification URI through
		// setSound.
		if (bSnd) {
			Uri soundUri = channelType.getSoundUri();
			if (soundUri != null) {
				builder.setSound(soundUri);
			} else {
				notifyDefaults |= Notification.DEFAULT_SOUND;
			}
		}
		// The mask holds only the fallback bits. For example, bLED, bVib and bSnd with
		// WIFI_DISCONN give DEFAULT_LIGHTS alone, because vibration and sound were set explicitly.
		if (notifyDefaults != 0) {
			builder.setDefaults(notifyDefaults);
		}
		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first removes any existing notification with this tag and id, so the new one
		// is posted fresh rather than updated in place.
		notificationManager.cancel(tag, notificationType.ordinal());
		notificationManager.notify(tag, notificationType.ordinal(), notification);
	}
	/**
	 * Takes the icon from the theme, with the dialog icon as the fallback, and then delegates.
	 */
	public static void notifyServiceProgress(Service service, String title, int progressMax, int value) {
		TypedArray theme = DranoRelApp.getInstance().obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
		int iconId = theme.getResourceId(361, GlobalParam.getDialogIconId());
		theme.recycle();
		notifyServiceProgress(service, iconId, title, progressMax, value);
	}
	/**
	 * Does nothing below Android 8. Otherwise it puts service into the foreground with a
	 * SERVICE-channel notification under the BACKGROUND_PROGRESS id, adding the short-service type
	 * on Android 14 and later. An empty title leaves the notification without text.
	 */
	private static void notifyServiceProgress(Service service, int iconId, String title, int maxValue, int value) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(DranoRelApp.getInstance(), ChannelType.SERVICE.getChannelId());
			builder.setSmallIcon(iconId);
			if (!TextUtils.isEmpty(title)) {
				builder.setContentText(title);
			}
			// A positive maximum gives a determinate bar; for example, maxValue 10 and value 3
			// show 30 percent.
			if (maxValue > 0) {
				builder.setProgress(maxValue, value, false);
			} else {
				// maxValue が0以下の場合、不確定のprogressbarを表示したい
				builder.setProgress(maxValue, value, true);
			}
			int notificationId = NotificationType.BACKGROUND_PROGRESS.ordinal();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				service.startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
			} else {
				service.startForeground(notificationId, builder.build());
			}
		}
	}
	/**
	 * On connect it arms the auto-punch-in alert and disarms the WiFi-lost alert; on disconnect it
	 * does the reverse. Each alert then fires at most once, because its notify method clears its
	 * flag.
	 */
	public static void setWifiConnection(boolean connected) {
		NotificationHandler.setNotifyFlg(NotifyType.ATTENDANCE_AUTO_PUNCHIN, connected);
		NotificationHandler.setNotifyFlg(NotifyType.WIFI_DISCONN, !connected);
	}
	/**
	 * append falls back to a normal put when the key is already present, so this overwrites the
	 * earlier value.
	 */
	private static void setNotifyFlg(NotifyType nType, boolean value) {
		NotificationHandler.getInstance().notifyFlgs.append(nType.ordinal(), value);
	}
	public static  boolean getNotifyFlg(NotifyType nType) {
		int  id = nType.ordinal();
		if (NotificationHandler.getInstance().notifyFlgs.indexOfKey(id) >= 0)
			return NotificationHandler.getInstance().notifyFlgs.get(id);
		return false;
	}
	/**
	 * Returns at once when there is no SIP engine. The alert matters only when an active primary
	 * or secondary user agent has a PRIMARY_L or SECONDARY_L account type. It is then scheduled
	 * only if WiFi is switched on, not connected and the WIFI_DISCONN flag is armed.
	 */
	public static void notifyWifiDisconnected() {
		SipdroidEngine eng = Receiver.engine();
		if (eng == null) return;
		UserAgent uaActive[] = new UserAgent[] { eng.getActivePrimaryUa(), eng.getActiveSecondaryUa() };

		boolean needMobile = false;
		// Stops at the first agent whose account type matches; null agents and agents without a
		// profile are skipped.
		for (int i=0; i<uaActive.length; i++) {
			UserAgent ua = uaActive[i];
			if (ua == null || ua.getUaProfile() == null) continue;
			switch (ua.getUaProfile().getAccountType()) {
			case PRIMARY_L :
			case SECONDARY_L :
				needMobile = true;
				break;
			}
			if (needMobile) break;
		}

		// wifiマネージャ取得
		WifiManager wifiMgr = (WifiManager) DranoRelApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// WiFi that is switched off counts as no alert, even with a matching account.
		if (needMobile && wifiMgr.isWifiEnabled()
				&& NetworkMonitor.isWiFiConnected()==false && NotificationHandler.getNotifyFlg(NotifyType.WIFI_DISCONN)) {
			if (MotSettings.Phone.useNotifyWiFiDisconnected()) {
				// If both settings are on, both messages are queued. Each ends by posting the
				// WIFI_DISCONNECTED notification, so the later post replaces the earlier one under
				// the same id.
				mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_WIFI_DISCONN, 1000);
			}
			if (MotSettings.Brariro.useNotifySpecificWifiDisconnected()) {
				mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_SPECIFIC_WIFI_DISCONN, 1000);
			}
			// The flag is disarmed even when neither setting is on, so later disconnects are
			// ignored until setWifiConnection(false) arms it again.
			NotificationHandler.setNotifyFlg(NotifyType.WIFI_DISCONN, false);
		}
	}
	/**
	 * Each half runs only when its own setting is on. The specific-SSID alert is stopped, and its
	 * pending message dropped, only once a connection with the specific SSID exists.
	 */
	public static void cancelWifiDisconnectedNotification() {
		if (MotSettings.Phone.useNotifyWiFiDisconnected()) {
			mHandler.removeMessages(MSG_NOTIFY_WIFI_DISCONN);
			NotificationHandler.cancelNotification(NotificationType.WIFI_DISCONNECTED);
		}
		if (MotSettings.Brariro.useNotifySpecificWifiDisconnected() && MotSettings.Brariro.hasConnectionWithSpecificWiFiSSID()) {
			WifiDisconnectAlert.stopDisconnAlert();
			mHandler.removeMessages(MSG_NOTIFY_SPECIFIC_WIFI_DISCONN);
			NotificationHandler.cancelNotification(NotificationType.WIFI_DISCONNECTED);
		}
	}

	public static void notifyAttendanceAutoPunchin() {
		notifyAttendanceAutoPunchin(null);
	}
	/**
	 * A null message uses the default text. The notification is shown only while the auto-punch-in
	 * flag is armed, and then the flag is disarmed, so repeated calls after one WiFi connect show
	 * it once. Tapping opens AttendanceManagementActivity.
	 */
	public static void notifyAttendanceAutoPunchin(String message) {
		Context context = DranoRelApp.getInstance();
		if (message == null)
			message = context.getString(R.string.dlg_msg_attendance_auto_punchin);
		if (NotificationHandler.getNotifyFlg(NotifyType.ATTENDANCE_AUTO_PUNCHIN)) {
			TypedArray theme = context.obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
			int iconId = theme.getResourceId(361, GlobalParam.getDialogIconId());
			theme.recycle();

			NotificationHandler.showNotification(ChannelType.ATTENDANCE, NotificationType.ATTENDANCE_AUTO_PUNCHIN,
					iconId, 0, context.getString(R.string.dlg_ttl_attendance_auto_punchin),
					message, true/*light screen*/, new Intent(context, AttendanceManagementActivity.class)/*pendingIntent*/,
					true/*flash led*/, true/*vibration*/, true/*notify sound*/);
			NotificationHandler.setNotifyFlg(NotifyType.ATTENDANCE_AUTO_PUNCHIN, false);
		}
	}

	/**
	 * No flag gates this, so each call posts again and replaces the previous notice under the same
	 * id. The punch-in time is a theme string formatted into the message.
	 */
	public static void notifyAttendancePunchinTimeNotice() {
		Context context = DranoRelApp.getInstance();
		TypedArray theme = context.obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
		int iconId = theme.getResourceId(361, GlobalParam.getDialogIconId());
		String punchinTime = theme.getString(2);
		theme.recycle();

		NotificationHandler.showNotification(ChannelType.ATTENDANCE, NotificationType.ATTENDANCE_NOTIFY_PUNCHIN_TIME,
				iconId, 0, context.getString(R.string.dlg_ttl_attendancePunchinNotice),
				context.getString(R.string.dlg_msg_attendancePunchinNotice, punchinTime), true/*light screen*/, new Intent(context, AttendanceManagementActivity.class)/*pendingIntent*/,
				true/*flash led*/, true/*vibration*/, true/*notify sound*/);
	}

	/**
	 * Null after a clear by notifyRegisterStatus.
	 */
	public static RegisterStatus getPrimaryRegisterStatus() {
		return gPrimaryRegStatus;
	}
	/**
	 * Null after a clear by notifyRegisterStatus.
	 */
	public static RegisterStatus getSecondaryRegisterStatus() {
		return gSecondaryRegStatus;
	}
	/**
	 * A clear leaves this value unchanged.
	 */
	public static RegisterStatus getTransceiverRegisterStatus() {
		return gTransceiverRegStatus;
	}
	/**
	 * An empty message removes the REGISTER notification, nulls the primary and secondary states
	 * and broadcasts the change. Otherwise, unless hang-up has started, it stores each
	 * non-UNCHANGE argument, broadcasts, and shows one ongoing notification for the best state.
	 * That state is the first registered one among primary, secondary and transceiver, shown with
	 * the registered text, or else the primary state with the caller's message.
	 */
	public static void notifyRegisterStatus(RegisterStatus primary,
											RegisterStatus secondary,
											RegisterStatus transceiver,
											String message) {
		// アプリで利用可能な機能外の場合は通知しない
		if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE)) return;

		// 予約確認だけアプリで且つ特定の通話時以外は通知しない
		if (PackageUtils.isMelriNorApp()
			&& !TextUtils.isEmpty(message)
			&& CallConnectionManager.getMotCallUa() == null) message = null;

		// UNCHANGE here is only a starting value; the non-empty branch replaces it before it is
		// read.
		RegisterStatus regStat = RegisterStatus.UNCHANGE;
		NotificationType uniqId = NotificationType.REGISTER;
		if (TextUtils.isEmpty(message)) {
			NotificationHandler.cancelNotification(uniqId);
			gPrimaryRegStatus = gSecondaryRegStatus = null;
			LocalBroadcastReceiver.sendRegisterChangeIntent();
		} else {
			if (DranoRelApp.isHangupStarted() == false) {
				if (primary != RegisterStatus.UNCHANGE) gPrimaryRegStatus = primary;
				if (secondary != RegisterStatus.UNCHANGE) gSecondaryRegStatus = secondary;
				if (transceiver != RegisterStatus.UNCHANGE) gTransceiverRegStatus = transceiver;
				LocalBroadcastReceiver.sendRegisterChangeIntent();
				Context context = DranoRelApp.getInstance();
				Intent intent = new Intent(context, StartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// いずれかが登録済みならその状態を表示する
				regStat = gPrimaryRegStatus;
				// Worked case: primary ERROR, secondary REG_GLOBAL, transceiver ERROR. The loop
				// stops at secondary, so the REG_GLOBAL icon and colour are shown with the
				// registered text on the REGISTER channel, with no LED.
				RegisterStatus regList[] = new RegisterStatus[] {gPrimaryRegStatus, gSecondaryRegStatus, gTransceiverRegStatus};
				for (int i=0; i<regList.length; i++) {
					if (regList[i] == RegisterStatus.REG_LOCAL
					|| regList[i] == RegisterStatus.REG_GLOBAL) {
						message = context.getString(R.string.regok);
						regStat = regList[i];
						break;
					}
				}

				// 登録エラーの場合のみメッセージを表示
				boolean isCancelable = false;
				// regStat is null when an earlier clear nulled the primary state, no account is
				// registered and the primary argument was UNCHANGE; in that case nothing is shown.
				if (regStat != null) {
					ChannelType channelType = ChannelType.REGISTER;
					// Only for ERROR: the failure reason may be toasted, except the no-account
					// message, and the channel becomes REGISTER_FAILED. isCancelable is passed as
					// the LED flag, so the channel's red flash is used.
					if (regStat == RegisterStatus.ERROR) {
						if (MotSettings.Phone.isShowRegisterFailedReason()) {
							// message cannot be null here. It was non-empty on entry, and the loop
							// above can only replace it with the registered text.
							if (!message.equals(context.getString(R.string.regfailed_noacc)))
								DranoRelApp.showCustomToast(message, Toast.LENGTH_LONG);
						}
						isCancelable = true;
						channelType = ChannelType.REGISTER_FAILED;
					}
					// Always ongoing. Screen lighting follows regStat.isScreenOn, which is false
					// for every status, and vibration and sound are off.
					NotificationHandler.showNotification(channelType, uniqId, regStat.getIconId(), regStat.getColor(),
							GlobalParam.APP_NAME, message,
							regStat.isScreenOn(), intent,/* boolean bLight, intent */
							isCancelable,/* boolean bLED */
							false,/* boolean bVib */
							false,/*boolean bSnd*/
							false/*isAutoCancel*/);
				}
			} else {
				// 切断処理が開始されている場合は登録状態の通知を消す
				cancelRegisterStatus();
			}
		}
	}
	/**
	 * A null message takes the clear branch, so the null statuses are never stored.
	 */
	public static void cancelRegisterStatus () {
		LogUtils.put("SIP", "######## [notify: hide RegStat icon]");
		notifyRegisterStatus(null, null, null, null);	
	}
	/**
	 * Looks up the progress state and the call's start base for ua, and then redraws its call
	 * notification.
	 */
	public static void updateCallProgressNotification(UserAgent ua) {
		notifyCallStatus(ua, CallConnectionManager.getCallProgress(ua), CallConnectionManager.getCallBase(ua));
	}
	/**
	 * INCOMING and OUTGOING force base to 0, so they show plain text without a timer; INCALL and
	 * HOLDED keep the caller's base.
	 */
	private static void notifyCallStatus (UserAgent ua, CallProgress uniqId, long base) {
		final NotificationType notificationType = NotificationType.CALL;
		final ChannelType channelType = ChannelType.CALL;
		if (ua == null) return;

		// The tag separates the transceiver call from the other call, so both can show at once
		// under the same CALL id.
		String tag = ua.isForTransceiver() ? "TRANSCEIVER" : "MOTCALL";
		Context context = DranoRelApp.getInstance();
		String statStr1 = null;
		int iconId = -1;

		// For INCALL the icon follows this priority: mute, then speaker, then Bluetooth audio,
		// then plain in-call. A muted call on speaker therefore shows the mute icon.
		switch (uniqId) {
		case IDLE:
			NotificationHandler.cancelNotification(notificationType, tag);
			return;
		case INCOMING:	//着呼済み
			statStr1 = context.getString(R.string.card_title_incoming_audio_call);
			iconId = NOTIFY_ICON_CALL_INCOMING;
			base = 0l;
			break;
		case OUTGOING:	//発呼中
			statStr1 = context.getString(R.string.card_title_dialing);
			iconId = NOTIFY_ICON_CALL_OUTGOING;
			base = 0l;
			break;
		case INCALL:		//通話中
			if (CallUtils.isMute(ua)) {
				statStr1 = context.getString(R.string.menu_mute);
				iconId = NOTIFY_ICON_CALL_MUTE;
			} else if (CallUtils.isSpeakerOn()) {
				statStr1 = context.getString(R.string.menu_speaker);
				iconId = NOTIFY_ICON_CALL_SPEAKER;
			} else if (Receiver.hasBluetoothAudioConnection()) {
				statStr1 = context.getString(R.string.card_title_in_progress);
				iconId = NOTIFY_ICON_CALL_BLUETOOTH;
			} else {
				statStr1 = context.getString(R.string.card_title_in_progress);
				iconId = NOTIFY_ICON_CALL_INCALL;
			}
			break;
		case HOLDED:		// 保留
			statStr1 = context.getString(R.string.card_title_on_hold);
			iconId = NOTIFY_ICON_CALL_HOLD;
			break;
		// Any value not handled above leaves the notification unchanged.
		default:
			return;
		}

		final Intent callingIntent = DranoRelApp.getCallScreenIntent();
		final String title = GlobalParam.APP_NAME;
		final int resId = iconId;
		final String message = statStr1;
		final long base_time = base;

		// Custom layout: text2 holds the app name, and text1 holds either a running chronometer or
		// the plain status text.
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
			R.layout.ongoing_call_notification);
		// On Android 12 and later text1 is set to grey.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentView.setTextColor(R.id.text1, 0xFFAAAAAA);
		}
		contentView.setTextViewText(R.id.text2, title);
		contentView.setImageViewResource(R.id.icon, resId);
		// A non-zero base starts a chronometer counting from that elapsedRealtime value; the
		// elapsed time fills %s, giving the status text followed by the time in parentheses.
		if (base_time != 0l) {
			contentView.setChronometer(R.id.text1, base_time, message+" (%s)", true);
		} else {
			contentView.setTextViewText(R.id.text1, message);
		}
		// Posted ongoing and silent, with no screen wake, LED or vibration; tapping opens the call
		// screen.
		NotificationHandler.showNotification(channelType, notificationType, tag,
				resId, 0, title, contentView, 0/*number*/,
				false/*bLight*/,
				callingIntent/*PendingIntent*/,
				false/*bLED*/,
				false/*bVib*/,
				false/*bSnd*/,
				false/*isAutoCancel*/);
	}
	/**
	 * An empty callerNum ends the incoming phase: the ring tones are stopped and the notification
	 * is redrawn from the current call progress. Otherwise the method starts the ringtone, builds
	 * full-screen, answer and reject intents, and posts one of three layouts chosen by a setting,
	 * but only while a call is still incoming. Finally, when the caller info ranks below phone-app
	 * contacts, it looks that contact up asynchronously and calls itself again with the result.
	 */
	public static void notifyIncomingCall(final UserAgent ua, final String callerNum, CallerInfo callerInfo,
										  String arrivalNumber, final Bundle gcmExtras) {
		final NotificationType notificationType = NotificationType.CALL;
		final ChannelType channelType = ChannelType.INCOMING_CALL;

		if (TextUtils.isEmpty(callerNum)) {
			updateCallProgressNotification(ua);
			CallControlService.sendStopRingToneIntent();
			CallControlService.sendStopPstnRingerIntent();
		} else {
			Log.v("DEBUG3", "... notifyIncomingCall()");
			final Context context = DranoRelApp.getUIContext();

			// Wakes the screen only when it is off, for up to 3000 ms.
			if (!DranoRelApp.isScreenOn()) {
				WakeLock wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, GlobalParam.APP_NAME+":"+"jp.dranorel.notification."+notificationType);
				if (wakeLock != null) wakeLock.acquire(3000);
			}

			CallControlService.sendStartRingToneIntent(Receiver.getSipRingtone());

			String arrivalText = null;
			
			PendingIntent fullScreenIntent = null;
			PendingIntent answerIntent = null;
			PendingIntent rejectIntent = null;
			
			final int iconId;
			TypedArray theme = context.obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
			// The themed icon is used for the large bitmap and the custom views; the small icon is
			// always NOTIFY_ICON_CALL_INCOMING.
			iconId = theme.getResourceId(216, NOTIFY_ICON_CALL_INCOMING);
			theme.recycle();
			
			Bitmap largeIcon = BitmapFactory.decodeResource(
					context.getResources(), iconId);
			
			String displayNumber = CallerInfo.getDisplayName(callerNum, callerInfo);
			// The arrival line appears only when the setting is on and an arrival number is given.
			// It is dropped when the agent is in the incoming-call state and the number equals its
			// own profile username, for example a call to the account's own number. It shows the
			// contact name when one is found, and the number otherwise.
			if (MotSettings.Phone.isShownArrivalNumber()
					&& !TextUtils.isEmpty(arrivalNumber)) {
				boolean showSubNumber = true;
				if (CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_INCOMING_CALL)) {
					UserAgentProfile uaProfile = ua.getUaProfile();
		 			if (uaProfile != null)
						showSubNumber = !arrivalNumber.equals(uaProfile.username);
				}
				if (showSubNumber) {
					CallerInfo arrivalInfo =  PhoneLookupUtils.getContact(arrivalNumber);
					String arrivalCallName = (arrivalInfo != null
								&& !TextUtils.isEmpty(arrivalInfo.name)) ? arrivalInfo.name : arrivalNumber;
					arrivalText = context.getString(R.string.call_arrival, arrivalCallName);
				}
				
			}
			// Push extras are forwarded to the incoming screen when present.
			final Intent incallIntent = DranoRelApp.getIncomingCallScreenIntent();
			incallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					);
			if (gcmExtras != null) {
				incallIntent.putExtras(gcmExtras);
			}

			// On Android 14 and later, both the creator and the sender of these PendingIntents are
			// allowed to start activities from the background.
			ActivityOptions activityOptions = ActivityOptions.makeBasic();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				activityOptions = activityOptions
						.setPendingIntentBackgroundActivityStartMode(
								ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
						.setPendingIntentCreatorBackgroundActivityStartMode(
								ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
				;
			}
			// FullScreenIntent用のPendingIntent
			fullScreenIntent = PendingIntent.getActivity(context, 0, incallIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
					activityOptions.toBundle());

			// Before Android 12, answer and reject start CallControlService as a foreground
			// service. From 12 on, they open AnswerCallActivity with the same background-start
			// options.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				answerIntent = PendingIntent.getForegroundService(context, 0,
						CallControlService.getAcceptCallIntent(Receiver.CallType.VOICE, gcmExtras),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				rejectIntent = PendingIntent.getForegroundService(context, 0,
						CallControlService.getRejectCallIntent(gcmExtras),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				answerIntent = PendingIntent.getActivity(context, 0,
						AnswerCallActivity.getAcceptCallIntent(Receiver.CallType.VOICE, gcmExtras),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
						activityOptions.toBundle());
				rejectIntent = PendingIntent.getActivity(context, 0,
						AnswerCallActivity.getRejectCallIntent(gcmExtras),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
						activityOptions.toBundle());
			}

			MotSettings.Phone.IncomingNotifyDispType incomingNotifyDispType = MotSettings.Phone.getIncomingNotifyDispType();
			// The platform CallStyle uses a Person named after the caller, with the themed icon,
			// and colours the answer and decline buttons from app colours.
			if (incomingNotifyDispType == MotSettings.Phone.IncomingNotifyDispType.CALL_STYLE) {
				Person person = new Person.Builder()
						.setName(displayNumber)
						.setImportant(true)
						.setIcon(Icon.createWithAdaptiveBitmap(largeIcon))
						.build();
				Notification.CallStyle callStyle = Notification.CallStyle.forIncomingCall(person, rejectIntent, answerIntent);
				Resources resources = context.getResources();
				callStyle.setAnswerButtonColorHint(resources.getColor(R.color.incall_btn_bak_positive, null));
				callStyle.setDeclineButtonColorHint(resources.getColor(R.color.incall_btn_bak_negative, null));

				Notification.Builder notificationBuilder = new Notification.Builder(context, channelType.getChannelId())
						.setContentIntent(fullScreenIntent)
						.setFullScreenIntent(fullScreenIntent, true)
						.setSmallIcon(NOTIFY_ICON_CALL_INCOMING)
						.setStyle(callStyle)
						.addPerson(person)
						.setCategory(Notification.CATEGORY_CALL)
						.setOngoing(true);

				if (!TextUtils.isEmpty(arrivalText)) {
					notificationBuilder.setContentText(arrivalText);
				}
				Notification notification = null;
				// This path checks only the incoming state. The other layouts also require that no
				// incoming-call screen listener is set.
				if ((CallUtils.isIncomingState()) || TransceiverUtils.isCallIncoming()) {
					notification = notificationBuilder.build();
					LogUtils.put("SIP", "***** call 'notify()'****");
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					String tag = ua.isForTransceiver() ? "TRANSCEIVER" : "MOTCALL";
					// The same cancel-then-notify under tag and CALL id as showNotification, so
					// notifyCallStatus later replaces or cancels this notification.
					notificationManager.cancel(tag, notificationType.ordinal());
					notificationManager.notify(tag, notificationType.ordinal(), notification);
				}
			} else {
				// The other layouts use NotificationCompat with PRIORITY_HIGH for devices below
				// Android 8.
				String title = context.getString(R.string.notification_title_incoming_call);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelType.getChannelId())
						.setContentText(displayNumber)
						.setSmallIcon(NOTIFY_ICON_CALL_INCOMING)
						.setFullScreenIntent(fullScreenIntent, true)
						.setCategory(Notification.CATEGORY_CALL)
						.setPriority(Notification.PRIORITY_HIGH)
						.setOngoing(true);
				Notification notification = null;
				switch (incomingNotifyDispType) {
					// The reject action is added first, and only when the setting allows it; the
					// accept action is always added.
					case ACTION_BUTTON:
						if (MotSettings.Phone.isShowRejectCallBtn()) {
							NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(
									R.drawable.ic_menu_end_call,
									context.getString(R.string.fixedincall_reject_call), rejectIntent
							);
							actionBuilder.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_DELETE);
							builder.addAction(actionBuilder.build());
						}
						NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(
								R.drawable.ic_menu_answer_call,
								context.getString(R.string.fixedincall_accept_call), answerIntent
						);
						actionBuilder.setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_CALL);
						builder.addAction(actionBuilder.build());

						// The body is the display name, with the arrival line, when there is one,
						// on a second line.
						StringBuilder bodyText = new StringBuilder(displayNumber);
						if (!TextUtils.isEmpty(arrivalText)) {
							bodyText.append("\n").append(arrivalText);
						}
						builder.setContentTitle(title)
								.setLargeIcon(largeIcon)
								.setStyle(new NotificationCompat.BigTextStyle()
										.setBigContentTitle(title)
										.bigText(bodyText.toString()));
						notification = builder.build();
						break;
					// From Android 12 the display name is appended to the title, giving the title
					// followed by the caller in parentheses. The reject button and its border are
					// hidden when the setting turns reject off.
					case CUSTOM_VIEW:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							title += "("+ displayNumber +")";
						}
						builder.setContentTitle(title);
						RemoteViews remoteView = new RemoteViews(
								context.getPackageName(),
								R.layout.notification_incoming_call
						);
						remoteView.setImageViewResource(R.id.ivIcon, iconId);
						remoteView.setTextViewText(R.id.tvTitle, title);
						if (!TextUtils.isEmpty(arrivalText)) {
							remoteView.setTextViewText(R.id.tvArrivedDisp, arrivalText);
						}
						remoteView.setTextViewText(R.id.btnAccept, context.getString(R.string.fixedincall_accept_call));
						remoteView.setTextViewText(R.id.btnReject, context.getString(R.string.fixedincall_reject_call));
						remoteView.setOnClickPendingIntent(R.id.btnAccept, answerIntent);
						remoteView.setOnClickPendingIntent(R.id.btnReject, rejectIntent);
						if (!MotSettings.Phone.isShowRejectCallBtn()) {
							remoteView.setViewVisibility(R.id.btnReject, View.GONE);
							remoteView.setViewVisibility(R.id.border, View.GONE);
						}

						RemoteViews headsUpCustomView = new RemoteViews(
								context.getPackageName(),
								R.layout.notification_incoming_call_shrinked
						);
						headsUpCustomView.setImageViewResource(R.id.ivIcon, iconId);
						headsUpCustomView.setTextViewText(R.id.tvTitle, title);
						// Before Android 12 the full layout also serves as the heads-up view and
						// shows the display name in tvMessage. From 12 on, a shrunk layout serves
						// heads-up and the system decoration wraps both views.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
							remoteView.setTextViewText(R.id.tvMessage, displayNumber);
							builder
								.setCustomBigContentView(remoteView)
								.setCustomHeadsUpContentView(remoteView);
						} else {
							builder
								.setCustomBigContentView(remoteView)
								.setCustomHeadsUpContentView(headsUpCustomView)
								.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
						}
						notification = builder.build();
						// Also sets the expanded view directly on the built Notification.
						notification.bigContentView = remoteView;
						break;
				}

				// notification stays null for a display type not handled in the switch, and then
				// nothing is posted.
				if(notification != null) {
					StringBuilder builder1 = new StringBuilder("show Incoming notify(info: ");
					builder1.append(callerInfo == null ? "NULL" : callerInfo.getInfoSource())
							.append(") call isIncomingState? ")
							.append(CallUtils.isIncomingState()).append("/").append(TransceiverUtils.isCallIncoming())
							.append(", (callScreen): ").append(Receiver.listener_incall)
							.append(" , (pushScreen): ").append(Receiver.listener_gcmincall).append(")");
					LogUtils.put("SIP", builder1.toString());

					// 着信画面が表示されていない着信中のみ通知する
					if( (CallUtils.isIncomingState() && !(Receiver.listener_incall != null || Receiver.listener_gcmincall != null))
					   || TransceiverUtils.isCallIncoming() ) {
						// A transceiver call that is still incoming is posted even when an
						// incoming-screen listener is set.
						LogUtils.put("SIP", "***** call 'notify()'****");
						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						String tag = ua.isForTransceiver() ? "TRANSCEIVER" : "MOTCALL";
						notificationManager.cancel(tag, notificationType.ordinal());
						notificationManager.notify(tag, notificationType.ordinal(), notification);
					}
				}
			}
			// Sources whose ordinal is lower than PHONE_APPLI_CONTACTS trigger the lookup, so the
			// order of InfoSource constants decides which caller info gets replaced.
			if (callerInfo == null
				|| callerInfo.getInfoSource().ordinal() < PhoneLookupUtils.InfoSource.PHONE_APPLI_CONTACTS.ordinal()) {
				// 電アポ連絡先を取得する
				PhoneLookupUtils.getPhoneAppliContactAsync(callerNum, new ResultListener<PhoneAppliManager.PhoneAppliContactInfo>() {
					@Override
					public void onResultsSucceded(PhoneAppliManager.PhoneAppliContactInfo contact) {
						if (contact != null && !TextUtils.isEmpty(contact.getName())) {
							CallerInfo callerInfo = new CallerInfo(contact.getNumber(), contact.getName(), contact.getLabel(), null/*uri*/, false/*isPrivTel*/, PhoneLookupUtils.InfoSource.PHONE_APPLI_CONTACTS);
							if (PushCallManager.isIncomingState(ua)) {
								PushCallManager.setCurrentCallerInfo(callerInfo);
							} else if (CallConnectionManager.getCallConn(ua) != null) {
								Connection conn = CallConnectionManager.getCallConn(ua);
								conn.setCallerInfo(callerInfo);
								// The updated connection is stored back through setCallConn.
								CallConnectionManager.setCallConn(ua, conn);
							}
							notifyIncomingCall(ua, callerNum, callerInfo, arrivalNumber, gcmExtras);
						}
					}
					@Override
					public void onResultsFail(Exception e) {
					}
				});
			}
		}
	}
	/**
	 * A null callerNum takes the first branch. The ring tones stop and the CALL notification is
	 * redrawn from the call progress, so it is removed only when that progress is IDLE.
	 */
	public static void cancelIncomingCall(UserAgent ua) {
		notifyIncomingCall(ua, null, null, null, null);
	}
	/**
	 * An empty message clears the notification. Otherwise the LED follows the missed-call setting
	 * and uses the channel's blue pattern, and vibration and sound stay off. Tapping opens the
	 * call history only when TELHISTORY is available; otherwise it opens nothing. The notification
	 * is auto-cancel.
	 */
	public static void notifyMissedCall(String message) {
		NotificationType uniqId = NotificationType.MISSED_CALL;
		if (TextUtils.isEmpty(message)) {
			NotificationHandler.cancelNotification(uniqId);
		} else {
			boolean bRed = MotSettings.Phone.isMissedCallNotificationLedOn();
			Intent intent = PackageUtils.isFunctionAvailable(PackageUtils.Function.TELHISTORY) ? DranoRelApp.getShowHistoryIntent() : null;
			NotificationHandler.showNotification(ChannelType.MISSED_CALL, uniqId, NOTIFY_ICON_CALL_MISSED,
					NOTIFY_COLOR_CALL_MISSED, GlobalParam.APP_NAME, message,
					false/*bLight*/, intent/*PendingIntent*/, bRed/*bRed*/, false/*bVib*/, false/*bSnd*/);
		}
	}
	public static void cancelMissedCall() {
		notifyMissedCall(null);
	}

	/**
	 * For MOT_RECEPTION packages it does nothing, not even cancel. Otherwise it posts an ongoing
	 * notification on the CALL channel under its own OUTONLY id, and tapping opens the settings at
	 * PhoneSettings.
	 */
	public static void notifyOutOnly(String message) {
		if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION))
			return;
		NotificationType uniqId = NotificationType.OUTONLY;
		if (TextUtils.isEmpty(message)) {
			NotificationHandler.cancelNotification(uniqId);
		} else {
			Intent preferenceIntent = DranoRelApp.getShowSettingsIntent();
			preferenceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			preferenceIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PhoneSettings.class.getName());
			NotificationHandler.showNotification(ChannelType.CALL, uniqId, NOTIFY_ICON_OUTONLY,
					NOTIFY_COLOR_OUTONLY, GlobalParam.APP_NAME,
					message, false/*bLight*/, preferenceIntent/*PendingIntent*/,
					false/*bRed*/, false/*bVib*/, false/*bSnd*/, false);
		}
	}
	public static void cancelOutOnly() {
		notifyOutOnly(null);
	}

	/**
	 * Lights the screen but sets no LED, vibration or sound flags; the notification is auto-cancel
	 * and tapping opens the notice screen.
	 */
	public static void notifyNoticeInCompanyReceived(String message) {
		NotificationType uniqId = NotificationType.NOTICE_IN_COMPANY;
		if (TextUtils.isEmpty(message)) {
			NotificationHandler.cancelNotification(uniqId);
		} else {
			Context context = DranoRelApp.getInstance();
			String title = context.getString(R.string.notification_title_notice_in_company);
			TypedArray theme = context.obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
			int iconId = theme.getResourceId(361, GlobalParam.getDialogIconId());
			theme.recycle();
			
			Intent intent = DranoRelApp.getNoticeInCompanyIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NotificationHandler.showNotification(ChannelType.NOTICE_IN_COMPANY, uniqId, iconId,
					0, title, message, true /*bLight*/,
					intent/*PendingIntent*/,
					false/*bLED*/,
					false/*bVib*/,
					false/*bSnd*/);
		}
	}
	public static void cancelNoticeInCompanyReceived() {
		notifyNoticeInCompanyReceived(null);
	}

	/**
	 * Each tag gets its own notification, and an empty message clears only that tag. During a SIP
	 * or transceiver call, or when the PSTN state is not idle, the silent channel is used and
	 * vibration and sound are forced off, while the LED still follows its setting. The
	 * notification always lights the screen and is auto-cancel.
	 */
	public static void notifyChatMsgReceived(int iconId, final String tag, String title,
			String message, Intent intent, int number) {
		NotificationType notificationType = NotificationType.CHAT;
		if (TextUtils.isEmpty(message)) {
			NotificationHandler.cancelNotification(notificationType, tag);
		} else {
			boolean isForeground = CallUtils.isOnCallState() || TransceiverUtils.isOnCall()
									|| !ReceiverJobService.isPstnState(ReceiverJobService.PstnState.IDLE);

			ChannelType channelType = isForeground ? ChannelType.CHAT_SILENCE : ChannelType.CHAT;
			boolean isShowLED = MotSettings.MotCha.isNotificationLedOn();
			boolean enableVibration = MotSettings.MotCha.isNotificationVibrateOn();
			boolean enableSound = MotSettings.MotCha.isNotificationSoundOn();
			if (isForeground) {
				enableVibration = false;
				enableSound = false;
			}
			NotificationHandler.showNotification(channelType, notificationType,
					tag,
					iconId, 0, title, message, number,
					true/*bLight*/,
					intent/*PendingIntent*/,
					isShowLED,
					enableVibration,
					enableSound,
					true/*isAutoCancel*/
			);
		}
	}
}
