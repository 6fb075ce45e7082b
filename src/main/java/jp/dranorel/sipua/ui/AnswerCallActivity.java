/*
 * Relays the answer and reject actions of the incoming-call notification. The static builders wrap
 * the push extras into an intent for this activity, and onCreate unpacks them, strips its own
 * call-type extra and passes the rest to CallControlService before finishing.
 */
package jp.dranorel.sipua.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.dranorel.DranoRelApp;
import jp.dranorel.sipua.phone.CallControlService;

/**
 * Target of the answer / reject buttons of the incoming-call notification from Android S on,
 * where a notification action may not start an activity through a service. It hands the request
 * to CallControlService with the push extras it was given and closes itself.
 */
public class AnswerCallActivity extends Activity {

    private static final String ACTION_ACCEPT_CALL = "jp.dranorel.sipua.ui.AnswerCallActivity.ACCEPT";
    private static final String ACTION_REJECT_CALL = "jp.dranorel.sipua.ui.AnswerCallActivity.REJECT";
    private static final String EXTRA_CALL_TYPE = "answerCallType";

    public static Intent getAcceptCallIntent(Receiver.CallType type, Bundle info) {
        Intent intent = getActivityIntent(ACTION_ACCEPT_CALL, info);
        intent.putExtra(EXTRA_CALL_TYPE, type);
        return intent;
    }

    public static Intent getRejectCallIntent(Bundle info) {
        return getActivityIntent(ACTION_REJECT_CALL, info);
    }

    private static Intent getActivityIntent(String action, Bundle info) {
        Intent intent = new Intent(DranoRelApp.getInstance(), AnswerCallActivity.class);
        intent.setAction(action);
        // NEW_TASK lets the intent start the activity from a non-activity context such as the
        // application context used here; EXCLUDE_FROM_RECENTS keeps this relay out of the recent
        // tasks list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (info != null) {
            intent.putExtras(info);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            Bundle info = intent.getExtras();
            if (info != null) {
                // The call type is stripped so that only the push extras reach CallControlService.
                info.remove(EXTRA_CALL_TYPE);
            }
            if (ACTION_ACCEPT_CALL.equals(action)) {
                Receiver.CallType type = (Receiver.CallType) intent.getSerializableExtra(EXTRA_CALL_TYPE);
                // An accept intent without a call type is answered as a voice call.
                CallControlService.sendAcceptCallIntent(
                        (type != null) ? type : Receiver.CallType.VOICE, info);
            } else if (ACTION_REJECT_CALL.equals(action)) {
                CallControlService.sendRejectCallIntent(info);
            }
        }
        // The activity finishes on every path, including a missing or unknown action, so it never
        // stays on screen.
        finish();
    }
}
