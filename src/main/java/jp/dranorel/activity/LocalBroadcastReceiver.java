/*
 * Routes in-process broadcasts to a single owner object. The static send methods each build an
 * Intent with one of this class's action strings plus its extras and post it through the app's
 * LocalBroadcastManager. Each registered instance maps the action back to a callback on its owner.
 * onReceive checks which of the nested listener interfaces the owner implements and calls only
 * those, so an owner implementing none of them gets nothing. register must come before any
 * delivery and be paired with unregister, because the manager holds the receiver until then. Extra
 * keys are shared by senders and onReceive, so both sides must change together.
 */
package jp.dranorel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.dorleria.WallActivityListener;
import jp.dorleria.couchdb.model.Message;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;

public class LocalBroadcastReceiver extends BroadcastReceiver {
  /**
   * Every action string is built from this prefix, and onReceive matches on the full string, so a
   * change here must stay consistent between the send methods and the switch.
   */
  private static final String ACTION_PREFIX                 = "jp.dranorel.intent.action.";
  private static final String ACTION_END_CALL               = ACTION_PREFIX + "ENDCALL";
  private static final String ACTION_VOIP_PACKET_LOSSED     = ACTION_PREFIX + "VOIP_PACKET_LOSSED";
  private static final String ACTION_PHONE_REGSTATE_CHANGE  = ACTION_PREFIX + "REGISTER_CHANGE";
  private static final String ACTION_CALL_STATE_CHANGE      = ACTION_PREFIX + "CALL_STATE_CHANGE";
  private static final String ACTION_PX_INFO_RECEIVE        = ACTION_PREFIX + "PX_INFO_RECEIVE";
  private static final String ACTION_PARK_TBL_INITIALIZED   = ACTION_PREFIX + "PARK_TABLE_INITIALIZED";
  private static final String ACTION_SEND_CHAT_MESSAGE      = ACTION_PREFIX + "SEND_CHAT_MESSAGE";
  private static final String ACTION_CHK_UNREAD_MSGCOUNT    = ACTION_PREFIX + "CHECK_UNREAD_MESSAGE_COUNT";
  private static final String ACTION_RECEIVE_PUSH_MSG       = ACTION_PREFIX + "RECV_PUSH";
  private static final String ACTION_NOTICE_IN_COMPANY_CHECKED = ACTION_PREFIX + "NOTICE_IN_COMPANY_CHECKED";
  private static final String ACTION_CHK_ANNOUNCEMENT       = ACTION_PREFIX + "CHECK_ANNOUNCE";
  private static final String ACTION_DISPLAY_MESSAGE        = ACTION_PREFIX + "DISPLAY_MESSAGE";
  private static final String ACTION_CHANGE_SCREEN_DISPLAY  = ACTION_PREFIX + "CHANGE_SCREEN_DISPLAY";
  private static final String ACTION_NETWORK_CHANGED        = ACTION_PREFIX + "NETWORK_CHANGED";

  /**
   * Extra keys read back in onReceive. EXTRA_MESSAGE carries a chat Message object under one
   * action and dialog text under another; each case reads it with its own getter.
   */
  private static final String EXTRA_TITLE = "title";
  private static final String EXTRA_MESSAGE = "message";
  private static final String EXTRA_VOIP_PACKET_LOSS_RATE = "packetLossRate";
  private static final String EXTRA_TELNUM = "telNum";
  private static final String EXTRA_PX_USER_INFO = "pxUserInfo";
  private static final String EXTRA_PX_EXT_NAME = "pxExtensionName";
  private static final String EXTRA_PX_ARRIVED_NUM = "pxArrivedNum";
  private static final String EXTRA_RESULT = "result";
  private static final String EXTRA_CHECK_UNREAD_TYPE = "unreadType";
  /**
   * Unread categories for the unread-count broadcast. ALL is -1, and the receiver also reports it
   * when the intent has no type extra.
   */
  public static final int CHECK_UNREAD_TYPE_ALL = -1;
  public static final int CHECK_UNREAD_TYPE_CHAT_DEFAULT = 0;
  public static final int CHECK_UNREAD_TYPE_CHAT_CLOUD = 1;
  public static final int CHECK_UNREAD_TYPE_MISSED_CALL = 2;
  public static final int CHECK_UNREAD_TYPE_NOTICE_IN_COMPANY = 3;

  /**
   * Owner whose implemented listener interfaces decide which broadcasts are acted on; it is set
   * once in the constructor.
   */
  private Object mParent;

  public interface ScreenDisplayChangeListener {
    void onScreenDisplayChanged();
  }

  public interface DisplayMessageListener {
    void onMessageDialogShown(String title, String message);
  }

  public interface CallStateChangeListener {
    void onCallStateChanged();
  }

  public interface RegisterStateChangeListener {
    void onRegisterStateChanged();
  }

  public interface PxInfoListener {
    void onPxInfoReceived(String telNum, String pxUserInfo,
                          String pxExtName,
                          String pxArrivedNum);
  }

  public interface UpdateCallScreenListener {
    void onVoipPacketLossed(float packetLossRate);
  }

  public interface ParkTableActionListener {
    void onParkTblInitialized();
  }

  public interface UnreadCountChangeListener {
    void onUnreadCountChanged(int unreadType);
  }

  public interface AnnounceCheckListener {
    void onAnnounceChecked(boolean success);
  }

  public interface NoticeInCompanyListener {
    void onNoticeInCompanyChecked();
  }

  /**
   * Both callbacks come from the same broadcast. Which one runs depends on
   * NetworkMonitor.hasNetworkConnection() at delivery time, not on anything in the intent.
   */
  public interface NetworkChangeListener {
    void onNetworkConnected();
    void onNetworkDisconnected();
  }

  /**
   * Receives the whole intent rather than parsed fields, so the listener reads whatever extras the
   * sender copied in.
   */
  public interface PushMessageListener {
    void onPushMsgReceived(Intent intent);
  }

  /**
   * The owner is stored as a plain Object and no interface is checked here, so an owner that lacks
   * a listener interface has the matching broadcasts ignored without any error.
   */
  public LocalBroadcastReceiver(Object parent) {
    mParent = parent;
  }

  /**
   * Builds a fresh filter holding every action that onReceive dispatches, then registers this
   * instance with the app's local broadcast manager.
   */
  public void register() {
    IntentFilter filter = new IntentFilter(ACTION_END_CALL);
    filter.addAction(ACTION_VOIP_PACKET_LOSSED);
    filter.addAction(ACTION_PHONE_REGSTATE_CHANGE);
    filter.addAction(ACTION_CALL_STATE_CHANGE);
    filter.addAction(ACTION_PX_INFO_RECEIVE);
    filter.addAction(ACTION_PARK_TBL_INITIALIZED);
    filter.addAction(ACTION_SEND_CHAT_MESSAGE);
    filter.addAction(ACTION_CHK_UNREAD_MSGCOUNT);
    filter.addAction(ACTION_RECEIVE_PUSH_MSG);
    // The system connectivity action is added here regardless of the flag below, so connectivity
    // changes reach the network callbacks in either mode.
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(ACTION_CHK_ANNOUNCEMENT);
    filter.addAction(ACTION_DISPLAY_MESSAGE);
    filter.addAction(ACTION_CHANGE_SCREEN_DISPLAY);
    // In network-callback mode, the NETWORK_CHANGED action sent by sendNetworkChangedIntent is
    // also accepted; both actions share one case in onReceive.
    if (NetworkMonitor.USE_NETWORK_CALLBACK) {
      filter.addAction(ACTION_NETWORK_CHANGED);
    } else {
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }
    filter.addAction(ACTION_NOTICE_IN_COMPANY_CHECKED);
    LocalBroadcastManager.getInstance(DranoRelApp.getInstance()).registerReceiver(this, filter);
  }

  /**
   * Must be called on the same instance that was registered; after it, no callbacks reach the
   * owner.
   */
  public void unregister() {
    LocalBroadcastManager.getInstance(DranoRelApp.getInstance()).unregisterReceiver(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // A null action would make the string switch below throw, so intents without an action are
    // dropped before logging.
    if (TextUtils.isEmpty(action)) {
      return;
    }

    // Logs every non-empty action together with the owner, even when the owner then ignores it.
    LogUtils.put("SIP", " LocalBroadcastReceive.onReceive(): " + action + ", parent=" + mParent);

    // Each case checks the owner's type before reading any extras. An action with no case passes
    // through the switch with no effect.
    switch (action) {
      case ACTION_VOIP_PACKET_LOSSED:
        if (mParent instanceof UpdateCallScreenListener) {
          // A missing rate arrives as 0.0.
          float packetLossRate = intent.getFloatExtra(EXTRA_VOIP_PACKET_LOSS_RATE, 0f);
          ((UpdateCallScreenListener) mParent).onVoipPacketLossed(packetLossRate);
        }
        break;
      case ACTION_PX_INFO_RECEIVE:
        if (mParent instanceof PxInfoListener) {
          // The four strings are passed on as read; each is null if the sender put null.
          String telNum = intent.getStringExtra(EXTRA_TELNUM);
          String pxUserInfo = intent.getStringExtra(EXTRA_PX_USER_INFO);
          String pxExtName = intent.getStringExtra(EXTRA_PX_EXT_NAME);
          String pxArrivedNum = intent.getStringExtra(EXTRA_PX_ARRIVED_NUM);
          ((PxInfoListener) mParent).onPxInfoReceived(telNum, pxUserInfo, pxExtName, pxArrivedNum);
        }
        break;
      case ACTION_PARK_TBL_INITIALIZED:
        if (mParent instanceof ParkTableActionListener) {
          ((ParkTableActionListener) mParent).onParkTblInitialized();
        }
        break;
      case ACTION_SEND_CHAT_MESSAGE:
        if (mParent instanceof WallActivityListener) {
          // The result defaults to false and the message to null when absent. The cast relies on
          // the sender storing a Message, as sendChatMessageSentIntent does.
          boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);
          Message message = (Message) intent.getSerializableExtra(EXTRA_MESSAGE);
          ((WallActivityListener) mParent).onChatMessageSent(result, message);
        }
        break;
      // Two actions share this case. The listener is told the current connection state, so
      // repeated broadcasts with no real change repeat the same call.
      case ConnectivityManager.CONNECTIVITY_ACTION:
      case ACTION_NETWORK_CHANGED:
        if (mParent instanceof NetworkChangeListener) {
          if (NetworkMonitor.hasNetworkConnection()) {
            ((NetworkChangeListener) mParent).onNetworkConnected();
          } else {
            ((NetworkChangeListener) mParent).onNetworkDisconnected();
          }
        }
        break;
      case ACTION_RECEIVE_PUSH_MSG:
        if (mParent instanceof PushMessageListener) {
          ((PushMessageListener) mParent).onPushMsgReceived(intent);
        }
        break;

      // Ending a call and a general call-state change reach the same callback, and the listener
      // cannot tell them apart.
      case ACTION_END_CALL:
        if (mParent instanceof CallStateChangeListener) {
          ((CallStateChangeListener) mParent).onCallStateChanged();
        }
        break;

      case ACTION_CALL_STATE_CHANGE:
        if (mParent instanceof CallStateChangeListener) {
          ((CallStateChangeListener) mParent).onCallStateChanged();
        }
        break;

      case ACTION_PHONE_REGSTATE_CHANGE:
        if (mParent instanceof RegisterStateChangeListener) {
          ((RegisterStateChangeListener) mParent).onRegisterStateChanged();
        }
        break;

      case ACTION_CHK_UNREAD_MSGCOUNT:
        if (mParent instanceof UnreadCountChangeListener) {
          // Defaults to -1 (all types) because sendUpdateUnreadMsgCount omits the extra for
          // negative types. For example, sending 2 yields 2, while sending -1 stores no extra and
          // so yields -1 here.
          int unreadType = intent.getIntExtra(EXTRA_CHECK_UNREAD_TYPE, CHECK_UNREAD_TYPE_ALL);
          ((UnreadCountChangeListener) mParent).onUnreadCountChanged(unreadType);
        }
        break;

      case ACTION_CHK_ANNOUNCEMENT:
        if (mParent instanceof AnnounceCheckListener) {
          // This literal key matches EXTRA_RESULT, which sendNewAnnounceCheckedIntent writes.
          boolean success = intent.getBooleanExtra("result", false);
          ((AnnounceCheckListener) mParent).onAnnounceChecked(success);
        }
        break;
      case ACTION_DISPLAY_MESSAGE:
        if (mParent instanceof DisplayMessageListener) {
          // Title and message are passed straight through and may be null.
          String title = intent.getStringExtra(EXTRA_TITLE);
          String message = intent.getStringExtra(EXTRA_MESSAGE);
          ((DisplayMessageListener) mParent).onMessageDialogShown(title, message);
        }
        break;
      case ACTION_NOTICE_IN_COMPANY_CHECKED:
        if (mParent instanceof NoticeInCompanyListener) {
          ((NoticeInCompanyListener) mParent).onNoticeInCompanyChecked();
        }
        break;
      case ACTION_CHANGE_SCREEN_DISPLAY:
        if (mParent instanceof ScreenDisplayChangeListener) {
          ((ScreenDisplayChangeListener) mParent).onScreenDisplayChanged();
        }
        break;
    }
  }

  /**
   * The static senders need no registered instance. The broadcast reaches every registered
   * receiver whose owner implements the matching listener.
   */
  public static void sendEndCallIntent() {
    Intent intent = new Intent(ACTION_END_CALL);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }

  public static void sendVoipPacketLossedIntent(float packetLossRate) {
    Intent intent = new Intent(ACTION_VOIP_PACKET_LOSSED);
    intent.putExtra(EXTRA_VOIP_PACKET_LOSS_RATE, packetLossRate);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }

  public static void sendRegisterChangeIntent() {
    Intent intent = new Intent(ACTION_PHONE_REGSTATE_CHANGE);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }

  public static void sendCallStateChangeIntent() {
    Intent intent = new Intent(ACTION_CALL_STATE_CHANGE);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }

  public static void sendPXInfoReceivedIntent(String telNum, String userInfo, String pxExtName, String pxArrivedNum) {
    Intent intent = new Intent(ACTION_PX_INFO_RECEIVE);
    intent.putExtra(EXTRA_TELNUM, telNum);
    intent.putExtra(EXTRA_PX_USER_INFO, userInfo);
    intent.putExtra(EXTRA_PX_EXT_NAME, pxExtName);
    intent.putExtra(EXTRA_PX_ARRIVED_NUM, pxArrivedNum);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }

  public static void sendParkTblInitializeIntent() {
    Intent intent = new Intent(ACTION_PARK_TBL_INITIALIZED);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }

  public static void sendChatMessageReceivedIntent(Bundle extras) {
    // replaceExtras copies the given bundle into the intent, so the push listener sees the
    // caller's extras under the RECV_PUSH action.
    Intent intent = new Intent(ACTION_RECEIVE_PUSH_MSG).replaceExtras(extras);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }

  public static void sendChatMessageSentIntent(boolean result, Message message) {
    Intent intent = new Intent(ACTION_SEND_CHAT_MESSAGE);
    intent.putExtra(EXTRA_RESULT, result);
    // The Message goes in as a serializable extra, which onReceive reads back with
    // getSerializableExtra and casts.
    intent.putExtra(EXTRA_MESSAGE, message);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }

  public static void sendUpdateUnreadMsgCount(int unreadType) {
    Intent intent = new Intent(ACTION_CHK_UNREAD_MSGCOUNT);
    // Only non-negative types are stored. sendUpdateUnreadMsgCount(-1), or any other negative
    // value, leaves the extra out, and the receiver then reports CHECK_UNREAD_TYPE_ALL.
    if (unreadType >= 0) {
      intent.putExtra(EXTRA_CHECK_UNREAD_TYPE, unreadType);
    }
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }

  public static void sendNewAnnounceCheckedIntent(boolean result) {
    Intent intent = new Intent(ACTION_CHK_ANNOUNCEMENT);
    intent.putExtra(EXTRA_RESULT, result);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }

  public static void sendNoticeInCompanyCheckedIntent() {
    Intent intent = new Intent(ACTION_NOTICE_IN_COMPANY_CHECKED);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }


  public static void sendDisplayMessageIntent(String title, String message) {
    Intent intent = new Intent(ACTION_DISPLAY_MESSAGE);
    intent.putExtra(EXTRA_TITLE, title);
    intent.putExtra(EXTRA_MESSAGE, message);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }

  public static void sendChangeScreenDisplayIntent() {
    Intent intent = new Intent(ACTION_CHANGE_SCREEN_DISPLAY);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }

  public static void sendNetworkChangedIntent() {
    // No state is attached, because onReceive queries the connection itself when this arrives.
    Intent intent = new Intent(ACTION_NETWORK_CHANGED);
    DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);
  }
}
