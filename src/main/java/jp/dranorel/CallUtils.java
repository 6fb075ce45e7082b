/*
 * Static helpers that sit between the UI and the SIP engine. They end or place calls through the
 * phone's own telephony stack, and wait on a background task for the engine to start and
 * optionally re-register. They validate a destination and hand it to MotCallDialog through an
 * activity-for-result intent, and they wrap answer, reject, cancel, hold, park, transfer, line-key
 * and media controls on a UserAgent. Most call controls first fetch the engine from Receiver,
 * return false or do nothing when it is null, and clear the active key before acting on the UA.
 * Shared call state lives in CallConnectionManager and PushCallManager; the class itself keeps
 * only the headset tap listener.
 */
package jp.dranorel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.internal.telephony.ITelephony;
import com.rennotia.blueparrottsdk.IBPHeadsetListener;

import java.io.IOException;
import java.lang.reflect.Method;

import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.alrinor.Utility;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.interpret.AttentionDialogActivity;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.media.RtpStreamReceiver;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.RegisterAgent;
import jp.dranorel.sipua.RegisterAgentAdapter;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.phone.Call;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.dranorel.sipua.ui.CallerNew;
import jp.dranorel.sipua.ui.MotCallDialog;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.ui.SIPUri;
import jp.dranorel.sipua.ui.SIPUriNew;
import jp.weltenex.JabraBPManager;

import org.json.JSONException;
import org.dratevan.sip.address.NameAddress;

public class CallUtils {

  /**
   * 携帯の電話機能の通話を終了する
   */
  public static void pstnCallEnd() {
    // On P and later with ANSWER_PHONE_CALLS granted, the call is ended through TelecomManager and
    // the method returns. On O through O_MR1 it returns without ending anything. Below O, or on P
    // and later without the permission, control falls through to the reflective path below.
    Context context = DranoRelApp.getInstance();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (ContextCompat.checkSelfPermission(DranoRelApp.getInstance(),
          Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm != null) {
          tm.endCall();
        }
        return;
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return;
    }
    // 権限が無い場合などはリフレクションでITelephonyを取得して切断する
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    ITelephony iTelephony = null;
    try {
      // Looks up the runtime class of the TelephonyManager instance and calls its hidden
      // getITelephony through reflection. Any failure is only logged and leaves iTelephony null,
      // so the end-call step is skipped.
      Class<?> cTel = Class.forName(tm.getClass().getName());
      Method stubMethod = cTel.getDeclaredMethod("getITelephony");
      stubMethod.setAccessible(true);
      iTelephony = (ITelephony) stubMethod.invoke(tm);
    } catch (Exception e) {
      LogUtils.put("SIP", " pstnCallEnd(): get ITelephony failed: " + e);
    }
    if (iTelephony != null) {
      try {
        // endCall is also invoked reflectively by name, so a missing or failing method is logged
        // rather than thrown to the caller.
        iTelephony.getClass().getMethod("endCall").invoke(iTelephony);
      } catch (Exception e) {
        LogUtils.put("SIP", "============= pstnCallEnd(): endCall() failed: " + e);
      }
    }
  }

  /**
   * 携帯の電話機能をつかって発信する.
   */
  public static void forcePSTNCall(String number) {
    // The number is recorded with the current time before any launch attempt, so it is stored even
    // when the permission check below returns early.
    CallerNew.savePstnCalledStat(number, System.currentTimeMillis(), true);
    // Uri.decode turns percent-escapes back into characters before the tel URI is built, so an
    // already-escaped number such as one containing %23 is not escaped twice.
    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", Uri.decode(number), null));
    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // TelecomServerのUserCallActivityを使う(API23以上)
    Context ctx = DranoRelApp.getInstance();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // From M onward CALL_PHONE is a runtime permission. Without it a toast is shown and no call
      // is attempted at all.
      if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) !=
          PackageManager.PERMISSION_GRANTED) {
        DranoRelApp.showCustomToast(R.string.permission_rationale_outgoing_call, Toast.LENGTH_LONG);
        return;
      }
      // Launch targets are tried in order: the telecom server's UserCallActivity (M and later),
      // its CallActivity (LOLLIPOP and later), then the phone app's OutgoingCallBroadcaster. Each
      // attempt returns on success and falls through on ActivityNotFoundException.
      callIntent.setClassName("com.android.server.telecom",
          "com.android.server.telecom.components.UserCallActivity");
      try {
        ctx.startActivity(callIntent);
        return;
      } catch (ActivityNotFoundException ignore) {// 対応していない機種の場合は下記で処理
      }
    }
    // TelecomServerのCallActivityを 携帯電話アプリとしてつかう(API21以上の場合)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      callIntent.setClassName("com.android.server.telecom", "com.android.server.telecom.CallActivity");
      try {
        ctx.startActivity(callIntent);
        return;
      } catch (ActivityNotFoundException ignore) {// 対応していない機種の場合は下記で処理
      }
    }
    // com.android.phoneのOutgoingCallBroadcasterを使う
    callIntent.setClassName("com.android.phone", "com.android.phone.OutgoingCallBroadcaster");
    try {
      ctx.startActivity(callIntent);
    } catch (ActivityNotFoundException e1) {
      // どれも無い場合はクラス指定なしで発信する
      callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", Uri.decode(number), null));
      callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(callIntent);
    }
  }

  /**
   * SIPエンジン/REGISTERのトリガー状態を待つ
   */
  public static void waitForReadyEngineAsync(ResultListener<Boolean> listener, Context context) {
    // Delegates with waitRegister true, so the wait also covers a REGISTER attempt.
    waitForReadyEngineAsync(listener, context, true);
  }

  /**
   * Holds a partial wake lock for the whole wait. If the engine is already started, the listener
   * gets true at once on the calling thread. Otherwise a MotAsyncTask polls the engine, optionally
   * waits for a REGISTER, releases the lock and returns the final started flag as its result.
   */
  public static void waitForReadyEngineAsync(ResultListener<Boolean> listener, Context context, boolean waitRegister) {
    final PowerManager.WakeLock wakeLock;
    PowerManager pm = (PowerManager) DranoRelApp.getInstance().getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GlobalParam.APP_NAME + ":waitForReadyEngine");
    // The lock is acquired without a timeout, so each path below releases it itself: the
    // already-started branch does so directly, and the task does so after its waits.
    if (wakeLock != null) {
      wakeLock.acquire();
    }
    boolean engineStarted = Receiver.engine().isEngineStarted();
    LogUtils.put("SIP", "****** waitForReadyEngine: started? " + engineStarted + "(wait REG? " + waitRegister + ")");
    if (!engineStarted) {
      new MotAsyncTask<>(new Command<Boolean>() {
        @Override
        public Boolean execute() throws JSONException, IOException {
          Thread t;// REGISTER待ち用スレッド
          // STUNを使うときは待ち時間を延長（20ms x 200 = 4秒、通常は1秒）
          int count = MotSettings.Phone.isUseStun() ? 200 : 50;
          // Polls every 20 ms and stops at the first check that sees the engine started. If the
          // engine never starts, the loop simply runs out and execution still continues to the
          // REGISTER wait.
          for (int i = 0; i < count; i++) {
            try {
              Thread.sleep(20);
            } catch (Exception ignore) {
            }
            boolean engineStarted1 = Receiver.engine().isEngineStarted();
            LogUtils.put("SIP", "........ waitingEngine(#" + (i + 1) + ").. flg=" + engineStarted1);
            if (engineStarted1) {
              break;// SIPエンジン復旧した
            }
          }
          if (waitRegister) {// 内線REGISTER待ち
            // REGISTER成功で中断されるまで最大3秒待つ
            t = new Thread() {
              @Override
              public void run() {
                try {
                  Thread.sleep(3000);// 3秒待ち
                } catch (Exception ignore) {
                }
              }
            };
            // On success the adapter removes itself and interrupts the sleeper so the wait ends at
            // once. On failure it only removes itself, so a registration failure ends the wait
            // early only if sipListener also interrupts.
            RegisterAgentAdapter listener = new RegisterAgentAdapter() {
              @Override
              public void onUaRegistrationSuccess(RegisterAgent ua, NameAddress target, NameAddress contact_url, String result) {
                ua.removeListener(this);
                t.interrupt();
              }

              @Override
              public void onUaRegistrationFailure(RegisterAgent ua, NameAddress target, NameAddress contact_url, int errorCode) {
                ua.removeListener(this);
              }
            };
            // Interrupts the wait when registerAsync reports a failed result. A successful result
            // does nothing here; early wake-up on success comes from the registration adapter.
            ResultListener<Boolean> sipListener = new ResultListener<Boolean>() {
              @Override
              public void onResultsSucceded(Boolean results) {
              }

              @Override
              public void onResultsFail(Exception keyException) {
                t.interrupt();
              }
            };
            // Requests a REGISTER, passing the adapter for registration events and sipListener for
            // the request's own result.
            Receiver.engine().registerAsync(false, listener, sipListener);
            LogUtils.put("SIP", "........ waiting REGISTER(3 sec): engine started? " + Receiver.engine().isEngineStarted());
            try {
              t.start();
              t.join();
            } catch (Exception e) {
              LogUtils.put("SIP", "waitForEngine(REGISTER) error: " + e);
            }
          } // REGISTER待ち区間の終了
          // Releases the wake lock only after all waiting is over; isHeld guards against releasing
          // a lock that is no longer held.
          if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
          }
          // The task's result is the engine state after the waits, not whether the REGISTER
          // succeeded.
          boolean engineStarted2 = Receiver.engine().isEngineStarted();
          LogUtils.put("SIP", "****** waitForReadyEngine() return: " + engineStarted2);
          return engineStarted2;
        }
      }, listener, context, true).execute();
    } else {
      // With the engine already running no wait is needed, so the listener is called synchronously
      // and the lock is released immediately.
      if (listener != null) {
        listener.onResultsSucceded(true);
      }
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
  }

  /**
   * Returns -1 when the number is usable, otherwise a string resource id for the error. The length
   * counted is the raw number plus any dial prefix configured for it. For example, a 29-character
   * raw number with a 3-character prefix gives 32 and fails, while the same number with no prefix
   * passes.
   */
  private static int isValidPhoneNumber(String number) {
    int res = -1;//-1=正常、それ以外はエラー表示するString IDを格納
    if (TextUtils.isEmpty(number)) {
      res = R.string.empty;
    } else {
      int count = Utility.getRawNumber(number).length();
      String prefix = MotSettings.Phone.getDialPrefixFor(number);
      if (prefix != null) {
        count += prefix.length();
      }
      // A non-empty input whose raw form is empty and which has no prefix counts as 0 and is
      // rejected as well.
      if (count > 31 || count <= 0) {// 32文字以上はエラーとする
        res = R.string.empty;
      }
    }
    return res;
  }

  /**
   * Returns whether the destination was accepted, paired with the error dialog shown otherwise, so
   * the caller can keep or dismiss it.
   */
  public static Pair<Boolean, AlertDialog> motCall(Activity activity, String number, EditText editText) {
    if (editText != null) {// 履歴の直接発信の場合はエディタを置き換えて同じ処理
      editText.setText(number);
    }
    boolean isSuccess = false;
    AlertDialog startUacDialog = null;
    // 発信先をチェックする
    Integer stringId = Receiver.isMotCallAccountRegistered() ? CallUtils.checkNumToMotCall(activity, number) : R.string.noaccount;
    // A positive value is an error string id; 0 means the call screen was already started.
    if (stringId > 0) {
      // The dialog's title and icon are read from the CustomTheme styleable at fixed indexes. The
      // TypedArray is recycled only after the dialog has been built and shown.
      TypedArray a = activity.obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);
      startUacDialog = new AlertDialog.Builder(activity)
          .setMessage(stringId)
          .setTitle(a.getString(2))
          .setIcon(a.getDrawable(216))
          .setCancelable(true)
          .show();
      a.recycle();
    } else {
      // The input field is cleared only after a successful hand-off, and only when the setting
      // asks for it.
      if (MotSettings.Phone.isEraseCallNumAfterCall()) {
        if (editText != null) {
          editText.setText(null);
        }
      }
      isSuccess = true;
    }
    return new Pair<>(isSuccess, startUacDialog);
  }

  /**
   * 発信画面(MotCallDialog)に転送する
   *
   * @return >0時は発信できない理由を表す文字列ID.
   */
  public static int checkNumToMotCall(Activity activity, String callDestination) {
    // Same as the three-argument form with no caller number.
    return checkNumToMotCall(activity, callDestination, null);
  }

  /**
   * 発信画面(MotCallDialog)に転送する
   *
   * @return >0時は発信できない理由を表す文字列ID.
   */
  public static int checkNumToMotCall(Activity activity, String callDestination, String callerNum) {
    int count = isValidPhoneNumber(callDestination);
    // -1 means valid, so only a positive resource id stops the call here.
    if (count > 0) {
      return count;
    }
    // The PSTN retry flag is set only when the launching activity is SIPUri or SIPUriNew and
    // outgoing mobile-app calls are configured as SIP.
    boolean retryFromPstn = (activity instanceof SIPUri || activity instanceof SIPUriNew) &&
        (MotSettings.Phone.getOutgoingFromMobileApp() == MotSettings.Phone.OutgoingMobileType.SIP);
    // MotCallDialog reads these keys. Action is passed as the enum's ordinal, so reordering
    // MotCallDialog.Action would change what the dialog receives.
    Bundle bundle = new Bundle();
    bundle.putInt("action", MotCallDialog.Action.DEFAULT.ordinal());
    bundle.putString("callTo", callDestination);
    bundle.putString("callerNum", callerNum);
    bundle.putBoolean("retryFromPstn", retryFromPstn);
    // 発信中画面をDialogで表示＋core呼び出し
    sendCallIntent(activity, bundle);
    return 0;
  }

  // 直接発信時に使う。
  public static int callTo(Activity activity, String callDestination, String callerNumber, int accountId) {
    // Uses the same validation as checkNumToMotCall, but marks the request DIRECT_CALL and passes
    // the account index to use instead of the PSTN retry flag.
    int count = isValidPhoneNumber(callDestination);
    if (count > 0) {
      return count;
    }
    Bundle bundle = new Bundle();
    bundle.putInt("action", MotCallDialog.Action.DIRECT_CALL.ordinal());
    bundle.putString("callTo", callDestination);
    bundle.putString("callerNum", callerNumber);
    bundle.putInt("makeCallAccountIndex", accountId);
    sendCallIntent(activity, bundle);
    return 0;
  }

  private static void sendCallIntent(Activity activity, Bundle bundle) {
    // Starts MotCallDialog for a result with request code 101; the outcome comes back through the
    // activity's onActivityResult.
    Intent intent = new Intent(activity, MotCallDialog.class);
    intent.putExtras(bundle);
    activity.startActivityForResult(intent, 101);
  }

  public static boolean needToFinish(Activity activity) {
    // True only for an activity that is not already finishing and is a SIPUri, SIPUriNew or
    // AttentionDialogActivity.
    return !activity.isFinishing() && (activity instanceof SIPUri || activity instanceof SIPUriNew || activity instanceof AttentionDialogActivity);
  }

  public static boolean isOnCallState() {
    // A call counts as in progress when the MotCall UA is in any state but idle, or when
    // PushCallManager reports an incoming call even though the UA is idle.
    return !CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE) || PushCallManager.isMotCallIncomingState();
  }

  public static boolean isIncomingState() {
    // Only the SIP incoming state, or a push incoming state while the UA is idle, returns true.
    // Every other UA state, such as outgoing or in call, returns false.
    boolean incoming = false;
    switch (CallConnectionManager.getMotCallUaState()) {
      case UserAgent.UA_STATE_INCOMING_CALL:// 着信中
        incoming = true;
        break;
      case UserAgent.UA_STATE_IDLE:// アイドル時はPUSH着信を確認
        incoming = PushCallManager.isMotCallIncomingState();
        break;
    }
    return incoming;
  }

  // 切断操作.
  public static boolean hangupCall(UserAgent ua) {
    // Ends a call according to the UA's state. Idle succeeds without action; an incoming call
    // stops the ring tone and is rejected. Any other state stops the ring and warning tones, marks
    // the tracked call disconnected when one exists, and cancels the UA.
    SipdroidEngine eng = Receiver.engine();
    if (eng == null) {
      return false;
    }
    boolean result;
    // ua must not be null, because its state is read here without a null check.
    switch (ua.getState()) {
      case UserAgent.UA_STATE_IDLE:
        // アイドル時は何もしない
        result = true;
        break;
      case UserAgent.UA_STATE_INCOMING_CALL:
        CallControlService.sendStopRingToneIntent();
        result = rejectCall(ua);
        break;
      default:
        if (CallConnectionManager.getMotCall() != null) {
          CallControlService.sendStopRingToneIntent();
          CallControlService.sendStopWarningToneIntent();
          CallConnectionManager.setMotCallState(Call.State.DISCONNECTED, -1);
        }
        result = cancelCall(ua);
        break;
    }
    return result;
  }

  // ユーザの入力に基づき、アクティブな通話にDTMF信号を渡す
  public static void sendDtmf(UserAgent ua, char number) {
    ua.sendDtmf(number);
  }

  public static void answerCallAsync(final UserAgent ua, ResultListener<Boolean> listener) {
    // Wraps answerCall in a MotAsyncTask with the application context and passes its boolean to
    // the listener.
    new MotAsyncTask<>(new Command<Boolean>() {
      @Override
      public Boolean execute() throws JSONException, IOException {
        return answerCall(ua);
      }
    }, listener, DranoRelApp.getInstance(), false).execute();
  }

  // 着信に対する応答（Answer)
  private static boolean answerCall(UserAgent ua) {
    SipdroidEngine engine = Receiver.engine();
    if (engine == null) {
      return false;
    }
    // A given UA becomes the last-used one. With null, the last-used UA is answered instead, so a
    // null argument relies on one having been recorded earlier.
    if (ua != null) {
      CallConnectionManager.setLastUseUa(ua);
    } else {
      ua = CallConnectionManager.getLastUseUa();// 指定が無い場合は最後に使ったUA
    }
    // Clears the active key, turns the lock off, checks line keys and stops ringing, all before
    // the UA accepts.
    engine.setActiveKey(null);
    Receiver.lockOff();
    engine.chkLineKey();
    CallControlService.sendStopRingToneIntent();//鳴動を止める
    boolean stat;
    // Video or voice accept is chosen from the call type stored on Receiver.
    if (Receiver.isCallType(Receiver.CallType.VIDEO)) {
      stat = ua.video_accept();
    } else {
      stat = ua.voice_accept();
    }
    // Only an accepted call with a tracked Call record moves to ACTIVE. It is stamped with
    // elapsedRealtime, so the start time is unaffected by wall-clock changes.
    if (stat) {
      Call call = CallConnectionManager.getCall(ua);
      // 応答したら状態を着信から通話中に変更
      if (call != null) {
        CallConnectionManager.setCallState(ua, Call.State.ACTIVE, SystemClock.elapsedRealtime());
      }
    }
    return stat;
  }

  public static void hangupCallAsync(final UserAgent ua, ResultListener listener) {
    // Runs rejectCall, not hangupCall, so only the UA's hangup is requested, without hangupCall's
    // state-based tone and call-state handling.
    new MotAsyncTask<Boolean>(new Command<Boolean>() {
      @Override
      public Boolean execute() throws JSONException, IOException {
        return rejectCall(ua);
      }
    }, listener, DranoRelApp.getInstance(), false).execute();
  }

  /**
   * 着信の拒否。
   */
  public static boolean rejectCall(UserAgent ua) {
    SipdroidEngine engine = Receiver.engine();
    if (engine == null) {
      return false;
    }
    // The account type is read only for the log, and is NULL when either the UA or its profile is
    // missing.
    UserAgentProfile profile = (ua != null) ? ua.getUaProfile() : null;
    String accountType = (profile == null) ? "NULL" : String.valueOf(profile.getAccountType());
    LogUtils.put("SIP", "rejectCall from UA: " + accountType);
    // The active key is cleared even when ua is null; in that case false is returned without any
    // hangup.
    engine.setActiveKey(null);
    if (ua != null) {
      ua.hangup();// 拒否
      return true;
    }
    return false;
  }

  //// SipdroidEngine関係の代行メソッド //////////////////

  public static void cancelCallAsync(final UserAgent ua, ResultListener<Void> listener) {
    // The boolean from cancelCall is dropped, so the listener always receives a null result.
    new MotAsyncTask<Void>(new Command<Void>() {
      @Override
      public Void execute() throws JSONException, IOException {
        cancelCall(ua);
        return null;
      }
    }, listener, DranoRelApp.getInstance(), false).execute();
  }

  public static boolean cancelCall(UserAgent ua) {
    // Returns true once cancel has been requested on a non-null UA, and false when the engine or
    // the UA is missing.
    SipdroidEngine engine = Receiver.engine();
    if (engine == null) {
      return false;
    }
    LogUtils.put("SIP", "-------- cancelcall() UA=" + ua);
    engine.setActiveKey(null);
    if (ua != null) {
      ua.cancel();
      return true;
    }
    return false;
  }

  public static void toggleHold(UserAgent ua) {
    LogUtils.put("SIP", "-------- toggleHold() UA=" + ua);
    // Records the UA as last used, sends a re-INVITE and clears the pstn flag; toggleHold_pstn
    // does the same on the current UA but sets the flag.
    if (ua != null) {
      CallConnectionManager.setLastUseUa(ua);
      ua.reInvite(null, 0);
      ua.set_pstnflg(false);
    }
  }

  public static void toggleHold_pstn() {
    UserAgent ua = CallConnectionManager.getCurrentUa();// 携帯保留状態へ
    LogUtils.put("SIP", "-------- toggleHold_pstn() UA=" + ua);
    if (ua != null) {
      ua.reInvite(null, 0);
      ua.set_pstnflg(true);
    }
  }

  // 話中拒否
  public static void busyHere(UserAgent ua) {
    SipdroidEngine engine = Receiver.engine();
    if (engine == null) {
      return;
    }
    String ltag = "NULL";
    if (ua != null) {
      // A non-null UA must have a profile here, since getUaProfile is dereferenced for the log
      // without a check.
      ltag = String.valueOf(ua.getUaProfile().getAccountType());
    }
    LogUtils.put("SIP", "-------- busyHere() UA=" + ltag);
    engine.setActiveKey(null);
    if (ua != null) {
      ua.busy();
    }
  }

  /**
   * 回線OFF.
   */
  public static boolean lineOff(String key) {
    // Sends line-key control ctl=0 for the key through the active register agent; lineOn sends
    // ctl=1. True means only that the engine exists, even when no register agent is active and
    // nothing is sent.
    SipdroidEngine engine = Receiver.engine();
    if (engine == null) {
      return false;
    }
    engine.setActiveKey(null);
    RegisterAgent ra = engine.getAcviteRa();
    if (ra != null) {
      ra.startLineKey(key, "ctl=0");
    }
    return true;
  }

  /**
   * 回線On.
   */
  public static boolean lineOn(String key) {
    SipdroidEngine engine = Receiver.engine();
    if (engine == null) {
      return false;
    }
    engine.setActiveKey(null);
    RegisterAgent ra = engine.getAcviteRa();
    if (ra != null) {
      ra.startLineKey(key, "ctl=1");
    }
    return true;
  }

  // 現在の通話をパークする。
  public static boolean callPark(String num) {
    SipdroidEngine engine = Receiver.engine();
    if (engine == null) {
      return false;
    }
    // Parks the current MotCall UA on the given number and returns the UA's own result.
    UserAgent ua = CallConnectionManager.getMotCallUa();
    LogUtils.put("SIP", "-------- callPark(" + num + ") UA=" + ua);
    engine.setActiveKey(null);
    if (ua != null) {
      return ua.callpark(num);
    }
    return false;
  }

  // パークコールからの復帰のための発信
  public static boolean parkPickup(String num) {
    UserAgent ua = CallConnectionManager.getMotCallUa();
    // The MotCall UA, possibly null, is stored as last used before the null check below.
    CallConnectionManager.setLastUseUa(ua);
    UserAgentProfile profile = (ua != null) ? ua.getUaProfile() : null;
    LogUtils.put("SIP", "-------- parkPickup(" + num + ") UA=" + ((profile == null) ? "NULL" : profile.getAccountType()));
    if (ua == null) {
      return false;
    }
    // The call type is forced to voice so the pickup is placed as a voice call.
    Receiver.setCallType(Receiver.CallType.VOICE);
    boolean r = ua.call(num, null, false, null, false);
    // 発信履歴追加
    if (r && !ua.isForTransceiver()) {
      PhoneAppliManager.sendOutgoingCallLogAsync(profile.username, num);
    }
    return r;
  }

  // 通話転送
  public static void transfer(String num) {
    SipdroidEngine engine = Receiver.engine();
    if (engine == null) {
      return;
    }
    UserAgent ua = CallConnectionManager.getMotCallUa();
    String ltag = "NULL";
    UserAgentProfile profile = (ua != null) ? ua.getUaProfile() : null;
    if (profile != null) {
      ltag = String.valueOf(profile.getAccountType());
    }
    LogUtils.put("SIP", "-------- transfer(" + num + ") UA=" + ltag);
    if (ua != null && !ua.isForTransceiver()) {
      // UA states 5, 6 and 8 skip the call-log send, but the transfer itself still happens in
      // every state.
      int uaState = CallConnectionManager.getUaState(ua);
      // 状態5,6,8のときは発信履歴を送らない
      if (uaState != 5 &&
          uaState != 6 &&
          uaState != 8) {
        PhoneAppliManager.sendOutgoingCallLogAsync(profile.username, num);
      }
      engine.setActiveKey(null);
      ua.onCallTransfer(num, 0);
    }
  }

  // 応答電話番号へのビハインドコールを非同期で行う
  public static void activateAnswerPhoneCallAsync(Activity activity, UserAgent ua, final boolean isPinSet, ResultListener<Boolean> listener) {
    // Returns without calling the listener when the UA is missing, is for the transceiver, or
    // lacks a profile. With no user name configured for the account type, the listener gets false.
    // Otherwise a behind call to the answer-phone number chosen by isPinSet is started.
    UserAgentProfile ua_profile = (ua != null) ? ua.getUaProfile() : null;
    if (ua == null || ua.isForTransceiver() || ua_profile == null) {
      return;
    }
    String username = MotSettings.Phone.getUserName(ua_profile.getAccountType());
    if (!TextUtils.isEmpty(username)) {
      String number = MotSettings.EntranceUnlock.getAnswerPhoneNumber(username, isPinSet);
      behindCallAsync(number, ua, listener, activity, true);
    } else if (listener != null) {
      listener.onResultsSucceded(false);
    }
  }

  public static void behindCallAsync(final String number, final UserAgent ua, ResultListener<Boolean> listener, Context context, boolean showProgress) {
    new MotAsyncTask<Boolean>(new Command<Boolean>() {
      @Override
      public Boolean execute() throws JSONException, IOException {
        boolean success = CallUtils.behindCall(number, ua);
        // 成功時は1秒待ち合わせる
        if (success) {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException ignore) {
          }
        }
        return success;
      }
    }, listener, context, showProgress).execute();
  }

  /**
   * 指定したUAでビハインドコールを行う
   *
   * @param number 発信先番号
   * @param ua     使用するUA
   * @return 発信できた場合true
   */
  public static boolean behindCall(String number, UserAgent ua) {
    SipdroidEngine engine = Receiver.engine();
    if (engine == null) {
      return false;
    }
    // Records the UA as last used before dialing and returns the UA's result. A null engine or UA
    // gives false with no side effects.
    if (ua != null) {
      engine.setActiveKey(null);
      CallConnectionManager.setLastUseUa(ua);
      return ua.behindCall(number);
    }
    return false;
  }

  public static boolean isMute(UserAgent ua) {
    return (ua != null) && ua.isMute();
  }

  public static void toggleMute(UserAgent ua) {
    // ua must be non-null. After mute is switched, the call progress notification is refreshed for
    // that UA.
    ua.muteMediaApplication();
    NotificationHandler.updateCallProgressNotification(ua);
  }

  /**
   * Bluetoothの切り替え
   *
   * @param ua
   */
  public static void toggleBluetooth(UserAgent ua) {
    ua.bluetoothMediaApplication();
    NotificationHandler.updateCallProgressNotification(ua);
  }

  /**
   * スピーカー状態の取得.
   *
   * @return
   */
  public static boolean isSpeakerOn() {
    // On V3 firmware the platform AudioManager's speakerphone flag is used. Otherwise the speaker
    // counts as on when RtpStreamReceiver.speakermode equals 0.
    if (GlobalParam.isFirmType_V3()) {
      return ((AudioManager) DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE)).isSpeakerphoneOn();
    } else {
      return (RtpStreamReceiver.speakermode == 0);
    }
  }

  // スピーカー/受話器ボタン処理
  public static int setSpeaker(UserAgent ua, int mode) {
    // Returns whatever speakerMediaApplication gives for the requested mode, after the
    // notification has been refreshed.
    int val = ua.speakerMediaApplication(mode);
    NotificationHandler.updateCallProgressNotification(ua);
    return val;
  }

  /**
   * 音量調整
   */
  public static void adjust2(UserAgent ua, int step, boolean show) {
    // A null UA is ignored; step and show are passed to the UA unchanged.
    if (ua != null) {
      ua.setVolume(step, show);
    }
  }

  /**
   * Single static headset listener handed out by getJabraListener. It reacts only to a single tap
   * while a call is in progress, and not at all when the setting to ignore Bluetooth device events
   * is on.
   */
  private static IBPHeadsetListener mJabraHeadsetListener = new JabraBPManager.BPHeadsetAdapter() {
    @Override
    public void onTap(int count) {
      if (!CallUtils.isOnCallState() || count != 1) {
        return;// 1タップ以外は無視
      }
      if (MotSettings.Phone.isIgnoreBluetoothDeviceEvent()) {
        return;
      }
      // An incoming call, SIP or push, is answered as voice through CallControlService. For a push
      // call the current push info bundle is passed; for SIP the bundle stays null.
      if (CallUtils.isIncomingState()) {
        StringBuilder builder = new StringBuilder("@@@ [MotCall]JabraBP answerCall(");
        Bundle b = null;
        if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL)) {
          builder.append("SIP");
        } else {
          builder.append("PUSH");
          b = PushCallManager.getCurrentPushCallInfo();
        }
        builder.append(")");
        LogUtils.put("BT", builder.toString());
        CallControlService.sendAcceptCallIntent(Receiver.CallType.VOICE, b);
      } else {
        // Otherwise an outgoing or established call is cancelled on the MotCall UA; any other UA
        // state does nothing.
        switch (CallConnectionManager.getMotCallUaState()) {
          case UserAgent.UA_STATE_OUTGOING_CALL:
            LogUtils.put("BT", "@@@ [MotCall]JabraBP cancelCall(OUTGOING_CALL)");
            CallUtils.cancelCall(CallConnectionManager.getMotCallUa());
            break;
          case UserAgent.UA_STATE_INCALL:
            LogUtils.put("BT", "@@@ [MotCall]JabraBP endCall(INCALL)");
            CallUtils.cancelCall(CallConnectionManager.getMotCallUa());
            break;
        }
      }
    }
  };

  public static IBPHeadsetListener getJabraListener() {
    // Returns the same static listener instance on every call.
    return mJabraHeadsetListener;
  }
}
