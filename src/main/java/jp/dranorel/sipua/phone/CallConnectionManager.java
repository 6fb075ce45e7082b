/*
 * Holds the call connection state for two separate lines in one lazily created singleton: one
 * record for user agents flagged for the transceiver, one "Mot" record for every other user agent.
 * Each method that takes a UserAgent routes by the same rule: a null or non-transceiver agent goes
 * to the Mot record, a transceiver agent goes to the transceiver record. setLastUseUa records the
 * last agent used and registers its account type in the matching record. The PX getters return
 * data only while their line is in an incoming state. getCallProgress turns a line's numeric UA
 * state into a notification progress value.
 */
package jp.dranorel.sipua.phone;

import jp.dranorel.CallUtils;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.ui.Receiver;
import jp.weltenex.TransceiverUtils;

public class CallConnectionManager {
	private static CallConnectionManager sInstance;
	/**
	 * Written only by setLastUseUa, including with null; getCurrentUa falls back to it when
	 * neither line is on a call.
	 */
	private UserAgent mLastUseUa;
	/**
	 * Both records are created with the instance and never replaced, so the private record getters
	 * never return null.
	 */
	private CallConnectionInfo mMotCallInfo = new CallConnectionInfo();
	private CallConnectionInfo mTransceiverCallInfo = new CallConnectionInfo();

	private CallConnectionManager() {
	}
	public static CallConnectionManager getInstance() {
		// Every static accessor goes through here, so the instance and its two records exist
		// before any read or write.
		if (sInstance==null)
			sInstance = new CallConnectionManager();
		return sInstance;
	}
	public static void setLastUseUa(UserAgent useUa) {
		getInstance().mLastUseUa = useUa;
		// A null agent clears the last-used agent but leaves the user agent in both records
		// unchanged.
		if( useUa!=null ) {
			// The record receives the profile's account type, not the agent object; getMotCallUa
			// and getTransceiverUa read back whatever the record keeps from it.
			if (useUa.isForTransceiver())
				getTransceiverCallConnInfo().setUserAgent(useUa.getUaProfile().getAccountType());
			else
				getMotCallConnInfo().setUserAgent(useUa.getUaProfile().getAccountType());
		}
	}
	public static UserAgent getLastUseUa() {
		return getInstance().mLastUseUa;
	}
	private static CallConnectionInfo getMotCallConnInfo() {
		return getInstance().mMotCallInfo;
	}
	private static CallConnectionInfo getTransceiverCallConnInfo() {
		return getInstance().mTransceiverCallInfo;
	}

	public static UserAgent getCurrentUa() {
		// Order sets priority: if the transceiver and the phone are both on a call, the
		// transceiver agent wins; the last-used agent is returned only when neither is on a call.
		if (TransceiverUtils.isOnCall()) {
			return getTransceiverUa();
		} else if (CallUtils.isOnCallState()) {
			return getMotCallUa();
		} else {
			return getLastUseUa();
		}
	}
	public static boolean isUaState(UserAgent useUa, int state) {
		// Same rule as the other agent-taking methods: for example, isUaState(null, 1) compares
		// against the Mot record's state.
		if (null==useUa || !useUa.isForTransceiver())
			return isMotCallUaState(state);
		return isTransceiverUaState(state);
	}
	public static int getUaState(UserAgent useUa) {
		if (null==useUa || !useUa.isForTransceiver())
			return getMotCallUaState();
		return getTransceiverUaState();
	}
	public static void setUaState(UserAgent useUa, int state) {
		if (null==useUa || !useUa.isForTransceiver())
			getMotCallConnInfo().setUaState(state);
		else
			getTransceiverCallConnInfo().setUaState(state);
	}
	public static Call getCall(UserAgent useUa) {
		if (null==useUa || !useUa.isForTransceiver())
			return getMotCall();
		else
			return getTransceiverCall();
	}
	public static void setCallState(UserAgent useUa, Call.State state, long callbase) {
		if (null==useUa || !useUa.isForTransceiver())
			setMotCallState(state, callbase);
		else
			setTransceiverCallState(state, callbase);
	}
	public static long getCallBase(UserAgent useUa) {
		if (null==useUa || !useUa.isForTransceiver())
			return getMotCallConnInfo().getCallBase();
		else
			return getTransceiverCallConnInfo().getCallBase();
	}
	public static void setCallBase(UserAgent useUa, long calltime) {
		if (null==useUa || !useUa.isForTransceiver())
			getMotCallConnInfo().setCallBase(calltime);
		else
			getTransceiverCallConnInfo().setCallBase(calltime);
	}
	public static Connection getCallConn(UserAgent useUa) {
		if (null==useUa || !useUa.isForTransceiver())
			return getMotCallConn();
		else
			return getTransceiverConn();
	}
	public static void setCallConn(UserAgent useUa, Connection conn) {
		if (null==useUa || !useUa.isForTransceiver())
			setMotCallConn(conn);
		else
			setTransceiverConn(conn);
	}


	public static UserAgent getMotCallUa() {
		return getMotCallConnInfo().getUserAgent();
	}
	public static UserAgent getTransceiverUa() {
		return getTransceiverCallConnInfo().getUserAgent();
	}
	public static boolean isMotCallUaState(int state) {
		return (getMotCallConnInfo().getUaState() == state);
	}
	public static int getMotCallUaState() {
		return getMotCallConnInfo().getUaState();
	}
	public static boolean isTransceiverUaState(int state) {
		return (getTransceiverCallConnInfo().getUaState() == state);
	}
	public static int getTransceiverUaState() {
		return getTransceiverCallConnInfo().getUaState();
	}
	public static UserAgentProfile getMotCallUaProfile() {
		UserAgent motCallUa = getMotCallUa();
		return (motCallUa!=null ? motCallUa.getUaProfile() : null);
	}
	public static UserAgentProfile getTransceiverUaProfile() {
		UserAgent transceiverUa = getTransceiverUa();
		return (transceiverUa!=null ? transceiverUa.getUaProfile() : null);
	}
	public static Call getMotCall() {
		return getMotCallConnInfo().getCall();
	}
	public static Call getTransceiverCall() {
		return getTransceiverCallConnInfo().getCall();
	}
	public static Connection getMotCallConn() {
		return getMotCallConnInfo().getConn();
	}
	public static void setMotCallConn(Connection conn) {
		getMotCallConnInfo().setCallConn(conn);
	}
	public static Connection getTransceiverConn() {
		return getTransceiverCallConnInfo().getConn();
	}
	public static void setTransceiverConn(Connection conn) {
		getTransceiverCallConnInfo().setCallConn(conn);
	}
	public static void setMotCallState(Call.State state, long callBase) {
		getMotCallConnInfo().setCallState(state, callBase);
	}
	public static void setTransceiverCallState(Call.State state, long callBase) {
		getTransceiverCallConnInfo().setCallState(state, callBase);
	}
	public static String getPXUserInfo(UserAgent currentUa) {
		return (null==currentUa || !currentUa.isForTransceiver() ? getMotCallPXUserInfo() : getTransceiverPXUserInfo());
	}
	public static String getMotCallPXUserInfo() {
		// Outside the incoming state this is null even when a Mot agent is stored, so callers get
		// null rather than data from a finished or outgoing call.
		UserAgent ua = (CallUtils.isIncomingState() ? getMotCallUa() : null);
		return (ua!=null ? ua.getPxUserInfo() : null);
		
	}
	public static String getTransceiverPXUserInfo() {
		// Same gate as the Mot version, but it uses the transceiver's own incoming check.
		UserAgent ua = (TransceiverUtils.isCallIncoming() ? getTransceiverUa() : null);
		return (ua!=null ? ua.getPxUserInfo() : null);
	}
	public static String getPXExtName(UserAgent currentUa) {
		return (null==currentUa || !currentUa.isForTransceiver() ? getMotCallPXExtName() : getTransceiverPXExtName());
	}
	public static String getMotCallPXExtName() {
		UserAgent ua = (CallUtils.isIncomingState() ? getMotCallUa() : null);
		return (ua!=null ? ua.getPxExtName() : null);
	}
	public static String getTransceiverPXExtName() {
		UserAgent ua = (TransceiverUtils.isCallIncoming() ? getTransceiverUa() : null);
		return (ua!=null ? ua.getPxExtName() : null);
	}
	public static String getPXCalledPartyId(UserAgent currentUa) {
		return (null==currentUa || !currentUa.isForTransceiver() ? getMotCallPXCalledPartyId() : getTransceiverPXCalledPartyId());
	}
	public static String getMotCallPXCalledPartyId() {
		UserAgent ua = (CallUtils.isIncomingState() ? getMotCallUa() : null);
		return (ua!=null ? ua.getPCPIHeaderInfo() : null);
	}
	public static String getTransceiverPXCalledPartyId() {
		UserAgent ua = (TransceiverUtils.isCallIncoming() ? getTransceiverUa() : null);
		return (ua!=null ? ua.getPCPIHeaderInfo() : null);
	}
	public static String getPXAnswererNum(UserAgent currentUa) {
		return (null==currentUa || !currentUa.isForTransceiver() ? getMotCallPXAnswererNum() : getTransceiverPXAnswererNum());
	}
	public static String getMotCallPXAnswererNum() {
		UserAgent ua = (CallUtils.isIncomingState() ? getMotCallUa() : null);
		return (ua!=null ? ua.getAnswererNumber() : null);
	}
	public static String getTransceiverPXAnswererNum() {
		UserAgent ua = (TransceiverUtils.isCallIncoming() ? getTransceiverUa() : null);
		return (ua!=null ? ua.getAnswererNumber() : null);
	}
	public static NotificationHandler.CallProgress getCallProgress(UserAgent useUa) {
		// Example: state 2 with a stored connection whose isIncoming() is false yields OUTGOING.
		// If isIncoming() is true, it yields INCOMING. This case expects a connection to be stored
		// for the line while it is in state 2.
		switch (getUaState(useUa)) {
		case 1:
			return NotificationHandler.CallProgress.INCOMING;
		case 2:
			return (!getCallConn(useUa).isIncoming() ? NotificationHandler.CallProgress.OUTGOING : NotificationHandler.CallProgress.INCOMING);
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
			return NotificationHandler.CallProgress.HOLDED;
		case 7: return NotificationHandler.CallProgress.OUTGOING;
		case 0:
		case 10:
			// In states 0 and 10 the UA itself is not ringing, so a push-based incoming call for
			// this agent decides between INCOMING and IDLE.
			return (PushCallManager.isIncomingState(useUa) ? NotificationHandler.CallProgress.INCOMING : NotificationHandler.CallProgress.IDLE);
		// Any state not listed, such as 3, reports INCALL.
		default: return NotificationHandler.CallProgress.INCALL;
		}
	}

	/*
	 * Receiverクラスが作成するかどうか判断するためのもの
	 * 
	 * true:着信中状態、かつ対応する画面がない状態
	 * false:上記以外
	 * 
	 */
	public static boolean isIncomingStateWithoutScreen() {
		// Checks run in order: a push incoming call on the Mot line first, then a Mot agent in the
		// incoming state, and only then the transceiver. The transceiver branch returns true
		// without checking for any screen listener.
		if (PushCallManager.isMotCallIncomingState()) {
			return (Receiver.listener_gcmincall == null);
		} else if (isMotCallUaState(UserAgent.UA_STATE_INCOMING_CALL)) {
			return (Receiver.listener_incall == null);
		} else {
			return (PushCallManager.isTransceiverIncomingState() || isTransceiverUaState(UserAgent.UA_STATE_INCOMING_CALL));
		}
	}
}
