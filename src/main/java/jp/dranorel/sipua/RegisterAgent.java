/*
 * Keeps one SIP account registered at its registrar and runs its SUBSCRIBE dialogs for the
 * "dialog", "line-key-set" and "line-key-control" events. register() and unregister() drive a
 * small state machine whose REGISTER transactions run on worker threads. The transaction callbacks
 * move the state on, resend with digest credentials after 401/407, or schedule retries through
 * Receiver. The SUBSCRIBE side builds or reuses requests in getSubscribeMessage, and its dialog
 * callbacks retry through a main-looper Handler after a delay. NOTIFY bodies are parsed into park
 * or line-key states and passed to the primary listener and then to every added sub-listener.
 */
package jp.dranorel.sipua;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.AlarmReceiver;
import jp.dranorel.sipua.ui.Receiver;
import jp.weltenex.TransceiverUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.authentication.DigestAuthentication;
import org.dratevan.sip.dialog.SubscriberDialog;
import org.dratevan.sip.dialog.SubscriberDialogListener;
import org.dratevan.sip.header.AcceptHeader;
import org.dratevan.sip.header.AuthorizationHeader;
import org.dratevan.sip.header.ContactHeader;
import org.dratevan.sip.header.ExpiresHeader;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.ProxyAuthenticateHeader;
import org.dratevan.sip.header.StatusLine;
import org.dratevan.sip.header.ToHeader;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.header.WwwAuthenticateHeader;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.message.SipMethods;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;
import org.dratevan.sip.provider.TransactionIdentifier;
import org.dratevan.sip.transaction.TransactionClient;
import org.dratevan.sip.transaction.TransactionClientListener;
import org.dratevan.tools.Parser;

/**
 * A registration client associated with a user agent. It registers the user
 * agent contact binding at the registrar and manages the SUBSCRIBE dialogs
 * for the "dialog", "line-key-set" and "line-key-control" events.
 */
public class RegisterAgent implements TransactionClientListener, SubscriberDialogListener {

	private static final String TAG = "MOTP/RegisterAgent";

	/**
	 * Pieces of the line-key SUBSCRIBE bodies. A line-key-set entry is "<line number>-set"
	 * followed by CRLF, and startLineKey joins a line number and a setting such as LINE_CTL_ON
	 * with "-", giving "01-ctl=1" for line "01".
	 */
	public static final String STRLR = "\r\n";
	public static final String PARK_USER = "park-key@";
	public static final String LINE_SET = "set";
	public static final String LINE_CTL_ON = "ctl=1";
	public static final String CONTENT_APPTXT = "application/text";
	public static final String LINE_CTL_OFF = "ctl=0";

	/**
	 * OPTIONS requests are sent with this value in their Expires header.
	 */
	private static final int OPTIONS_EXPIRES = 0;

	/** This user agent profile. */
	UserAgentProfile user_profile;

	/** The registrar server URI. */
	NameAddress target;
	/** NameAddress to register. */
	NameAddress contact;

	/** The SipProvider of the class */
	SipProvider sip_provider;
	/** Log */
	org.dratevan.tools.Log log;

	/** UserName */
	String username;
	/** The realm. */
	String realm;
	/** The password of the account. */
	String passwd;
	/** 端末種別 */
	String qvalue;
	/** ICSI */
	String icsi;
	/** Next nonce */
	String next_nonce;
	/** qop returned by challenge. */
	String qop;

	/** Subscribed flag. */
	private boolean alreadySubscribed = false;
	/**
	 * Set only when a line-key-set SUBSCRIBE succeeds and cleared when that subscription
	 * terminates; while set, setLineKey refreshes the existing dialog instead of opening a new
	 * one.
	 */
	private boolean alreadyMultiSubscribed = false;

	boolean loop;

	/** Expiration time and authentication attempts. */
	int expire_time;
	/**
	 * Number of credential resends for the current REGISTER. register(int) resets it, and
	 * processAuthenticationResponse stops once it reaches MAX_ATTEMPTS.
	 */
	int attempts;
	/** SUBSCRIBE authentication attempts; reset by SipdroidEngine on registration success. */
	int subattempts;

	/** Transaction Client for registering. */
	TransactionClient t;
	/** Transaction Client for OPTIONS. */
	TransactionClient t2;

	/** Registrer Agent listener */
	private RegisterAgentListener listener = null;
	/** Registrer Agent listener */
	private final List<RegisterAgentListener> subListeners = new ArrayList<RegisterAgentListener>();

	/**
	 * setCurrentState copies the current value into mPreviousState before replacing it, so the
	 * pair always holds the last transition.
	 */
	private State mCurrentState = State.UNREGISTERED;
	private State mPreviousState = State.UNREGISTERED;

	/**
	 * REG_ErrRetry is the default delay handed to Receiver.reRegister after a failed or timed-out
	 * REGISTER; REG_TranTimer is the timeout argument given to every REGISTER TransactionClient.
	 */
	private static final int REG_ErrRetry = 540;
	private static final int REG_TranTimer = 14000;

	/**
	 * Shared limit for both the REGISTER counter (attempts) and the SUBSCRIBE counter
	 * (subattempts).
	 */
	static final int MAX_ATTEMPTS = 4;

	/**
	 * Static, so it is shared by all agents and overwritten from settings each time an agent is
	 * constructed.
	 */
	private static int SUBSCRIPTION_EXPIRES;

	/**
	 * Handler message codes for the delayed re-SUBSCRIBEs queued by delaySendSubscribe.
	 */
	private static final int MGS_SEND_LINE_SUBSCRIBE = 1;
	private static final int MGS_SEND_PARK_SUBSCRIBE = 2;
	/**
	 * One dialog per event: subscribeDialog for "dialog", sd_multi for "line-key-set" and
	 * sd_lineCtl for "line-key-control". Each is replaced in getSubscribeMessage after the old one
	 * is woken and its transaction terminated.
	 */
	private SubscriberDialog subscribeDialog;
	private SubscriberDialog sd_multi;
	private SubscriberDialog sd_lineCtl;
	/**
	 * Last SUBSCRIBE sent for the dialog event and for line-key-set. getSubscribeMessage reuses
	 * them with a higher CSeq while their expiry time lies ahead.
	 */
	private org.dratevan.sip.message.Message currentSubscribeMessage;
	private org.dratevan.sip.message.Message currentMultiSubscribeMessage;
	/**
	 * Expiry moments on the SystemClock.elapsedRealtime scale in milliseconds; 0 means nothing
	 * stored.
	 */
	private long currentSubscribeExpiredTime = 0;
	private long currentMultiSubscribeExpiredTime = 0;

	/**
	 * The last REGISTER and the moment its binding runs out. While that moment is ahead, the next
	 * REGISTER keeps its Call-ID and takes the next CSeq.
	 */
	private org.dratevan.sip.message.Message currentRegisterMessage = null;
	private long currentRegisterExpiredTime = 0;
	/**
	 * A single partial wake lock, created on first use by option or register. It is acquired
	 * before a transaction thread starts and released by that thread when the request call
	 * returns.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Read only when a REGISTER times out with push calls enabled: false turns off the automatic
	 * retry.
	 */
	private boolean enabled = true;
	private PowerManager pm = (PowerManager) DranoRelApp.getInstance().getSystemService(Context.POWER_SERVICE);

	/**
	 * Runs on the main looper, so delayed re-SUBSCRIBEs and setLineKey calls are made from the
	 * main thread rather than from a SIP callback thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MGS_SEND_LINE_SUBSCRIBE:
				setLineKey();
				break;
			case MGS_SEND_PARK_SUBSCRIBE: {
				// The Boolean placed in obj by delaySendSubscribe. True means the previous dialog
				// SUBSCRIBE was a real subscription, so the park table is reset before subscribing
				// again.
				boolean reRegister = (Boolean) msg.obj;
				if (reRegister) {
					LocalBroadcastReceiver.sendParkTblInitializeIntent();
				}
				sendSubscribe();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Set from the account type in the constructor. enableMWI gates every SUBSCRIBE path; isGlobal
	 * decides whether a REGISTER timeout outside REGISTERING schedules a retry.
	 */
	private boolean enableMWI;
	private boolean isGlobal;

	/**
	 * Registration Agent states
	 */
	public static enum State {
		UNDEFINED, UNREGISTERED, REGISTERING, REGISTERED, DEREGISTERING
	}

	/**
	 * Creates a new registration agent.
	 * 
	 * @param sip_provider
	 *            the sip provider
	 * @param user_profile
	 *            the user agent profile
	 * @param listener
	 *            is a class implementing the RegisterAgentListener interface.
	 */
	public RegisterAgent(SipProvider sip_provider, UserAgentProfile user_profile,
			RegisterAgentListener listener) {
		// Takes the registrar and contact from the profile's from_url and contact_url.
		this.user_profile = user_profile;
		String target = user_profile.from_url;
		String contact = user_profile.contact_url;
		// Changes the subscription period for every agent, because the field is static.
		SUBSCRIPTION_EXPIRES = MotSettings.Phone.getSubscribePeriod();

		// init sets the credential fields to null, so they are filled from the profile only after
		// it returns.
		init(sip_provider, target, contact, listener);
		this.username = user_profile.username;
		this.realm = user_profile.realm;
		this.passwd =user_profile.passwd;
		this.user_profile = this.user_profile ;
		this.qvalue = user_profile.qvalue;
		this.icsi = null;


		// The switch covers every account type: G types and TRANSCEIVER get MWI and are global, L
		// types get MWI and are local, and NONE gets no MWI but counts as global.
		MotSettings.Phone.AccountType accountType = user_profile.getAccountType();
		switch (accountType) {
		case PRIMARY_G:
		case SECONDARY_G:
		case TRANSCEIVER:
			this.enableMWI = true;
			this.isGlobal = true;
			break;
		case PRIMARY_L:
		case SECONDARY_L:
			this.enableMWI = true;
			this.isGlobal = false;
			break;
		case NONE:
			this.enableMWI = false;
			this.isGlobal = true;
			break;
		}

		// With STUN on, an OPTIONS alarm is armed unless push calls are enabled or the configured
		// period is zero or negative.
		if (MotSettings.Phone.isUseStun()) {
			// setup recurrent OPTIONS timer
			int period = MotSettings.Phone.getOptionPeriod();
			if (SipdroidEngine.isPushCallEnabled || period <= 0) {
				return;
			}

			Receiver.sendAlarm(AlarmReceiver.AlarmType.OPTIONS, period);
		}
	}

	/**
	 * Clean up Listener and subscribe(default).
	 */
	public void halt() {
		// stopMWI runs first so the listeners still hear the MWI-off update before they are
		// dropped.
		stopMWI();
		this.listener = null;
		clearAllListener();
	}

	public void mwi_init() {
		// Allows the next sendSubscribe to go out; register() calls this so each new registration
		// can subscribe again.
		this.alreadySubscribed = false;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Initializes the RegisterAgent.
	 * 
	 * @param sip_provider
	 *            the sip provider
	 * @param target
	 *            is the registrar
	 * @param contact
	 *            contact url (usually a sip url)
	 */
	private void init(SipProvider sip_provider, String target, String contact, RegisterAgentListener listener) {
		// Listener.
		this.listener = listener;

		// Parses the target and contact strings into NameAddress objects and resets the
		// authentication state, with expiry starting at the SIP stack default.
		this.sip_provider = sip_provider;
		this.log = sip_provider.getLog();
		this.target = new NameAddress(target);
		this.contact = new NameAddress(contact);

		this.expire_time = org.dratevan.sip.provider.SipStack.default_expires;
		this.username = null;
		this.realm = null;
		this.passwd = null;
		this.next_nonce = null;
		this.qop = null;
		this.attempts = 0;
	}

	/**
	 * Gets if this RegisterAgent is for Transceiver account
	 * 
	 * @return for Transceiver account or not
	 */
	public boolean isForTransceiver() {
		// False when no profile is set.
		return user_profile != null
				&& user_profile.getAccountType() == MotSettings.Phone.AccountType.TRANSCEIVER;
	}

	/**
	 * Gets the UserAgentProfile
	 * 
	 * @return
	 */
	public UserAgentProfile getUaProfile() {
		return user_profile;
	}

	/**
	 * Gets if this RegisterAgent is same state.
	 * 
	 * @param stat
	 *            RegisterAgent state
	 * @return same state or not
	 */
	protected boolean isCurrentState(State stat) {
		return this.mCurrentState == stat;
	}

	/**
	 * Gets if this RegisterAgent is same state.
	 * 
	 * @param stat
	 *            RegisterAgent state
	 * @return same state or not
	 */
	protected boolean isPreviousState(State stat) {
		return this.mPreviousState == stat;
	}

	/**
	 * Sets current state
	 * 
	 * @param statusNew
	 *            RegisterAgent state
	 */
	protected void setCurrentState(State statusNew) {
		// Logs the transition and then shifts the old state into mPreviousState.
		LogUtils.put("SIP", "RA["+user_profile.getAccountType() + "] status: " + this.mCurrentState + " => " + statusNew);
		this.mPreviousState = this.mCurrentState;
		this.mCurrentState = statusNew;
	}

	protected State getCurrentState() {
		return mCurrentState;
	}

	/**
	 * Gets if this UA is registered or registering.
	 * 
	 * @return
	 */
	public boolean isRegistered() {
		// Counts REGISTERING as registered, so this answers true while a REGISTER is still
		// pending; isRegisterSucceed is the strict check.
		return isCurrentState(State.REGISTERED) || isCurrentState(State.REGISTERING);
	}

	/**
	 * Gets if this UA is in registerd.
	 * 
	 * @return
	 */
	public boolean isRegisterSucceed() {
		return isCurrentState(State.REGISTERED);
	}

	/**
	 * Send OPTION request.
	 * 
	 * @return true if sending option was successful.
	 */
	public boolean option(String localAddress) {
		// Only one OPTIONS transaction is kept: the previous one is terminated before the new one
		// replaces t2.
		if (t2 != null) {
			t2.terminate(); // Replace with a new option
		}

		// setup the OPTION request
		org.dratevan.sip.message.Message request = MessageFactory.createOptionRequest(sip_provider, target, target);
		if (localAddress != null) {
			request.setBody("text/plain", localAddress);
		}

		// The local address, when given, travels as a text/plain body.
		request.setExpiresHeader(new ExpiresHeader(OPTIONS_EXPIRES));

		// Writes the provider's target port into the static SipStack default, which affects every
		// user of SipStack.
		SipStack.default_port = sip_provider.getTargetPort();

		String lockName = GlobalParam.APP_NAME + ":RA.option";
		// The wake lock is acquired on the calling thread and released by the worker after
		// request2 returns, so the device stays awake for the whole OPTIONS exchange.
		if (wakeLock == null) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockName);
		}
		if (null != wakeLock) {
			wakeLock.acquire();
		}

		// Start it
		final TransactionClient optTc = t2 = new TransactionClient(sip_provider, request, this, 5000);
		new Thread() {
			public void run() {
				optTc.request2();
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}.start();
		return true;
	}

	/**
	 * Keep on registering periodically.
	 */
	public boolean register() {
		// The configured register period, replaced by 280 on phone types 201 and 204 when STUN is
		// off.
		int period = MotSettings.Phone.getRegisterPeriod();
		if ((GlobalParam.isPhoneType(201) || GlobalParam.isPhoneType(204))
				&& !MotSettings.Phone.isUseStun()) {
			period = 280;
		}
		expire_time = period;

		// Clears the subscribed flag so the dialog SUBSCRIBE can be sent again once this
		// registration succeeds.
		mwi_init();
		return register(expire_time);
	}

	/**
	 * Period above zero registers and period zero deregisters. The request only goes out from an
	 * allowed state, and false is returned otherwise. A pending transaction in the opposite
	 * direction is cancelled first through onTransTimeout.
	 */
	private boolean register(int period) {
		LogUtils.put("SIP", "RA.register("+period+") ["+username+"@"+realm+"]: status= " + mPreviousState + "=>" + mCurrentState
					+ " ... set attempts=0");
		// Every call starts a fresh budget of credential resends for
		// processAuthenticationResponse.
		attempts = 0;
		if (period > 0) {
			// A pending deregistration is stopped and its timeout handling run at once. That moves
			// the state to UNDEFINED for a global account when airplane mode is off, and to
			// UNREGISTERED otherwise, so the checks below let the REGISTER through. When t is
			// null, onTransTimeout returns early and the state stays DEREGISTERING, so false is
			// returned.
			if (isCurrentState(State.DEREGISTERING)) {
				// deregistering, then re-register...
				if (t != null) {
					t.terminate();
				}
				onTransTimeout(t);
			}
			if (!isCurrentState(State.UNREGISTERED)
					&& !isCurrentState(State.REGISTERED)
					&& !isCurrentState(State.UNDEFINED)) {
				return false;
			}

			expire_time = period;
			setCurrentState(State.REGISTERING);
		} else {
			// Likewise a pending REGISTER is cancelled, and the timeout path moves REGISTERING to
			// UNDEFINED so deregistration can proceed.
			if (isCurrentState(State.REGISTERING)) {
				// registring, then de-register...
				if (t != null) {
					t.terminate();
				}
				onTransTimeout(t);
			}
			// Deregistration is sent only from REGISTERED or UNDEFINED; from UNREGISTERED it
			// returns false.
			if (!isCurrentState(State.REGISTERED)
					&& !isCurrentState(State.UNDEFINED)) {
				return false;
			}

			setCurrentState(State.DEREGISTERING);
			period = 0;
		}

		// No contact address is put on a deregistration.
		NameAddress address = null;
		if (period != 0) {
			// 既存UAのContactURLが登録されているので共通化可
			address = new NameAddress(user_profile.contact_url);
		}

		// setup the REGISTER request
		org.dratevan.sip.message.Message request = MessageFactory.createRegisterRequest(sip_provider, target, target,
				address, qvalue, icsi);

		// Reuses the Call-ID only while the previous binding is still live. For example, a
		// REGISTER with period 600 sent at elapsed time 1,000,000 ms stays reusable until
		// 1,600,000 ms. A deregistration records "now" as its expiry, so the next REGISTER starts
		// a new Call-ID.
		long current = SystemClock.elapsedRealtime();
		if (currentRegisterMessage != null && currentRegisterExpiredTime > current) {
			request.setCallIdHeader(currentRegisterMessage.getCallIdHeader());
			request.setCSeqHeader(currentRegisterMessage.getCSeqHeader().incSequenceNumber());
		}

		// Push accounts always ask for a 24-hour binding, and that value is also what
		// currentRegisterExpiredTime is based on below.
		if (period > 0 && SipdroidEngine.isPushCallEnabled) {
			// Pushアカウントは常時登録
			period = 86400; // 24h
		}
		request.setExpiresHeader(new ExpiresHeader(String.valueOf(period)));

		// Writes the provider's target port into the static SipStack default, as option() does.
		SipStack.default_port = sip_provider.getTargetPort();

		// If a next_nonce was set add it to the header
		if (next_nonce != null) {
			// When an earlier 2xx gave a next nonce, the request carries a digest Authorization up
			// front, built from the stored realm, qop and password, without waiting for a
			// challenge.
			AuthorizationHeader ah = new AuthorizationHeader("Digest");
			ah.addUsernameParam(username);
			ah.addRealmParam(realm);
			ah.addNonceParam(next_nonce);
			ah.addUriParam(request.getRequestLine().getAddress().toString());

			ah.addQopParam(qop);
			DigestAuthentication digest = new DigestAuthentication("REGISTER", ah, null,
					passwd);
			ah.addResponseParam(digest.getResponse());

			request.setAuthorizationHeader(ah);
		}

		// Start it
		String lockName = GlobalParam.APP_NAME + ":RA.register";
		if (wakeLock == null) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockName);
		}
		if (null != wakeLock) {
			wakeLock.acquire();
		}

		// Recorded before the transaction starts so that processAuthenticationResponse and the
		// next register call see this request.
		currentRegisterMessage = request;
		currentRegisterExpiredTime = SystemClock.elapsedRealtime() + period * 1000L;
		// The final local pins this transaction for the worker thread, which releases the shared
		// wake lock when request returns.
		final TransactionClient regTc = t = new TransactionClient(sip_provider, request, this, REG_TranTimer);

		new Thread() {
			public void run() {
				regTc.request();
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}.start();

		return true;
	}

	/** Unregister. */
	public boolean unregister() {
		// Drops the dialog references first so later getSubscribeMessage and stopMWI calls no
		// longer notify or terminate these dialogs.
		subscribeDialog = null;
		sd_multi = null;
		sd_lineCtl = null;
		return register(0);
	}

	public void stopMWI() {
		// Forgets the stored dialog SUBSCRIBE so the next one is built fresh; the stored
		// line-key-set message is left untouched.
		currentSubscribeMessage = null;
		currentSubscribeExpiredTime = 0;

		// Wakes any thread waiting on a dialog's monitor. notify must be called while holding that
		// monitor, hence each synchronized block.
		if (subscribeDialog != null) {
			synchronized (subscribeDialog) {
				subscribeDialog.notify();
			}
		}
		if (sd_multi != null) {
			synchronized (sd_multi) {
				sd_multi.notify();
			}
		}
		if (sd_lineCtl != null) {
			synchronized (sd_lineCtl) {
				sd_lineCtl.notify();
			}
		}
		// Reports "no messages" first to the primary listener and then to each sub-listener.
		if (listener != null) {
			listener.onMWIUpdate(false, 0, null);
		}
		synchronized (subListeners) {
			// The loop runs on a copy while the lock is held. Java monitors are reentrant, so a
			// callback may call addListener or removeListener on this thread without causing a
			// ConcurrentModificationException in the loop.
			final List<RegisterAgentListener> workList = new ArrayList<RegisterAgentListener>(
					subListeners);
			for (RegisterAgentListener listener : workList) {
				if (listener != null) {
					listener.onMWIUpdate(false, 0, null);
				}
			}
		}
	}

	/**
	 * Builds the SUBSCRIBE for one event and installs a new SubscriberDialog as the NOTIFY
	 * listener. With existed true, a stored message that has not expired is reused with its CSeq
	 * raised by one. Otherwise a new request is built. The result is then given
	 * SUBSCRIPTION_EXPIRES and stored for later reuse.
	 */
	private org.dratevan.sip.message.Message getSubscribeMessage(boolean existed, String event, String body) {
		// The dialog currently held for this event is woken and its transaction terminated before
		// being replaced. Events other than "dialog" and "line-key-control" use sd_multi.
		if (event.equals("dialog")) {
			if (subscribeDialog != null) {
				synchronized (subscribeDialog) {
					// Threadが待機中ならば復帰させる
					subscribeDialog.notify();
				}
				subscribeDialog.tranTerminate();
			}
		} else if (event.equals("line-key-control")) {
			if (sd_lineCtl != null) {
				synchronized (sd_lineCtl) {
					// Threadが待機中ならば復帰させる
					sd_lineCtl.notify();
				}
				sd_lineCtl.tranTerminate();
			}
		} else {
			if (sd_multi != null) {
				synchronized (sd_multi) {
					// Threadが待機中ならば復帰させる
					sd_multi.notify();
				}
				sd_multi.tranTerminate();
			}
		}

		SubscriberDialog sd = new SubscriberDialog(sip_provider, event, "", this);
		// With line keys enabled, only line-key-set clears the existing NOTIFY listeners before
		// the new dialog is added, so the other events add listeners beside it. With line keys
		// disabled, every event clears them first.
		if (SipdroidEngine.isLinekeyEnabled) {
			if (event.equals("line-key-set")) {
				sip_provider.removeSipProviderListener(new TransactionIdentifier("NOTIFY"));
			}
		} else {
			sip_provider.removeSipProviderListener(new TransactionIdentifier("NOTIFY"));
		}
		sip_provider.addSipProviderListener(new TransactionIdentifier("NOTIFY"), sd);

		org.dratevan.sip.message.Message subscribeMsg = null;

		// Line-key events use the line-key-set slot only when line keys are enabled; every other
		// case uses the dialog slot.
		if (existed) {
			org.dratevan.sip.message.Message msg;
			long lastExpireTime;
			if (SipdroidEngine.isLinekeyEnabled
					&& (event.equals("line-key-set") || event.equals("line-key-control"))) {

				msg = currentMultiSubscribeMessage;
				lastExpireTime = currentMultiSubscribeExpiredTime;
			} else {
				msg = currentSubscribeMessage;
				lastExpireTime = currentSubscribeExpiredTime;
			}

			long desiredLastExpireTime = SystemClock.elapsedRealtime();
			// A stored expiry of 0, or one already passed, discards the stored message so a new
			// one is built.
			if (lastExpireTime == 0 || lastExpireTime < desiredLastExpireTime) {
				msg = null;
			}

			subscribeMsg = msg;
		}

		if (subscribeMsg != null) {
			subscribeMsg.setCSeqHeader(subscribeMsg.getCSeqHeader().incSequenceNumber());
		} else {
			// The dialog event is sent to the park-key user in the account realm with no content
			// type, and the stored realm is used. Other events are sent to the account's own
			// contact with an application/text body.
			if (event.equals("dialog")) {
				NameAddress targetAddress = new NameAddress(PARK_USER + realm);
				subscribeMsg = MessageFactory.createSubscribeRequest(sip_provider,
						targetAddress.getAddress(), targetAddress, this.target, new NameAddress(
								user_profile.contact_url), sd.getEvent(), sd.getId(), null, body);
			} else {
				NameAddress targetAddress = new NameAddress(user_profile.contact_url);
				// A null body means a full line-key-set request. Every one of KEY_COUNT keys is
				// first reset to state 0 with a two-digit key ID, so key 3 becomes "03". Then an
				// entry "<line number>-set" plus CRLF is added for each key of line type.
				if (body == null) {
					StringBuilder sb = new StringBuilder(GlobalParam.KEY_COUNT * 9);
					for (int i = 0; i < GlobalParam.KEY_COUNT; i++) {
						if (listener != null) {
							listener.onLineStateChange(this, String.format("%02d", i), 0);
						}

						synchronized (subListeners) {
							final List<RegisterAgentListener> workList = new ArrayList<RegisterAgentListener>(
									subListeners);
							for (RegisterAgentListener listener : workList) {
								if (listener != null) {
									listener.onLineStateChange(this, String.format("%02d", i), 0);
								}
							}
						}

						if (MotSettings.Phone.LineKey.isType_Line(i)) {
							sb.append(MotSettings.Phone.LineKey.getLineNo(i));
							sb.append("-");
							sb.append(LINE_SET);
							sb.append(STRLR);
						}
					}
					body = sb.toString();
				}
				subscribeMsg = MessageFactory.createSubscribeRequest(sip_provider,
						targetAddress.getAddress(), targetAddress, this.target, new NameAddress(
								user_profile.contact_url), sd.getEvent(), sd.getId(), CONTENT_APPTXT,
						body);
			}
		}

		// expiring
		subscribeMsg.setExpiresHeader(new ExpiresHeader(SUBSCRIPTION_EXPIRES));
		// The expiry is measured from the moment of building, in milliseconds. For example, a
		// period of 3600 built at 5,000 ms expires at 3,605,000 ms.
		long newExpireTime = SystemClock.elapsedRealtime() + SUBSCRIPTION_EXPIRES * 1000L;

		// line-key-control only records its dialog, since it is never reused. With line keys
		// disabled, any event falls through to the last branch and is stored as the dialog
		// subscription with the dialog-info Accept header.
		if (SipdroidEngine.isLinekeyEnabled && event.equals("line-key-control")) {
			sd_lineCtl = sd;
		} else if (SipdroidEngine.isLinekeyEnabled && event.equals("line-key-set")) {
			sd_multi = sd;
			currentMultiSubscribeMessage = subscribeMsg;
			currentMultiSubscribeExpiredTime = newExpireTime;
		} else {
			subscribeMsg.setHeader(new AcceptHeader("application/dialog-info+xml"));

			//保持しておく
			subscribeDialog = sd;
			currentSubscribeMessage = subscribeMsg;
			currentSubscribeExpiredTime = newExpireTime;
		}

		return subscribeMsg;
	}

	/** Sets line key and response send.
	 * @param lineNo
	 * @param setting
	 * 
	 * */
	public void startLineKey(String lineNo, String setting) {
		// Sends one control entry such as "01-ctl=0". It needs line keys enabled, a completed
		// registration and an existing line-key-set subscription; otherwise it does nothing.
		if (!SipdroidEngine.isLinekeyEnabled) {
			return;
		}
		// 登録完了前は処理しない
		if (!isRegisterSucceed()) {
			return;
		}
		if (this.alreadyMultiSubscribed) {
			StringBuffer buf = new StringBuffer().append(lineNo).append("-").append(setting);
			org.dratevan.sip.message.Message subsMsg = getSubscribeMessage(false, "line-key-control", buf.toString());
			if (sd_lineCtl != null) {
				sd_lineCtl.subscribe(subsMsg);
			}
		}
	}
	/**
	 * Sends the list of line-type keys. If the line-key-set subscription is already up, the open
	 * dialog is refreshed with a new body. Otherwise a pending delayed retry is cancelled and a
	 * fresh SUBSCRIBE is sent.
	 */
	public void setLineKey() {
		if (!SipdroidEngine.isLinekeyEnabled) {
			return;
		}
		if (!enableMWI) {
			return;
		}
		// 登録完了前は処理しない
		if (!isRegisterSucceed()) {
			return;
		}
		
		if (alreadyMultiSubscribed) {
			// Builds the same body format as getSubscribeMessage, but does not reset key states.
			// For example, two line keys with numbers 1 and 3 give "1-set\r\n3-set\r\n".
			StringBuilder sb = new StringBuilder(GlobalParam.KEY_COUNT * 9);
			for (int i = 0; i < GlobalParam.KEY_COUNT; i++) {

				if (MotSettings.Phone.LineKey.isType_Line(i)) {
					sb.append(MotSettings.Phone.LineKey.getLineNo(i));
					sb.append("-");
					sb.append(LINE_SET);
					sb.append(STRLR);
				}
			}
			String body = sb.toString();
			if (sd_multi != null) {
				sd_multi.reSubscribe(user_profile.contact_url, CONTENT_APPTXT, body);
			}
		} else {
			mHandler.removeMessages(MGS_SEND_LINE_SUBSCRIBE);
			org.dratevan.sip.message.Message subsMsg = getSubscribeMessage(false, "line-key-set", null);
			if (sd_multi != null) {
				sd_multi.subscribe(subsMsg);
			}
		}
	}

	/** Sends the first SUBSCRIBE */
	public void startSubscribe() {
		// Sends the dialog SUBSCRIBE (subject to sendSubscribe's gates) and then arms the periodic
		// re-subscribe timer in Receiver.
		sendSubscribe();
		Receiver.setReSubscribeTimer();
	}

	public void stopSubscribe() {
		// Reuses the stored dialog SUBSCRIBE if it is still live and sends it with Expires 0.
		// stopMWI then clears it and reports MWI off.
		org.dratevan.sip.message.Message subsMsg = getSubscribeMessage(true, "dialog", null);
		// UnSubscribeの場合はExpires:0を追加する
		subsMsg.setExpiresHeader(new ExpiresHeader(0));

		if (subscribeDialog != null) {
			subscribeDialog.subscribe(subsMsg);
		}
		stopMWI();
	}

	/** Sends a new SUBSCRIBE for the dialog event */
	public void sendSubscribe(boolean force, RegisterAgentListener listener) {
		LogUtils.put("SIP", "sendSUbscribe: force=" + force + ", isEnabled? "+SipdroidEngine.isSubscribeEnabled+ ", enableMWI? "+ this.enableMWI + ", screenOn? "+DranoRelApp.isScreenOn()+
				", regSUccess? "+isRegisterSucceed() + ", alreadyDone? " + alreadySubscribed + ", listener="+listener);
		if (!SipdroidEngine.isSubscribeEnabled) {
			// reg event非対応
			return;
		}
		if (!this.enableMWI) {
			// MWI非対応アカウントなので処理しない
			return;
		}
		if (!DranoRelApp.isScreenOn()) {
			// スクリーンOFF中はSUBSCRIBE通信しない
			return;
		}

		// 登録完了前は処理しない
		if (!isRegisterSucceed()) {
			return;
		}

		// already done
		if (alreadySubscribed) {
			return;
		}

		// The flag is set before sending so repeated calls do nothing until a success, failure,
		// timeout or termination callback, or mwi_init, clears it. A delayed park retry is
		// cancelled because this send replaces it.
		alreadySubscribed = true;
		mHandler.removeMessages(MGS_SEND_PARK_SUBSCRIBE);
		org.dratevan.sip.message.Message subsMsg = getSubscribeMessage(true, "dialog", null);
		if (!force) {
			// 無着信時対応で現在のアクティブUA以外のRegisterAgentの場合は Subscribe を開始しないようとする
			RegisterAgent activeRa = null;
			SipdroidEngine engine = Receiver.engine();
			if (engine != null) {
				activeRa = engine.getAcviteRa();
			}
			// A null engine also leaves activeRa null, so without an engine a non-forced SUBSCRIBE
			// always goes out as an un-SUBSCRIBE with Expires 0.
			if (!this.equals(activeRa)) {
				subsMsg.setExpiresHeader(new ExpiresHeader(0));
			}
		} else {
			LogUtils.put("SIP", "force send SUBSCRIBE(not UN-SUBSCRIBE)");
		}
		// A null listener is ignored by addListener.
		addListener(listener);

		if (subscribeDialog != null) {
			subscribeDialog.subscribe(subsMsg);
		}
	}

	private void sendSubscribe() {
		sendSubscribe(false, null);
	}

	/** Schedules a new SUBSCRIBE for the given event after a delay. */
	private void delaySendSubscribe(String event) {
		LogUtils.put("SIP", "RA.delaySendSubscribe(" + event + ")");
		// Queues one re-SUBSCRIBE 10000 ms later on the main looper. Only "dialog" and
		// "line-key-set" are handled, and a message already queued for the same code makes this a
		// no-op.
		if (!enableMWI || event == null) {
			return;
		}
		Message msg;
		int what;
		if (event.equals("dialog")) {
			// 前回のSUBSCRIBEがUN-SUBSCRIBEでなければパークテーブルを初期化する
			boolean reRegister = false;
			// reRegister is true only when the stored dialog SUBSCRIBE had a positive Expires. A
			// value that is not a number is logged and leaves it false.
			if (currentSubscribeMessage != null && currentSubscribeMessage.getExpiresHeader() != null) {
				try {
					reRegister = Integer.valueOf(currentSubscribeMessage.getExpiresHeader().getValue()) > 0;
				} catch (Exception e) {
					LogUtils.put("SIP", "get Expire time error: " + e);
				}
			}
			what = MGS_SEND_PARK_SUBSCRIBE;
			msg = mHandler.obtainMessage(MGS_SEND_PARK_SUBSCRIBE, reRegister);
			// Clearing the stored message makes the retried SUBSCRIBE a newly built request rather
			// than a reuse of the failed one.
			currentSubscribeMessage = null;
			currentSubscribeExpiredTime = 0;
		} else if (event.equals("line-key-set")) {
			what = MGS_SEND_LINE_SUBSCRIBE;
			msg = mHandler.obtainMessage(MGS_SEND_LINE_SUBSCRIBE);
		} else {
			return;
		}
		if (mHandler.hasMessages(what)) {
			return;
		}
		mHandler.sendMessageDelayed(msg, 10000L);
	}

	// ***************************** Callbacks
	// ***********************************

	/**
	 * Callback function called when sending out subscription successed.
	 * 
	 * @param sd
	 *            the SubscriberDialog
	 */
	@Override
	public void onDlgSubscriptionSuccess(SubscriberDialog sd, int respCode, String reason,
			org.dratevan.sip.message.Message resp) {
		// A success resets the SUBSCRIBE credential counter for every event.
		String event = sd.getEvent();
		LogUtils.put("SIP", "... onDlgSubscriptionSuccess: code=" + respCode + ", event=" + event
				+ ",  reason=" + reason + "... response: " + resp);
		subattempts = 0;
		// A dialog success allows the next sendSubscribe again, while a line-key-set success
		// switches setLineKey to refreshing.
		if (event.equals("dialog")) {
			alreadySubscribed = false;
			// Tag値取得
			if (resp != null) {
				// Copies the To tag from the response into the stored message, so a later reuse
				// through getSubscribeMessage stays inside the dialog the server created.
				ToHeader respTo = resp.getToHeader();
				if (respTo != null && currentSubscribeMessage != null) {
					String tag = respTo.getTag();
					ToHeader subTo = currentSubscribeMessage.getToHeader();
					if (subTo != null && tag != null) {
						// リスニングリストのダイアログID取得ができれば設定する。
						subTo.setTag(tag);
						currentSubscribeMessage.setToHeader(subTo);
					}
				}
			}
		} else if (event.equals("line-key-set")) {
			alreadyMultiSubscribed = true;
		}
	}

	/**
	 * Callback function called when sending out subscription successed.
	 * 
	 * @param sd
	 *            the SubscriberDialog
	 */
	@Override
	public void onDlgSubscriptionSuccessLineCtl(SubscriberDialog sd, int respCode, String reason,
			org.dratevan.sip.message.Message resp) {
		// Drops the reference only if that dialog reports it has terminated.
		if (sd_lineCtl != null && sd_lineCtl.isTerminated()) {
			sd_lineCtl = null;
		}
	}

	/**
	 * Callback function called when subscription failed.
	 * 
	 * @param sd
	 *            the SubscriberDialog
	 */
	@Override
	public void onDlgSubscriptionFailure(SubscriberDialog sd, int respCode, String reason,
			org.dratevan.sip.message.Message resp) {
		LogUtils.put("SIP", "RA.onDlgSubscriptionFailure(code=" + respCode + ").CallID="+resp.getCallIdHeader().getCallId());
		String event = sd.getEvent();
		// A failed line-key-control is terminated and not retried.
		if (event.equals("line-key-control")) {
			if (sd_lineCtl != null) {
				sd_lineCtl.tranTerminate();
			}
			return;
		} else if (event.equals("dialog")) {
			alreadySubscribed = false;
		}

		// A stored "dialog" message that is gone or carries Expires 0 marks an un-SUBSCRIBE, which
		// is kept as such in the rebuilt message.
		boolean unsubscribe = event.equals("dialog") && (currentSubscribeMessage == null
				|| (currentSubscribeMessage.getExpiresHeader() != null
						&& currentSubscribeMessage.getExpiresHeader().getDeltaSeconds() == 0));
		// With existed true, a still-live stored message is reused with its CSeq raised by one;
		// otherwise a new one is built.
		org.dratevan.sip.message.Message subsMsg = getSubscribeMessage(true, event, null);
		if (unsubscribe) {
			subsMsg.setExpiresHeader(new ExpiresHeader(0));
		}
		// A 401 or 407 is answered at once with credentials, up to MAX_ATTEMPTS times counted in
		// subattempts (reset by a success and by a registration). Any other failure schedules a
		// retry after 10 s.
		if (subattempts < MAX_ATTEMPTS && handleAuthentication(respCode, resp, subsMsg)) {
			// The resend goes through the dialog just created by getSubscribeMessage. Events other
			// than "dialog" are sent on sd_multi.
			subattempts++;
			if (event.equals("dialog")) {
				subscribeDialog.subscribe(subsMsg);
			} else {
				sd_multi.subscribe(subsMsg);
			}
		} else {
			// Periodically re-subscribe
			delaySendSubscribe(event);
		}
	}


	/**
	 * Callback function called when subscription expires.
	 * 
	 * @param sd
	 *            the SubscriberDialog
	 */
	@Override
	public void onDlgSubscribeTimeout(SubscriberDialog sd) {
		LogUtils.put("SIP", "RA.onDlgSubscribeTimeout(CallID="+sd.getCallID()+")");
		String event = sd.getEvent();
		// A dialog timeout re-arms sendSubscribe. With a redundant PBX and no completed
		// registration, the method returns before any retry, so the reRegister call below is also
		// skipped.
		if (event.equals("dialog")) {
			alreadySubscribed = false;
			if (MotSettings.Phone.useRedundantPbx()) {
				if (!isRegisterSucceed()) {
					LogUtils.put("SIP", ">>>>>>>>>>>> stop sending SUBSCRIBE(REG failed account) ");
					return;
				}
			}

			// Periodically re-subscribe
			delaySendSubscribe(event);
		} else if (event.equals("line-key-set")) {
			delaySendSubscribe(event);
		} else if (event.equals("line-key-control")) {
			if (sd_lineCtl != null) {
				sd_lineCtl.tranTerminate();
			}
		}

		// Except for that early return, a timeout on any event also asks Receiver to re-register
		// with delay 20 and the flag true.
		Receiver.reRegister(20, true);
	}

	/**
	 * Callback function called when subscription expires and can be refreshed by
	 * sending a new SUBSCRIBE
	 * 
	 * @param sd
	 *            the SubscriberDialog
	 */
	@Override
	public void onDlgSubscriptionTerminated(SubscriberDialog sd) {
		String event = sd.getEvent();
		// Clearing the flag first makes setLineKey open a new line-key-set subscription rather
		// than refresh the ended one.
		if (event.equals("line-key-set")) {
			// Collectionを再生成する為再登録を促す
			alreadyMultiSubscribed = false;
			setLineKey();
		} else if (event.equals("dialog")) {
			// Re-subscribes at once, subject to sendSubscribe's gates.
			alreadySubscribed = false;
			sendSubscribe();
		} else if (event.equals("line-key-control")) {
			if (sd_lineCtl != null) {
				sd_lineCtl.tranTerminate();
			}
		}
	}


	/**
	 * Callback function called when arriving a subclass notify request.
	 * 
	 * @param sdlg
	 *            the SubscriberDialog
	 * @param from
	 *            request source
	 * @param to
	 *            request target
	 * @param contact
	 *            the notify message contact header value
	 * @param content_type
	 *            notify body type
	 * @param content
	 *            notify content
	 * @param body
	 *            notify body
	 * @param notify
	 *            NOTIFY message
	 */
	@Override
	public void onDlgNotify(SubscriberDialog sdlg, NameAddress from, NameAddress to,
			NameAddress contact, String content_type, String content, String body, org.dratevan.sip.message.Message notify) {
		String event = sdlg.getEvent();
		LogUtils.put("SIP", ">>>>> receive NOTIFY: event="+event+", body="+body);
			
		// A NOTIFY with a body is parsed per event. A bodiless dialog NOTIFY resets every key to
		// state 0 instead.
		if (body != null) {
			if (event.equals("dialog")) {
				if (!SipdroidEngine.isSubscribeEnabled) {
					// reg event非対応
					return;
				}
				// readXmlBody gives "identity:state", or null when either element is missing, in
				// which case nobody is notified.
				String status = readXmlBody(body);
				if (status != null) {

					if (listener != null) {
						listener.onNotifyStateChange(this, from, contact, status);
					}

					synchronized (subListeners) {
						final List<RegisterAgentListener> workList = new ArrayList<RegisterAgentListener>(
								subListeners);
						for (RegisterAgentListener listener : workList) {
							if (listener != null) {
								listener.onNotifyStateChange(this, from, contact, status);
							}
						}
					}
				}
			} else if (event.equals("line-key-set") || event.equals("line-key-control")) {
				if (!SipdroidEngine.isLinekeyEnabled) {
					// LineKey非対応
					return;
				}
				// 電話番号抽出
				String addressUser = from.getAddress().getUserName();
	
				String LINE_REG_DELIMITER = "-";
				String LINE_REG_EQUAL = "=";
				char[] delimiters = LINE_REG_DELIMITER.toCharArray();
				char[] equal = LINE_REG_EQUAL.toCharArray();
				String token;
				// Entries starting with "L" are read; other positions are consumed one character
				// at a time. Per the delimiters used, the text up to "-" is the line token handed
				// to listeners, the text up to "=" and the "=" itself are skipped, and the rest of
				// the line is the state string.
				Parser parser = new Parser(body);
				while (parser.hasMore()) {
					token = parser.getString(1);
					if (token.equals("L")) {

						token = parser.getWord(delimiters);
						parser.getWord(equal);
						parser.skipChar();
						parser.skipWSP();
						int key = readLineBody(parser.getWord(Parser.CRLF), addressUser);
					
						//Receiverに受け渡す
						if (listener != null) {
							listener.onLineStateChange(this, token, key);
						}

						synchronized (subListeners) {
							final List<RegisterAgentListener> workList = new ArrayList<RegisterAgentListener>(
									subListeners);
							for (RegisterAgentListener listener : workList) {
								if (listener != null) {
									listener.onLineStateChange(this, token, key);
								}
							}
						}
					}
				}
			}
		} else {
			if (event.equals("dialog")) {
				// bodyがない場合でもListener通知処理が必要
				if (!SipdroidEngine.isSubscribeEnabled) {
					// reg event非対応
					return;
				}
				// The same reset as for a new line-key-set request: each key's two-digit ID, such
				// as "00", is reported with state 0.
				for (int i = 0; i < GlobalParam.KEY_COUNT; i++) {
					if (listener != null) {
						listener.onLineStateChange(this, String.format("%02d", i), 0);
					}

					synchronized (subListeners) {
						final List<RegisterAgentListener> workList = new ArrayList<RegisterAgentListener>(
								subListeners);
						for (RegisterAgentListener listener : workList) {
							if (listener != null) {
								listener.onLineStateChange(this, String.format("%02d", i), 0);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Maps a line state string to a numeric state. Traces with addressUser "200": "0" gives 0,
	 * "2/200" gives 4, "2/300" gives 3, "1/200" gives 2, "3" gives 3, and "1/300" or "" give 1.
	 */
	private static int readLineBody(String line, String addressUser) {
		int index = line.indexOf('/');
		// indexOf runs before the checks, so a "/" at position 0 counts as no separator; "/200"
		// then falls through to 1.
		if (line.equals("0")) {
			// Line status Idle
			return 0;
		} else if (index > 0) {
			if (line.substring(0, index).equals("2")) {
				// confirmed status match receive user-part
				line = line.substring(index + 1);
				if (line.equals(addressUser)) {
					// line booked by own
					return 4;
				} else {
					// line booked by other
					return 3;
				}
			}

			// Any prefix other than "2" reaches here, so "5/200" also gives 2.
			if (line.substring(index + 1).equals(addressUser)) {
				// line otherwise status match receive user-part
				// line alerting by own
				return 2;
			}
		} else if (line.equals("3")) {
			// Line status In-use
			return 3;
		}

		return 1;
	}

	/**
	 * Reads a dialog-info XML body and returns identity and state joined by ":". For identity
	 * "100" and state "confirmed" the result is "100:confirmed". If either is missing the result
	 * is null.
	 */
	private static String readXmlBody(String xmlBody) {
		String entity = null;
		String state = null;

		int eventType;
		try {
			XmlPullParser xmlParser = Xml.newPullParser();
			xmlParser.setInput(new StringReader(xmlBody));
			eventType = xmlParser.getEventType();
			// Name of the most recent start tag. It is cleared after each text event, so only the
			// first text right after an identity or state tag is taken, and a later element of the
			// same name overwrites the earlier value.
			String last = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					last = xmlParser.getName();

					break;
				case XmlPullParser.END_TAG:

					break;
				case XmlPullParser.TEXT:
					if (last.equals("identity")) {
						entity = xmlParser.getText();
					} else if (last.equals("state")) {
						state = xmlParser.getText();
					}

					last = "";

					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException | IOException e) {
			// keep the values read before the error
		}
		// A parse error keeps what was already read, so a truncated body can still yield a result.
		if (entity != null && state != null) {
			return entity + ":" + state;
		}

		return null;
	}

	/**
	 * Advances the parser until the end tag named tag and returns the text of the last start tag
	 * with that name found on the way, or null if none had text.
	 */
	public String addItem(XmlPullParser xmlParser, String tag) throws XmlPullParserException,
			IOException {
		String body = null;
		while (true) {
			int eventType1 = xmlParser.next();
			if (eventType1 == XmlPullParser.END_TAG) {
				if (tag.equals(xmlParser.getName())) {
					break;
				}
			} else if (eventType1 == XmlPullParser.START_TAG) {
				if (tag.equals(xmlParser.getName())) {
					eventType1 = xmlParser.next();
					if (eventType1 == XmlPullParser.TEXT) {
						body = xmlParser.getText();
					}
				}
			}
		}
		return body;
	}

	// ***************************** Callbacks
	// ***********************************

	/**
	 * Callback function called when a response message is received by the
	 * transaction client.
	 * 
	 * @param tc
	 *            the client transaction
	 */
	@Override
	public void onTransProvisionalResponse(TransactionClient tc, org.dratevan.sip.message.Message resp) {
	}

	/**
	 * Callback function called when arriving a 2xx (successful) response.
	 * 
	 * @param tc
	 *            the client transaction
	 */
	@Override
	public void onTransSuccessResponse(TransactionClient tc, org.dratevan.sip.message.Message resp) {
		// REGISTER and OPTIONS successes are handled; other methods are ignored.
		if (SipMethods.isRegister(tc.getTransactionMethod())) {
			// A next nonce from Authentication-Info is kept so the next REGISTER carries
			// credentials up front.
			if (resp.hasAuthenticationInfoHeader()) {
				next_nonce = resp.getAuthenticationInfoHeader().getNextnonceParam();
			}

			StatusLine statusLine = resp.getStatusLine();
			int code = statusLine.getCode();
			String reason = statusLine.getReason();
			String resultMesg = code + " " + reason;

			// The Expires header wins. Without it, the smallest positive per-contact expiry is
			// used: contacts with 600 and 300 give 300. The value stays 0 if neither exists.
			int new_expire_time = 0;
			if (resp.hasExpiresHeader()) {
				new_expire_time = resp.getExpiresHeader().getDeltaSeconds();
			} else if (resp.hasContactHeader()) {
				Vector<Header> vcs = resp.getContacts().getHeaders();
				for (int i = 0; i < vcs.size(); i++) {
					ContactHeader ch = new ContactHeader((Header) vcs.elementAt(i));
					int ex = ch.getExpires();
					if (ex > 0 && (new_expire_time == 0 || ex < new_expire_time)) {
						new_expire_time = ex;
					}
				}
			}

			// Success while REGISTERING means registered. Any other state is treated as the end of
			// a deregistration and reported through the same success callback.
			if (isCurrentState(State.REGISTERING)) {
				LogUtils.put("SIP", "......> RA("+username+"@"+realm+")  register success!!! setStatus=REGISTERED");
				setCurrentState(State.REGISTERED);
				// Listener
				if (listener != null) {
					listener.onUaRegistrationSuccess(this, target, contact, resultMesg);
					// The re-register timer is armed only when a primary listener is set, and it
					// uses the expiry the server granted.
					Receiver.reRegister(new_expire_time);
				}
				synchronized (subListeners) {
					final List<RegisterAgentListener> workList = new ArrayList<RegisterAgentListener>(
							subListeners);
					for (RegisterAgentListener listener : workList) {
						if (listener != null) {
							listener.onUaRegistrationSuccess(this, target, contact, resultMesg);
						}
					}
				}

			} else { // DEREGISTERING
				setCurrentState(State.UNREGISTERED);
				// Listener.
				if (listener != null) {
					listener.onUaRegistrationSuccess(this, target, contact, resultMesg);
				}
				synchronized (subListeners) {
					final List<RegisterAgentListener> workList = new ArrayList<RegisterAgentListener>(
							subListeners);
					for (RegisterAgentListener listener : workList) {
						if (listener != null) {
							listener.onUaRegistrationSuccess(this, target, contact, resultMesg);
						}
					}
				}
			}

		} else if (SipMethods.isOptions(tc.getTransactionMethod())) {
			// re-register when the received address or rport has changed
			ViaHeader vh = resp.getViaHeader();
			// When the rport or received address in the OPTIONS response differs from the
			// provider's, the NAT mapping has changed. register() then runs, though it only sends
			// if the current state allows it.
			if (sip_provider.getRPort() != vh.getRport()
					|| (sip_provider.hasReceivedAddress() && !sip_provider.getReceivedAddress()
							.equals(vh.getReceived()))) {
				LogUtils.put("SIP", "$$$$$$$$$$$$$ OPTION response: received("
						+ sip_provider.getReceivedAddress() + "=>" + vh.getReceived() + ")/rport("
						+ sip_provider.getRPort() + "=>" + vh.getRport() + ") changed ------> try register");
				register();
			}
		}
	}

	/**
	 * Callback function called when arriving a failure response
	 * 
	 * @param tc
	 *            the client transaction
	 */
	@Override
	public void onTransFailureResponse(TransactionClient tc, org.dratevan.sip.message.Message resp) {
		if (SipMethods.isRegister(tc.getTransactionMethod())) {
			StatusLine statusLine = resp.getStatusLine();
			int code = statusLine.getCode();
			LogUtils.put("SIP", "...... REGISTER onTransFailure("+username + "@" + realm + "): code="+statusLine+", attempts="+attempts +" RA.CurrentState="+mCurrentState);

			// When processAuthenticationResponse resends with credentials, the state is left as it
			// is and nothing is reported until that resend completes.
			if (!processAuthenticationResponse(tc, resp, code)) {
				String reason = statusLine.getReason();
				String statusMsg = code + " " + reason;
				// A rejected REGISTER returns to UNREGISTERED and, if a primary listener exists,
				// schedules a retry. The delay is REG_ErrRetry, or with a redundant PBX the value
				// from getRedundantPbxRegisterDelay with jitter.
				if (isCurrentState(State.REGISTERING)) {
					setCurrentState(State.UNREGISTERED);

					// Listener
					if (listener != null) {
						listener.onUaRegistrationFailure(this, target, contact, code);
						int delay = REG_ErrRetry;
						boolean useJitter = false;
						if (MotSettings.Phone.useRedundantPbx()) {
							useJitter = true;
							delay = getRedundantPbxRegisterDelay();
						}
						LogUtils.put("SIP", "-------- REGISTER onTransFailureResponse()[" + getUaProfile().realm
									+"](RedundantPBX="+MotSettings.Phone.useRedundantPbx() + ")  set next REGISTER timer: "+(delay/2));
						Receiver.reRegister(delay, useJitter);
					}

					synchronized (subListeners) {
						final List<RegisterAgentListener> workList = new ArrayList<RegisterAgentListener>(
								subListeners);
						for (RegisterAgentListener listener : workList) {
							if (listener != null) {
								listener.onUaRegistrationFailure(this, target, contact, code);
							}
						}
					}
				} else {
					// A rejected deregistration still ends as UNREGISTERED and is reported as
					// success, with the status code and reason as the message.
					setCurrentState(State.UNREGISTERED);

					// Listener
					if (listener != null) {
						listener.onUaRegistrationSuccess(this, target, contact, statusMsg);
					}
					synchronized (subListeners) {
						final List<RegisterAgentListener> workList = new ArrayList<RegisterAgentListener>(
								subListeners);
						for (RegisterAgentListener listener : workList) {
							if (listener != null) {
								listener.onUaRegistrationSuccess(this, target, contact, statusMsg);
							}
						}
					}
				}

				// リストリプションがある場合は終了させる
				stopMWI();
			} else {
				LogUtils.put("SIP", "processAuthResponse failed.........");			
			}
		}

	}

	// Generate a request containing a Proxy-Authorization header, if possible
	private boolean generateRequestWithProxyAuthorizationheader(final org.dratevan.sip.message.Message resp, org.dratevan.sip.message.Message req) {
		// Used only when the 407 carries a non-empty realm. That realm also replaces the one in
		// the profile.
		if (resp.hasProxyAuthenticateHeader()
				&& resp.getProxyAuthenticateHeader().getRealmParam().length() > 0) {

			realm = resp.getProxyAuthenticateHeader().getRealmParam();
			user_profile.realm = realm;
			 ProxyAuthenticateHeader prah = resp.getProxyAuthenticateHeader();
			// qop is "auth" whenever the challenge offers any qop options; otherwise no qop is
			// used.
			qop = prah.getQopOptionsParam() != null ? "auth" : null;
			DigestAuthentication digest = new DigestAuthentication(req.getTransactionMethod(), req.getRequestLine().getAddress()
					.toString(), prah, qop, null, user_profile.username, user_profile.passwd);
			req.setProxyAuthorizationHeader(digest.getProxyAuthorizationHeader());
			return true;
		}
		return false;
	}

	// Generate a request containing an Authorization header, if possible
	private boolean generateRequestWithWwwAuthorizationheader(final org.dratevan.sip.message.Message resp, org.dratevan.sip.message.Message req) {
		LogUtils.put("SIP", "%%%%%%%%%%%% generate WWWAuthHeader: realm="+(resp.hasWwwAuthenticateHeader() ? resp.getWwwAuthenticateHeader().getRealmParam() : "not exists"));
		// Same as the proxy case but for a 401: a non-empty realm is required and is stored, and
		// the result goes into the Authorization header.
		if (resp.hasWwwAuthenticateHeader()
				&& resp.getWwwAuthenticateHeader().getRealmParam().length() > 0) {

			realm = resp.getWwwAuthenticateHeader().getRealmParam();
			user_profile.realm = realm;
			WwwAuthenticateHeader wah = resp.getWwwAuthenticateHeader();
			qop = wah.getQopOptionsParam() != null ? "auth" : null;
			DigestAuthentication digest = new DigestAuthentication(req.getTransactionMethod(), req.getRequestLine().getAddress()
					.toString(), wah, qop, null, user_profile.username, user_profile.passwd);
			req.setAuthorizationHeader(digest.getAuthorizationHeader());

			return true;
		}
		LogUtils.put("SIP", "generateRequestWithWwwAuthorizationheader(): return FALSE");			
		return false;
	}

	/**
	 * Only 401 and 407 produce credentials; every other code returns false, which callers treat as
	 * "no resend".
	 */
	private boolean handleAuthentication(int code, final org.dratevan.sip.message.Message resp, org.dratevan.sip.message.Message req) {
		LogUtils.put("SIP", "...... handleAuthentication: code="+code);
		switch (code) {
		case 401:
			return generateRequestWithWwwAuthorizationheader(resp, req);
		case 407:
			return generateRequestWithProxyAuthorizationheader(resp, req);
		default:
			return false;
		}
	}

	/*
	 * Resends the request with authorization credentials after a 401/407
	 * response, up to MAX_ATTEMPTS times.
	 */
	private boolean processAuthenticationResponse(TransactionClient tc, final org.dratevan.sip.message.Message resp, int code) {
		LogUtils.put("SIP", "--- processAuthResponse: code="+code+", attempt="+attempts+ ", enter? "+(attempts < MAX_ATTEMPTS));
		// Allows at most MAX_ATTEMPTS resends per register call: attempts 0 to 3 pass, and the
		// fifth challenge returns false.
		if (attempts < MAX_ATTEMPTS) {
			attempts++;
		} else {
			return false;
		}
		// The rejected request itself is updated and resent. It gets CSeq plus one and a new Via
		// branch, so the server sees a new transaction.
		final org.dratevan.sip.message.Message req = tc.getRequestMessage();

		req.setCSeqHeader(req.getCSeqHeader().incSequenceNumber());
		ViaHeader via = req.getViaHeader();
		via.setBranch(SipProvider.pickBranch());
		req.removeViaHeader();
		req.addViaHeader(via);
		// The profile's contact URL is rebuilt from the engine before the resend, so later
		// requests use it too.
		this.user_profile.contact_url = getContactURL(user_profile.username, null);
		
		// A deregistration (Expires 0) is resent with an empty Contact header, while a
		// registration uses the rebuilt contact.
		if (req.getExpiresHeader().getDeltaSeconds() == 0) {
			req.setContactHeader(new ContactHeader());
		} else {
			req.setContactHeader(new ContactHeader(new NameAddress(user_profile.contact_url)));
		}

		if (handleAuthentication(code, resp, req)) {
			String method = req.getRequestLine().getMethod();

			// A REGISTER resend becomes the stored message, with an expiry based on its own
			// Expires, so later REGISTERs keep its Call-ID.
			if (SipMethods.isRegister(method)) {
				currentRegisterMessage = req;
				currentRegisterExpiredTime = SystemClock.elapsedRealtime()
						+ req.getExpiresHeader().getDeltaSeconds() * 1000L;
			}

			// The resend replaces t, so register(int) can later cancel it.
			final TransactionClient authTc = t = new TransactionClient(sip_provider, req, this, REG_TranTimer);
			new Thread() {
				public void run() {
					authTc.request();
				}
			}.start();

			return true;
		}
		LogUtils.put("SIP", "========= handleAuthentication("+code+") return FALSE.");
		return false;
	}

	
	/**
	 * A null provider argument falls back to this agent's provider.
	 */
	private String getContactURL(String username, SipProvider sip_provider) {
		return SipdroidEngine.getContactURL(username, (sip_provider == null) ? this.sip_provider : sip_provider);
	}
	
	/**
	 * Callback function called when the client transaction expires without
	 * receiving any response.
	 */
	@Override
	public void onTransTimeout(TransactionClient tc) {
		// Returns at once for null, which register(int) relies on when nothing was pending.
		if (tc == null) {
			return;
		}

		// An OPTIONS timeout only asks Receiver to re-register with delay 20.
		if (SipMethods.isOptions(tc.getTransactionMethod())) {
			Receiver.reRegister(20);
			return;
		}

		if (SipMethods.isRegister(tc.getTransactionMethod())) {
			// A REGISTER timeout while REGISTERING goes to UNDEFINED, which register(int) accepts
			// for both registering and deregistering.
			if (isCurrentState(State.REGISTERING)) {
				setCurrentState(State.UNDEFINED);

				// Listener.
				if (listener != null) {
					listener.onUaRegistrationFailure(this, target, contact,
							408);

					int delay = REG_ErrRetry;
					boolean useJitter = false;
					// A redundant PBX uses getRedundantPbxRegisterDelay with jitter. Push accounts
					// retry after 10 with jitter while enabled, and with -1 when disabled, which
					// skips both the retry and the transport restart. Other accounts keep
					// REG_ErrRetry.
					if (MotSettings.Phone.useRedundantPbx()) {
						useJitter = true;
						delay = getRedundantPbxRegisterDelay();
					} else if(SipdroidEngine.isPushCallEnabled){
						if(enabled){
							delay = 10;
						} else {
							delay = -1;
						}
						useJitter = true;
					}
					if (delay >= 0) {
						LogUtils.put("SIP", "-------- REGISTER onTransTimeout[" + getUaProfile().realm
									+"](RedundantPBX="+MotSettings.Phone.useRedundantPbx() + ")  set next REGISTER timer: "+(delay/2));
						// The SIP transport is restarted before the retry only when no phone or
						// transceiver call is active and the setting asks for it.
						if(!CallUtils.isOnCallState() && !TransceiverUtils.isOnCall() && MotSettings.Phone.isRestartSipPortOnRegTimedOut()){
							LogUtils.put("SIP", "Register timeout, reconnect SipProvider.");
							sip_provider.restartTransport();
						}
						Receiver.reRegister(delay, useJitter);
					}
				}
				synchronized (subListeners) {
					final List<RegisterAgentListener> workList = new ArrayList<RegisterAgentListener>(
							subListeners);
					for (RegisterAgentListener listener : workList) {
						if (listener != null) {
							listener.onUaRegistrationFailure(this, target, contact,
									408);
						}
					}
				}

			} else if (isGlobal
					&& android.provider.Settings.System.getInt(DranoRelApp.getInstance()
							.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON,
							0) == 0) {
				// 機内モードでない場合は再REGISTERする
				setCurrentState(State.UNDEFINED);

				if (listener != null) {
					listener.onUaRegistrationFailure(this, target, contact,
							408);
					Receiver.reRegister(REG_ErrRetry);
				}

				synchronized (subListeners) {
					final List<RegisterAgentListener> workList = new ArrayList<RegisterAgentListener>(
							subListeners);
					for (RegisterAgentListener listener : workList) {
						if (listener != null) {
							listener.onUaRegistrationFailure(this, target, contact,
									408);
						}
					}
				}
			} else { // DEREGISTERING
				// Reached for a deregistration, and also for a timeout in another state on a local
				// account or in airplane mode: it ends as UNREGISTERED with a "Timeout" success.
				setCurrentState(State.UNREGISTERED);

				// Listener.
				if (listener != null) {
					listener.onUaRegistrationSuccess(this, target, contact, "Timeout");
				}
				synchronized (subListeners) {
					final List<RegisterAgentListener> workList = new ArrayList<RegisterAgentListener>(
							subListeners);
					for (RegisterAgentListener listener : workList) {
						if (listener != null) {
							listener.onUaRegistrationSuccess(this, target, contact, "Timeout");
						}
					}
				}
			}

			// SUBSCRIBEのリトライはない
			stopMWI();
		}
	}

	/**
	 * Gives 0 without a redundant PBX. With one, it gives 72 while the main call account is
	 * unregistered, otherwise the configured register period, or 0 when push incoming calls are in
	 * use.
	 */
	private int getRedundantPbxRegisterDelay() {
		int result = 0;

		if (MotSettings.Phone.useRedundantPbx()) {
			if (!Receiver.isMotCallAccountRegisterSucceed()) {
				// MotCallアカウントが未登録の場合
				result = 72;
			} else {
				if(!MotSettings.Phone.usePushIncomingCall()){
					result = MotSettings.Phone.getRegisterPeriod();
				}
			}
		}

		return result;
	}

	/** Add Listener */
	public void addListener(RegisterAgentListener listener) {
		// Null and duplicate listeners are ignored, so each listener is called at most once per
		// event.
		if (listener == null) {
			return;
		}

		synchronized (subListeners) {
			if (subListeners.contains(listener)) {
				return;
			}
			subListeners.add(listener);
		}
	}

	/** Remove Listener */
	public void removeListener(RegisterAgentListener listener) {
		// Null is ignored, and removing a listener that was never added does nothing.
		if (listener == null) {
			return;
		}

		synchronized (subListeners) {
			if (subListeners.contains(listener)) {
				subListeners.remove(listener);
			}
		}
	}

	/** Remove all listener */
	private void clearAllListener() {
		// Removes only the sub-listeners; halt clears the primary listener itself.
		synchronized (subListeners) {
			subListeners.clear();
		}
	}

	// ****************************** Logs *****************************

	void printLog(String str, int level) {
	}

	void printException(Exception e, int level) {
	}
}
