/*
 * Closes every registered activity on an app-finish request and then ends the process. Each
 * instance listens for one local action and, when it arrives, finishes its owner if the owner is
 * an Activity that is not already finishing. Two static fields shared by all instances track how
 * many receivers are registered and whether a finish was requested, and unregister ends the
 * process once both allow it.
 */
package jp.dranorel.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.dranorel.DranoRelApp;

public class LogoutReceiver extends BroadcastReceiver {
  public static final String ACTION_FINISH_APP              = "jp.dranorel.intent.action.FINISH_ALL_ACTIVITIES";

  /**
   * Incremented by register and decremented by unregister, so the calls must pair or the exit
   * check fires early or never.
   */
  private static int sActiveInstanceCount = 0;
  private static boolean sCalledFlg = false;

  private Object mParent;

  public interface FinishAppListener {
    void onAppFinished();
  }

  public LogoutReceiver(Object parent) {
    mParent = parent;
  }

  public void register() {
    IntentFilter filter = new IntentFilter(ACTION_FINISH_APP);
    LocalBroadcastManager.getInstance(DranoRelApp.getInstance()).registerReceiver(this, filter);
    sActiveInstanceCount++;
  }

  public void unregister() {
    LocalBroadcastManager.getInstance(DranoRelApp.getInstance()).unregisterReceiver(this);
    sActiveInstanceCount--;

    // アプリ終了要求後、最後のレシーバーが解除されたらプロセスを終了する
    if (sCalledFlg && sActiveInstanceCount <= 0) {
      System.exit(-1);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (!ACTION_FINISH_APP.equals(action)) {
      return;
    }

    if (mParent instanceof Activity) {
      Activity parent = ((Activity) mParent);
      if (!parent.isFinishing()) {
        parent.finish();
      }
    }
  }

  public static void sendFinishAppIntent() {
    // Set before sending, so that the unregister calls triggered by the finishing activities see
    // it.
    sCalledFlg = true;
    Intent intent = new Intent(ACTION_FINISH_APP);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }
}
