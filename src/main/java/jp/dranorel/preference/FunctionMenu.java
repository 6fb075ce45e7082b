/*
 * Defines the function tabs the user can pick, tying each PackageUtils.Function to the preference
 * key that toggles its tab, that key's default, and three int ids returned by the getters.
 * SelectAppSettings walks values() to hide tabs whose function is unavailable, skipping constants
 * without a key. fromOrdinal turns an int back into a constant, with PHONE as the fallback. Fields
 * are assigned only in the constructor and are read only through getters.
 */
package jp.dranorel.preference;

import jp.dranorel.PackageUtils;
import jp.dranorel.R;

public enum FunctionMenu {
  /**
   * PHONE has no preference key, so the select-app screen cannot toggle it and skips it when
   * hiding keys. PHONE and the next two entries pass 0 instead of a drawable for the smart-menu
   * icon.
   */
  PHONE(PackageUtils.Function.PHONE, null, true, 65, 41, 0),
  CONTACTS(PackageUtils.Function.CONTACTS, "showContactTab", MotSettings.SelectApp.DEFAULT_SHOW_CONTACTS, 64, 40, 0),
  TELHISTORY(PackageUtils.Function.TELHISTORY, "showTelHistoryTab", MotSettings.SelectApp.DEFAULT_SHOW_TELHISTORY, 76, 52, 0),
  CALENDAR(PackageUtils.Function.CALENDAR, "showCalendarTab", MotSettings.SelectApp.DEFAULT_SHOW_CALENDAR, 60, 36, R.drawable.sm_ico_calendar),
  CALL_REJECT(PackageUtils.Function.CALL_REJECT, "showCallRejectTab", MotSettings.SelectApp.DEFAULT_SHOW_CALL_REJECT, 61, 37, R.drawable.sm_ico_callreject),
  TRANSCEIVER(PackageUtils.Function.TRANSCEIVER, "showTransceiverTab", MotSettings.SelectApp.DEFAULT_SHOW_TRANSCEIVER, 77, 53, R.drawable.sm_ico_transceiver),
  /**
   * CHAT is the only entry that stands for two functions. isFunction maps CLOUD_CHAT onto it, and
   * SelectAppSettings hides its key only when both CHAT and CLOUD_CHAT are unavailable.
   */
  CHAT(PackageUtils.Function.CHAT, "showDorleRiaTab", MotSettings.SelectApp.DEFAULT_SHOW_MOTCHA, 62, 38, R.drawable.sm_ico_chat),
  CLOUD(PackageUtils.Function.CLOUD, "showMiveRoTab", MotSettings.SelectApp.DEFAULT_SHOW_CLOUD, 63, 39, R.drawable.sm_ico_cloud),
  ATTENDANCE(PackageUtils.Function.ATTENDANCE, "showAttendanceTab", MotSettings.SelectApp.DEFAULT_SHOW_ATTENDANCE, 57, 33, R.drawable.sm_ico_attendance),
  BLE_UNLOCK(PackageUtils.Function.BLE_UNLOCK, "showBleUnlockTab", MotSettings.SelectApp.DEFAULT_SHOW_BLE_UNLOCK, 59, 35, R.drawable.sm_ico_smartlock),
  ENTRANCE_UNLOCK(PackageUtils.Function.ENTRANCE_UNLOCK, "showEntranceUnlockTab", MotSettings.SelectApp.DEFAULT_SHOW_ENTRANCE_UNLOCK, 66, 42, R.drawable.sm_ico_entrance),
  QRCODE(PackageUtils.Function.QRCODE, "showQRCodeTab", MotSettings.SelectApp.DEFAULT_SHOW_QRCODE, 71, 47, R.drawable.sm_ico_qrcode),
  SERVICE_MOTEXPENSE(PackageUtils.Function.SERVICE_MOTEXPENSE, "showMotExpenseTab", MotSettings.SelectApp.DEFAULT_SHOW_SERVICE_MOTEXPENSE, 73, 49, R.drawable.sm_ico_motexpense),
  SERVICE_BCP(PackageUtils.Function.SERVICE_BCP, "showBcpTab", MotSettings.SelectApp.DEFAULT_SHOW_SERVICE_BCP, 72, 48, R.drawable.sm_ico_bcp),
  SUPPORT(PackageUtils.Function.SUPPORT, "showSupportTab", MotSettings.SelectApp.DEFAULT_SHOW_SUPPORT, 75, 51, R.drawable.sm_ico_support),
  MANUAL(PackageUtils.Function.MANUAL, "showManualTab", MotSettings.SelectApp.DEFAULT_SHOW_MANUAL, 68, 44, R.drawable.sm_ico_manual),
  NOTICE_IN_COMPANY(PackageUtils.Function.NOTICE_IN_COMPANY, "showNoticeInCompanyTab", MotSettings.SelectApp.DEFAULT_SHOW_NOTICE_IN_COMPANY, 69, 45, R.drawable.sm_ico_notice_in_company),
  BIZCARD(PackageUtils.Function.BIZCARD, "showMotBizcardTab", MotSettings.SelectApp.DEFAULT_SHOW_MOTBIZCARD, 58, 34, R.drawable.sm_ico_bizcard),
  SETTINGS(PackageUtils.Function.SETTINGS, "showSettingsTab", MotSettings.SelectApp.DEFAULT_SHOW_SETTINGS, 74, 50, R.drawable.sm_ico_setting),
  ;

  FunctionMenu(PackageUtils.Function function,
               String key,
               boolean defaultVal,
               int titleId,
               int iconId,
               int smIconId) {

    mFunction = function;
    mPrefKey = key;
    mPrefDefVal = defaultVal;
    mTitleId = titleId;

    mIconId = iconId;
    mSmIconId = smIconId;
  }

  /**
   * Compares by identity after mapping CLOUD_CHAT to CHAT, so CHAT.isFunction(CLOUD_CHAT) is true
   * and no other constant ever matches CLOUD_CHAT. The reassignment changes only the local
   * parameter, and a null argument matches no constant.
   */
  public boolean isFunction(PackageUtils.Function value) {
    if (value == PackageUtils.Function.CLOUD_CHAT) {
      value = PackageUtils.Function.CHAT;
    }
    return mFunction == value;
  }

  public PackageUtils.Function getFunction() {
    return mFunction;
  }
  public String getKey() {
    return mPrefKey;
  }
  public boolean getDefaultVal() {
    return mPrefDefVal;
  }

  public int getStyledTitleId() {
    return mTitleId;
  }
  public int getStyledIconId() {
    return mIconId;
  }
  public int getSmartMenuIconId() {
    return mSmIconId;
  }

  /**
   * Ordinals follow declaration order, so with 19 constants the valid input is 0 to 18. Anything
   * else, such as -1 or 19, returns PHONE instead of throwing. Inserting or reordering constants
   * changes which constant each ordinal yields.
   */
  public static FunctionMenu fromOrdinal(int ord) {
    FunctionMenu menus[] = values();
    if (ord < 0 || ord >= menus.length) {
      // デフォルト値
      return PHONE;
    }
    return menus[ord];
  }

  private PackageUtils.Function mFunction;
  private String mPrefKey;
  private boolean mPrefDefVal;
  private int mTitleId;
  private int mIconId;
  private int mSmIconId;
}
