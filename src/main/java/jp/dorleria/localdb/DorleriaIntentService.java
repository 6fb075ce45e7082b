/*
 * Fetches emoticons and group categories from CouchDB and stores them locally through
 * DorleriaDBUtils in the background. sendGetEmoticonAndGroupCategoryIntent queues two intents for
 * an account type, at most once every six hours unless reload is set. onHandleIntent then runs
 * each intent on the service's worker thread while holding a partial wake lock and, from Android
 * 8.0, a foreground notification. Both are released in a finally block whatever the outcome.
 */
package jp.dorleria.localdb;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.model.EmoticonGroup;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.management.NotificationHandler;

public class DorleriaIntentService extends IntentService {

    private static final String ACTION_PREFIX = "jp.dorleria.intent.action.";

    private static final String ACTION_GET_EMOTICONS = ACTION_PREFIX + "getEmoticons";

    private static final String ACTION_GET_GROUP_CATEGORIES =
            ACTION_PREFIX + "getGroupCategories";

    private static final String EXTRA_ACCTYPE = "accType";

    private PowerManager.WakeLock mWakeLock;

    public DorleriaIntentService() {
        super("DorleriaIntentService");
        PowerManager pm = (PowerManager) DranoRelApp.
                getSystemServiceInstance(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                GlobalParam.APP_NAME + ":" + getClass().getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // SDK 26以上は一定時間内に startForeground を実行しないとシステムによって強制終了される
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    this, NotificationHandler.ChannelType.SERVICE.getChannelId());
            builder.setSmallIcon(R.drawable.icon_service_progress);
            final int id = NotificationHandler.NotificationType.SERVICE.ordinal();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // ForegroundServiceTypeの指定が必要 -> FOREGROUND_SERVICE_TYPE_SHORT_SERVICE を指定
                startForeground(id, builder.build()
                        , ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(id, builder.build());
            }
        }
        try {
            if (mWakeLock != null) {
                mWakeLock.acquire();
            }
            final String action = intent.getAction();
            // An intent without the extra falls back to the currently active account type.
            final int accType = intent.getIntExtra(EXTRA_ACCTYPE
                    , DranoRelApp.getChatPreferences().getActiveAccountType());
            if (ACTION_GET_EMOTICONS.equals(action)) {
                try {
                    // Groups are saved before their emoticons; an exception in any fetch or save
                    // is printed and ends the loop, leaving later groups unsaved.
                    List<EmoticonGroup> groups = CouchDB.findAllEmoticonGroups(accType);
                    DorleriaDBUtils.saveEmoticonGroups(accType, groups);
                    for (EmoticonGroup group : groups) {
                        DorleriaDBUtils.saveEmoticons(accType, group, CouchDB.getGroupEmoticons(accType, group));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (ACTION_GET_GROUP_CATEGORIES.equals(action)) {
                try {
                    DorleriaDBUtils.saveGroupCategoryList(
                            accType, CouchDB.getGroupCategories(accType));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            // isHeld guards the release, since releasing a lock that is not held throws.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    @Override
    public void onTimeout(int startId) {
        LogUtils.put(null, "--------------- " + getClass().getSimpleName()
                + "[" + hashCode() + "] startId=" + startId);
        stopSelf();
    }

    /**
     * Indexed directly by accType, so only 0 and 1 are valid; it starts at zero, so the first call
     * for each account always sends.
     */
    private static long[] sLastCheckTime = new long[2];
    private static final long CHECK_INTERVAL = 1000 * 60 * 60 * 6; // 6 hours
    /**
     * Nothing is sent without a network connection or a stored user token. Without reload, a call
     * is dropped while last + CHECK_INTERVAL >= now: with last at 1,000 ms, a call at 21,601,000
     * ms is skipped and one at 21,601,001 ms is sent.
     */
    public static void sendGetEmoticonAndGroupCategoryIntent(int accType, boolean reload) {
        if (NetworkMonitor.hasNetworkConnection()
                && !TextUtils.isEmpty(DranoRelApp.getChatPreferences().getUserToken(accType))) {
            long current = System.currentTimeMillis();
            if (!reload) {
                if ((sLastCheckTime[accType] + CHECK_INTERVAL) >= current) {
                    return ;
                }
            }
            // The time is recorded before starting the service, so a failed fetch still holds off
            // retries for the full interval.
            sLastCheckTime[accType] = current;
            Context context = DranoRelApp.getInstance();
            Intent intent = new Intent(context, DorleriaIntentService.class);
            // Categories are queued before emoticons, and the service handles its intents one at a
            // time in arrival order.
            intent.setAction(ACTION_GET_GROUP_CATEGORIES);
            intent.putExtra(EXTRA_ACCTYPE, accType);
            ContextCompat.startForegroundService(context, intent);
            intent = new Intent(context, DorleriaIntentService.class);
            intent.setAction(ACTION_GET_EMOTICONS);
            intent.putExtra(EXTRA_ACCTYPE, accType);
            ContextCompat.startForegroundService(context, intent);
        }
    }
}
