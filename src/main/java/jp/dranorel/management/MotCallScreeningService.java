/*
 * Screens phone calls for the system telecom service. Each call is logged and outgoing calls get
 * no response. Incoming calls are allowed unless the app's own call state calls for rejection, in
 * which case they are both disallowed and rejected.
 */
package jp.dranorel.management;

import android.telecom.Call;
import android.telecom.CallScreeningService;

import jp.dranorel.CallUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.preference.MotSettings;
import jp.weltenex.TransceiverUtils;

public class MotCallScreeningService extends CallScreeningService {

  @Override
  public void onScreenCall(Call.Details details) {
    LogUtils.put("SIP", "[PSTN] .... "
            + "onScreenCall: " + details
            + "(" + details.getCallerDisplayName() + ")"
            + " direction="
            + ((details.getCallDirection() == Call.Details.DIRECTION_INCOMING)
                    ? "INCOMING" : "OUTGOING")
    );
    if (details.getCallDirection() == Call.Details.DIRECTION_INCOMING) {
      // 着信
      CallResponse.Builder cfBuilder = new CallResponse.Builder();

      cfBuilder.setDisallowCall(false);
      cfBuilder.setSkipNotification(false);
      cfBuilder.setSilenceCall(false);
      boolean isRejectCall = false;
      // Rejected while an app call is still being set up, or while one is in progress and the
      // setting to answer during an IP call is off.
      if (ReceiverJobService.isBeforeCallEstablished()) {
        isRejectCall = true;
      } else if (!CallUtils.isOnCallState()) {
        TransceiverUtils.isOnCall();
      } else {
        if (!MotSettings.Phone.isAnswerWhileIpTalking()) {
          isRejectCall = true;
        }
      }

      if (isRejectCall) {
        cfBuilder.setDisallowCall(true);
        cfBuilder.setRejectCall(true);
      }
      respondToCall(details, cfBuilder.build());
    }
  }
}
