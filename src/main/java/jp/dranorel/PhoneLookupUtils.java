/*
 * Resolves a phone number to caller details for display. getLookupUri picks which content provider
 * to query: the app's own MotProvider by default or, when a stored preference forces it and the
 * jp.alrinor package is installed, the system contacts or that package's provider, chosen by its
 * version code. getContact and getContactAsync query that URI, synchronously or through an
 * AsyncQueryHandler. getCallerInfoFromAnyContacts tries sources in order: names built from
 * settings (service codes, park keys), then PhoneAppliManager, and only then the provider query.
 * Most lookups read settings through MotSettings and get the application instance from
 * DranoRelApp.
 */
package jp.dranorel;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.garlerix.phoneappli.PhoneAppliManager.PhoneAppliContactInfo;
import jp.alrinor.Utility;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.phone.CallerInfo;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.smartentrance.EntranceData;

public class PhoneLookupUtils {
    /**
     * Tags where a CallerInfo's name came from. In this class NONE marks names built from settings
     * or fixed strings, and PHONE_APPLI_CONTACTS marks PhoneAppliManager results.
     */
    public enum InfoSource {
        NONE,
        CONTACTS,
        PBX_CTI,
        PHONE_APPLI_CONTACTS,
    }

    /**
     * Called once per getContactAsync query with the result cursor, which may be null. The number
     * is the one the caller passed, not the raw form used to build the URI.
     */
    public interface OnLookupCompleteListener {
        void onLookupComplete(String number, Cursor cursor);
    }

    /**
     * Builds the lookup URI for a number, which callers first pass through Utility.getRawNumber.
     * An empty or null number returns early with a URI that has no lookup path.
     */
    public static Uri getLookupUri(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return Uri.parse("");
        }
        Uri uri;
        // The jp.alrinor branch applies only when forcedUse returns true; otherwise the
        // MotProvider phone-lookup path is used.
        if (AlriNor.forcedUse()) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo("jp.alrinor",
                        PackageManager.GET_META_DATA);
                // The version code picks the source. Below 4, only system contacts are used.
                // Exactly 4 tries system contacts and falls back to the jp.alrinor provider when
                // the probe finds no row. 5 and above use that provider directly. For example,
                // versionCode 4 with no matching system contact yields CONTENT_LOOKUP_URI plus the
                // encoded number.
                if (packageInfo.versionCode < 4) {
                    uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                } else if (packageInfo.versionCode < 5) {
                    Cursor cursor;
                    uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                    ContentResolver resolver = context.getContentResolver();
                    // This probe query runs on the calling thread. Only its row count matters, so
                    // its cursor is closed right after.
                    cursor = resolver.query(uri, null, null, null, null);
                    if (cursor == null || cursor.getCount() <= 0) {
                        uri = Uri.withAppendedPath(AlriNor.CONTENT_LOOKUP_URI,
                                Uri.encode(number));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    uri = Uri.withAppendedPath(AlriNor.CONTENT_LOOKUP_URI, Uri.encode(number));
                }
            } catch (NameNotFoundException e) {
                // If the package cannot be found, system contacts are used instead.
                uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            }
        } else {
            uri = Uri.withAppendedPath(MotProvider.CONTENT_URI_PHONE_LOOKUP, Uri.encode(number));
        }
        return uri;
    }

    /* 電話番号を元にリゾルバを検索し、AsyncQueryHandlerで取得する
     * @param context
     * @param number 電話番号
     * @param listener 電話番号に対する情報はCursorとして引数へ
     */
    public static void getContactAsync(
            final Context context,
            final String number,
            final OnLookupCompleteListener listener) {
        // The cookie passed to startQuery is the original number, and onQueryComplete hands it
        // back. The cursor is not closed here, so closing it is left to the listener.
        AsyncQueryHandler handler = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (listener != null) {
                    listener.onLookupComplete((String) cookie, cursor);
                }
            }
        };
        // The URI is built on the calling thread, so the version-4 probe in getLookupUri blocks
        // here before the asynchronous query begins.
        Uri uri = getLookupUri(context, Utility.getRawNumber(number));
        handler.startQuery(0, number, uri, null, null, null, null);
    }

    /**
     * Synchronous variant. It returns null when the resolver gives no cursor; otherwise it returns
     * the CallerInfo built from the cursor and closes the cursor once CallerInfo.getCallerInfo
     * returns.
     */
    public static CallerInfo getContact(String number) {
        Cursor cursor;
        Context context = DranoRelApp.getInstance();
        Uri contactRef = getLookupUri(context, Utility.getRawNumber(number));
        ContentResolver resolver = context.getContentResolver();
        cursor = resolver.query(contactRef, null, null, null, null);
        CallerInfo callerInfo = null;
        if (cursor != null) {
            callerInfo = CallerInfo.getCallerInfo(context, contactRef, cursor);
            cursor.close();
        }
        return callerInfo;
    }

    /* 特殊サービスごとの名称を取得する
     * @param number 電話番号
     * @return サービス名称
     */
    public static String getServiceDisplayName(String number) {
        // Checks run in a fixed order and the first non-empty name wins: the call-reject number,
        // then the smart-entrance slots, then the package-type cases.
        String displayName = null;
        // A leading "#*" is dropped before matching, so "#*101" is compared as "101". A number
        // that is only "#*" becomes empty and returns null.
        if (number != null && number.startsWith("#*")) {
            number = number.substring(2);
        }
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Context context = DranoRelApp.getInstance();
        // 着信拒否
        if (MotSettings.Phone.isCallRejectSettingNumber(number)) {
            displayName = context.getString(R.string.dispName_callRejectSetting_call);
        }
        // スマートエントランス解錠
        if (TextUtils.isEmpty(displayName) && MotSettings.EntranceUnlock.isEnable()) {
            String prefix = MotSettings.EntranceUnlock.getPrefix();
            // Slots 1 to 5 are scanned and empty slots are skipped. An exact match to a slot's
            // extension gives the slot's name, while prefix plus extension gives the unlock-door
            // label. For example, prefix "9" and extension "201" turn "9201" into the unlock label
            // for that slot.
            for (int i = 1; i <= 5; i++) {
                EntranceData entranceData = MotSettings.EntranceUnlock.getEntranceData(i);
                String targetNum = entranceData == null ? null : entranceData.getExtNum();
                if (TextUtils.isEmpty(targetNum)) {
                    continue;
                }
                if (number.equals(targetNum)) {
                    displayName = entranceData.getName();
                    break;
                } else if (number.equals(prefix + targetNum)) {
                    displayName = DranoRelApp.getInstance()
                            .getString(R.string.callnum_unlock_door, entranceData.getName());
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(displayName)) {
            switch (PackageUtils.getPackageType()) {
                case MOT_ENTRANCE:
                case MOT_ENTRANCE_CLIENT:
                    // スマートエントランス留守電
                    Pattern pattern = Pattern.compile("\\*21(.*)\\*\\*\\*(\\d+)");
                    // The pattern needs "*21", an optional middle part, "***" and trailing digits.
                    // "*21***201" has an empty middle and gives the answerphone-off label for 201.
                    // "*21*91201***201" has a middle of "*91" plus the same digits and gives the
                    // on label. Any other middle leaves the name null.
                    Matcher matcher = pattern.matcher(number);
                    if (matcher.matches()) {
                        String optNum = matcher.group(1);
                        String extNum = matcher.group(2);
                        if (optNum.equals("") || optNum.equals("*91" + extNum)) {
                            displayName = context.getString(optNum.equals("") ? R.string.callnum_answerphone_off : R.string.callnum_answerphone_on, extNum);
                        }
                    }
                    break;

                case BRARIRO:
                case OEM_FAVHOTEL:
                    // ホテル
                    if (number.equals(MotSettings.Brariro.getFrontCallNum())) {
                        displayName = context.getString(R.string.brariro_dispName_frontNum);
                    }
                    break;
            }
        }
    // Null means the number matched none of these special codes, so the caller goes on to other
    // sources.
    return displayName;
        }

        /**
         * Returns the park-key label for a number of the form parkPrefix + park number + "@" +
         * rest, or null otherwise. For example, with prefix "*7" the number "*712@host" gives park
         * number "12". If key index 2 is a park key with number "12", the label uses 3, since keys
         * are shown counting from 1.
         */
        public static String getParkKeyDisplayName(String number) {
            String parkNumber = null;
        String parkPrefix = SipdroidEngine.parkPrefix;
        if (!TextUtils.isEmpty(number)
                && !TextUtils.isEmpty(parkPrefix)
                && number.startsWith(parkPrefix)
                && number.contains("@")) {
            int idx = number.indexOf("@");
            parkNumber = number.substring(parkPrefix.length(), idx);
        }
        if (parkNumber == null) {
            return null;
        }
        // Keys of line type are skipped; the first remaining key whose park number matches wins.
        for (int key = 0; key < GlobalParam.KEY_COUNT; key++) {
            if (MotSettings.Phone.LineKey.isType_Line(key)) {
                continue;
            }
            String no = MotSettings.Phone.LineKey.getParkKeyNo(key);
            if (no != null && no.equals(parkNumber)) {
                return DranoRelApp.getInstance().getString(R.string.park_no, key + 1);
            }
        }
        return null;
    }

    /**
     * Sources are tried in this order: fixed labels for an empty number or "anonymous"
     * (case-insensitive), then service and park names, then PhoneAppliManager, then the
     * content-provider lookup through getContact. The result can still be null when the provider
     * returns no cursor.
     */
    public static CallerInfo getCallerInfoFromAnyContacts(String number) {
        String displayName;
        CallerInfo callerInfo = null;
        if (TextUtils.isEmpty(number)) {
            displayName = DranoRelApp.getInstance().getString(R.string.unknown);
        } else if (number.equalsIgnoreCase("anonymous")) {
            displayName = DranoRelApp.getInstance().getString(R.string.anonymous);
        } else {
            // 特殊サービス名称
            displayName = getServiceDisplayName(number);
            if (TextUtils.isEmpty(displayName)) {
                displayName = getParkKeyDisplayName(number);
            }
        }
        if (!TextUtils.isEmpty(displayName)) {
            callerInfo = new CallerInfo(number, displayName, null, null, false, InfoSource.NONE);
        } else {
            // Any exception from PhoneAppliManager is logged and swallowed, so the lookup falls
            // through to getContact. A contact with an empty name is also ignored.
            try {
                PhoneAppliContactInfo contact = PhoneAppliManager.getContactInfo(number);
                if (contact != null) {
                    if (!TextUtils.isEmpty(contact.getName())) {
                        callerInfo = new CallerInfo(contact.getNumber(), contact.getName(), contact.getLabel(), null, false, InfoSource.PHONE_APPLI_CONTACTS);
                    }
                }
            } catch (Exception e) {
                LogUtils.put("SIP", "get PhoneAppliContactInfo failed: " + e);
            }
        }
        // callerInfo is null here only when displayName was empty, so the number itself is what
        // gets looked up.
        if (callerInfo == null) {
            callerInfo = getContact(TextUtils.isEmpty(displayName) ? number : null);
        }
        return callerInfo;
    }

    /*
     * PhoneAppliのコンタクト
     */
    public static void getPhoneAppliContactAsync(String number, ResultListener<PhoneAppliContactInfo> listener) {
        // The result comes back through the listener rather than as a return value; threading is
        // left to PhoneAppliManager.
        PhoneAppliManager.getContactInfoAsync(number, listener);
    }

    /**
     * Holds the constants for the jp.alrinor provider and the preference check that decides
     * whether getLookupUri uses it.
     */
    public static class AlriNor {
        public final static Uri CONTENT_LOOKUP_URI  = Uri.parse(
                "content://jp.alrinor.provider.AlriNorProvider/sharedcontacts/phone_lookup");
        public final static Uri CONTENT_URI  = Uri.parse(
                "content://jp.alrinor.provider.AlriNorProvider/cloudcontacts");
        public final static String PKG_NAME = "jp.alrinor";

        public static boolean forcedUse() {
            DranoRelApp.getInstance();
            SharedPreferences pref = MotSettings.getSharedPreferences();
            // When the preference is set but the package is not installed, the key is removed.
            // Later calls then return false without checking the package again.
            if (pref.getBoolean("contact_forceUseAlriNor", false)) {
                if (DranoRelApp.isInstalledPackage(AlriNor.PKG_NAME)) {
                    return true;
                }
                pref.edit().remove("contact_forceUseAlriNor").apply();
            }
            return false;
        }
    }
}
