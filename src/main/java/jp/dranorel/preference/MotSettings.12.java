/*
 * Reads and writes phone-call settings as static helpers in the nested Phone class, all backed by
 * the SharedPreferences returned by getSharedPreferences(). Per-account methods turn an int index
 * into an AccountType with AccountType.fromIndex and use that type's own key and default,
 * returning early for NONE. Other helpers cover dial prefixes, caller selection, call rejection,
 * the incoming-notification style and a dialog that asks for the call-screening role. The stored
 * reject mode gates several rejection flags: PBX mode turns off the local reject checks, and
 * MOBILE mode turns off recognition of "*28" numbers. Setters persist with apply(), so the
 * in-memory store changes at once and the disk write happens later.
 */
package jp.dranorel.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;
import jp.dranorel.GlobalParam;
import jp.dranorel.PackageUtils;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import org.dratevan.sip.provider.SipStack;

public class MotSettings extends PreferenceActivity implements ChatServerSettingsDialog.ChatServerSettingsDialogListener {

	/**
	 * Holds only static members, so callers use the settings without an activity instance;
	 * defaults below are fixed once, when the class loads, from package-type checks.
	 */
	public static class Phone {
		public static final String DEFAULT_PORT_SIP = String.valueOf(SipStack.default_port);
		/**
		 * True only for the MOT_RECEPTION package type; isOutOnly returns true for that type
		 * before it reads storage, so this default only matters for other types, where it is
		 * false.
		 */
		private static final boolean DEFAULT_OUTONLY = PackageUtils
				.isPackageType(PackageUtils.PackageType.MOT_RECEPTION);

		/**
		 * Kept as a String because answer_while_ip_talking is stored as text and compared
		 * case-insensitively with "true" in isAnswerWhileIpTalking.
		 */
		protected static String DEFAULT_ANSWER_WHILE_IP_TALKING = String
				.valueOf(true);

		/**
		 * 発信電話種別 デフォルトのEnum定義
		 */
		public static final OutgoingMobileType DEFAULT_OUTGOING_FROM_MOBILEPHONE_APP = PackageUtils
				.isPackageType(PackageUtils.PackageType.MOT) ? OutgoingMobileType.SIP
				: OutgoingMobileType.PSTN;

		public static enum OutgoingMobileType {
			SIPONLY, SIP, PSTN, ASK, FORCE;

			/**
			 * Matches toString() exactly, so case matters; a null, unknown or differently cased
			 * value gives PSTN, even where the package default is SIP.
			 */
			public static OutgoingMobileType fromValue(final String sValue) {
				for (final OutgoingMobileType type : OutgoingMobileType
						.values()) {
					if (type.toString().equals(sValue)) {
						return type;
					}
				}
				return PSTN;
			}
		}

		/**
		 * Chosen by a package check at class load; getCallRejectMode passes it in lower case, the
		 * same form setCallRejectMode writes.
		 */
		static final CallRejectMode DEFAULT_CALLREJECT_MODE = PackageUtils
				.isDocomoMotPackage() ? CallRejectMode.PBX
				: CallRejectMode.MOBILE;

		protected enum RejectTargetType {
			CALLER, CALLEE;
		}

		public enum CallRejectMode {
			PBX, MOBILE;

			/**
			 * Compares case-insensitively because stored values are lower-case names such as
			 * "pbx"; null or an unknown value falls back to PBX, not to the package default.
			 */
			public static CallRejectMode fromValue(final String sValue) {
				for (final CallRejectMode mode : CallRejectMode.values()) {
					if (mode.name().equalsIgnoreCase(sValue)) {
						return mode;
					}
				}
				return PBX;
			}
		}

		protected static final RejectTargetType DEFAULT_REJECT_TYPE = RejectTargetType.CALLEE;

		public enum IncomingNotifyDispType {
			CALL_STYLE,
			ACTION_BUTTON,
			CUSTOM_VIEW;
		}

		private static final IncomingNotifyDispType DEFAULT_INCOMING_NOTIFY_DISPTYPE = IncomingNotifyDispType.CALL_STYLE;

		private static boolean DEFAULT_SHOW_REJECTCALL_BTN = PackageUtils.isDocomoMotPackage();

		/**
		 * Only the PRIMARY_L and PRIMARY_G types persist the domain; every other type is ignored
		 * without error.
		 */
		public static void setDomain(final int accType, final String domain) {
			final AccountType type = AccountType.fromIndex(accType);
			switch (type) {
			case PRIMARY_L:
			case PRIMARY_G:
				getSharedPreferences().edit().putString(type.getKey_domain(),
						domain).apply();
				break;
			case SECONDARY_L:
			case TRANSCEIVER:
			default:
				break;
			}
		}

		public static String getServerAddr(final int accType) {
			return getServerAddr(AccountType.fromIndex(accType));
		}

		/**
		 * NONE yields an empty string without touching storage; the stored value is trimmed, and a
		 * null default stays null.
		 */
		public static String getServerAddr(final AccountType type) {
			if (type == AccountType.NONE)
				return "";
			final SharedPreferences sp = getSharedPreferences();
			final String server = sp.getString(type.getKey_server(),
					type.getDefault_server());
			return (server != null) ? server.trim() : server;
		}

		/**
		 * Unlike getServerAddr, only the two primary types read storage; SECONDARY_L, TRANSCEIVER
		 * and the rest return null, so callers must handle null.
		 */
		public static String getFromUser(final int accType) {
			final AccountType type = AccountType.fromIndex(accType);
			switch (type) {
			case PRIMARY_L:
			case PRIMARY_G:
				final SharedPreferences sp = getSharedPreferences();
				final String fromUser = sp.getString(type.getKey_fromUser(),
						type.getDefault_fromUser());
				return (fromUser != null) ? fromUser.trim() : fromUser;
			case SECONDARY_L:
			case TRANSCEIVER:
			default:
				return null;
			}

		}

		public static void setFromUser(final int accType, final String fromUser) {
			final AccountType type = AccountType.fromIndex(accType);
			switch (type) {
			case PRIMARY_L:
			case PRIMARY_G:
				getSharedPreferences().edit().putString(
						type.getKey_fromUser(), fromUser).apply();
				break;
			case SECONDARY_L:
			case TRANSCEIVER:
			default:
				break;
			}
		}

		public static String getSipProtocol(final int accType) {
			return getSipProtocol(AccountType.fromIndex(accType));
		}

		/**
		 * NONE gives "udp" without reading storage; the stored value is trimmed like the server
		 * address.
		 */
		private static String getSipProtocol(final AccountType type) {
			if (type == AccountType.NONE)
				return "udp";
			final SharedPreferences sp = getSharedPreferences();
			final String sipProto = sp.getString(type.getKey_sipProtocol(),
					type.getDefault_sipProtocol());
			return (sipProto != null) ? sipProto.trim() : sipProto;
		}

		/**
		 * Lower-cases the input and stores only udp, tcp or tls, so "TLS" is saved as "tls" while
		 * any other protocol, null or empty input is dropped silently.
		 */
		public static void setSipProtocol(final int accType,
				final String sipProto) {
			final AccountType type = AccountType.fromIndex(accType);
			if (type == AccountType.NONE)
				return;
			if (TextUtils.isEmpty(sipProto))
				return;
			final String proto = sipProto.toLowerCase();
			switch (proto) {
			case "udp":
			case "tcp":
			case "tls":
				getSharedPreferences().edit()
						.putString(type.getKey_sipProtocol(), proto).apply();
				break;
			}
		}

		public static int getSipPort(final int accType) {
			return getSipPort(AccountType.fromIndex(accType));
		}

		/**
		 * The type's default port is parsed before the NONE check, so that default must be numeric
		 * for every type. For TRANSCEIVER a stored "0" redirects to the int key
		 * transceiver_acc_sipPort_manual. A non-numeric stored value, e.g. "abc", throws in
		 * parseInt and falls back to SipStack.default_port rather than to the type's own default.
		 */
		private static int getSipPort(final AccountType type) {
			int defPort = Integer.parseInt(type.getDefault_sipPort());
			if (type == AccountType.NONE)
				return defPort;
			try {
				final SharedPreferences sp = getSharedPreferences();
				final String sipPort = sp.getString(type.getKey_sipPort(),
						type.getDefault_sipPort());
				if ("0".equals(sipPort)
						&& type == AccountType.TRANSCEIVER) {
					return sp.getInt(
							"transceiver_acc_sipPort_manual",
							defPort);
				} else {
					return Integer.parseInt(sipPort);
				}
			} catch (Exception ignore) {
			}
			return Integer.parseInt(DEFAULT_PORT_SIP);
		}

		public static void setSipPort(final int accType, final int sipPort) {
			setSipPort(AccountType.fromIndex(accType), sipPort);
		}

		private static void setSipPort(final AccountType type, final int sipPort) {
			if (type == AccountType.NONE)
				return;
			int port = sipPort;
			// Values outside 0..65535 are replaced by the SIP stack default; 0 passes, and for
			// TRANSCEIVER getSipPort then reads the manual port key.
			if (sipPort < 0 || sipPort > 65535) {
				port = Integer.parseInt(DEFAULT_PORT_SIP);
			}

			// Saved as a String because getSipPort reads it with getString and parses it.
			getSharedPreferences().edit()
					.putString(type.getKey_sipPort(), String.valueOf(port))
					.apply();
		}

		// ------------------

		public static String getHttpProtocol(final int accType) {
			return getHttpProtocol(AccountType.fromIndex(accType));
		}

		/**
		 * NONE returns "http"; unlike the SIP protocol getter, the stored value is not trimmed.
		 */
		public static String getHttpProtocol(final AccountType type) {
			if (type == AccountType.NONE)
				return "http";
			final SharedPreferences sp = getSharedPreferences();
			final String httpProto = sp.getString(type.getKey_httpProtocol(),
					type.getDefault_httpProtocol());
			return httpProto;
		}

		public static void setHttpProtocol(final int accType,
				final String httpProto) {
			final AccountType type = AccountType.fromIndex(accType);
			if (type == AccountType.NONE)
				return;
			if (TextUtils.isEmpty(httpProto))
				return;
			final String proto = httpProto.toLowerCase();
			switch (proto) {
			case "http":
			case "https":
				getSharedPreferences().edit()
						.putString(type.getKey_httpProtocol(), proto).apply();
				break;
			}
		}

		public static int getHttpPort(final int accType) {
			return getHttpPort(AccountType.fromIndex(accType));
		}

		/**
		 * The fallback port depends on the current protocol through getDefault_httpPort, so an
		 * http and an https account can fall back to different ports when the stored text does not
		 * parse; NONE always gives 18080.
		 */
		public static int getHttpPort(final AccountType type) {
			if (type == AccountType.NONE)
				return Integer.parseInt("18080");
			final String defHttp = type.getDefault_httpPort(getHttpProtocol(type));
			try {
				int port = Integer.parseInt(getSharedPreferences().getString(
						type.getKey_httpPort(), defHttp));
				return port;
			} catch (Exception ignore) {
			}
			return Integer.parseInt(defHttp);
		}

		public static void setHttpPort(final int accType, final int httpPort) {
			setHttpPort(AccountType.fromIndex(accType), httpPort);
		}

		private static void setHttpPort(final AccountType type,
				final int httpPort) {
			if (type == AccountType.NONE)
				return;
			int port = httpPort;
			// Out-of-range input is replaced by 18080 whatever the protocol, unlike the
			// protocol-dependent fallback in getHttpPort.
			if (httpPort < 0 || httpPort > 65535) {
				port = Integer.parseInt("18080");
			}
			getSharedPreferences()
					.edit()
					.putString(type.getKey_httpPort(), String.valueOf(port))
					.apply();
		}

		/**
		 * An unknown stored value comes back as PSTN through OutgoingMobileType.fromValue.
		 */
		public static OutgoingMobileType getOutgoingFromMobileApp() {
			final String outgoing = getSharedPreferences().getString(
					"pref",
					DEFAULT_OUTGOING_FROM_MOBILEPHONE_APP.toString());
			return OutgoingMobileType.fromValue(outgoing);
		}

		public static String getDialPrefix() {
			return getSharedPreferences().getString("search",
					"");
		}

		/**
		 * The threshold is kept as text; a non-numeric value returns 5.
		 */
		public static int getDialPrefixTargerNumLength() {
			final String value = getSharedPreferences().getString(
					"search_length",
					String.valueOf(5));
			try {
				return Integer.valueOf(value);
			} catch (Exception ignore) {
				return 5;
			}
		}

		/**
		 * Drops everything from the first '@', then gives no prefix for empty input, "#*" numbers
		 * or numbers EntranceUnlock.isEntranceUnlockCall accepts. Otherwise the prefix applies
		 * only when the number is at least the threshold long. With prefix "0" and threshold 5,
		 * "1234@host" becomes "1234" and gets "", while "12345" gets "0".
		 */
		public static String getDialPrefixFor(final String targerNum) {
			String num = targerNum;
			if (num != null) {
				final int atmark = num.indexOf('@');
				if (0 <= atmark) {
					num = num.substring(0, atmark);
				}
			}
			if (TextUtils.isEmpty(num)) {
				return "";
			}

			if (num.startsWith("#*")) {
				return "";
			}

			if (EntranceUnlock.isEntranceUnlockCall(num)) {
				return "";
			}

			final String prefix = getDialPrefix();
			if (!TextUtils.isEmpty(prefix)) {
				final int searchLen = getDialPrefixTargerNumLength();
				if (num.length() >= searchLen) {
					return prefix;
				}
			}

			return "";
		}

		public static boolean isUsePstnCall() {
			return getSharedPreferences()
					.getBoolean("pstn_call", false);
		}

		public static String getPstnDialPrefix() {
			return getSharedPreferences().getString(
					"prefix_pstn_call", "");
		}

		/**
		 * Order matters: MOT_RECEPTION always forces true, PBX reject mode always forces false,
		 * and only then is the stored flag read.
		 */
		public static boolean isOutOnly() {
			if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION))
				return true;
			if (getCallRejectMode() == CallRejectMode.PBX)
				return false;

			return getSharedPreferences().getBoolean(
					"outonly", DEFAULT_OUTONLY);
		}

		public static void setOutOnly(final boolean doOutonly) {
			getSharedPreferences().edit().putBoolean("outonly", doOutonly).apply();
		}

		public static boolean isEraseCallNumAfterCall() {
			return getSharedPreferences().getBoolean(
					"erase_after_call",
					true);
		}

		/**
		 * A leading "#*" is removed before measuring, so "#*1234" counts as 4 digits and is false
		 * under the default threshold of 5; the input "#*" alone becomes empty and is false. A
		 * non-numeric length setting keeps 5.
		 */
		public static boolean useCallerSelect(final String targerNum) {
			if (TextUtils.isEmpty(targerNum))
				return false;
			String num = targerNum;
			if (num.startsWith("#*")) {
				num = num.substring(2);
			}
			final SharedPreferences sp = getSharedPreferences();
			if (sp.getBoolean("caller_select",
					false) && !TextUtils.isEmpty(num)) {
				int length = Integer.parseInt("5");
				try {
					final String callerSelLength = sp.getString(
							"caller_select_length",
							"5");
					length = Integer.parseInt(callerSelLength);
				} catch (NumberFormatException e) {
				}
				if (num.length() >= length) {
					return true;
				}
			}

			return false;
		}

		/**
		 * The index is zero-based, while the keys start at caller_name1.
		 */
		public static String getCallerNumber(final int index) {
			return getSharedPreferences().getString(
					"caller_name" + (index + 1), "");
		}

		/**
		 * Stored as text; a missing key reads as "false".
		 */
		public static boolean isAnswerWhilePstnTalking() {
			return getSharedPreferences().getString(
					"answer_while_pstn_talking", "false")
					.equalsIgnoreCase("true");
		}

		/**
		 * API 26 and 27 always answer true; otherwise GlobalParam.isDenyPstnCallWhileIpTalking()
		 * forces false, and only then is the stored string, default "true", compared
		 * case-insensitively.
		 */
		public static boolean isAnswerWhileIpTalking() {
			return ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) ? "true" :
					GlobalParam.isDenyPstnCallWhileIpTalking() ? "false" :
							getSharedPreferences().getString(
									"answer_while_ip_talking",
									DEFAULT_ANSWER_WHILE_IP_TALKING)).equalsIgnoreCase
									("true");
		}

		/**
		 * Cleared by the dialog's cancel button so checkRoleSettingsForBlockPstnCall stops asking;
		 * it reads true while unset.
		 */
		protected static void setCheckRoleSettingsForBlockPstnCallFlg(boolean aFlg) {
			getSharedPreferences().edit().putBoolean(
					"checkRoleForBlockPstnCall", aFlg).apply();
		}

		private static boolean isCheckRoleSettingsForBlockPstnCall() {
			return getSharedPreferences().getBoolean("checkRoleForBlockPstnCall", true);
		}

		/**
		 * CallScreeningService の役割が本アプリに与えられていない場合、
		 * 役割の付与を求めるダイアログを表示する
		 * キャンセルされた場合は以降のチェックを無効にする
		 */
		public static void checkRoleSettingsForBlockPstnCall(Activity activity, int requestCode) {
			// By Java precedence the inner test is (PHONE available and not answering while on an
			// IP call) or TRANSCEIVER enabled. OK starts the system role request with the caller's
			// requestCode, so the result reaches that activity's onActivityResult. OK does not
			// clear the flag, so if the role is still not held, the next call asks again.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isCheckRoleSettingsForBlockPstnCall()) {
				if (PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE) && !MotSettings.Phone.isAnswerWhileIpTalking() || PackageUtils.isFunctionEnabled(PackageUtils.Function.TRANSCEIVER)) {
					final RoleManager roleManager = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
					if (roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) && !roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
						alertDialogBuilder.setTitle(jp.dranorel.R.string.dialog_ttl_enable_callscreening_for_reject_pstncall)
								.setMessage(jp.dranorel.R.string.dialog_msg_enable_callscreening_for_reject_pstncall)
								.setPositiveButton(jp.dranorel.R.string.cmd_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent roleRequest = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
										activity.startActivityForResult(roleRequest, requestCode);
									}
								})
								.setNegativeButton(jp.dranorel.R.string.cmd_cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										setCheckRoleSettingsForBlockPstnCallFlg(false);
									}
								});
						alertDialogBuilder.show();
					}
				}
			}
		}

		/**
		 * Like the call-screening flag, these two booleans read true until something stores false.
		 */
		public static void setCheckPolicyToSilenceRingtoneFlg(boolean aFlg) {
			getSharedPreferences().edit().putBoolean("checkPolicyToSilenceRingtone", aFlg).apply();
		}

		public static boolean isCheckPolicyToSilenceRingtone() {
			return getSharedPreferences().getBoolean("checkPolicyToSilenceRingtone", true);
		}

		public static boolean isCheckFullScreenIntentPermission() {
			return getSharedPreferences().getBoolean("checkUseFullscreenIntent", true);
		}

		public static void setCheckFullScreenIntentPermissionFlg(boolean aFlg) {
			getSharedPreferences().edit().putBoolean("checkUseFullscreenIntent", aFlg).apply();
		}


		/**
		 * An unknown stored string maps to PBX through CallRejectMode.fromValue.
		 */
		public static CallRejectMode getCallRejectMode() {
			return CallRejectMode.fromValue(getSharedPreferences().getString(
					"reject_mode", DEFAULT_CALLREJECT_MODE.name().toLowerCase()));
		}

		public static void setCallRejectMode(final CallRejectMode callRejectMode) {
			getSharedPreferences().edit()
					.putString("reject_mode", callRejectMode.name().toLowerCase()).apply();
		}

		/**
		 * 番号引数のNullチェック判定が必要
		 */
		public static boolean isCallRejectSettingNumber(final String num) {

			// In MOBILE mode no number counts as a reject-setting number; in PBX mode any number
			// starting with "*28" does, and null gives false.
			if (getCallRejectMode() == CallRejectMode.MOBILE)
				return false;

			if (num != null && num.startsWith("*28"))
				return true;
			return false;
		}

		/**
		 * Builds "*28" plus a type number: enable forces 7, otherwise global adds 1, local adds 2
		 * and vpn adds 4. With global and vpn set the type is 5, giving "*285". When auto-cancel
		 * is enabled and time is positive, "**" and the time follow, e.g. "*285**30".
		 */
		public static String getCallRejectCallNum(final boolean enable,
				final boolean global, final boolean local, final boolean vpn,
				final int time) {
			int type = 0;
			if (enable) {
				type = 7;
			} else {
				if (global) {
					type += 1;
				}
				if (local) {
					type += 2;
				}
				if (vpn) {
					type += 4;
				}
			}
			final StringBuilder sb = new StringBuilder();
			sb.append("*28");
			sb.append(type);
			if (isEnableCallRejectAutoCancel() && time > 0) {
				sb.append("**").append(time);
			}
			return sb.toString();
		}

		/**
		 * お断りタイマーによるお断り自動解除設定有効
		 */
		public static boolean isEnableCallRejectAutoCancel() {
			final SharedPreferences sp = getSharedPreferences();
			final boolean enableAutoCancel = sp.getBoolean(
					"callReject_enable_autoCancel", false);
			return enableAutoCancel;
		}

		/**
		 * お断り設定：自動解除までの時間(分)
		 */
		public static void setCallRejectAutoCancelInterval(final int minute) {
			getSharedPreferences().edit()
					.putInt("callReject_autoCancel_interval",
							minute)
					.apply();
		}

		/**
		 * お断り設定：自動解除までの時間(分)
		 */
		public static int getCallRejectAutoCancelInterval() {
			// 60 minutes is used until setCallRejectAutoCancelInterval stores a value.
			int minute = 60;
			return MotSettings.getSharedPreferences()
					.getInt("callReject_autoCancel_interval", minute);
		}

		/**
		 * PBX mode always returns false. For SECONDARY_G, when useRedundantPbx() is true the
		 * primary global key is read. setRejectExtCall always writes reject_extcall_global2 for
		 * SECONDARY_G, so in that case this method reads a different key from the one written.
		 */
		public static boolean isRejectExtCall(final AccountType type) {
			if (getCallRejectMode() == CallRejectMode.PBX)
				return false;
			final String key;
			switch (type) {
			case PRIMARY_L:
				key = "reject_extcall_local";
				break;
			case PRIMARY_G:
				key = "reject_extcall_global";
				break;
			case SECONDARY_L:
				key = "reject_extcall_local2";
				break;
			case SECONDARY_G:
				key = useRedundantPbx() ? "reject_extcall_global"
						: "reject_extcall_global2";
				break;
			case TRANSCEIVER:
			default:
				return false;
			}
			return getSharedPreferences().getBoolean(key, false);
		}

		/**
		 * Writes in either reject mode, even though the getter ignores the value in PBX mode;
		 * TRANSCEIVER and other types store nothing.
		 */
		public static void setRejectExtCall(final AccountType type,
				final boolean reject) {
			final String key;
			switch (type) {
			case PRIMARY_L:
				key = "reject_extcall_local";
				break;
			case PRIMARY_G:
				key = "reject_extcall_global";
				break;
			case SECONDARY_L:
				key = "reject_extcall_local2";
				break;
			case SECONDARY_G:
				key = "reject_extcall_global2";
				break;
			case TRANSCEIVER:
			default:
				return;
			}
			getSharedPreferences().edit().putBoolean(key, reject).apply();
		}

		/**
		 * 番号非通知からの発信を拒否する状態であるか
		 */
		public static boolean isRejectFromAnonymous() {
			// PBX mode always returns false, which also stops isRejectCall from rejecting
			// "anonymous" by this rule.
			if (getCallRejectMode() == CallRejectMode.PBX)
				return false;
			return getSharedPreferences().getBoolean("reject_anonymous", false);
		}

		public static void setRejectFromAnonymous(final boolean reject) {
			getSharedPreferences().edit()
					.putBoolean("reject_anonymous", reject)
					.apply();
		}

		/**
		 * Valid slots are 1 to 9, matching the loop in isRejectCallTarget; any other slot, or a
		 * stored name that valueOf rejects, gives CALLEE.
		 */
		private static RejectTargetType getRejectTargetType(final int dialog) {
			if (dialog < 1 || dialog >= 10) return DEFAULT_REJECT_TYPE;

			try {
				final SharedPreferences sp = getSharedPreferences();
				final String value = sp.getString("reject_type" + dialog,
						DEFAULT_REJECT_TYPE.name());
				return RejectTargetType.valueOf(value);
			} catch (final Exception e) {
				return DEFAULT_REJECT_TYPE;
			}
		}

		/**
		 * Scans reject_number1 to reject_number9, skips empty slots and returns on the first
		 * prefix match. A CALLER entry matches on either the caller or req_to; a CALLEE entry
		 * matches req_to, and only when checkCallee is set. For example, target "03" matches
		 * "0312345678".
		 */
		private static boolean isRejectCallTarget(final String from_num, final String req_to,
				final boolean checkCallee) {
			final SharedPreferences sp = getSharedPreferences();
			final int CALLREJECT_SETTING_DIALOG_COUNT = 10;
			for (int i = 1; i < CALLREJECT_SETTING_DIALOG_COUNT; i++) {
				final String target = sp.getString(
						"reject_number" + i, "");
				if (TextUtils.isEmpty(target)) continue;

				final RejectTargetType targetType = getRejectTargetType(i);
				switch (targetType) {
				case CALLER:
					if ((from_num != null && from_num.startsWith(target)) ||
							(req_to != null && req_to.startsWith(target)))
						return true;
					break;
				case CALLEE:
					if (checkCallee && req_to != null) {
						if (req_to.startsWith(target)) return true;
					}
					break;
				}
			}
			return false;
		}

		/**
		 * An empty caller is logged and never rejected; "anonymous" in any case is rejected when
		 * the anonymous flag holds, and otherwise the numbered list decides.
		 */
		public static boolean isRejectCall(final String from_num, final String req_to,
				final boolean checkCallee) {
			if (TextUtils.isEmpty(from_num)) {
				Log.e("MotSettings", "@@@ isRejectCall: from number is empty!");
				return false;
			}

			if (from_num.equalsIgnoreCase("anonymous") &&
					isRejectFromAnonymous())
				return true;

			return isRejectCallTarget(from_num, req_to, checkCallee);
		}

		/**
		 * 着信通知の表示方法
		 */
		public static IncomingNotifyDispType getIncomingNotifyDispType() {
			// Android 12 より前の OS ではカスタムViewを固定で使用
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
				return IncomingNotifyDispType.CUSTOM_VIEW;

			// From API 34 the style is always CALL_STYLE; between API 31 and 33 the stored name is
			// used, and an invalid name keeps CALL_STYLE.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
				return IncomingNotifyDispType.CALL_STYLE;

			IncomingNotifyDispType type =  DEFAULT_INCOMING_NOTIFY_DISPTYPE;
			try {
				final String value = getSharedPreferences().getString("incomingCallNotificationDisplayType", type.name().toUpperCase());
				type = IncomingNotifyDispType.valueOf(value);
			} catch (final Exception ignore) {
			}

			return type;
		}

		/**
		 * isShowRejectCallBtn 着信時の着信拒否ボタン表示有無
		 */
		public static boolean isShowRejectCallBtn() {
			// The default is the package check kept in DEFAULT_SHOW_REJECTCALL_BTN.
			return getSharedPreferences().getBoolean("showRejectCallBtn", DEFAULT_SHOW_REJECTCALL_BTN);
		}


	} // -- Phone

} // -- class
