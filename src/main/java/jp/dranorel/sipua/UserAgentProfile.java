package jp.dranorel.sipua;

import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.MotSettings.Phone.AccountType;

/**
 * The settings of one SIP account as the engine uses them: the credentials, the addresses built
 * once the SipProvider exists (contact_url, from_url), the media ports, and the per-round
 * registration choice (register_on, with the previous round's in register_on_old).
 */
public class UserAgentProfile {

	/** Default local port of the audio RTP stream. */
	public static final int DEFAULT_AUDIO_PORT = 21000;

	private final AccountType accountType;
	private final boolean enabled;

	/** Ordinal of MotSettings.Phone.VideoMode chosen at engine start. */
	public int video_mode;

	public String username;
	public String passwd;
	public String realm;
	public String qvalue;
	public String tenantCode;

	/** Contact address, "user@host:port", set by the engine once the SipProvider exists. */
	public String contact_url;
	/** From address: the from-name, extended with "@realm" by the engine. */
	public String from_url;

	/** Audio RTP port offered in the SDP (the NAT port when STUN found one). */
	public int audio_port = DEFAULT_AUDIO_PORT;
	/** Audio RTP port bound locally. */
	public int local_port = DEFAULT_AUDIO_PORT;
	/** SIP port of the server. */
	public int sipport;
	public boolean isTls = false;
	public boolean use_stun;
	public boolean force_wifi;

	/** Whether this account registers in the current round. */
	public boolean register_on = false;
	/** register_on of the previous round. */
	public boolean register_on_old = false;

	public UserAgentProfile(AccountType accountType, boolean enabled, int videoMode,
			String username, String passwd, String realm, String qvalue, String fromName,
			boolean forceWifi, int port, String tenantCode) {
		this.accountType = (accountType != null) ? accountType : AccountType.NONE;
		this.enabled = enabled;
		this.video_mode = videoMode;
		this.username = username;
		this.passwd = passwd;
		this.realm = realm;
		this.qvalue = qvalue;
		this.from_url = (fromName != null) ? fromName : username;
		this.force_wifi = forceWifi;
		this.sipport = port;
		this.tenantCode = tenantCode;
		this.use_stun = MotSettings.Phone.isUseStun();
	}

	public AccountType getAccountType() {
		return accountType;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** PRIMARY_L and SECONDARY_L: accounts of the local (in-house) network. */
	public boolean isLocal() {
		return accountType == AccountType.PRIMARY_L || accountType == AccountType.SECONDARY_L;
	}

	/** PRIMARY_G and SECONDARY_G: accounts reached over the internet. */
	public boolean isGlobal() {
		return accountType == AccountType.PRIMARY_G || accountType == AccountType.SECONDARY_G;
	}

	@Override
	public String toString() {
		return "UserAgentProfile[" + accountType + ", enabled=" + enabled + ", user=" + username
				+ ", realm=" + realm + ":" + sipport + (isTls ? "(tls)" : "")
				+ ", from=" + from_url + ", contact=" + contact_url
				+ ", audio=" + audio_port + "/" + local_port + ", stun=" + use_stun
				+ ", force_wifi=" + force_wifi + ", register_on=" + register_on + "]";
	}
}
