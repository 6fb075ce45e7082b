/*
 * Builds and runs the phone settings screen: it inflates the preference tree, then adjusts it for
 * the package type, the OS version and stored settings, and reacts to edits. onCreate inflates the
 * XML and calls initScreen once. initScreen removes or disables entries, adds generated ones such
 * as the per-account reject switches and the per-extension ringtones, and attaches the validation,
 * confirmation and action listeners. Each onResume reapplies enable states in loadSettings and
 * refreshes summaries in updateSummaries. onSharedPreferenceChanged turns stored changes into SIP
 * engine reloads or restarts, prompts and toasts. Dialogs share the mDialog field, and
 * ChildPreferenceListener defers engine restarts for the account sub-screens until they close or
 * the fragment stops.
 */
package jp.dranorel.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garlerix.ExtAppUtils;
import jp.dorleria.dialog.PrivacyPolicyDialog;
import jp.mivero.MotHGUtils;
import jp.alrinor.sharedcontacts.PbxUtility;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.DranoRelIntentService;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;
import jp.dranorel.preference.ui.SipRingtonePreference;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.ui.InstantAutoCompleteTextView;
import jp.dranorel.sipua.ui.Receiver;

/**
 * Settings fragment for the phone features; it overrides the updateSummaries and
 * onSharedPreferenceChanged hooks of BasePreferenceFragment and uses its fill and fillListSummary
 * helpers to set preference summaries.
 */
public class PhoneSettings extends BasePreferenceFragment
{
        private static final String TAG = "PhoneSettings";

        /**
         * Keys of screens and categories in the phone preferences XML; findPreference uses them to
         * remove, enable or disable whole groups at once, so they must match the XML keys exactly.
         */
        private static final String CATEGORY_1ST_ACCOUNT = "settings_account";
        private static final String CATEGORY_2ND_ACCOUNT = "settings_account2";
        private static final String CATEGORY_OUTGOING_CALL = "settings_outgoingCall";
        private static final String CATEGORY_CODECS = "settings_codecs";
        private static final String CATEGORY_LINEKEY = "settings_linekey";
        private static final String CATEGORY_ONETOUCH_KEY = "settings_onetouchdial";
        private static final String CATEGORY_DEBUG = "settings_debug_options";
        private static final String CATEGORY_REJECT_NUM = "cat_reject_number";
        private static final String CATEGORY_1ST_ACCOUNT_LOCAL = "category_local_account";
        private static final String CATEGORY_1ST_ACCOUNT_GLOBAL = "category_global_account";
        private static final String CATEGORY_2ND_ACCOUNT_LOCAL = "category_local_account2";
        private static final String CATEGORY_2ND_ACCOUNT_GLOBAL = "category_global_account2";
        private static final String CATEGORY_RINGTONE_SPECIFIC_EXT = "cat_sipringtone_for_specific_ext";
        private static final String CATEGORY_REJECT_ON_PBX = "cat_reject_on_pbx";
        private static final String CATEGORY_REJECT_ON_PHONE = "cat_reject_on_phone";
        /**
         * Key of the entry that opens the separate screen for per-PBX reject numbers, used only
         * while the reject mode is PBX.
         */
        private static final String PREF_REJECT_ON_PBX_SETTINGS = "reject_on_pbx_settings";
        /**
         * Key of the entry that starts the QR reader to import a phone configuration; it is
         * removed or disabled when the feature is not available.
         */
        private static final String PREF_READ_QRCODE = "settings_readPhoneConfigQrcode";

        /**
         * One instance serves all four account sub-screens: onSharedPreferenceChanged sets its
         * flags while a sub-screen is open, and its dismiss listeners or onStop consume them.
         */
        private ChildPreferenceListener childPrefListener = new ChildPreferenceListener();

        /**
         * Request code passed to the QR reader and matched in onActivityResult to pick out the
         * scan result.
         */
        private static final int REQUEST_READ_QRCODE = 1;
        /**
         * Request code passed with the camera permission request made before the QR reader starts.
         */
        private static final int REQUEST_READ_QRCODE_PERMISSIONS = 1;
        /**
         * The single alert dialog this fragment tracks; before a new one is stored here, the
         * previous one is dismissed or cancelled if it is still showing, so replacing it never
         * leaves an orphaned dialog on screen.
         */
        private AlertDialog mDialog = null;
        /**
         * Consent dialog for debug log output or upload; its button callbacks read its agreement
         * state through this field, and onStop cancels it if it is still showing.
         */
        private PrivacyPolicyDialog mPolicyDialog = null;

        @Override
        public void onCreate( Bundle savedInstanceState )
        {
                super.onCreate( savedInstanceState );

                // The XML must be inflated before initScreen, because every step there finds its
                // entries through findPreference and skips or fails on a missing entry.
                addPreferencesFromResource( R.xml.preferences_phone );

                initScreen();
        }

        /**
         * One-time setup after inflation. It removes or disables entries by package type, firmware
         * and SDK level, builds generated entries in code, and attaches every change and click
         * listener. Enable states that depend on stored values are left to loadSettings, which
         * runs on each resume.
         */
        private void initScreen() {
                SharedPreferences prefs = MotSettings.getSharedPreferences();
                // Reads two strings from the theme's CustomTheme attributes by index; the first
                // fills the prefix_number summary and the second is substituted into the STUN
                // entry labels.
                TypedArray ta = getActivity().obtainStyledAttributes( GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme );
                String thema1Name = ta.getString( 2 );
                String firmwarePrefix = ta.getString( 404 );
                // The TypedArray must be recycled once read, so both strings are taken out before
                // this call and the array is not touched afterwards.
                ta.recycle();

                ListPreference stunSelectList = (ListPreference)findPreference( "stun_select" );
                if ( stunSelectList != null )
                {
                        // Each STUN entry label is treated as a format string with the theme
                        // string as its single argument; a label without a format specifier comes
                        // back unchanged. The array is rewritten in place and set back, so the
                        // list shows the formatted labels.
                        CharSequence[] entries = stunSelectList.getEntries();
                        for ( int i = 0; i < entries.length; i++ )
                        {
                                entries[ i ] = String.format( entries[ i ].toString(), firmwarePrefix );
                        }
                        stunSelectList.setEntries( entries );
                }

                // The outgoing-call list keyed pref is removed from its screen whenever it exists
                // in the XML; removal only happens when both the entry and the outgoing call
                // screen are found.
                ListPreference prefList = (ListPreference)findPreference( "pref" );
                if ( prefList != null )
                {
                        PreferenceScreen pref = (PreferenceScreen) findPreference( CATEGORY_OUTGOING_CALL );
                        if ( pref != null ) {
                                pref.removePreference( prefList );
                        }
                }
                Preference prefix_number = findPreference( "prefix_number" );
                if ( prefix_number != null )
                {
                        // The summary defined in XML is a format string; the theme string from
                        // index 2 is inserted into it.
                        prefix_number.setSummary( String.format( prefix_number.getSummary().toString(), thema1Name ) );
                }

                // These adjustments apply only on V3 firmware that uses the landscape screen; on
                // any other device the entries keep their XML state.
                if ( GlobalParam.isFirmType_V3() && GlobalParam.useLandscapeScreen() )
                {
                        // 電話番号がない場合のみ無効化
                        if ( "0000000000".equals( DranoRelApp.getTelNum() ) )
                        {
                                Preference pref = findPreference( "answer_while_pstn_talking" );
                                if ( pref != null ) pref.setEnabled( false );

                                pref = findPreference( "answer_while_ip_talking" );
                                if ( pref != null ) pref.setEnabled( false );
                        }

                        // On this firmware and screen combination the menu tab option is disabled
                        // whether or not a phone number exists.
                        Preference pref = findPreference( "hideMenuTab" );
                        if ( pref != null ) pref.setEnabled( false );
                }

                Preference pref = findPreference( "cat_phone_makecall_account" );
                if ( pref != null ) {
                        // For the two OEM package types checked here, the make-call account choice
                        // is removed from the second account screen and the stored value is forced
                        // to PRIMARY every time the screen is built. For all other types it is
                        // shown, but locked to PRIMARY while the redundant PBX setting is on.
                        if ( PackageUtils.isPackageType( PackageUtils.PackageType.OEM_ISLENET )
                                || PackageUtils.isPackageType( PackageUtils.PackageType.OEM_TAYORERU )
                        ) {
                                PreferenceScreen prefScreen = (PreferenceScreen) findPreference( CATEGORY_2ND_ACCOUNT );
                                if ( prefScreen != null ) prefScreen.removePreference( pref );
                                // 1stアカウント固定
                                MotSettings.Phone.setMakeCallAccount( MotSettings.MakeCallAccountType.PRIMARY );
                        } else {
                                // 冗長化PBXに対応している場合、使用設定によって変更
                                boolean flgRedundantPbxUse = prefs.getBoolean( "useRedundantPbx", MotSettings.Phone.DEFAULT_USE_REDUNDANT_PBX );
                                // With a redundant PBX configured, calls must go out on the
                                // primary account, so the choice is disabled and the stored value
                                // is reset to PRIMARY; otherwise it is enabled again.
                                if ( flgRedundantPbxUse ) {
                                        pref.setEnabled( false );
                                        MotSettings.Phone.setMakeCallAccount( MotSettings.MakeCallAccountType.PRIMARY );
                                } else {
                                        pref.setEnabled( true );
                                }
                        }
                }

                // SDK 26 and 27 are matched exactly, so SDK 28 and later disable the option only
                // when the global deny flag is set.
                if ( Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27
                                || GlobalParam.isDenyPstnCallWhileIpTalking() ) {
                        // Android 8, システム全体で着信中の発信を禁止する場合、設定を無効化
                        pref = findPreference( "answer_while_ip_talking" );
                        if ( pref != null ) pref.setEnabled( false );
                }

                // Display name entries are removed from both account screens; removePreference
                // receives whatever the nested findPreference returns.
                PreferenceScreen pref_account =
                                        (PreferenceScreen) findPreference( CATEGORY_1ST_ACCOUNT );
                if ( pref_account != null ) {
                        // 表示名は非表示
                        pref_account.removePreference( pref_account.findPreference( "displayName" ) );
                }
                PreferenceScreen pref_account2 =
                                (PreferenceScreen) findPreference( CATEGORY_2ND_ACCOUNT );
                if ( pref_account2 != null ) {
                        // 表示名は非表示
                        pref_account2.removePreference( pref_account2.findPreference( "displayName2" ) );
                }

                // The incoming call screen is looked up once and reused for both the notify
                // removal and the reject button removal below.
                PreferenceScreen pref_incoming_call = (PreferenceScreen)findPreference( "settings_incoming_call" );
                if ( Build.VERSION.SDK_INT >= 26 )
                {
                        // Oreo以降、NOTIFY設定を消す
                        pref = findPreference( "notify" );
                        if ( pref != null ) {
                                if ( pref_incoming_call != null ) {
                                        pref_incoming_call.removePreference( pref );
                                }
                        }
                }

                // アカウント毎着信拒否設定の追加
                PreferenceCategory pc = (PreferenceCategory)findPreference( "cat_reject_extcall_per_account" );
                String[] keyArray = null;
                int[] titleArray = null;
                // Chooses the key and title pairs for the per-account reject switches. The two
                // arrays are read together by index, so they must keep the same length and order.
                // The OEM types get three switches with the second local entry before the global
                // one; the others get local and global for each of the two accounts.
                if ( PackageUtils.isPackageType( PackageUtils.PackageType.OEM_ISLENET )
                        || PackageUtils.isPackageType( PackageUtils.PackageType.OEM_TAYORERU )
                ) {
                        // 直通、グループの表示順が変更
                        keyArray = new String[]{
                                "reject_extcall_local", "reject_extcall_local2", "reject_extcall_global"
                        };
                        titleArray = new int[]{
                                R.string.settings_reject_extcall_local,
                                R.string.settings_reject_extcall_local2,
                                R.string.settings_reject_extcall_globals,
                        };
                }
                else {
                        keyArray = new String[]{
                                "reject_extcall_local", "reject_extcall_global",
                                "reject_extcall_local2", "reject_extcall_global2"
                        };
                        titleArray = new int[]{
                                R.string.settings_reject_extcall_local,
                                R.string.settings_reject_extcall_global,
                                R.string.settings_reject_extcall_local2,
                                R.string.settings_reject_extcall_global2,
                        };
                }
                // Each switch is created in code and placed in the category. Its key ties it to
                // the stored boolean under that name, so a value saved in an earlier session shows
                // checked. The same keys later trigger an engine restart in
                // onSharedPreferenceChanged.
                for ( int i = 0; i < keyArray.length; i++ )
                {
                        String key = keyArray[i];
                        int title = titleArray[i];
                        SwitchPreference preference = new SwitchPreference( getActivity() );
                        preference.setKey( key );
                        preference.setTitle( title );

                        pc.addPreference( preference );

                        // 冗長化PBX使用設定時は2ndアカウントの設定項目を使用不可化
                        if ( key.equals( "reject_extcall_global2" ) ) {
                                boolean flgRedundantPbxUse = prefs.getBoolean( "useRedundantPbx", MotSettings.Phone.DEFAULT_USE_REDUNDANT_PBX );
                                if ( flgRedundantPbxUse ) preference.setEnabled( false );
                        }
                }
                // For the two OEM types the reject call button option is taken off the incoming
                // call screen, again only when both the entry and the screen are found.
                if ( PackageUtils.isPackageType( PackageUtils.PackageType.OEM_ISLENET )
                        || PackageUtils.isPackageType( PackageUtils.PackageType.OEM_TAYORERU )
                ) {
                        // OEM版では「着信拒否ボタンの表示」設定は不要
                        pref = findPreference( "showRejectCallBtn" );
                        if ( pref != null ) {
                                if ( pref_incoming_call != null ) {
                                        pref_incoming_call.removePreference( pref );
                                }
                        }
                }

                // プッシュ着信の利用有無で依存設定を有効化、無効化する
                boolean isUsePushCall = MotSettings.Phone.usePushIncomingCall();

                // This key list is repeated in the enabled_pushcall listener, so the two lists
                // must be changed together.
                String[] keyList = new String[]{ "activate_when_incoming_pushcall",
                                "ignore_invite_packet_when_using_pushcall",
                                "pushcallCallingTimeout" };
                for ( String key : keyList )
                {
                        pref = findPreference( key );
                        if ( pref != null ) pref.setEnabled( isUsePushCall );
                }

                // 特定内線時の着信音を設定できるようにする
                PreferenceScreen pref_ringtone_ext = (PreferenceScreen) findPreference( CATEGORY_RINGTONE_SPECIFIC_EXT );
                // Six numbered groups are built, each holding an extension number field and its
                // ringtone. The keys ext_num_1..6 and sipringtone_ext_1..6 are also used by
                // loadSettings, updateSummaries and the LINE key listener, which all assume the
                // same count of six.
                int SIPRINGTONE_EXT_COUNT = 6;
                int offset = 1;
                if ( pref_ringtone_ext  != null ) {
                        for ( int i = offset; i <= SIPRINGTONE_EXT_COUNT; i++ ) {
                                PreferenceCategory category = new PreferenceCategory( getActivity() );
                                // The group title is a format string that receives the group
                                // number, so the groups are labelled 1 to 6.
                                category.setTitle( getString( R.string.settings_cat_sipringtone_for_specific_ext, i ) );
                                pref_ringtone_ext.addPreference( category );

                                EditTextPreference extNum = new EditTextPreference( getActivity() );
                                extNum.setKey( "ext_num_" + i );
                                extNum.setTitle( R.string.settings_sipringtone_for_specific_ext_number );
                                extNum.setDialogTitle( R.string.settings_sipringtone_for_specific_ext_number );
                                // Phone-type input with a single line keeps the extension field to
                                // dialable characters on one row.
                                extNum.getEditText().setInputType( InputType.TYPE_CLASS_PHONE );
                                extNum.getEditText().setMaxLines( 1 );
                                category.addPreference( extNum );

                                SipRingtonePreference ringtone = new SipRingtonePreference( getActivity(), null );
                                ringtone.setKey( "sipringtone_ext_" + i );
                                ringtone.setTitle( R.string.settings_sipringtone_for_specific_ext_ringtone );
                                ringtone.setRingtoneType( RingtoneManager.TYPE_RINGTONE );
                                // With persistence off, the base Preference does not write the
                                // ringtone under its key itself; its summary is later read through
                                // MotSettings.Phone.getExtraRingtone.
                                ringtone.setPersistent( false );
                                category.addPreference( ringtone );
                        }
                }

                // 詳細設定
                PreferenceScreen pref_adtvOpt = (PreferenceScreen) findPreference( "settings_advanced_options" );
                if ( pref_adtvOpt != null ) {
                        // 詳細設定から不要な項目を削除
                        List<Preference> removePreferenceList = new ArrayList<>();
                        // Entries to remove are collected first and removed in one pass.
                        // findPreference returns null for a key not in the tree, and the loop
                        // below skips those nulls.
                        removePreferenceList.add( findPreference( "saveMotCallLogOnly" ) );

                        // Packages other than the main one lose the menu tab option, and two
                        // summaries switch to their theme-free wording.
                        if ( ! PackageUtils.isPackageType( PackageUtils.PackageType.DRANOREL ) ) {
                                removePreferenceList.add( findPreference( "hideMenuTab" ) );

                                Preference unActivatePref = findPreference( "unactivateMenuButton_blueTheme" );
                                if ( unActivatePref != null ) unActivatePref.setSummary( R.string.settings_unactivateMenuButton_summary_no_theme );

                                Preference useMicMute = findPreference( "useMicMute" );
                                if ( useMicMute != null ) useMicMute.setSummary( R.string.settings_useMicMute_summary_no_theme );
                        }

                        // Further removals by package type: one OEM type drops mic mute and the
                        // callsign intercom option, the two OEM types drop the redundant PBX
                        // option, and every other type drops only the callsign intercom option.
                        switch ( PackageUtils.getPackageType() ) {
                                case OEM_ADJUST_ONE:
                                        removePreferenceList.add( findPreference( "useMicMute" ) );
                                        removePreferenceList.add( findPreference( "useCallsignIntercom" ) );
                                        break;
                                case OEM_ISLENET:
                                case OEM_TAYORERU:
                                        removePreferenceList.add( findPreference( "useRedundantPbx" ) );
                                        break;
                                default:
                                        removePreferenceList.add( findPreference( "useCallsignIntercom" ) );
                                        break;
                        }
                        for ( Preference removePref : removePreferenceList ) {
                                if ( removePref != null ) pref_adtvOpt.removePreference( removePref );
                        }
                }

                // 近接センサによる画面OFFの設定を有効化するか
                PowerManager pm = (PowerManager) getActivity().getSystemService( Context.POWER_SERVICE );
                boolean isWakeLockSupport = false;
                try {
                        // isWakeLockLevelSupported exists only from API 21, so on older platforms
                        // the call throws NoSuchMethodError and isWakeLockSupport stays false,
                        // which disables the proximity screen-off option below.
                        isWakeLockSupport = pm.isWakeLockLevelSupported( PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK );
                } catch ( NoSuchMethodError e ) {
                        // do nothing
                }
                if ( ! isWakeLockSupport ) {
                        Preference proximityScreenOffWakeLock = findPreference( "proximityScreenOffWakeLock" );
                        proximityScreenOffWakeLock.setEnabled( false );
                }

                // Android 10未満ではネットワーク監視機能設定を非表示にする
                if ( Build.VERSION.SDK_INT < 29 ) {
                        PreferenceScreen pref_debugOpt = (PreferenceScreen) findPreference( CATEGORY_DEBUG );
                        pref = findPreference( "notUseNetworkMonitorFlg" );
                        if ( pref != null ) {
                                if ( pref_debugOpt != null ) pref_debugOpt.removePreference( pref );
                        }
                }

                // デバッグログ保存世代数の選択肢(1～10)
                ListPreference debugLogGenerations = (ListPreference)findPreference( "debugLogGenerations" );
                if ( debugLogGenerations != null )
                {
                        // Ten entries are built with each label equal to its value, from "1" to
                        // "10", so a stored value such as "3" shows as 3 in the list.
                        CharSequence[] entries = new CharSequence[10];
                        CharSequence[] entryValues = new CharSequence[10];
                        for ( int i = 0 ; i < 10; ++i ) {
                                entries[i] = String.valueOf( i+1 );
                                entryValues[i] = String.valueOf( i+1 );
                        }
                        debugLogGenerations.setEntries( entries );
                        debugLogGenerations.setEntryValues( entryValues );
                }

                // 予約確認アプリ、マイセミナー版では不要な設定を消去する
                if ( PackageUtils.isMelriNorApp()
                        || PackageUtils.isPackageType( PackageUtils.PackageType.MY_SEMINAR ) ) {
                        // The removal list for the two app variants is built key by key; keys of
                        // whole screens or categories take all of their children with them.
                        List<String> removeList = new ArrayList<String>();
                        // 特定OEM以外
                        if ( ! PackageUtils.isPackageType( PackageUtils.PackageType.OEM_TREEBASE ) ) {
                                removeList.add( CATEGORY_1ST_ACCOUNT_LOCAL );
                        }
                        // 2nd
                        removeList.add( CATEGORY_2ND_ACCOUNT );
                        // テナントコード
                        if ( ! PackageUtils.isPackageType( PackageUtils.PackageType.MY_SEMINAR ) ) {
                                removeList.add( "tenantCode" );
                        }
                        // 発信関連
                        removeList.add( CATEGORY_OUTGOING_CALL );
                        // 外向専用機
                        removeList.add( "outonly" );
                        // 特定着信拒否
                        removeList.add( CATEGORY_REJECT_NUM );
                        // プッシュ発着信
                        removeList.add( "enabled_pushcall" );
                        removeList.add( "visible_pcpinumber" );
                        // 話中ログ・拒否ログ
                        removeList.add( "saveBusyLog" );
                        removeList.add( "saveRejectedLog" );
                        // 部門着信音
                        removeList.add( "sipringtone_ext" );
                        // 特定内線の着信音
                        removeList.add( CATEGORY_RINGTONE_SPECIFIC_EXT );
                        removeList.add( CATEGORY_CODECS );
                        removeList.add( CATEGORY_LINEKEY );
                        removeList.add( CATEGORY_ONETOUCH_KEY );
                        removeList.add( "q_warning" );
                        removeList.add( "q_value" );
                        // マイクミュート
                        removeList.add( "useMicMute" );
                        // ビデオ
                        removeList.add( "videoMode" );
                        removeList.add( "camera_type" );
                        removeList.add( "videoMode_dispOnly" );
                        removeList.add( "camera_type_dispOnly" );
                        for ( String key : removeList ) {
                                Preference rmPref = findPreference( key );
                                if ( rmPref != null ) {
                                        // Preference.getParent exists only from API 26. On older
                                        // platforms the entries stay visible and are only
                                        // disabled, and an entry that has no parent is left as it
                                        // is.
                                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                                                if ( rmPref.getParent() != null ) {
                                                        rmPref.getParent().removePreference( rmPref );
                                                }
                                        } else {
                                                // Oreo未満は無効化のみ
                                                rmPref.setEnabled( false );
                                        }
                                }
                        }
                }

                Preference prefCat = findPreference( PREF_READ_QRCODE );
                if ( prefCat != null ) {
                        // The click handler is attached only when the MOTHG function is available;
                        // otherwise the entry is hidden or disabled, as with the other removals.
                        if ( PackageUtils.isFunctionAvailable( PackageUtils.Function.MOTHG ) ) {
                                prefCat.setOnPreferenceClickListener( new OnPreferenceClickListener() {
                                        @Override
                                        public boolean onPreferenceClick( Preference preference ) {
                                                // カメラ権限チェック
                                                Pair ret = PermissionUtils.checkAndRequestPermissions(PhoneSettings.this,
                                                                PermissionUtils.getCameraRequiredPermissions(),
                                                                R.string.permission_rationale_read_qrcode,
                                                                REQUEST_READ_QRCODE_PERMISSIONS, true );
                                                // With permission, the reader starts for a result
                                                // under REQUEST_READ_QRCODE, which onActivityResult
                                                // handles.
                                                if ( (Boolean) ret.first ) {
                                                        // QRコードリーダ起動
                                                        DranoRelApp.startQrReader( PhoneSettings.this,
                                                                REQUEST_READ_QRCODE,
                                                                getString( R.string.msg_readPhoneConfigQrcode ),
                                                                false );
                                                } else {
                                                        // A dialog is shown only when one was returned; it
                                                        // replaces any mDialog that is still showing.
                                                        if ( ret.second != null )  {
                                                                // 権限が無い場合
                                                                if ( mDialog != null && mDialog.isShowing() ) mDialog.dismiss();
                                                                mDialog = (AlertDialog) ret.second;
                                                                mDialog.show();
                                                        }
                                                }
                                                // Returning false leaves the click unconsumed, so
                                                // any default handling of the entry still runs.
                                                return false;
                                        }
                                } );
                        }
                        else {
                                // 機能を持たない
                                if ( Build.VERSION.SDK_INT >= 26 ) {
                                        // OREO以降は非表示
                                        if ( prefCat.getParent() != null )  {
                                                prefCat.getParent().removePreference( prefCat );
                                        }
                                }
                                else {
                                        prefCat.setEnabled( false );
                                }
                        }
                }

                //画面遷移があるカテゴリ用Listenerを登録する
                String[] catList = new String[]{ "account_wlan", "account_3g", "account_wlan2", "account_3g2" };
                for ( String catKey: catList ) {
                        PreferenceScreen prefCategory = (PreferenceScreen) findPreference( catKey );
                        if (prefCategory != null) {
                                prefCategory.setOnPreferenceClickListener( childPrefListener );
                        }
                }

                // protocolKey[i] and portKey[i] belong to the same account, so each protocol
                // change updates only its own port.
                String[] protocolKey = new String[] { "protocol_http", "protocol_http_2", "protocol_http_3g", "protocol_http_3g2" };
                String[] portKey = new String[] { "port_http", "port_http_2", "port_http_3g", "port_http_3g2" };
                for ( int i = 0 ; i < protocolKey.length; i++ )
                {
                        Preference protocolPref = findPreference( protocolKey[i] );
                        // portPref is captured by the listener created in the same iteration, so
                        // each listener writes to its own account's port.
                        Preference portPref = (EditTextPreference)findPreference( portKey[i] );
                        if ( protocolPref != null )
                        {
                                protocolPref.setOnPreferenceChangeListener(
                                        new Preference.OnPreferenceChangeListener()
                                        {
                                                @Override
                                                public boolean onPreferenceChange( Preference preference, Object newValue )
                                                {
                                                        // Choosing "http" writes 18080 to the matching port;
                                                        // any other protocol value writes 18090. The
                                                        // listener returns true, so the protocol choice
                                                        // itself is saved as well.
                                                        String newValueStr = "http".equals( newValue )
                                                                        ? "18080" : "18090";

                                                        if ( portPref != null ) {
                                                                ( (EditTextPreference)portPref ).setText( newValueStr );
                                                                // The new port text is set on the field and the
                                                                // preference's editor is applied, so the port
                                                                // changes along with the protocol.
                                                                portPref.getEditor().apply();
                                                        }
                                                        return true;
                                                }
                                        }
                                );
                        }
                        if ( portPref != null )
                        {
                                // Manual port edits get a range check listener with bounds 0 and
                                // 65535.
                                portPref.setOnPreferenceChangeListener( new MotSettings.CheckValueRangeListener( 0, 65535 ) );
                        }
                }

                // Each period entry gets a range check listener with its own bounds: register 30
                // to 3600, subscribe 180 to 3600, option 0 to 3600.
                Preference registerPeriod = findPreference( "register_period" );
                if ( registerPeriod != null )
                        registerPeriod.setOnPreferenceChangeListener( new MotSettings.CheckValueRangeListener( 30, 3600 ) );
                Preference subscribePeriod = findPreference( "subscribe_period" );
                if ( subscribePeriod != null )
                        subscribePeriod.setOnPreferenceChangeListener( new MotSettings.CheckValueRangeListener( 180, 3600 ) );
                Preference optionPeriod = findPreference( "option_period" );
                if ( optionPeriod != null )
                        optionPeriod.setOnPreferenceChangeListener( new MotSettings.CheckValueRangeListener( 0, 3600 ) );

                //プッシュ発着信の設定時には依存設定を有効化、無効化する
                Preference pushCheckBox = findPreference( "enabled_pushcall" );
                if ( pushCheckBox != null ) {
                        pushCheckBox.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
                        {
                                @Override
                                public boolean onPreferenceChange( Preference preference, Object newValue )
                                {
                                        // newValue is the checkbox state being requested;
                                        // returning false vetoes it, so the checkbox keeps its old
                                        // state.
                                        boolean isEnable = (Boolean)newValue;

                                        if ( isEnable )
                                        {
                                                // 端末のGooglePlayServiceの利用有無を検出する
                                                // (Google系サービスを利用している場合に限ってプッシュメッセージを利用する)
                                                if ( ! DranoRelApp.isAvailablePushMessage() )
                                                {
                                                        Dialog dialog = DranoRelApp.checkGoogleServiceDialog( getActivity() );
                                                        if ( dialog != null ) dialog.show();

                                                        // 有効化設定できない→チェックステータス変更しない
                                                        return false;
                                                }
                                        }
                                        else
                                        {
                                                isEnable = false;
                                        }

                                        String[] keyList = new String[]{ "activate_when_incoming_pushcall",
                                                        "ignore_invite_packet_when_using_pushcall",
                                                        "pushcallCallingTimeout" };
                                        // The three dependent entries follow the new state.
                                        // Because the listener returns true, the value is then
                                        // stored and onSharedPreferenceChanged also handles
                                        // enabled_pushcall.
                                        for ( String key : keyList )
                                        {
                                                Preference pref = findPreference( key );
                                                if ( pref != null ) pref.setEnabled( isEnable );
                                        }

                                        return true;
                                }
                        } );
                }

                // 着信拒否モード
                Preference rejectModePref = findPreference( "reject_mode" );
                if ( rejectModePref != null ) {
                        rejectModePref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference, Object newValue) {
                                        // flgRes stays false on every path, so the framework never
                                        // stores the picked value; the new mode is saved only by
                                        // the dialog's OK button.
                                        boolean flgRes = false;

                                        // The chosen string is turned into a mode through
                                        // fromValue. Choosing the current mode again does nothing
                                        // and shows no dialog.
                                        final MotSettings.Phone.CallRejectMode newMode = MotSettings.Phone.CallRejectMode.fromValue( (String)newValue );
                                        if ( newMode != MotSettings.Phone.getCallRejectMode() ) {
                                                // The dialog message takes the theme string at index
                                                // 2 as its format argument, read and recycled the
                                                // same way as in initScreen.
                                                TypedArray ta = getActivity().obtainStyledAttributes( GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme );
                                                String firmwarePrefix = ta.getString( 2 );
                                                ta.recycle();

                                                // 着信拒否モードが変更
                                                AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() )
                                                        .setTitle( R.string.dlg_ttl_confirm_reject_mode_change )
                                                        .setMessage( getString( R.string.dlg_msg_confirm_reject_mode_change, firmwarePrefix ) )
                                                        .setPositiveButton( R.string.cmd_ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick( DialogInterface dialog, int which ) {

                                                                        // Runs only when OK is pressed. Cancel has no
                                                                        // listener, so nothing changes and the list keeps
                                                                        // showing the old mode.
                                                                        switch ( newMode ) {
                                                                                // Switching to PBX mode enables the PBX category,
                                                                                // disables the on-phone category, clears the
                                                                                // phone-side reject state and frees any one-touch
                                                                                // keys that performed phone-side rejects.
                                                                                case PBX:
                                                                                        {
                                                                                                // 着信拒否モードが「PBX毎設定」
                                                                                                // 着信拒否設定の有効化
                                                                                                findPreference( CATEGORY_REJECT_ON_PBX ).setEnabled( true );
                                                                                                // 端末での着信拒否設定の無効化
                                                                                                findPreference( CATEGORY_REJECT_ON_PHONE ).setEnabled( false );

                                                                                                // 着信拒否設定を全てOFF
                                                                                                MotSettings.Phone.AccountType[] typeList = new MotSettings.Phone.AccountType[]{
                                                                                                        MotSettings.Phone.AccountType.PRIMARY_L, MotSettings.Phone.AccountType.PRIMARY_G,
                                                                                                        MotSettings.Phone.AccountType.SECONDARY_L, MotSettings.Phone.AccountType.SECONDARY_G };
                                                                                                // All four reject flags are cleared, for the local
                                                                                                // and global parts of both accounts, so no
                                                                                                // phone-side rejection stays in effect under PBX
                                                                                                // mode.
                                                                                                for ( MotSettings.Phone.AccountType type : typeList ) {
                                                                                                        MotSettings.Phone.setRejectExtCall( type, false );
                                                                                                }
                                                                                                // 非通知着信拒否をOFF
                                                                                                MotSettings.Phone.setRejectFromAnonymous( false );
                                                                                                // 外向専用機をOFF
                                                                                                if ( ! PackageUtils.isPackageType( PackageUtils.PackageType.MOT_RECEPTION ) )
                                                                                                {
                                                                                                        MotSettings.Phone.setOutOnly( false );
                                                                                                }
                                                                                                // 着信拒否ボタン(PBX毎拒否)を全て無効化
                                                                                                for ( int i = 1; i <= 6; i++ ) {
                                                                                                        MotSettings.Phone.OneTouchKey.Type keyType = MotSettings.Phone.getOneTouchKeyType( i );
                                                                                                        switch( keyType ) {
                                                                                                        case OUTONLY:
                                                                                                        case REJECT_EXTCALL:
                                                                                                                MotSettings.Phone.setOneTouchKeyType( i, MotSettings.Phone.OneTouchKey.Type.NONE );
                                                                                                                break;

                                                                                                        default:
                                                                                                                break;
                                                                                                        }
                                                                                                }
                                                                                        }
                                                                                        break;

                                                                                // Switching to phone mode flips the two categories
                                                                                // and calls the number from getCallRejectCallNum
                                                                                // through each active account.
                                                                                case MOBILE:
                                                                                        {
                                                                                                // 着信拒否モードが「端末で設定」
                                                                                                // 着信拒否設定の無効化
                                                                                                findPreference( CATEGORY_REJECT_ON_PBX ).setEnabled( false );
                                                                                                // 端末での着信拒否設定の有効化
                                                                                                findPreference( CATEGORY_REJECT_ON_PHONE ).setEnabled( true );

                                                                                                // 着信拒否解除用の番号へ発信
                                                                                                String phoneNo = MotSettings.Phone.getCallRejectCallNum( false, false, false, false, 0 );
                                                                                                // A call goes through each active user agent
                                                                                                // separately, so both the primary and the secondary
                                                                                                // account receive it. With no engine running, no
                                                                                                // call is made.
                                                                                                SipdroidEngine engine = Receiver.engine();
                                                                                                if ( engine != null ) {
                                                                                                        UserAgent primaryUa = engine.getActivePrimaryUa();
                                                                                                        UserAgent secondaryUa = engine.getActiveSecondaryUa();
                                                                                                        if ( primaryUa != null ) {
                                                                                                                CallUtils.behindCall( phoneNo, primaryUa );
                                                                                                        }
                                                                                                        if ( secondaryUa != null ) {
                                                                                                                CallUtils.behindCall( phoneNo, secondaryUa );
                                                                                                        }
                                                                                                }
                                                                                        }
                                                                                        break;

                                                                                // Any other mode changes no preferences, but it is
                                                                                // still saved below.
                                                                                default:
                                                                                        break;
                                                                        }

                                                                        // 着信拒否モードの更新
                                                                        MotSettings.Phone.setCallRejectMode( newMode );
                                                                        ListPreference rejectModePref = (ListPreference)findPreference( "reject_mode" );
                                                                        rejectModePref.setValue( newMode.name().toLowerCase() );
                                                                }
                                                        })
                                                        .setNegativeButton( R.string.cmd_cancel, null );
                                                // The dialog cannot be cancelled by back or an
                                                // outside tap, so it closes only through OK or
                                                // Cancel.
                                                if ( mDialog != null && mDialog.isShowing() ) mDialog.cancel();
                                                mDialog = builder.create();
                                                mDialog.setCancelable( false );
                                                mDialog.show();
                                        }

                                        return flgRes;
                                }
                        } );
                }

                // 着信拒否モードがPBX毎設定の場合の番号設定画面への遷移ボタン
                Preference rejectOnPbxSettings = findPreference( PREF_REJECT_ON_PBX_SETTINGS );
                if ( rejectOnPbxSettings != null ) {
                        rejectOnPbxSettings.setOnPreferenceClickListener( new OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                        // Opens the per-PBX reject number settings from the intent
                                        // that DranoRelApp builds; returning false leaves the
                                        // click unconsumed.
                                        startActivity( DranoRelApp.getCallRejectSetttingsIntent() );
                                        return false;
                                }
                        } );
                }

                // Both length keys are read with defaultValueArray at the same position, and both
                // positions hold "5".
                String[] prefKeyArray = new String[]{ "search_length", "caller_select_length" };
                String[] defaultValueArray = new String[]{ String.valueOf( 5 ), "5", "1200" };
                for ( int i = 0; i < prefKeyArray.length; i++ )
                {
                        Preference pref0 = findPreference( prefKeyArray[i] );
                        final String key = prefKeyArray[i];
                        final int pos = i;
                        if ( pref0 != null )
                        {
                                final SharedPreferences sp = MotSettings.getSharedPreferences();
                                pref0.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                                        @Override
                                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                                                // An empty entry is not stored. The default for that
                                                // key is written directly to the preferences and
                                                // false is returned. For example, clearing
                                                // caller_select_length stores "5" instead of "".
                                                boolean flgRes = (newValue != null );
                                                if (TextUtils.isEmpty(newValue.toString())) {
                                                        // 空の場合は既定値に戻す
                                                        SharedPreferences.Editor editor = sp.edit();
                                                        editor.putString(key, defaultValueArray[pos]).apply();
                                                        flgRes = false;
                                                }
                                                return flgRes;
                                        }
                                });
                        }
                }

                String[] tenantKey = new String[] {
                        "tenantCode", "tenantCode_2"
                };
                for ( int i = 0 ; i < tenantKey.length; ++i )
                {
                        Preference pref0 = findPreference( tenantKey[i] );
                        if ( pref0 != null ) {
                                pref0.setOnPreferenceChangeListener(
                                        new Preference.OnPreferenceChangeListener()
                                        {
                                                @Override
                                                public boolean onPreferenceChange(
                                                                                Preference preference, Object newValue )
                                                {
                                                        // テナントコードは4桁数字
                                                        boolean flgRes = true;
                                                        // A tenant code is accepted when it is empty or
                                                        // exactly four digits. For example "0123" passes,
                                                        // while "123", "12345" or "12a4" show the error
                                                        // dialog, whose message is formatted with 4, and the
                                                        // change is refused.
                                                        String value = newValue.toString();
                                                        if ( ! ( TextUtils.isEmpty( value )
                                                                                        || value.matches( "^[0-9]{4}$" ) ) ) {
                                                                AlertDialog.Builder builder
                                                                                = new AlertDialog.Builder( getActivity() )
                                                                        .setMessage( getString(
                                                                                        R.string.msg_settings_tenantcode_invalid, 4 ) )
                                                                        .setPositiveButton( R.string.cmd_ok, null );
                                                                if ( mDialog != null && mDialog.isShowing() ) mDialog.cancel();
                                                                mDialog = builder.show();
                                                                flgRes = false;
                                                        }
                                                        return flgRes;
                                                }
                                        }
                                );
                        }
                }

                // プッシュ発着信時の無応答タイムアウトの設定
                Preference pref0 = findPreference( "pushcallCallingTimeout" );
                if ( pref0 != null ) {
                        // The push-call no-answer timeout gets a range check listener with bounds
                        // 60 and 600.
                        pref0.setOnPreferenceChangeListener( new MotSettings.CheckValueRangeListener( 60, 600 ) );
                }

                // LINEキー有効設定の切り替え
                Preference linekeyEnable = findPreference( "LINEKEY_enabled" );
                if ( linekeyEnable != null ) {
                        // Runs after the framework has toggled the checkbox, so isChecked is the
                        // new state. When it is checked, the extension ringtone and park entries
                        // are locked, and every lineppos_NN is rewritten from the park number.
                        // When it is unchecked, each lineppos_NN is reset to its own index.
                        linekeyEnable.setOnPreferenceClickListener( new OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                        SharedPreferences prefs = MotSettings.getSharedPreferences();

                                        // 内線とパークの設定を強制変更

                                        int extNumStart = 1;
                                        int extNumEnd = 6;

                                        // 部門着信音
                                        // 内線
                                        for ( int i = extNumStart; i <= extNumEnd; ++i ) {
                                                Preference pref1 = findPreference( "ext_num_" + i );
                                                pref1.setEnabled( ! ((CheckBoxPreference)preference).isChecked() );

                                                pref1 = findPreference( "sipringtone_ext_" + i );
                                                pref1.setEnabled( ! ((CheckBoxPreference)preference).isChecked() );
                                        }

                                        // パーク
                                        Preference parkNumPref = findPreference( "prefix_park" );
                                        parkNumPref.setEnabled( ! ((CheckBoxPreference)preference).isChecked() );

                                        // 番号の取得
                                        String parkNumStr = prefs.getString( "prefix_park", "6" );

                                        // 一括変更中はリスナを解除
                                        prefs.unregisterOnSharedPreferenceChangeListener( PhoneSettings.this );

                                        String parkValueAlphaStr = "";
                                        int parkValue = 0;
                                        String parkValueAlphaEnd = "";
                                        // Splits the park number into a shortest prefix, the last
                                        // run of digits and any trailing non-digits. For example
                                        // "6" gives "", 6, "", and "P12#" gives "P", 12, "#". A
                                        // value with no digit does not match.
                                        Pattern patternNumString = Pattern.compile( "^(.*?)(\\d+)(\\D*)$" );
                                        Matcher matcherNumString = patternNumString.matcher( parkNumStr );
                                        if ( matcherNumString.matches() ) {
                                                parkValueAlphaStr = matcherNumString.group( 1 );
                                                parkValue = Integer.valueOf( matcherNumString.group( 2 ) );
                                                parkValueAlphaEnd = matcherNumString.group( 3 );
                                        }

                                        // _posValue counts 1 to 9 for the first nine keys and then
                                        // i-8. At i of 9, 19, 29 and so on, parkValue goes up by
                                        // one. With park "6" this gives lineppos_01 "61" through
                                        // lineppos_09 "69", then "71" at lineppos_10 and "72" at
                                        // lineppos_11.
                                        for ( int i = 0; i < GlobalParam.KEY_COUNT; ++i ) {
                                                // PPOS
                                                int _posValue = -1;
                                                if ( i < 9 ) {
                                                        // 01-09は1-9
                                                        _posValue = i + 1;
                                                }
                                                else {
                                                        // 10以降は1から
                                                        _posValue = i - 9 + 1;
                                                }
                                                // 10個目ごとにパーク番号を繰り上げる
                                                if ( i % 10 == 9 ) {
                                                        // パーク番号の自動連番
                                                        parkValue += 1;
                                                }

                                                // Keys are zero-padded to two digits, so i of 0
                                                // looks up lineppos_01 and i of 11 looks up
                                                // lineppos_12.
                                                EditTextPreference value =
                                                                (EditTextPreference)findPreference(
                                                                        "lineppos_" + String.format( "%1$02d", i + 1 ) );

                                                if ( ( (CheckBoxPreference)preference ).isChecked() )
                                                {
                                                        // LINEキーリンク
                                                        // 番号は連動させる
                                                        String _value = "";
                                                        // When the park number matched the pattern, prefix,
                                                        // incremented number, suffix and position are
                                                        // concatenated; otherwise the whole park string gets
                                                        // the position appended, so "abc" becomes "abc1",
                                                        // "abc2" and so on.
                                                        if ( matcherNumString.matches() ) {
                                                                // 連番運用
                                                                _value = parkValueAlphaStr
                                                                                + parkValue + parkValueAlphaEnd
                                                                                + _posValue;
                                                        } else {
                                                                // 数字を含まない場合はそのまま連結
                                                                _value = parkNumStr + _posValue;
                                                        }

                                                        value.setText( _value );
                                                }
                                                else
                                                {
                                                        // LINEキー
                                                        // 初期化
                                                        value.setText( String.valueOf( i + 1 ) );
                                                }

                                                // The new text is handed to fill under the same key,
                                                // so the summary updates while the change listener
                                                // is detached.
                                                fill( "lineppos_" + String.format( "%1$02d", i + 1 ), value.getText() );
                                        }
                                        prefs.registerOnSharedPreferenceChangeListener( PhoneSettings.this );

                                        // Returning false leaves the click unconsumed; the
                                        // checkbox state has already been toggled by the
                                        // framework.
                                        return false;
                                }
                        } );
                }

                // 冗長化PBX設定は詳細設定から非表示
                Preference prfSrvSrc = findPreference( "useRedundantPbx" );
                // The redundant PBX option is removed from the advanced options screen whenever
                // both are found, regardless of package type.
                if ( prfSrvSrc != null ) {
                        PreferenceScreen prfScrPrt = (PreferenceScreen)findPreference( "settings_advanced_options" );
                        if ( prfScrPrt != null ) prfScrPrt.removePreference( prfSrvSrc );
                }

                // 証明書アップデートボタン
                pref0 = findPreference( "updateCert" );
                if ( pref0 != null ) {
                        pref0.setOnPreferenceClickListener( new OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                        // 全アカウントを対象に証明書を更新
                                        AlertDialog.Builder builder
                                                = new AlertDialog.Builder( getActivity() )
                                                .setTitle( R.string.settings_update_certfile )
                                                .setMessage( R.string.settings_update_certfile_summary )
                                                .setPositiveButton( R.string.cmd_ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick( DialogInterface dialog, int which ) {
                                                                // After confirmation, the certificate update runs
                                                                // asynchronously for account indices 1 to 5.
                                                                PbxUtility.updateCertFileAsync( new int[] { 1, 2, 3, 4, 5 }, true, getActivity(), true );
                                                        }
                                        } )
                                                .setNegativeButton( R.string.cmd_cancel, null );
                                        // Any dialog still showing is cancelled before the
                                        // confirmation replaces it in mDialog.
                                        if ( mDialog != null && mDialog.isShowing() ) mDialog.cancel();
                                        mDialog = builder.show();


                                        return false;
                                }
                        } );
                }

                // デバッグログ出力の同意確認
                pref0 = findPreference( "outputDebugLog" );
                if ( pref0 != null )  {
                        pref0.setOnPreferenceClickListener( new OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference ) {

                                        // OFFにした場合は確認不要
                                        if ( ! MotSettings.outputDebugLog() ) return true;

                                        // ONにした場合は同意ダイアログで確認
                                        mPolicyDialog = DranoRelApp.createPrivacyPolicyDialog(
                                                getActivity(),
                                                R.string.settings_outputDebugLog,
                                                R.string.dlg_msg_output_debugLog,
                                                R.string.dlg_msg_output_debugLog_agree_text,
                                                R.string.cmd_agree,
                                                new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick( DialogInterface dialog, int which ) {

                                                                // 同意チェックなければ取り消し
                                                                if ( ! mPolicyDialog.isAgreed() ) {
                                                                        DranoRelApp.showCustomToast(
                                                                                mPolicyDialog.getExecuteWithoutCheckingMsg(),
                                                                                Toast.LENGTH_LONG );
                                                                        MotSettings.setOutputDebugLog( false );
                                                                        CheckBoxPreference pref = (CheckBoxPreference)findPreference( "outputDebugLog" );
                                                                        pref.setChecked( false );
                                                                }
                                                        }
                                                },
                                                new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick( DialogInterface dialog, int which ) {
                                                                // 同意していない場合、デバッグログ出力を取り消し
                                                                MotSettings.setOutputDebugLog( false );
                                                                CheckBoxPreference pref = (CheckBoxPreference)findPreference( "outputDebugLog" );
                                                                pref.setChecked( false );
                                                        }
                                                } );
                                        mPolicyDialog.show();

                                        // mPolicyDialog is reassigned on every click, so its
                                        // callbacks always read the dialog that is currently
                                        // shown.
                                        return true;
                                }
                        } );
                }

                // デバッグログの即時アップロード
                pref0 = findPreference( "uploadDebugLogs" );
                if ( pref0 != null ) {
                        pref0.setOnPreferenceClickListener( new OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                        // 同意のダイアログを出す
                                        mPolicyDialog = DranoRelApp.createPrivacyPolicyDialog(
                                                        getActivity(),
                                                        R.string.settings_uploadDebugLogs,
                                                        R.string.dlg_msg_upload_debugLog,
                                                        R.string.dlg_msg_upload_debugLog_agree_text,
                                                        R.string.cmd_agree,
                                                        new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick( DialogInterface dialog, int which ) {
                                                                        // The upload intent is sent only when the agree box
                                                                        // was checked; without it only a toast appears. No
                                                                        // decline callback is passed.
                                                                        if ( mPolicyDialog.isAgreed() ) {
                                                                                // アップロード実施
                                                                                DranoRelIntentService.sendUploadDebugLogsIntent();
                                                                        }
                                                                        else {
                                                                                // 未同意
                                                                                DranoRelApp.showCustomToast(
                                                                                        mPolicyDialog.getExecuteWithoutCheckingMsg(),
                                                                                        Toast.LENGTH_LONG );
                                                                        }
                                                                }
                                                        },
                                                        null );
                                        mPolicyDialog.show();

                                        return true;
                                }
                        } );
                }

                // デバッグログの削除
                pref0 = findPreference( "deleteDebugLogs" );
                if ( pref0 != null )
                {
                        pref0.setOnPreferenceClickListener( new OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                        AlertDialog.Builder builder
                                                = new AlertDialog.Builder( getActivity() )
                                                .setTitle( R.string.settings_deleteDebugLogs )
                                                .setMessage( R.string.dialog_msg_delete_debugLog )
                                                .setPositiveButton( R.string.cmd_delete, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                                // デバッグログ消去
                                                                DranoRelApp.showCustomToast( LogUtils.deleteLogs()
                                                                                                        ? R.string.msg_delete_debugLog_done
                                                                                                        : R.string.msg_delete_debugLog_failed,
                                                                                                Toast.LENGTH_LONG );
                                                        }
                                                } )
                                                .setNegativeButton( R.string.cmd_cancel, null );
                                        if ( mDialog != null && mDialog.isShowing() ) mDialog.cancel();
                                        mDialog = builder.show();

                                        return false;
                                }
                        } );
                }


        }

        @Override
        public void onStart()
        {
                super.onStart();

                // The title is set on each start, so returning from another screen restores the
                // phone settings title.
                getActivity().setTitle( R.string.settings_menu_phone );
        }

        @Override
        public void onResume()
        {
                super.onResume();

                // Enable states are applied before summaries are filled, on every resume, so
                // values changed elsewhere, for example through a QR import, show when the user
                // returns.
                loadSettings();
                updateSummaries();
        }

        @Override
        public void onStop()
        {
                super.onStop();

                // Leaving the screen while an account sub-screen has pending changes restarts the
                // engine here, since its dismiss listener may never run. The consent dialog is
                // cancelled as well so it does not outlive the visible fragment.
                childPrefListener.reRegist();
                if ( mPolicyDialog != null && mPolicyDialog.isShowing() ) {
                        mPolicyDialog.cancel();
                }
        }

        @Override
        public void onActivityResult( int requestCode, int resultCode, Intent data )
        {
                super.onActivityResult( requestCode, resultCode, data );

                // QRコードリーダによる結果
                if ( requestCode == REQUEST_READ_QRCODE ) {
                        // Only a successful scan under REQUEST_READ_QRCODE is handled; a cancelled
                        // scan or any other request code shows nothing.
                        if ( resultCode == Activity.RESULT_OK ) {
                                IntentResult result = IntentIntegrator.parseActivityResult(
                                        resultCode,
                                        data );

                                // A null parse result passes null, and importQrData then reports
                                // failure unless its decryption and decoding fall back to usable
                                // text.
                                String qrData = (result == null) ? null : result.getContents();
                                boolean flgResult = importQrData( qrData );

                                // The outcome dialog replaces any dialog still showing in mDialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() )
                                        .setTitle( R.string.settings_readPhoneConfigQrcode )
                                        .setMessage( flgResult
                                                        ? R.string.msg_readPhoneConfigQrcode_success
                                                        : R.string.msg_readPhoneConfigQrcode_failed )
                                        .setPositiveButton( R.string.ok, null );
                                if ( mDialog != null && mDialog.isShowing() ) mDialog.dismiss();
                                mDialog = builder.create();
                                mDialog.show();
                        }
                }
        }
        // ========================================================================
        /* QRコードリーダによる結果の取り込み */
        // result.getContents()の値を渡して使う
        public static boolean importQrData( String qrData ) {
                boolean flgResult = false;

                // 暗号化データの復号
                String data = MotHGUtils.Encrypt.decrypt( qrData );

                // 復号できなかった場合にはBase64デコードで
                if ( TextUtils.isEmpty( data ) ) {
                        // A decode failure, such as invalid Base64 or null input, is logged and
                        // leaves data empty, so the import returns false.
                        try {
                                data = new String( Base64.decode( qrData, Base64.DEFAULT ) );
                        } catch ( Exception e ) {
                                LogUtils.put( null, "Base64 decode error: " + e );
                        }
                }

                if ( ! TextUtils.isEmpty( data ) )
                {
                        // 配列に入れる
                        String[] sz_pp = data.split( "\n" );

                        if ( sz_pp.length >= 16 )
                        {
                                //前後の空白削除
                                for ( int i = 0; i < sz_pp.length; i++ )
                                {
                                        // Trimming also removes a carriage return left by CRLF
                                        // line endings, so each field holds only its text.
                                        sz_pp[i] = sz_pp[i].trim();
                                }

                                // 1行目は必須
                                String sip_identity = sz_pp[ 0 ];
                                if ( ! TextUtils.isEmpty( sip_identity ) )
                                {
                                        // 2行目は###区切りのMotCloud接続情報
                                        String[] sz_sp = sz_pp[ 1 ].trim().split( "###" );
                                        if ( sz_sp.length >= 5 )
                                        {
                                                String user_name = sz_sp[0];
                                                String mivero_pass = sz_sp[3];
                                                String mivero_host = sz_sp[4];

                                                if ( ! TextUtils.isEmpty( user_name )
                                                                && ! TextUtils.isEmpty( mivero_pass )
                                                                && ! TextUtils.isEmpty( mivero_host ) )
                                                {
                                                        // MotCloud接続情報の保存
                                                        MotSettings.MiveRo.setCloudAccount( sip_identity, user_name, mivero_pass, mivero_host );

                                                        String startPort1 = null;
                                                        String endPort1 = null;
                                                        String startPort2 = null;
                                                        String endPort2 = null;
                                                        if ( sz_pp.length >= 20 ) {
                                                                startPort1 = sz_pp[16];
                                                                endPort1 = sz_pp[17];
                                                                startPort2 = sz_pp[18];
                                                                endPort2 = sz_pp[19];
                                                        }

                                                        ExtAppUtils.AutoConfig.importSettings(
                                                                                        sz_pp[2],
                                                                                        sz_pp[6],
                                                                                        sz_pp[7],
                                                                                        sz_pp[8],
                                                                                        sz_pp[3],
                                                                                        sz_pp[4],
                                                                                        sz_pp[5],
                                                                                        sz_pp[9],
                                                                                        sz_pp[13],
                                                                                        sz_pp[14],
                                                                                        sz_pp[15],
                                                                                        sz_pp[10],
                                                                                        sz_pp[11],
                                                                                        sz_pp[12],
                                                                                        startPort1,
                                                                                        endPort1,
                                                                                        startPort2,
                                                                                        endPort2
                                                        );
                                                        flgResult = true;
                                                }
                                        }
                                }
                        }
                }

                return flgResult;
        }

        /**
         * Called on each resume to set enable states from stored settings. It complements
         * initScreen, which attaches listeners but does not revisit these states.
         */
        private void loadSettings()
        {

                SharedPreferences prefs = MotSettings.getSharedPreferences();

                // Both flags are final and assigned in every branch of the switch; any mode other
                // than PBX, MOBILE included, enables the on-phone category.
                final boolean enablePbxReject, enableMobileReject;
                // 着信拒否モードを設定から取得しPreferenceを有効化・無効化する
                switch ( MotSettings.Phone.getCallRejectMode() ) {
                        case PBX:
                                enablePbxReject = true;
                                enableMobileReject = false;
                                break;

                        default:
                                enablePbxReject = false;
                                enableMobileReject = true;
                                break;
                }
                Preference pref = findPreference( CATEGORY_REJECT_ON_PBX );
                if ( pref != null ) {
                        pref.setEnabled( enablePbxReject );
                }
                pref = findPreference( CATEGORY_REJECT_ON_PHONE );
                if ( pref != null ) {
                        pref.setEnabled( enableMobileReject );
                }

                // LINEキー有効設定
                CheckBoxPreference prefCheckBox = (CheckBoxPreference)findPreference( "LINEKEY_enabled" );
                // The LINE key switch is always disabled here. When it is checked, the six
                // extension groups and the park prefix are locked as well, matching what the click
                // listener does.
                if ( prefCheckBox != null ) {
                        // 有効化設定は変更させない
                        prefCheckBox.setEnabled( false );

                        // 設定をONにしている場合、内線、パークは変更不可
                        if ( prefCheckBox.isChecked() ) {
                                // 部門着信音
                                // 内線
                                int extNumStart = 1;
                                int extNumEnd = 6;
                                for ( int i = extNumStart; i <= extNumEnd; ++i ) {
                                        Preference pref1 = findPreference( "ext_num_" + i );
                                        pref1.setEnabled( false );

                                        pref1 = findPreference( "sipringtone_ext_" + i );
                                        pref1.setEnabled( false );
                                }

                                //パーク
                                Preference parkNumPref = findPreference( "prefix_park" );
                                parkNumPref.setEnabled( false );
                        }
                }

                //プッシュ発着信ON時にはPeriodを編集できないようにする
                if ( prefs.getBoolean( "enabled_pushcall", false ) ) {
                        findPreference( "register_period" ).setEnabled( false );
                }
                else {
                        findPreference( "register_period" ).setEnabled( true );
                }
        }

        @Override
        public void updateSummaries()
        {
                SharedPreferences prefs = MotSettings.getSharedPreferences();

                // Reads theme strings at index 2, used for the search summary, and index 405, used
                // as the argument of the tenant code summary, then recycles the array.
                TypedArray ta = getActivity().obtainStyledAttributes( GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme );
                String thema1Name = ta.getString( 2 );
                String tenantcode2 = ta.getString( 405 );
                ta.recycle();

                // Indices 1 to 4 are mapped to account types through fromIndex, and each type
                // supplies its own preference keys, so one loop covers both accounts and both of
                // their connection types.
                for ( int i = 1; i <= 4; i++ )
                {
                        MotSettings.Phone.AccountType account = MotSettings.Phone.AccountType.fromIndex( i );
                        // An empty tenant code shows a theme-based summary instead. For the one
                        // OEM type checked here the summary is null.
                        String tenantCodePrefix = getString( R.string.settings_tenantCode2, tenantcode2 );
                        if ( PackageUtils.isPackageType( PackageUtils.PackageType.OEM_ADJUST_ONE ) ) {
                                tenantCodePrefix = null;
                        }
                        String tenantCode = MotSettings.Phone.getTenantCode( i );
                        if ( !TextUtils.isEmpty( tenantCode ) ) {
                                fill( account.getKey_tenantCode(), tenantCode );
                        }
                        else {
                                fill( account.getKey_tenantCode(), tenantCodePrefix );
                        }
                        fill( account.getKey_dispName(), MotSettings.Phone.getDisplayName( i ), getString( R.string.settings_displayname_summary ) );
                        fill( account.getKey_userName(), MotSettings.Phone.getUserName( i ) );
                        fill( account.getKey_server(), MotSettings.Phone.getServerAddr( i ) );
                        // The SIP protocol is shown upper-cased, for example "udp" as "UDP".
                        fill( account.getKey_sipProtocol(),  MotSettings.Phone.getSipProtocol( i ).toUpperCase() );
                        fill( account.getKey_sipPort(), String.valueOf(MotSettings.Phone.getSipPort( i )) );
                        fillListSummary( account.getKey_httpProtocol(), MotSettings.Phone.getHttpProtocol( i ) );
                        String port = String.valueOf( MotSettings.Phone.getHttpPort( i ) );
                        fill( account.getKey_httpPort(), port );
                }

                fill( "outNumber", prefs.getString( "outNumber", "" ), getString( R.string.settings_outNumber_summary ) );

                // The list summaries receive their key plus a second argument taken from the Phone
                // defaults or from literals.
                fillListSummary( "stun_select", MotSettings.Phone.DEFAULT_STUN_SELECT );
                // NAT無効を既定値とする
                fillListSummary( "sipnat_select", String.valueOf( 0 ) );
                // 発信アカウント
                fillListSummary( "phone_makecall_account", MotSettings.Phone.DEFAULT_MAKECALL_ACCOUNT.getValue() );

                fill( "caller_select_length", prefs.getString( "caller_select_length", "5" ) );

                fill( "prefix_park", prefs.getString( "prefix_park", "6" ) );

                fill( "sipringtone", prefs.getString( "sipringtone", MotSettings.Phone.DEFAULT_SIPRINGTONE ) );
                fill( "sipringtone_ext", prefs.getString( "sipringtone_ext", MotSettings.Phone.DEFAULT_SIPRINGTONE ) );

                for ( int i = 1; i <= 6; i++ ) {
                        fill( "ext_num_" + i, prefs.getString( "ext_num_" + i, "" ) );
                        String ring = MotSettings.Phone.getExtraRingtone( i );
                        fill( "sipringtone_ext_" + i, ring );
                }

                // The first eight LINE keys (01 to 08) pass "park" and the rest pass "line" to
                // fillListSummary, with keys zero-padded as in the LINE key listener.
                int PPOS_POS = 8;

                for ( int i = 0; i < GlobalParam.KEY_COUNT; i++ ) {
                        // PPOS
                        String posName = String.format( "%1$02d", i + 1 );
                        String linestr = "line";
                        if ( i < PPOS_POS ) {
                                // 01-08は「park」、以降は「line」
                                linestr = "park";
                        }

                        fillListSummary( "linekey_" + posName, linestr );
                        fill( "lineppos_" + posName, prefs.getString( "lineppos_" + posName, "" ) );
                        fill( "linekpos_" + posName, prefs.getString( "linekpos_" + posName, "" ) );
                        fill( "linetelnum_" + posName, prefs.getString( "linetelnum_" + posName, "" ) );
                }

                fillListSummary( "ip_vibrate", String.valueOf( MotSettings.Phone.DEFAULT_VIBRATE.ordinal() ) );
                fillListSummary( "answer_while_pstn_talking", "false" );
                fillListSummary( "answer_while_ip_talking", MotSettings.Phone.DEFAULT_ANSWER_WHILE_IP_TALKING );
                fill( "pushcallCallingTimeout", String.valueOf( MotSettings.Phone.getPushCallCallingTimeout() ) );
                fillListSummary( "answer_motion", "" );
                fillListSummary( "endcall_motion", "" );

                fillListSummary( "ptime", "20" );

                // 着信拒否モード
                fillListSummary( "reject_mode", MotSettings.Phone.DEFAULT_CALLREJECT_MODE.name().toLowerCase() );

                fill( "register_period", prefs.getString( "register_period", "1200" ) );
                fill( "option_period", prefs.getString( "option_period", MotSettings.Phone.DEFAULT_OPTION_PERIOD ) );
                fill( "subscribe_period", prefs.getString( "subscribe_period", "1200" ) );
                fillListSummary( "jitterBufferSize", "0" );


                String value = MotSettings.Phone.getDialPrefix();

                // The search summary shows the stored dial prefix, or an explanatory text
                // formatted with the theme string when none is set.
                if ( !TextUtils.isEmpty( value ) )
                {
                        fill( "search", value );
                }
                else
                {
                        fill( "search", getString( R.string.settings_search_summary, thema1Name ) );
                }

                fill( "search_length", String.valueOf( MotSettings.Phone.getDialPrefixTargerNumLength() ) );

                value = MotSettings.Phone.getPstnDialPrefix();

                if ( !TextUtils.isEmpty( value ) )
                {
                        fill( "prefix_pstn_call", value );
                }
                else
                {
                        fill( "prefix_pstn_call", getString( R.string.settings_prefix_pstn_call_summary ) );
                }

                // Reject entries are numbered 1 to 9, while caller names run from 1 to 6.
                for ( int i = 1; i < 10; i++ ) {
                        fillListSummary( "reject_type" + i, MotSettings.Phone.DEFAULT_REJECT_TYPE.name() );
                        fill( "reject_number" + i, prefs.getString( "reject_number" + i, "" ) );
                }

                for ( int i = 1; i <= 6; i++ ) {
                        fill( "caller_name" + i, prefs.getString( "caller_name" + i, "" ) );
                }

                // 定義値から取得する
                fillListSummary( "videoMode", String.valueOf( MotSettings.Phone.DEFAULT_VIDEOMODE.ordinal() ),
                                R.string.settings_useSipCamera_summary );
                // The display-only video summary uses the first value of the video display array,
                // and is skipped when the array is empty.
                String[] videoModes = getResources().getStringArray( R.array.video_display_values );
                if ( videoModes != null && videoModes.length > 0 ) {
                        fill( "videoMode_dispOnly", getString( R.string.settings_useSipCamera_summary, videoModes[0] ) );
                }

                // デバッグログ保存世代数
                fillListSummary( "debugLogGenerations", "debugLogGenerations", R.string.settings_debugLogGenerations_summary );
        }

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key)
        {
                // A null key, as delivered after the preferences are cleared on recent Android
                // versions, is ignored because every branch below compares key.
                if ( key == null )
                {
                        return;
                }

                // Before any key-specific handling, the four accounts are scanned for a SIP port
                // of 0. The first one found gets its default written and a port prompt is shown,
                // and the method returns so the rest of this event is skipped.
                for ( int i = 1; i <= 4; i++ )
                {
                        MotSettings.Phone.AccountType type = MotSettings.Phone.AccountType.fromIndex( i );
                        final String sipPort = type.getKey_sipPort();

                        if ( MotSettings.Phone.getSipPort( i ) == 0 )
                        {
                                final SharedPreferences.Editor edit = prefs.edit();
                                edit.putString( sipPort, type.getDefault_sipPort() );
                                edit.apply();

                                // The port field accepts numbers only; the value typed is checked
                                // again on OK.
                                final EditText transferText = new InstantAutoCompleteTextView( getActivity(), null );
                                transferText.setInputType( InputType.TYPE_CLASS_NUMBER );
                                AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() )
                                        .setTitle( getActivity().getString( R.string.settings_port ) )
                                        .setView( transferText )
                                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                                        {
                                                @Override
                                                public void onClick( DialogInterface dialog, int which )
                                                {
                                                        String target = transferText.getText().toString();
                                                        // A port is kept only when it has no leading zero,
                                                        // at most five digits and is at most 65535; anything
                                                        // else becomes "0". The regex and length checks run
                                                        // first, so Integer.valueOf only ever parses at most
                                                        // five digits: "5060" is kept, while "0123" and
                                                        // "70000" become "0".
                                                        if ( !target.matches( "^[1-9]\\d*$" ) || target.length() > 5
                                                                        || Integer.valueOf( target ) > 65535 )
                                                        {
                                                                target = "0";
                                                        }

                                                        edit.putString( sipPort, target );
                                                        edit.apply();
                                                }
                                        } )
                                        .setNegativeButton( android.R.string.cancel, null )
                                        .setCancelable( true );
                                if ( mDialog != null && mDialog.isShowing() ) mDialog.cancel();
                                mDialog = builder.show();

                                return;
                        }
                        else if ( key != null && ( key.startsWith( "protocol_1" ) ) )
                        {
                        }
                        else if ( key != null && ( key.startsWith( "protocol_2" ) ) )
                        {
                        }
                }

                // An empty park prefix makes the user enter one before anything else runs for this
                // event.
                if ( prefs.getString( "prefix_park", "6" ).equals( "" ) )
                {
                        final EditText transferText =
                                        new InstantAutoCompleteTextView( PhoneSettings.this.getActivity(), null );
                        transferText.setInputType( InputType.TYPE_CLASS_PHONE );
                        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() )
                                .setTitle( DranoRelApp.getInstance().getString( R.string.settings_prefix_park ) )
                                .setView( transferText )
                                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                        @Override
                                        public void onClick( DialogInterface dialog, int which )
                                        {
                                                SharedPreferences.Editor editor = prefs.edit();
                                                String target = transferText.getText().toString();
                                                // An empty entry calls this method again, which
                                                // shows the prompt once more because the stored
                                                // prefix is still empty.
                                                if ( TextUtils.isEmpty( target ) )
                                                {
                                                        onSharedPreferenceChanged( prefs, key );
                                                        return;
                                                }
                                                editor.putString( "prefix_park", target );
                                                editor.apply();
                                        }
                                } )
                                .setOnCancelListener( new DialogInterface.OnCancelListener()
                                {
                                        @Override
                                        public void onCancel( DialogInterface dialog )
                                        {
                                                // キャンセル時にデフォルトの値を設定
                                                prefs.edit().putString( "prefix_park", "6" ).apply();
                                        }
                                } );
                        if ( mDialog != null && mDialog.isShowing() ) mDialog.cancel();
                        mDialog = builder.show();

                        return;
                }

                if ( MotSettings.Phone.isUseStun() )
                {
                        // With STUN in use, the STUN address is refreshed when the STUN settings
                        // or a mobile-side username or server change, and when a mobile account
                        // toggle changes while that account is enabled.
                        if ( key.equals( "stun" ) || ( key.equals( "3g" ) && MotSettings.Phone.isAccountEnabled( MotSettings.Phone.AccountType.PRIMARY_G ) )
                                        || ( key.equals( "3g2" ) && MotSettings.Phone.isAccountEnabled( MotSettings.Phone.AccountType.SECONDARY_G ) )
                                        || key.equals( "username_3g" ) || key.equals( "server_3g" ) || key.equals( "username_3g2" )
                                        || key.equals( "server_3g2" ) || key.equals( "stun_select" ) || key.equals( "sipnat_select" ) )
                        {
                                MotSettings.Phone.updateStunIpAsync( MotSettings.Phone.getStunServer() );
                        }
                }

                // Setting a tenant code turns the matching wlan checkbox off and disables it;
                // clearing the code enables the checkbox again without changing its state.
                if ( key.equals( "tenantCode" ) || key.equals( "tenantCode_2" ) )
                {
                        String value = prefs.getString( key, "" );
                        final CheckBoxPreference wlanPref;
                        if ( key.equals( "tenantCode" ) )
                        {
                                wlanPref = (CheckBoxPreference)findPreference( "wlan" );
                        }
                        else
                        {
                                wlanPref = (CheckBoxPreference)findPreference( "wlan2" );
                        }

                        if ( wlanPref != null )
                        {
                                // リスナが実行されないように一度バインドを解除する
                                prefs.unregisterOnSharedPreferenceChangeListener( this );
                                // 処理の実行
                                if ( TextUtils.isEmpty( value ) )
                                {
                                        wlanPref.setEnabled( true );
                                }
                                else
                                {
                                        // テナントコード設定時は無線LAN設定を強制OFF
                                        wlanPref.setChecked( false );
                                        wlanPref.setEnabled( false );
                                }

                                // リスナを登録しなおす
                                prefs.registerOnSharedPreferenceChangeListener( this );
                        }
                }
                else if ( key.equals( "server" ) || key.equals( "server_3g" ) || key.equals( "server2" ) || key.equals( "server_3g2" ) )
                {

                        // Maps the server key to an account index: server 1, server_3g 2, server2
                        // 3, server_3g2 4. Server IP resolution then runs for that index, and its
                        // first-registration flag is reset.
                        int index = 0;
                        switch ( key )
                        {
                                case "server":{ index = 1; break; }
                                case "server2": { index = 3; break; }
                                case "server_3g": { index = 2; break; }
                                case "server_3g2": { index = 4; break; }
                        }

                        SipdroidEngine engine = Receiver.engine();
                        if ( engine != null )
                        {
                                engine.updateServerIPAsync( index );
                        }

                        Receiver.setFirstRegSucceedFlg( index, false );

                }
                else if ( key.equals( "answer_while_ip_talking" ) )
                {
                        // ON設定された場合のみ警告ダイアログ表示
                        if ( MotSettings.Phone.isAnswerWhileIpTalking() ) {
                                // サイレントモードのポリシー設定権限の取得と警告の表示
                                MotSettings.Phone.setCheckPolicyToSilenceRingtoneFlg( true );
                                AlertDialog dialog = DranoRelApp.checkSilentModePolicy( getActivity(), MotSettings.REQUEST_CHECK_POLICY_FOR_SILENT_MODE );
                                if ( dialog != null )  {
                                        if ( mDialog != null && mDialog.isShowing() ) mDialog.dismiss();
                                        mDialog = dialog;
                                        mDialog.show();
                                }
                        } else {
                                // OFF設定された場合の発着信拒否可否ロールの取得
                                MotSettings.Phone.setCheckRoleSettingsForBlockPstnCallFlg( true );
                                MotSettings.Phone.checkRoleSettingsForBlockPstnCall( getActivity(), MotSettings.REQUEST_CALL_SCREENING );
                        }
                }
                else if ( key.equals( "enabled_pushcall" ) )
                {
                        //値が変わった時点でPushIDをGoogleから登録削除する
                        Receiver.unregisterGCM();

                        //プッシュ発着信の許可の有無によってregister_periodの設定可否を制御
                        if ( MotSettings.Phone.usePushIncomingCall() )
                        {
                                findPreference( "register_period" ).setEnabled( false );
                        }
                        else
                        {
                                findPreference( "register_period" ).setEnabled( true );
                        }
                }

                // The engine is null when none is running, and each use below checks for that.
                SipdroidEngine engine = Receiver.engine();

                // Account toggles and server changes reload the engine settings. The account
                // toggles also reach the restart branch next, so they reload first and then
                // restart.
                if ( ( key.equals( "wlan" ) || key.equals( "wlan2" ) || key.equals( "3g" ) || key.equals( "3g2" )
                                || key.equals( "server" ) || key.equals( "server2" ) || key.equals( "server_3g" )
                                || key.equals( "server_3g2" ) ) && engine != null )
                {
                        engine.reloadSetting();
                }

                // Connection-level keys restart the engine right away. The else-if chain means
                // only the first matching group below is applied.
                if ( key.equals( "wlan" ) || key.equals( "wlan2" ) || key.equals( "3g" ) || key.equals( "3g2" )
                                || key.equals( "force_localwifi" ) || key.equals( "force_localwifi2" ) || key.equals( "tenantCode" )
                                || key.equals( "tenantCode_2" ) || key.equals( "outonly" ) )
                {

                                if ( engine != null )
                                {
                                        engine.restart();
                                }

                }
                else if ( key.equals( "reject_extcall_local" ) || key.equals( "reject_extcall_global" )
                                || key.equals( "reject_extcall_local2" ) || key.equals( "reject_extcall_global2" ) )
                {

                        if ( engine != null )
                        {
                                engine.restart();
                        }

                }
                else if ( key.equals( "MWI_enabled" ) )
                {

                        if ( engine != null ) {
                                engine.restart();
                        }

                }
                else if ( key.equals( "register_period" ) || key.equals( "subscribe_period" ) )
                {

                        if ( engine != null ) {
                                engine.restart();
                        }

                }
                else if ( key.equals( "username" ) || key.equals( "password" ) || key.equals( "server" )
                                || key.equals( "port" ) )
                {
                        childPrefListener.setChangedFlg( true );
                }
                else if ( key.equals( "username2" ) || key.equals( "password2" ) || key.equals( "server2" )
                                || key.equals( "port2" ) )
                {

                        childPrefListener.setChangedFlg( true );
                }
                else if ( key.equals( "username_3g" ) || key.equals( "password_3g" ) || key.equals( "server_3g" )
                                || key.equals( "port_3g" ) || key.equals( "username_3g2" ) || key.equals( "password_3g2" )
                                || key.equals( "server_3g2" ) || key.equals( "port_3g2" )
                                || key.equals( "tenantCode" ) || key.equals( "tenantCode_2" ) )
                {

                        childPrefListener.setChangedFlg( false );

                }
                // Keys in this list show the msg_after_setting toast. The ringtone prefix test
                // excludes the department and extension ringtone keys, so "sipringtone_ext_3"
                // shows no toast.
                if ( key.startsWith( "linekey_" ) ||
                                key.startsWith( "lineppos_" ) ||
                                key.startsWith( "linekpos_" ) ||
                                key.startsWith( "linetelnum_" ) ||
                                ( key.startsWith( "sipringtone_" ) && !key.startsWith( "sipringtone_ext" ) ) ||
                                key.equals( "prefix_park" ) ||
                                key.equals( "MWI_enabled" ) ||
                                key.equals( "LINEKEY_enabled" ) ||
                                key.equals( "videoMode" ) ||
                                key.equals( "option_period" ) ||
                                key.equals( "stun" ) ||
                                key.equals( "protocol_1" ) ||
                                key.equals( "protocol_2" ) ||
                                key.equals( "sipnat_select" ) ||
                                key.equals( "stun_select" ) ||
                                key.equals( "enabled_pushcall" ) ||
                                key.equals( "useRedundantPbx" ) ||
                                key.equals( "notUseNetworkMonitorFlg" ) ||
                                key.equals( "reject_mode" ) )
                {
                        DranoRelApp.showCustomToast( R.string.msg_after_setting, Toast.LENGTH_LONG );
                }

                // The account toggles and the out-only setting call MotSettings.updateSleep.
                if ( key.equals( "wlan" ) ||
                                key.equals( "wlan2" ) ||
                                key.equals( "3g" ) ||
                                key.equals( "3g2" ) ||
                                key.equals( "outonly" ) )
                {
                        MotSettings.updateSleep();
                }

                // The base handler runs last, after all the phone-specific handling above; the
                // early returns above skip it.
                super.onSharedPreferenceChanged( prefs, key );
        }

        @Override
        public void onRequestPermissionsResult( int requestCode,
                                                String[] permissions,
                                                int[] grantResults ) {

                // Forwards the permission result to the base class without handling it here.
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        // ==============================================================================
        /**
         * 保存の各設定の変更を検知してアカウント設定のリロード指示を行う為のクラス
         */
        private class ChildPreferenceListener implements android.preference.Preference.OnPreferenceClickListener {
                /**
                 * Each flag records that an account field on its side changed while the matching
                 * sub-screen was open; both Wi-Fi screens share one flag and both mobile screens
                 * share the other.
                 */
                private boolean isWifiChanged = false;
                private boolean is3gChanged = false;

                /**
                 * Restarts the engine when a Wi-Fi account sub-screen closes after one of its
                 * fields changed.
                 */
                private DialogInterface.OnDismissListener childDismissListener_Wifi = new DialogInterface.OnDismissListener()
                {
                        @Override
                        public void onDismiss( final DialogInterface dialog )
                        {
                                if ( isWifiChanged )
                                {
                                        reRegist();
                                }
                        }
                };
                /**
                 * Restarts the engine when a mobile account sub-screen closes after one of its
                 * fields changed.
                 */
                private DialogInterface.OnDismissListener childDismissListener_3g = new DialogInterface.OnDismissListener()
                {
                        @Override
                        public void onDismiss( final DialogInterface dialog )
                        {
                                if ( is3gChanged )
                                {
                                        reRegist();
                                }
                        }
                };

                /**
                 * 設定変更があった場合の再登録処理
                 */
                public void reRegist()
                {

                        // A single restart covers both sides, and both flags are cleared even when
                        // no engine is running, so one batch of edits never causes a second
                        // restart.
                        if ( isWifiChanged || is3gChanged )
                        {
                                // 再登録指示
                                SipdroidEngine engine = Receiver.engine();
                                if ( engine != null )
                                {
                                        engine.restart();
                                }
                                is3gChanged = false;
                                isWifiChanged = false;
                        }
                }

                @Override
                public boolean onPreferenceClick( Preference preference )
                {
                        // The sub-screen's dialog is already showing when the click listener runs,
                        // so it can be fetched and hooked here. The flag for that side is cleared
                        // first, so only edits made during this visit count.
                        PreferenceScreen screen = (PreferenceScreen)preference;
                        Dialog dialog = screen.getDialog();
                        if ( dialog != null )
                        {
                                if ( preference.getKey().equals( "account_wlan" ) || preference.getKey().equals( "account_wlan2" ) )
                                {
                                        isWifiChanged = false;
                                        dialog.setOnDismissListener( childDismissListener_Wifi );
                                }
                                else if ( preference.getKey().equals( "account_3g" ) || preference.getKey().equals( "account_3g2" ) )
                                {
                                        is3gChanged = false;
                                        dialog.setOnDismissListener( childDismissListener_3g );
                                }
                        }
                        // Returning true marks the click as handled; the sub-screen is already
                        // open.
                        return true;
                }

                /**
                 * 変更のあった設定に応じてフラグを設定する
                 *
                 * @param isWifiChange
                 *            無線LAN側の設定を変更したか否か
                 */
                public void setChangedFlg( final boolean isWifiChange )
                {
                        // true marks the Wi-Fi side and false the mobile side;
                        // onSharedPreferenceChanged calls it according to the key that changed.
                        if ( isWifiChange )
                        {
                                isWifiChanged = true;
                        }
                        else
                        {
                                is3gChanged = true;
                        }
                }
        }

}
