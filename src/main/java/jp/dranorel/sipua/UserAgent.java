package jp.dranorel.sipua;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import jp.dranorel.DranoRelApp;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.codecs.Codec;
import jp.dranorel.codecs.Codecs;
import jp.dranorel.codecs.VideoConfig;
import jp.dranorel.media.JAudioLauncherWebrtc;
import jp.dranorel.media.RtpStreamReceiver;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.MotSettings.Phone.AccountType;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.VoipAudioService;
import jp.dranorel.sipua.ui.Receiver;

import org.dratevan.sdp.SessionDescriptor;
import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.call.CCTransferCall;
import org.dratevan.sip.call.Call;
import org.dratevan.sip.call.ExtendedCall;
import org.dratevan.sip.call.ExtendedCallListener;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.PCalledPartyIdHeader;
import org.dratevan.sip.header.PXExtensionNameHeader;
import org.dratevan.sip.header.PXUserInfoHeader;
import org.dratevan.sip.header.ReasonHeader;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.provider.SipProvider;

/**
 * The call engine of one account: it places and answers calls over the SIP stack, negotiates the
 * media from the SDP, starts and stops the audio through VoipAudioService, and reports each
 * change of its state to Receiver.onState (the UA_STATE_* values and the others below).
 */
public class UserAgent implements ExtendedCallListener {

	/** No call. */
	public static final int UA_STATE_IDLE = 0;
	/** An incoming call rings. */
	public static final int UA_STATE_INCOMING_CALL = 1;
	/** An outgoing call is being set up. */
	public static final int UA_STATE_OUTGOING_CALL = 2;
	/** The call is established. */
	public static final int UA_STATE_INCALL = 3;
	/** The call is on hold (held by this side). */
	public static final int UA_STATE_HOLD = 4;
	/** A transfer (REFER) or park of the call is in progress. */
	public static final int UA_STATE_TRANSFER = 5;
	/** An outgoing call plays early media (183 with SDP) before it is answered. */
	public static final int UA_STATE_EARLY_MEDIA = 7;

	/** Payload type offered for RFC 2833 telephone events. */
	private static final int DTMF_PAYLOAD_TYPE = 101;
	/** Duration of a DTMF tone sent by SIP INFO, in ms. */
	private static final int DTMF_INFO_DURATION = 160;
	private static final int AUDIO_SAMPLE_SIZE = 16;

	protected UserAgentProfile user_profile;
	protected SipProvider sip_provider;

	/** The call in progress, or the call that listens for an incoming INVITE. */
	protected CCTransferCall call;
	/** The call that listens while another call is in progress (to answer 486 Busy Here). */
	protected CCTransferCall busy_call;

	private int call_state = UA_STATE_IDLE;
	private String local_sdp;
	private String remote_sdp;
	private boolean pstnflg = false;
	private boolean behind = false;
	private boolean parking = false;
	/** State to return to when a transfer fails. */
	private int state_before_transfer = UA_STATE_INCALL;

	/** True from the INVITE until the call is established or ends. */
	public boolean sipcall = false;

	public int remote_video_port = 0;
	public int local_video_port = 0;
	public int video_payloadNo = 0;
	public String remote_media_address;
	public String remote_sprop_parameter;
	public String remote_level_id;

	private String remote_party;
	private String pxUserInfo;
	private String pxExtName;
	private String pcpiHeaderInfo;
	private String answererNumber;

	private VoipAudioService.VoipAudioServiceBinder audioBinder;
	private boolean audioBound = false;
	private boolean mediaPending = false;
	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (UserAgent.this) {
				if (service instanceof VoipAudioService.VoipAudioServiceBinder) {
					audioBinder = (VoipAudioService.VoipAudioServiceBinder) service;
				}
				if (mediaPending) {
					mediaPending = false;
					launchMediaApplication();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (UserAgent.this) {
				audioBinder = null;
				audioBound = false;
			}
		}
	};

	public UserAgent(SipProvider sip_provider, UserAgentProfile user_profile) {
		this.sip_provider = sip_provider;
		this.user_profile = user_profile;
		local_video_port = VideoConfig.LOCAL_PORT;
	}

	public UserAgentProfile getUaProfile() {
		return user_profile;
	}

	public SipProvider getSipProvider() {
		return sip_provider;
	}

	public boolean isForTransceiver() {
		return user_profile != null && user_profile.getAccountType() == AccountType.TRANSCEIVER;
	}

	public synchronized int getState() {
		return call_state;
	}

	public synchronized boolean statusIs(int state) {
		return call_state == state;
	}

	/**
	 * The local SDP of the call (the offer, or the answer once negotiated), or null without a call.
	 */
	public synchronized SessionDescriptor getLocalSdp() {
		return (local_sdp == null) ? null : new SessionDescriptor(local_sdp);
	}

	private void printLog(String str) {
		LogUtils.put("SIP", "UA[" + (user_profile == null ? "-" : user_profile.getAccountType()) + "] " + str);
	}

	/**
	 * Changes the state and reports it. Receiver.onState keeps the state of the call slot.
	 */
	private void changeStatus(int state, String caller) {
		synchronized (this) {
			if (call_state == state) {
				return;
			}
			call_state = state;
		}
		report(state, caller);
	}

	/** Reports a state already set under the lock. */
	private void report(int state, String caller) {
		printLog("state -> " + state + " (" + caller + ")");
		Receiver.onState(this, state, caller);
	}

	// ************************* incoming calls *************************

	/**
	 * Waits for an incoming call. Returns false while a call is in progress or without a provider.
	 */
	public synchronized boolean listen() {
		if (sip_provider == null || user_profile == null) {
			return false;
		}
		if (call_state != UA_STATE_IDLE) {
			return false;
		}
		if (call != null) {
			call.hangup();
		}
		call = newCall();
		call.listen();
		return true;
	}

	private CCTransferCall newCall() {
		return new CCTransferCall(sip_provider, user_profile.from_url, user_profile.contact_url,
				user_profile.username, user_profile.realm, user_profile.passwd, this);
	}

	/** Keeps a listener while a call is in progress, so another INVITE gets 486 Busy Here. */
	private void listenBusy() {
		if (busy_call != null) {
			busy_call.hangup();
		}
		busy_call = newCall();
		busy_call.listen();
	}

	@Override
	public void onCallIncoming(Call call, NameAddress callee, NameAddress caller, String sdp, Message invite) {
		if (call == busy_call) {
			printLog("incoming call while busy: 486");
			call.refuse(486, "Busy Here");
			listenBusy();
			return;
		}
		synchronized (this) {
			if (call != this.call || call_state != UA_STATE_IDLE) {
				return;
			}
			remote_sdp = sdp;
			remote_party = caller.toString();
			readPxHeaders(invite);
			sipcall = true;
			// set before the lock is left, so that a listen() meanwhile keeps this call
			call_state = UA_STATE_INCOMING_CALL;
		}
		listenBusy();
		call.ring(null);
		CallConnectionManager.setLastUseUa(this);
		boolean isVideo = hasVideo(sdp) && MotSettings.Phone.useVideo();
		Receiver.setCallType(isVideo ? Receiver.CallType.VIDEO : Receiver.CallType.VOICE);
		LocalBroadcastReceiver.sendPXInfoReceivedIntent(caller.toString(), pxUserInfo, pxExtName, pcpiHeaderInfo);
		printLog("state -> " + UA_STATE_INCOMING_CALL + " (" + caller + ")");
		Receiver.onStateEx(this, UA_STATE_INCOMING_CALL, caller.toString(), true,
				callee == null ? null : callee.toString());
	}

	private void readPxHeaders(Message msg) {
		Header h = msg.getHeader("P-X-UserInfo");
		pxUserInfo = (h == null) ? null : new PXUserInfoHeader(h).getInfo();
		h = msg.getHeader("P-X-ExtensionName");
		pxExtName = (h == null) ? null : new PXExtensionNameHeader(h).getExtensionName();
		pcpiHeaderInfo = pcpiOf(msg);
		answererNumber = null;
	}

	private static String pcpiOf(Message msg) {
		Header h = msg.getHeader("P-Called-Party-ID");
		return (h == null) ? null : new PCalledPartyIdHeader(h).getInfo();
	}

	public synchronized String getPxUserInfo() {
		return pxUserInfo;
	}

	public synchronized String getPxExtName() {
		return pxExtName;
	}

	public synchronized String getPCPIHeaderInfo() {
		return pcpiHeaderInfo;
	}

	public synchronized String getAnswererNumber() {
		return answererNumber;
	}

	public synchronized void clearPXHeaders() {
		pxUserInfo = null;
		pxExtName = null;
		pcpiHeaderInfo = null;
		answererNumber = null;
	}

	/** Answers the ringing call with audio only. */
	public boolean voice_accept() {
		return accept(false);
	}

	/** Answers the ringing call with audio and, when offered, video. */
	public boolean video_accept() {
		return accept(true);
	}

	private boolean accept(boolean withVideo) {
		CCTransferCall c;
		String answer;
		synchronized (this) {
			if (call_state != UA_STATE_INCOMING_CALL || call == null) {
				return false;
			}
			answer = buildAnswer(remote_sdp, withVideo);
			c = call;
			if (answer == null) {
				printLog("no common codec: 488");
				Receiver.setCallEndReason(Receiver.CallEndState.NO_CODEC);
				call.refuse(488, "Not Acceptable Here");
			} else {
				local_sdp = answer;
			}
		}
		if (answer == null) {
			endCall(false);
			return false;
		}
		c.accept(answer);
		synchronized (this) {
			sipcall = false;
		}
		changeStatus(UA_STATE_INCALL, null);
		launchMediaApplication();
		return true;
	}

	/** Refuses the ringing call with 486 Busy Here. */
	public void busy() {
		CCTransferCall c;
		synchronized (this) {
			if (call_state != UA_STATE_INCOMING_CALL || call == null) {
				return;
			}
			c = call;
		}
		c.refuse(486, "Busy Here");
		endCall(false);
	}

	@Override
	public void onCallCancel(Call call, Message cancel) {
		if (call != this.call) {
			return;
		}
		Header h = cancel.getHeader("Reason");
		synchronized (this) {
			answererNumber = (h == null) ? null : new ReasonHeader(h).getAnswererNum();
		}
		printLog("incoming call canceled" + (answererNumber == null ? "" : " (answered by " + answererNumber + ")"));
		endCall(false);
	}

	// ************************* outgoing calls *************************

	/**
	 * Calls target (a number, or user@host).
	 *
	 * @param use_vpn    customisation switch of the caller, not used by this engine
	 * @param isBehind   a background call whose start is not logged to the partner app
	 * @param button_key line key sent as X-Nyc-Linekey-ctl ("key=outgoing"), or null
	 * @param isPushCall answering a push: the call to the pickup number
	 */
	public boolean call(String target, String use_vpn, boolean isBehind, String button_key, boolean isPushCall) {
		CCTransferCall c;
		String target_url;
		synchronized (this) {
			if (sip_provider == null || user_profile == null || TextUtils.isEmpty(target)) {
				return false;
			}
			if (call_state != UA_STATE_IDLE) {
				printLog("call(" + target + ") refused: state=" + call_state);
				return false;
			}
			target_url = completeTarget(target);
			if (call != null) {
				call.hangup();
			}
			boolean video = Receiver.isCallType(Receiver.CallType.VIDEO) && MotSettings.Phone.enableMakeVideoCall();
			local_sdp = buildOffer(video, false);
			remote_sdp = null;
			clearPXHeaders();
			behind = isBehind;
			remote_party = target;
			parking = false;
			sipcall = true;
			call = newCall();
			c = call;
			// set before the lock is left, so that a listen() meanwhile keeps this call
			call_state = UA_STATE_OUTGOING_CALL;
		}
		printLog("calling " + target_url);
		listenBusy();
		CallConnectionManager.setLastUseUa(this);
		report(UA_STATE_OUTGOING_CALL, target);
		// the line key goes out as the X-Nyc-Linekey-ctl header
		c.call(target_url, user_profile.from_url, user_profile.contact_url, local_sdp,
				TextUtils.isEmpty(button_key) ? null : button_key, null, null);
		return true;
	}

	/** A call in the background, e.g. the answer-phone number that opens an entrance. */
	public boolean behindCall(String number) {
		return call(number, null, true, null, false);
	}

	private String completeTarget(String target) {
		String t = target;
		if (t.startsWith("sip:") || t.startsWith("sips:")) {
			return t;
		}
		if (t.indexOf('@') < 0) {
			t = t + "@" + user_profile.realm;
			if (user_profile.sipport > 0 && user_profile.realm != null && user_profile.realm.indexOf(':') < 0) {
				t = t + ":" + user_profile.sipport;
			}
		}
		return "sip:" + t;
	}

	@Override
	public void onCallRinging(Call call, Message resp) {
		if (call != this.call) {
			return;
		}
		String sdp = resp.getBody();
		if (!TextUtils.isEmpty(sdp) && resp.getStatusLine().getCode() == 183) {
			// early media: play what the peer sends before the answer
			synchronized (this) {
				remote_sdp = sdp;
				local_sdp = negotiate(local_sdp, sdp);
			}
			changeStatus(UA_STATE_EARLY_MEDIA, null);
			launchMediaApplication();
			return;
		}
		CallControlService.sendStartRingBackToneIntent(user_profile.getAccountType());
	}

	@Override
	public void onCallAccepted(Call call, String sdp, Message resp) {
		if (call != this.call) {
			return;
		}
		CallControlService.sendStopRingBackToneIntent();
		synchronized (this) {
			sipcall = false;
			if (!TextUtils.isEmpty(sdp)) {
				remote_sdp = sdp;
				local_sdp = negotiate(local_sdp, sdp);
			}
			readPxHeadersOnAccept(resp);
		}
		int old = getState();
		if (old == UA_STATE_HOLD || old == UA_STATE_TRANSFER) {
			return;
		}
		if (local_sdp == null) {
			printLog("no common codec in the answer: BYE");
			Receiver.setCallEndReason(Receiver.CallEndState.NO_CODEC);
			hangup();
			return;
		}
		changeStatus(UA_STATE_INCALL, null);
		launchMediaApplication();
	}

	private void readPxHeadersOnAccept(Message resp) {
		String pcpi = pcpiOf(resp);
		if (pcpi != null) {
			pcpiHeaderInfo = pcpi;
		}
	}

	@Override
	public void onCallRefused(Call call, String reason, Message resp) {
		if (call != this.call) {
			return;
		}
		int code = resp == null ? 0 : resp.getStatusLine().getCode();
		printLog("call refused: " + code + " " + reason);
		switch (code) {
			case 486:
			case 600:
				Receiver.setCallEndReason(Receiver.CallEndState.BUSY);
				break;
			case 404:
			case 604:
				Receiver.setCallEndReason(Receiver.CallEndState.NOT_FOUND);
				break;
			case 480:
				Receiver.setCallEndReason(Receiver.CallEndState.TEMPORARILY_UNAVAILABLE);
				break;
			case 415:
			case 488:
			case 606:
				Receiver.setCallEndReason(Receiver.CallEndState.NO_CODEC);
				break;
			default:
				break;
		}
		endCall(true);
	}

	@Override
	public void onCallTimeout(Call call) {
		if (call != this.call) {
			return;
		}
		printLog("call timeout");
		Receiver.setCallEndReason(Receiver.CallEndState.TEMPORARILY_UNAVAILABLE);
		endCall(true);
	}

	@Override
	public void onCallRedirection(Call call, String reason, java.util.Vector<String> contact_list, Message resp) {
		if (call != this.call) {
			return;
		}
		printLog("call redirected: " + reason);
		endCall(true);
	}

	@Override
	public void onCallConfirmed(Call call, String sdp, Message ack) {
		if (call != this.call) {
			return;
		}
		if (!TextUtils.isEmpty(sdp)) {
			// the offer came in the ACK (INVITE without offer)
			synchronized (this) {
				remote_sdp = sdp;
				local_sdp = negotiate(local_sdp, sdp);
			}
			launchMediaApplication();
		}
	}

	// ************************* in the call *************************

	@Override
	public void onCallModifying(Call call, String sdp, Message invite) {
		if (call != this.call) {
			return;
		}
		// re-INVITE from the peer (e.g. its hold): answer with our media, in the direction that
		// matches the offer
		String answer;
		synchronized (this) {
			if (!TextUtils.isEmpty(sdp)) {
				remote_sdp = sdp;
			}
			answer = buildAnswer(remote_sdp, remote_video_port != 0);
			if (answer == null) {
				answer = local_sdp;
			} else {
				local_sdp = answer;
			}
			readPxHeaders(invite);
		}
		call.accept(answer);
		LocalBroadcastReceiver.sendPXInfoReceivedIntent(remoteNumber(call), pxUserInfo, pxExtName, pcpiHeaderInfo);
	}

	/**
	 * Puts the call on hold, or takes it off hold, with a re-INVITE (sendonly / sendrecv).
	 *
	 * @param contact the contact to send, null for the profile's
	 * @param time    unused delay
	 */
	public void reInvite(String contact, int time) {
		CCTransferCall c;
		String sdp;
		int next;
		synchronized (this) {
			if (call == null || (call_state != UA_STATE_INCALL && call_state != UA_STATE_HOLD)) {
				return;
			}
			boolean hold = (call_state == UA_STATE_INCALL);
			sdp = buildOffer(remote_video_port != 0, hold);
			String negotiated = negotiate(sdp, remote_sdp);
			if (negotiated != null) {
				sdp = negotiated;
			}
			local_sdp = sdp;
			next = hold ? UA_STATE_HOLD : UA_STATE_INCALL;
			if (!hold) {
				// the hold answer is stale: the media starts from the answer to this offer
				remote_sdp = null;
			}
			c = call;
		}
		c.modify(sdp);
		if (next == UA_STATE_HOLD) {
			closeMediaApplication(false);
		}
		changeStatus(next, null);
		if (next == UA_STATE_INCALL) {
			launchMediaApplication();
		}
	}

	public void set_pstnflg(boolean flg) {
		pstnflg = flg;
	}

	@Override
	public void onCallReInviteAccepted(Call call, String sdp, Message resp) {
		if (call != this.call || TextUtils.isEmpty(sdp)) {
			return;
		}
		synchronized (this) {
			remote_sdp = sdp;
		}
		if (statusIs(UA_STATE_INCALL)) {
			launchMediaApplication();
		}
	}

	@Override
	public void onCallReInviteRefused(Call call, String reason, Message resp) {
		printLog("re-INVITE refused: " + reason);
	}

	@Override
	public void onCallReInviteTimeout(Call call) {
		printLog("re-INVITE timeout");
	}

	/**
	 * Sends a DTMF digit: in the RTP stream (RFC 2833) while the audio runs, else by SIP INFO.
	 */
	public void sendDtmf(char c) {
		JAudioLauncherWebrtc audio = currentAudio();
		if (audio == null || !audio.sendDTMF(c)) {
			info(c, DTMF_INFO_DURATION);
		}
	}

	/** Sends a DTMF digit by SIP INFO (application/dtmf-relay). */
	public void info(char c) {
		info(c, DTMF_INFO_DURATION);
	}

	public void info(char c, int duration) {
		CCTransferCall cl;
		synchronized (this) {
			cl = call;
			if (cl == null || call_state == UA_STATE_IDLE) {
				return;
			}
		}
		cl.info(c, duration);
	}

	/**
	 * Transfers the call to target with REFER (blind transfer); the call ends when the transfer
	 * succeeds and returns to its former state when it fails.
	 */
	public void onCallTransfer(String target, int time) {
		CCTransferCall c;
		synchronized (this) {
			if (call == null || TextUtils.isEmpty(target)
					|| (call_state != UA_STATE_INCALL && call_state != UA_STATE_HOLD)) {
				return;
			}
			state_before_transfer = call_state;
			c = call;
		}
		changeStatus(UA_STATE_TRANSFER, null);
		c.transfer(completeTarget(target), null);
	}

	/**
	 * Parks the call on the park number num (as the park key builds it: prefix, key and server)
	 * by a transfer.
	 */
	public boolean callpark(String num) {
		synchronized (this) {
			if (call == null || TextUtils.isEmpty(num)
					|| (call_state != UA_STATE_INCALL && call_state != UA_STATE_HOLD)) {
				return false;
			}
			parking = true;
		}
		onCallTransfer(num, 0);
		return true;
	}

	@Override
	public void onCallTransfer(ExtendedCall call, NameAddress refer_to, NameAddress refered_by, Message refer) {
		// a transfer asked by the peer is not supported
		if (call == this.call) {
			call.refuseTransfer();
		}
	}

	@Override
	public void onCallTransferAccepted(ExtendedCall call, Message resp) {
		printLog("transfer accepted");
	}

	@Override
	public void onCallTransferRefused(ExtendedCall call, String reason, Message resp) {
		transferFailed(call, reason);
	}

	@Override
	public void onCallTransferSuccess(ExtendedCall call, Message notify) {
		if (call != this.call) {
			return;
		}
		printLog("transfer succeeded");
		if (parking) {
			Receiver.setCallEndReason(Receiver.CallEndState.PARKED);
		}
		call.hangup();
		endCall(false);
	}

	@Override
	public void onCallTransferFailure(ExtendedCall call, String reason, Message notify) {
		transferFailed(call, reason);
	}

	private void transferFailed(ExtendedCall call, String reason) {
		if (call != this.call) {
			return;
		}
		printLog("transfer failed: " + reason);
		synchronized (this) {
			parking = false;
		}
		changeStatus(state_before_transfer, null);
	}

	// ************************* ending *************************

	/** Ends the call whatever its state: refuses an incoming call, cancels or hangs up. */
	public void hangup() {
		hangup(0, null);
	}

	/**
	 * Ends the call; an incoming call is refused with code / reason when code > 0 (603 Decline
	 * otherwise), an established one is hung up with BYE.
	 */
	public void hangup(int code, String reason) {
		CCTransferCall c;
		int state;
		synchronized (this) {
			c = call;
			state = call_state;
		}
		if (c != null) {
			if (state == UA_STATE_INCOMING_CALL) {
				if (code > 0) {
					c.refuse(code, reason);
				} else {
					c.refuse(603, "Decline");
				}
			} else {
				c.hangup();
			}
		}
		endCall(false);
	}

	/** Cancels the outgoing call, or hangs up the call in progress. */
	public void cancel() {
		hangup();
	}

	@Override
	public void onCallBye(Call call, Message bye) {
		if (call != this.call) {
			return;
		}
		printLog("BYE received");
		endCall(true);
	}

	@Override
	public void onCallClosed(Call call, Message resp) {
		printLog("call closed");
	}

	/**
	 * Stops the media, returns to idle, and listens again.
	 *
	 * @param playBusyTone the peer ended the call: play the busy tone
	 */
	private void endCall(boolean playBusyTone) {
		CallControlService.sendStopRingBackToneIntent();
		closeMediaApplication(playBusyTone);
		synchronized (this) {
			sipcall = false;
			pstnflg = false;
			behind = false;
			parking = false;
			remote_video_port = 0;
			remote_sprop_parameter = null;
			remote_level_id = null;
			if (busy_call != null) {
				busy_call.hangup();
				busy_call = null;
			}
			call = null;
		}
		changeStatus(UA_STATE_IDLE, null);
		listen();
	}

	/** The peer of the call: the caller of an incoming call, the target of an outgoing one. */
	private synchronized String remoteNumber(Call c) {
		return remote_party;
	}

	// ************************* media *************************

	private JAudioLauncherWebrtc currentAudio() {
		return this.equals(VoipAudioService.getCurrentUa()) ? VoipAudioService.getAudioMedia() : null;
	}

	/**
	 * Starts the audio of the negotiated SDP through VoipAudioService (binding to it first).
	 */
	private synchronized void launchMediaApplication() {
		if (remote_sdp == null || local_sdp == null) {
			return;
		}
		SdpInfo remote = SdpInfo.parse(remote_sdp);
		SdpInfo local = SdpInfo.parse(local_sdp);
		remote_media_address = remote.address;
		remote_video_port = remote.videoPort;
		if (remote_video_port != 0) {
			// a video call: the in-call screen's video menu may open the video screen
			Receiver.video_state = 93;
		}
		video_payloadNo = remote.videoPayload;
		remote_sprop_parameter = remote.spropParameterSets;
		remote_level_id = remote.profileLevelId;
		if (remote.audioPort <= 0 || remote.address == null) {
			return;
		}
		if (audioBinder == null) {
			mediaPending = true;
			bindAudioService();
			return;
		}
		int direction = 0;
		if ("sendonly".equals(remote.direction) || "inactive".equals(remote.direction)) {
			direction = -1;
		} else if ("recvonly".equals(remote.direction)) {
			direction = 1;
		}
		int dtmfPt = (remote.dtmfPayload > 0) ? remote.dtmfPayload : 0;
		printLog("media: local " + user_profile.local_port + " -> " + remote.address + ":" + remote.audioPort
				+ " dir=" + direction + " codecs=" + local.audioFormats);
		audioBinder.launchAudioMedia(this, user_profile.local_port, remote.address, remote.audioPort,
				direction, AUDIO_SAMPLE_SIZE, dtmfPt);
	}

	private void bindAudioService() {
		if (audioBound) {
			return;
		}
		Context context = DranoRelApp.getInstance();
		audioBound = context.bindService(new Intent(context, VoipAudioService.class), audioConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void closeMediaApplication(boolean playBusyTone) {
		VoipAudioService.VoipAudioServiceBinder binder;
		synchronized (this) {
			mediaPending = false;
			binder = audioBinder;
		}
		if (binder != null) {
			binder.closeAudioMedia(this, playBusyTone);
		} else if (playBusyTone) {
			AudioManager am = (AudioManager) DranoRelApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
			CallControlService.sendStartBusyToneIntent(am.isSpeakerphoneOn());
		}
	}

	public boolean isMute() {
		JAudioLauncherWebrtc audio = currentAudio();
		return audio != null && audio.isMute();
	}

	public void muteMediaApplication() {
		JAudioLauncherWebrtc audio = currentAudio();
		if (audio != null) {
			audio.muteMedia();
		}
	}

	public void bluetoothMediaApplication() {
		JAudioLauncherWebrtc audio = currentAudio();
		if (audio != null) {
			audio.bluetoothMedia();
		}
	}

	/**
	 * Switches between speaker and receiver; returns the previous mode.
	 */
	public int speakerMediaApplication(int mode) {
		JAudioLauncherWebrtc audio = currentAudio();
		if (audio != null) {
			return audio.speakerMedia(mode);
		}
		int old = RtpStreamReceiver.speakermode;
		RtpStreamReceiver.speakermode = mode;
		return old;
	}

	/**
	 * Steps the call volume up or down by the volume key given.
	 */
	public void setVolume(int keyCode, boolean show) {
		AudioManager am = (AudioManager) DranoRelApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
		int direction = (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? AudioManager.ADJUST_RAISE
				: (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_SAME;
		am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, show ? AudioManager.FLAG_SHOW_UI : 0);
		if (show && Receiver.listener_incall != null) {
			Receiver.listener_incall.showVolume(am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		}
	}

	// ************************* SDP *************************

	private String localAddress() {
		String addr = (sip_provider != null) ? sip_provider.getViaAddress() : null;
		return TextUtils.isEmpty(addr) ? "127.0.0.1" : addr;
	}

	/**
	 * The offer: every usable audio codec, telephone-event, and H.264 when video is asked.
	 */
	String buildOffer(boolean video, boolean hold) {
		List<Integer> numbers = Codecs.getCodecs(isForTransceiver());
		StringBuilder fmts = new StringBuilder();
		StringBuilder attrs = new StringBuilder();
		for (int number : numbers) {
			Codec c = Codecs.get(number);
			if (c == null) {
				continue;
			}
			fmts.append(' ').append(number);
			attrs.append("a=rtpmap:").append(number).append(' ').append(c.userName()).append('/')
					.append(c.samp_rate()).append("\r\n");
		}
		if (fmts.length() == 0) {
			return null;
		}
		fmts.append(' ').append(DTMF_PAYLOAD_TYPE);
		attrs.append("a=rtpmap:").append(DTMF_PAYLOAD_TYPE).append(" telephone-event/8000\r\n");
		attrs.append("a=fmtp:").append(DTMF_PAYLOAD_TYPE).append(" 0-15\r\n");
		attrs.append(hold ? "a=sendonly\r\n" : "a=sendrecv\r\n");
		StringBuilder sdp = sessionHeader();
		sdp.append("m=audio ").append(user_profile.audio_port).append(" RTP/AVP").append(fmts).append("\r\n");
		sdp.append(attrs);
		if (video) {
			sdp.append("m=video ").append(local_video_port).append(" RTP/AVP ")
					.append(VideoConfig.RTP_H264_PAYLOADTYPE).append("\r\n");
			sdp.append("a=rtpmap:").append(VideoConfig.RTP_H264_PAYLOADTYPE).append(' ').append(VideoConfig.H264).append("\r\n");
			sdp.append("a=fmtp:").append(VideoConfig.RTP_H264_PAYLOADTYPE).append(' ').append(VideoConfig.CODEC_PARAMS).append("\r\n");
			sdp.append(hold ? "a=sendonly\r\n" : "a=sendrecv\r\n");
		}
		return sdp.toString();
	}

	private StringBuilder sessionHeader() {
		String addr = localAddress();
		long id = System.currentTimeMillis() / 1000;
		StringBuilder sdp = new StringBuilder();
		sdp.append("v=0\r\n");
		sdp.append("o=").append(TextUtils.isEmpty(user_profile.username) ? "-" : user_profile.username)
				.append(' ').append(id).append(' ').append(id).append(" IN IP4 ").append(addr).append("\r\n");
		sdp.append("s=").append(GlobalParam.APP_NAME).append("\r\n");
		sdp.append("c=IN IP4 ").append(addr).append("\r\n");
		sdp.append("t=0 0\r\n");
		return sdp;
	}

	/**
	 * The answer to an offer: the offered audio codecs that this side can use, in the offer's
	 * order, and the offered telephone-event. null when no codec is common.
	 */
	String buildAnswer(String offer, boolean withVideo) {
		if (offer == null) {
			// INVITE without offer: send our offer in the 200 OK
			return buildOffer(withVideo, false);
		}
		SdpInfo remote = SdpInfo.parse(offer);
		String own = buildOffer(withVideo && remote.videoPort > 0, false);
		String answer = negotiate(own, offer);
		if (answer != null && ("sendonly".equals(remote.direction) || "inactive".equals(remote.direction))) {
			answer = answer.replace("a=sendrecv", "sendonly".equals(remote.direction) ? "a=recvonly" : "a=inactive");
		}
		return answer;
	}

	/**
	 * Keeps, of our SDP, the audio codecs that the other side has too (in the other side's
	 * order), and the video only when the other side has it. null when no audio codec is common.
	 */
	String negotiate(String own, String other) {
		if (own == null || other == null) {
			return own;
		}
		SdpInfo mine = SdpInfo.parse(own);
		SdpInfo theirs = SdpInfo.parse(other);
		List<String> keep = new ArrayList<>();
		for (String fmt : theirs.audioFormats) {
			String name = theirs.rtpmapName(fmt);
			for (String myFmt : mine.audioFormats) {
				String myName = mine.rtpmapName(myFmt);
				boolean match = (name != null && myName != null) ? name.equalsIgnoreCase(myName)
						: fmt.equals(myFmt);
				if (match && !keep.contains(myFmt)) {
					keep.add(myFmt);
				}
			}
		}
		boolean hasCodec = false;
		for (String fmt : keep) {
			String name = mine.rtpmapName(fmt);
			if (name == null || !name.toLowerCase().startsWith("telephone-event")) {
				hasCodec = true;
			}
		}
		if (!hasCodec) {
			return null;
		}
		StringBuilder sdp = new StringBuilder();
		boolean inAudio = false;
		boolean skipMedia = false;
		for (String line : own.split("\r\n")) {
			if (line.startsWith("m=")) {
				inAudio = line.startsWith("m=audio");
				skipMedia = line.startsWith("m=video") && theirs.videoPort <= 0;
				if (skipMedia) {
					continue;
				}
				if (inAudio) {
					String[] parts = line.split(" ");
					StringBuilder m = new StringBuilder(parts[0]).append(' ').append(parts[1]).append(' ').append(parts[2]);
					for (String fmt : keep) {
						m.append(' ').append(fmt);
					}
					sdp.append(m).append("\r\n");
					continue;
				}
			} else if (skipMedia) {
				continue;
			} else if (inAudio && (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:"))) {
				String fmt = line.substring(line.indexOf(':') + 1).split(" ")[0];
				if (!keep.contains(fmt)) {
					continue;
				}
			}
			sdp.append(line).append("\r\n");
		}
		return sdp.toString();
	}

	private static boolean hasVideo(String sdp) {
		return sdp != null && SdpInfo.parse(sdp).videoPort > 0;
	}

	/** What the engine reads of an SDP: addresses, ports, formats, direction, H.264 parameters. */
	static class SdpInfo {
		String address;
		int audioPort;
		int videoPort;
		int videoPayload;
		int dtmfPayload;
		String direction = "sendrecv";
		String spropParameterSets;
		String profileLevelId;
		final List<String> audioFormats = new ArrayList<>();
		final List<String> rtpmaps = new ArrayList<>();

		static SdpInfo parse(String sdp) {
			SdpInfo info = new SdpInfo();
			String media = "";
			for (String raw : sdp.split("\n")) {
				String line = raw.trim();
				if (line.startsWith("c=")) {
					String[] p = line.substring(2).split(" ");
					if (p.length >= 3 && (info.address == null || "audio".equals(media))) {
						info.address = p[2].split("/")[0];
					}
				} else if (line.startsWith("m=")) {
					String[] p = line.substring(2).split(" ");
					media = p[0];
					int port = 0;
					try {
						port = Integer.parseInt(p[1].split("/")[0]);
					} catch (Exception e) {
						// leave 0
					}
					if ("audio".equals(media)) {
						info.audioPort = port;
						for (int i = 3; i < p.length; i++) {
							info.audioFormats.add(p[i]);
						}
					} else if ("video".equals(media)) {
						info.videoPort = port;
						if (p.length > 3) {
							try {
								info.videoPayload = Integer.parseInt(p[3]);
							} catch (NumberFormatException e) {
								// leave 0
							}
						}
					}
				} else if (line.startsWith("a=")) {
					String a = line.substring(2);
					if (a.equals("sendrecv") || a.equals("sendonly") || a.equals("recvonly") || a.equals("inactive")) {
						if ("audio".equals(media) || media.isEmpty()) {
							info.direction = a;
						}
					} else if (a.startsWith("rtpmap:") && "audio".equals(media)) {
						info.rtpmaps.add(a.substring(7));
						if (a.toLowerCase().contains("telephone-event")) {
							try {
								info.dtmfPayload = Integer.parseInt(a.substring(7).split(" ")[0]);
							} catch (NumberFormatException e) {
								// leave 0
							}
						}
					} else if (a.startsWith("fmtp:") && "video".equals(media)) {
						for (String param : a.substring(a.indexOf(' ') + 1).split(";")) {
							String pr = param.trim();
							if (pr.startsWith("sprop-parameter-sets=")) {
								info.spropParameterSets = pr.substring("sprop-parameter-sets=".length());
							} else if (pr.startsWith("profile-level-id=")) {
								info.profileLevelId = pr.substring("profile-level-id=".length());
							}
						}
					}
				}
			}
			return info;
		}

		/** The encoding name of a payload number from its rtpmap, e.g. "PCMU"; null without one. */
		String rtpmapName(String fmt) {
			for (String r : rtpmaps) {
				String[] p = r.split(" ");
				if (p.length >= 2 && p[0].equals(fmt)) {
					return p[1].split("/")[0];
				}
			}
			return null;
		}
	}
}
