/*
 * Preference screen where the user chooses which function tabs to show. onCreate inflates the XML
 * and runs initScreen once. initScreen sets titles and summaries from the theme and removes
 * display entries by package type and theme count. It also attaches change listeners that can
 * refuse to turn chat on, and hides or disables tabs whose function is unavailable, using
 * FunctionMenu. onResume runs loadSettings, which re-derives enabled states from installed
 * packages and cloud configuration. onSharedPreferenceChanged performs side effects for saved
 * toggles, then passes the change to the base class.
 */
package jp.dranorel.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.renvenor.service.AttendanceIntentService;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.dranorel.preference.ui.ThemeListPreference;

/**
 * 機能選択設定画面
 */
public class SelectAppSettings extends BasePreferenceFragment {

  /**
   * Key of the display-settings category. The landscape, theme and popup entries are removed
   * through this category object.
   */
  private static final String CATEGORY_DISPLAY_SETTINGS = "cat_display_settings";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_selectapp);
    initScreen();
  }

  private void initScreen() {
    List<String> themeList = ThemeListPreference.getThemeList();
    // The SmartMenu summaries apply whenever the theme list contains SmartMenu, whichever theme is
    // currently selected.
    if (themeList.contains("SmartMenu")) {
      // SmartMenuテーマ用の説明文
      Preference settingsPref = findPreference("showSettingsTab");
      if (settingsPref != null) {
        settingsPref.setSummary(R.string.settings_selectapp_settings_summary_with_smartmenu);
      }

      Preference contactPref = findPreference("showContactTab");
      if (contactPref != null) {
        contactPref.setSummary(R.string.settings_selectapp_contacts_summary_with_smartmenu);
      }

      Preference telHistoryPref = findPreference("showTelHistoryTab");
      if (telHistoryPref != null) {
        telHistoryPref.setSummary(R.string.settings_selectapp_telhistory_summary_with_smartmenu);
      }
    }

    // テーマからタブの名称を取得
    final TypedArray ta =
      getActivity().obtainStyledAttributes(GlobalParam.getThemeId(),
                                           jp.dranorel.sipua.R.styleable.CustomTheme);
    // Both titles are read from the current theme's CustomTheme attributes before recycle(); the
    // TypedArray must not be used after that. cloudTitle is reused below as a title or format
    // argument for several entries.
    String cloudTitle = ta.getString(127);
    String chatTitle = ta.getString(126);
    ta.recycle();

    Preference chatPref = findPreference("showDorleRiaTab");
    if (chatPref != null) {
      chatPref.setTitle(chatTitle);
      if(PackageUtils.isFunctionAvailable(PackageUtils.Function.CLOUD_CHAT)
          && !PackageUtils.isFunctionAvailable(PackageUtils.Function.CHAT)) {
        //クラウドチャットのみ表示させる場合の、Prefの説明文
        chatPref.setSummary(getString(R.string.settings_need_to_register_cloud, cloudTitle));
      }
    }
    Preference cloudPref = findPreference("showMiveRoTab");
    if (cloudPref != null) {
      cloudPref.setTitle(cloudTitle);
      // The summary from the XML serves as a format string with cloudTitle as its argument. This
      // runs only from onCreate, so the placeholder is filled once per screen.
      String summaryString = cloudPref.getSummary().toString();
      cloudPref.setSummary(String.format(summaryString, cloudTitle));
    }
    Preference calendarPref = findPreference("showCalendarTab");
    if (calendarPref != null) {
      // The calendar entry takes the cloud tab title as well, not a calendar-specific one.
      calendarPref.setTitle(cloudTitle);
      String summaryString = calendarPref.getSummary().toString();
      calendarPref.setSummary(String.format(summaryString, cloudTitle));
    }
    Preference attendancePref = findPreference(("showAttendanceTab"));
    if (attendancePref != null) {
      String summaryString = attendancePref.getSummary().toString();
      attendancePref.setSummary(String.format(summaryString, cloudTitle));
    }
    Preference bleUnlockPref = findPreference(("showBleUnlockTab"));
    if (bleUnlockPref != null) {
      String summaryString = bleUnlockPref.getSummary().toString();
      bleUnlockPref.setSummary(String.format(summaryString, cloudTitle));
    }
  
    PreferenceCategory displayCategory =
      (PreferenceCategory)findPreference(CATEGORY_DISPLAY_SETTINGS);

    if (PackageUtils.isPackageType(PackageUtils.PackageType.DRANOREL) ||
        PackageUtils.isPackageType(PackageUtils.PackageType.DRANOREL_LAND)) {
      // MOTPHONE系パッケージでは画面固定設定を表示させないようにする。
      Preference useLandscapePref = findPreference("useLandscapeScreen");
      if (useLandscapePref != null) {
        displayCategory.removePreference(useLandscapePref);
      }
    }

    // テーマを一つのみ定義しているビルドではテーマ選択のUIを出さない
    if (themeList.size() <= 1) {
      Preference themePref = findPreference("theme");
      if (themePref != null) {
        displayCategory.removePreference(themePref);
      }
    }

    // OEMの場合、ポップアップ表示設定を削除
    if (PackageUtils.isPackageTypeOEM()) {
      Preference announceShowPopup = findPreference("announceShowPopup");
      if (announceShowPopup != null) {
        displayCategory.removePreference(announceShowPopup);
      }
    }

    // On DRANOREL and DRANOREL_LAND the preference has already been removed, so the lookup finds
    // nothing. This only disables it for other packages.
    if (GlobalParam.useLandscapeScreen(true)) {
      // 横画面固定の場合は設定を無効にしておく。
      Preference useLandscapePref = findPreference("useLandscapeScreen");
      if (useLandscapePref != null) {
        useLandscapePref.setEnabled(false);
      }
    }


    // Keys collected here are hidden in one pass at the end. A Set keeps out duplicates; for
    // example, showBleUnlockTab can be added by both the BLE check and the function check.
    Set<String> rejectKeys = new HashSet<String>();

    // Motcha利用選択
    Preference motchaPref = findPreference("showDorleRiaTab");
    if (motchaPref != null){
      if(!DranoRelApp.isAvailablePushMessage()){
        //プッシュメッセージが利用できない場合は、チャット画面を積極的に使わないようにする。
        motchaPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
              @Override
              public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Returning false leaves the box unchecked whenever it is being turned on, even
                // after the dialog shows. Turning it off is always accepted.
                if ((Boolean) newValue) {
                  // 有効化の場合のみdialogにより処理を行う
                  Dialog dialog = DranoRelApp.checkGoogleServiceDialog(getActivity());
                  if (dialog != null) {
                    dialog.show();
                  }

                  return false;
                }
                return true;
              }
            });
      }else{
        //通常のチャット画面の利用可否を制御する。
        motchaPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
              @Override
              public boolean onPreferenceChange(Preference preference, Object newValue) {

                if ((Boolean) newValue) {
                  // If chat has not been activated, turning it on is refused and the chat server
                  // dialog opens instead. A dialog still showing from an earlier attempt is
                  // dismissed first, so at most one is visible. Once chat is activated, the change
                  // is accepted.
                  if (!MotSettings.MotCha.hasActiveted()) {
                    // 有効化の場合のみdialogにより処理を行う
                    if (mDialog != null && mDialog.isShowing()) {
                      mDialog.dismiss();
                    }
                    mDialog = (new ChatServerSettingsDialog(getActivity())).show();

                    return false;
                  }
                }
                return true;
              }
            });
      }
    }

    // AndroidOSバージョンからBluetooth非対応機種を非表示にする。
    if (Build.VERSION.SDK_INT < 18 || !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      rejectKeys.add("showBleUnlockTab");
    }
    // 非表示指定のチェックを行う
    if (!PackageUtils.isMelriNorApp()) {
      for (FunctionMenu menu : FunctionMenu.values()) {
        PackageUtils.Function function = menu.getFunction();
        String key = menu.getKey();
        // TextUtils.isEmpty also covers null, which is how PHONE, the only keyless constant, gets
        // skipped.
        if(TextUtils.isEmpty(key)) {
          // Key指定の無いものは処理をスキップ
          continue;
        }

        switch (function) {
          case CHAT:
            // Chat is hidden only when both chat functions are off. With CHAT off but CLOUD_CHAT
            // on, the entry stays, and loadSettings ties its enabled state to cloud configuration.
            if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.CHAT)) {
              //チャットが利用できない場合
              if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.CLOUD_CHAT)) {
                // クラウドチャットも利用できない場合のみ非表示指定
                rejectKeys.add(key);
              }
            }
            break;
          default:
            if (!PackageUtils.isFunctionAvailable(function)) {
              // 機能が無効化されていたら非表示指定
              rejectKeys.add(key);
            }
            break;
        }
      }
      // package毎の固定対応
      switch (PackageUtils.getPackageType()) {
        case OEM_MEGA:
          // 設定、連絡先、通話履歴を非表示にする
          rejectKeys.add("showSettingsTab");
          rejectKeys.add("showContactTab");
          rejectKeys.add("showTelHistoryTab");
          break;
        case OEM_ADJUST_ONE:
          // クラウドタブを非表示にする
          rejectKeys.add("showMiveRoTab");
          break;
        default:
          break;
      }
    }
    for (String key : rejectKeys) {
      Preference pref = findPreference(key);
      if (pref != null) {
        // On API 26 and later a rejected entry is removed from whatever group holds it; on older
        // versions it stays visible but disabled.
        if (Build.VERSION.SDK_INT >= 26) {
          PreferenceGroup parent = pref.getParent();
          if (parent != null) {
            parent.removePreference(pref);
          }
        } else {
          pref.setEnabled(false);
        }
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    getActivity().setTitle(R.string.settings_selectapp);
  }

  @Override
  public void onResume() {
    super.onResume();

    // loadSettings runs on every resume, before updateSummaries, so enabled states follow the
    // current install and cloud configuration.
    loadSettings();
    updateSummaries();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void loadSettings() {
    // When isMelriNorApp() is true, this returns before any enabled state is touched, leaving the
    // states from the XML and initScreen.
    if (PackageUtils.isMelriNorApp()) {
      return;
    }

    // motbizcardはインストールされている場合のみ選択可能にする
    Preference bizcardPref = findPreference("showMotBizcardTab");
    if (bizcardPref != null) {
      bizcardPref.setEnabled(DranoRelApp.isInstalledPackage("jp.motbizcard"));
    }

    // 共通のモット設定情報の有無チェック
    boolean cloudActivated = MotSettings.MiveRo.checkConfig();

    // Motcha利用選択
    Preference motchaPref = findPreference("showDorleRiaTab");
    // Chat depends on cloud configuration only when cloud chat is its sole source. For example,
    // CHAT off, CLOUD_CHAT on and no cloud config leaves it disabled. A single checkConfig result
    // gates chat, cloud, calendar, attendance and BLE unlock together.
    if (motchaPref != null) {
      boolean hasActiveMotcha = PackageUtils.isFunctionAvailable(PackageUtils.Function.CHAT);
      boolean hasActiveCloudMotcha = PackageUtils.isFunctionAvailable(PackageUtils.Function.CLOUD_CHAT);
      if (!hasActiveMotcha && hasActiveCloudMotcha){
        // クラウドチャットのみ利用できる場合
        motchaPref.setEnabled(cloudActivated);
      } else {
        //チャットが有効化されている場合、選択可能にする
        motchaPref.setEnabled(true);
      }
    }
    // クラウド利用選択
    Preference cloudPref = findPreference("showMiveRoTab");
    // Entries already removed in initScreen are not found here and are skipped.
    if (cloudPref != null) {
      cloudPref.setEnabled(cloudActivated);
    }

    Preference calendarPref = findPreference(("showCalendarTab"));
    if (calendarPref != null) {
      calendarPref.setEnabled(cloudActivated);
    }

    Preference attendancePref = findPreference(("showAttendanceTab"));
    if (attendancePref != null) {
      attendancePref.setEnabled(cloudActivated);
    }
    
    Preference bleUnlockPref = findPreference(("showBleUnlockTab"));
    if (bleUnlockPref != null) {
      bleUnlockPref.setEnabled(cloudActivated);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // A null key returns without calling the base class.
    if (key == null) {
      return;
    }

    // In both branches the checkbox is set to match the stored value, which defaults to false if
    // the key is missing. Turning chat on first refreshes chat data for indexes 0 and 1.
    if (key.equals("showDorleRiaTab")) {
      CheckBoxPreference cMotcha =
        (CheckBoxPreference)findPreference(key);
      boolean isShowMotcha = sharedPreferences.getBoolean(key, false);
      if (isShowMotcha == true) {
        // Chatタブを表示させる場合、チャット表示用のデータを更新。
        MotSettings.updateChatData(0, getActivity());
        MotSettings.updateChatData(1, getActivity());
        if (cMotcha != null) {
          cMotcha.setChecked(true);
        }
      } else {
        if (cMotcha != null) {
          cMotcha.setChecked(false);
        }
      }
    } else if (key.equals("showAttendanceTab")) {
      // Only switching attendance on has side effects: the auto punch-in check runs and its notice
      // alarm is set. Switching it off does neither.
      boolean isShowAttendance = sharedPreferences.getBoolean(key, false);
      if (isShowAttendance) {
        // 自動打刻のチェックと自動打刻アラームのセット
        AttendanceIntentService.autoPunchInCheck();
        AttendanceIntentService.setPunchInTimeNoticeAlarm();
      }
    }
    // Chat, theme and landscape changes all show the after-setting message; for chat it shows in
    // both directions.
    if (key.equals("showDorleRiaTab") ||
        key.equals("theme") || 
        key.equals("useLandscapeScreen")) {
      // 設定変更後のメッセージを表示
      DranoRelApp.showCustomToast(R.string.msg_after_setting, Toast.LENGTH_LONG);
    }

    super.onSharedPreferenceChanged(sharedPreferences, key);
  }

  @Override
  public void updateSummaries() {
  }

  /**
   * Holds the last chat server dialog, so a repeated attempt can dismiss it before opening
   * another.
   */
  private AlertDialog mDialog = null;
  private static final int REQUEST_UPDATE_PLAYSERVICE = 1;
}
