/*
 * Static helper for the transceiver (group push-to-talk) calls. It works out call state from the
 * SIP engine and the push-call manager. It maps headset button events to answering, cancelling or
 * mute changes, and sends mute changes as a DTMF '*' to the group. It also calls the PBX HTTP API
 * for permissions, groups and membership, with each network call wrapped in a MotAsyncTask that
 * reports to a ResultListener. Every group-list fetch refreshes a shared, synchronized group
 * cache, which the headset handlers read to find the group of the current call.
 */
package jp.weltenex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import com.rennotia.blueparrottsdk.IBPHeadsetListener;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.alrinor.data.SharedContactData;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.sharedcontacts.CloudUserInfo;
import jp.alrinor.sharedcontacts.CloudUtility;
import jp.dranorel.CallUtils;
import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.Connection;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.dranorel.sipua.ui.Receiver;
import jp.weltenex.data.GroupInfo;
import jp.weltenex.data.MemberInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class TransceiverUtils {
	/**
	 * How this user takes part in the current group call: DISCONNECTED when no call is active or
	 * the user is not a member, otherwise speaker or listener depending on the mute flag.
	 */
	public enum ParticipantState {
		DISCONNECTED,
		IS_SPEAKER,
		IS_LISTENER,
		;
	}
	
	/**
	 * Server reply envelope: Gson fills the exposed "result" and "message" fields, and the whole
	 * parsed object is kept so callers can read endpoint-specific keys such as "permission" or
	 * "conferences".
	 */
	public static class AuthResult {
		@Expose @SerializedName("result")
		private boolean mIsSuccess;
		@Expose @SerializedName("message")
		private String mErrMsg;
		/**
		 * Stays null if the reply text is not valid JSON, so callers that read it must first have
		 * checked isSuccess on a parsed result.
		 */
		private JSONObject mObject = null;
		
		public AuthResult(boolean success, String errMsg) {
			this.mIsSuccess = success;
			this.mErrMsg = errMsg;
		}
		
		/**
		 * Parses the same text twice, once into the typed fields and once into a JSONObject; a
		 * JSON error is only logged and leaves getJSONObject returning null.
		 */
		public static AuthResult create(String jsonStr) {
			Gson gson = new Gson();
			AuthResult authResult = gson.fromJson(jsonStr, TransceiverUtils.AuthResult.class);
			try {
				authResult.setJSONObject(new JSONObject(jsonStr));
			} catch (JSONException e) {
				LogUtils.put(null, "[INTERCOM] parse AuthResult error: " + e);
			}
			return authResult;
		}
		
		public void setJSONObject(JSONObject obj) {
			mObject = obj;
		}
		
		public JSONObject getJSONObject() {
			return mObject;
		}
		
		public boolean isSuccess() {
			return this.mIsSuccess;
		}
		
		/**
		 * Returns null on success, so a message from a successful reply is never shown as an
		 * error.
		 */
		public String getErrorMsg() {
			return !mIsSuccess ? this.mErrMsg : null;
		}
		
		public void setErrorMsg(String msg) {
			this.mErrMsg = msg;
		}
	}
	
	/**
	 * PBX API endpoints; each constant holds the last path segment, and getPath builds the full
	 * URL from the current server setting.
	 */
	public enum Api {
		GET_PERMISSION	("getPermission"),
		GET_GROUP_LIST	("getConferences"),
		SET_GROUP_INFO	("setConference"),
		SET_GROUP_MEMBERS("setConferenceMember"),
		INVITE_MEMBER	("inviteMember"),
		FORCE_OUT_MEMBER("kickMember"),
		;
		private String mApiPath;
		
		private Api(String apiPath) {
			mApiPath = apiPath;
		}
		
		public String getPath() {
			String base = getTransceiverHttpBaseUrl();
			if (!TextUtils.isEmpty(base)) {
				final StringBuilder sb = new StringBuilder();
				sb.append(base)
					.append(API_DIR)
					.append(mApiPath);
				return sb.toString();
			}
			return null;
		}
	}
	
	public enum UnmuteActionMode {
		/**
		 * unmuteはhold式(PTT)
		 */
		HOLD,
		/**
		 * ミュートオンオフ toggle式
		 */
		TOGGLE,
		;
		
		/**
		 * Converts a stored ordinal back to a mode, falling back to HOLD for anything out of
		 * range: 1 gives TOGGLE, while -1 or 2 gives HOLD.
		 */
		public static UnmuteActionMode fromOrdinal(int ordinal) {
			boolean isValidValue = (0 <= ordinal && ordinal < values().length);
			return isValidValue ? UnmuteActionMode.values()[ordinal] : UnmuteActionMode.HOLD;
		}
	}
	
	private static final String API_DIR = "/api/";
	private static final int PBX_HTTP_PORT = 3000;
	private static final String PBX_HTTP_PROTOCOL = "https";
	
	/**
	 * Group chosen most recently; saveCurrentCallGroup sets it, and while no call is active its
	 * presence alone makes isCallHeld true.
	 */
	private static GroupInfo sLastSelectedGroup;
	/**
	 * Every group returned by the last group-list fetch, including groups the user does not belong
	 * to. It is used as the lock for every read and write, because background tasks replace it
	 * while headset callbacks search it.
	 */
	private static final List<GroupInfo> sCachedGroupList = new ArrayList<GroupInfo>();
	
	public static void setLastSelectedGroup(GroupInfo groupInfo) {
		sLastSelectedGroup = groupInfo;
	}
	public static GroupInfo getLastSelectedGroup() {
		return sLastSelectedGroup;
	}
	
	public static boolean canEditConferenceInfo() {
		return MotSettings.Phone.Transceiver.canEditConferenceInfo();
	}
	
	public static boolean canInviteMember() {
		return MotSettings.Phone.Transceiver.canInviteMember();
	}
	
	public static boolean canForceOutMember() {
		return MotSettings.Phone.Transceiver.canForceOutMember();
	}
	
	/**
	 * トランシーバーUAの通話状態を取得
	 * (0: 待機, 1: 着信中, 2: 発信中, 3: 通話中)
	 */
	public static int getCallState() {
		return CallConnectionManager.getTransceiverUaState();
	}
	
	/**
	 * Answers true only when the transceiver function is enabled and its SIP registration is up.
	 */
	public static boolean isCallIncoming() {
		SipdroidEngine engine = Receiver.engine();
		if (PackageUtils.isFunctionEnabled(PackageUtils.Function.TRANSCEIVER) &&
				engine != null && engine.isEngineStarted() && engine.isTransceiverRegistered()) {
			int callState = getCallState();
			// A non-idle SIP state decides on its own, and only the incoming-call state counts. When
			// the SIP side is idle, a pending push incoming call still counts.
			if (callState != UserAgent.UA_STATE_IDLE) {
				return callState == UserAgent.UA_STATE_INCOMING_CALL;
			}
			return PushCallManager.isTransceiverIncomingState();
		}
		return false;
	}
	
	/**
	 * Any non-idle SIP state counts as on call (incoming, outgoing or connected), and so does a
	 * pending push incoming call while SIP is idle.
	 */
	public static boolean isOnCall() {
		SipdroidEngine engine = Receiver.engine();
		
		if (PackageUtils.isFunctionEnabled(PackageUtils.Function.TRANSCEIVER) &&
				engine != null && engine.isEngineStarted() && engine.isTransceiverRegistered()) {
			
			if (!CallConnectionManager.isTransceiverUaState(UserAgent.UA_STATE_IDLE)) {
				return true;
			}
			return PushCallManager.isTransceiverIncomingState();
		}
		return false;
	}
	
	/**
	 * When on call but SIP is idle, the call can only be a push incoming call, so the caller
	 * number comes from the push manager; otherwise it is the SIP connection's address.
	 */
	public static String getCallTargetNum() {
		if(isOnCall()) {
			if(getCallState() == UserAgent.UA_STATE_IDLE) {
				return PushCallManager.getCurrentCallerNum();
			}
			final Connection conn = CallConnectionManager.getTransceiverConn();
			return (conn != null) ? conn.getAddress() : null;
		}
		return null;
	}
	
	/**
	 * True when there is no call but a group was remembered, i.e. the user left a group that can
	 * be rejoined.
	 */
	public static boolean isCallHeld() {
		return !isOnCall() && getLastSelectedGroup() != null;
	}
	
	/**
	 * Only a connected call yields a speaker or listener state. With no group info the result
	 * defaults to listener, and if the user is absent from the member list it returns
	 * DISCONNECTED.
	 */
	public static ParticipantState getSelfParticipantState(GroupInfo groupInfo) {
		if(getCallState() == UserAgent.UA_STATE_INCALL) {
			if(groupInfo == null) {
				return ParticipantState.IS_LISTENER;
			}
			final MemberInfo info = groupInfo.getSelfMemberInfo();
			return (info != null) ? (!info.isMuted() ? ParticipantState.IS_SPEAKER : ParticipantState.IS_LISTENER) : ParticipantState.DISCONNECTED;
		}
		return ParticipantState.DISCONNECTED;
	}
	
	/**
	 * Runs on its own thread because it may sleep while waiting for an existing call to end before
	 * dialling.
	 */
	public static void callTo(final String callTo, final Activity activity) {
		new Thread() {
			@Override
			public void run() {
				if (TransceiverUtils.isOnCall()) {
					CallUtils.hangupCall(CallConnectionManager.getTransceiverUa());
					// Waits up to 10 × 500 ms = 5 s for the hang-up to take effect and dials
					// anyway after that; an interrupt also stops the wait early.
					for(int i = 0; i < 10; i ++) {
						try {
							Thread.sleep(500);
							if(!TransceiverUtils.isOnCall()) {
								break;
							}
						} catch (Exception e) {
							break;
						}
					}
				}
				
				// Dials on the same fixed account index that getTransceiverUa reads, so the new
				// call uses the transceiver user agent.
				int accountIdx = getAccountIdx();
				CallUtils.callTo(activity, callTo, null, accountIdx);
			}
		}.start();
	}
	
	/**
	 * Null when the function is disabled or the engine is not started; callers such as
	 * CallUtils.cancelCall and sendDtmf receive that null as is.
	 */
	public static UserAgent getTransceiverUa() {
		if (PackageUtils.isFunctionEnabled(PackageUtils.Function.TRANSCEIVER)) {
			SipdroidEngine engine = Receiver.engine();
			if (engine != null && engine.isEngineStarted()) {
				return engine.getUserAgent(getAccountIdx());
			}
		}
		return null;
	}
	
	/**
	 * Fixed account slot for the transceiver, shared by dialling and user-agent lookup.
	 */
	public static int getAccountIdx() {
		return 5;
	}
	
	public static String getTransceiverExtNum() {
		return MotSettings.Phone.Transceiver.getUserName();
	}
	
	private static String getTransceiverServerAddr() {
		return MotSettings.Phone.Transceiver.getServer();
	}
	
	/**
	 * Headset button handler, exposed through getJabraListener. Only button 1 is handled, and only
	 * during a call, and nothing is done while the setting to ignore Bluetooth device events is
	 * on.
	 */
	private static IBPHeadsetListener mJabraHeadsetListener = new JabraBPManager.BPHeadsetAdapter() {
		
		@Override
		public void onTap(int button) {
			
			if (!isOnCall() || button != 1) {
				return;
			}
			
			if (MotSettings.Phone.isIgnoreBluetoothDeviceEvent()) {
				return;
			}
			
			// An incoming call is answered. A SIP incoming call is accepted with no extras, while
			// a push call passes its stored call info so the service can complete that call.
			if (isCallIncoming()) {
				StringBuilder builder = new StringBuilder();
				Bundle params;
				builder.append("@@@ [INTERCOM] JabraBP answerCall(");
				if (getCallState() == UserAgent.UA_STATE_INCOMING_CALL) {
					params = null;
					builder.append("SIP");
				} else {
					params = PushCallManager.getCurrentPushCallInfo();
					builder.append("PUSH");
				}
				builder.append(")");
				LogUtils.put(null, builder.toString());
				CallControlService.sendAcceptCallIntent(Receiver.CallType.VOICE, params);
			} else {
				
				// Per getCallState's numbering, 2 cancels an outgoing call and 3 acts on a
				// connected call; other states are ignored.
				switch (getCallState()) {
				case 2:
					LogUtils.put(null, "@@@ [INTERCOM] JabraBP cancelCall(OUTGOING_CALL)");
					CallUtils.cancelCall(getTransceiverUa());
					break;
				case 3:
					// In TOGGLE mode a tap flips between speaker and listener using the cached
					// group, so no network fetch is needed to find the group; if the group is not
					// cached, the tap does nothing.
					if (getUnmuteActionMode() == UnmuteActionMode.TOGGLE) {
						LogUtils.put(null, "@@@ [INTERCOM] JabraBP onTap(TOGGLE)");
						String groupNum = TransceiverUtils.getCallTargetNum();
						if (!TextUtils.isEmpty(groupNum)) {
							GroupInfo currentGroup = TransceiverUtils.getCachedGroupInfo(groupNum);
							LogUtils.put(null, " @@@ [INTERCOM] JabraBP currentGroup=" + ((currentGroup != null) ? currentGroup.getGroupName() : "NULL"));
							if (currentGroup != null) {
								TransceiverUtils.changeSpeakerModeAsync(currentGroup);
							}
						}
					}
					break;
				}
			}
		}
		
		@Override
		public void onLongPress(int button) {
			if (!isOnCall() || button != 1) {
				return;
			}
			
			if (MotSettings.Phone.isIgnoreBluetoothDeviceEvent()) {
				return;
			}
			
			// In HOLD mode a long press starts talking and the button release (onButtonUp) stops
			// it, so both are ignored unless a call is connected and HOLD is the chosen mode.
			if (getCallState() != UserAgent.UA_STATE_INCALL ||
					getUnmuteActionMode() != UnmuteActionMode.HOLD) {
				return;
			}
			
			LogUtils.put(null, "@@@ [INTERCOM] JabraBP onLongPress(HOLD)");
			// 自分をスピーカーモードに。
			setSpeakerModeAsync(true);
		}
		
		@Override
		public void onButtonUp(int button) {
			if (!isOnCall() || button != 1) {
				return;
			}
			
			if (MotSettings.Phone.isIgnoreBluetoothDeviceEvent()) {
				return;
			}
			
			if (getCallState() != UserAgent.UA_STATE_INCALL ||
					getUnmuteActionMode() != UnmuteActionMode.HOLD) {
				return;
			}
			
			LogUtils.put(null, "@@@ [INTERCOM] JabraBP onButtonUp(HOLD)");
			// 自分をリスナーモードに。
			setSpeakerModeAsync(false);
		}
	};
	
	public static IBPHeadsetListener getJabraListener() {
		return mJabraHeadsetListener;
	}
	
	/**
	 * Toggle used by the headset handler, with the application context and no progress indicator.
	 */
	private static void changeSpeakerModeAsync(GroupInfo info) {
		changeSpeakerModeAsync(info, DranoRelApp.getInstance(), false);
	}
	
	/**
	 * Picks the opposite of the current state from the given group info: a listener is unmuted and
	 * a speaker is muted. A DISCONNECTED state does nothing.
	 */
	public static void changeSpeakerModeAsync(final GroupInfo info,
			final Context context, boolean withProgress) {
		
		boolean isUnmute = false;
		switch (getSelfParticipantState(info)) {
		case IS_LISTENER:
			isUnmute = true;
			break;
		case IS_SPEAKER:
			isUnmute = false;
			break;
		default:
			return;
		}
		setSpeakerModeAsync(isUnmute, context, withProgress);
	}
	
	private static void setSpeakerModeAsync(boolean isUnmute) {
		setSpeakerModeAsync(isUnmute, DranoRelApp.getInstance(), false);
	}
	
	/**
	 * Fetches fresh group info for the current call target, then sends '*' only if the server's
	 * mute flag differs from the wanted state. It then polls until the flag matches and asks the
	 * screen to redraw. It returns at once unless a call is connected with a known target number.
	 */
	public static void setSpeakerModeAsync(final boolean isUnmute,
			final Context context, boolean withProgress) {
		
		if (getCallState() != UserAgent.UA_STATE_INCALL) {
			return;
		}
		
		String groupNum = getCallTargetNum();
		if (TextUtils.isEmpty(groupNum)) {
			return;
		}
		
		final String targetNum = groupNum;
		TransceiverUtils.getGroupInfoAsync(groupNum, new ResultListener<GroupInfo>() {

			@Override
			public void onResultsSucceded(final GroupInfo result) {
				if (result != null) {
					MemberInfo info = result.getSelfMemberInfo();
					// isValid means a change is needed: for example, wanting to unmute (true)
					// while currently muted (true) gives true, and one '*' DTMF flips the state on
					// the PBX side.
					boolean isValid = (info != null && info.isMuted() == isUnmute);
					LogUtils.put(null, "[INTERCOM] set SpeakerMode: "
								+ ((info != null) ? String.valueOf(!info.isMuted()) : "null") + " -> " + isUnmute + " ...isValid? " + isValid);
					
					if (isValid) {
						CallUtils.sendDtmf(getTransceiverUa(), '*');
					}
					// Polls on a separate thread so the async task's listener returns quickly; it
					// runs even when no DTMF was sent, in which case the first poll already
					// matches.
					new Thread() {
						@Override
						public void run() {
							// Up to 50 polls with a 20 ms pause after each. Each poll calls
							// getGroupInfo, which is a full HTTP fetch that also refreshes the
							// group cache. The redraw intent is sent on the first match or after
							// the last poll.
							for(int i = 0; i < 50; i ++) {
								GroupInfo info2 = TransceiverUtils.getGroupInfo(targetNum);
								if(info2 != null && info2.getSelfMemberInfo() != null) {
									boolean now = info2.getSelfMemberInfo().isMuted();
									if(now == !isUnmute) {
										LocalBroadcastReceiver.sendChangeScreenDisplayIntent();
										return;
									}
								}
								try {
									Thread.sleep(20);
								} catch(Exception ex) {
								}
							}
							LogUtils.put(null, "[INTERCOM] ....LoopEnd");
							LocalBroadcastReceiver.sendChangeScreenDisplayIntent();
						}
					}.start();
				}
			}

			@Override
			public void onResultsFail(Exception result) {
				LogUtils.put(null, "[INTERCOM] getSelfMemberInfo() error: " + result);
			}
		}, context, withProgress);
	}
	
	/**
	 * Scheme, "://", the server setting, ":" and port 3000; null when no server is set.
	 */
	private static String getTransceiverHttpBaseUrl() {
		String serverAddr = getTransceiverServerAddr();
		if (!TextUtils.isEmpty(serverAddr)) {
			StringBuilder sb = new StringBuilder();
			sb.append(PBX_HTTP_PROTOCOL)
				.append("://")
				.append(serverAddr);
			sb.append(":").append(PBX_HTTP_PORT);
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * Credentials sent with every PBX API call. Each call returns a new map, so callers can add
	 * their own keys safely.
	 */
	private static Map<String, String> getApiParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("contClientCode", MotSettings.MiveRo.getCustomerCode());
		params.put("authId", MotSettings.MiveRo.getUserId());
		params.put("authPass", MotSettings.MiveRo.getPasswd());
		return params;
	}
	
	/**
	 * 権限情報取得
	 * @param l
	 */
	public static void getPermissionsAsync(final ResultListener<Boolean> l,
			final Context context, boolean withProgress) {
		
		// Stores the three permission flags from the "permission" object. Any failure (no
		// connection, no body, a JSON error or result false) falls through and clears all three.
		MotAsyncTask<Boolean> task = new MotAsyncTask<Boolean>(new Command<Boolean>() {

			@Override
			public Boolean execute() throws JSONException, IOException {
				Map<String, String> params = getApiParams();
				params.put("number", getTransceiverExtNum());
				
				HttpURLConnection urlConnection = HttpConnUtils.sendPostRequest(Api.GET_PERMISSION.getPath(),
						"application/json", params);
				if(urlConnection != null) {
					String rtnStr = HttpConnUtils.getHttpResponse(urlConnection);
					if(rtnStr != null) {
						try {
							AuthResult result = AuthResult.create(rtnStr);
							if(result != null && result.isSuccess()) {
								JSONObject jsonObject = result.getJSONObject();
								jsonObject = jsonObject.getJSONObject("permission");
								
								final boolean canEditConferenceInfo = jsonObject.getBoolean("conferenceEdit");
								final boolean canInviteMember = jsonObject.getBoolean("invite");
								final boolean canForceOutMember = jsonObject.getBoolean("kick");
								
								MotSettings.Phone.Transceiver.setPermissions(canEditConferenceInfo, canInviteMember, canForceOutMember);
								
								return true;
							}
						} catch (Exception ex) {
							LogUtils.put(null, "[INTERCOM] JSON parse error: " + ex);
						}
					}
				}
				// Reached on every failure path, so the can* checks return false rather than keep
				// stale permissions.
				MotSettings.Phone.Transceiver.setPermissions(false, false, false);
				return false;
			}
		}, l, context, withProgress);
		
		task.execute();
	}
	
	/**
	 * Replaces the cache under its lock; null leaves it empty.
	 */
	private static void setCachedGroupList(List<GroupInfo> groupInfoList) {
		synchronized (sCachedGroupList) {
			sCachedGroupList.clear();
			if (groupInfoList != null) {
				sCachedGroupList.addAll(groupInfoList);
			}
		}
	}
	
	/**
	 * Linear search of the cache by extension number. Empty input or no match gives null, and no
	 * network call is made.
	 */
	public static GroupInfo getCachedGroupInfo(String groupNum) {
		if (!TextUtils.isEmpty(groupNum)) {
			synchronized (sCachedGroupList) {
				for (GroupInfo info : sCachedGroupList) {
					if (groupNum.equals(info.getExtNum())) {
						return info;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Only finds the group if a previous group-list fetch cached it.
	 */
	public static GroupInfo getCurrentCallGroup() {
		String groupNum = TransceiverUtils.getCallTargetNum();
		return TransceiverUtils.getCachedGroupInfo(groupNum);
	}
	
	public static void saveCurrentCallGroup() {
		TransceiverUtils.setLastSelectedGroup(getCurrentCallGroup());
	}
	
	/**
	 * グループリスト取得
	 * @param l
	 */
	public static void getAllGroupListAsync(final ResultListener<List<GroupInfo>> l, final Context context, boolean withProgress) {
		getGroupListAsync(true, l, context, withProgress);
	}
	public static void getParticipatedGroupListAsync(final ResultListener<List<GroupInfo>> l, final Context context, boolean withProgress) {
		getGroupListAsync(false, l, context, withProgress);
	}
	
	private static void getGroupListAsync(final boolean includeNotBelongTo, final ResultListener<List<GroupInfo>> l, final Context context, boolean withProgress) {
		MotAsyncTask<List<GroupInfo>> task = new MotAsyncTask<List<GroupInfo>>(new Command<List<GroupInfo>>() {

			@Override
			public List<GroupInfo> execute() throws JSONException, IOException {
				return getGroupList(includeNotBelongTo);
			}
		}, l, context, withProgress);
		
		task.execute();
	}
	
	/**
	 * Calls getConferences and turns each conference into a GroupInfo whose members are all marked
	 * as participants and sorted. Every group goes into the cache. The returned list holds all
	 * groups when includeNotBelongTo is true, otherwise only those with this user as a member. A
	 * failure returns an empty list and also empties the cache.
	 */
	private static List<GroupInfo> getGroupList(boolean includeNotBelongTo) {
		List<GroupInfo> groupInfoList = new ArrayList<GroupInfo>();
		List<GroupInfo> permitedGroupList = new ArrayList<GroupInfo>();
		Map<String, String> params = getApiParams();
		
		HttpURLConnection urlConnection = HttpConnUtils.sendPostRequest(Api.GET_GROUP_LIST.getPath(), "application/json", params);
		if(urlConnection != null) {
			String rtnStr = HttpConnUtils.getHttpResponse(urlConnection);
			if(rtnStr != null) {
				try {
					AuthResult result = AuthResult.create(rtnStr);
					if(result != null && result.isSuccess()) {
						Gson gson = new Gson();
						// A malformed conference or member entry throws here and stops the loop.
						// The outer catch keeps the groups parsed before it.
						JSONArray conferenceListJson = result.getJSONObject().getJSONArray("conferences");
						for (int i = 0; i < conferenceListJson.length(); i++) {
							JSONObject conferenceJson = conferenceListJson.getJSONObject(i);
							GroupInfo groupInfo = gson.fromJson(conferenceJson.toString(), GroupInfo.class);
							JSONArray memberListJson = conferenceJson.getJSONArray("member");
							List<MemberInfo> memberInfoList = new ArrayList<MemberInfo>();
							for (int j = 0; j < memberListJson.length(); j++) {
								JSONObject memberJson = memberListJson.getJSONObject(j);
								MemberInfo memberInfo = gson.fromJson(memberJson.toString(), MemberInfo.class);
								// Members from the server list are all current participants,
								// unlike the contact-list entries built in
								// getTransceiverContactListAsync.
								memberInfo.setParticipantFlg(true);
								memberInfoList.add(memberInfo);
							}
							// Relies on MemberInfo's natural ordering.
							Collections.sort(memberInfoList);
							groupInfo.setPerticipantMemberList(memberInfoList);
							
							permitedGroupList.add(groupInfo);
							if(includeNotBelongTo || groupInfo.getSelfMemberInfo() != null) {
								groupInfoList.add(groupInfo);
							}
						}
					}
				} catch (Exception ex) {
					LogUtils.put(null, "[INTERCOM] JSON parse error: " + ex);
				}
			}
		}
		// Runs even after a failed request, so the cache always reflects the latest fetch result.
		setCachedGroupList(permitedGroupList);
		return groupInfoList;
	}
	
	/**
	 * グループ情報取得
	 * @param groupNum
	 * @param l
	 */
	public static void getGroupInfoAsync(final String groupNum, final ResultListener<GroupInfo> l, final Context context, boolean withProgress) {
		MotAsyncTask<GroupInfo> task = new MotAsyncTask<GroupInfo>(new Command<GroupInfo>() {

			@Override
			public GroupInfo execute() throws JSONException, IOException {
				if(TextUtils.isEmpty(groupNum)) {
					return null;
				}
				return getGroupInfo(groupNum);
			}
		}, l, context, withProgress);
		
		task.execute();
	}
	
	/**
	 * Blocking: fetches the full list over HTTP (refreshing the cache) and returns the group whose
	 * extension number matches, or null.
	 */
	public static GroupInfo getGroupInfo(String groupNum) {
		List<GroupInfo> groupList = getGroupList(true);
		if(groupList != null) {
			for (GroupInfo info : groupList) {
				if(!TextUtils.isEmpty(info.getExtNum())) {
					if(info.getExtNum().equals(groupNum)) {
						return info;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * グループ情報設定
	 * @param groupInfo
	 * @param l
	 */
	public static void saveGroupInfoAsync(final GroupInfo groupInfo, final ResultListener<AuthResult> l, final Context context, boolean withProgress) {
		// Sends the group's name, description, password and notice option; a null group or any
		// failed step returns AuthResult(false, null), whose error message is null.
		MotAsyncTask<AuthResult> task = new MotAsyncTask<AuthResult>(new Command<AuthResult>() {

			@Override
			public AuthResult execute() throws JSONException, IOException {
				
				if(groupInfo != null) {
					Map<String, String> params = getApiParams();
					params.put("number", groupInfo.getExtNum());
					params.put("name", groupInfo.getGroupName());
					params.put("description", groupInfo.getDescription());
					params.put("password", groupInfo.getPassword());
					// The boolean is sent as the text "true" or "false".
					params.put("option", String.valueOf(groupInfo.isUseNotice()));
					HttpURLConnection urlConnection = HttpConnUtils.sendPostRequest(Api.SET_GROUP_INFO.getPath(),
							"application/json", params);
					if(urlConnection != null) {
						String rtnStr = HttpConnUtils.getHttpResponse(urlConnection);
						if(rtnStr != null) {
							try {
								AuthResult result = AuthResult.create(rtnStr);
								return result;
							} catch (Exception ex) {
								LogUtils.put(null, "[INTERCOM] JSON parse error: " + ex);
							}
						}
					}
				}
				return new AuthResult(false, null);
			}
		}, l, context, withProgress);
		
		task.execute();
	}
	
	/**
	 * トランシーバーアドレス帳情報取得
	 * @param groupExtNum
	 * @param l
	 */
	public static void getTransceiverContactListAsync(final String groupExtNum, final ResultListener<List<MemberInfo>> l, final Context context, boolean withProgress) {
		MotAsyncTask<List<MemberInfo>> task = new MotAsyncTask<List<MemberInfo>>(new Command<List<MemberInfo>>() {

			@Override
			public List<MemberInfo> execute() throws JSONException, IOException {
				
				// Builds the contact list a member picker can use: cloud phonebook entries that
				// have a transceiver number, each flagged with whether that number is already in
				// the group. It returns null for an empty group number, an unknown group, an
				// invalid cloud login, no response or a parse error.
				if(TextUtils.isEmpty(groupExtNum)) {
					return null;
				}
				GroupInfo groupInfo = getGroupInfo(groupExtNum);
				if(groupInfo == null) {
					return null;
				}
				// Extension numbers of the group's current participants, used later to set each
				// contact's currentMember flag.
				Set<String> currentMemberExtNumList = new HashSet<String>();
				for (MemberInfo member : groupInfo.getParticipantMemberList()) {
					String extNum = (member != null) ? member.getExtNum() : null;
					if (!TextUtils.isEmpty(extNum)) {
						currentMemberExtNumList.add(extNum);
					}
				}
				List<MemberInfo> memberInfoList = new ArrayList<MemberInfo>();
				
				CloudUserInfo cloudInfo = CloudUtility.loginCheck(context);
				if(cloudInfo == null || !cloudInfo.isValid()) {
					return null;
				}
				// This cloud phonebook endpoint takes the same credentials under different key
				// names and as a form-encoded POST.
				Map<String, String> params = new HashMap<String, String>();
				params.put("ContClientCd", MotSettings.MiveRo.getCustomerCode());
				params.put("uid", MotSettings.MiveRo.getUserId());
				params.put("pw", MotSettings.MiveRo.getPasswd());
				String virtual = cloudInfo.getVirtual();
				String domain = cloudInfo.getDomain();
				StringBuilder sb = new StringBuilder();
				// The scheme comes from the CloudUtility in the jp.mivero package, not the
				// imported sharedcontacts one. Domain and virtual path come from the login check
				// above.
				sb.append(jp.mivero.CloudUtility.CLOUD_DEFAULT_SCHEME).append("://");
				sb.append(domain).append("/").append(virtual).append("/outside_api/cloudphonebook/");
				sb.append("getCloudPhonebookListAction.aspx");
				HttpURLConnection urlConnection = HttpConnUtils.sendPostRequest(sb.toString(),
						"application/x-www-form-urlencoded", params);
				String xml = null;
				if(urlConnection != null) {
					xml = HttpConnUtils.getHttpResponse(urlConnection);
				}
				if(xml == null) {
					return null;
				}
				
				InputStream inputStream = null;
				try {
					inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
					XmlPullParser xmlPullParser = Xml.newPullParser();
					xmlPullParser.setInput(inputStream, "UTF-8");
					
					boolean result = false;
					Integer count = 0;
					
					int responseType = xmlPullParser.getEventType();
					SharedContactData contactData = new SharedContactData();
					// Pull-parses the phonebook XML. MiveRo is skipped, each CloudPhonebook opens
					// a new record, and every other start tag is read as text. Contact fields are
					// stored only once a Result of "true" (any case) has been seen.
					while (responseType != XmlPullParser.END_DOCUMENT) {
						String tagName = xmlPullParser.getName();
						switch(responseType) {
						case XmlPullParser.START_TAG:
							if ("MiveRo".equals(tagName)) {
								// 何もしない
							} else if ("CloudPhonebook".equals(tagName)) {
								contactData = new SharedContactData();
							} else {
								// nextText moves the parser to this element's end tag, so the
								// later next() continues with the following element.
								String text = xmlPullParser.nextText();
								if ("Result".equals(tagName)) {
									result = (text != null) ? text.equalsIgnoreCase("true") : false;
								} else if ("ResultCode".equals(tagName) || "Message".equals(tagName)) {
									// 何もしない
								} else if ("CloudPhonebookCount".equals(tagName)) {
									if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
										count = Integer.parseInt(text);
									}
								} else if (result) {
									contactData.set(tagName, text);
								}
							}
							break;
						case XmlPullParser.END_TAG:
							// Closing a CloudPhonebook record keeps it only if it has phones. Its
							// first phone of transceiver type supplies the member number, and
							// records without one are dropped.
							if ("CloudPhonebook".equals(tagName)) {
								List<SharedContactData.PhoneData> phoneList = contactData.getPhoneList();
								if(result && phoneList.size() > 0) {
									String name = contactData.getDisplayName();
									String sort = contactData.getPhoneticName();
									
									String transceiverNum = null;
									for(SharedContactData.PhoneData phone : phoneList) {
										if(phone.getPhoneType() == MotDBUtils.PhoneType.TRANSCEIVER.ordinal()) {
											transceiverNum = phone.getPhoneNum();
											break;
										}
									}
									if(!TextUtils.isEmpty(transceiverNum)) {
										boolean currentMember = currentMemberExtNumList.contains(transceiverNum);
										// Contacts are created unmuted, marked as participants
										// only if their number is already in the group.
										MemberInfo memberInfo = new MemberInfo(name, sort, false, transceiverNum, currentMember);
										memberInfoList.add(memberInfo);
									}
								}
							}
							break;
						}
						responseType = xmlPullParser.next();
					}
					Collections.sort(memberInfoList);
				} catch(Exception ex) {
					// Any parse error discards the whole list rather than returning part of it.
					memberInfoList = null;
				} finally {
					if(inputStream != null) {
						try {
							inputStream.close();
							inputStream = null;
						} catch(Exception ex) {
						}
					}
				}
				return memberInfoList;
			}
		}, l, context, withProgress);
		
		task.execute();
	}
	
	public static void saveGroupParticipantsAsync(final String groupNum, final List<String> memberExtNumList, final ResultListener<AuthResult> l, final Context context, boolean withProgress) {
		MotAsyncTask<AuthResult> task = new MotAsyncTask<AuthResult>(new Command<AuthResult>() {

			@Override
			public AuthResult execute() throws JSONException, IOException {
				
				// Joins the numbers with commas, e.g. ["101", "102"] gives "101,102"; an empty
				// list sends an empty member string.
				StringBuilder listSb = new StringBuilder();
				for (String memberExtNum : memberExtNumList) {
					if (listSb.length() > 0) {
						listSb.append(",");
					}
					listSb.append(memberExtNum);
				}
				String memberText = listSb.toString();
				
				Map<String, String> params = getApiParams();
				params.put("number", groupNum);
				params.put("member", memberText);
				HttpURLConnection urlConnection = HttpConnUtils.sendPostRequest(Api.SET_GROUP_MEMBERS.getPath(),
						"application/json", params);
				if(urlConnection != null) {
					String rtnStr = HttpConnUtils.getHttpResponse(urlConnection);
					if(rtnStr != null) {
						try {
							AuthResult result = AuthResult.create(rtnStr);
							return result;
						} catch (Exception ex) {
							LogUtils.put(null, "[INTERCOM] JSON parse error: " + ex);
						}
					}
				}
				return new AuthResult(false, null);
			}
		}, l, context, withProgress);
		
		task.execute();
	}
	
	
	/**
	 * Same request shape as saveGroupParticipantsAsync, sent to the inviteMember endpoint;
	 * failures come back as AuthResult(false, null).
	 */
	public static void inviteMembersAsync(final String groupNum, final List<String> memberExtNumList, final ResultListener<AuthResult> l, final Context context, boolean withProgress) {
		MotAsyncTask<AuthResult> task = new MotAsyncTask<AuthResult>(new Command<AuthResult>() {

			@Override
			public AuthResult execute() throws JSONException, IOException {
				
				StringBuilder listSb = new StringBuilder();
				for (String memberExtNum : memberExtNumList) {
					if (listSb.length() > 0) {
						listSb.append(",");
					}
					listSb.append(memberExtNum);
				}
				String memberText = listSb.toString();
				
				Map<String, String> params = getApiParams();
				params.put("number", groupNum);
				params.put("member", memberText);
				HttpURLConnection urlConnection = HttpConnUtils.sendPostRequest(Api.INVITE_MEMBER.getPath(),
						"application/json", params);
				if(urlConnection != null) {
					String rtnStr = HttpConnUtils.getHttpResponse(urlConnection);
					if(rtnStr != null) {
						try {
							AuthResult result = AuthResult.create(rtnStr);
							return result;
						} catch (Exception ex) {
							LogUtils.put(null, "[INTERCOM] JSON parse error: " + ex);
						}
					}
				}
				return new AuthResult(false, null);
			}
		}, l, context, withProgress);
		
		task.execute();
	}
	
	/**
	 * Same request shape as saveGroupParticipantsAsync, sent to the kickMember endpoint to remove
	 * the listed members.
	 */
	public static void forceOutMembersAsync(final String groupNum, final List<String> memberExtNumList, final ResultListener<AuthResult> l, final Context context, boolean withProgress) {
		MotAsyncTask<AuthResult> task = new MotAsyncTask<AuthResult>(new Command<AuthResult>() {

			@Override
			public AuthResult execute() throws JSONException, IOException {
				
				StringBuilder listSb = new StringBuilder();
				for (String memberExtNum : memberExtNumList) {
					if (listSb.length() > 0) {
						listSb.append(",");
					}
					listSb.append(memberExtNum);
				}
				String memberText = listSb.toString();
				
				Map<String, String> params = getApiParams();
				params.put("number", groupNum);
				params.put("member", memberText);
				HttpURLConnection urlConnection = HttpConnUtils.sendPostRequest(Api.FORCE_OUT_MEMBER.getPath(),
						"application/json", params);
				if(urlConnection != null) {
					String rtnStr = HttpConnUtils.getHttpResponse(urlConnection);
					if(rtnStr != null) {
						try {
							AuthResult result = AuthResult.create(rtnStr);
							return result;
						} catch (Exception ex) {
							LogUtils.put(null, "[INTERCOM] JSON parse error: " + ex);
						}
					}
				}
				return new AuthResult(false, null);
			}
		}, l, context, withProgress);
		
		task.execute();
	}
	
	/**
	 * Read on each call, so the headset handlers follow a changed setting at once.
	 */
	public static UnmuteActionMode getUnmuteActionMode() {
		return MotSettings.Phone.Transceiver.getUnmuteActionMode();
	}
}
