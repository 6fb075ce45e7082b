package jp.dranorel;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Calendar;

import jp.brariro.utils.LanguageUtils;
import jp.dorleria.Authentication;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.dialog.PrivacyPolicyDialog;
import jp.dorleria.lazy.SetFontFace;
import jp.dorleria.localdb.DorleriaDBOpenHelper;
import jp.dorleria.management.UsersManagement;
import jp.dorleria.uitems.SlideAnimation;
import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.utils.Const;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.activity.LogoutReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.VersionInfoFragment;
import jp.dranorel.preference.ui.CallRejectSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.provider.DBOpenHelper;
import jp.dranorel.sipua.ui.FixedIncallActivity;
import jp.dranorel.sipua.ui.InCallGCMMessage;
import jp.dranorel.sipua.ui.IncallActivity;
import jp.dranorel.sipua.ui.MansionEntranceInCallActivity;
import jp.dranorel.sipua.ui.MansionInCallActivity;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.ui.SIPUri;
import jp.dranorel.smartentrance.EntranceListActivity;
import jp.alrinor.AlriNor;
import jp.garlerix.noticeincompany.NoticeInCompanyUtils;
import jp.obdafen.localdb.HotelDBOpenHelper;
import jp.raldatec.localdb.ReceptionDBOpenHelper;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.ui.activity.PortraitCaptureActivity;
import jp.renvenor.AttendanceManagementActivity;
import jp.renvenor.localdb.AttendanceDBOpenHelper;
import jp.weltenex.activity.TransceiverHomeActivity;

/**
 * The Application named in the manifest. It holds the process-wide helpers (chat users and
 * preferences, the local databases, the fonts), answers the device checks the screens run at
 * start, and builds the intents that join the parts of the app.
 */
public class DranoRelApp extends Application {
    /** Namespace of the app's own attributes in preference XML. */
    public static final String APP_NAMESPACE = "http://schemas.android.com/apk/res-auto";

    private static final String FONT_MYRIADPRO = "fonts/MyriadPro-Regular.ttf";
    private static final String FONT_MYRIADPRO_BOLD = "fonts/MyriadPro-Bold.ttf";
    private static final String PKG_GOOGLE_SERVICES = "com.google.android.gms";
    private static final String NO_TELNUM = "0000000000";

    private static DranoRelApp sInstance;
    private static Handler sHandler;
    private static Toast sCustomToast;
    private static int sPhoneType = -1;
    private static boolean sHangupStarted = false;
    private static int sStartedActivities = 0;
    private static final SparseIntArray sUnreadCnt = new SparseIntArray();

    private UsersManagement mUsersManagement;
    private ChatPreferences mChatPreferences;

    public static DranoRelApp getInstance() {
        return sInstance;
    }

    /** The manifest's receivers may be created before onCreate, and they read the instance. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sHandler = new Handler(Looper.getMainLooper());

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) { sStartedActivities++; }
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) { sStartedActivities--; }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });

        // The MyriadPro views read their face from SetFontFace.
        SetFontFace fontFace = new SetFontFace();
        fontFace.setFont(FONT_MYRIADPRO, this);
        fontFace.setFontBold(FONT_MYRIADPRO_BOLD, this);

        // Chat: preferences, the users in use, the local mirror and the server client.
        mChatPreferences = new ChatPreferences(this);
        mUsersManagement = new UsersManagement();
        DorleriaDBOpenHelper.getInstance(this);
        new CouchDB();

        GlobalParam.APP_NAME = getAppName();
        getPhoneType();
        createNotificationChannels();
        // Wi-Fi and mobile connectivity reach the engine only through these callbacks.
        NetworkMonitor.registerCallback();
        // Debug logs rotate daily: each rotation arms the next, the start arms the first.
        Receiver.sendAlarm(jp.dranorel.sipua.ui.AlarmReceiver.AlarmType.LOGROTATE, getIntervalUpTo(0, 0, 30));

        // The staff key table holds the locale's initial letters; it is rebuilt at each start.
        if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION)) {
            ReceptionDBUtils.initStaffKeyTbl();
        }
        checkVersionCode();
    }

    public static UsersManagement getUsersManagement() {
        return sInstance.mUsersManagement;
    }

    public static ChatPreferences getChatPreferences() {
        return sInstance.mChatPreferences;
    }

    public static DorleriaDBOpenHelper getMotchaDBOpenHelper() {
        return DorleriaDBOpenHelper.getInstance(sInstance);
    }

    public static ReceptionDBOpenHelper getReceptionDBOpenHelper() {
        return ReceptionDBOpenHelper.getInstance(sInstance);
    }

    public static AttendanceDBOpenHelper getAttendanceDBOpenHelper() {
        return AttendanceDBOpenHelper.getInstance(sInstance);
    }

    public static HotelDBOpenHelper getHotelDBOpenHelper() {
        return HotelDBOpenHelper.getInstance();
    }

    public static DBOpenHelper getPhoneDBOpenHelper() {
        return DBOpenHelper.getInstance(sInstance);
    }

    public static LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(sInstance);
    }

    public static Object getSystemServiceInstance(String name) {
        return sInstance.getSystemService(name);
    }

    public static Typeface getTfMyriadPro() {
        return SetFontFace.getFont();
    }

    public static Typeface getTfMyriadProBold() {
        return SetFontFace.getFontBold();
    }

    /**
     * The context the screens use: the package's UI locale applied to the given base context.
     */
    public static Context getUIContext(Context base) {
        return LanguageUtils.getLocaleContext(base);
    }

    public static Context getUIContext() {
        return getUIContext(sInstance);
    }

    public static String getUIString(int resId) {
        return getUIContext().getString(resId);
    }

    public static int getResourceId(String name, String type) {
        return sInstance.getResources().getIdentifier(name, type, sInstance.getPackageName());
    }

    public static String getAppName() {
        return sInstance.getString(R.string.app_name);
    }

    public static void showToast(final CharSequence msg, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getUIContext(), msg, duration).show();
            }
        });
    }

    public static void showToast(int resId, int duration) {
        showToast(getUIString(resId), duration);
    }

    /**
     * Only one custom toast shows at a time: a new one replaces the one still on screen.
     */
    public static void showCustomToast(final CharSequence msg, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sCustomToast != null) {
                    sCustomToast.cancel();
                }
                sCustomToast = Toast.makeText(getUIContext(), msg, duration);
                sCustomToast.show();
            }
        });
    }

    public static void showCustomToast(int resId, int duration) {
        showCustomToast(getUIString(resId), duration);
    }

    public static AlertDialog createMessageDialog(Context context, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(getAppName())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public static AlertDialog createMessageDialog(Context context, int msgId) {
        return createMessageDialog(context, context.getString(msgId));
    }

    public static void showErrorDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_dlg_title_error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showErrorDialog(Context context, int msgId) {
        showErrorDialog(context, context.getString(msgId));
    }

    public static PrivacyPolicyDialog createPrivacyPolicyDialog(Context context, int titleId, int msgId,
            int agreeTextId, int positiveTextId, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        // The upload message names the company (CustomTheme index 2) and the privacy policy.
        TypedArray ta = context.obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
        String companyName = ta.getString(2);
        ta.recycle();
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(context.getString(msgId, companyName, VersionInfoFragment.PRIVACY_POLICY_URL))
                .setAgreeText(agreeTextId)
                .setPositiveButton(positiveTextId, positiveListener)
                .setNegativeButton(android.R.string.cancel, negativeListener)
                .create();
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Push messages need Google Play services on the device.
     */
    public static boolean isAvailablePushMessage() {
        return isInstalledPackage(PKG_GOOGLE_SERVICES);
    }

    /**
     * The dialog that lets the user install or enable Google Play services. Null when the device
     * offers nothing to resolve, so the caller switches the push settings off.
     */
    public static Dialog checkGoogleServiceDialog(final Activity activity) {
        if (isAvailablePushMessage()) {
            return null;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + PKG_GOOGLE_SERVICES));
        if (!existsIntentReceiver(intent)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(getAppName())
                .setMessage(R.string.app_dlg_msg_google_service)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Fetches the push token and hands it to the push service's registration.
     */
    public static void registerPushToken() {
        if (!isAvailablePushMessage()) {
            LogUtils.put("PUSH", "registerPushToken: push messages are not available.");
            return;
        }
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        if (task.isSuccessful()) {
                            jp.dranorel.gcm.FCMMessagingService.updatePushToken(task.getResult());
                        } else {
                            LogUtils.put("PUSH", "getToken failed: " + task.getException());
                        }
                    }
                });
    }

    /**
     * The security provider update comes with Google Play services; without them the platform's
     * provider stays and there is nothing to ask the user.
     */
    public static void checkSSLSecurytProviderAsync(int requestCode, Activity activity) {
        if (!isAvailablePushMessage()) {
            LogUtils.put("SIP", "checkSSLSecurityProvider: no Google Play services, platform provider kept.");
        }
    }

    public static AlertDialog checkExactAlarmPermission(Activity activity) {
        return checkExactAlarmPermission(activity, R.string.app_dlg_msg_exact_alarm, null);
    }

    /**
     * A dialog that leads to the exact-alarm setting, or null when alarms may be exact. The
     * listener hears true when the user went to the setting and false when he closed the dialog.
     */
    public static AlertDialog checkExactAlarmPermission(final Activity activity, int msgId,
            final ResultListener<Boolean> listener) {
        if (Build.VERSION.SDK_INT < 31) {
            return null;
        }
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (am == null || am.canScheduleExactAlarms()) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(getAppName())
                .setMessage(msgId)
                .setCancelable(false)
                .setPositiveButton(R.string.app_cmd_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + activity.getPackageName()));
                        startSettings(activity, intent);
                        if (listener != null) listener.onResultsSucceded(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onResultsSucceded(false);
                    }
                })
                .create();
    }

    /**
     * A dialog that leads to the full-screen-intent setting (incoming calls over the lock
     * screen), or null when it is granted.
     */
    public static AlertDialog checkFullScreenIntentPermission(final Activity activity) {
        if (Build.VERSION.SDK_INT < 34) {
            return null;
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.canUseFullScreenIntent()) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(getAppName())
                .setMessage(R.string.app_dlg_msg_fullscreen_intent)
                .setPositiveButton(R.string.app_cmd_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                Uri.parse("package:" + activity.getPackageName()));
                        startSettings(activity, intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * A dialog that asks for "Do Not Disturb" access, which ringing in silent mode needs, or null
     * when it is granted. requestCode is the one the screen's permission requests use.
     */
    public static AlertDialog checkSilentModePolicy(final Activity activity, int requestCode) {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.isNotificationPolicyAccessGranted()) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(getAppName())
                .setMessage(R.string.app_dlg_msg_silent_mode_policy)
                .setPositiveButton(R.string.app_cmd_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSettings(activity, new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Background data restricted for this app stops registrations and pushes. An Activity gets a
     * dialog that leads to the setting; any other context only a toast.
     */
    public static AlertDialog checkBackgroundDataRestriction(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            return null;
        }
        if (!(context instanceof Activity)) {
            showCustomToast(R.string.app_dlg_msg_background_data, Toast.LENGTH_LONG);
            return null;
        }
        return new AlertDialog.Builder(context)
                .setTitle(getAppName())
                .setMessage(R.string.app_dlg_msg_background_data)
                .setPositiveButton(R.string.app_cmd_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSettings(context, new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                                Uri.parse("package:" + context.getPackageName())));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private static void startSettings(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName())));
        }
    }

    /**
     * Ring volume may be changed in silent mode only with "Do Not Disturb" access.
     */
    public static boolean isAllowedChangeVolumeInSilentMode() {
        NotificationManager nm = (NotificationManager) sInstance.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.isNotificationPolicyAccessGranted();
    }

    /**
     * Channels of the groups and types the package uses. Existing channels keep the user's
     * settings; names follow the current locale.
     */
    public static void createNotificationChannels() {
        NotificationManager nm = (NotificationManager) sInstance.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        for (NotificationHandler.ChannelGroup group : PackageUtils.getEnableChannelGroups()) {
            nm.createNotificationChannelGroup(new NotificationChannelGroup(group.getGroupId(), group.getGroupName()));
        }
        for (NotificationHandler.ChannelType type : PackageUtils.getEnableChannelTypes()) {
            NotificationChannel channel = new NotificationChannel(type.getChannelId(), type.getChannelName(),
                    type.getImportance());
            channel.setGroup(type.getGroup().getGroupId());
            channel.setDescription(type.getDescription());
            channel.setLockscreenVisibility(type.getVisibility());
            channel.setShowBadge(type.isShowBadge());
            channel.enableLights(type.enableLed());
            int[] light = type.getLightPattern();
            if (light != null && light.length > 0) {
                channel.setLightColor(light[0]);
            }
            channel.enableVibration(type.enableVibration());
            if (type.getVibratePattern() != null) {
                channel.setVibrationPattern(type.getVibratePattern());
            }
            if (type.enableSound()) {
                channel.setSound(type.getSoundUri(), new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
            } else {
                channel.setSound(null, null);
            }
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * A version change since the last start is recorded, so settings stored by an older version
     * are known to be read by this one.
     */
    public static void checkVersionCode() {
        int current = getVersionCode();
        int booted = MotSettings.getBootedVersionCode();
        if (booted != current) {
            LogUtils.put("SIP", "version code changed: " + booted + " -> " + current);
            MotSettings.setBootedVersionCode(current);
        }
    }

    /**
     * Turns the phone on or off. Turning it on starts the SIP engine, which registers the
     * accounts.
     */
    public static void setOn(boolean on) {
        MotSettings.Phone.setOn(on);
        if (on) {
            sHangupStarted = false;
            Receiver.engine();
        }
    }

    /**
     * Ends the app: the phone goes off, the engine unregisters and halts, then every screen
     * closes and the process ends.
     */
    public static void onHangup() {
        if (sHangupStarted) {
            return;
        }
        sHangupStarted = true;
        MotSettings.Phone.setOn(false);
        SipdroidEngine engine = Receiver.mSipdroidEngine;
        if (engine == null) {
            LogoutReceiver.sendFinishAppIntent();
            return;
        }
        engine.haltAsync(new ResultListener<Void>() {
            @Override
            public void onResultsSucceded(Void result) {
                Receiver.mSipdroidEngine = null;
                LogoutReceiver.sendFinishAppIntent();
            }

            @Override
            public void onResultsFail(Exception exception) {
                LogUtils.put("SIP", "halt error: " + exception);
                Receiver.mSipdroidEngine = null;
                LogoutReceiver.sendFinishAppIntent();
            }
        });
    }

    public static boolean isHangupStarted() {
        return sHangupStarted;
    }

    /**
     * Restarts the SIP engine so changed account settings take effect.
     */
    public static void restart() {
        SipdroidEngine engine = Receiver.engine();
        if (engine != null) {
            engine.restart();
        }
    }

    /**
     * True while one of the app's screens is started.
     */
    public static boolean checkInForeground() {
        return sStartedActivities > 0;
    }

    public static boolean isScreenOn() {
        PowerManager pm = (PowerManager) sInstance.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static boolean hasTouchScreenFeature() {
        return sInstance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public static boolean existsIntentReceiver(Intent intent) {
        return !sInstance.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean isInstalledPackage(String packageName) {
        try {
            sInstance.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Unread counts by type (LocalBroadcastReceiver.CHECK_UNREAD_TYPE_*: 0 chat, 1 cloud chat,
     * 2 missed calls, 3 notices in the company). Screens hear each change.
     */
    public static void setUnreadCnt(int count, int type) {
        synchronized (sUnreadCnt) {
            sUnreadCnt.put(type, count);
        }
        if (type == LocalBroadcastReceiver.CHECK_UNREAD_TYPE_NOTICE_IN_COMPANY) {
            MotSettings.NoticeInCompany.setUnreadCnt(count);
        }
        LocalBroadcastReceiver.sendUpdateUnreadMsgCount(type);
    }

    public static int getUnreadCnt(int type) {
        if (type == LocalBroadcastReceiver.CHECK_UNREAD_TYPE_NOTICE_IN_COMPANY) {
            return MotSettings.NoticeInCompany.getUnreadCnt();
        }
        synchronized (sUnreadCnt) {
            return sUnreadCnt.get(type, 0);
        }
    }

    /**
     * The screen or event name goes to analytics as a screen view.
     */
    public static void sendAnalyticsData(Context context, String name) {
        EasyTracker.getTracker(context).sendScreenView(name);
    }

    public static int getPhoneType() {
        if (sPhoneType < 0) {
            sPhoneType = GlobalParam.setPhoneType();
        }
        return sPhoneType;
    }

    /**
     * The device's own line number, or "0000000000" when it has none or may not be read.
     */
    public static String getTelNum() {
        String num = null;
        try {
            TelephonyManager tm = (TelephonyManager) sInstance.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                num = tm.getLine1Number();
            }
        } catch (SecurityException e) {
            LogUtils.put("SIP", "getTelNum: " + e);
        }
        return TextUtils.isEmpty(num) ? NO_TELNUM : num;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /**
     * "unknown" when the package info cannot be read.
     */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return (info == null || info.versionName == null) ? "unknown" : info.versionName;
    }

    /**
     * The dotted number at the head of the version name, e.g. "10.4.1" of "10.4.1 beta".
     */
    public static String getVersionNumber() {
        String name = getVersionName();
        int end = 0;
        while (end < name.length() && (Character.isDigit(name.charAt(end)) || name.charAt(end) == '.')) {
            end++;
        }
        return name.substring(0, end);
    }

    /**
     * Full-width letters, digits, signs and the ideographic space become their ASCII forms;
     * everything else is kept. Null stays null.
     */
    public static String toHalfChar(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '\uFF01' && c <= '\uFF5E') {
                c = (char) (c - 0xFEE0);
            } else if (c == '\u3000') {
                c = ' ';
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                sInstance.getResources().getDisplayMetrics());
    }

    public static int px2dp(int px) {
        return (int) (px / sInstance.getResources().getDisplayMetrics().density);
    }

    /**
     * The address of a host name, or null when it does not resolve.
     */
    public static String host2Ip(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Seconds from now to the next time the clock shows hour:min:sec (today or tomorrow).
     */
    public static int getIntervalUpTo(int hour, int min, int sec) {
        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, min);
        next.set(Calendar.SECOND, sec);
        next.set(Calendar.MILLISECOND, 0);
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        return (int) ((next.getTimeInMillis() - now.getTimeInMillis()) / 1000);
    }

    /**
     * A reader on a file, or null when it cannot be opened.
     */
    public static BufferedReader openFile(String path) {
        try {
            return new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        } catch (IOException e) {
            LogUtils.put(null, "openFile: " + e);
            return null;
        }
    }

    public static void setViewBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    public static void startSlideAnimation(SlideAnimation.Direction direction, View view) {
        startSlideAnimation(direction, view, 300);
    }

    public static void startSlideAnimation(SlideAnimation.Direction direction, View view, long duration) {
        Animation anim = SlideAnimation.getSlideAnimation(direction, view, duration);
        if (anim != null) {
            view.startAnimation(anim);
        }
    }

    private static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            sHandler.post(r);
        }
    }

    private static Intent createQrReaderIntent(Activity activity, String prompt, boolean frontCamera) {
        Class<?> captureActivity = GlobalParam.useLandscapeScreen()
                ? PortraitCaptureActivity.LandscapeCaptureActivity.class : PortraitCaptureActivity.class;
        IntentIntegrator integrator = new IntentIntegrator(activity)
                .setPrompt(prompt)
                .setCaptureActivity(captureActivity)
                .setOrientationLocked(true)
                .setBeepEnabled(false);
        if (frontCamera) {
            integrator.setCameraId(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        return integrator.createScanIntent();
    }

    public static void startQrReader(Activity activity, int requestCode, String prompt, boolean frontCamera) {
        activity.startActivityForResult(createQrReaderIntent(activity, prompt, frontCamera), requestCode);
    }

    public static void startQrReader(android.app.Fragment fragment, int requestCode, String prompt, boolean frontCamera) {
        fragment.startActivityForResult(createQrReaderIntent(fragment.getActivity(), prompt, frontCamera), requestCode);
    }

    public static void startQrReader(androidx.fragment.app.Fragment fragment, int requestCode, String prompt, boolean frontCamera) {
        fragment.startActivityForResult(createQrReaderIntent(fragment.requireActivity(), prompt, frontCamera), requestCode);
    }

    /**
     * Opens the screen on top of its task, with the screens above it closed.
     */
    public static Intent createShowActivityIntent(Class<? extends Activity> cls) {
        Intent intent = new Intent(sInstance, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent createLauncherActivityIntent() {
        return createShowActivityIntent(GlobalParam.getLauncherActivity());
    }

    public static Intent getShowSettingsIntent() {
        return new Intent(sInstance, MotSettings.class);
    }

    public static Intent getShowContactsIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(sInstance, AlriNor.class);
        intent.setType("vnd.android.cursor.dir/contact");
        return intent;
    }

    public static Intent getShowHistoryIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(sInstance, AlriNor.class);
        intent.setType("vnd.android.cursor.dir/calls");
        return intent;
    }

    /**
     * The chat start with the cloud account.
     */
    public static Intent getCloudChatIntent() {
        Intent intent = new Intent(sInstance, Authentication.class);
        intent.putExtra(Const.PUSH_ACCOUNT_TYPE, 1);
        return intent;
    }

    /**
     * Null when the package has no attendance.
     */
    public static Intent getAttendanceIntent() {
        if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.ATTENDANCE)) {
            return null;
        }
        return new Intent(sInstance, AttendanceManagementActivity.class);
    }

    public static Intent getEntranceUnlockIntent() {
        return new Intent(sInstance, EntranceListActivity.class);
    }

    /**
     * The notice list page; the settings when the notice service is not set up.
     */
    public static Intent getNoticeInCompanyIntent() {
        String uri = NoticeInCompanyUtils.getNoticeListUri();
        if (TextUtils.isEmpty(uri)) {
            return getShowSettingsIntent();
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    public static Intent getCallRejectSetttingsIntent() {
        return new Intent(sInstance, CallRejectSettings.class);
    }

    /**
     * The in-call screen of the phone: the fixed layout on landscape devices.
     */
    public static Intent getMotCallScreenIntent() {
        Class<? extends Activity> cls = GlobalParam.useLandscapeScreen()
                ? FixedIncallActivity.class : IncallActivity.class;
        Intent intent = new Intent(sInstance, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The screen of the call in progress: the transceiver home for a transceiver call while the
     * phone is idle; otherwise the in-call screen of the package (the mansion and entrance apps
     * have their own).
     */
    public static Intent getCallScreenIntent() {
        Class<? extends Activity> cls;
        if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE) && !CallConnectionManager.isTransceiverUaState(UserAgent.UA_STATE_IDLE)) {
            Intent intent = new Intent(sInstance, TransceiverHomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
        switch (PackageUtils.getPackageType()) {
            case MOT_ENTRANCE:
                cls = MansionEntranceInCallActivity.class;
                break;
            case MOT_ENTRANCE_CLIENT:
                cls = MansionInCallActivity.class;
                break;
            default:
                return getMotCallScreenIntent();
        }
        Intent intent = new Intent(sInstance, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The incoming-call screen of a push call.
     */
    public static Intent getIncomingCallScreenIntent() {
        Intent intent = new Intent(sInstance, InCallGCMMessage.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Dials from a context that is no screen: the number goes as a tel: call to SIPUri, the
     * app's own dialer for call intents.
     */
    public static void callFromDranoRel(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
        intent.setClass(sInstance, SIPUri.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sInstance.startActivity(intent);
    }
}
