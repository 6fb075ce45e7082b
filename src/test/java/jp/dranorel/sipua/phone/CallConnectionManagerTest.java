package jp.dranorel.sipua.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import jp.dranorel.management.NotificationHandler.CallProgress;
import jp.dranorel.preference.MotSettings.Phone.AccountType;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallConnectionManagerTest {

    private static UserAgent ua(AccountType type) {
        return new UserAgent(null, new UserAgentProfile(type, true, 0, "201", "pw", "127.0.0.1",
                "1.0", "201", false, 5060, ""));
    }

    /**
     * The mot call and the transceiver keep separate slots; the progress shown in the
     * notification follows the slot's UA state and, while dialing, the connection's direction.
     */
    @Test
    public void slotsAndProgressFollowTheUaState() {
        UserAgent mot = ua(AccountType.PRIMARY_L);
        UserAgent tr = ua(AccountType.TRANSCEIVER);

        CallConnectionManager.setUaState(mot, UserAgent.UA_STATE_OUTGOING_CALL);
        CallConnectionManager.setUaState(tr, UserAgent.UA_STATE_INCOMING_CALL);
        Connection conn = CallConnectionManager.getCall(mot).getEarliestConnection();
        conn.setIncoming(false);
        CallConnectionManager.setCallConn(mot, conn);
        assertEquals(CallProgress.OUTGOING, CallConnectionManager.getCallProgress(mot));
        assertEquals(CallProgress.INCOMING, CallConnectionManager.getCallProgress(tr));

        // a picked-up call dials out but stays an incoming call
        conn.setIncoming(true);
        assertEquals(CallProgress.INCOMING, CallConnectionManager.getCallProgress(mot));

        CallConnectionManager.setUaState(mot, UserAgent.UA_STATE_HOLD);
        assertEquals(CallProgress.HOLDED, CallConnectionManager.getCallProgress(mot));
        CallConnectionManager.setUaState(mot, 7);
        assertEquals(CallProgress.OUTGOING, CallConnectionManager.getCallProgress(mot));
        CallConnectionManager.setUaState(mot, UserAgent.UA_STATE_INCALL);
        assertEquals(CallProgress.INCALL, CallConnectionManager.getCallProgress(mot));
        assertEquals(UserAgent.UA_STATE_INCOMING_CALL, CallConnectionManager.getTransceiverUaState());
    }

    /**
     * The connected time is set with the ACTIVE state and kept when a later state passes -1,
     * so the log made at the end measures the whole call.
     */
    @Test
    public void callBaseIsKeptUntilANewOneIsGiven() {
        UserAgent mot = ua(AccountType.PRIMARY_G);
        CallConnectionManager.setCallState(mot, Call.State.ACTIVE, 12345L);
        CallConnectionManager.setCallState(mot, Call.State.HOLDING, -1L);
        CallConnectionManager.setCallState(mot, Call.State.DISCONNECTED, -1L);
        Call call = CallConnectionManager.getCall(mot);
        assertSame(CallConnectionManager.getMotCall(), call);
        assertEquals(Call.State.DISCONNECTED, call.getState());
        assertEquals(12345L, call.base);
    }
}
