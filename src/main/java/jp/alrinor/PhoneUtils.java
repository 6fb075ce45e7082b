/*
 * Classifies the running device once, from Build.MODEL and Build.BRAND, into a Type held in a
 * static field, and answers per-device questions from that value. It decides which contacts
 * account type strings to use for phone-local and SIM contacts, and whether accounts must be read
 * from the database. It also decides whether camera images and a default ringtone are available,
 * and how raw key codes map to hardware buttons and dial characters. The classification runs
 * during class initialization, so every method sees the same fixed value for the life of the
 * process.
 */
package jp.alrinor;

import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;

public class PhoneUtils {

	/**
	 * Account type strings per device family, returned by getAccountType_Local and
	 * getAccountType_SIM; each is reached only for the Type listed in those switches.
	 */
	private static final String ACCOUNT_TYPE_LOCAL_XPERIA = "com.sonyericsson.localcontacts";
	private static final String ACCOUNT_TYPE_LOCAL_COVIA = "com.android.contacts.local";
	private static final String ACCOUNT_TYPE_LOCAL_GALAXY = "vnd.sec.contact.phone";
	private static final String ACCOUNT_TYPE_SIM_GALAXY = "vnd.sec.contact.sim";
	private static final String ACCOUNT_TYPE_SIM_OPTIMUS = "com.android.contacts.sim";
	private static final String ACCOUNT_TYPE_LOCAL_OPTIMUS = "com.lge.sync";
	private static final String ACCOUNT_TYPE_LOCAL_HTC = "com.htc.android.pcsc";
	private static final String ACCOUNT_TYPE_SIM_HTC = "com.anddroid.contacts.sim";
	private static final String ACCOUNT_TYPE_LOCAL_KYOCERA = "jp.kyocera.localcontacts";
	private static final String ACCOUNT_TYPE_LOCAL_HUAWEI = "com.android.huawei.phone";
	private static final String ACCOUNT_TYPE_SIM_HUAWEI = "com.android.huawei.sim";
	private static final String ACCOUNT_TYPE_LOCAL_SHARP = "jp.co.sharp";
	private static final String ACCOUNT_TYPE_LOCAL_ICONIATAB = "com.android.acersync";
	private static final String ACCOUNT_TYPE_LOCAL_FREETEL = "Local Phone Account";
	
	/**
	 * Computed once at class load. It must stay declared above the static block that switches on
	 * it: static initializers run in text order, and a switch on a still-null enum throws
	 * NullPointerException.
	 */
	private static Type PHONE_TYPE = getPhoneType();
	/**
	 * Maps raw integer key codes to hardware buttons. It is filled only when the device is
	 * GRANDSTREAM, so on any other device it stays empty and get returns null for every code. For
	 * example, a key code of 206 on such a device yields SEND.
	 */
	public static SparseArray<HardwareKeyCode> hardwareKeyMap = new SparseArray<HardwareKeyCode>();
	static {
		switch (PHONE_TYPE) {
		case GRANDSTREAM:
			hardwareKeyMap.put(200, HardwareKeyCode.PHONEBOOK);
			hardwareKeyMap.put(201, HardwareKeyCode.HOLD);
			hardwareKeyMap.put(202, HardwareKeyCode.HEADSET);
			hardwareKeyMap.put(203, HardwareKeyCode.MSG);
			hardwareKeyMap.put(204, HardwareKeyCode.TRANSFER);
			hardwareKeyMap.put(205, HardwareKeyCode.CONFERENCE);
			hardwareKeyMap.put(206, HardwareKeyCode.SEND);
			hardwareKeyMap.put(207, HardwareKeyCode.SPEAKER);
			break;
		}
	}

	/**
	 * Maps KeyEvent key codes to the character a dial pad would insert. Codes not listed, such as
	 * letter keys, give null from get.
	 */
	public static SparseArray<Character> dialPadMap = new SparseArray<Character>();
	static {
		dialPadMap.put(KeyEvent.KEYCODE_0, '0');
		dialPadMap.put(KeyEvent.KEYCODE_1, '1');
		dialPadMap.put(KeyEvent.KEYCODE_2, '2');
		dialPadMap.put(KeyEvent.KEYCODE_3, '3');
		dialPadMap.put(KeyEvent.KEYCODE_4, '4');
		dialPadMap.put(KeyEvent.KEYCODE_5, '5');
		dialPadMap.put(KeyEvent.KEYCODE_6, '6');
		dialPadMap.put(KeyEvent.KEYCODE_7, '7');
		dialPadMap.put(KeyEvent.KEYCODE_8, '8');
		dialPadMap.put(KeyEvent.KEYCODE_9, '9');
		dialPadMap.put(KeyEvent.KEYCODE_STAR, '*');
		dialPadMap.put(KeyEvent.KEYCODE_POUND, '#');
		dialPadMap.put(KeyEvent.KEYCODE_PLUS, '+');
		dialPadMap.put(KeyEvent.KEYCODE_COMMA, ',');
	}

	static public enum HardwareKeyCode {
		PHONEBOOK, HOLD, HEADSET, MSG, TRANSFER, CONFERENCE, SEND, SPEAKER
	}	
	
	static public enum Type {
		ARIA, HTCEVO, HTC, GALAXY, GALAXY_S5, GALAXY_S5_ACTIVE, XPERIA, F12D, HUAWEI, SHARP, KYOCERA, OPTIMUS_G, NEXUS_5, GRANDSTREAM, ICONIATAB, FREETEL, COVIA, ELSE
	}
	
	/**
	 * Walks an if/else chain in order and returns the first match, or ELSE when nothing matches or
	 * MODEL is null. Order matters: SC-04F and SC-02G are tested before the brand check, so they
	 * become GALAXY_S5 and GALAXY_S5_ACTIVE rather than GALAXY, while SCL21 reaches its own branch
	 * only when the brand check failed. Most branches compare the whole model with equals, but
	 * some use contains or startsWith, so a model such as one beginning with GXP2200 still matches
	 * with extra characters.
	 */
	static private Type getPhoneType() {
		if (Build.MODEL == null) return Type.ELSE;
		Type type = Type.ELSE;
		if (Build.MODEL.equals("HTC Liberty")) {
			type = Type.ARIA;
		} else if (Build.MODEL.contains("PC36100") 
				|| Build.MODEL.contains("ISW11HT") 
				|| Build.MODEL.contains("ISW12HT")) {
			type = Type.HTCEVO;
		} else if (Build.MODEL.equals("HTL21") 
				|| Build.MODEL.equals("HTL22")) {
			type = Type.HTC;
		} else if (Build.MODEL.equals("SC-04F")) {
			type = Type.GALAXY_S5;
		} else if (Build.MODEL.equals("SC-02G")) { 
			type = Type.GALAXY_S5_ACTIVE;
		} else if (Build.BRAND.equalsIgnoreCase("samsung")) {
			type = Type.GALAXY;
		} else if (Build.MODEL.equals("SCL21")) {
			type = Type.GALAXY;
		} else if (Build.MODEL.contains("SO-01B")) {
			type = Type.XPERIA;
		} else if (Build.MODEL.contains("SO-01C")) {
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("SO-02C")) {
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("SO-03C") 
				|| Build.MODEL.equals("ST18i")) {
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("SO-02D")) {
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("SO-03D")) {
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("SO-05D")) {
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("SO-04D")) {
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("blb0f25263")
				|| Build.MODEL.equals("IS11S")) {
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("IS12S")) {
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("SOL21")
				|| Build.MODEL.equals("SO-01E")){
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("SO-02E")){
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("S51SE")){
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("SOL22")){
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("SOL23")){
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("SOL24")){
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("401SO")){
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("SOV31")){
			type = Type.XPERIA;
		} else if (Build.MODEL.equals("F-12D")) {
			type = Type.F12D;
		} else if (Build.MODEL.equals("IDEOS X5") 
				|| Build.MODEL.startsWith("U8800") 
				|| Build.MODEL.startsWith("u8800")
				|| Build.MODEL.equals("201HW")) {
			type = Type.HUAWEI;
		} else if (Build.MODEL.equals("GL07S")) {
			type = Type.HUAWEI;
		} else if (Build.MODEL.equals("SH-12C")) {
			type = Type.SHARP;
		} else if (Build.MODEL.equals("SHL22")) {
			type = Type.SHARP;
		} else if (Build.MODEL.equals("SBM200SH")) {
			type = Type.SHARP;
		} else if (Build.MODEL.equals("SBM204SH")) {
			type = Type.SHARP;
		} else if (Build.MODEL.equals("WX04K")) {
			type = Type.KYOCERA;
		} else if (Build.MODEL.equals("WX10K")) {
			type = Type.KYOCERA;
		} else if (Build.MODEL.equals("KYY21")) {
			type = Type.KYOCERA;
		} else if (Build.MODEL.equals("LGL21")) {
			type = Type.OPTIMUS_G;
		} else if (Build.MODEL.equals("LG-D620")) {
			type = Type.OPTIMUS_G;
		} else if (Build.MODEL.equals("Nexus 5")) {
			type = Type.NEXUS_5;
		} else if (Build.MODEL.startsWith("GXP2200")) {
			type = Type.GRANDSTREAM;
		} else if (Build.MODEL.equals("A500")) {
			type = Type.ICONIATAB;
		} else if (Build.MODEL.equals("FT132A")
				|| Build.MODEL.equals("FT142A")
				|| Build.MODEL.equals("FT151A")
			) {
			type = Type.FREETEL;
		} else if (Build.MODEL.equals("CP-F40s")) {
			type = Type.COVIA;
		} else if (Build.MODEL.equals("CP-F50aK")) {
			type = Type.COVIA;
		}
		return type;
	}

	/**
	 * Compares enum constants by identity. Passing null gives false, since getPhoneType never
	 * returns null.
	 */
	static public boolean isPhoneType(Type type) {
		return PHONE_TYPE == type;
	}

	/**
	 * Returns true for six types, each of which also has a case in getAccountType_Local.
	 */
	static public boolean isNeedToGetAccountFromDB() {
		switch (PHONE_TYPE) {
		case HTC:
		case HTCEVO:
		case GALAXY:
		case KYOCERA:
		case OPTIMUS_G:
		case FREETEL:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Returns null for any type without a case, such as ARIA, NEXUS_5, GRANDSTREAM, F12D, the
	 * GALAXY_S5 variants and ELSE. GALAXY returns its string only below API level 17; at 17 or
	 * above it also returns null, so callers must handle null whatever the type.
	 */
	static public String getAccountType_Local() {
		String accountType = null;
		switch (PHONE_TYPE) {
		case HTC:
		case HTCEVO:
			accountType = ACCOUNT_TYPE_LOCAL_HTC;
			break;
		case GALAXY:
			if (Build.VERSION.SDK_INT < 17) {
				accountType = ACCOUNT_TYPE_LOCAL_GALAXY;
			} else {
				accountType = null;
			}
			break;
		case KYOCERA:
			accountType = ACCOUNT_TYPE_LOCAL_KYOCERA;
			break;
		case OPTIMUS_G:
			accountType = ACCOUNT_TYPE_LOCAL_OPTIMUS;
			break;
		case FREETEL:
			accountType = ACCOUNT_TYPE_LOCAL_FREETEL;
			break;
		case XPERIA:
			accountType = ACCOUNT_TYPE_LOCAL_XPERIA;
			break;
		case HUAWEI:
			accountType = ACCOUNT_TYPE_LOCAL_HUAWEI;
			break;
		case SHARP:
			accountType = ACCOUNT_TYPE_LOCAL_SHARP;
			break;
		case ICONIATAB:
			accountType = ACCOUNT_TYPE_LOCAL_ICONIATAB;
			break;
		case COVIA:
			accountType = ACCOUNT_TYPE_LOCAL_COVIA;
			break;
		}
		return accountType;
	}

	/**
	 * Only HTCEVO, GALAXY, OPTIMUS_G and HUAWEI get a SIM account type; every other type, HTC
	 * included, returns null.
	 */
	static public String getAccountType_SIM() {
		String accountType = null;
		switch (PHONE_TYPE) {
		case HTCEVO:
			accountType = ACCOUNT_TYPE_SIM_HTC;
			break;
		case GALAXY:
			accountType = ACCOUNT_TYPE_SIM_GALAXY;
			break;
		case OPTIMUS_G:
			accountType =  ACCOUNT_TYPE_SIM_OPTIMUS;
			break;
		case HUAWEI:
			accountType = ACCOUNT_TYPE_SIM_HUAWEI;
			break;
		}
		return accountType;
	}

	static public boolean canSetPhoto() {
		boolean result = true;
		switch (PHONE_TYPE) {
		case ARIA:
			break;
		}
		return result;
	}


	/**
	 * False only on GRANDSTREAM, true on every other device.
	 */
	static public boolean canGetImgFromCamera() {
		boolean result = true;
		switch (PHONE_TYPE) {
		case GRANDSTREAM:
			result = false;
			break;
		}
		return result;
	}
	
	static public boolean canGetImgFromGallary() {
		return true;
	}
	
	/**
	 * On OPTIMUS_G this returns null without asking RingtoneManager, so callers must accept a null
	 * Uri. Elsewhere it returns the system default Uri for TYPE_RINGTONE.
	 */
	static public Uri getDefaultRingtone() {
		Uri result = null;
		switch (PHONE_TYPE) {
		case OPTIMUS_G:
			result = null;
			break;
		default:
			result = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			break;
		}
		return result;
	}
	
	/**
	 * False only on OPTIMUS_G, the same single type for which getDefaultRingtone gives null.
	 */
	static public boolean enableSilentTone() {
		switch (PHONE_TYPE) {
		case OPTIMUS_G:
			return false;
		default:
			return true;
		}
	}
}
