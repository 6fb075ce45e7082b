/*
 * Receives the action-mode-change alarm and passes it on to listeners inside the app. An instance
 * with no parent, such as one created for the alarm's explicit intent, rebroadcasts the intent
 * through the app's LocalBroadcastManager and schedules the next alarm. Instances built with a
 * parent are registered locally with register() and call the parent's onPreferredActionModeChanged
 * when it implements the nested listener interface. Call unregister() to remove them.
 */
package jp.raldatec.management;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;

public class ReceptionBroadcastReceiver extends BroadcastReceiver {

    final private static String ACTION_PREFIX                         = "jp.raldatec.intent.action.";
    private static final String ACTION_AT_CHANGE_PREFERRED_ACTION_MODE = ACTION_PREFIX + "AT_CHANGE_PREFERRED_ACTION_MODE";

    /**
     * mParent decides the role in onReceive: null means relay and reschedule, a listener means
     * deliver the callback, and any other object gets nothing.
     */
    private Object mParent;

    public ReceptionBroadcastReceiver() {
        mParent = null;
    }

    public ReceptionBroadcastReceiver (Object parent) {
        mParent = parent;
    }

    /**
     * ブロードキャストレシーバーの登録.
     */
    public void register() {
        // Registration is local to this app's process and covers only the action-mode change
        // action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_AT_CHANGE_PREFERRED_ACTION_MODE);
        LocalBroadcastManager.getInstance(DranoRelApp.getInstance()).registerReceiver(this, filter);
    }
    /**
     * ブロードキャストレシーバーの登録を解除.
     */
    public void unregister() {
        LocalBroadcastManager.getInstance(DranoRelApp.getInstance()).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // A null or empty action is ignored.
        if (TextUtils.isEmpty(action)) return;

        LogUtils.put(null, " ReceptionLocalBroadcastReceive.onReceive(): " + action + ", parent=" + mParent);

        switch (action) {
            default:
                break;
            case ACTION_AT_CHANGE_PREFERRED_ACTION_MODE:
                if (mParent == null) {
                    // アラームなどから直接呼び出された場合はLocalBroadcastを送る。
                    // （Parentが設定されているレシーバーで受け取らせる）
                    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
                    // Rescheduling here keeps the chain going, because the alarm set by
                    // ReceptionAlarmUtils fires only once.
                    ReceptionAlarmUtils.setChangeActionModeTimer();
                } else if (mParent instanceof AT_OnChangePreferredActionModeListener) {
                    ((AT_OnChangePreferredActionModeListener) mParent).onPreferredActionModeChanged();
                }
                break;
        }
    }

    /**
     * Builds the explicit intent that the alarm's PendingIntent carries; its action is what both
     * this receiver's switch and the filter in register() match on.
     */
    public static Intent getATChangePreferredActionModeIntent() {
        Intent intent = new Intent(DranoRelApp.getInstance(), ReceptionBroadcastReceiver.class);
        intent.setAction(ACTION_AT_CHANGE_PREFERRED_ACTION_MODE);
        return intent;
    }

    public interface AT_OnChangePreferredActionModeListener {
        void onPreferredActionModeChanged();
    }
}
