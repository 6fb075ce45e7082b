package jp.dranorel.sipua.phone;

import jp.dranorel.preference.MotSettings.Phone.AccountType;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.ui.Receiver;

/**
 * One slot of CallConnectionManager: the account whose user agent carries the call, the UA state
 * (UserAgent.UA_STATE_*), and the call with its connection.
 */
public class CallConnectionInfo {
    private AccountType mAccountType = AccountType.NONE;
    private int mUaState = UserAgent.UA_STATE_IDLE;
    private final Call mCall = new Call();

    /**
     * Records the account type only; getUserAgent looks up the engine's user agent for it, so a
     * restarted engine hands out its new user agent.
     */
    public void setUserAgent(AccountType type) {
        mAccountType = (type != null) ? type : AccountType.NONE;
    }

    public UserAgent getUserAgent() {
        if (mAccountType == AccountType.NONE) {
            return null;
        }
        SipdroidEngine engine = Receiver.engine();
        return (engine != null) ? engine.getUserAgent(mAccountType) : null;
    }

    public int getUaState() {
        return mUaState;
    }

    public void setUaState(int state) {
        mUaState = state;
    }

    public Call getCall() {
        return mCall;
    }

    /** The connection of the slot's call, created on first use. */
    public Connection getConn() {
        return mCall.getEarliestConnection();
    }

    public void setCallConn(Connection conn) {
        mCall.setConnection(conn);
    }

    /**
     * A callBase of -1 leaves the connected time as it is.
     */
    public void setCallState(Call.State state, long callBase) {
        mCall.setState(state);
        if (callBase != -1L) {
            mCall.base = callBase;
        }
    }

    public long getCallBase() {
        return mCall.base;
    }

    public void setCallBase(long callBase) {
        mCall.base = callBase;
    }
}
