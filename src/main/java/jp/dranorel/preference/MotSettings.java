/*
 * Builds the app's header-based settings screen on top of PreferenceActivity, using the theme
 * colors and the default SharedPreferences that it also exposes to the rest of the app through
 * static members. Class loading reads the theme colors and the debug-log default once per process,
 * and getSharedPreferences caches the preferences object on first use. onBuildHeaders picks a
 * header XML for the package type and adds a menu footer, onHeaderClick sends one header to
 * PreferenceHomeActivity for some package types, and isValidFragment limits which fragments the
 * headers may open. A LogoutReceiver is registered in onCreate and unregistered in onDestroy.
 */
package jp.dranorel.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import java.io.File;
import java.util.List;
import jp.brariro.fragment.SelectMenuSettingsFragment;
import jp.brariro.fragment.TerminalSettingsFragment;
import jp.dranorel.FileUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.activity.LogoutReceiver;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.dranorel.sipua.R;
import android.util.Log;
import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.dranorel.codecs.Codecs;
import jp.dranorel.sipua.ui.Receiver;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PermissionUtils;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgentProfile;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import android.content.ContentResolver;
import android.media.MediaScannerConnection;
import android.preference.Preference;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import jp.renvenor.localdb.DBUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jp.brariro.data.HotelMenu;
import jp.mirinor.utils.MiriNorCloudUtils;
import jp.melrinor.facilitycloud.CloudUtils;
import java.util.Locale;
import jp.dranorel.HashEncodeUtils;
import jp.dranorel.management.CheckAnnounceManager;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.smartentrance.EntranceData;
import java.util.Calendar;
import java.util.Iterator;
import jp.alrinor.contacts.FavoriteListFragment;
import jp.raldatec.preference.PreferenceUtils;
import org.dratevan.sip.provider.SipStack;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import jp.dranorel.asynctask.MotAsyncTask;
import android.app.role.RoleManager;
import android.media.AudioManager;
import jp.dranorel.codecs.Codec;
import jp.weltenex.TransceiverUtils;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;


/**
 * PreferenceActivity belongs to the deprecated android.preference API, so the annotation silences
 * the warnings this class's use of it would raise.
 */
@SuppressWarnings("deprecation")
public class MotSettings extends PreferenceActivity implements ChatServerSettingsDialog.ChatServerSettingsDialogListener {

    /**
     * 設定変更時の処理
     */
    public interface OnChangeListener {

        /**
         * 設定変更時の処理
         */
        void onSettingsChanged();
    }

	private static final int DEFAULT_BOOTED_VERSION_CODE = 0;
	private static final boolean DEFAULT_CHECK_DATASEVER_RESTRICTION = true;
	private static final String DEFAULT_EMPTY = "";
	static final boolean DEFAULT_FIRST_ASK_PERMISSION = true;
	public static final String DEFAULT_LOG_GENERATIONS = "3";
	private static final String PREF_BOOTED_VERSION_CODE = "boot_version_code";
	private static final String PREF_CHECK_DATASEVER_RESTRICTION = "checkDataSaverRestriction";
	public static final String PREF_DELETE_DEBUGLOG = "deleteDebugLogs";
	/**
	 * Keys for one first-ask flag per permission group, whose named default is
	 * DEFAULT_FIRST_ASK_PERMISSION (true); they are package-private so other classes in this
	 * package can share them.
	 */
	static final String PREF_FIRST_ASK_PERMISSION_BLUETOOTH = "firstAskPermission_BLUETOOTH";
	static final String PREF_FIRST_ASK_PERMISSION_CAMERA = "firstAskPermission_CAMERA";
	static final String PREF_FIRST_ASK_PERMISSION_CONTACT = "firstAskPermission_CONTACT";
	static final String PREF_FIRST_ASK_PERMISSION_LOCATION = "firstAskPermission_LOCATION";
	static final String PREF_FIRST_ASK_PERMISSION_MICROPHONE = "firstAskPermission_MIC";
	static final String PREF_FIRST_ASK_PERMISSION_NOTIFICATION = "firstAskPermission_NOTIFICATION";
	static final String PREF_FIRST_ASK_PERMISSION_PHONE = "firstAskPermission_PHONE";
	static final String PREF_FIRST_ASK_PERMISSION_STORAGE = "firstAskPermission_STRAGE";
	/**
	 * The generation count is stored as a string, so readers get "3" by default and must parse it
	 * themselves.
	 */
	public static final String PREF_LOG_GENERATIONS = "debugLogGenerations";
	public static final String PREF_OUTPUT_DEBUGLOG = "outputDebugLog";
	private static final String PREF_PUSH_TOKEN = "pushDeviceToken";
	public static final String PREF_UPLOAD_DEBUGLOG = "uploadDebugLogs";
	private static final int REQEUEST_PERMISSION = 1;
	protected static final int REQUEST_CALL_SCREENING = 2;
	protected static final int REQUEST_CHECK_POLICY_FOR_SILENT_MODE = 1;
	private static final int REQUEST_GET_FILE_FOR_EXPORT = 10;
	private static final int REQUEST_GET_PROFILE_FOR_DELETE = 12;
	private static final int REQUEST_GET_PROFILE_FOR_IMPORT = 11;
	private static final int REQUEST_PERMISSION_DEL_PREFS = 2;

	private static final String TAG = MotSettings.class.getSimpleName();
	/**
	 * Evaluated when the class loads, so DranoRelApp.getInstance() must already return the
	 * application by then; the "_preferences" suffix is the name Android's PreferenceManager gives
	 * the default preferences file.
	 */
	private static final String FILENAME_SHARED_PREFERNCE = DranoRelApp.getInstance().getPackageName() + "_preferences";
	private static SharedPreferences sPreferences = null;
	/**
	 * Lazily caches the default preferences of the application context, so the object outlives any
	 * single activity; the check is not synchronized, so two threads may both create it, though
	 * both get the same default preferences.
	 */
	public static SharedPreferences getSharedPreferences() {
		if(sPreferences == null) {
			sPreferences = PreferenceManager.getDefaultSharedPreferences(DranoRelApp.getInstance());
		}
		return sPreferences;
	}
    /**
     * True on API 29 and later, where file actions use the storage access framework instead of a
     * storage permission and direct paths.
     */
    public static final boolean USE_SAF = Build.VERSION.SDK_INT >= 29;
	/**
	 * Process-wide caches filled on first demand by getSharedPrefsFilePath and onStart.
	 */
	private static String DIR_SHARED_PREFERENCE;
    /**
     * onPrepareOptionsMenu enables export, import and delete only while this is non-empty.
     */
    private static String DIR_EXPORTED_FILES;
	private LogoutReceiver mLogoutReceiver;

    /**
     * The single dialog owned by this activity; code dismisses or cancels a showing one before it
     * assigns a new one, so two never stack.
     */
    private AlertDialog mDialog = null;
    /**
     * Maps each permission request code to its rationale string id, so onRequestPermissionsResult
     * can toast the right text.
     */
    private SparseIntArray mPermissionRationaleMsgId = new SparseIntArray();
    /**
     * Copy of the header items in list order, so onListItemClick can look a header up by its row
     * position.
     */
    private List<Header> mHeaders = null;
	private HeaderAdapter mAdapter = null;
	private OnChangeListener mListener = null;

    /**
     * Default written for "outputDebugLog" when that key is absent; it is read only once, during
     * default filling.
     */
    private static final boolean DEFAULT_OUTPUT_DEBUGLOG;

	// TextColor
	private static final int TEXT_COLOR_TITLE;
    /** FontColor (要約) */
    private static final int TEXT_COLOR_SUMMRY;
    /** FontColor (タイトル disabled) */
    private static final int TEXT_COLOR_TITLE_DISABLED;
    /** FontColor (要約 disabled) */
    private static final int TEXT_COLOR_SUMMRY_DISABLED;
	static {
		TypedArray a = DranoRelApp.getInstance().obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
		TEXT_COLOR_TITLE = a.getColor(496, 0);
		TEXT_COLOR_SUMMRY = a.getColor(494, 0);
		TEXT_COLOR_TITLE_DISABLED = a.getColor(497, 0);
		TEXT_COLOR_SUMMRY_DISABLED = a.getColor(495, 0);
		a.recycle();
		// OEM版ではデバッグログ出力を既定で無効にする
		DEFAULT_OUTPUT_DEBUGLOG = !PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON);
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Every Context call made by this activity goes through the wrapped UI context instead of
		// the raw base.
		super.attachBaseContext(DranoRelApp.getUIContext(base));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onCreate(savedInstanceState);
		GlobalParam.setScreenOrientation(this);

		// Theme
		setTheme(GlobalParam.getThemeId());

		// The list background comes from the same theme as setTheme; a missing attribute yields 0,
		// a fully transparent color.
		TypedArray a = obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
		final int backgroundColor = a.getColor(491, 0);
		a.recycle();
		getListView().setBackgroundColor(backgroundColor);

		// The receiver is created once per instance and registered on each onCreate; onDestroy
		// unregisters it.
		if(mLogoutReceiver == null) {
			mLogoutReceiver = new LogoutReceiver(this);
		}
		mLogoutReceiver.register();
	}
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		int res_id;
		// For example, MOT_ENTRANCE_CLIENT loads the mansion headers, while MY_SEMINAR falls to
		// the default header file.
		switch (PackageUtils.getPackageType()) {
		case RESERVE_CHECK:
		case BOOTH_IN:
		case OEM_REBITA:
		case OEM_TREEBASE:
		case OEM_LIBPORT:
		case OEM_KAWATA:
			res_id = jp.dranorel.R.xml.preferences_header_melrinor;
			break;

		case MOT_ENTRANCE:
		case MOT_ENTRANCE_CLIENT:
			res_id = jp.dranorel.R.xml.preferences_header_mansion;
			break;
		
		default:
			res_id = jp.dranorel.R.xml.preferences_header;
			break;
		}
		loadHeadersFromResource(res_id, target);
		// OEM版ではフッタを表示しない
		if(!PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON) && hasHeaders()) {
			Button ok = new Button(this);
			ok.setText(jp.dranorel.R.string.cmd_showMenu);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
			setListFooter(ok);
		}
	}
	@Override
	public void onHeaderClick(Header header, int position) {
		// 予約確認アプリでのヘッダ選択時の画面遷移
		if(PackageUtils.isMelriNorApp()) {
			// Only this single fixed header id is redirected, and returning here skips super, so
			// that header's own fragment is never shown.
			if(header.id == 2131296312L) {
				Intent intent = new Intent(this, PreferenceHomeActivity.class);
				startActivity(intent);
				return;
			}
		} else {
			// MY_SEMINARアプリでのヘッダ選択時の画面遷移
			switch (PackageUtils.getPackageType()) {
			case MY_SEMINAR:
				// Same redirect as for the reserve-check app, but only for MY_SEMINAR; every other
				// header and package type takes the default handling below.
				if(header.id == 2131296312L) {
					Intent intent = new Intent(this, PreferenceHomeActivity.class);
					startActivity(intent);
					return;
				}
				break;
			default:
				break;
			}
		}
		super.onHeaderClick(header, position);
	}

	/** SharedPreferencesの保存先ディレクトリを取得する(見つからなければnull). */
	private static String getSharedPrefsFilePath() {
		// A null result is never really cached, because TextUtils.isEmpty(null) is true, so a
		// failed lookup is retried on every call.
		if(TextUtils.isEmpty(DIR_SHARED_PREFERENCE)) {
			Context context = DranoRelApp.getInstance();
			String filesDir = context.getFilesDir().toString();
			// For a files directory of "/data/data/pkg/files", cutting at the last slash gives
			// "/data/data/pkg", so the candidate becomes "/data/data/pkg/shared_prefs".
			File dir = new File(filesDir.substring(0, filesDir.lastIndexOf("/")), "/shared_prefs/");
			if(!dir.isDirectory()) {
				dir = new File("/dbdata/databases/" + context.getPackageName(), "/shared_prefs/");
			}
			if(dir.isDirectory()) {
				DIR_SHARED_PREFERENCE = dir.getAbsolutePath();
			} else {
				DIR_SHARED_PREFERENCE = null;
			}
		}
		return DIR_SHARED_PREFERENCE;
	}

	@Override
	protected void onStart() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onStart();
		// The storage path is looked up once per process and then reused by every later instance.
		if(TextUtils.isEmpty(DIR_EXPORTED_FILES)) {
			DIR_EXPORTED_FILES = FileUtils.getStorageDirPath();
		}
		SharedPreferences pref = getSharedPreferences();
		pref.getBoolean("showDorleRiaTab", SelectApp.DEFAULT_SHOW_MOTCHA);
		pref.getBoolean("showAttendanceTab", SelectApp.DEFAULT_SHOW_ATTENDANCE);
		pref.getBoolean("showEntranceUnlockTab", SelectApp.DEFAULT_SHOW_ENTRANCE_UNLOCK);
		// Defaults and the title are applied on every start, so changes made in sub-screens appear
		// on return; the header adapter, if one was set, is then redrawn with the new values.
		setDefaultValues();
		setSettingsTitle();
		HeaderAdapter adapter = mAdapter;
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onResume();
	}

	@Override
	protected void onStop() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onDestroy();
		// The field is copied to a local before the null check, so the check and the call use the
		// same reference.
		LogoutReceiver receiver = mLogoutReceiver;
		if(receiver != null) {
			receiver.unregister();
		}
	}

	@Override
	public boolean isValidFragment(String fragmentName) {
		return PhoneSettings.class.getName().equals(fragmentName) || ContactSettings.class.getName().equals(fragmentName)
				|| SelectAppSettings.class.getName().equals(fragmentName) || ChatSettings.class.getName().equals(fragmentName)
				|| FaxSettings.class.getName().equals(fragmentName) || PbxSettings.class.getName().equals(fragmentName)
				|| CloudSettings.class.getName().equals(fragmentName) || AttendanceSettings.class.getName().equals(fragmentName)
				|| VersionInfoFragment.class.getName().equals(fragmentName) || CodecSettings.class.getName().equals(fragmentName)
				|| OnetouchKeySettings.class.getName().equals(fragmentName) || SmartLockSettings.class.getName().equals(fragmentName)
				|| EntranceUnlockSettings.class.getName().equals(fragmentName) || CooperateAppSettings.class.getName().equals(fragmentName)
				|| SelectMenuSettingsFragment.class.getName().equals(fragmentName)
				|| TerminalSettingsFragment.class.getName().equals(fragmentName);
	}

/*
 * Fills in default values for the app's shared preferences and gives read access to two
 * Centrex-related keys. setDefaultValues checks a long list of keys. For each missing key it
 * stages a default on one SharedPreferences.Editor and sets needCommit whenever it stages
 * something. A few keys are instead overwritten or corrected on every call, according to device,
 * build or package checks. At the end there is one synchronous commit, followed by a call to
 * Receiver.engine().reloadSetting(), so every staged write takes effect at once. Some defaults go
 * through static setters on other classes rather than through this editor, and those do not set
 * needCommit.
 */

    /**
     * contains Centrex related settings.
     */
    public static class Centrex {
        /**
         * The key name of SharedPreferences for using MOT-PBX
         */
        protected static final String PREF_USE_MOTPBX = "useMotPbx";
        /**
         * Seeded into the store by setDefaultValues when the key is absent, and also used as the
         * fallback when reading, so both paths agree on false.
         */
        private static final boolean DEFAULT_USE_MOTPBX = false;

        /**
         * The key name of SharedPreferences for OutNumber
         */
        protected static final String PREF_OUTNUM = "outNumber";
        public static final String PREF_SHOW_EXTNUMLIST = "extNumList";
        protected static final String DEFAULT_OUTNUM = "";

        /**
         * Returns the stored flag, or false when the key has never been written, for example
         * before setDefaultValues has committed.
         */
        public static boolean isUseMotPBX() {
            return getSharedPreferences().getBoolean(PREF_USE_MOTPBX, DEFAULT_USE_MOTPBX);
        }

        /**
         * Returns the stored outgoing number string, falling back to DEFAULT_OUTNUM when the key
         * is absent.
         */
        public static String getOutNumber() {
            return getSharedPreferences().getString(PREF_OUTNUM, DEFAULT_OUTNUM);
        }
    }

    /**
     * Idempotent for most keys: each is written only when sharedPreferences.contains reports it
     * missing, so user-changed values survive. The exceptions are the push-call flags when push is
     * unavailable, LINEKEY_enabled, answer_while_ip_talking, eargain/heargain on V3 firmware, the
     * useAlriNor migration and useLandscapeScreen, which are corrected even when present.
     */
    private void setDefaultValues() {
        // Runs first, before any preference is read or staged.
        Codecs.check();
        // Set by every branch that stages an edit, so commit and reload happen only when something
        // actually changed.
        boolean needCommit = false;
        // All contains/get checks below read this snapshot. Edits staged on the editor are not
        // visible through it until commit, so a later check never sees an earlier staged value.
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Both branches seed the four server slots, "pref", protocols, prefix_park and
        // MWI_enabled. Only the Centrex branch adds caller_select_length and the MOT-PBX flag.
        // Only the other branch adds dns_stun and videoMode.
        if(GlobalParam.isUseCentrex()) {
            // The port, protocol and HTTP port for a slot are written only when that slot's server
            // key is missing. A stored server with a missing port is therefore left without a port
            // here.
            if(!sharedPreferences.contains("server")) {
                needCommit = true;
                editor.putString("port", Phone.DEFAULT_PORT_SIP);
                editor.putString("server", Phone.DEFAULT_SERVER);
                editor.putString("protocol_http", "http");
                editor.putString("port_http", "18080");
            }
            // Second slot of the same pattern, with the _3g suffix and its own default server and
            // port.
            if(!sharedPreferences.contains("server_3g")) {
                needCommit = true;
                editor.putString("port_3g", Phone.DEFAULT_PORT_3G);
                editor.putString("server_3g", Phone.DEFAULT_SERVER_3G);
                editor.putString("protocol_http_3g", "http");
                editor.putString("port_http_3g", "18080");
            }
            // Slot 2 keys follow an irregular naming: "port2"/"server2" but
            // "protocol_http_2"/"port_http_2".
            if(!sharedPreferences.contains("server2")) {
                needCommit = true;
                editor.putString("port2", Phone.DEFAULT_PORT_SIP);
                editor.putString("server2", Phone.DEFAULT_SERVER);
                editor.putString("protocol_http_2", "http");
                editor.putString("port_http_2", "18080");
            }
            // Fourth slot, combining both suffixes ("_3g" plus "2"); its HTTP keys end in "_3g2".
            if(!sharedPreferences.contains("server_3g2")) {
                needCommit = true;
                editor.putString("port_3g2", Phone.DEFAULT_PORT_3G);
                editor.putString("server_3g2", Phone.DEFAULT_SERVER_3G);
                editor.putString("protocol_http_3g2", "http");
                editor.putString("port_http_3g2", "18080");
            }
            if(!sharedPreferences.contains("pref")) {
                needCommit = true;
                // Stored as the string form of the default, so readers must parse a String, not a
                // typed value.
                editor.putString("pref", Phone.DEFAULT_OUTGOING_FROM_MOBILEPHONE_APP.toString());            
            }
            if(!sharedPreferences.contains("MWI_enabled")) {
                editor.putBoolean("MWI_enabled", Phone.DEFAULT_MWI_ENABLED);
                needCommit = true;
            }

            // Stored as the string "5", as are the other numeric values in this method, so readers
            // parse them from strings.
            if (!sharedPreferences.contains("caller_select_length")) {
                editor.putString("caller_select_length", "5");
                needCommit = true;
            }
            if (!sharedPreferences.contains("prefix_park")) {
                editor.putString("prefix_park", "6");
            needCommit = true;
            }
            if (!sharedPreferences.contains("protocol_1")) {
                editor.putString("protocol_1", "udp");
                needCommit = true;
            }
            if (!sharedPreferences.contains("protocol_2")) {
                editor.putString("protocol_2", "udp");
                needCommit = true;
            }
        	//Centrex.use_motPBX
            if (!sharedPreferences.contains(Centrex.PREF_USE_MOTPBX)) {
                // Seeds the same default that Centrex.isUseMotPBX() falls back to, so reading
                // before or after this commit gives the same answer.
                editor.putBoolean(Centrex.PREF_USE_MOTPBX, Centrex.DEFAULT_USE_MOTPBX);
                needCommit = true;
            }

        } else {
            // Same four-slot server seeding as the Centrex branch, with identical defaults.
            if(!sharedPreferences.contains("server")) {
                needCommit = true;
                editor.putString("port", Phone.DEFAULT_PORT_SIP);
                editor.putString("server", Phone.DEFAULT_SERVER);
                editor.putString("protocol_http", "http");
                editor.putString("port_http", "18080");
            }
            if(!sharedPreferences.contains("server_3g")) {
                needCommit = true;
                editor.putString("port_3g", Phone.DEFAULT_PORT_3G);
                editor.putString("server_3g", Phone.DEFAULT_SERVER_3G);
                editor.putString("protocol_http_3g", "http");
                editor.putString("port_http_3g", "18080");
            }
            if(!sharedPreferences.contains("server2")) {
                needCommit = true;
                editor.putString("port2", Phone.DEFAULT_PORT_SIP);
                editor.putString("server2", Phone.DEFAULT_SERVER);
                editor.putString("protocol_http_2", "http");
                editor.putString("port_http_2", "18080");
            }
            if(!sharedPreferences.contains("server_3g2")) {
                needCommit = true;
                editor.putString("port_3g2", Phone.DEFAULT_PORT_3G);
                editor.putString("server_3g2", Phone.DEFAULT_SERVER_3G);
                editor.putString("protocol_http_3g2", "http");
                editor.putString("port_http_3g2", "18080");
            }
            if(!sharedPreferences.contains("pref")) {
                needCommit = true;
                editor.putString("pref", Phone.DEFAULT_OUTGOING_FROM_MOBILEPHONE_APP.toString());
            }
            // STUN server host is seeded only outside Centrex mode; in Centrex mode this key stays
            // absent unless set elsewhere.
            if (!sharedPreferences.contains("dns_stun")) {
                needCommit = true;
                editor.putString("dns_stun", Phone.DEFAULT_STUN_SERVER);
            }

            if (!sharedPreferences.contains("protocol_1")) {
                editor.putString("protocol_1", "udp");
                needCommit = true;
            }
            if (!sharedPreferences.contains("protocol_2")) {
                editor.putString("protocol_2", "udp");
                needCommit = true;
            }
            if (!sharedPreferences.contains("videoMode")) {
                // Saved as the enum's ordinal in decimal text. Reordering the constants of that
                // enum would change what existing stored values mean.
                editor.putString("videoMode", String.valueOf(Phone.DEFAULT_VIDEOMODE.ordinal()));
                needCommit = true;
            }

            if (!sharedPreferences.contains("prefix_park")) {
                editor.putString("prefix_park", "6");
                needCommit = true;
            }
            if(!sharedPreferences.contains("MWI_enabled")) {
                editor.putBoolean("MWI_enabled", Phone.DEFAULT_MWI_ENABLED);
                needCommit = true;
            }
        }
        // When push messages are unavailable, both flags are forced to false and needCommit is set
        // on every call. A commit and engine reload therefore always happen in that case, even if
        // nothing changed.
        if (!DranoRelApp.isAvailablePushMessage()) {
    		editor.putBoolean("enabled_pushcall", false);
    		// save MOTchaTab Enable for user not support pushcall
    		editor.putBoolean("showDorleRiaTab", false);
    		needCommit = true;
        } else if (!sharedPreferences.contains("enabled_pushcall")) {
            editor.putBoolean("enabled_pushcall",
                    Phone.DEFAULT_ENABLED_PUSH);
            needCommit = true;
        }
       	//pushcall activate by incoming push message(if not activated)
        if (!sharedPreferences.contains("activate_when_incoming_pushcall")) {
            editor.putBoolean("activate_when_incoming_pushcall", Phone.DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED);
            needCommit = true;
        }

        // パケット競合時、先に着信したパケットを無視する。
        if (!sharedPreferences.contains("ignore_invite_packet_when_using_pushcall")) {
            editor.putBoolean("ignore_invite_packet_when_using_pushcall", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("pushcallCallingTimeout")) {
            // Kept as text, "150", matching how the preference screen stores list and edit values.
            editor.putString("pushcallCallingTimeout", String.valueOf(Phone.DEFAULT_PUSHCALL_CALLING_TIMEOUT));
            needCommit = true;
        }

        // Default network enablement: only "3g" (the first slot's mobile network) starts true, and
        // the other three slot/network combinations start false.
        if(!sharedPreferences.contains("wlan")) {
            needCommit = true;
            editor.putBoolean("wlan", false);
        }
        if(!sharedPreferences.contains("3g")) {
            needCommit = true;
            editor.putBoolean("3g", true);
        }
        if(!sharedPreferences.contains("wlan2")) {
            needCommit = true;
            editor.putBoolean("wlan2", false);
        }
        if(!sharedPreferences.contains("3g2")) {
            needCommit = true;
            editor.putBoolean("3g2", false);
        }


        // These defaults are applied through Phone's setters rather than the local editor and do
        // not set needCommit. On their own they do not trigger the commit and reload at the end.
        if (!sharedPreferences.contains("phone_makecall_account")) {
            Phone.setMakeCallAccount(Phone.DEFAULT_MAKECALL_ACCOUNT);
        }
        if (!sharedPreferences.contains("phone_makecall_check_regStat")) {
            Phone.setMakeCallAccountRegCheck(true);
        }

        if (!sharedPreferences.contains("reject_mode")) {
            Phone.setCallRejectMode(Phone.DEFAULT_CALLREJECT_MODE);
        }
        // Covers reject_type1 through reject_type9; the bound 10 is exclusive. Each is stored by
        // enum name.
        for (int i = 1; i < 10; i++) {
        	if (!sharedPreferences.contains("reject_type" + i)) {
                editor.putString("reject_type" + i, Phone.DEFAULT_REJECT_TYPE.name());
                needCommit = true;
            }
        }
        if (!sharedPreferences.contains("showRejectCallBtn")) {
            editor.putBoolean("showRejectCallBtn", Phone.DEFAULT_SHOW_REJECTCALL_BTN);
            needCommit = true;
        }
        if (!sharedPreferences.contains("camera_type")) {
            editor.putBoolean("camera_type", false);
            needCommit = true;
        }
        if (!sharedPreferences.contains("moveHome")) {
            editor.putBoolean("moveHome", Phone.DEFAULT_MOVEHOME);
            needCommit = true;
        }
        if (!sharedPreferences.contains("useViaReceived")) {
            editor.putBoolean("useViaReceived", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("sendCallEndedEvent")) {
            editor.putBoolean("sendCallEndedEvent", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("forciblyGetBTSco")) {
            editor.putBoolean("forciblyGetBTSco", false);
            needCommit = true;
        }
        if (!sharedPreferences.contains("saveBusyLog")) {
            editor.putBoolean("saveBusyLog", false);
            needCommit = true;
        }

        if (!sharedPreferences.contains("saveRejectedLog")) {
            editor.putBoolean("saveRejectedLog", false);
            needCommit = true;
        }

        if (!sharedPreferences.contains("pstn_call")) {
            editor.putBoolean("pstn_call", false);
            needCommit = true;
        }

        if (!sharedPreferences.contains("stun")) {
            editor.putBoolean("stun", Phone.DEFAULT_STUN);
            needCommit = true;
        }
        if (!sharedPreferences.contains("stun_select")) {
            editor.putString("stun_select", Phone.DEFAULT_STUN_SELECT);
            needCommit = true;
        }
        if (!sharedPreferences.contains("sipnat_select")) {
            editor.putString("sipnat_select", String.valueOf(Phone.DEFAULT_SIPNAT_SELECT));
            needCommit = true;
        }
        if (!sharedPreferences.contains("option_period")) {
            editor.putString("option_period", Phone.DEFAULT_OPTION_PERIOD);
            needCommit = true;
        }

        // ラインキーは常に無効にする
        if (!sharedPreferences.contains("LINEKEY_enabled") || sharedPreferences.getBoolean("LINEKEY_enabled", false)) {
            needCommit = true;
            editor.putBoolean("LINEKEY_enabled", false);
        }
        // For each of KEY_COUNT keys, i is turned into a two-digit suffix. For example i=6 gives
        // "07", so linekey_07="line" (only indexes 0–5 get "park"), lineppos_07="7" (not
        // zero-padded) and linekpos_07="07".
        for (int i = 0; i < GlobalParam.KEY_COUNT; i++) {
            String number = String.format("%1$02d", (i + 1));
            if (!sharedPreferences.contains("linekey_" + number)) {
                needCommit = true;
                editor.putString("linekey_" + number, i < 6 ? "park" : "line");
            }
            if (!sharedPreferences.contains("lineppos_" + number)) {
                needCommit = true;
                editor.putString("lineppos_" + number, String.valueOf(i + 1));
            }
            if (!sharedPreferences.contains("linekpos_" + number)) {
                needCommit = true;
                editor.putString("linekpos_" + number, number);
            }
        }

        // Seeds six one-touch slots with suffixes 1 to 6, unpadded, unlike the two-digit line-key
        // suffixes. The per-slot reject_ext_acc_ keys are filled in the same loop.
        for (int i = 0; i < 6; i++) {
        	if (!sharedPreferences.contains("onetouch_type_" + (i + 1))) {
                editor.putString("onetouch_type_" + (i + 1), Phone.DEFAULT_ONETOUCH_TYPE);
                needCommit = true;
            }
        	if (!sharedPreferences.contains("onetouch_rec_" + (i + 1))) {
        	    editor.putString("onetouch_rec_" + (i + 1), Phone.DEFAULT_ONETOUCH_RECTYPE);
                needCommit = true;
            }
        	if (!sharedPreferences.contains("onetouch_forward_type_" + (i + 1))) {
                editor.putString("onetouch_forward_type_" + (i + 1), Phone.DEFAULT_ONETOUCH_FWDTYPE);
                needCommit = true;
            }
        	if (!sharedPreferences.contains("onetouch_forward_cond_" + (i + 1))) {
                editor.putString("onetouch_forward_cond_" + (i + 1), Phone.DEFAULT_ONETOUCH_FWDCOND);
        	    needCommit = true;
        	}
            if (!sharedPreferences.contains("onetouch_pickup_" + (i + 1))) {
                editor.putString("onetouch_pickup_" + (i + 1), Phone.DEFAULT_ONETOUCH_PICKUP);
                needCommit = true;
            }
            if (!sharedPreferences.contains("reject_ext_acc_" + (i + 1))) {
                editor.putString("reject_ext_acc_" + (i + 1), "0");
                needCommit = true;
            }

        }
        if (!sharedPreferences.contains("ip_vibrate")) {
            // Like videoMode, stored as an enum ordinal in text form.
            editor.putString("ip_vibrate", String.valueOf(Phone.DEFAULT_VIBRATE.ordinal()));
            needCommit = true;
        }
        if (!sharedPreferences.contains("answer_while_pstn_talking")) {   // 通話中の着信検出(PSTN電話)
            // Stored as the String "false", not a boolean. Reading it with getBoolean would throw
            // ClassCastException, so readers must use getString.
            editor.putString("answer_while_pstn_talking", "false");
            needCommit = true;
        }
        if (!sharedPreferences.contains("answer_while_ip_talking")) {   // 通話中の着信検出(IP電話)
            // On first fill the plain default is written and the OS/setting correction below is
            // not applied. That correction only acts once a value already exists, that is, on a
            // later call.
            editor.putString("answer_while_ip_talking", Phone.DEFAULT_ANSWER_WHILE_IP_TALKING);
            needCommit = true;
        } else {
            // すでに設定されている場合は OS バージョンと設定に合わせて補正する
            String value = sharedPreferences.getString("answer_while_ip_talking", "");
            // API levels 26 and 27 force "true", and this check wins over
            // isDenyPstnCallWhileIpTalking. On other levels the deny setting forces "false".
            // Otherwise the stored value is left alone.
            if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
                // Android 8.0 / 8.1 では "true" とする
                if (!"true".equals(value)) {
                    editor.putString("answer_while_ip_talking", "true");
                    needCommit = true;
                }
            } else if (GlobalParam.isDenyPstnCallWhileIpTalking()) {
                if (!"false".equals(value)) {
                    editor.putString("answer_while_ip_talking", "false");
                    needCommit = true;
                }
            }
        }
        if (!sharedPreferences.contains("erase_after_call")) {
            editor.putBoolean("erase_after_call", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("answer_motion")) {
        	editor.putString("answer_motion", "tap");
        	needCommit = true;
        }
        if (!sharedPreferences.contains("endcall_motion")) {
        	editor.putString("endcall_motion", "slide");
        	needCommit = true;
        }
        // Creates ext_num_1 through ext_num_6, inclusive bounds here, as empty entries so the keys
        // exist.
        for (int i = 1; i <= 6; i++) {
            if (!sharedPreferences.contains("ext_num_" + i)) {
                editor.putString("ext_num_" + i, "");
                needCommit = true;
            }
        }
        if (!sharedPreferences.contains("ptime")) {
            editor.putString("ptime", "20");
            needCommit = true;
        }
        if (!sharedPreferences.contains("useRedundantPbx")) {
            editor.putBoolean("useRedundantPbx", Phone.DEFAULT_USE_REDUNDANT_PBX);
            needCommit = true;
        }
        if (!sharedPreferences.contains("register_period")) {
            // register_period and subscribe_period both default to the string "1200".
            editor.putString("register_period", "1200");
            needCommit = true;
        }
        if (!sharedPreferences.contains("subscribe_period")) {
            editor.putString("subscribe_period", "1200");
            needCommit = true;
        }
        if (!sharedPreferences.contains("jitterBufferSize")) {
            editor.putString("jitterBufferSize", "0");
            needCommit = true;
        }
        if (!sharedPreferences.contains("ringDisconnectTone")) {
            editor.putBoolean("ringDisconnectTone", true);
            needCommit = true;
        }

        if(!sharedPreferences.contains("notify")){
            editor.putBoolean("notify", Phone.DEFAULT_NOTIFY);            
            needCommit = true;
        }

        if (!sharedPreferences.contains("theme")) {
            editor.putString("theme", GlobalParam.getDefaultThemeName());
            needCommit = true;
        }
        if (!sharedPreferences.contains("hideMenuTab")) {
            editor.putBoolean("hideMenuTab", true);
            needCommit = true;
        }
        if(!sharedPreferences.contains("unactivateMenuButton_blueTheme")){
            editor.putBoolean("unactivateMenuButton_blueTheme", false);
            needCommit = true;
        }

        if (!sharedPreferences.contains("proximityScreenOffWakeLock")) {
        	editor.putBoolean("proximityScreenOffWakeLock", Phone.DEFAULT_PROXIMITY_SCREEN_OFF_WAKE_LOCK);
        	needCommit = true;
        }

        if (!sharedPreferences.contains("audio_src")) {
            // audio_src, audio_buf and play_buf all start at "-1".
            editor.putString("audio_src", "-1");
            needCommit = true;
        }
        if (!sharedPreferences.contains("audio_buf")) {
            editor.putString("audio_buf", "-1");
            needCommit = true;
        }
        if (!sharedPreferences.contains("play_buf")) {
            editor.putString("play_buf", "-1");
            needCommit = true;
        }

        if (!sharedPreferences.contains("outputDebugLog")){
            // Taken from DEFAULT_OUTPUT_DEBUGLOG, so the debug-log default is decided once per
            // class rather than in this method.
            editor.putBoolean("outputDebugLog", DEFAULT_OUTPUT_DEBUGLOG);
            needCommit = true;
        }
        if (!sharedPreferences.contains("debugLogGenerations")) {
            editor.putString("debugLogGenerations", "3");
            needCommit = true;
        }

        // firmtype_v3 では小さすぎるゲイン値を補正する
        if (GlobalParam.isFirmType_V3()) {
            // Raises stored gains below 16 to "32.0". For example "8.5" becomes "32.0", while "16"
            // or an empty value is left unchanged. A non-empty value that is not a number makes
            // Float.valueOf throw NumberFormatException, which leaves this method before commit.
            if (!TextUtils.isEmpty(sharedPreferences.getString("eargain", "")) && Float.valueOf(sharedPreferences.getString("eargain", "")) < 16) {
                editor.putString("eargain", "32.0");
                needCommit = true;
            }
            if (!TextUtils.isEmpty(sharedPreferences.getString("heargain", "")) && Float.valueOf(sharedPreferences.getString("heargain", "")) < 16) {
                editor.putString("heargain", "32.0");
                needCommit = true;
            }
        }
        if (!sharedPreferences.contains("auto_firmcheck")) {
            editor.putBoolean("auto_firmcheck", VersionInfo.DEFAULT_FIRMUP_CHECK);
            needCommit = true;
        }

        if (!sharedPreferences.contains("useEchoCanceller")) {
            editor.putBoolean("useEchoCanceller", true);
            needCommit = true;
        }

        if (!sharedPreferences.contains("useMicMute")) {
            editor.putBoolean("useMicMute", true);
            needCommit = true;
        }

        // The menu defaults depend on package type. MelriNor apps get one boolean per
        // MelriNor constant. Every other package except MY_SEMINAR gets one per displayed
        // FunctionMenu. MY_SEMINAR gets none.
        if (PackageUtils.isMelriNorApp()) {
            // ReserveCheckメニュー表示のアプリの場合
            for (AppFunctionMenu.MelriNor reserve : AppFunctionMenu.MelriNor.values()) {
                String pref = MelriNor.getMenuKey(reserve);
                // Constants whose menu key is empty have no stored preference and are skipped.
                if (!TextUtils.isEmpty(pref)) {
                    if (!sharedPreferences.contains(pref)) {
                        editor.putBoolean(pref, MelriNor.getMenuDefVal(reserve));
                        needCommit = true;
                    }
                }
            }
        } else if (!PackageUtils.isPackageType(PackageUtils.PackageType.MY_SEMINAR)) {
            // MY_SEMINAR以外
            for (FunctionMenu menu : SelectApp.getDisplayMenuList()) {
                // Menus with an empty key are skipped. The contains check runs first, but the &&
                // means an empty key is never written.
                if (!sharedPreferences.contains(menu.getKey()) && !TextUtils.isEmpty(menu.getKey())) {
                    editor.putBoolean(menu.getKey(), menu.getDefaultVal());
                    needCommit = true;
                }
            }
        }
        if (!sharedPreferences.contains("contact_useOtherAppForCall")) {
            editor.putBoolean("contact_useOtherAppForCall", false);
            needCommit = true;
        }
        // 旧設定 useAlriNor を useOtherAppContactEditor に移行する
        if (sharedPreferences.contains("useAlriNor")) {
            // Migrates the old key by inverting it: useAlriNor=true becomes
            // useOtherAppContactEditor=false. The old key is then removed, so the migration runs
            // only once, and it overwrites any existing new value.
            editor.putBoolean("useOtherAppContactEditor", !sharedPreferences.getBoolean("useAlriNor", true));
            editor.remove("useAlriNor");
            needCommit = true;
        } else if (!sharedPreferences.contains("useOtherAppContactEditor")) {
            editor.putBoolean("useOtherAppContactEditor", false);
            needCommit = true;
        }
        if (!sharedPreferences.contains("showSettings")) {
            editor.putBoolean("showSettings", SelectApp.DEFAULT_ALWAYS_SHOW_SETTINGS);
            needCommit = true;
        }

        if (!sharedPreferences.contains("motchaServerSelect")) {
            // Applied through MotCha's setter rather than this editor, so it does not set
            // needCommit.
            MotCha.setServerSelect(MotCha.getDefaultServerSelect());
        }

        if (!sharedPreferences.contains("motchaServerTimeout")) {
            editor.putString("motchaServerTimeout", String.valueOf(20));
            needCommit = true;
        }

        if (!sharedPreferences.contains("motcha_firstAccountType")) {
            editor.putString("motcha_firstAccountType", MotCha.DEFAULT_FIRST_ACCOUNT_TYPE);
            needCommit = true;
        }
        // 勤怠通知
        if (!sharedPreferences.contains("attendance_notification")) {
            editor.putString("attendance_notification", "0");
            needCommit = true;
        }
        // 位置情報通知
        if (!sharedPreferences.contains("attendance_send_location")) {
            editor.putBoolean("attendance_send_location", true);
            needCommit = true;
        }
        // 出勤通知
        if (!sharedPreferences.contains("attendance_punchInNotice")) {
            editor.putBoolean("attendance_punchInNotice", false);
            needCommit = true;
        }
        // contact search
        if (!sharedPreferences.contains("contact_searchItem_nickname")) {
            // Only the nickname key is checked, but all four search-item flags are written
            // together. If nickname exists and another of the four is missing, that other flag is
            // not filled here.
            editor.putBoolean("contact_searchItem_nickname", true);
            editor.putBoolean("contact_searchItem_note", true);
            editor.putBoolean("contact_searchItem_organization", true);
            editor.putBoolean("contact_searchItem_postal", true);
            needCommit = true;
        }
        // 写真呼び出し
        if (!sharedPreferences.contains("contact_showPhoto")){
            editor.putBoolean("contact_showPhoto", false);
            needCommit = true;
        }
        if (!sharedPreferences.contains("contact_historyShowIPOnly")) {
            editor.putBoolean("contact_historyShowIPOnly", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("contact_favoriteListOrder")) {
            editor.putString("contact_favoriteListOrder", Favorite.DEFAULT_FAVORITE_LIST_ORDER);
            needCommit = true;
        }
        // コンタクト: 共有連絡先タイプ
        if (!sharedPreferences.contains("contact_sharedContactType")) {
            // SharedContact.DEFAULT_TYPE is stored through toString(), so readers must parse that
            // same text form.
            editor.putString("contact_sharedContactType", SharedContact.DEFAULT_TYPE.toString());
            needCommit = true;
        }
        // コンタクト: PBX電話帳メッセージ表示
        if (!sharedPreferences.contains("contact_pbxContactShowMsg")) {
            editor.putBoolean("contact_pbxContactShowMsg", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("contact_pbxContactShowMsgOnlyOnActive")) {
            editor.putBoolean("contact_pbxContactShowMsgOnlyOnActive", false);
            needCommit = true;
        }
        // コンタクト: クラウド電話帳編集
        if (!sharedPreferences.contains("contact_cloudContactEditable")) {
            editor.putBoolean("contact_cloudContactEditable", false);
            needCommit = true;
        }

        // MOTchaチャット
        if (!sharedPreferences.contains("motcha_notification_led")) {
            editor.putBoolean("motcha_notification_led", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("motcha_notification_sound")) {
            editor.putBoolean("motcha_notification_sound", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("motcha_notification_vibrate")) {
            editor.putBoolean("motcha_notification_vibrate", true);
            needCommit = true;
        }
        // QRCode対応
        if (!sharedPreferences.contains("qrcode_type")) {
            // Like the other setter-based defaults, this one does not go through the editor and
            // does not set needCommit.
            QRCode.setType(QRCode.DEFAULT_TYPE);
        }
        // お知らせ機能 ポップアップ表示
        if (!sharedPreferences.contains("announceShowPopup")) {
            editor.putBoolean("announceShowPopup", true);
            needCommit = true;
        }
        // ロックサービス
        if (!sharedPreferences.contains("entranceUnlock_makecall_account")) {
            // Stored by enum name. Renaming a constant breaks existing values, but reordering does
            // not.
            editor.putString("entranceUnlock_makecall_account", EntranceUnlock.DEFAULT_MAKECALL_ACCOUNT.name());
            needCommit = true;
        }
        // ロックサービス
        if (!sharedPreferences.contains("entranceUnlock_absence_action")) {
            editor.putString("entranceUnlock_absence_action", EntranceUnlock.DEFAULT_ABSENCE_ACTION.name());
            needCommit = true;
        }
        // 画面回転設定
        if (GlobalParam.useLandscapeScreen(true) && !sharedPreferences.getBoolean("useLandscapeScreen", false)) {
            editor.putBoolean("useLandscapeScreen", true);
            needCommit = true;
        }
        // メニュー表示切替
        if (!sharedPreferences.contains("brariro_showMenu_notice")) {
            editor.putBoolean("brariro_showMenu_notice", true);
            needCommit = true;
        }
        // メニュー表示切替
        if (!sharedPreferences.contains("brariro_showMenu_hotelGuide")) {
            editor.putBoolean("brariro_showMenu_hotelGuide", true);
            needCommit = true;
        }
        // メニュー表示切替
        if (!sharedPreferences.contains("brariro_showMenu_stayTerms")) {
            editor.putBoolean("brariro_showMenu_stayTerms", true);
            needCommit = true;
        }
        // メニュー表示切替
        if (!sharedPreferences.contains("brariro_showMenu_website")) {
            editor.putBoolean("brariro_showMenu_website", false);
            needCommit = true;
        }
        // WIFI状態変化通知音
        if (!sharedPreferences.contains("wifiDisconnRingtone")) {
            editor.putString("wifiDisconnRingtone", "PROP_ACK");
            needCommit = true;
        }

        // Changes go out in one batch at the end.
        if (needCommit) {
            // commit() writes synchronously and returns false on failure. The failure is only
            // logged under the "MOTP/" plus class-name tag, and nothing is retried.
            if(!editor.commit()) {
                Log.e("MOTP/"+this.getClass().getSimpleName(), "committing preferences failed!");
            }
            // Called whenever something was staged, even if the commit failed, so the engine
            // re-reads whatever the store now holds.
            Receiver.engine().reloadSetting();

        }
    }

/*
 * Provides the settings screen and the static helpers other screens use to find the primary and
 * secondary SIP accounts and their names. It also resets per-account chat data, and exports,
 * imports or deletes the saved preferences file. The options menu starts each file action: on API
 * 29 and later a system document picker opens, and onActivityResult finishes the work under
 * request codes 10, 11 and 12; on older versions storage permission is checked and an in-app
 * dialog opens instead. mDialog holds the one dialog this activity shows at a time. Import parses
 * the preferences XML into a cleared editor, then puts back the account settings saved beforehand
 * and restarts the SIP engine.
 */

    /**
     * Export and import share request code 1, so both record the same rationale message.
     */
    private static final int PERMISSION_REQUEST_CODE_1 = 1;
    /**
     * Used only by delete, which records its own rationale message.
     */
    private static final int PERMISSION_REQUEST_CODE_2 = 2;

    private void setSettingsTitle() {
        // Index 2 of the CustomTheme attributes supplies the string placed into either title
        // format.
        TypedArray ta = obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
        final String userName = getActiveAccountName();
        String title;
        // The account-specific title is used only when an account name exists and the PHONE
        // function is available; otherwise the plain title is used.
        if (!TextUtils.isEmpty(userName) && PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE)) {
            title = getString(jp.dranorel.R.string.settings_profile_title, ta.getString(2), userName);
        } else {
            title = getString(jp.dranorel.R.string.settings_title, ta.getString(2));
        }
        // The TypedArray must be recycled after its last read; doing it before setTitle is fine
        // because the strings are already copied out.
        ta.recycle();
        setTitle(title);
    }

    /**
     * アクティブアカウント名を返す。
     * 表示名が設定されていればその値が返る。
     * 表示名が設定されていなければユーザ名が返り、
     * ユーザ名が設定されていなければ null が返る。
     */
    public static String getActiveAccountName() {
        // The active index is passed on without a range check, unlike getPrimaryAccountIdx.
        final int account_idx = Receiver.getActiveIndex();
        return getProfileNameString(account_idx);
    }

    public static int getPrimaryAccountIdx() {
        int account_idx = Receiver.getActiveIndex();
        // Indexes 0 to 2 count as primary. For example, an active index of 3 falls through and
        // returns 1 if profile 1 is enabled, 2 if only profile 2 is, and otherwise -1.
        if (account_idx < 0 || account_idx > 2) {
            // メインのアクティブアカウントが範囲外のとき、
            // 有効な方 (1st → 2nd) を取得する
            account_idx = -1;
            SipdroidEngine sua = Receiver.engine();
            // With no engine running, the result stays -1.
            if (sua != null) {
                UserAgentProfile prof1st = sua.getUserAgentProfile(1);
                UserAgentProfile prof2nd = sua.getUserAgentProfile(2);
                if (prof1st != null && prof1st.isEnabled())
                    account_idx = 1;
                else if (prof2nd != null && prof2nd.isEnabled())
                    account_idx = 2;
            }
        }
        return account_idx;
    }

    public static String getPrimaryAccountName() {
        final int account_idx = getPrimaryAccountIdx();
        // -1 means no primary account could be chosen.
        if (account_idx < 0)
            return null;
        return getProfileNameString(account_idx);
    }

    public static int getSecondaryAccountIdx() {
        // The second active index is preferred, and the main active index is tried when it is
        // below 3. For example, 0 and 4 give 4. An index above 4 is returned unchanged.
        int account_idx = Receiver.getActiveIndex_2nd();
        if (account_idx < 3)
            account_idx = Receiver.getActiveIndex();
        // Both candidates were below 3, so the first enabled profile of 3 then 4 is used, or -1.
        if (account_idx < 3) {
            // アクティブアカウントが未設定のとき、
            // 有効な方 (3rd → 4th) を取得する
            account_idx = -1;
            SipdroidEngine sua = Receiver.engine();
            if (sua != null) {
                UserAgentProfile prof3rd = sua.getUserAgentProfile(3);
                UserAgentProfile prof4th = sua.getUserAgentProfile(4);
                if (prof3rd != null && prof3rd.isEnabled())
                    account_idx = 3;
                else if (prof4th != null && prof4th.isEnabled())
                    account_idx = 4;
            }
        }
        return account_idx;
    }

    public static String getSecondaryAccountName() {
        final int account_idx = getSecondaryAccountIdx();
        // -1 means no secondary account could be chosen.
        if (account_idx < 0)
            return null;
        return getProfileNameString(account_idx);
    }

    private static String getProfileNameString(final int account_idx) {
        String userName = Phone.getUserName(account_idx);
        String displayName = Phone.getDisplayName(account_idx);

        // With no user name the result is null even if a display name exists.
        if (TextUtils.isEmpty(userName))
            return null;

        // A non-empty display name wins; for example, user "1001" with display "Desk" gives
        // "Desk".
        return TextUtils.isEmpty(displayName) ? userName : displayName;
    }

    public static void updateChatData(final int accType, final Activity context) {
        // The local chat data and unread count are cleared before the network check, so offline
        // they stay empty until a later refresh.
        DorleriaDBUtils.clearDB(accType);
        DranoRelApp.setUnreadCnt(0, accType);

        if (!NetworkMonitor.hasNetworkConnection()) {
            return;
        }

        // Type 0 takes the chat server path; any other type takes the cloud chat path.
        if (accType == 0) {
            if (PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT)) {
                // The refresh runs only after the asynchronous auth check accepts account type 0.
                DorleriaUtils.checkAuthAsync(accType, context, new Command<Void>() {
                    @Override
                    public Void execute() throws JSONException, IOException, DorleriaException {
                        DorleriaUtils.updateAllTalkAndUnreadCntAsync(accType, null, context, false);
                        return null;
                    }
                }, false);
            }
        } else {
            // The cloud chat preference data is reset for this type before any auth attempt.
            DranoRelApp.getChatPreferences().initData(accType);
            if (MiveRo.checkConfig()) {
                if (PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT)) {
                    CouchDB.authMiveRoUserAsync(new ResultListener<AuthResult>() {
                        @Override
                        public void onResultsSucceded(final AuthResult result) {
                            // A failed result marks cloud auth as unsuccessful; a null result
                            // leaves the flag unchanged.
                            if (result != null && result.isSuccess()) {
                                DorleriaUtils.updateAllTalkAndUnreadCntAsync(accType, null, context, false);
                            } else if (result != null) {
                                DranoRelApp.getChatPreferences().setCloudAuthSuccess(false);
                            }
                        }

                        @Override
                        public void onResultsFail() {
                            // Only logs; the cloud auth flag is left as it was.
                            LogUtils.put("SIP", "Cloud Chat authCheck failed: ");
                        }
                    }, context, true);
                }
            } else {
                // An invalid MiveRo configuration marks cloud auth as unsuccessful without
                // contacting the server.
                DranoRelApp.getChatPreferences().setCloudAuthSuccess(false);
            }
        }
    }
    
    protected boolean checkPermissions(String[] permissions, int rationaleResId, int requestCode) {
        // Recorded before the request so the rationale id is there when the result callback
        // arrives; a repeated code replaces the old id.
        mPermissionRationaleMsgId.append(requestCode, rationaleResId);
        // The pair holds whether the permissions are already granted (first) and an optional
        // dialog to show (second).
        Pair p = PermissionUtils.checkAndRequestPermissions(this, permissions, rationaleResId, requestCode);
        if (p.second != null) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = (AlertDialog) p.second;
            mDialog.show();
        }
        // Callers go on with the file action only when this is true; otherwise they wait for the
        // user to answer.
        return (Boolean) p.first;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean anyPermissionDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            // Guards against a grant array longer than the permission array.
            final String permission = (i < permissions.length ? permissions[i] : null);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && permission != null &&
                !PermissionUtils.isNeverAskAgain(this, permission)) {
                anyPermissionDenied = true;
            }
        }
        
        if (anyPermissionDenied) {
            final int msgId = mPermissionRationaleMsgId.get(requestCode);
            // SparseIntArray.get returns 0 for an unrecorded code, so nothing is shown then.
            if (msgId > 0) {
                DranoRelApp.showCustomToast(msgId, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON)) {
            // Returning false shows no options menu for this package type.
            return false;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(jp.dranorel.R.menu.activity_motsettings, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both the export directory and the preferences directory must be known before the file
        // actions are enabled.
        String rootPath = getSharedPrefsFilePath();
        int[] menuIds = {jp.dranorel.R.id.exportSettings, jp.dranorel.R.id.importSettings, jp.dranorel.R.id.deleteSettings};
        boolean enabled = (!TextUtils.isEmpty(DIR_EXPORTED_FILES) &&
                           !TextUtils.isEmpty(rootPath));
        for (int idx = 0; idx < menuIds.length; idx++) {
            MenuItem item = menu.findItem(menuIds[idx]);
            if (item != null)
                item.setEnabled(enabled);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close-app is handled first, so it never dismisses the current dialog.
        if (item.getItemId() == jp.dranorel.R.id.closeApp) {
            DranoRelApp.onHangup();
            return true;
        }

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        final String[] storage_permission = PermissionUtils.getStorageRequiredPermissions();

        final int itemId = item.getItemId();
        if (itemId == jp.dranorel.R.id.exportSettings) {
            // The active account name is the suggested file name, with "NoAccount" when there is
            // none.
            String defaultFileName = getActiveAccountName();
            if (TextUtils.isEmpty(defaultFileName))
                defaultFileName = "NoAccount";

            if (USE_SAF) {
                // Asks the system to create a text document with the suggested title; the chosen
                // URI comes back under REQUEST_GET_FILE_FOR_EXPORT.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TITLE, defaultFileName);
                // エクスポート先ファイルの作成
                startActivityForResult(intent, REQUEST_GET_FILE_FOR_EXPORT);
            } else {
                if (checkPermissions(storage_permission, jp.dranorel.R.string.permission_rationale_storage_save_prefs, PERMISSION_REQUEST_CODE_1)) {
                    // The suggested name is only a hint, so it is used when the field is left
                    // blank.
                    final EditText etFileName = new EditText(MotSettings.this);
                    etFileName.setHint(defaultFileName);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MotSettings.this);
                    builder.setTitle(jp.dranorel.R.string.settings_profile_dialog_export_title)
                           .setView(etFileName)
                           .setPositiveButton(jp.dranorel.R.string.menu_export,
                                              new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  String fileName = etFileName.getText().toString();
                                                  if (fileName != null)
                                                      fileName = fileName.replaceAll("^(\\s|\\p{Blank})+", "").replaceAll("[\\s\\p{Blank}]+$", "");
                                                  String exceptionMessage;
                                                  // A field left blank after trimming falls back to
                                                  // the hint, which is the default name.
                                                  if (TextUtils.isEmpty(fileName))
                                                      fileName = etFileName.getHint().toString();
                                                  // exportSettings returns a message to show, which
                                                  // may report success or an error.
                                                  exceptionMessage = exportSettings(fileName);
                                                  if (!TextUtils.isEmpty(exceptionMessage))
                                                      DranoRelApp.showCustomToast(exceptionMessage, Toast.LENGTH_LONG);
                                              }
                                              })
                           .setNegativeButton(jp.dranorel.R.string.cmd_cancel, null);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.cancel();
                    }
                    mDialog = builder.create();
                    mDialog.show();
                }
            }
            return true;
        } else if (itemId == jp.dranorel.R.id.importSettings) {
            if (USE_SAF) {
                // The selected profile comes back to onActivityResult under REQUEST_GET_PROFILE_FOR_IMPORT.
                getProfileListForResult(REQUEST_GET_PROFILE_FOR_IMPORT);
            } else {
                if (checkPermissions(storage_permission, jp.dranorel.R.string.permission_rationale_storage_save_prefs, PERMISSION_REQUEST_CODE_1)) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.cancel();
                    }

                    // A null dialog means there are no saved profiles to offer, so a toast is
                    // shown instead.
                    mDialog = getImportSettingsDialog();
                    if (mDialog == null)
                        DranoRelApp.showCustomToast(jp.dranorel.R.string.settings_profile_import_noprofile, Toast.LENGTH_LONG);
                    else
                        mDialog.show();

                }
            }
            return true;
        } else if (itemId == jp.dranorel.R.id.deleteSettings) {
            if (USE_SAF) {
                // The selected profile comes back under REQUEST_GET_PROFILE_FOR_DELETE and leads to the delete
                // confirmation.
                getProfileListForResult(REQUEST_GET_PROFILE_FOR_DELETE);
            } else {
                // Delete uses its own request code and rationale, unlike export and import, which
                // share code 1.
                if (checkPermissions(storage_permission, jp.dranorel.R.string.permission_rationale_delete_saved_prefs, PERMISSION_REQUEST_CODE_2)) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.cancel();
                    }

                    mDialog = getDeleteSettingsDialog();
                    if (mDialog == null)
                        DranoRelApp.showCustomToast(jp.dranorel.R.string.settings_profile_delete_noprofile, Toast.LENGTH_LONG);
                    else
                        mDialog.show();
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_CHECK_POLICY_FOR_SILENT_MODE: {
            // サイレントモードポリシーの再確認
            final AlertDialog dialog = DranoRelApp.checkSilentModePolicy(MotSettings.this, REQUEST_CHECK_POLICY_FOR_SILENT_MODE);
            if (dialog != null) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                mDialog = dialog;
                mDialog.show();
            }
            break;
        }

        case REQUEST_CALL_SCREENING: {
            // Any result other than OK leaves call screening unavailable for rejecting PSTN calls,
            // so the user is told.
            if (resultCode != Activity.RESULT_OK) {
                DranoRelApp.showCustomToast(jp.dranorel.R.string.dialog_msg_enable_callscreening_for_reject_pstncall, Toast.LENGTH_LONG);
            }
            break;
        }

        // エクスポート先ファイルの選択結果
        case REQUEST_GET_FILE_FOR_EXPORT: {
            // A cancelled picker does nothing; an OK result without data reports that the file
            // could not be created.
            if (resultCode == Activity.RESULT_OK) {
                String exceptionMessage = null;
                if (data == null) {
                    exceptionMessage = getString(jp.dranorel.R.string.export_msg_failed_to_create_file);
                } else {
                    Uri uri = data.getData();
                    // Any returned message is toasted, including the success message with the
                    // path.
                    exceptionMessage = exportSettings(uri);
                }
                if (!TextUtils.isEmpty(exceptionMessage))
                    DranoRelApp.showCustomToast(exceptionMessage, Toast.LENGTH_LONG);
            }
            break;
        }

        // インポート(11)/削除(12)対象ファイルの選択結果
        case REQUEST_GET_PROFILE_FOR_IMPORT:
        case REQUEST_GET_PROFILE_FOR_DELETE: {
            if (resultCode == Activity.RESULT_OK) {
                final Uri uri = data.getData();
                // An import request imports from the chosen URI; a delete request only opens the delete
                // confirmation for it.
                if (requestCode == REQUEST_GET_PROFILE_FOR_IMPORT) {
                    InputStream istream = null;
                    boolean import_ok = false;
                    try {
                        try {
                            istream = this.getContentResolver().openInputStream(uri);
                            // importSettings reports success; a missing file is logged and leaves
                            // import_ok false.
                            import_ok = importSettings((FileInputStream) istream);
                        } catch (FileNotFoundException exception) {
                            Log.e("MotSettings", "[import] open storeage file failed: " + exception);
                        }
                    } finally {
                        // The stream is closed in every case, and a failure to close is ignored.
                        if (istream != null) {
                            try {
                                istream.close();
                            } catch (Exception exception) {
                            }
                        }
                    }
                    // Runs for both outcomes, so the follow-up also sees a failed import.
                    postExecuteAfterImport(import_ok);
                } else {
                    showDeleteSettingsDialog(uri);
                }
            }
            break;
        }

        default:
        }
    }

    // SharedPreferencesファイルのフルパス
    public static File getPreferenceFile() {
        final String sharedPrefsFilePath = getSharedPrefsFilePath();
        if (!TextUtils.isEmpty(sharedPrefsFilePath)) {
            final String prefsName = FILENAME_SHARED_PREFERNCE;
            if (!TextUtils.isEmpty(prefsName)) {
                return new File(sharedPrefsFilePath, prefsName + ".xml");
            }
        }
        return null;
    }

    private String getFileNameFromUri(Uri uri) {
        String[] projection = { OpenableColumns.DISPLAY_NAME };
        // Reads only the DISPLAY_NAME column; a null cursor or an empty result gives null.
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                // The cursor is closed even when the name is returned from inside the try.
                cursor.close();
            }
        }
        return null;
    }

    private String exportSettings(Uri uri) {
        // The preferences file is copied to the chosen URI; a non-empty path means success.
        String file_path = FileUtils.copyFileToExternalStorage(getPreferenceFile(), uri);
        if (!TextUtils.isEmpty(file_path)) {
            return getString(jp.dranorel.R.string.settings_profile_export_done, file_path);
        }
        // The method always returns a message, either the done text with the path or the error
        // text.
        return getString(jp.dranorel.R.string.settings_profile_export_error);
    }

    /**
     * @param istream ファイルから読み出したSharedPreferencesの内容を
     *      <Preferences> オブジェクトにセットする。
     */
    private boolean importSettings(FileInputStream istream) {
        // Current account settings are captured before clear so restoreCurrentSettings can put
        // them back after a successful import.
        final Map<String, Object> newAccoutProfiles = getCurrentSettings();
        SharedPreferences.Editor pref = getSharedPreferences().edit();
        boolean successed = true;

        try {
            // On an Editor, clear runs before every put in the same commit, whatever their order,
            // so only imported keys remain after apply.
            pref.clear();

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(istream, "UTF-8");

            Set<String> set = null;
            // Only start tags matter; the root element has no name attribute, so the empty-key
            // check below skips it.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;

                String tag = parser.getName();
                String key = null;
                String value = null;
                for (int idx = 0; idx < parser.getAttributeCount(); idx++) {
                    String name = parser.getAttributeName(idx);
                    if ("name".equals(name)) {
                        key = parser.getAttributeValue(idx);
                    } else if ("value".equals(name)) {
                        value = parser.getAttributeValue(idx);
                    }
                }

                if (TextUtils.isEmpty(key)) {
                    continue;
                }

                try {
                    if ("string".equals(tag)) {
                        // For string entries the value is the element text, not a value attribute.
                        pref.putString(key, parser.nextText());
                        continue;
                    }
                    if ("set".equals(tag)) {
                        // Collects child element texts until the matching end tag, dropping empty
                        // ones. For example, a set holding "a" and "" stores {"a"}.
                        set = new HashSet<String>();
                        while (true) {
                            event = parser.next();
                            if (event == XmlPullParser.END_TAG && tag.equals(parser.getName())) {
                                pref.putStringSet(key, set);
                                break;
                            }
                            if (event != XmlPullParser.START_TAG)
                                continue;

                            String text = parser.nextText();
                            if (!TextUtils.isEmpty(text)) {
                                set.add(text);
                            }
                        }
                        continue;
                    }

                    // Boolean.valueOf gives false for a missing or non-"true" value, so no
                    // exception is raised here.
                    if (tag.equals("boolean")) {
                        pref.putBoolean(key, Boolean.valueOf(value));
                        continue;
                    }
                    if (tag.equals("float")) {
                        // A missing or malformed number throws; the catch below marks the import
                        // failed and parsing goes on.
                        pref.putFloat(key, Float.valueOf(value));
                        continue;
                    }
                    if (tag.equals("int")) {
                        pref.putInt(key, Integer.valueOf(value));
                        continue;
                    }
                    if (tag.equals("long")) {
                        pref.putLong(key, Long.valueOf(value));
                        continue;
                    }

                    // Unknown element types are logged and skipped without failing the import.
                    LogUtils.put("SIP", ".... unknown type: " + tag + ", key=" + key + ", val=" + value);
                } catch (Exception e) {
                    LogUtils.put("SIP", "*** XML parse error: " + e);
                    // One bad entry fails the whole import, but the remaining entries are still
                    // parsed.
                    successed = false;
                }
            }

        } catch (Exception e) {
            LogUtils.put("SIP", "Import failed: " + e);
            successed = false;
        }

        if (!successed)
            return false;

        // Only after a successful import: the parsed preferences replace the stored ones, the
        // version check runs, the saved account settings are restored, and the SIP engine restarts
        // with them.
        pref.apply();
        DranoRelApp.checkVersionCode();
        restoreCurrentSettings(newAccoutProfiles);
        Receiver.engine().restart();

        return true;
    }

/*
 * Provides a preference screen activity plus static accessors for values kept in the app's shared
 * preferences. The activity swaps the framework's header adapter for a HeaderAdapter and ignores
 * clicks on headers that adapter reports as disabled. Settings profiles are exported by copying
 * the preference file into an export directory. That directory is listed newest first, and the
 * import and delete dialogs pick a file name from that list. getCurrentSettings and
 * restoreCurrentSettings work as a pair: the restore step reads back exactly the keys and boxed
 * types the snapshot map holds. After an import, postExecuteAfterImport re-arms the permission and
 * policy checks and notifies the registered listener.
 */

    @Override
    public boolean onIsMultiPane() {
		// Always single-pane, so the headers appear as the list whose adapter this class replaces.
		return false;
    }

    @Override
	public void setListAdapter(ListAdapter adapter) {
		// Only the first call builds the wrapper; later calls ignore the passed adapter and reuse
		// mAdapter, which keeps mHeaders in step with the rows.
		if (mHeaders == null || mAdapter == null) {
			mHeaders = new ArrayList<Header>();
			for (int i = 0; i < adapter.getCount(); i++) {
				// Assumes every item of the framework adapter is a Header; any other item type
				// throws ClassCastException.
				Header header = (Header) adapter.getItem(i);
				mHeaders.add(header);
			}
			
			mAdapter = new HeaderAdapter(this, mHeaders);
		}
		super.setListAdapter(mAdapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A click on a header the adapter reports as disabled is dropped, so the superclass never
		// opens its target.
		if (mAdapter.isHeaderEnabled(mHeaders.get(position))) {
			super.onListItemClick(l, v, position, id);
		}
	}

	public static class FavHotel {
		static final String PREF_HOTEL_INFO_URL = "brariro_hotelInfo_url";
		static final String PREF_MOBILE_ORDER_URL = "brariro_mobileOrder_url";

		public static String getFrontCallNum() {
			// Delegates to Brariro, so both classes read the same front call number.
			return Brariro.getFrontCallNum();
		}

		public static String getHotelInfoUri() {
			SharedPreferences pref = MotSettings.getSharedPreferences();
			// Returns an empty string when no URL has been stored; getMobileOrderUri below behaves
			// the same way.
			return pref.getString(PREF_HOTEL_INFO_URL, "");
		}

		public static String getMobileOrderUri() {
			SharedPreferences pref = MotSettings.getSharedPreferences();
			return pref.getString(PREF_MOBILE_ORDER_URL, "");
		}
	}

    /**
     * Lets a preference change through only when the text is a decimal integer within [minVal,
     * maxVal]. Returning false makes Preference discard the new value.
     */
    protected static class CheckValueRangeListener implements Preference.OnPreferenceChangeListener {
        private int minVal;
        private int maxVal;

        public CheckValueRangeListener(int minVal, int maxVal) {
            this.minVal = minVal;
            this.maxVal = maxVal;
        }

        @Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The new value must be a String, as an EditTextPreference supplies; any other type
            // throws ClassCastException.
            String valueString = (String) newValue;
            if (checkPeriodValue(valueString, minVal, maxVal)) {
                return true;
			}
            return false;
		}
		
        private boolean checkPeriodValue(String valueString, int min, int max) {
            // && binds tighter than ||, so this rejects empty text and any text of two or more
            // characters that starts with 0. For example, "0" passes on to parsing, but "05" is
            // refused even though it would parse to 5.
            if (TextUtils.isEmpty(valueString) || valueString.startsWith("0") && valueString.length() > 1) {
                DranoRelApp.showCustomToast(DranoRelApp.getInstance().getString(jp.dranorel.R.string.help_period, min, max),
                        Toast.LENGTH_SHORT);
                return false;
            }
            try {
                // With min 1 and max 60, "30" passes, "61" fails the range check, and "abc" lands
                // in the catch. All three failures show the same help toast.
                int value = Integer.parseInt(valueString);
                if (value < min || value > max) {
                    // 値が範囲を超えている場合には警告メッセージを表示する
                    DranoRelApp.showCustomToast(
                            DranoRelApp.getInstance().getString(jp.dranorel.R.string.help_period, min, max), Toast.LENGTH_SHORT);
                    return false;
                }
            } catch (NumberFormatException ex) {
                // 数字変換に失敗した場合も警告メッセージを表示する
                DranoRelApp.showCustomToast(DranoRelApp.getInstance().getString(jp.dranorel.R.string.help_period, min, max),
                        Toast.LENGTH_SHORT);
                return false;
            }
            return true;
        }
    }

	/**
	 * Snapshot of the values an import must not lose. Longs are stored boxed as Long and flags as
	 * Boolean, because restoreCurrentSettings casts them back to exactly these types.
	 */
	private Map<String, Object> getCurrentSettings() {
		Map<String, Object> settings = new HashMap<String, Object>();
		SharedPreferences pref = getSharedPreferences();

        settings.put("wlan", pref.getBoolean("wlan", false));
        settings.put("wlan2", pref.getBoolean("wlan2", false));
        settings.put("3g", pref.getBoolean("3g", true));
        settings.put("3g2", pref.getBoolean("3g2", false));

        settings.put("outonly", pref.getBoolean("outonly", Phone.DEFAULT_OUTONLY));
        settings.put("visible_pcpinumber", pref.getBoolean("visible_pcpinumber", false));

        settings.put("contact_forceUseAlriNor", pref.getBoolean("contact_forceUseAlriNor", false));

        settings.put("announce_lastUpdateTime", pref.getLong("announce_lastUpdateTime", 0L));
        settings.put("announce_lastCheckPageTime", pref.getLong("announce_lastCheckPageTime", 0L));

        settings.put("firstAskPermission_PHONE", pref.getBoolean("firstAskPermission_PHONE", true));
        settings.put("firstAskPermission_MIC", pref.getBoolean("firstAskPermission_MIC", true));
        settings.put("firstAskPermission_CONTACT", pref.getBoolean("firstAskPermission_CONTACT", true));
        settings.put("firstAskPermission_STRAGE", pref.getBoolean("firstAskPermission_STRAGE", true));
        settings.put("firstAskPermission_CAMERA", pref.getBoolean("firstAskPermission_CAMERA", true));
        settings.put("firstAskPermission_LOCATION", pref.getBoolean("firstAskPermission_LOCATION", true));
        settings.put("firstAskPermission_BLUETOOTH", pref.getBoolean("firstAskPermission_BLUETOOTH", true));

		return settings;
	}

	/**
	 * Writes back the contact flag, the announce times and the permission flags from the snapshot.
	 * The network flags are not written back; they are only compared against what is now stored.
	 */
	private void restoreCurrentSettings(Map<String, Object> settings) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();

		// A false flag removes the key instead of storing false, so later reads fall back to their
		// default.
		if ((Boolean) settings.get("contact_forceUseAlriNor")) {
			editor.putBoolean("contact_forceUseAlriNor", true);
		} else {
			editor.remove("contact_forceUseAlriNor");
		}
        editor.putLong("announce_lastUpdateTime", (Long) settings.get("announce_lastUpdateTime"));
        editor.putLong("announce_lastCheckPageTime", (Long) settings.get("announce_lastCheckPageTime"));

        editor.putBoolean("firstAskPermission_PHONE", (Boolean) settings.get("firstAskPermission_PHONE"));
        editor.putBoolean("firstAskPermission_MIC", (Boolean) settings.get("firstAskPermission_MIC"));
        editor.putBoolean("firstAskPermission_CONTACT", (Boolean) settings.get("firstAskPermission_CONTACT"));
        editor.putBoolean("firstAskPermission_STRAGE", (Boolean) settings.get("firstAskPermission_STRAGE"));
        editor.putBoolean("firstAskPermission_CAMERA", (Boolean) settings.get("firstAskPermission_CAMERA"));
        editor.putBoolean("firstAskPermission_LOCATION", (Boolean) settings.get("firstAskPermission_LOCATION"));
        editor.putBoolean("firstAskPermission_BLUETOOTH", (Boolean) settings.get("firstAskPermission_BLUETOOTH"));

		// apply() updates the in-memory preferences at once, so setDefaultValues and the reads
		// below already see these edits.
		editor.apply();
		setDefaultValues();
		boolean needSleep = false;
		SharedPreferences pref = getSharedPreferences();
        // Any network or out-only flag that differs from the snapshot triggers updateSleep. For
        // example, wlan false before and true now sets needSleep. Each boxed Boolean is unboxed
        // for the != comparison.
        if (((Boolean) settings.get("wlan")) != pref.getBoolean("wlan", false)
                || ((Boolean) settings.get("wlan2")) != pref.getBoolean("wlan2", false)
                || ((Boolean) settings.get("3g")) != pref.getBoolean("3g", true)
                || ((Boolean) settings.get("3g2")) != pref.getBoolean("3g2", false)
                || ((Boolean) settings.get("outonly")) != pref.getBoolean("outonly", Phone.DEFAULT_OUTONLY)) {
            needSleep = true;
        }
        if (needSleep) {
            updateSleep();
        }
    }

	private void postExecuteAfterImport(boolean result) {
		// A failed import only shows the error toast; none of the checks or refreshes below run.
		if (result) {
			// Each check flag is set to true before its dialog is requested, so the check runs
			// again against the imported settings.
			setCheckDataSaverRestriction(true);
			if (mDialog != null) {
				if (mDialog.isShowing()) {
					mDialog.cancel();
				}
			}
			// A null result means no dialog is needed, and mDialog stays null.
			mDialog = DranoRelApp.checkBackgroundDataRestriction(MotSettings.this);
			if (mDialog != null) {
				mDialog.show();
			}
            Phone.setCheckPolicyToSilenceRingtoneFlg(true);
            AlertDialog dlg = DranoRelApp.checkSilentModePolicy(MotSettings.this, REQUEST_CHECK_POLICY_FOR_SILENT_MODE);
            if (dlg != null) {
                dlg.show();
            }
            Phone.setCheckFullScreenIntentPermissionFlg(true);
            dlg = DranoRelApp.checkFullScreenIntentPermission(MotSettings.this);
            if (dlg != null) {
                dlg.show();
            }
            Phone.setCheckRoleSettingsForBlockPstnCallFlg(true);
            MotSettings.Phone.checkRoleSettingsForBlockPstnCall(MotSettings.this, REQUEST_CALL_SCREENING);
			// Chat data is refreshed for both index 0 and index 1.
			updateChatData(0, MotSettings.this);
			updateChatData(1, MotSettings.this);
            DBUtils.clear();
			setSettingsTitle();
			// The listener is notified last, after the data refresh and the title update.
			if (mListener != null) {
				mListener.onSettingsChanged();
			}
            DranoRelApp.showCustomToast(jp.dranorel.R.string.settings_profile_import_done, Toast.LENGTH_LONG);
		} else {
            DranoRelApp.showCustomToast(jp.dranorel.R.string.settings_profile_import_error, Toast.LENGTH_SHORT);
		}
	}

	private void showDeleteSettingsDialog(final Uri uri) {
		// Used only by the non-SAF branch, which treats the URI path as a local file path.
		final File importFile = new File(uri.getPath());
		// 選択ファイルのファイル名を取得
        String fileName = this.getFileNameFromUri(uri);
        if (TextUtils.isEmpty(fileName)) {
            fileName = importFile.getName();
        }
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(jp.dranorel.R.string.settings_profile_dialog_delete_title)
				.setMessage(getString(jp.dranorel.R.string.settings_profile_dialog_delete_text, fileName))
				.setPositiveButton(
						jp.dranorel.R.string.cmd_ok,
                        new DialogInterface.OnClickListener() {
							@Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean result = false;
                                if (USE_SAF) {
                                    try {
                                        ContentResolver resolver = getContentResolver();
                                        // On the SAF branch, a FileNotFoundException is logged and
                                        // counted as a failed delete.
                                        result = DocumentsContract.deleteDocument(resolver, uri);
                                    } catch (FileNotFoundException ex) {
                                        Log.e("MotSettings", "delete file[" + uri.getPath() + " failed: " + ex);
                                        result = false;
                                    }
                                } else {
                                    // A file that no longer exists counts as a failure and shows
                                    // the error toast.
                                    if (importFile.exists()) {
                                        result = importFile.delete();
                                    } else {
                                        result = false;
                                    }
                                }
                                if (result) {
                                    DranoRelApp.showCustomToast(jp.dranorel.R.string.settings_profile_delete_done,
                                            Toast.LENGTH_SHORT);
                                } else {
                                    DranoRelApp.showCustomToast(jp.dranorel.R.string.settings_profile_delete_error,
                                    		Toast.LENGTH_SHORT);
								}
								
							}
						}).setNegativeButton(jp.dranorel.R.string.cmd_cancel, null);
		// Cancels any dialog still showing before the confirmation replaces it in mDialog.
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.cancel();
			}
		}
		mDialog = builder.create();
		mDialog.show();
	}

    /**
     * Maps the tapped item index to a file name in the list given at construction. The list must
     * be in the same order as the items shown in the dialog.
     */
    private class DeleteProfileListener implements DialogInterface.OnClickListener {

        private String mDeleteFile;
        private List<String> mFileList;

        /**
         * コンストラクタ
         * 
         * @param fileList ファイルリスト
         */
        public DeleteProfileListener(List<String> fileList) {
            mFileList = fileList;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // An index outside the list throws IndexOutOfBoundsException. The chosen name is kept
            // in mDeleteFile as well as used at once.
            mDeleteFile = mFileList.get(which);
            // Resolves the name against DIR_EXPORTED_FILES and passes a file Uri to
            // showDeleteSettingsDialog. Nothing is deleted in this listener itself.
            File deleteFile = new File(DIR_EXPORTED_FILES, mDeleteFile);
            showDeleteSettingsDialog(Uri.fromFile(deleteFile));
        }
    }
	
	private void getProfileListForResult(int requestCode) {
        // Opens the system document picker for any MIME type; the chosen document comes back
        // through onActivityResult under requestCode.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        this.startActivityForResult(intent, requestCode);
	}

	/**
	 * Returns a message for the user instead of a flag. The error text is replaced only after the
	 * copy succeeds, and any exception is logged so the error text is returned.
	 */
	private String exportSettings(final String fileName) {
		File file = null;
		String message = this.getString(jp.dranorel.R.string.settings_profile_export_error);
		try {
            File dir = new File(DIR_EXPORTED_FILES);
			// The return value of mkdirs is not checked; isDirectory covers both a directory that
			// already existed and one that could not be created.
			dir.mkdirs();
			if (dir.isDirectory()) {
				file = new File(dir, fileName);
				if (FileUtils.copyFile(MotSettings.getPreferenceFile(), file)) {
                    message = this.getString(jp.dranorel.R.string.settings_profile_export_done, file.getAbsolutePath());
					String[] scanFile = new String[]{file.getAbsolutePath()};
					String[] mimeType = new String[]{"text/plain"};
					// Asks the media scanner to index the new file so it is visible to other apps;
					// the completion callback does nothing.
					MediaScannerConnection.scanFile(DranoRelApp.getInstance(), scanFile, mimeType, new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
							}
						});
				}
			}
		} catch (Exception e) {
			LogUtils.put("SIP", "export error: " + e);
		}
		return message;
	}
	
	private AlertDialog getImportSettingsDialog() {
		List<String> fileList = getProfileList();
		// Returns null when there are no profiles, so callers must check before showing the
		// dialog.
		if (fileList != null && fileList.size() > 0) {
			return new AlertDialog.Builder(this).setTitle(jp.dranorel.R.string.settings_profile_dialog_import_title)
					.setIcon(android.R.drawable.ic_menu_upload)
					.setItems(fileList.toArray(new String[] {}), new ImportProfileListener(fileList)).create();
		}
		return null;
	}

	private AlertDialog getDeleteSettingsDialog() {
		List<String> fileList = getProfileList();
		// getProfileList never returns null, so checking the size is enough here.
		if (fileList.size() > 0) {
			return new AlertDialog.Builder(this).setTitle(jp.dranorel.R.string.settings_profile_dialog_delete_title)
					.setIcon(android.R.drawable.ic_menu_delete)
					.setItems(fileList.toArray(new String[] {}), new DeleteProfileListener(fileList)).create();
		}
		return null;
	}

	private List<String> getProfileList() {
		// Collects the names of regular files only, newest first. The list is empty when the
		// directory is unset, is not a directory, or cannot be listed.
		List<String> fileList = new ArrayList<String>();
		File dir = null;
        if (DIR_EXPORTED_FILES != null) {
            dir = new File(DIR_EXPORTED_FILES);
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					// 更新日時の新しい順に並べる
					Arrays.sort(files, new Comparator<File>() {
						@Override
						public int compare(File lhs, File rhs) {
							// Sorts in descending order: a file modified at time 200 comes before
							// one modified at 100, and equal times keep no guaranteed order.
							if (lhs.lastModified() < rhs.lastModified()) {
								return 1;
							} else if (lhs.lastModified() > rhs.lastModified()) {
								return -1;
							}
							return 0;
						}
					});
					for (File file : files) {
						if (file.isFile()) {
							fileList.add(file.getName());
						}
					}
				}
			}
		}
			
		return fileList;
	}

	// 着信アカウントが有効な場合、Wi-Fiのスリープポリシーを「スリープしない」にする
	protected static void updateSleep() {
		// Acts only below API 17 and only when the stored value is not already 2; an unset value
		// reads as -1 and so gets written.
		if (Phone.isAccountEnabled(Phone.AccountType.PRIMARY_L)
				|| Phone.isAccountEnabled(Phone.AccountType.SECONDARY_L)) {
			ContentResolver resolver = DranoRelApp.getInstance().getContentResolver();
			if (Settings.System.getInt(resolver, Settings.System.WIFI_SLEEP_POLICY, -1) != Settings.System.WIFI_SLEEP_POLICY_NEVER && Build.VERSION.SDK_INT < 17) {
				Settings.System.putInt(resolver, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
			}
		}
	}

	public void setOnSettingsChangeListener(OnChangeListener listener) {
		// Holds a single listener; a new one replaces the old, and null stops notifications.
		mListener = listener;
	}

	public static int getBootedVersionCode() {
		// Returns 0 when no version code has ever been stored.
		return getSharedPreferences().getInt("boot_version_code", DEFAULT_BOOTED_VERSION_CODE);
	}

	public static void setBootedVersionCode(int versionCode) {
		getSharedPreferences().edit().putInt("boot_version_code", versionCode).apply();
	}

	public static boolean outputDebugLog() {
		return getSharedPreferences().getBoolean("outputDebugLog", DEFAULT_OUTPUT_DEBUGLOG);
	}

	public static void setOutputDebugLog(boolean value) {
		getSharedPreferences().edit().putBoolean("outputDebugLog", value).apply();
	}

	public static int getLogGenerations() {
		int generations = 3;
		try {
			// The count is stored as a string. "5" yields 5, while non-numeric text such as "x"
			// keeps the default of 3.
			generations = Integer.parseInt(getSharedPreferences().getString("debugLogGenerations", "3"));
		} catch (NumberFormatException e) {
			// 数値でない場合は既定値を使う
		}
		return generations;
	}

	public static void setCheckDataSaverRestriction(boolean value) {
		getSharedPreferences().edit().putBoolean("checkDataSaverRestriction", value).apply();
	}

	public static boolean isCheckDataSaverRestriction() {
		// Defaults to true, so the data saver check runs until something turns it off.
		return getSharedPreferences().getBoolean("checkDataSaverRestriction", true);
	}

	/**
	 * Returns null for permission groups not listed below. The NOTIFICATION key is not part of
	 * getCurrentSettings, so restoreCurrentSettings does not carry it across an import.
	 */
	private static String getFirstAskPermissionKey(String permission) {
		String key = null;
		PermissionUtils.PermissionGroup permissionGroup = PermissionUtils.PermissionGroup.fromPermission(permission);
		switch (permissionGroup) {
		case PHONE:
			key = "firstAskPermission_PHONE";
			break;
		case MIC:
			key = "firstAskPermission_MIC";
			break;
		case NOTIFICATION:
			key = "firstAskPermission_NOTIFICATION";
			break;
		case CONTACT:
			key = "firstAskPermission_CONTACT";
			break;
		case STORAGE:
			key = "firstAskPermission_STRAGE";
			break;
		case CAMERA:
			key = "firstAskPermission_CAMERA";
			break;
		case LOCATION:
			key = "firstAskPermission_LOCATION";
			break;
		case BLUETOOTH:
			key = "firstAskPermission_BLUETOOTH";
			break;
		default:
			break;
		}
		return key;
	}

	public static boolean isFirstAskPermission(String permission) {
		boolean result = false;
		String key = getFirstAskPermissionKey(permission);
		if (key != null) {
			SharedPreferences pref = MotSettings.getSharedPreferences();
			// A group with a key counts as asked for the first time until its flag is stored as
			// false; a permission with no key always returns false.
			result = pref.getBoolean(key, true);
		}
		return result;
	}

	public static void setFirstAskPermissionFlg(String permission, boolean value) {
		String key = getFirstAskPermissionKey(permission);
		// Permissions with no mapped key are ignored silently.
		if (key != null) {
			getSharedPreferences().edit().putBoolean(key, value).apply();
		}
	}

    public static boolean usePushMessage() {
        // Push is used only when it is available at all. It is then used if the phone function is
        // available and push is chosen for incoming calls, or if any of the chat, cloud chat or
        // in-company notice functions is enabled.
        if (DranoRelApp.isAvailablePushMessage()) {
            // 音声通話機能が有効な端末では、IP電話の着信にプッシュ通知を使う設定ならプッシュを使う
            if (PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE)) {
                if (MotSettings.Phone.usePushIncomingCall()) {
                    return true;
                }
            }
            if (PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT) ||
                    PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT) ||
                    PackageUtils.isFunctionEnabled(PackageUtils.Function.NOTICE_IN_COMPANY)) {
                return true;
            }
        }
        return false;
    }

    public static String getPushToken() {
        SharedPreferences pref = MotSettings.getSharedPreferences();
        // Returns an empty string until a token has been stored.
        return pref.getString("pushDeviceToken", "");
    }

    public static void setPushToken(String token) {
        getSharedPreferences().edit().putString("pushDeviceToken", token).apply();
    }

    /**
     * Both chat server dialog callbacks are empty, so closing that dialog has no effect on this
     * screen.
     */
    @Override
    public void onChatServerSettingsDone() {
    }

    @Override
    public void onChatServerSettingsCanceled() {
    }

/*
 * Groups the app's stored settings into static accessor classes nested in a preference screen, one
 * per feature area: hotel, hotel login and phone, seminar account, and reservation checking. Every
 * getter reads the shared preferences from getSharedPreferences() with a fixed key and a fallback
 * value. Every setter writes through an editor with apply(), so the in-memory value changes at
 * once and the disk write happens later. Beyond key lookup, the only logic is the Wi-Fi SSID
 * check, the alert delay parsing, and the reservation menu defaults, which a static block fixes
 * once per process from the package type.
 */

    /**
     * Hotel settings: menu visibility, one-touch keys, front desk number, language, and the Wi-Fi
     * SSID watch with its disconnect alert. Customer code, user ID and password are read through
     * MiveRo, not from keys in this class.
     */
    public static class Brariro {

        public static final String PREF_SPEICFIC_WIFI_SSID = "specificSSIDs";

        private static final String PREF_SHOWMENU_NOTICE = "brariro_showMenu_notice";
        private static final String PREF_SHOWMENU_HOTEL_GUIDE = "brariro_showMenu_hotelGuide";
        private static final String PREF_SHOWMENU_STAY_TERMS = "brariro_showMenu_stayTerms";
        private static final String PREF_SHOWMENU_WEBSITE = "brariro_showMenu_website";

        static final String PREF_HOTEL_CODE = "brariro_hotelCode";
        static final String PREF_FRONTCALL_NUM = "brariro_frontcall_number";
        /**
         * Each prefix gets a 1-based slot number appended by the getters below, so slot 1 becomes
         * brariro_onetouchkey_num_1.
         */
        public static final String PREF_ONETOUCH_KEY_NUMBER_PREFIX = "brariro_onetouchkey_num_";
        public static final String PREF_ONETOUCH_KEY_NAME_JA_PREFIX = "brariro_onetouchkey_name_ja_";
        public static final String PREF_ONETOUCH_KEY_NAME_EN_PREFIX = "brariro_onetouchkey_name_en_";

        public static final String PREF_SPECIFIC_WIFI_DISCONN_RINGTONE = "wifiDisconnRingtone";
        public static final String PREF_SPECIFIC_WIFI_DISCONN_ALERT_DELAY = "timeToWifiDisconnectAlert";
        public static final String PREF_NOTIFY_SPECIFIC_WIFI_DISCONN = "notifySpecificWifiDisconn";

        public static final String PREF_LANGUAGE_CODE = "brariro_langCode";

        /**
         * Number of one-touch key slots; the getters take a 0-based index and do not check it
         * against this count.
         */
        public static final int ONETOUCH_KEY_COUNT = 5;
        private static final boolean DEFAULT_SHOWMENU_STAY_TERMS = true;
        private static final boolean DEFAULT_SHOWMENU_HOTEL_GUIDE = true;
        private static final boolean DEFAULT_SHOWMENU_NOTICE = true;
        private static final boolean DEFAULT_SHOWMENU_WEBSITE = false;
        /**
         * Kept as a string and parsed by getWifiDisconnAlertDelay, which also falls back to this
         * value when parsing fails.
         */
        private static final String DEFAULT_SPECIFIC_WIFI_DISCONN_ALERT_DELAY = "0";
        private static final boolean DEFAULT_NOTIFY_SPECIFIC_WIFI_DISCONN = false;
        /**
         * Returned when no SSID set is stored, so an absent setting reads as an empty set and
         * hasConnectionWithSpecificWiFiSSID treats it as no restriction.
         */
        private static final HashSet<String> DEFAULT_SPECIFIC_WIFI_SSID = new HashSet<>();
        private static final String DEFAULT_SPECIFIC_WIFI_DISCONN_RINGTONE = "PROP_ACK";
        private static final String DEFAULT_LANGUAGE_CODE = "ja";

        public static String getClientCode() {
            return MiveRo.getCustomerCode();
        }
        public static String getUserId() { return MiveRo.getUserId();
        }
        public static String getUserPwd() { return MiveRo.getPasswd();
        }
        /**
         * Empty string when unset, so callers cannot tell an unset code from a blank one.
         */
        public static String getHotelCode() {
            return getSharedPreferences().getString(PREF_HOTEL_CODE, "");
        }

        /**
         * Falls back to "ja" when no code has been saved.
         */
        public static String getLanguageCode() {
            return getSharedPreferences().getString(PREF_LANGUAGE_CODE, DEFAULT_LANGUAGE_CODE);
        }

        /**
         * apply() updates the in-memory value at once and writes to disk in the background, so a
         * following getLanguageCode already returns val.
         */
        public static void setLanguageCode(String val) {
            getSharedPreferences().edit()
                    .putString(PREF_LANGUAGE_CODE, val)
                    .apply();
        }

        public static String getFrontCallNum() {
            return getSharedPreferences().getString(PREF_FRONTCALL_NUM, "");
        }

        public enum MenuType {
            NOTICE,
            HOTEL_GUIDE,
            STAY_TERMS,
            WEBSITE,
        }

        /**
         * Looks up the visibility flag for one hotel menu entry, choosing the key and its default
         * in the switch; every entry defaults to shown except WEBSITE.
         */
        public static boolean isShowMenu(MenuType menuType) {

            String key;
            boolean def;
            switch (menuType) {
                case NOTICE:
                    key = PREF_SHOWMENU_NOTICE;
                    def = DEFAULT_SHOWMENU_NOTICE;
                    break;
                case HOTEL_GUIDE:
                    key = PREF_SHOWMENU_HOTEL_GUIDE;
                    def = DEFAULT_SHOWMENU_HOTEL_GUIDE;
                    break;
                case STAY_TERMS:
                    key = PREF_SHOWMENU_STAY_TERMS;
                    def = DEFAULT_SHOWMENU_STAY_TERMS;
                    break;
                case WEBSITE:
                            key = PREF_SHOWMENU_WEBSITE;
                    def = DEFAULT_SHOWMENU_WEBSITE;
                    break;
                // Reached only by a MenuType constant without a case above, which is then reported
                // as hidden; a null menuType throws before any case is tried.
                default:
                    return false;
            }

            // A stored value always wins; def applies only when the key was never written.
            return getSharedPreferences().getBoolean(key, def);
        }

        /**
         * Returns every HotelMenu value in declaration order, without consulting isShowMenu.
         */
        public static HotelMenu[] getDisplayMenuList() {

            return HotelMenu.values();
        }

        /**
         * index is 0-based but the stored keys are 1-based: index 0 reads brariro_onetouchkey_num_1
         * and index 4 reads brariro_onetouchkey_num_5. An index past the count reads a key that is
         * normally unset and yields "".
         */
        public static String getOneTouchKeyNumber(int index) {
            return getSharedPreferences().getString(PREF_ONETOUCH_KEY_NUMBER_PREFIX + (index + 1), "");
        }

        /**
         * Same index-to-suffix rule as getOneTouchKeyNumber.
         */
        public static String getOneTouchKeyName_en(int index) {
            return getSharedPreferences().getString(PREF_ONETOUCH_KEY_NAME_EN_PREFIX + (index + 1), "");
        }

        public static String getOneTouchKeyName_ja(int index) {
            return getSharedPreferences().getString(PREF_ONETOUCH_KEY_NAME_JA_PREFIX + (index + 1), "");
        }

        public static boolean useNotifySpecificWifiDisconnected() {
            return getSharedPreferences().getBoolean(PREF_NOTIFY_SPECIFIC_WIFI_DISCONN, DEFAULT_NOTIFY_SPECIFIC_WIFI_DISCONN);
        }

        /**
         * The returned set comes from SharedPreferences or is the shared default, so callers
         * should build a new set and pass it to setSpecificWiFiSSID rather than edit this one in
         * place.
         */
        public static Set<String> getSpecificWiFiSSID() {
            return getSharedPreferences().getStringSet(PREF_SPEICFIC_WIFI_SSID, DEFAULT_SPECIFIC_WIFI_SSID);
        }

        public static void setSpecificWiFiSSID(Set<String> ssids) {
            getSharedPreferences().edit().putStringSet(PREF_SPEICFIC_WIFI_SSID, ssids).apply();
        }

        /**
         * Decides whether the device is on an allowed Wi-Fi network. No connection or a non-Wi-Fi
         * network gives false. Wi-Fi with no allowed SSIDs configured gives true. Otherwise the
         * current SSID, with surrounding quotes removed, must be in the configured set.
         */
        public static boolean hasConnectionWithSpecificWiFiSSID() {

            // Uses the application instance as context, so no activity is needed.
            Context context = DranoRelApp.getInstance();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            // Mobile data or any other non-Wi-Fi active network falls through to the final false.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                Set<String> specificSSID = getSpecificWiFiSSID();

                // An empty allowed list means no restriction: any connected Wi-Fi passes.
                if (specificSSID == null || specificSSID.isEmpty()) {
                    return true;
                }

                String currentSSID = null;
                if (Build.VERSION.SDK_INT >= 28) {
                    // API 28以上はWifiInfoからSSIDを取得する
                    final WifiInfo wifiInfo = NetworkMonitor.getWiFiInfo();
                    if (wifiInfo != null) {
                        currentSSID = wifiInfo.getSSID();
                    }
                } else {
                    // Below API 28 the SSID is taken from the active network's extra info string.
                    currentSSID = activeNetworkInfo.getExtraInfo();
                }

                // An SSID that cannot be read never matches, so an unknown network counts as not
                // allowed even when the set is non-empty.
                if (currentSSID == null) {
                    return false;
                }

                // SSIDがダブルクォーテーションで囲まれている場合はここで取り外す
                Pattern p = Pattern.compile("\"(.*)?\"");
                // matches() needs the whole string: an SSID reported as "Office" with its quotes
                // becomes Office, while an unquoted name is left as is. Entries in the set must
                // therefore be saved without quotes to match.
                Matcher m = p.matcher(currentSSID);
                if (m.matches()) {
                    currentSSID = m.group(1);
                }

                LogUtils.put("HOTEL", "current Wi-Fi SSID: " + currentSSID);

                // Exact, case-sensitive membership test against the stored set.
                return specificSSID.contains(currentSSID);
            }
            return false;
        }

        /**
         * Returns a ringtone identifier string, PROP_ACK by default; this class does not check it.
         */
        public static String getWifiDisconnRingtone() {
            return getSharedPreferences().getString(PREF_SPECIFIC_WIFI_DISCONN_RINGTONE, DEFAULT_SPECIFIC_WIFI_DISCONN_RINGTONE);
        }

        /**
         * Parses the stored delay string: "30" gives 30, while "", "abc" or a null value makes
         * parseInt throw and yields the default 0.
         */
        public static int getWifiDisconnAlertDelay() {
            String delayStr = getSharedPreferences().getString(PREF_SPECIFIC_WIFI_DISCONN_ALERT_DELAY, DEFAULT_SPECIFIC_WIFI_DISCONN_ALERT_DELAY);
            try {
                return Integer.parseInt(delayStr);
            } catch (Exception ex) {
                return Integer.parseInt(DEFAULT_SPECIFIC_WIFI_DISCONN_ALERT_DELAY);
            }
        }
    }

    /**
     * Plain string accessors for phone server, phone account, tenant, client code and hotel login;
     * each returns "" when unset.
     */
    public static class ObdaFen {

        public static final String PREF_PHONE_SERVER = "server";
        public static final String PREF_PHONE_NUM = "username";
        public static final String PREF_PHONE_PWD = "password";

        public static final String PREF_TENANT_CODE = "tenantCode";
        public static final String PREF_CLIENT_CODE = "hotel_clientCode";

        public static final String PREF_LOGIN_ID = "hotel_loginId";
        public static final String PREF_LOGIN_PWD = "hotel_loginPasswd";
        private static final String PREF_LOGIN_SUCCESS = "hotel_loginSuccess";
        public static final String PREF_RINGTONE = "sipringtone";
        public static final String PREF_RINGTONE_EXT = "sipringtone_ext";
        public static final String PREF_OPTION_PERIOD = "option_period";

        public static String getClientCode() {
            return getSharedPreferences().getString(PREF_CLIENT_CODE, "");
        }

        public static String getLoginId() {
            MiveRo.getStaffCode();
            return getSharedPreferences().getString(PREF_LOGIN_ID, "");
        }
        public static String getLoginPasswd() {
            return getSharedPreferences().getString(PREF_LOGIN_PWD, "");
        }
        /**
         * Records whether the last login succeeded; isLoginSuccess reads false until this has been
         * called with true.
         */
        public static void setLoginSuccess(boolean value) {
            getSharedPreferences().edit().putBoolean(PREF_LOGIN_SUCCESS, value).apply();
        }
        public static boolean isLoginSuccess() {
            return getSharedPreferences().getBoolean(PREF_LOGIN_SUCCESS, false);
        }
        public static String getTenantCode() {
            return getSharedPreferences().getString(PREF_TENANT_CODE, "");
        }

        public static String getPhoneNum() {
            return getSharedPreferences().getString(PREF_PHONE_NUM, "");
        }
        public static String getPhonePasswd() {
            return getSharedPreferences().getString(PREF_PHONE_PWD, "");
        }
        public static String getPhoneServerAddr() {
            return getSharedPreferences().getString(PREF_PHONE_SERVER, "");
        }
    }

    /**
     * Seminar cloud server and account. Unlike the other groups, the server falls back to
     * MiriNorCloudUtils.CLOUD_HOST instead of "".
     */
    public static class MySeminer {

        public static final String PREF_SERVER = "smnar_cloud_url";
        public static final String PREF_CLIENT_CD = "smnar_clientCd";
        public static final String PREF_EMAIL_ADDR = "smnar_email";
        public static final String PREF_PASSWORD = "smnar_pwd";

        private static final String DEFAULT_SERVER = MiriNorCloudUtils.CLOUD_HOST;

        public static String getServer() {
            return getSharedPreferences().getString(PREF_SERVER, DEFAULT_SERVER);
        }
        public static String getClientCd() {
            return getSharedPreferences().getString(PREF_CLIENT_CD, "");
        }
        public static String getAccountId() {
            return getSharedPreferences().getString(PREF_EMAIL_ADDR, "");
        }
        public static String getAccountPwd() {
            return getSharedPreferences().getString(PREF_PASSWORD, "");
        }

        /**
         * True only when client code, account ID and password are all non-null and non-empty; the
         * server address is not checked.
         */
        public static boolean checkAccountConfig() {
            return !TextUtils.isEmpty(getClientCd()) && !TextUtils.isEmpty(getAccountId()) && !TextUtils.isEmpty(getAccountPwd());
        }

        /**
         * Writes all three values through one editor, so a single apply() stores them together and
         * checkAccountConfig never sees only some of them updated.
         */
        public static void setAccount(String cl, String id, String pwd) {
            getSharedPreferences().edit()
                    .putString(PREF_CLIENT_CD, cl)
                    .putString(PREF_EMAIL_ADDR, id)
                    .putString(PREF_PASSWORD, pwd)
                    .apply();
        }
    }

    /**
     * Reservation cloud account, user data, chat connection and per-menu visibility. Menu
     * visibility combines a stored boolean with a default that can depend on the package type.
     */
    public static class MelriNor {

        public static final String PREF_SERVER = "rsvchk_cloud_url";
        public static final String PREF_EMAIL_ADDR = "rsvchk_account_email";
        public static final String PREF_PASSWORD = "rsvchk_account_pwd";

        private static final String PREF_USER_ID = "rsvchk_userId";
        private static final String PREF_USER_WEB_URL = "rsvchk_userWebUrl";

        private static final String PREF_CHAT_SERVER = "rsvchk_chat_serverAddr";
        private static final String PREF_CHAT_CLIENT_CODE = "rsvchk_chat_clientCode";

        private static final String PREF_SHOW_RESERVE_MENU = "showProductReserveMenu";
        private static final String PREF_SHOW_RESERVE_LIST_MENU = "showReserveListMenu";
        private static final String PREF_SHOW_PRODUCT_QR_MENU = "showProductQRMenu";
        private static final String PREF_SHOW_MEMBER_QR_MENU = "showMemberQRMenu";
        private static final String PREF_SHOW_NOTICE_MENU = "showNoticeMenu";
        static final String PREF_SHOW_ATTENDANSE_MENU = "showAttendanceTab";
        private static final String PREF_SHOW_ENTRANCE_UNLOCK_MENU = "showEntranceUnlockTab";
        static final String PREF_SHOW_SETTINGS_MENU = "showSettingsTab";
        static final String PREF_SHOW_MOTEXPENSE_MENU = "showMotExpenseTab";
        private static final String PREF_SHOW_MANUAL_MENU = "showManualTab";
        private static final String PREF_SHOW_INVOICE_MENU = "showInvoiceTab";
        private static final String PREF_SHOW_PINCODE_MENU = "showPINCodeTab";

        public static final String DEFAULT_SERVER = CloudUtils.CLOUD_HOST;
        private static final boolean DEFAULT_SHOW_RESERVE_MENU = true;
        private static final boolean DEFAULT_SHOW_RESERVE_LIST_MENU = true;
        private static final boolean DEFAULT_SHOW_PRODUCT_QR_MENU = true;
        /**
         * The six defaults declared without a value are final and are set exactly once in the
         * static block below.
         */
        private static final boolean DEFAULT_SHOW_MEMBER_QR_MENU;
        private static final boolean DEFAULT_SHOW_NOTICE_MENU = true;
        private static final boolean DEFAULT_SHOW_ATTENDANSE_MENU;
        private static final boolean DEFAULT_SHOW_ENTRANCE_UNLOCK_MENU;
        private static final boolean DEFAULT_SHOW_SETTINGS_MENU = true;
        private static final boolean DEFAULT_SHOW_MOTEXPENSE_MENU;
        private static final boolean DEFAULT_SHOW_MANUAL_MENU = true;
        private static final boolean DEFAULT_SHOW_INVOICE_MENU;
        private static final boolean DEFAULT_SHOW_PINCODE_MENU;

        static {

            // Every package-dependent default starts at true, so a package type with no case below
            // keeps all six menus shown by default.
            boolean showMember = true;
            boolean showAttendance = true;
            boolean showEntranceLock = true;
            boolean showMotExpense = true;
            boolean showBoardLock = true;
            boolean showInvoice = true;

            // Runs once, when MelriNor is first used, so the package type is read only then.
            // Each case sets all six flags, and showBoardLock feeds the PIN code default. For
            // example, the first case hides the invoice and PIN code menus and shows the other
            // four, while the second also hides member QR and entrance unlock. The four cases
            // after those differ only in entrance unlock, which the last of them hides.
            switch (PackageUtils.getPackageType()) {
                case RESERVE_CHECK:
                    showAttendance = true;
                    showMember = true;
                    showEntranceLock = true;
                    showMotExpense = true;
                    showInvoice = false;
                    showBoardLock = false;
                    break;
                case BOOTH_IN:
                    showAttendance = true;
                    showMember = false;
                    showEntranceLock = false;
                    showMotExpense = true;
                    showInvoice = false;
                    showBoardLock = false;
                    break;
                case OEM_LIBPORT:
                    showAttendance = false;
                    showMember = true;
                    showEntranceLock = true;
                    showMotExpense = false;
                    showInvoice = true;
                    showBoardLock = true;
                    break;
                case OEM_KAWATA:
                    showAttendance = false;
                    showMember = true;
                    showEntranceLock = true;
                    showMotExpense = false;
                    showInvoice = true;
                    showBoardLock = true;
                    break;
                case OEM_REBITA:
                    showAttendance = false;
                    showMember = true;
                    showEntranceLock = true;
                    showMotExpense = false;
                    showInvoice = true;
                    showBoardLock = true;
                    break;
                case OEM_TREEBASE:
                    showAttendance = false;
                    showMember = true;
                    showEntranceLock = false;
                    showMotExpense = false;
                    showInvoice = true;
                    showBoardLock = true;
                    break;
            }

            // The finals are assigned only after the switch so each one gets exactly one
            // assignment, as Java requires for static finals.
            DEFAULT_SHOW_MEMBER_QR_MENU = showMember;
            DEFAULT_SHOW_ATTENDANSE_MENU = showAttendance;
            DEFAULT_SHOW_ENTRANCE_UNLOCK_MENU = showEntranceLock;
            DEFAULT_SHOW_MOTEXPENSE_MENU = showMotExpense;
            DEFAULT_SHOW_INVOICE_MENU = showInvoice;
            DEFAULT_SHOW_PINCODE_MENU = showBoardLock;
        }

        /**
         * Falls back to "" when nothing is stored.
         */
        public static String getServer() {
            return getSharedPreferences().getString(PREF_SERVER, "");
        }
        public static String getAccountId() {
            return getSharedPreferences().getString(PREF_EMAIL_ADDR, "");
        }
        public static String getAccountPwd() {
            return getSharedPreferences().getString(PREF_PASSWORD, "");
        }

        /**
         * Needs only account ID and password; the server address is not part of this check.
         */
        public static boolean checkAccountConfig() {
            return !TextUtils.isEmpty(getAccountId()) && !TextUtils.isEmpty(getAccountPwd());
        }

        /**
         * User ID and user web URL read back as "" until their setters have stored a value.
         */
        public static String getUserId() {
            return getSharedPreferences().getString(PREF_USER_ID, "");
        }
        public static void setUserId(String userId) {
            getSharedPreferences().edit().putString(PREF_USER_ID, userId).apply();
        }

        public static String getUserWebUrl() {
            return getSharedPreferences().getString(PREF_USER_WEB_URL, "");
        }
        public static void setUserWebUrl(String url) {
            getSharedPreferences().edit().putString(PREF_USER_WEB_URL, url).apply();
        }


        public static String getChatServerAddr() {
            return getSharedPreferences().getString(PREF_CHAT_SERVER, "");
        }
        public static void setChatServerAddr(String addr) {
            getSharedPreferences().edit().putString(PREF_CHAT_SERVER, addr).apply();
        }

        public static String getChatClientCode() {
            return getSharedPreferences().getString(PREF_CHAT_CLIENT_CODE, "");
        }
        public static void setChatClientCode(String code) {
            getSharedPreferences().edit().putString(PREF_CHAT_CLIENT_CODE, code).apply();
        }

        /**
         * Chat counts as configured only when both server address and client code are non-empty.
         */
        public static boolean checkChatConfig() {
            return !TextUtils.isEmpty(getChatServerAddr()) && !TextUtils.isEmpty(getChatClientCode());
        }



        /**
         * Maps a menu to its visibility key. A menu value without a case returns null, which
         * isMenuVisible treats as having no stored setting. Adding a menu means adding a case here
         * and in getMenuDefVal, and a null menu throws.
         */
        public static String getMenuKey(AppFunctionMenu.MelriNor menu) {

            String key = null;
            switch (menu) {

                case PRODUCT_RESERVE:
                    key = PREF_SHOW_RESERVE_MENU;
                    break;

                case RESERVATION_LIST:
                    key = PREF_SHOW_RESERVE_LIST_MENU;
                    break;

                case SHOW_PRODUCT_QRCODE:
                    key = PREF_SHOW_PRODUCT_QR_MENU;
                    break;

                case SHOW_MEMBER_QRCODE:
                    key = PREF_SHOW_MEMBER_QR_MENU;
                    break;

                case NOTICE:
                    key = PREF_SHOW_NOTICE_MENU;
                    break;

                case ATTENDANSE:
                    key = PREF_SHOW_ATTENDANSE_MENU;
                    break;

                case UNLOCK_ENTRANCE:
                    key = PREF_SHOW_ENTRANCE_UNLOCK_MENU;
                    break;

                case SETTINGS:
                    key = PREF_SHOW_SETTINGS_MENU;
                    break;

                case SERVICE_MOTEXPENSE:
                    key = PREF_SHOW_MOTEXPENSE_MENU;
                    break;

                case MANUAL:
                    key = PREF_SHOW_MANUAL_MENU;
                    break;

                case INVOICE:
                    key = PREF_SHOW_INVOICE_MENU;
                    break;

                case SHOW_PINCODE:
                    key = PREF_SHOW_PINCODE_MENU;
                    break;
            }

            return key;
        }

        /**
         * Maps a menu to its default visibility, and a menu without a case defaults to false. Six
         * entries are fixed at true. The other six come from the package-dependent values set in
         * the static block.
         */
        public static boolean getMenuDefVal(AppFunctionMenu.MelriNor menu) {

            boolean defVal = false;
            switch (menu) {

                case PRODUCT_RESERVE:
                    defVal = DEFAULT_SHOW_RESERVE_MENU;
                    break;

                case RESERVATION_LIST:
                    defVal = DEFAULT_SHOW_RESERVE_LIST_MENU;
                    break;

                case SHOW_PRODUCT_QRCODE:
                    defVal = DEFAULT_SHOW_PRODUCT_QR_MENU;
                    break;

                case SHOW_MEMBER_QRCODE:
                    defVal = DEFAULT_SHOW_MEMBER_QR_MENU;
                    break;

                case NOTICE:
                    defVal = DEFAULT_SHOW_NOTICE_MENU;
                    break;

                case ATTENDANSE:
                    defVal = DEFAULT_SHOW_ATTENDANSE_MENU;
                    break;

                case UNLOCK_ENTRANCE:
                    defVal = DEFAULT_SHOW_ENTRANCE_UNLOCK_MENU;
                    break;

                case SETTINGS:
                    defVal = DEFAULT_SHOW_SETTINGS_MENU;
                    break;

                case SERVICE_MOTEXPENSE:
                    defVal = DEFAULT_SHOW_MOTEXPENSE_MENU;
                    break;

                case MANUAL:
                    defVal = DEFAULT_SHOW_MANUAL_MENU;
                    break;

                case INVOICE:
                    defVal = DEFAULT_SHOW_INVOICE_MENU;
                    break;

                case SHOW_PINCODE:
                    defVal = DEFAULT_SHOW_PINCODE_MENU;
                    break;
            }

            return defVal;
        }

        /**
         * A boolean stored under the menu's key wins; otherwise the default applies. For example,
         * with nothing stored, SHOW_PINCODE is hidden under the first package case because its
         * default is false, but a true saved under showPINCodeTab shows it. When there is no key
         * at all, only the default decides.
         */
        public static boolean isMenuVisible(AppFunctionMenu.MelriNor menu) {

            String key = getMenuKey(menu);
            boolean defVal = getMenuDefVal(menu);
            if (TextUtils.isEmpty(key)) {
                return defVal;
            }

            return getSharedPreferences().getBoolean(key, defVal);
        }
    }

    /**
     * The account type using in making calls.
     */
    public enum MakeCallAccountType {
        /** Primary account. */
        PRIMARY,
        /** Secondary account. */
        SECONDARY,
        /** Ask. (In case both accounts are active) */
        ASK
        ;
        /**
         * The uppercased name is the string stored under "phone_makecall_account", so
         * getMakeCallAccount can turn it back with valueOf.
         */
        public String getValue() {
            return name().toUpperCase();
        }
    }

	public static class PhoneAppli {

		protected static final String PREF_ENABLE = "corpApp_phoneAppli_enable";
		protected static final String PREF_ACCOUNT = "corpApp_phoneAppli_account";
		protected static final String PREF_PASSWORD = "corpApp_phoneAppli_passwd";
		protected static final String PREF_SERVER = "corpApp_phoneAppli_server";
		protected static final String PREF_DEVICE_ID = "corpApp_phoneAppli_deviceId";
		private static final String PREF_API_KEY = "corpApp_phoneAppli_apiKey";

		private static final boolean DEFAULT_ENABLE = false;
		private static final String DEFAULT_ACCOUNT = "";
		private static final String DEFAULT_PASSWORD = "";
		private static final String DEFAULT_SERVER = "";
		private static final String DEFAULT_DEVICE_ID = "";
		private static final String DEFAULT_API_KEY = "";

		public static final boolean isEnabled() {
			return getSharedPreferences().getBoolean(PREF_ENABLE, DEFAULT_ENABLE);
		}

		public static String getAccount() {
			return getSharedPreferences().getString(PREF_ACCOUNT, DEFAULT_ACCOUNT);
		}

		public static String getPassword() {
			return getSharedPreferences().getString(PREF_PASSWORD, DEFAULT_PASSWORD);
		}

		public static void setPassword(String password) {
			getSharedPreferences().edit().putString(PREF_PASSWORD, password).apply();
		}

		public static String getServer() {
			return getSharedPreferences().getString(PREF_SERVER, DEFAULT_SERVER);
		}

		public static String getDeviceId() {
			return getSharedPreferences().getString(PREF_DEVICE_ID, DEFAULT_DEVICE_ID);
		}

		// apiKeyセット
		public static void setApiKey(String apiKey) {
			getSharedPreferences().edit().putString(PREF_API_KEY, apiKey).apply();
		}

		// apiKey取得
		public static String getApiKey() {
			return getSharedPreferences().getString(PREF_API_KEY, DEFAULT_API_KEY);
		}

	}

	public static class SmartLock {
		public  static final String DEFAULT_BLESCAN_TIMEOUT	= "10";

		public static final String PREF_BLESCAN_TIMEOUT = "smartlock_ble_scan_timeout";
		public static int getBLEScanTimeout() {
			String strTimeout = getSharedPreferences().getString(PREF_BLESCAN_TIMEOUT, DEFAULT_BLESCAN_TIMEOUT);
			if(TextUtils.isEmpty(strTimeout)) {
				strTimeout = DEFAULT_BLESCAN_TIMEOUT;
			}
			return Integer.valueOf(strTimeout);
		}
	}

	public static class AnnounceInfo {
		// お知らせの取得間隔
		public static final long INTERVAL_CHECK_ANNOUNCE = 600 * 1000L;

		// アラームタイマーでのお知らせチェック間隔
		public static final int INTERVAL_ALARMTIMER_CHECK_ANNOUNCE = 60 * 60;

		// お知らせをポップアップ表示するかの初期値
		public static final boolean DEFAULT_SHOW_ANNOUNCE_POPUP = true;

		/* ダイアログでのお知らせを表示するかのPreference */
		public static final String PREF_SHOW_ANNOUNCE_POPUP = "announceShowPopup";

		public static final String URL_GET_ANNOUNCEINFO = "https://www.vendor.example/category/news/feed";

		private static final String PREF_LAST_SERVER_UPDATE_TIME = "announce_lastUpdateTime";
		private static final String PREF_LAST_CHECK_ANNOUNCE_PAGE_TIME = "announce_lastCheckPageTime";

		// お知らせHPのURL
		private static final String URL_ANNOUNCE_PAGE = "https://www.vendor.example/info";

		public static boolean isShowPopup() {

			// 設定で許可されていて、かつ新着ダイアログを表示する場合のみtrueとする
			return getSharedPreferences().getBoolean(PREF_SHOW_ANNOUNCE_POPUP, DEFAULT_SHOW_ANNOUNCE_POPUP)
					&& CheckAnnounceManager.isShowNewAnnounceDialog();
		}

		public static long getLastServerUpdateTime() {
			return getSharedPreferences().getLong(PREF_LAST_SERVER_UPDATE_TIME, 0L);
		}

		public static void setLastServerUpdateTime(long time) {
			getSharedPreferences().edit().putLong(PREF_LAST_SERVER_UPDATE_TIME, time).apply();
		}

		// 前回お知らせページを見た時間の取得
		public static long getCheckAnnouncePageTime() {
			return getSharedPreferences().getLong(PREF_LAST_CHECK_ANNOUNCE_PAGE_TIME, 0L);
		}

		// お知らせページを見た時間をセットする
		public static void setCheckAnnouncePageTime(long time) {
			getSharedPreferences().edit().putLong(PREF_LAST_CHECK_ANNOUNCE_PAGE_TIME, time).apply();
		}

		/**
		 * お知らせダイアログに表示するURLの取得
		 *
		 * @return url
		 */
		public static String getAnnouncePageUrl() {

            StringBuilder url = new StringBuilder();
            url.append(URL_ANNOUNCE_PAGE);
            url.append("?lang=").append(Locale.getDefault().getLanguage());

			return url.toString();
		}
	}

	public static class VersionInfo{
		// アプリのバージョン情報画面ののPreference
		public static final String PREF_FIRMUP 				= "autoupdate";
		public static final String PREF_FIRMUP_MANUAL		= "firmup";
		public static final String PREF_VERSION				= "firm_version";
		public static final String PREF_INITIALIZE			= "initialize";

		public static final String PREF_PRIVACY_POLICY = "showPrivacyPolicy";
		public static final String PREF_TERMS_OF_SERVICE = "showTermsOfService";

		public static final String PREF_APP_INFO			= "appinfo";
		public static final String PREF_PHONE_INFO			= "phoneinfo";

		public static final String PREF_MODEL				= "unit_model";

		// アプリファームアップの自動チェックに関する設定
		protected static final String PREF_FIRMUP_CHECK = "auto_firmcheck";

		// ファームアップ有効時のみ初期値有効
		private static final boolean DEFAULT_FIRMUP_CHECK = isFirmupAvailable();

		// ファームアップ有効判定
		public static boolean isFirmupAvailable() {

			boolean result = false;

			if (PackageUtils.isPackageTypeOEM()) {
				if (PackageUtils.getPackageType() == PackageUtils.PackageType.OEM_FAVHOTEL) {
					result = true;
				}
			} else {
				switch (PackageUtils.getPackageType()) {
				default:
					break;
				}
			}


			return result;
		}

		// 自動チェックの有効無効状態取得
		public static boolean isAutoFirmwareCheck() {

			if (!isFirmupAvailable()) {
				// 無効
				return false;
			}

			return getSharedPreferences().getBoolean(PREF_FIRMUP_CHECK, DEFAULT_FIRMUP_CHECK);
		}

		// 自動チェックの有効無効設定
		public static void setAutoFirmwareCheck(boolean isEnabled) {
			getSharedPreferences().edit().putBoolean(PREF_FIRMUP_CHECK, isEnabled).apply();
		}
	}

	/**
	 * 社内通達機能
	 */
	public static class NoticeInCompany {
		protected static final String PREF_SERVER = "noticeInCompany_server";
		protected static final String PREF_USER_ID = "noticeInCompany_userId";
		protected static final String PREF_PASSWD = "noticeInCompany_passwd";
		// 未読数
		private static final String PREF_UNREAD_CNT = "noticeInCompany_unreadCnt";

		private static final String DEFAULT_SERVER = "";
		private static final String DEFAULT_USER_ID = "";
		private static final String DEFAULT_PASSWD = "";

		// ServerURL
		public static String getServer() {
			StringBuilder url = new StringBuilder();
			String serverUrl = getSharedPreferences().getString(PREF_SERVER, DEFAULT_SERVER);
			if (!TextUtils.isEmpty(serverUrl)) {
				if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
					url.append("https://");
				}
				url.append(serverUrl);
			}
			return url.toString();
		}

		// UserIdの取得
		public static String getUserId() {
			return getSharedPreferences().getString(PREF_USER_ID, DEFAULT_USER_ID);
		}

		// パスワード取得
		public static String getPassword() {
			return getSharedPreferences().getString(PREF_PASSWD, DEFAULT_PASSWD);
		}

		public static int getUnreadCnt () {
			return getSharedPreferences().getInt(PREF_UNREAD_CNT, 0);
		}

		public static void setUnreadCnt(int unreadCount) {
			getSharedPreferences().edit().putInt(PREF_UNREAD_CNT, unreadCount).apply();
		}

		/**
		 * 社内通達の設定が完了しているかチェックする
		 * @return Config true : 設定済 false : 未設定
		 */
		public static boolean checkConfig() {
			String server = getServer();
			String userId = getUserId();
			String password = getPassword();

			return !TextUtils.isEmpty(server) &&
					!TextUtils.isEmpty(userId) &&
					!TextUtils.isEmpty(password);
		}
	}

	/**
	 * Bcp
	 */
	public static class Bcp {
		protected static final String PREF_URL = "bcp_url";
		protected static final String PREF_EMAIL = "bcp_emailAddr";
		protected static final String PREF_PASSWD = "bcp_passwd";

		private static final String DEFAULT_URL = "https://bcp.vendor.example/cloud/api/client/ClientUserBarcode.aspx";
		// ServerURL
		public static String getUrl() {
			StringBuilder url = new StringBuilder();
			String serverUrl = getSharedPreferences().getString(PREF_URL, DEFAULT_URL);
			if (!TextUtils.isEmpty(serverUrl)) {
				if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
					url.append("https://");
				}
				url.append(serverUrl);
			}
			return url.toString();
		}

		// メールアドレス取得
		protected static String getMailAddr() {
			return getSharedPreferences().getString(PREF_EMAIL, "");
		}

		// パスワード取得
		protected static String getPasswd() {
			return getSharedPreferences().getString(PREF_PASSWD, "");
		}

		public static String getLoginUrl() {
			StringBuilder url = new StringBuilder();

			String mailAddr = getMailAddr();
			String passwd = getPasswd();

			if(!TextUtils.isEmpty(mailAddr)
					&& !TextUtils.isEmpty(passwd)){

				url.append(getUrl());

				// ？以降の値
				String value = mailAddr + ":" + passwd;

				// ハッシュ値をだす
				url.append("?p=").append(HashEncodeUtils.sha256Hex(value));
			}
			return url.toString();
		}
	}

	/**
	 * MotExpense
	 */
	public static class MotExpense {
		protected static final String PREF_URL = "motexpense_url";
		protected static final String PREF_ID = "motexpense_id";
		protected static final String PREF_CUSTOMER_CODE = "motexpense_cid";
		protected static final String PREF_PASSWD = "motexpense_passwd";

		private static final String DEFAULT_URL = "https://expense.vendor.example/spn/expense/";
		// ServerURL
		public static String getUrl() {
			StringBuilder url = new StringBuilder();
			String serverUrl = getSharedPreferences().getString(PREF_URL, DEFAULT_URL);
			if (!TextUtils.isEmpty(serverUrl)) {
				if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
					url.append("https://");
				}
				url.append(serverUrl);
			}
			return url.toString();
		}

		// 企業CDを取得
		protected static String getCustomerCode() {
			return getSharedPreferences().getString(PREF_CUSTOMER_CODE, "");
		}

		// IDを取得
		protected static String getUserId() {
			return getSharedPreferences().getString(PREF_ID, "");
		}

		// パスワード取得
		protected static String getPasswd() {
			return getSharedPreferences().getString(PREF_PASSWD, "");
		}

		public static String getLoginUrl() {
			StringBuilder url = new StringBuilder();
			url.append(getUrl());

			String cCode = getCustomerCode(); // 企業コード
			String uID = getUserId();	// ログインID
			String pWord = getPasswd(); // パスワード

			url.append("?").append("ccd").append("=").append(cCode)
					.append("&").append("uid").append("=").append(uID)
					.append("&").append("pw").append("=").append(Uri.encode(pWord))
			;
			return url.toString();

		}
	}

	public static class QRCode{
		public enum Type {ATTENDANCE, MANUAL}

		static final String PREF_TARGET_STRING = "qrcode_targetStr";
		static final String PREF_TYPE = "qrcode_type";

		private static final Type DEFAULT_TYPE = Type.ATTENDANCE;

		public static Type getType() {
			Type result = DEFAULT_TYPE;
			try {
				Type[] qrType = Type.values();

				String strServer = getSharedPreferences().getString(
						PREF_TYPE, String.valueOf(DEFAULT_TYPE.ordinal()));
				int value = Integer.parseInt(strServer);
				if (value >= 0  && value < qrType.length ) {
					result = qrType[value];
				}
			} catch (Exception e) {
			}
			return result;
		}

		public static void setType(Type type) {
			getSharedPreferences().edit().putString(PREF_TYPE, String.valueOf(type.ordinal())).apply();
		}

		public static String getTargetString() {
			return getSharedPreferences().getString(PREF_TARGET_STRING, "");
		}

		public static void setTargetString(String targetURI) {
			getSharedPreferences().edit().putString(PREF_TARGET_STRING, targetURI).apply();
		}
	}

	/**
	 * エントランス開錠機能
	 */
	public static class EntranceUnlock{

    	/* 最大登録件数 */
        public static final int MAX_DOOR_COUNT = 5;

		protected static final String PREF_UNLOCK_CALL_PREFIX 			= "entranceUnlock_call_prefix";
		protected static final String PREF_MAKECALL_ACCOUNT 			= "entranceUnlock_makecall_account";
		protected static final String PREF_ABSENCE_ACTION 				= "entranceUnlock_absence_action";
		private static final String PREF_SAVE_CALL_LOG					= "entranceUnlock_save_call_log";
		protected static final String PREF_ABSENCE_ACTION_ON			= "entranceUnlock_absence_action_on";
		protected static final String PREF_ENTRANCE_NAME_PREFIX 		= "entranceUnlock_door_name_";
		protected static final String PREF_ENTRANCE_EXTNUM_PREFIX 		= "entranceUnlock_door_extnum_";

		private static final String FMT_CALLNUM_ANSWERPHONE_ON 			= "*21*91%s***%s"; // 留守電あり
		private static final String FMT_CALLNUM_ANSWERPHONE_OFF 		= "*21***%s"; 	   // 留守電なし

		protected static final MakeCallAccountType DEFAULT_MAKECALL_ACCOUNT 	= MakeCallAccountType.PRIMARY;
		private static final String DEFAULT_UNLOCK_CALL_PREFIX 			= "*11";
		protected static final AbsenceAction DEFAULT_ABSENCE_ACTION 			= AbsenceAction.IGNORE;
		private static final boolean DEFAULT_SAVE_CALL_LOG 				= false;
		private static final boolean DEFAULT_ABSENCE_ACTION_ON 			= false;

		public enum AbsenceAction {
			IGNORE,
			ANSWERPHONE;

			private static String[] ABSENCEACTION_NAMES = DranoRelApp.getInstance()
					.getResources().getStringArray(jp.dranorel.R.array.settings_entranceUnlockAbsenceAction_names);

			public String getDisplayName() {
				if (ordinal() < ABSENCEACTION_NAMES.length) {
					return ABSENCEACTION_NAMES[ordinal()];
				} else {
					return "";
				}
			}
		}

		public static boolean isEnable() {
		    return (PackageUtils.isFunctionEnabled(PackageUtils.Function.ENTRANCE_UNLOCK)
                    && !TextUtils.isEmpty(getPrefix()));
		}

		public static String getAnswerPhoneNumber(String num, boolean useAnswerPhone) {
			String result = useAnswerPhone ? FMT_CALLNUM_ANSWERPHONE_ON : FMT_CALLNUM_ANSWERPHONE_OFF;
			return String.format(result, num, num);
		}

		public static String getPrefix() {
            return getSharedPreferences().getString(PREF_UNLOCK_CALL_PREFIX, DEFAULT_UNLOCK_CALL_PREFIX);
		}

		public static MakeCallAccountType getMakeCallAccount() {
			return MakeCallAccountType.valueOf(getSharedPreferences().getString(
					PREF_MAKECALL_ACCOUNT,	DEFAULT_MAKECALL_ACCOUNT.getValue()));
		}


		public static void execFromUnlockUa(final Context context, final jp.dranorel.asynctask.ResultListener<UserAgent> listener) {

			final SipdroidEngine engine = Receiver.engine();

			if (engine == null) {
				return; // engine 未取得
			}

			MakeCallAccountType makeCallType = getMakeCallAccount();
			switch(makeCallType){
			case ASK: {
				final UserAgent primaryUa 	= engine.getActivePrimaryUa();
				final UserAgent secondaryUa = engine.getActiveSecondaryUa();

				// ダイアログでアカウント選択後にlistener呼び出し
				StringBuilder sb = new StringBuilder();
				sb.append(context.getString(jp.dranorel.R.string.settings_call1st_account));
				if (primaryUa != null && primaryUa.getUaProfile() != null) {
					sb.append("(").append(primaryUa.getUaProfile().username).append(")");
				}
				final String account1str = sb.toString();

				sb.setLength(0);
				sb.append(context.getString(jp.dranorel.R.string.settings_call2nd_account));
				if (secondaryUa != null && secondaryUa.getUaProfile() != null) {
					sb.append("(").append(secondaryUa.getUaProfile().username).append(")");
				}
				final String account2str = sb.toString();

				new AlertDialog.Builder(context)
						.setTitle(jp.dranorel.R.string.dialog_ttl_select_account)
						.setItems(new CharSequence[] {account1str, account2str}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UserAgent ua = null;
								switch (which) {
									case 0:
										ua = primaryUa;
										break;
									case 1:
										ua = secondaryUa;
										break;
								}
								listener.onResultsSucceded(ua);
							}
						})
						.create().show();
				break;
			}
			case PRIMARY:
				listener.onResultsSucceded(engine.getActivePrimaryUa());
				break;
			case SECONDARY:
				listener.onResultsSucceded(engine.getActiveSecondaryUa());
				break;
			}
		}

		/**
		 * 応答なし時のアクション設定
		 * ※ 設定値が不正なときは初期値(無視)
		 *
		 * @return AbsenceAction
		 */
		public static AbsenceAction getAbsenceAction() {
			String actionName = getSharedPreferences().getString(PREF_ABSENCE_ACTION, DEFAULT_ABSENCE_ACTION.name());
			try{
				return AbsenceAction.valueOf(actionName);
			}catch (Exception e) {
				return DEFAULT_ABSENCE_ACTION;
			}
		}

		public static boolean isAbsenceActionOn() {
			return getSharedPreferences().getBoolean(PREF_ABSENCE_ACTION_ON, DEFAULT_ABSENCE_ACTION_ON);
		}

		public static void setAbsenceActionOn(boolean on) {
			getSharedPreferences().edit().putBoolean(PREF_ABSENCE_ACTION_ON, on).apply();
		}

		/**
		 * 開錠番号通話の履歴を保存するか
		 * @return true is save.
		 */
		public static boolean isSaveCallLog() {
			return getSharedPreferences().getBoolean(PREF_SAVE_CALL_LOG, DEFAULT_SAVE_CALL_LOG);
		}

		/**
		 * ドア情報の取得
		 *
		 * @param index 登録対象No
		 * @return      ドア情報
		 */
		public static EntranceData getEntranceData(final int index) {
			final Context ctx = DranoRelApp.getInstance();
			final SharedPreferences pref = getSharedPreferences();
			final String BLANK = "";
			final String DEF_NAME = ctx.getString(jp.dranorel.R.string.entranceUnlockDoorName, index);

			String name, extNum;

			name   = pref.getString(PREF_ENTRANCE_NAME_PREFIX + index,   DEF_NAME);
			extNum = pref.getString(PREF_ENTRANCE_EXTNUM_PREFIX + index, BLANK);

			return new EntranceData(name, extNum);
		}

		/**
		 * ドア情報の取得
		 *
		 * @param extNum 内線番号
		 * @return 　　　ドア情報
		 */
		public static EntranceData getEntranceData(String extNum) {
			if (TextUtils.isEmpty(extNum)) {
				return null;
			}
			EntranceData data;
			for (int i = 1; i <= MAX_DOOR_COUNT; i++) {
				data = getEntranceData(i);
				if (data == null) {
					continue;
				}
				if (extNum.equals(data.getExtNum())) {
					return data;
				}
			}
			return null;
		}

        /**
         * 設定にある開錠番号か判定
         *
         * @param number 発信番号
         * @return true is 設定値と一致する
         */
        public static boolean isEntranceUnlockCall(String number) {
            //機能が無効のとき
            if(!isEnable()) {
                return false;
            }

            //番号が空のとき
            if(TextUtils.isEmpty(number)){
                return false;
            }

            //prefixと一致しない
            if (!number.startsWith(getPrefix())) {
                return false;
            }

            //内線番号で一致しない(エントランス開錠の登録内線番号に入ってないとき)
            EntranceData entranceData = getEntranceData(number.substring(getPrefix().length()));

            if (entranceData == null || TextUtils.isEmpty(entranceData.getExtNum())) {
                return false;
            }

            return true;
        }
    }

/*
 * Exposes the app's saved settings as static getters and setters grouped by feature: fax SMTP
 * delivery, attendance (notices, auto punch-in, company work-time settings) and the cloud account.
 * Every accessor reads or writes the preferences store returned by getSharedPreferences(), and
 * supplies a constant default when a key is absent, so callers always get a usable value. Writes
 * go through SharedPreferences.Editor.apply(), which updates the in-memory store at once and saves
 * to disk in the background. Some values are stored as text and parsed on read, falling back to a
 * default on bad input. The attendance notice and auto punch-in checks combine several of these
 * reads.
 */
    /**
     * Settings for sending faxes over SMTP, plus the secondary PBX flag; all values are read-only
     * here and have defaults when unset.
     */
    public static class Fax {
        protected static final String PREF_SMTP_SERVER = "fax_smtpServer";
        protected static final String PREF_SMTP_PORT = "fax_smtpServerPort";
        protected static final String PREF_SMTP_USERID = "fax_smtpUserId";
        private static final String PREF_SMTP_PASSWD = "fax_smtpPassword";

        private static final String PREF_USE_2ND_PBX = "fax_useSecondaryPbx";

        private static final String DEFAULT_SMTP_SERVER = "smtp.fax-service.example";
        /**
         * Serves both as the default handed to the store and as the fallback when the stored port
         * text cannot be parsed.
         */
        private static final int DEFAULT_SMTP_PORT = 587;
        private static final String DEFAULT_SMTP_USERID = "";
        private static final String DEFAULT_SMTP_PASSWD = "";
        private static final boolean DEFAULT_USE_2ND_PBX = false;

        public static String getSmtpServer() {
            return getSharedPreferences().getString(PREF_SMTP_SERVER,
                    DEFAULT_SMTP_SERVER);
        }

        /**
         * The port is stored as a string, so it is parsed on every read; "2525" gives 2525, while
         * "abc" or an empty string throws, and the catch falls through to return 587.
         */
        public static int getSmtpPort() {
            String port = getSharedPreferences().getString(PREF_SMTP_PORT,
                    String.valueOf(DEFAULT_SMTP_PORT));

            try {
                return Integer.valueOf(port);
            } catch (Exception e) {
            }

            return DEFAULT_SMTP_PORT;
        }

        public static String getSmtpUserId() {
            return getSharedPreferences().getString(PREF_SMTP_USERID,
                    DEFAULT_SMTP_USERID);
        }

        public static String getSmtpPasswd() {
            return getSharedPreferences().getString(PREF_SMTP_PASSWD,
                    DEFAULT_SMTP_PASSWD);
        }

        public static boolean isUse2ndPbx() {
            return getSharedPreferences().getBoolean(PREF_USE_2ND_PBX,
                    DEFAULT_USE_2ND_PBX);
        }
    }

    /**
     * Attendance settings: personal notice options, the auto punch-in mode, user flags and company
     * work-time settings that are saved and loaded together as one AttendanceSettings.
     */
    public static class Attendance {
        private static final String DEFAULT_TIMEZONE = "";
        private static final String DEFAULT_TIMEZONE_CODE = "";
        private static final String DEFAULT_SUMMER_TIMEZONE_CODE = "";

        /**
         * Prefix shared by the keys built below; the full literal keys further down also begin
         * with "attendance_", so every attendance key sits in one name space.
         */
        private static final String PREFIX = "attendance_";
        private static final String PREF_CURRENT_STATUS = PREFIX
                + "current_status";
        private static final int DEFAULT_ATTENDANCE_CURRENT_STATUS = -1;

        private static final String PREF_BASE_DAYTIME = PREFIX
                + "TightenDayTime";
        private static final String DEFAULT_BASE_DAYTIME = "";

        static final String PREF_SEND_LOCATION = PREFIX + "send_location";
        private static final boolean DEFAULT_SEND_LOCATION = true;
        public static final String PREF_NOTIFICATION = PREFIX + "notification";

        /**
         * Mode is stored as the text of an AutoPunchinMode ordinal, so "0" means NONE and the
         * feature is off until a mode is chosen.
         */
        public static final String DEFAULT_NOTIFICATION = "0";

        /**
         * Stored values are ordinals, so the order of these constants must not change or saved
         * settings would map to different modes.
         */
        public enum AutoPunchinMode {
            NONE, NOTIFY_IN_OFFICE, AUTO_PUNCHIN;

            /**
             * Out-of-range ordinals map to NONE instead of throwing; for example 5 or -1 both give
             * NONE, while 1 gives NOTIFY_IN_OFFICE.
             */
            public static AutoPunchinMode fromOrdinal(int mode) {
                AutoPunchinMode[] modes = AutoPunchinMode.values();
                if (mode < 0 || mode >= modes.length) {
                    return NONE;
                }
                return modes[mode];
            }
        }

        /**
         * True when the punch-in notice is on; otherwise true only when auto punch-in is enabled
         * with mode NOTIFY_IN_OFFICE, so AUTO_PUNCHIN alone does not turn notifications on.
         */
        public static boolean useNotification() {
            boolean use = usePunchinNotice();
            if (use) {
                return true;
            }

            // 自動打刻の場合のみ有効
            if (enableAutoPunchin()
                    && getAutoPunchinMode() == AutoPunchinMode.NOTIFY_IN_OFFICE) {
                return true;
            }

            return false;
        }

        /**
         * Auto punch-in needs both the attendance function to be enabled for the package and a
         * mode other than NONE; the function check comes first, so a stored mode has no effect
         * while attendance is off.
         */
        public static boolean enableAutoPunchin() {
            // 勤怠の機能がOFFならオフ
            if (!PackageUtils
                    .isFunctionEnabled(PackageUtils.Function.ATTENDANCE)) {
                return false;
            }
            AutoPunchinMode mode = getAutoPunchinMode();
            if (mode == AutoPunchinMode.NONE) {
                return false;
            }
            return true;
        }

        /**
         * Parses the stored ordinal text; "2" gives AUTO_PUNCHIN, and text that is not a number,
         * such as "x", gives NONE through the catch.
         */
        public static AutoPunchinMode getAutoPunchinMode() {
            SharedPreferences prefs = getSharedPreferences();

            try {
                String modeString = prefs.getString(PREF_NOTIFICATION,
                        DEFAULT_NOTIFICATION);
                return AutoPunchinMode.fromOrdinal(Integer.valueOf(modeString));
            } catch (NumberFormatException e) {
                return AutoPunchinMode.NONE;
            }
        }

        /**
         * Location sending is on until it is explicitly stored as false.
         */
        public static final boolean isSendLocation() {
            SharedPreferences pref = getSharedPreferences();

            return pref.getBoolean(PREF_SEND_LOCATION, true);
        }

        public static void setSendLocation(boolean value) {
            getSharedPreferences().edit()
                    .putBoolean(PREF_SEND_LOCATION, value).apply();
        }

        /**
         * 出社通知設定
         */
        public static final String PREF_PUNCHIN_NOTICE = "attendance_punchInNotice";
        /**
         * The punch-in notice is off until the user enables it.
         */
        public static final boolean DEFAULT_PUNCHIN_NOTICE = false;

        public static boolean usePunchinNotice() {
            SharedPreferences pref = getSharedPreferences();
            return pref.getBoolean(PREF_PUNCHIN_NOTICE, DEFAULT_PUNCHIN_NOTICE);
        }

        /**
         * 出社通知 通知時間
         */
        public static final String PREF_PUNCHIN_NOTICE_TIME = "attendance_punchInNoticeTime";
        public static final String DEFAULT_PUNCHIN_NOTICE_TIME = "09:00";

        /**
         * Returns the seconds from now until the next occurrence of the stored "HH:mm" notice
         * time, or 0 when the text does not split into two parts or a part is not a number.
         */
        public static long getPunchinNoticeInterval() {
            SharedPreferences pref = getSharedPreferences();
            String value = pref.getString(PREF_PUNCHIN_NOTICE_TIME,
                    DEFAULT_PUNCHIN_NOTICE_TIME);

            String[] tokens = value.split(":");
            if (tokens.length != 2) {
                return 0;
            }

            int interval;
            try {
                // Starts from the current time so the date is today, then replaces only the clock
                // fields with the stored time.
                Calendar punchinNoticeTime = Calendar.getInstance();
                long now_millis = punchinNoticeTime.getTimeInMillis();

                punchinNoticeTime
                        .set(Calendar.HOUR_OF_DAY, Integer.valueOf(tokens[0]));
                punchinNoticeTime.set(Calendar.MINUTE,
                        Integer.valueOf(tokens[1]));
                punchinNoticeTime.set(Calendar.SECOND, 0);
                punchinNoticeTime.set(Calendar.MILLISECOND, 0);

                long millis = punchinNoticeTime.getTimeInMillis()
                        - now_millis;
                // Difference between today's notice time and now, in seconds; negative or zero
                // when that time has already passed today.
                interval = (int) millis / 1000;
                // 過ぎている場合は、翌日の同時刻にする
                if (interval <= 0) {
                    // For example, at 10:30 with "09:00" stored, the difference is -5400 seconds,
                    // giving 86400 - 5400 = 81000 seconds, which is 09:00 tomorrow.
                    interval = 86400 + interval; // 86400 = 24 * 60 * 60
                }
            } catch (NumberFormatException e) {
                return 0;
            }

            return interval;
        }

        public static final String PREF_PUNCHIN_NOTICE_DOW = "attendance_punchInNoticeDoW";
        public static final boolean DEFAULT_PUNCHIN_NOTICE_DOW = false;

        /**
         * @return 指定された日の曜日に対する出社通知の曜日設定
         */
        public static boolean isPunchinNoticeDow(Calendar time) {
            // Each weekday has its own key made from the Calendar DAY_OF_WEEK number, Sunday being
            // 1; a Monday reads "attendance_punchInNoticeDoW_2", and an unset day counts as off.
            SharedPreferences pref = getSharedPreferences();
            String key = PREF_PUNCHIN_NOTICE_DOW + "_"
                    + time.get(Calendar.DAY_OF_WEEK);
            return pref.getBoolean(key, DEFAULT_PUNCHIN_NOTICE_DOW);
        }

        /**
         * 出社通知 ロック解除
         */
        private static final String PREF_PUNCHIN_NOTICE_UNLOCKING = "attendance_punchInNoticeUnlocking";
        private static final boolean DEFAULT_PUNCHIN_NOTICE_UNLOCKING = false;

        /**
         * The unlocking option for the punch-in notice is off unless stored as true.
         */
        public static boolean isPunchinNoticeUnlocking() {
            SharedPreferences pref = getSharedPreferences();
            return pref.getBoolean(PREF_PUNCHIN_NOTICE_UNLOCKING,
                    DEFAULT_PUNCHIN_NOTICE_UNLOCKING);
        }

        /**
         * 退社通知 ロック解除
         */
        private static final String PREF_PUNCHOUT_NOTICE_UNLOCKING = "attendance_punchOutNoticeUnlocking";
        private static final boolean DEFAULT_PUNCHOUT_NOTICE_UNLOCKING = false;

        /**
         * The punch-out counterpart, kept under its own key and also off by default.
         */
        public static boolean isPunchoutNoticeUnlocking() {
            SharedPreferences pref = getSharedPreferences();
            return pref.getBoolean(PREF_PUNCHOUT_NOTICE_UNLOCKING,
                    DEFAULT_PUNCHOUT_NOTICE_UNLOCKING);
        }

        /**
         * 勤怠連携 ユーザ設定
         */
        private static final String PREF_NEED_BODY_TEMP = PREFIX
                + "InputBodyTemp";
        private static final boolean DEFAULT_NEED_BODY_TEMP = false;

        /**
         * The body temperature flag is also written by setAttendanceSettings, so a later company
         * settings save overwrites what setNeedBodyTemperature stored.
         */
        public static boolean isNeedBodyTemperature() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean(PREF_NEED_BODY_TEMP, DEFAULT_NEED_BODY_TEMP);
        }

        public static void setNeedBodyTemperature(boolean isNeed) {
            getSharedPreferences().edit().putBoolean(PREF_NEED_BODY_TEMP, isNeed).apply();
        }

        private static final String PREF_USE_APPLY_DAYOFF = PREFIX
                + "UseApplyDayOff";
        private static final boolean DEFAULT_USE_APPLY_DAYOFF = false;

        /**
         * The day-off application flag is not part of setAttendanceSettings and is only written
         * through setApplyDayOff, but clearSettings does remove it.
         */
        public static boolean useApplyDayOff() {
            SharedPreferences pref = getSharedPreferences();
            return pref.getBoolean(PREF_USE_APPLY_DAYOFF, DEFAULT_USE_APPLY_DAYOFF);
        }

        public static void setApplyDayOff(boolean flag) {
            getSharedPreferences().edit().putBoolean(PREF_USE_APPLY_DAYOFF, flag).apply();
        }

        /**
         * 申請フラグ
         */
        private static final String PREF_IS_EDITABLE = PREFIX
                + "AttendanceEditable";
        /**
         * Users count as editable until the flag is stored as false.
         */
        private static final boolean DEFAULT_IS_EDITABLE = true;

        public static boolean isEditableUser() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean(PREF_IS_EDITABLE, DEFAULT_IS_EDITABLE);
        }

        public static void setEditableUserFlg(boolean enabled) {
            getSharedPreferences().edit().putBoolean(PREF_IS_EDITABLE, enabled).apply();
        }

        /**
         * 勤怠連携 会社設定
         */
        private static final String PREF_CLOSING_DATE = PREFIX + "ClosingDate";
        /**
         * A closing date of 0 is returned when company settings were never saved or were cleared.
         */
        private static final int DEFAULT_CLOSING_DATE = 0;
        private static final String PREF_START_TIME = PREFIX + "StartTime";
        private static final String DEFAULT_START_TIME = "";
        private static final String PREF_AM_END_TIME = PREFIX + "AMEndTime";
        private static final String DEFAULT_AM_END_TIME = "";
        private static final String PREF_PM_START_TIME = PREFIX + "PMStartTime";
        private static final String DEFAULT_PM_START_TIME = "";
        private static final String PREF_END_TIME = PREFIX + "EndTime";
        private static final String DEFAULT_END_TIME = "";
        private static final String PREF_NEED_CHANGE_REASON = PREFIX
                + "ReasonForChangeRequiredFlg";
        /**
         * A change reason is required by default when no company settings are stored.
         */
        private static final boolean DEFAULT_NEED_CHANGE_REASON = true;
        private static final String PREF_TIMEZONE = PREFIX + "TimeZone";
        private static final String PREF_TIMEZONE_CODE = PREFIX
                + "TimeZoneAbbreviation";
        private static final String PREF_SUMMER_TIMEZONE_CODE = PREFIX
                + "DaylightSavingTime";
        private static final String PREF_REST_TIME_FLG = PREFIX + "RestTimeFlg";
        private static final int DEFAULT_REST_TIME_FLG = 0;

        /**
         * Removes the stored company settings plus the body temperature and day-off flags, so
         * later reads fall back to the defaults above; the notice, location, auto punch-in and
         * editable-user keys are kept.
         */
        public static void clearSettings() {
            getSharedPreferences().edit()
                    .remove(PREF_CLOSING_DATE)
                    .remove(PREF_BASE_DAYTIME)
                    .remove(PREF_START_TIME)
                    .remove(PREF_AM_END_TIME)
                    .remove(PREF_PM_START_TIME)
                    .remove(PREF_END_TIME)
                    .remove(PREF_NEED_CHANGE_REASON)
                    .remove(PREF_TIMEZONE)
                    .remove(PREF_TIMEZONE_CODE)
                    .remove(PREF_SUMMER_TIMEZONE_CODE)
                    .remove(PREF_REST_TIME_FLG)
                    .remove(PREF_NEED_BODY_TEMP)
                    .remove(PREF_USE_APPLY_DAYOFF)
                    .apply();
        }

        /**
         * Writes every company field in one editor and one apply(), so other readers never see a
         * mix of old and new values; the day-off flag is not written here.
         */
        public static void setAttendanceSettings(jp.renvenor.data.AttendanceSettings setting) {
            getSharedPreferences().edit()
                    .putInt(PREF_CLOSING_DATE, setting.getClosingDate())
                    .putString(PREF_BASE_DAYTIME, setting.getBaseDayTime())
                    .putString(PREF_START_TIME, setting.getStartTime())
                    .putString(PREF_AM_END_TIME, setting.getAMEndTime())
                    .putString(PREF_PM_START_TIME, setting.getPMStartTime())
                    .putString(PREF_END_TIME, setting.getEndTime())
                    .putBoolean(PREF_NEED_CHANGE_REASON,
                            setting.isNeedChangeReason())
                    .putString(PREF_TIMEZONE, setting.getTimeZoneString())
                    .putString(PREF_TIMEZONE_CODE, setting.getTimeZoneCode())
                    .putString(PREF_SUMMER_TIMEZONE_CODE,
                            setting.getSummerTimeZoneCode())
                    .putInt(PREF_REST_TIME_FLG, setting.getRestTimeFlg())
                    .putBoolean(PREF_NEED_BODY_TEMP,
                            setting.isNeedBodyTemperature())
                    .apply();

        }

        /**
         * Builds a new AttendanceSettings from the stored keys, so each field is its default when
         * unset; the day-off flag is not loaded here and is read through useApplyDayOff.
         */
        public static jp.renvenor.data.AttendanceSettings getAttendanceSettings() {
            jp.renvenor.data.AttendanceSettings setting = new jp.renvenor.data.AttendanceSettings();

            SharedPreferences prefs = getSharedPreferences();

            setting.setClosingDate(prefs.getInt(PREF_CLOSING_DATE,
                    DEFAULT_CLOSING_DATE));
            setting.setBaseDayTime(prefs.getString(PREF_BASE_DAYTIME,
                    DEFAULT_BASE_DAYTIME));
            setting.setStartTime(prefs.getString(PREF_START_TIME,
                    DEFAULT_START_TIME));
            setting.setAMEndTime(prefs.getString(PREF_AM_END_TIME,
                    DEFAULT_AM_END_TIME));
            setting.setPMStartTime(prefs.getString(PREF_PM_START_TIME,
                    DEFAULT_PM_START_TIME));
            setting.setEndTime(prefs.getString(PREF_END_TIME, DEFAULT_END_TIME));
            setting.setIsNeedChangeReason(prefs.getBoolean(
                    PREF_NEED_CHANGE_REASON, DEFAULT_NEED_CHANGE_REASON));
            setting.setTimeZoneString(prefs.getString(PREF_TIMEZONE,
                    DEFAULT_TIMEZONE));
            setting.setTimeZoneCode(prefs.getString(PREF_TIMEZONE_CODE,
                    DEFAULT_TIMEZONE_CODE));
            setting.setSummerTimeZoneCode(prefs.getString(
                    PREF_SUMMER_TIMEZONE_CODE, DEFAULT_SUMMER_TIMEZONE_CODE));
            setting.setRestTimeFlg(prefs.getInt(PREF_REST_TIME_FLG,
                    DEFAULT_REST_TIME_FLG));
            setting.setIsNeedBodyTemperature(prefs.getBoolean(
                    PREF_NEED_BODY_TEMP, DEFAULT_NEED_BODY_TEMP));

            return setting;
        }
    }

    /**
     * Cloud account settings: login URI, account credentials and server-assigned values such as
     * the data server, virtual customer code and staff code.
     */
    public static class MiveRo {
        private static final String PREF_LOGIN_URI = "cloud_loginUri";
        public static final String PREF_DATA_SERVER = "cloud_dataServer";
        public static final String PREF_VIRTUAL_CUSTOMER_CODE = "cloud_virtualCode";
        public static final String PREF_STAFF_CODE = "cloud_staffCode";
        public static final String PREF_CUSTOMER_CODE = "cloud_customerCode";
        public static final String PREF_USER_ID = "cloud_userId";
        public static final String PREF_PASSWORD = "cloud_userPassword";

        /**
         * Used until setCloudAccount stores a non-empty login URI.
         */
        private static final String DEFAULT_LOGIN_URI = 
                "https://cloud-login.example/CF/CF01/CF01_01";
        private static final String DEFAULT_DATA_SERVER = "";
        private static final String DEFAULT_VIRTUAL_CUSTOMER_CODE = "";
        private static final String DEFAULT_STAFF_CODE = "";
        private static final String DEFAULT_CUSTOMER_CODE = "";
        private static final String DEFAULT_USER_ID = "";
        private static final String DEFAULT_PASSWORD = "";


        public static String getLoginUri() {
            return getSharedPreferences().getString(PREF_LOGIN_URI,
                    DEFAULT_LOGIN_URI);
        }
        
        public static String getCustomerCode() {
            return getSharedPreferences().getString(PREF_CUSTOMER_CODE,
                    DEFAULT_CUSTOMER_CODE);
        }

        public static String getUserId() {
            return getSharedPreferences().getString(PREF_USER_ID,
                    DEFAULT_USER_ID);
        }

        public static String getPasswd() {
            return getSharedPreferences().getString(PREF_PASSWORD,
                    DEFAULT_PASSWORD);
        }

        /**
         * All three credentials are written in a single apply(); the login URI is written only
         * when non-empty, so passing null or "" keeps the stored or default URI.
         */
        public static void setCloudAccount(String loginUri, String customerCode, String userId,
                String password) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();

            // 空のloginUriは保存しない
            if (!TextUtils.isEmpty(loginUri)) {
                editor.putString(PREF_LOGIN_URI, loginUri);
            }

            editor.putString(PREF_CUSTOMER_CODE, customerCode);
            editor.putString(PREF_USER_ID, userId);
            editor.putString(PREF_PASSWORD, password);

            editor.apply();
        }

        public static String getDataServerAddr() {
            return getSharedPreferences().getString(PREF_DATA_SERVER,
                    DEFAULT_DATA_SERVER);
        }

        /**
         * Replaces the stored data server value; an empty string makes reads return the same empty
         * default as when unset.
         */
        public static void setDataServerAddr(String addr) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(PREF_DATA_SERVER, addr);
            editor.apply();
        }

        public static String getVirtualCid() {
            return getSharedPreferences().getString(PREF_VIRTUAL_CUSTOMER_CODE,
                    DEFAULT_VIRTUAL_CUSTOMER_CODE);
        }

        /**
         * Stores the virtual customer code as given, overwriting any previous value.
         */
        public static void setVirtualCid(String cid) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(PREF_VIRTUAL_CUSTOMER_CODE, cid);
            editor.apply();
        }

        public static String getStaffCode() {
            return getSharedPreferences().getString(PREF_STAFF_CODE,
                    DEFAULT_STAFF_CODE);
        }

        /**
         * Stores the staff code as given, overwriting any previous value.
         */
        public static void setStaffCode(String code) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(PREF_STAFF_CODE, code);
            editor.apply();
        }

        /**
         * True only when the customer code, user id and password are all non-empty;
         * TextUtils.isEmpty treats null as empty, and the login URI and server values are not
         * checked.
         */
        public static boolean checkConfig() {
            SharedPreferences prefs = getSharedPreferences();
            String cuscode = prefs.getString(PREF_CUSTOMER_CODE, "");
            String userid = prefs.getString(PREF_USER_ID, "");
            String password = prefs.getString(PREF_PASSWORD, "");
            if (TextUtils.isEmpty(cuscode) || TextUtils.isEmpty(userid)
                    || TextUtils.isEmpty(password)) {
                return false;
            }
            return true;
        }
    }

/*
 * Keeps the chat feature's saved settings as static getters and setters over one SharedPreferences
 * store, so any code can read or write them without an Activity instance. Each getter pairs a key
 * with a default that is returned when nothing is stored, and each setter writes through apply().
 * The chat server URL is chosen in a fixed order: a reserve-check build, then the package type,
 * then the activation flag, then a stored address, and last the chosen ServerSelect entry.
 * MotCha's default server and ServerSelect's list are both fixed in static initializers from
 * PackageUtils.getPackageType(), and the list is built from the default server.
 */

    /**
     * チャット設定
     */
    public static class MotCha {
        /** 設定キー: 認証時のユーザID */
        public static final String PREF_USER_ID = "motcha_userId";
        /** 設定キー: 認証時のユーザトークン */
        public static final String PREF_USER_TOKEN = "motcha_userToken";
        /** 設定キー: SMS認証時の国コード */
        private static final String PREF_USER_COUNTRY_CODE = "motcha_userCountryCode";
        /**
         * Resolved once, when MotCha is first loaded, so DranoRelApp.getInstance() must already
         * return the application at that point; a later resource change is not picked up until the
         * process restarts.
         */
        private static final String DEFAULT_USER_COUNTRY_CODE = DranoRelApp.getInstance().getString(jp.dranorel.R.string.DEFAULT_COUNTRY_CODE); // デフォルトの国コード
        /** 設定キー: SMS認証時の電話番号 */
        private static final String PREF_USER_TELNUM = "motcha_userTelNumber";
        /** 設定キー: ユーザ名 */
        private static final String PREF_USER_NAME = "motcha_userName";
        /** 設定キー: クラウドチャット認証時のユーザトークン */
        public static final String PREF_CLOUDUSER_TOKEN = "motcha_cloudUserToken";
        /** 設定キー: クラウドチャット認証時のユーザID */
        public static final String PREF_CLOUDUSER_ID = "motcha_cloudUserId";
        /** 設定キー: クラウドチャット認証時のユーザ名 */
        private static final String PREF_CLOUDUSER_NAME = "motcha_cloudUserName";
        /** 設定キー: サーバアドレス */
        protected static final String PREF_SERVER = "motchaServer";
        /** 設定キー: サーバ選択種別 */
        public static final String PREF_SERVER_SELECT = "motchaServerSelect";
        /** 設定キー: サーバタイムアウト */
        protected static final String PREF_SERVER_TIMEOUT = "motchaServerTimeout";
        /** 設定キー: プッシュ通知のトークン */
        private static final String PREF_USER_PUSH_TOKEN = "motcha_userPushToken";
        /** 設定: 通知関連の設定 */
        private static final String PREF_NOTIFICATION_LED = "motcha_notification_led";
        private static final String PREF_NOTIFICATION_VIBERATE = "motcha_notification_vibrate";
        private static final String PREF_NOTIFICATION_SOUND = "motcha_notification_sound";

        /** 設定キー: 最後に開いていた絵文字グループの番号 */
        private static final String PREF_EMOTICON_SELECTED_GROUPIDX = "motcha_emoticon_selectedGroupIdx";

        /** 設定キー: 利用アカウントを選択しているか */
        private static final String PREF_HAS_ACTIVATED = "motcha_hasActivated";
        /**
         * Until setHasActivatedFlg(true) is called, getChatServerUrl ignores any stored address or
         * server choice and uses DEFAULT_SERVER, outside the reserve-check and
         * OEM_ISLENET/OEM_TAYORERU branches.
         */
        private static final boolean DEFAULT_HAS_ACTIVATED = false;

        /**
         * 現在チャット機能ONにしているアカウントのタイプを格納する
         * どの種類のアカウントも選択されていない場合は
         * DEFAULT_ACTIVE_ACCOUNT_TYPE が採用される
         */
        private static final String PREF_ACTIVE_ACCOUNT_TYPE = "motcha_activeAccountType";
        /**
         * 0 is returned whenever the key has never been written, so callers cannot tell an unset
         * value from an explicit 0.
         */
        private static final int DEFAULT_ACTIVE_ACCOUNT_TYPE = 0;

        /**
         * apply() updates the in-memory values at once and writes to disk in the background, so a
         * read right after this call already sees the new flag.
         */
        public static void setHasActivatedFlg(boolean value) {
            getSharedPreferences().edit().putBoolean(PREF_HAS_ACTIVATED, value).apply();
        }

        public static boolean hasActiveted() {
            return getSharedPreferences().getBoolean(PREF_HAS_ACTIVATED, DEFAULT_HAS_ACTIVATED);
        }

        public static int getActiveAccountType() {
            return getSharedPreferences().getInt(PREF_ACTIVE_ACCOUNT_TYPE, DEFAULT_ACTIVE_ACCOUNT_TYPE);
        }

        public static void setActiveAccountType(int type) {
            getSharedPreferences().edit().putInt(PREF_ACTIVE_ACCOUNT_TYPE, type).apply();
        }

        /**
         * Defaults to group 0 when nothing was saved; no range check is made, so a stored index
         * larger than the current group count is returned unchanged.
         */
        public static int getLastEmoticonGroupIdx() {
            return getSharedPreferences().getInt(PREF_EMOTICON_SELECTED_GROUPIDX, 0);
        }

        public static void setLastEmoticonGroupIdx(int idx) {
            getSharedPreferences().edit().putInt(PREF_EMOTICON_SELECTED_GROUPIDX, idx).apply();
        }
        
        /**
         * Returns an empty string, not null, when no token has been stored, so callers should test
         * with isEmpty rather than a null check.
         */
        public static String getPushToken() {
            return getSharedPreferences().getString(PREF_USER_PUSH_TOKEN, "");
        }

        public static void setPushToken(String token) {
            getSharedPreferences().edit().putString(PREF_USER_PUSH_TOKEN, token).apply();
        }

        /**
         * The SMS, PBX and cloud chat authentication flags are stored under separate keys; setting
         * one never clears the others.
         */
        private static final boolean DEFAULT_SMS_SUCCESS_AUTH = false;
        /** 設定キー: SMS認証に成功したか */
        private static final String PREF_SMS_SUCCESS_AUTH = "sms_success_auth";
        /**
         * SMS認証に成功したか
         * @return
         *  true=認証済み false=未認証
         */
        public static boolean isSmsAuthSuccess() {
            return getSharedPreferences().getBoolean(PREF_SMS_SUCCESS_AUTH, DEFAULT_SMS_SUCCESS_AUTH);
        }

        /**
         * SMS認証の成功/失敗を設定する
         * @param flg
         *  true=認証成功 false=認証失敗
         */
        public static void setSmsAuthSuccess(boolean flg) {
            getSharedPreferences().edit().putBoolean(PREF_SMS_SUCCESS_AUTH, flg).apply();
        }

        /**
         * IP-PBX移行処理を行ったか
         */
        private static final boolean DEFAULT_SMS_MIGRATED_TO_PBX = false;
        /** 設定キー: IP-PBX移行処理を実行したか */
        private static final String PREF_SMS_MIGRATED_TO_PBX = "sms_migrated_to_pbx";
        /**
         * Reads false until setSmsMigratedToPbx(true) has been called once, and the value persists
         * across restarts like every other key here.
         */
        public static boolean isSmsMigratedToPbx() {
            return getSharedPreferences().getBoolean(PREF_SMS_MIGRATED_TO_PBX, DEFAULT_SMS_MIGRATED_TO_PBX);
        }
        public static void setSmsMigratedToPbx(boolean flag) {
            getSharedPreferences().edit().putBoolean(PREF_SMS_MIGRATED_TO_PBX, flag).apply();
        }

        private static final boolean DEFAULT_PBX_SUCCESS_AUTH = false;
        /** 設定キー: PBX認証に成功したか */
        private static final String PREF_PBX_SUCCESS_AUTH = "pbx_success_auth";
        /**
         * PBX認証に成功したか
         * @return
         *  true=認証済み false=未認証
         */
        public static boolean isPbxAuthSuccess() {
            return getSharedPreferences().getBoolean(PREF_PBX_SUCCESS_AUTH, DEFAULT_PBX_SUCCESS_AUTH);
        }

        /**
         * PBX認証の成功/失敗を設定する
         * @param flg
         *  true=認証成功 false=認証失敗
         */
        public static void setPbxAuthSuccess(boolean flg) {
            getSharedPreferences().edit().putBoolean(PREF_PBX_SUCCESS_AUTH, flg).apply();
        }

        private static final boolean DEFAULT_CLOUD_SUCCESS_AUTH = false;
        /** 設定キー: クラウドチャット認証に成功したか */
        private static final String PREF_CLOUD_SUCCESS_AUTH = "cloud_success_auth";
        /**
         * クラウドチャット認証に成功したか
         * @return
         *  true=認証済み false=未認証
         */
        public static boolean isCloudAuthSuccess() {
            return getSharedPreferences().getBoolean(PREF_CLOUD_SUCCESS_AUTH, DEFAULT_CLOUD_SUCCESS_AUTH);
        }

        /**
         * クラウドチャット認証の成功/失敗を設定する
         * @param flg
         *  true=認証成功 false=認証失敗
         */
        public static void setCloudAuthSuccess(boolean flg) {
            getSharedPreferences().edit().putBoolean(PREF_CLOUD_SUCCESS_AUTH, flg).apply();
        }

        /** ユーザトークン */
        public static String getUserToken() {
            // The account string getters in MotCha return "" instead of null for an absent key,
            // except getCountryCode, which falls back to DEFAULT_USER_COUNTRY_CODE.
            return getSharedPreferences().getString(PREF_USER_TOKEN, "");
        }
        /** ユーザトークン */
        public static void setUserToken(String token) {
            getSharedPreferences().edit().putString(PREF_USER_TOKEN, token).apply();
        }
        /** ユーザID(チャット用) */
        public static String getUserId() {
            return getSharedPreferences().getString(PREF_USER_ID, "");
        }
        /** ユーザID(チャット用) */
        public static void setUserId(String userId) {
            getSharedPreferences().edit().putString(PREF_USER_ID, userId).apply();
        }
        /** ユーザ名 */
        public static String getUserName() {
            return getSharedPreferences().getString(PREF_USER_NAME, "");
        }
        /** ユーザ名 */
        public static void setUserName(String name) {
            getSharedPreferences().edit().putString(PREF_USER_NAME, name).apply();
        }

        /** 国コード */
        public static String getCountryCode() {
            return getSharedPreferences().getString(PREF_USER_COUNTRY_CODE, DEFAULT_USER_COUNTRY_CODE);
        }

        /** 国コード */
        public static void setCountryCode(String countryCode) {
            getSharedPreferences().edit().putString(PREF_USER_COUNTRY_CODE, countryCode).apply();
        }

        /** SMSユーザの電話番号 */
        public static String getSmsTelNum() {
            return getSharedPreferences().getString(PREF_USER_TELNUM, "");
        }
        /** SMSユーザの電話番号 */
        public static void setSmsTelNum(String number) {
            getSharedPreferences().edit().putString(PREF_USER_TELNUM, number).apply();
        }
        /** クラウドチャットユーザトークン */
        public static String getCloudUserToken() {
            return getSharedPreferences().getString(PREF_CLOUDUSER_TOKEN, "");
        }
        /** クラウドチャットユーザトークン */
        public static void setCloudUserToken(String token) {
            getSharedPreferences().edit().putString(PREF_CLOUDUSER_TOKEN, token).apply();
        }
        /** ユーザID(クラウドチャット用) */
        public static String getCloudUserId() {
            return getSharedPreferences().getString(PREF_CLOUDUSER_ID, "");
        }
        /** ユーザID(クラウドチャット用) */
        public static void setCloudUserId(String userId) {
            getSharedPreferences().edit().putString(PREF_CLOUDUSER_ID, userId).apply();
        }
        /** クラウドチャットユーザ名 */
        public static String getCloudUserName() {
            return getSharedPreferences().getString(PREF_CLOUDUSER_NAME, "");
        }
        /** クラウドチャットユーザ名 */
        public static void setCloudUserName(String name) {
            getSharedPreferences().edit().putString(PREF_CLOUDUSER_NAME, name).apply();
        }
        /** サーバ選択種別 */
        public static void setServerSelect(ServerSelect select) {
            // Stores the entry's key, such as "#2", not its URI, so the URI is looked up again
            // from SELECTABLE_LIST on each read; select must not be null.
            getSharedPreferences().edit().putString(PREF_SERVER_SELECT, select.getKey()).apply();
        }
        /**
         * With no stored key, the default key comes from the entry whose URI equals
         * DEFAULT_SERVER. In the default package branch, DEFAULT_SERVER is MOTCHA_SRV_2 and the
         * list holds #1 and #2, so "#2" is used. A stored key that is no longer in the list falls
         * back to the first entry.
         */
        public static ServerSelect getServerSelect() {
            SharedPreferences pref = getSharedPreferences();
            return ServerSelect.fromKey(
                    pref.getString(PREF_SERVER_SELECT, getDefaultServerSelect().getKey()));
        }
        /**
         * fromUri returns the first list entry when no URI matches, so this never returns null;
         * for OEM_ADJUST_ONE or OEM_MEGA, DEFAULT_SERVER is MOTCHA_SRV_1, which matches entry #1.
         */
        public static ServerSelect getDefaultServerSelect() {
            return ServerSelect.fromUri(DEFAULT_SERVER);
        }
        /** サーバアドレス */
        public static void setServerAddress(String server) {
            getSharedPreferences().edit().putString(PREF_SERVER, server).apply();
        }
        /**
         * An empty result means no explicit address, and getChatServerUrl then uses the selected
         * ServerSelect URI instead.
         */
        public static String getServerAddress() {
            return getSharedPreferences().getString(PREF_SERVER, "");
        }
        /** デフォルトのサーバ */
        private static String DEFAULT_SERVER;
        /**
         * Used both as a default server and as the URI of selectable entry #1, so changing it
         * changes both.
         */
        public static final String MOTCHA_SRV_1 = "chat1.example:443";
        private static final String MOTCHA_SRV_2 = "chat2.example";

        static {
            // パッケージ毎にデフォルトのサーバを決める
            switch (PackageUtils.getPackageType()) {
                // Only OEM_ADJUST_ONE and OEM_MEGA get MOTCHA_SRV_1; OEM_BELLTECHNOS and every
                // unlisted package type get MOTCHA_SRV_2.
                case OEM_ADJUST_ONE:
                case OEM_MEGA:
                    DEFAULT_SERVER = MOTCHA_SRV_1;
                    break;
                case OEM_ISLENET:
                case OEM_TAYORERU:
                    DEFAULT_SERVER = "push.example:443";
                    break;
                case OEM_BELLTECHNOS:
                    DEFAULT_SERVER = MOTCHA_SRV_2;
                    break;
                default:
                    DEFAULT_SERVER = MOTCHA_SRV_2;
            }
        }
        /**
         * Returns a full URL or "". Reserve-check builds use MelriNor's address. OEM_ISLENET
         * and OEM_TAYORERU always use DEFAULT_SERVER. Other builds use DEFAULT_SERVER before
         * activation, and after activation the stored address, or the selected entry's URI if no
         * address is stored.
         */
        public static String getChatServerUrl() {
            String host;
            // In this branch, MelriNor's address is used regardless of activation or stored
            // settings, and only the scheme prefix below is added to it.
            if (PackageUtils.isMelriNorApp()) {
                host = MelriNor.getChatServerAddr();
            } else {
                switch (PackageUtils.getPackageType()) {
                    case OEM_ISLENET:
                    case OEM_TAYORERU:
                        host = DEFAULT_SERVER;
                        break;
                    default:
                        // アカウント未選択ならデフォルトのサーバ
                        if (!hasActiveted()) {
                            host = DEFAULT_SERVER;
                            break;
                        }

                        // サーバアドレスが設定されていればそれを使う
                        SharedPreferences pref = getSharedPreferences();
                        // A non-empty stored address overrides the server selection entirely, even
                        // if it differs from every selectable URI.
                        host = getServerAddress();
                        // TextUtils.isEmpty treats null and "" alike, so either one falls through
                        // to the selection.
                        if (TextUtils.isEmpty(host)) {
                            // 選んだ種別に対応するサーバアドレスを出す
                            host = getServerSelect().getUri();
                        }
                        break;
                }
            }

            StringBuilder buf = new StringBuilder();
            if (!TextUtils.isEmpty(host)) {
                // The prefix test is case-sensitive and checks only these two lowercase schemes.
                if (!(host.startsWith("https://") || host.startsWith("http://"))) {
                    // スキームがない場合は https:// を先頭に付ける
                    buf.append("https").append("://");
                }

                buf.append(host);
            }
            return buf.toString();
        }
        /** サーバタイムアウトのデフォルト値 */
        protected static final int DEFAULT_SERVER_TIMEOUT = 20;
        /** サーバのタイムアウト */
        public static int getChatServerTimeout() {
            SharedPreferences pref = getSharedPreferences();
            // The timeout is stored as a string, so it is parsed here; a missing key yields "20",
            // which parses to 20.
            String value = pref.getString(PREF_SERVER_TIMEOUT, String.valueOf(DEFAULT_SERVER_TIMEOUT));
            int timeout = DEFAULT_SERVER_TIMEOUT;
            try {
                // Any value that does not parse as an int, such as "" or "abc", leaves timeout at
                // DEFAULT_SERVER_TIMEOUT. No range check is applied, so 0 or a negative number is
                // returned as stored.
                timeout = Integer.valueOf(value);
            } catch (Exception e) {

            }
            return timeout;
        }

        /**
         * Evaluated once at class load: "1" when the CHAT function is unavailable, otherwise "0".
         * It is kept as a string to match the string value stored under PREF_FIRST_ACCOUNT_TYPE.
         */
        protected static final String DEFAULT_FIRST_ACCOUNT_TYPE = !PackageUtils.isFunctionAvailable(PackageUtils.Function.CHAT) ?
                String.valueOf(1) : String.valueOf(0);
        /** 設定キー: 最初に利用するアカウント種別 */
        public static final String PREF_FIRST_ACCOUNT_TYPE = "motcha_firstAccountType";
        /**
         * 最初に利用したいサービスの種別を取得する
         * チャットとクラウドチャットの両方が利用可能な場合のみ設定値を返す
         * @return アカウント種別の文字列。それ以外はDEFAULT_FIRST_ACCOUNT_TYPEを返す。
         */
        public static String getFirstAccountType() {
            // Counts how many of CHAT and CLOUD_CHAT are available. The saved choice is read only
            // when the count is 2, because only then are there two services to choose between.
            int accountNum = 0;
            if (PackageUtils.isFunctionAvailable(PackageUtils.Function.CHAT)) {
                accountNum++;
            }

            if (PackageUtils.isFunctionAvailable(PackageUtils.Function.CLOUD_CHAT)) {
                accountNum++;
            }

            if (accountNum == 2) {
                return getSharedPreferences().getString(PREF_FIRST_ACCOUNT_TYPE, DEFAULT_FIRST_ACCOUNT_TYPE);
            }

            // With one or no functions available, the stored value is ignored; for example, a
            // build with only CLOUD_CHAT gets "1" even if "0" was saved.
            return DEFAULT_FIRST_ACCOUNT_TYPE;
        }

        /**
         * All three notification switches default to true, so LED, vibration and sound are all on
         * until the user turns them off.
         */
        public static boolean isNotificationLedOn() {
            return getSharedPreferences().getBoolean(PREF_NOTIFICATION_LED, DEFAULT_NOTIFICATION_LED);
        }

        public static boolean isNotificationVibrateOn() {
            return getSharedPreferences().getBoolean(PREF_NOTIFICATION_VIBERATE, DEFAULT_NOTIFICATION_VIBRATE);
        }

        public static boolean isNotificationSoundOn() {
            return getSharedPreferences().getBoolean(PREF_NOTIFICATION_SOUND, DEFAULT_NOTIFICATION_SOUND);
        }

        /**
         * These are compile-time constants, so the getters above can use them even though they are
         * declared later in the class.
         */
        private static final boolean DEFAULT_NOTIFICATION_LED   = true;
        private static final boolean DEFAULT_NOTIFICATION_VIBRATE  = true;
        private static final boolean DEFAULT_NOTIFICATION_SOUND  = true;
        /**
         * PBX用アカウント
         */
        public static class PbxAccount {
            /** 設定キー: 本番号 */
            public static final String PREF_MAIN_NUMBER = "main_number";
            /**
             * Main number, extension and password default to "", so an unconfigured PBX account
             * reads as empty strings rather than null.
             */
            protected static final String DEFAULT_MAIN_NUMBER = "";
            /** 設定キー: 内線 */
            public static final String PREF_EXTENSION_NUMBER = "extension_number";
            protected static final String DEFAULT_EXTENSION_NUMBER = "";
            /** 設定キー: パスワード */
            public static final String PREF_PASSNO = "passno";
            protected static final String DEFAULT_PASSNO = "";
            /** 設定キー: かんたんモード */
            public static final String PREF_EASY_MODE = "easy_mode";
            private static final String DEFAULT_EASY_MODE = "off";

            public static String getMainNumber() {
                return getSharedPreferences().getString(PREF_MAIN_NUMBER, DEFAULT_MAIN_NUMBER);
            }

            public static void setMainNumber(String mainNumber) {
                getSharedPreferences().edit().putString(PREF_MAIN_NUMBER, mainNumber).apply();
            }

            public static String getExtensionNumber() {
                return getSharedPreferences().getString(PREF_EXTENSION_NUMBER, DEFAULT_EXTENSION_NUMBER);
            }

            public static void setExtensionNumber(String extensionNumber) {
                getSharedPreferences().edit().putString(PREF_EXTENSION_NUMBER, extensionNumber).apply();
            }

            public static String getPassword() {
                return getSharedPreferences().getString(PREF_PASSNO, DEFAULT_PASSNO);
            }

            public static void setPassword(String password) {
                getSharedPreferences().edit().putString(PREF_PASSNO, password).apply();
            }

            /**
             * Only the exact string "on" counts; the default "off", any other text, or a different
             * case such as "On" reads as false.
             */
            public static boolean isEasyMode() {
                return "on".equals(getSharedPreferences().getString(PREF_EASY_MODE, DEFAULT_EASY_MODE));
            }

            /**
             * Takes the raw string rather than a boolean, so callers must pass "on" to enable;
             * anything else makes the next isEasyMode call return false.
             */
            public static void setEasyMode(String flg) {
                getSharedPreferences().edit().putString(PREF_EASY_MODE, flg).apply();
            }
        }
        /**
         * SMS/PBX用アカウント
         */
        public static class SmsPbxAccount {
        }
        /**
         * クラウドチャット用アカウント
         */
        public static class CloudAccount {
        }

        /**
         * Pairs a key such as "#1" with a server URI and a display name, and exposes the fixed
         * per-package list the user picks from.
         */
        static public class ServerSelect {
            /**
             * Filled once in the static block below and returned directly by getSelectableList.
             * Every branch adds at least one entry, so get(0) in fromKey and fromUri always finds
             * an element.
             */
            private static final List<ServerSelect> SELECTABLE_LIST = new ArrayList<ServerSelect>();

            private String mKey;
            private String mUri;
            private String mName;

            static {
                // パッケージ毎に選択できるリストを作っておく
                switch (PackageUtils.getPackageType()) {
                case OEM_ISLENET:
                case OEM_TAYORERU:
                    // Reads MotCha.DEFAULT_SERVER, which MotCha's own static block sets, so that
                    // value is in place when this list is built. For OEM_BELLTECHNOS the only
                    // entry is id 2, so its key "#2" is also the default key there.
                    SELECTABLE_LIST.add(new ServerSelect(1, MotCha.DEFAULT_SERVER));
                    break;
                case OEM_BELLTECHNOS:
                    SELECTABLE_LIST.add(new ServerSelect(2, MotCha.DEFAULT_SERVER));
                    break;
                default:
                    // The default branch offers both servers, with ids 1 and 2 giving keys "#1"
                    // and "#2".
                    SELECTABLE_LIST.add(new ServerSelect(1, MotCha.MOTCHA_SRV_1));
                    SELECTABLE_LIST.add(new ServerSelect(2, MotCha.MOTCHA_SRV_2));
                    break;
                }
            }

            /**
             * The display name is formatted from a string resource with id as its argument, so it
             * needs DranoRelApp.getInstance() and is fixed at construction.
             */
            public ServerSelect(int id, String uri) {
                mName = DranoRelApp.getInstance().getString(jp.dranorel.R.string.motchaServerSelectName, id);
                // Keys are "#" plus the id, so id 2 gives "#2". These strings are what
                // setServerSelect saves, so changing the format would leave stored selections
                // unmatched, and fromKey would map them to the first entry.
                mKey = "#" + id;
                mUri = uri;
            }

            public String getKey() {
                return mKey;
            }

            public String getUri() {
                return mUri;
            }

            public String getServerName() {
                return mName;
            }

            public static List<ServerSelect> getSelectableList() {
                return SELECTABLE_LIST;
            }

            /**
             * Linear search over the short list; a null key never matches, because equals(null) is
             * false, and so it also ends up at the first entry.
             */
            public static ServerSelect fromKey(String key) {
                Iterator<ServerSelect> it = SELECTABLE_LIST.iterator();
                while (it.hasNext()) {
                    ServerSelect item = it.next();
                    if (item.getKey().equals(key)) {
                        return item;
                    }
                }
                // 見つからない場合は先頭を返す
                return SELECTABLE_LIST.get(0);
            }

            public static ServerSelect fromUri(String uri) {
                Iterator<ServerSelect> it = SELECTABLE_LIST.iterator();
                while (it.hasNext()) {
                    ServerSelect item = it.next();
                    if (item.getUri().equals(uri)) {
                        return item;
                    }
                }
                return SELECTABLE_LIST.get(0);

            }
        }
    }

/*
 * Gathers the app's preference keys, defaults and typed accessors into nested static holders, all
 * of which read and write the single store returned by getSharedPreferences(). SelectApp works out
 * per-package tab defaults once, when the class is first loaded, from PackageUtils, and decides
 * which function menus are listed and whether a bottom menu appears at all. SharedContact,
 * Favorite, TelHistory and Contact wrap reads and writes, and several of them parse stored strings
 * and fall back to a default when the value is malformed. Phone holds default constants only.
 * Every write goes through apply(), so changes reach memory at once but are written to disk
 * asynchronously.
 */

    /**
     * The DEFAULT_ values here are computed once, in the static block below, so a later change in
     * what PackageUtils reports is not reflected in them.
     */
    public static class SelectApp {
        private static final String PREF_ALWAYS_SHOW_SETTINGS = "showSettings";
        public static final String PREF_SHOW_ATTENDANCE = "showAttendanceTab";
        public static final String PREF_SHOW_BLE_UNLOCK = "showBleUnlockTab";
        public static final String PREF_SHOW_CALENDAR = "showCalendarTab";
        static final String PREF_SHOW_CALL_REJECT = "showCallRejectTab";
        public static final String PREF_SHOW_CLOUD = "showMiveRoTab";
        static final String PREF_SHOW_CONTACTS = "showContactTab";
        public static final String PREF_SHOW_ENTRANCE_UNLOCK = "showEntranceUnlockTab";
        public static final String PREF_SHOW_MANUAL = "showManualTab";
        public static final String PREF_SHOW_MOTBIZCARD = "showMotBizcardTab";
        public static final String PREF_SHOW_MOTCHA = "showDorleRiaTab";
        public static final String PREF_SHOW_NOTICE_IN_COMPANY = "showNoticeInCompanyTab";
        public static final String PREF_SHOW_QRCODE = "showQRCodeTab";
        public static final String PREF_SHOW_SERVICE_BCP = "showBcpTab";
        public static final String PREF_SHOW_SERVICE_MOTEXPENSE = "showMotExpenseTab";
        static final String PREF_SHOW_SETTINGS = "showSettingsTab";
        public static final String PREF_SHOW_SUPPORT = "showSupportTab";
        static final String PREF_SHOW_TELHISTORY = "showTelHistoryTab";
        public static final String PREF_SHOW_TRANSCEIVER = "showTransceiverTab";

        /**
         * True for every package type except the one tested here; it is the fallback
         * isAlwaysShownSettingsMenu uses when the key has never been stored.
         */
        private static final boolean DEFAULT_ALWAYS_SHOW_SETTINGS =
                !PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ZLINK);
        /**
         * These blank finals must each be assigned exactly once in the static block below, or the
         * class will not compile.
         */
        protected static final boolean DEFAULT_SHOW_SETTINGS;
        protected static final boolean DEFAULT_SHOW_CONTACTS;
        protected static final boolean DEFAULT_SHOW_TELHISTORY;
        protected static final boolean DEFAULT_SHOW_CALL_REJECT;
        protected static final boolean DEFAULT_SHOW_TRANSCEIVER;
        protected static final boolean DEFAULT_SHOW_MOTCHA;
        protected static final boolean DEFAULT_SHOW_CLOUD;
        protected static final boolean DEFAULT_SHOW_CALENDAR;
        protected static final boolean DEFAULT_SHOW_ATTENDANCE;
        protected static final boolean DEFAULT_SHOW_BLE_UNLOCK;
        protected static final boolean DEFAULT_SHOW_ENTRANCE_UNLOCK;
        protected static final boolean DEFAULT_SHOW_QRCODE;
        protected static final boolean DEFAULT_SHOW_SERVICE_MOTEXPENSE;
        protected static final boolean DEFAULT_SHOW_SERVICE_BCP;
        protected static final boolean DEFAULT_SHOW_SUPPORT;
        protected static final boolean DEFAULT_SHOW_MANUAL;
        protected static final boolean DEFAULT_SHOW_NOTICE_IN_COMPANY;
        protected static final boolean DEFAULT_SHOW_MOTBIZCARD;

        static {
            boolean phoneAvailable = PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE);
            // Chat counts as available when either the chat or the cloud-chat function is, the
            // same CHAT/CLOUD_CHAT pairing used by getDisplayMenuList and isBottomMenuShown.
            boolean chatAvailable = PackageUtils.isFunctionAvailable(PackageUtils.Function.CHAT)
                    || PackageUtils.isFunctionAvailable(PackageUtils.Function.CLOUD_CHAT);
            boolean qrCodeAvailable = PackageUtils.isFunctionAvailable(PackageUtils.Function.QRCODE);
            boolean motExpenseAvailable = PackageUtils.isFunctionAvailable(PackageUtils.Function.SERVICE_MOTEXPENSE);
            boolean noticeInCompanyAvailable = PackageUtils.isFunctionAvailable(PackageUtils.Function.NOTICE_IN_COMPANY);
            boolean showAttendance;
            boolean showEntranceUnlock;
            // At most one of attendance and entrance unlock defaults to on: the two entrance
            // package types get unlock, the three types in the next group get attendance, and
            // every other type gets neither.
            switch (PackageUtils.getPackageType()) {
                case MOT_ENTRANCE:
                case MOT_ENTRANCE_CLIENT:
                    showEntranceUnlock = true;
                    showAttendance = false;
                    break;
                case RESERVE_CHECK:
                case BOOTH_IN:
                case OEM_ALEXON:
                    showAttendance = true;
                    showEntranceUnlock = false;
                    break;
                default:
                    showAttendance = false;
                    showEntranceUnlock = false;
                    break;
            }
            // chat tab is shown by default only when push messages are available
            boolean showChat = DranoRelApp.isAvailablePushMessage() && chatAvailable;
            // Settings, contacts, history, transceiver, cloud, calendar, BLE unlock, BCP and
            // bizcard default to hidden, support and manual always default to shown, and the rest
            // follow the availability checks above.
            DEFAULT_SHOW_SETTINGS = false;
            DEFAULT_SHOW_CONTACTS = false;
            DEFAULT_SHOW_TELHISTORY = false;
            DEFAULT_SHOW_CALL_REJECT = phoneAvailable;
            DEFAULT_SHOW_TRANSCEIVER = false;
            DEFAULT_SHOW_MOTCHA = showChat;
            DEFAULT_SHOW_CLOUD = false;
            DEFAULT_SHOW_CALENDAR = false;
            DEFAULT_SHOW_ATTENDANCE = showAttendance;
            DEFAULT_SHOW_BLE_UNLOCK = false;
            DEFAULT_SHOW_ENTRANCE_UNLOCK = showEntranceUnlock;
            DEFAULT_SHOW_QRCODE = qrCodeAvailable;
            DEFAULT_SHOW_SERVICE_MOTEXPENSE = motExpenseAvailable;
            DEFAULT_SHOW_SERVICE_BCP = false;
            DEFAULT_SHOW_SUPPORT = true;
            DEFAULT_SHOW_MANUAL = true;
            DEFAULT_SHOW_NOTICE_IN_COMPANY = noticeInCompanyAvailable;
            DEFAULT_SHOW_MOTBIZCARD = false;
        }

        /**
         * Returns the stored flag, or DEFAULT_ALWAYS_SHOW_SETTINGS when nothing has been saved
         * under the key.
         */
        public static boolean isAlwaysShownSettingsMenu() {
            return getSharedPreferences().getBoolean(PREF_ALWAYS_SHOW_SETTINGS, DEFAULT_ALWAYS_SHOW_SETTINGS);
        }

        public static void setShowFunctionTabFlg(FunctionMenu menu, boolean show) {
            // Writes under the menu's own key, which is the same key isOptionalMenuShown reads, so
            // a saved choice overrides that menu's default from then on.
            getSharedPreferences().edit().putBoolean(menu.getKey(), show).apply();
        }

        /**
         * Keeps menus in FunctionMenu declaration order whose function appears in the available
         * list. A CHAT menu is also kept when only CLOUD_CHAT is available; for example, an
         * available list of [CLOUD_CHAT] still yields the CHAT entry.
         */
        public static FunctionMenu[] getDisplayMenuList() {
            List<FunctionMenu> list = new ArrayList<>();
            List<PackageUtils.Function> availableFunctionList = PackageUtils.getAvailableFunctionList();
            for (FunctionMenu menu : FunctionMenu.values()) {
                PackageUtils.Function function = menu.getFunction();
                if (availableFunctionList.contains(function)) {
                    list.add(menu);
                } else if (function == PackageUtils.Function.CHAT
                        && availableFunctionList.contains(PackageUtils.Function.CLOUD_CHAT)) {
                    list.add(menu);
                }
            }
            // Passing a zero-length array lets toArray allocate one of exactly the right size; an
            // empty list gives an empty array rather than null.
            return list.toArray(new FunctionMenu[0]);
        }

        /**
         * Counts menus whose function is enabled, again crediting CHAT when CLOUD_CHAT is enabled,
         * and shows the bar only for two or more; a package with a single enabled function gets no
         * bottom menu.
         */
        public static boolean isBottomMenuShown() {
            int count = 0;
            for (FunctionMenu menu : FunctionMenu.values()) {
                if (PackageUtils.isFunctionEnabled(menu.getFunction())
                        || menu == FunctionMenu.CHAT && PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT)) {
                    count++;
                }
            }
            return count >= 2;
        }

        /**
         * Takes the key and default of the first menu matching the function. If nothing matches,
         * key stays null, the isEmpty check fails and false is returned without reading
         * preferences at all.
         */
        public static boolean isOptionalMenuShown(PackageUtils.Function function) {
            String key = null;
            boolean defaultVal = false;
            for (FunctionMenu menu : FunctionMenu.values()) {
                if (menu.isFunction(function)) {
                    key = menu.getKey();
                    defaultVal = menu.getDefaultVal();
                    break;
                }
            }
            if (!TextUtils.isEmpty(key)) {
                return getSharedPreferences().getBoolean(key, defaultVal);
            }
            return defaultVal;
        }
    }

    /**
     * Settings for the shared contact source, which is either PBX or cloud, plus the bookkeeping
     * for its last sync.
     */
    public static class SharedContact {
        public enum Type {
            PBX,
            CLOUD;

            @Override
            public String toString() {
                // The lower-case form is what gets stored, for example PBX becomes "pbx"; getType
                // upper-cases it again before valueOf.
                return name().toLowerCase();
            }
        }

        /**
         * Non-static inner classes used only as key holders; their static finals are compile-time
         * constants, which Java permits inside inner classes, and the outer class reads them
         * directly.
         */
        public class PBX {
            static final String PREF_SHOW_SYNC_MESSAGE = "contact_pbxContactShowMsg";
            private static final boolean DEFAULT_SHOW_SYNC_MESSAGE = true;

            static final String PREF_SHOW_SYNC_MESSAGE_ONLY_ACTIVE = "contact_pbxContactShowMsgOnlyOnActive";
            private static final boolean DEFAULT_SHOW_SYNC_MESSAGE_ONLY_ACTIVE = false;
        }

        public class Cloud {
            static final String PREF_IS_EDITABLE = "contact_cloudContactEditable";
            private static final boolean DEFAULT_IS_EDITABLE = false;
        }

        protected static final String PREF_AUTO_SYNC = "contact_sharedContactAutoSync";
        private static final boolean DEFAULT_AUTO_SYNC = false;

        /**
         * CLOUD for one package type and PBX for all others; isType also uses it as the fixed
         * answer for the package types it locks.
         */
        private static final Type DEFAULT_TYPE =
                PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ADJUST_ONE) ?
                        Type.CLOUD : Type.PBX;

        protected static final String PREF_TYPE = "contact_sharedContactType";

        private static final String PREF_LAST_SYNC_TIME = "contact_sharedContactLastSyncTime";
        private static final String PREF_LAST_SYNC_TARGET = "contact_sharedContactLastSyncTarget";

        /**
         * For the three package types listed, any stored choice is ignored and only DEFAULT_TYPE
         * counts; every other package type compares against the stored value through getType.
         */
        public static boolean isType(Type type) {
            switch (PackageUtils.getPackageType()) {
                case OEM_ISLENET:
                case OEM_TAYORERU:
                case OEM_ADJUST_ONE:
                    return DEFAULT_TYPE == type;

                default:
                    return getType() == type;
            }
        }

        /**
         * The stored string is upper-cased and passed to valueOf. An unknown value such as "sip"
         * makes valueOf throw IllegalArgumentException, which is caught here so the call returns
         * DEFAULT_TYPE instead.
         */
        public static Type getType() {
            String type = getSharedPreferences()
                    .getString(PREF_TYPE, DEFAULT_TYPE.toString().toLowerCase());
            try {
                return Type.valueOf(type.toUpperCase());
            } catch (Exception e) {
                return DEFAULT_TYPE;
            }
        }

        public static void setType(Type val) {
            getSharedPreferences().edit().putString(PREF_TYPE, val.toString().toLowerCase()).apply();
        }

        /**
         * The BRARIRO, BRARIRO_LITE and one other package type always auto-sync. The reception
         * package needs both its phone book type set to cloud and its own cloud auto-sync flag;
         * every other package type reads PREF_AUTO_SYNC.
         */
        public static boolean isAutoSyncSharedContact() {
            boolean auto = false;
            switch (PackageUtils.getPackageType()) {
                case BRARIRO_LITE:
                case OEM_FAVHOTEL:
                case BRARIRO:
                    auto = true;
                    break;

                case MOT_RECEPTION:
                    auto = PreferenceUtils.isPhoneBookType(PreferenceUtils.PhoneBookType.CLOUD) &&
                            PreferenceUtils.isAutoSyncCloudContacts();
                    break;

                default:
                    auto = getSharedPreferences().getBoolean(PREF_AUTO_SYNC, DEFAULT_AUTO_SYNC);
                    break;
            }
            return auto;
        }

        /**
         * Time and target are stored as a pair, so a time recorded for a different target is not
         * reported and 0 is returned instead, meaning no known previous sync. A null target throws
         * NullPointerException from equals.
         */
        public static long getLastSyncTime(String target) {
            SharedPreferences prefs = getSharedPreferences();
            if (!target.equals(prefs.getString(PREF_LAST_SYNC_TARGET, ""))) {
                return 0;
            }

            return prefs.getLong(PREF_LAST_SYNC_TIME, 0);
        }

        /**
         * Both keys go through one editor and one apply, so they change together and the target
         * check in getLastSyncTime always matches the stored time.
         */
        public static void setLastSyncTime(String target, long timeInMills) {
            getSharedPreferences().edit()
                    .putString(PREF_LAST_SYNC_TARGET, target)
                    .putLong(PREF_LAST_SYNC_TIME, timeInMills).apply();
        }

        /**
         * Defaults to true, so the PBX sync message is shown until it is turned off.
         */
        public static boolean isShowPBXSyncMessage() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean(PBX.PREF_SHOW_SYNC_MESSAGE, PBX.DEFAULT_SHOW_SYNC_MESSAGE);
        }
        /**
         * Defaults to false when unset.
         */
        public static boolean isShowPBXSyncMessageOnlyActive() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean(PBX.PREF_SHOW_SYNC_MESSAGE_ONLY_ACTIVE, PBX.DEFAULT_SHOW_SYNC_MESSAGE_ONLY_ACTIVE);
        }

        /**
         * Defaults to false, so cloud contacts are read-only until the flag is stored as true.
         */
        public static boolean isEditableCloudContact() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean(Cloud.PREF_IS_EDITABLE, Cloud.DEFAULT_IS_EDITABLE);
        }

    }

    public static class Favorite {
        private static final String PREF_FAVORITE_LIST_ORDER = "contact_favoriteListOrder";
        /**
         * The order is stored as the enum's ordinal in string form, so reordering the ListOrder
         * constants would change what saved values mean.
         */
        private static final String DEFAULT_FAVORITE_LIST_ORDER =
                String.valueOf(FavoriteListFragment.ListOrder.FAVORITE_FIRST.ordinal());

        public static FavoriteListFragment.ListOrder getFavoriteListOrder() {
            String favoriteListOrder = getSharedPreferences()
                    .getString(PREF_FAVORITE_LIST_ORDER, DEFAULT_FAVORITE_LIST_ORDER);
            // Starts at FAVORITE_FIRST so that any parse or lookup exception below, which is
            // swallowed, still leaves a usable order.
            FavoriteListFragment.ListOrder order = FavoriteListFragment.ListOrder.FAVORITE_FIRST;
            try {
                order = FavoriteListFragment.ListOrder.fromOrdinal(Integer.parseInt(favoriteListOrder));
            } catch (Exception ignored) {
            }
            return order;
        }

        public static void setFavoriteListOrder(FavoriteListFragment.ListOrder val) {
            getSharedPreferences().edit().putString(PREF_FAVORITE_LIST_ORDER, String.valueOf(val.ordinal())).apply();
        }
    }

    public static class TelHistory {
        private static final String PREF_HISTORY_FIRST_TAB = "contact_historyFirstTab";
        /**
         * The tab index is kept as a string in the store, like the extension length below, and is
         * parsed on every read.
         */
        private static final int DEFAULT_HISTORY_FIRST_TAB = 3;

        private static final String PREF_HISTORY_SHOW_IPONLY = "contact_historyShowIPOnly";
        private static final boolean DEFAULT_HISTORY_SHOW_IPONLY = true;

        private static final String PREF_SHOW_WITH_EXTNUM_ONLY = "history_showLogWithExtnum";
        private static final boolean DEFAULT_SHOW_WITH_EXTNUM_ONLY = false;

        protected static final String PREF_SHOW_WITH_EXTNUM_LENGTH = "history_showLogWithExtnum_Length";
        private static final int DEFAULT_SHOW_WITH_EXTNUM_LENGTH = 5;

        /**
         * Integer.valueOf parses the stored string; a non-numeric value such as "abc" throws
         * NumberFormatException, which is swallowed so DEFAULT_HISTORY_FIRST_TAB is returned.
         */
        public static int getHistoryFirstTabIndex() {
            String val = getSharedPreferences()
                    .getString(PREF_HISTORY_FIRST_TAB, String.valueOf(DEFAULT_HISTORY_FIRST_TAB));
            try {
                return Integer.valueOf(val);
            } catch (Exception ignored) {

            }
            return DEFAULT_HISTORY_FIRST_TAB;
        }

        /**
         * Writes the index as a string, the form getHistoryFirstTabIndex expects to parse.
         */
        public static void setHistoryFirstTabIndex(int index) {
            getSharedPreferences().edit().putString(PREF_HISTORY_FIRST_TAB, String.valueOf(index)).apply();
        }

        public static boolean isShowIpHistoryOnly() {
            return true;
        }

        public static void setShowIpHistoryOnly(boolean showIpHistoryOnly) {
            getSharedPreferences().edit().putBoolean(PREF_HISTORY_SHOW_IPONLY, showIpHistoryOnly).apply();
        }

        /**
         * Returns the stored flag, or DEFAULT_SHOW_WITH_EXTNUM_ONLY when nothing has been saved
         * under the key.
         */
        public static boolean isShowLogWithExtnumOnly() {
            return getSharedPreferences().getBoolean(PREF_SHOW_WITH_EXTNUM_ONLY, DEFAULT_SHOW_WITH_EXTNUM_ONLY);
        }

        public static void setShowLogWithExtnumOnly(boolean showIpHistoryOnly) {
            getSharedPreferences().edit().putBoolean(PREF_SHOW_WITH_EXTNUM_ONLY, showIpHistoryOnly).apply();
        }

        /**
         * Parses the stored string and returns DEFAULT_SHOW_WITH_EXTNUM_LENGTH when it is not a
         * valid integer.
         */
        protected static int getShowLogWithExtnumLength() {
            String val = getSharedPreferences()
                    .getString(PREF_SHOW_WITH_EXTNUM_LENGTH, String.valueOf(DEFAULT_SHOW_WITH_EXTNUM_LENGTH));
            try {
                return Integer.parseInt(val);
            } catch (Exception ignore) {
                return DEFAULT_SHOW_WITH_EXTNUM_LENGTH;
            }
        }

        /**
         * True only for a non-null, all-digit string no longer than the configured length; with
         * the default 5, "1234" passes, while "123456" and "12-34" fail.
         */
        public static boolean isLogWithExtnum(String val) {
            return val != null && TextUtils.isDigitsOnly(val) && val.length() <= getShowLogWithExtnumLength();
        }

    }

    /**
     * Keys and defaults for contact display, search and editing; the public ones are exposed for
     * use outside this class, and only some have accessors here.
     */
    public static class Contact {
        public static final String PREF_MANUAL_SYNC_ACCOUNT = "contact_syncAccountManual";
        public static final String PREF_SHOW_SYNC_ACCOUNT = "contact_syncAccountSettings";
        private static final String PREF_SHOW_PHOTO = "contact_showPhoto";
        private static final boolean DEFAULT_SHOW_PHOTO = false;
        private static final String PREF_CONTACT_FIRST_MENU_TAB = "contact_firstMenuTab";

        static final String PREF_USE_OTHER_APP_FOR_CALL = "contact_useOtherAppForCall";
        static final boolean DEFAULT_USE_OTHER_APP_FOR_CALL = false;

        public static final String DEFAULT_CONTACT_FIRST_MENU_TAB = "contact";

        public static final String PREF_SEARCH_ITEM = "contact_searchItem";
        public static final boolean DEFAULT_SEARCH_ITEM = true;

        public static final String PREF_SEARCH_ITEM_ORGANIZATION = "contact_searchItem_organization";
        public static final String PREF_SEARCH_ITEM_NICKNAME = "contact_searchItem_nickname";
        public static final String PREF_SEARCH_ITEM_POSTAL = "contact_searchItem_postal";
        public static final String PREF_SEARCH_ITEM_NOTE = "contact_searchItem_note";

        public static final String PREF_FORCE_USE_ALRINOR = "contact_forceUseAlriNor";
        public static final boolean DEFAULT_FORCE_USE_ALRINOR = false;

        public static final String PREF_USE_OTHER_APP_FOR_EDITCONTACT = "useOtherAppContactEditor";
        public static final boolean DEFAULT_USE_OTHER_APP_FOR_EDITCONTACT = false;

        /**
         * Returns the stored photo flag, or DEFAULT_SHOW_PHOTO when nothing has been saved.
         */
        public static boolean showContactPhoto() {
            return getSharedPreferences().getBoolean(PREF_SHOW_PHOTO, DEFAULT_SHOW_PHOTO);
        }

        public static boolean useOtherAppForCall() {
            return getSharedPreferences().getBoolean(PREF_USE_OTHER_APP_FOR_CALL, DEFAULT_USE_OTHER_APP_FOR_CALL);
        }

        public static boolean useOtherAppForEditContact() {
            return getSharedPreferences().getBoolean(PREF_USE_OTHER_APP_FOR_EDITCONTACT,
                    DEFAULT_USE_OTHER_APP_FOR_EDITCONTACT);
        }

        /**
         * Returns "contact" when no first tab has been saved.
         */
        public static String getFirstMenuTab() {
            return getSharedPreferences().getString(PREF_CONTACT_FIRST_MENU_TAB,
                    Contact.DEFAULT_CONTACT_FIRST_MENU_TAB);
        }

        /**
         * Stores the given tab name as-is, and getFirstMenuTab returns it unchanged on later
         * reads.
         */
        public static void setFirstMenuTab(String par) {
            getSharedPreferences().edit().putString(PREF_CONTACT_FIRST_MENU_TAB, par).apply();
        }
    }

    /**
     * The DEFAULT_ fields declared final are each assigned exactly once in the static block below.
     * The non-final public ones, such as DEFAULT_ENABLED_PUSH, DEFAULT_STUN and
     * DEFAULT_MWI_ENABLED, stay writable after class load.
     */
    public static class Phone {
        protected static final String DEFAULT_ANSWER_WHILE_PSTN_TALKING = "false";
        protected static final int DEFAULT_ADD_DIAL_PREFIX_LENGTH = 5;
        private static final String DEFAULT_ANSWER_MOTION = "tap";
        private static final String DEFAULT_ENDCALL_MOTION = "slide";
        private static final String DEFAULT_CODECS = "0 103";
        private static final boolean DEFAULT_ERASE_AFTER_CALL = true;
        private static final boolean DEFAULT_AUTO_ON = false;
        private static final boolean DEFAULT_AUTO_HEADSET = false;
        private static final boolean DEFAULT_CALLREJECT_AUTO_CANCEL_ENABLE = false;
        private static final boolean DEFAULT_CHECK_POLICY_TO_SILENCE_RINGTONE = true;
        private static final boolean DEFAULT_CHECK_USE_FULLSCREEN_INTENT = true;
        private static final boolean DEFAULT_CHECK_MAKECALL_ACCOUNT_REGSTAT = true;
        private static final boolean DEFAULT_CHECK_ROLE_FOR_BLOCK_PSTNCALL = true;
        protected static final String DEFAULT_CALLERSELECT_LENGTH = "5";
        private static final boolean DEFAULT_DISP_CALLERSELECT = false;
        public static final String DEFAULT_CALLER_NUMBER = "";
        public static final int CNT_CALLER_NUMBER = 6;
        private static final String DEFAULT_DNS = "";
        private static final String DEFAULT_DOMAIN = "";
        private static final String DEFAULT_DOMAIN_3G = "";
        private static final boolean DEFAULT_DISP_PSTNCALL = false;
        private static final String DEFAULT_DIAL_PREFIX = "";
        private static final boolean DEFAULT_FORCE_BT_SCO = false;
        public static final boolean DEFAULT_FORCE_LOCALWIFI = false;
        private static final int DEFAULT_CALLREJECT_AUTO_CANCEL_INTERVAL = 60;
        public static final int DEFAULT_DBVOLUME = 32;
        public static final float DEFAULT_EARGAIN = 32;
        private static final int DEFAULT_DOZE_WAKEUP_PERIOD = 120;

        public static final boolean AUDIO_DEBUG = true;
        private static final int DEFAULT_AUDIOSRC_DEBUG = -1;
        private static final float DEFAULT_AUDIOBUF_DEBUG = -1.0F;

/*
 * Defines the phone app's settings screen and, in the nested Phone class, the string keys and
 * default values for its stored settings. The code here holds no instance state and runs no logic
 * beyond two small enum helpers. Most settings come as a PREF_ key with a matching DEFAULT_ value.
 * Account settings repeat per account: keys with no suffix belong to the first account, keys
 * ending in "2" or "_2" to the second, and keys containing "_3g" to the global (mobile network)
 * side. MakeCallAccountType selects which of those accounts places an outgoing call.
 */

        public enum CallRejectMode {
            /**
             * PBXに代理応答依頼する場合
             */
            PBX,
            /**
             * 携帯圏外にて着信に失敗させる場合
             */
            MOBILE;

            /**
             * Unlike the other lookups this ignores case, so "mobile" gives MOBILE. A null value
             * gives PBX, because equalsIgnoreCase returns false for null.
             */
            public static CallRejectMode fromValue(String value) {
                for (CallRejectMode mode : CallRejectMode.values()) {
                    if (mode.name().equalsIgnoreCase(value)) {
                        return mode;
                    }
                }
                return PBX;
            }
        }

		/**
		 * PREF_ONETOUCH_KEY_PREFIX is declared further down, but the qualified name makes this
		 * forward reference legal. Both values are constant expressions, so this one folds to
		 * "onetouch_type_" at compile time and is never left null.
		 */
		public static final String PREF_ONETOUCH_TYPE_PREFIX = Phone.PREF_ONETOUCH_KEY_PREFIX + "type_";
		public static final String PREF_ONETOUCH_MANUAL_PREFIX = Phone.PREF_ONETOUCH_KEY_PREFIX + "manual_num_";
		public static final String PREF_ONETOUCH_MANUAL_NAME_PREFIX = Phone.PREF_ONETOUCH_KEY_PREFIX + "manual_name_";
		public static final String PREF_ONETOUCH_PICKUP_PREFIX = Phone.PREF_ONETOUCH_KEY_PREFIX + "pickup_";
		public static final String PREF_ONETOUCH_REC_PREFIX = Phone.PREF_ONETOUCH_KEY_PREFIX + "rec_";
		/**
		 * Read together with DEFAULT_PUSH_HEARTBEAT_PERIOD, which is stored as the string "0"
		 * rather than an int.
		 */
		public static final String PREF_PUSH_HEARTBEAT_PERIOD = "heartbeat_period";
		/** 発信処理に使用する SIP アカウント */
		protected static final String PREF_MAKECALL_ACCOUNT = "phone_makecall_account";
		private static final String PREF_CHECK_MAKECALL_ACCOUNT_REGSTAT = "phone_makecall_check_regStat";

		/** デフォルト値: 発信用 WiFi [強制使用/自動選択] */
		private static final boolean DEFAULT_FORCE_LOCALWIFI2 = false;
		/** デフォルト値: ジッタバッファサイズ */
		static final String DEFAULT_JITTERBUF_SIZE = "0";

		/** デフォルト値: プッシュのハートビート周期 */
		public static final String DEFAULT_PUSH_HEARTBEAT_PERIOD = "0";

		/** コーデック */
		public static final String PREF_CODECS = "codecs_new";
		/**
		 * Credentials and server keys come in four variants: first account, second account ("2"),
		 * first account global ("_3g"), and second account global ("_3g2"). Any new account
		 * setting needs all four keys to stay consistent.
		 */
		public static final String PREF_USERNAME = "username";
		protected static final String PREF_USERNAME_2 = "username2";
		public static final String PREF_USERNAME_3G = "username_3g";
		protected static final String PREF_USERNAME_3G_2 = "username_3g2";
		public static final String PREF_PASSWORD = "password";
		protected static final String PREF_PASSWORD_2 = "password2";
		public static final String PREF_PASSWORD_3G = "password_3g";
		protected static final String PREF_PASSWORD_3G_2 = "password_3g2";
		public static final String PREF_SERVER = "server";
		protected static final String PREF_SERVER_2 = "server2";
		public static final String PREF_SERVER_3G = "server_3g";
		protected static final String PREF_SERVER_3G_2 = "server_3g2";
		private static final String PREF_DOMAIN = "domain";
		private static final String PREF_DOMAIN_3G = "domain_3g";
		private static final String PREF_FROMUSER = "fromuser";
		private static final String PREF_FROMUSER_3G = "fromuser_3g";
		public static final String PREF_TENANTCODE = "tenantCode";
		protected static final String PREF_TENANTCODE_2 = "tenantCode_2";
		/**
		 * Enable flags for the global and local paths of each account. With the defaults further
		 * down, only the first account's global path ("3g") is on at start.
		 */
		public static final String PREF_GLOBAL1 = "3g";
		public static final String  PREF_LOCAL1 = "wlan";
		protected static final String PREF_GLOBAL2 = "3g2";
		protected static final String PREF_LOCAL2 = "wlan2";

		public static final String PREF_OUTGOING_FROM_MOBILEPHONE_APP = "pref";

		public static final String PREF_FORCE_LOCALWIFI = "force_localwifi";

		public static final String PREF_DBVOLUME = "dbvolume";
		public static final String PREF_EARGAIN = "eargain";
		public static final String PREF_HEARGAIN = "heargain";
		public static final String PREF_MICGAIN =  "micgain";
		public static final String PREF_HMICGAIN = "hmicgain";
		/**
		 * A float default, unlike most defaults here, which are strings or booleans.
		 */
		public static final float DEFAULT_MICGAIN = 20.0f;

        protected  static String DEFAULT_ANSWER_WHILE_IP_TALKING;
		/**
		 * Stored under PREF_PUSHCALL_CALLING_TIMEOUT on the next line.
		 */
		private static final int DEFAULT_PUSHCALL_CALLING_TIMEOUT = 150;
		protected static final String PREF_PUSHCALL_CALLING_TIMEOUT = "pushcallCallingTimeout";

		/** デフォルト値: 発信時に選択 */
		public static final MakeCallAccountType DEFAULT_MAKECALL_ACCOUNT = MakeCallAccountType.ASK;

		protected static final String PREF_DISPLAYNAME = "displayName";
		protected static final String PREF_DISPLAYNAME_2 = "displayName2";
		protected static final String PREF_PORT = "port";
		protected static final String PREF_PORT_2 = "port2";
		protected static final String PREF_PORT_3G = "port_3g";
		protected static final String PREF_PORT_3G_2 = "port_3g2";
		protected static final String PREF_PORT_HTTP = "port_http";
		protected static final String PREF_PORT_HTTP_2 = "port_http_2";
		protected static final String PREF_PORT_HTTP_3G = "port_http_3g";
		protected static final String PREF_PORT_HTTP_3G_2 = "port_http_3g2";
		protected static final String PREF_PROTOCOL_1 = "protocol_1";
		protected static final String PREF_PROTOCOL_2 = "protocol_2";
		protected static final String PREF_PROTOCOL_HTTP = "protocol_http";
		protected static final String PREF_PROTOCOL_HTTP_2 = "protocol_http_2";
		protected static final String PREF_PROTOCOL_HTTP_3G = "protocol_http_3g";
		protected static final String PREF_PROTOCOL_HTTP_3G_2 = "protocol_http_3g2";

		/** セットモードの利用可否 */
		private static final String PREF_SETMODE = "setmode";
		/**
		 * The OLD* keys below keep the ringer, vibration and silent-mode state from before set
		 * mode is switched, so that state can be put back later. Their defaults are all false or
		 * 0.
		 */
		private static final boolean DEFAULT_SETMODE = false;
		/** セットモード利用可否の旧フラグ */
		public static final String PREF_OLDVALID = "oldvalid";
		/** セットモード切替前の着信動作 */
		public static final String PREF_OLDRING = "oldring";
		/** セットモード切替前のバイブレーション動作 */
		public static final String PREF_OLDVIBRATE = "oldvibrate";
		/** セットモード切替前のバイブレーション動作2 */
		public static final String PREF_OLDVIBRATE2 = "oldvibrate2";
		/** セットモード切替前のサイレントモード設定 */
		public static final String PREF_OLDPOLICY = "oldpolicy";
		/**
		 * The default values for the saved pre-set-mode state.
		 */
		public static final boolean DEFAULT_OLDVALID = false;
		public static final int DEFAULT_OLDRING = 0;
		public static final int DEFAULT_OLDVIBRATE = 0;
		public static final int DEFAULT_OLDVIBRATE2 = 0;
		public static final int DEFAULT_OLDPOLICY = 0;

		public static final String PREF_SIPRINGTONE = "sipringtone";
		/** 内線着信時の呼び出し音 */
		public static final String PREF_SIPRINGTONE_EXT = "sipringtone_ext";

		// 内線番号別の呼び出し音設定
		public static final int SIPRINGTONE_EXTNUM_CNT = 6;
		/**
		 * Per-extension ringtones pair an "ext_num_" key with a "sipringtone_ext_" key.
		 * SIPRINGTONE_EXTNUM_CNT is the number of such entries, and an empty default number means
		 * no extension is assigned.
		 */
		static final String PREF_SIPRINGTONE_EXTNUM_NUMBER_PREFIX = "ext_num_";
		public static final String PREF_SIPRINGTONE_EXTNUM_RINGTONE_PREFIX = "sipringtone_ext_";
		static final String DEFAULT_SIPRINGTONE_EXTNUM_NUMBER = "";

		private static final String PREF_RINGTONE_FROM_BT_HEADSET = "ringtone_from_bt_headset";
		private static final boolean DEFAULT_RINGTONE_FROM_BT_HEADSET = false;
		private static final String PREF_USE_CUSTOM_RINGTONE = "useCustomeRingtone";
		private static final boolean DEFAULT_USE_CUSTOM_RINGTONE = false;
		private static final String PREF_CHECK_POLICY_TO_SILENCE_RINGTONE = "checkPolicyToSilenceRingtone";

		/** ワンタッチボタン設定キーの接頭辞 */
		public static final String PREF_ONETOUCH_KEY_PREFIX = "onetouch_";
		/**
		 * These prefixes repeat the literal "onetouch_" instead of building on
		 * PREF_ONETOUCH_KEY_PREFIX. Changing that prefix would move the type, manual, pickup and
		 * rec keys but not these two.
		 */
		private static final String PREF_ONETOUCH_RECNUM_PREFIX = "onetouch_rec_number_";
		private static final String PREF_ONETOUCH_FWDNUM_PREFIX = "onetouch_forward_number_";

		/**
		 * Number of one-touch buttons; it has the same value as SIPRINGTONE_EXTNUM_CNT but is set
		 * separately.
		 */
		public static final int ONETOUCH_KEY_COUNT = 6;

		/** ライン機能 */
		protected static final String PREF_LINEKEY_ENABLED = "LINEKEY_enabled";
		public static final boolean DEFAULT_LINEKEY_ENABLED = false;
		protected static final String PREF_MWI_ENABLED = "MWI_enabled";

		private static final String PREF_PHONE_ON = "on";
		private static final boolean DEFAULT_PHONE_ON = false;

		/** OPTIONS 送信周期 */
		public static final String PREF_OPTION_PERIOD = "option_period";
		/** REGISTER 周期 */
		protected static final String PREF_REGISTER_PERIOD = "register_period";
		/** SUBSCRIBE 周期 */
		protected static final String PREF_SUBSCRIBE_PERIOD = "subscribe_period";
		// 再登録/再購読の周期は1200秒毎とする
		protected static final String DEFAULT_REGISTER_PERIOD = "1200";
		/**
		 * Both periods are kept as the string "1200" (seconds, per the comment above), matching
		 * string-valued storage rather than int.
		 */
		protected static final String DEFAULT_SUBSCRIBE_PERIOD = "1200";

		protected static final String PREF_AUTO_HEADSET = "auto_headset";
		protected static final String PREF_AUTO_ON = "auto_on";
		protected static final String PREF_ANSWER_MOTION = "answer_motion";
		protected static final String PREF_ENDCALL_MOTION = "endcall_motion";
		protected static final String PREF_ANSWER_WHILE_IP_TALKING = "answer_while_ip_talking";
		protected static final String PREF_ANSWER_WHILE_PSTN_TALKING = "answer_while_pstn_talking";
		protected static final String PREF_ERASE_AFTER_CALL = "erase_after_call";

		/**
		 * Keys for automatically cancelling call rejection and for how long to wait before doing
		 * so.
		 */
		private static final String PREF_CALLREJECT_AUTO_CANCEL_ENABLE = "callReject_enable_autoCancel";
		private static final String PREF_CALLREJECT_AUTO_CANCEL_INTERVAL = "callReject_autoCancel_interval";
		static final String PREF_CALLREJECT_MODE = "reject_mode";

        static final CallRejectMode DEFAULT_CALLREJECT_MODE;

		public static final String PREF_ENABLED_PUSH = "enabled_pushcall";
		public static final String PREF_ACTIVATE_WHEN_PUSHCALL_RECEIVED = "activate_when_incoming_pushcall";
		public static final String PREF_IGNORE_INVITE_WHEN_USING_PUSHCALL = "ignore_invite_packet_when_using_pushcall";
		/**
		 * Push-call handling ignores incoming INVITE packets by default.
		 */
		private static final boolean DEFAULT_IGNORE_INVITE_WHEN_USING_PUSHCALL = true;

		/** 外線着信拒否可否 */
		private static final boolean DEFAULT_REJECT_CALL = false;
		private static final String PREF_REJECT_ANONYMOUS = "reject_anonymous";
		/**
		 * Reject number and reject type are prefixes, so each listed entry gets its own derived
		 * key.
		 */
		protected static final String PREF_REJECT_NUM_PREFIX = "reject_number";
		protected static final String PREF_REJECT_TYPE_PREFIX = "reject_type";
		static final String PREF_SHOW_REJECTCALL_BTN = "showRejectCallBtn";

		/** 話中ログ保存の可否 */
		static final String PREF_SAVE_BUSYLOG = "saveBusyLog";
		/** 着信拒否ログ保存の可否 */
		static final String PREF_SAVE_REJECTEDLOG = "saveRejectedLog";
		/** 着信拒否ログ保存の可否フラグ */
		private static final boolean DEFAULT_SAVE_REJECTEDLOG = false;
		/** 話中ログ保存の可否フラグ */
		private static final boolean DEFAULT_SAVE_BUSYLOG = false;
		protected static final String PREF_SAVE_MOT_CALLLOG_ONLY = "saveMotCallLogOnly";
		/**
		 * By default only the app's own call log entries are saved.
		 */
		private static final boolean DEFAULT_SAVE_MOT_CALLLOG_ONLY = true;

		/** 近接センサーによる画面消灯 */
		protected static final String PREF_PROXIMITY_SCREEN_OFF_WAKE_LOCK = "proximityScreenOffWakeLock";
		/**
		 * The key names ("search", "caller_name") do not match the constant names; the stored data
		 * is found by the string value.
		 */
		public static final String PREF_DIAL_PREFIX = "search";
		public static final String PREF_ADD_DIAL_PREFIX_LENGTH = "search_length";
		public static final String PREF_CALLER_NUMBER_PREFIX = "caller_name";
		protected static final String PREF_CALLERSELECT_LENGTH = "caller_select_length";
		private static final String PREF_DISP_CALLERSELECT = "caller_select";
		private static final String PREF_DISP_PSTNCALL = "pstn_call";
		static final String PREF_FORCE_LOCALWIFI2 = "force_localwifi2";
		protected static final String PREF_USE_LANDSCAPE_SCREEN = "useLandscapeScreen";
		private static final boolean DEFAULT_USE_LANDSCAPE_SCREEN = false;
		private static final String PREF_SHOW_SETTINGS = "showSettings";
		private static final boolean DEFAULT_SHOW_SETTINGS = true;
		private static final String PREF_L_SCREENON = "l_screen_on";
		private static final boolean DEFAULT_L_SCREENON = false;
		/**
		 * Unlike the other PREF_ constants, this holds a value in the same "*2x" form as the
		 * forwarding codes below, not a storage key.
		 */
		private static final String PREF_CALLREJECT_PREFIX = "*28";
		public static final String PREF_ONETOUCH_REJECT_EXT_ACCOUNT_PREFIX = "reject_ext_acc_";
		/**
		 * Kept as the string "0" to match how the per-button reject account value is read.
		 */
		public static final String DEFAULT_ONETOUCH_REJECTEXT_ACCOUNT = "0";
		public static final String PREF_ONETOUCH_FWDTYPE_PREFIX = "onetouch_forward_type_";
		public static final String PREF_ONETOUCH_FWDCOND_PREFIX = "onetouch_forward_cond_";
		public static final String PREF_REJECT_EXTCALL_LOCAL = "reject_extcall_local";
		public static final String PREF_REJECT_EXTCALL_GLOBAL = "reject_extcall_global";
		public static final String PREF_REJECT_EXTCALL_LOCAL2 = "reject_extcall_local2";
		public static final String PREF_REJECT_EXTCALL_GLOBAL2 = "reject_extcall_global2";
		public static final String PREF_NOTIFY_WIFI_DISCONNECTION = "notifyWifiDisconn";
		private static final boolean DEFAULT_NOTIFY_WIFI_DISCONNECTION = false;
		static final String PREF_NOTIFY = "notify";
		private static final String PREF_INCOMING_NOTIFY_DISPTYPE = "incomingCallNotificationDisplayType";
		private static final String PREF_CHECK_USE_FULLSCREEN_INTENT = "checkUseFullscreenIntent";
		private static final String PREF_CHECK_ROLE_FOR_BLOCK_PSTNCALL = "checkRoleForBlockPstnCall";

		/**
		 * Defaults for the account path flags: only the first account's global path is enabled.
		 */
		public static final boolean DEFAULT_GLOBAL1 = true;
		public static final boolean DEFAULT_LOCAL1 = false;
		private static final boolean DEFAULT_GLOBAL2 = false;
		private static final boolean DEFAULT_LOCAL2 = false;

		/** デフォルト値: エコーキャンセラーの使用 */
		public static final boolean DEFAULT_USE_ECHO_CANCELLER = true;
		public static final String PREF_USE_ECHO_CANCELLER = "useEchoCanceller";
		/** デフォルト値: PCPI 番号の表示 */
		private static final boolean DEFAULT_VISIBLE_PCPI = false;
		protected static final String PREF_VISIBLE_PCPI = "visible_pcpinumber";

		/** デフォルト値: 外線発信プレフィックス */
		private static final String DEFAULT_PREFIX_PSTNCALL = "";
		protected static final String PREF_PREFIX_PSTNCALL = "prefix_pstn_call";
		/** デフォルト値: パークのプレフィックス */
		protected static final String DEFAULT_PREFIX_PARK = "6";
		protected static final String PREF_PREFIX_PARK = "prefix_park";
		/**
		 * Default feature codes: "*21" to "*24" for forwarding (unconditional, busy, no answer, no
		 * reply), and "*31" and "*32" for pickup.
		 */
		public static final String DEFAULT_PREFIX_FWD_UNCOND = "*21";
		public static final String DEFAULT_PREFIX_FWD_BUSY = "*22";
		public static final String DEFAULT_PREFIX_FWD_NOANS = "*23";
		public static final String DEFAULT_PREFIX_FWD_NOREPLY = "*24";
		public static final String DEFAULT_PREFIX_PICKUP_EXT = "*31";
		public static final String DEFAULT_PREFIX_PICKUP_OUT = "*32";

		private static final String PREF_DNS = "dns";
		private static final String PREF_DNS_STUN = "dns_stun";
		private static final String PREF_STUN_SERVER = "stun_server";
		private static final String PREF_STUN_SERVER_PORT = "stun_server_port";
		public static final String PREF_STUN = "stun";
		public static final String PREF_STUN_SELECT = "stun_select";

		public static final String PREF_SIPNAT_SELECT = "sipnat_select";
		/**
		 * Option values for PREF_SIPNAT_SELECT despite the DEFAULT_ names. DEFAULT_SIPNAT_SELECT
		 * is 0, which is the same value as DEFAULT_SIPNAT_NONE.
		 */
		public static final int DEFAULT_SIPNAT_NONE = 0;
		public static final int DEFAULT_SIPNAT_LTEONLY = 1;
		public static final int DEFAULT_SIPNAT_WIFIONLY = 2;
		public static final int DEFAULT_SIPNAT_ALWAYS = 3;
		public static final int DEFAULT_SIPNAT_SELECT = 0;

		private static final String PREF_MOVEHOME = "moveHome";

		protected static final String PREF_HIDEMENU = "hideMenuTab";
		private static final boolean DEFAULT_HIDEMENU = true;
		protected static final String PREF_UNACTIVATEMENU = "unactivateMenuButton_blueTheme";
		private static final boolean DEFAULT_UNACTIVATEMENU = false;
		static final String PREF_THEME = "theme";
		private static final String PREF_USE_VIAHEADER_RECEIVED = "useViaReceived";
		private static final boolean DEFAULT_USE_VIAHEADER_RECEIVED = true;

		protected static final String DEFAULT_TENANTCODE = "";
		protected static final String PREF_INCAMERA = "camera_type";
		private static final boolean DEFAULT_INCAMERA = false;
		protected static final String PREF_VIDEOMODE = "videoMode";

		/**
		 * Transport defaults: SIP uses "udp", and HTTP or HTTPS go with ports "18080" or "18090"
		 * respectively.
		 */
		private static final String DEFAULT_PROTOCOL_3G = "udp";
		public static final String DEFAULT_PROTOCOL_SIP = "udp";
		public static final String DEFAULT_PROTOCOL_HTTP = "http";
		public static final String DEFAULT_PROTOCOL_HTTPS = "https";
		public static final String DEFAULT_PORT_HTTP = "18080";
		public static final String DEFAULT_PORT_HTTPS = "18090";

		/**
		 * Concatenating with "" turns SipStack's default port into the String form used by the
		 * other port defaults.
		 */
		public static final String DEFAULT_PORT_SIP = ""
				+ SipStack.default_port;
		private static final String DEFAULT_PORT_3G = "" + SipStack.default_port;

		private static final String DEFAULT_USERNAME = "";
		private static final String DEFAULT_USERNAME_3G = "";
		private static final String DEFAULT_PASSWORD = "";
		private static final String DEFAULT_PASSWORD_3G = "";
		private static final String DEFAULT_FROMUSER = "";
		private static final String DEFAULT_FROMUSER_3G = "";

		/**
		 * Flag for handling a PSTN call-waiting situation; off by default.
		 */
		private static final String PREF_PSTN_CALLWAITING_HANDLING_FLG = "pstnCallWaitingHandlingFlg";
	    private static final boolean DEFAULT_PSTN_CALLWAITING_HANDLING_FLG = false;

		private static final boolean DEFAULT_STUN_SERVER_PORT_PLACEHOLDER_UNUSED = false;

/*
 * Holds the app's persisted phone settings and the defaults behind them, all reached through
 * static accessors on the nested Phone class. A static initializer picks each default once, at
 * class load, from the package type, the firmware and phone type in GlobalParam, the Android API
 * level and the device's proximity sensor. The getters read SharedPreferences and fall back to
 * those defaults, or to a fixed value when a stored string cannot be parsed. The setters write the
 * same keys back. getMakeCallUaInfo joins the stored make-call account choice with the live
 * registration state of the SIP engine's user agents to decide which account places a call.
 */
        protected static final RejectTargetType DEFAULT_REJECT_TYPE;
        private static final IncomingNotifyDispType DEFAULT_INCOMING_NOTIFY_DISPTYPE;
        private static boolean DEFAULT_SHOW_REJECTCALL_BTN;
        protected static final boolean DEFAULT_USE_REDUNDANT_PBX;
        public static boolean DEFAULT_ENABLED_PUSH;
        private static boolean DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED;
        private static final boolean DEFAULT_NOTIFY;
        protected static final VibrateMode DEFAULT_VIBRATE;
        public static final String DEFAULT_SIPRINGTONE;

        public static final String DEFAULT_ONETOUCH_TYPE;
        private static final String DEFAULT_ONETOUCH_RECTYPE;
        private static final String DEFAULT_ONETOUCH_FWDTYPE;
        public static final String DEFAULT_ONETOUCH_FWDCOND;
        public static final String DEFAULT_ONETOUCH_PICKUP;

        private static final boolean DEFAULT_PROXIMITY_SCREEN_OFF_WAKE_LOCK;
        protected static final VideoMode DEFAULT_VIDEOMODE;
        private static final boolean DEFAULT_MOVEHOME;
        private static final String DEFAULT_SERVER;
        private static final String DEFAULT_SERVER_3G;
        private static final String DEFAULT_STUN_SERVER;

        public static boolean DEFAULT_MWI_ENABLED;
        public static boolean DEFAULT_STUN;
        public static String DEFAULT_STUN_SELECT;
        public static final String DEFAULT_OPTION_PERIOD;
        public static final String DEFAULT_PREFIX_REC;
        private static final String DEFAULT_PREFIX_REC_OFF;
        public static final String DEFAULT_PREFIX_REC_PLAY;

        public static final String DEFAULT_PREFIX_PICKUP;
        public static final OutgoingMobileType DEFAULT_OUTGOING_FROM_MOBILEPHONE_APP;

        public enum IncomingNotifyDispType {
            /**
             * 着信通知 : 着信中時の通知をCallStyle通知に変更
             */
            CALL_STYLE,
            /**
             * 着信通知 : 着信中時の通知をアクションボタン通知に変更
             */
            ACTION_BUTTON,
            /**
             * 着信通知 : 着信中時の通知をカスタムViewを用いた通知に変更
             */
            CUSTOM_VIEW,;
        }

        static {

            // The default is kept as the string "true" or "false" rather than a boolean, and is
            // "true" only on API 26 and 27.
            if (Build.VERSION_CODES.O == Build.VERSION.SDK_INT || Build.VERSION_CODES.O_MR1 == Build.VERSION.SDK_INT) {
                DEFAULT_ANSWER_WHILE_IP_TALKING = Boolean.toString(true);
            }
            else {
                DEFAULT_ANSWER_WHILE_IP_TALKING = Boolean.toString(false);
            }

            DEFAULT_CALLREJECT_MODE = CallRejectMode.MOBILE;
            DEFAULT_REJECT_TYPE = RejectTargetType.CALLER;
            DEFAULT_INCOMING_NOTIFY_DISPTYPE = IncomingNotifyDispType.CUSTOM_VIEW;
            DEFAULT_SHOW_REJECTCALL_BTN		 = true;

            DEFAULT_USE_REDUNDANT_PBX
                    = PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ISLENET)
                    || PackageUtils.isPackageType(PackageUtils.PackageType.OEM_TAYORERU);

            // A reserve-check build always enables push; otherwise the choice rests on the package
            // type's ordinal, so reordering or inserting PackageType constants silently changes
            // which builds get push by default.
            if (PackageUtils.isMelriNorApp()) {
                DEFAULT_ENABLED_PUSH = true;
            } else {
                // package types that enable push by default, selected by ordinal
                switch (PackageUtils.getPackageType().ordinal()) {
                    case 2:
                    case 3:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        DEFAULT_ENABLED_PUSH = true;
                        break;
                    default:
                        DEFAULT_ENABLED_PUSH = false;
                }
            }

            // Apart from reserve-check builds, only the OEM_ISLENET and OEM_TAYORERU package types
            // activate the app when a push call arrives.
            if (PackageUtils.isMelriNorApp()) {
                DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED = true;
            } else {
                switch (PackageUtils.getPackageType()) {
                    case OEM_ISLENET:
                    case OEM_TAYORERU:
                        DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED = true;
                        break;
                    default:
                        DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED = false;
                }
            }

            // Notifications default to on from API 26 (Android O) upward.
            DEFAULT_NOTIFY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

            DEFAULT_VIBRATE = VibrateMode.FOLLOW_TERMINAL_SETTINGS;
            DEFAULT_SIPRINGTONE = Settings.System.DEFAULT_RINGTONE_URI.toString();

            DEFAULT_ONETOUCH_TYPE   = OneTouchKey.Type.NONE.getValue();
            DEFAULT_ONETOUCH_RECTYPE= OneTouchKey.RecordType.REC_ON.getValue();
            DEFAULT_ONETOUCH_FWDTYPE= OneTouchKey.ForwardType.OFF.getValue();
            DEFAULT_ONETOUCH_FWDCOND= OneTouchKey.ForwardCondType.UNCOND.getValue();
            DEFAULT_ONETOUCH_PICKUP = OneTouchKey.PickupType.ALL.getValue();

            // The MOT_ENTRANCE, MOT_ENTRANCE_CLIENT and MOT_RECEPTION package types never default
            // to the proximity wake lock. Other package types need both a proximity sensor and
            // platform support for PROXIMITY_SCREEN_OFF_WAKE_LOCK.
            boolean wakeLockSupported;
            switch (PackageUtils.getPackageType()) {
                case MOT_ENTRANCE:
                case MOT_ENTRANCE_CLIENT:
                case MOT_RECEPTION:
                    wakeLockSupported = false;
                    break;
                default:
                    SensorManager sensorManager = (SensorManager) DranoRelApp.getSystemServiceInstance(Context.SENSOR_SERVICE);
                    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
                    if (sensors != null && sensors.size() > 0) {
                        PowerManager pm = (PowerManager) DranoRelApp.getSystemServiceInstance(Context.POWER_SERVICE);
                        // isWakeLockLevelSupported appeared in API 21, so on older platforms the
                        // call throws NoSuchMethodError, which is treated as unsupported.
                        try {
                            wakeLockSupported = pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
                        } catch (NoSuchMethodError e) {
                            wakeLockSupported = false;
                        }
                    } else {
                        wakeLockSupported = false;
                    }
                    break;
            }
            DEFAULT_PROXIMITY_SCREEN_OFF_WAKE_LOCK = wakeLockSupported;
            DEFAULT_VIDEOMODE = VideoMode.NONE;
            // Moving to home is on by default for every package type except BRARIRO, OEM_FAVHOTEL
            // and BRARIRO_LITE.
            DEFAULT_MOVEHOME
                    = !PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO)
                    && !PackageUtils.isPackageType(PackageUtils.PackageType.OEM_FAVHOTEL)
                    && !PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO_LITE);
            DEFAULT_SERVER = "192.168.10.200";
            DEFAULT_SERVER_3G = "192.168.10.200";
            DEFAULT_STUN_SERVER = "stun.voip-vendor.example";

            // Every branch must assign tmpMobileType, which feeds the final outgoing default at
            // the end. MWI and the "default" STUN selection come out the same in all branches;
            // only STUN use and the outgoing type differ, and on V3 firmware they are STUN on with
            // PSTN.
            OutgoingMobileType tmpMobileType;
            switch (PackageUtils.getPackageType()) {
                case MOT_RECEPTION:
                case OEM_ISLENET:
                case OEM_TAYORERU:
                    DEFAULT_MWI_ENABLED = true;
                    tmpMobileType = OutgoingMobileType.PSTN;
                    DEFAULT_STUN = false;
                    DEFAULT_STUN_SELECT = StunSelect.DEFAULT.toString().toLowerCase();
                    break;
                default:
                    DEFAULT_MWI_ENABLED = true;
                    if (GlobalParam.isFirmType_V3()) {
                        tmpMobileType = OutgoingMobileType.PSTN;
                        DEFAULT_STUN = true;
                        DEFAULT_STUN_SELECT = StunSelect.DEFAULT.toString().toLowerCase();
                    } else {
                        tmpMobileType = OutgoingMobileType.ASK;
                        DEFAULT_STUN = false;
                        DEFAULT_STUN_SELECT = StunSelect.DEFAULT.toString().toLowerCase();
                    }
                    break;
            }

            DEFAULT_OPTION_PERIOD = "140";
            DEFAULT_PREFIX_REC = "91";
            DEFAULT_PREFIX_REC_OFF = null;
            DEFAULT_PREFIX_REC_PLAY = "92";
            DEFAULT_PREFIX_PICKUP  = "*3";

            // When GlobalParam.isPhoneType(GlobalParam.TYPE_AXON7) holds, PSTN overrides whatever the package switch
            // chose.
            DEFAULT_OUTGOING_FROM_MOBILEPHONE_APP = GlobalParam.isPhoneType(GlobalParam.TYPE_AXON7) ? OutgoingMobileType.PSTN : tmpMobileType;
        }

        public enum VideoMode {
            NONE, MPEG_4, QVGA, QCIF, RECEIVE_ONLY;

            /**
             * Out-of-range ordinals fall back to NONE instead of throwing. Example: 2 gives QVGA,
             * while -1 or 7 gives NONE.
             */
            public static VideoMode fromOrdinal(int ordinal) {
                VideoMode[] values = VideoMode.values();
                if (ordinal < 0 || ordinal >= values.length) {
                    return NONE;
                }
                return values[ordinal];
            }
        }

        protected enum VibrateMode {
            FOLLOW_TERMINAL_SETTINGS, ON, OFF;

            /**
             * Same range check as VideoMode.fromOrdinal, so -1 or 3 gives
             * FOLLOW_TERMINAL_SETTINGS.
             */
            public static VibrateMode fromOrdinal(int ordinal) {
                VibrateMode[] values = VibrateMode.values();
                if (ordinal < 0 || ordinal >= values.length) {
                    return FOLLOW_TERMINAL_SETTINGS;
                }
                return values[ordinal];
            }
        }

		protected enum RejectTargetType {
			CALLER, CALLEE;
		}

        public enum OutgoingMobileType {
            SIPONLY, SIP, PSTN, ASK, FORCE;

            /**
             * Matches on toString, which equals the constant name since it is not overridden, and
             * the match is case-sensitive. Example: "SIP" gives SIP, but "sip", null or any
             * unknown value gives PSTN.
             */
            public static OutgoingMobileType fromValue(String value) {
                OutgoingMobileType[] values = values();
                for (OutgoingMobileType type : values) {
                    if (type.toString().equals(value)) {
                        return type;
                    }
                }
                return PSTN;
            }
        }

        /** STUN使用時の選択種別（DEFAULT: 標準、PBX: PBX内包STUN） */
        public enum StunSelect {
            DEFAULT, PBX;
        }

        public static String getTenantCode(int accountIdx) {
            return getTenantCode(AccountType.fromIndex(accountIdx));
        }
        /**
         * NONE has no tenant key and yields null. A stored value is trimmed, and a null default
         * passes through untouched.
         */
        private static String getTenantCode(AccountType accountType) {
            switch(accountType) {
               case NONE:
                    return null;
                default:
                    String string = getSharedPreferences().getString(accountType.getKey_tenantCode(), accountType.getDefault_tenantCode());
                    return string == null ? string : string.trim();
            }
        }
        /**
         * Writes for NONE are dropped. apply() updates memory at once and saves to disk in the
         * background.
         */
        public static void setTenantCode(int accountIdx, String tenantCode) {
            final AccountType accountType = AccountType.fromIndex(accountIdx);
            if (accountType != AccountType.NONE) {
                Editor editor = getSharedPreferences().edit();
                editor.putString(accountType.getKey_tenantCode(), tenantCode).apply();
            }
        }

        /**
         * TRANSCEIVER is reported disabled whenever the package lacks the TRANSCEIVER function,
         * whatever is stored; NONE is always disabled. Other types read their own enable key.
         */
        public static boolean isAccountEnabled(AccountType accountType) {
            switch(accountType) {
                case TRANSCEIVER:
                    if (!PackageUtils.isFunctionEnabled(PackageUtils.Function.TRANSCEIVER)) {
                        return false;
                    }
                    break;
                case NONE:
                    return false;
                default:
                    break;
            }
            return getSharedPreferences().getBoolean(accountType.getKey_enable(), accountType.getDefault_enable());
        }
        public static void setAccountEnable(int accountIdx, boolean enable) {
            setAccountEnable(AccountType.fromIndex(accountIdx), enable);
        }
        private static void setAccountEnable(AccountType accountType, boolean enable) {
            if (accountType != AccountType.NONE) {
                Editor editor = getSharedPreferences().edit();
                editor.putBoolean(accountType.getKey_enable(), enable).apply();
            }
        }

        public static boolean isUseStun() {
            return getSharedPreferences().getBoolean("stun", DEFAULT_STUN);
        }

        public static void setUseStun(boolean enable) {
            Editor editor = getSharedPreferences().edit();
            editor.putBoolean("stun", enable).apply();
        }

        public static void setStunSelect(String select) {
            Editor editor = getSharedPreferences().edit();
            editor.putString("stun_select", select).apply();
        }

        /**
         * A stored selection is uppercased before valueOf, so "pbx" becomes PBX. A missing, null
         * or unknown value leaves DEFAULT. With PBX the STUN host is the "server_3g" value, the
         * PBX-side server; otherwise it is the fixed DEFAULT_STUN_SERVER.
         */
        public static String getStunServer() {
            SharedPreferences sharedPreferences = getSharedPreferences();
            StunSelect stunSelectValue = StunSelect.DEFAULT;
            try {
                String stunSelect = sharedPreferences.getString("stun_select", DEFAULT_STUN_SELECT).toUpperCase();
                stunSelectValue = StunSelect.valueOf(stunSelect);
            } catch (Exception e) {}

            if (stunSelectValue == StunSelect.PBX) {
                return sharedPreferences.getString("server_3g", DEFAULT_SERVER_3G);
            } else {
                return DEFAULT_STUN_SERVER;
            }
        }

        /**
         * The port is stored as a string; an unparsable value such as "abc" returns 6060.
         */
        public static int getStunServerPort() {
            String _port = getSharedPreferences().getString("stun_server_port", "6060");
            try {
                return Integer.valueOf(_port);
            } catch (Exception e) {
                return Integer.valueOf("6060");
            }
        }

        public static void setSipNatType(int type) {
            Editor editor = getSharedPreferences().edit();
            editor.putString("sipnat_select", String.valueOf(type)).apply();
        }

        /**
         * The NAT type is stored as a string too; a missing or non-numeric value gives 0.
         */
        public static int getSipNatType() {
            String natSelect = getSharedPreferences().getString("sipnat_select", String.valueOf(DEFAULT_SIPNAT_SELECT));
            try {
                return Integer.valueOf(natSelect);
            } catch (Exception e) {
                return DEFAULT_SIPNAT_SELECT;
            }
        }

        /**
         * Cached resolved addresses live under "dns" plus the index, e.g. "dns1" for index 1; ""
         * means nothing is cached.
         */
        public static String getPbxIpAddr(int idx) {
            String key = "dns" + idx;
            return getSharedPreferences().getString(key, "");
        }
        /**
         * When the cached address already equals the server string, for instance an IP literal
         * that was stored before, no lookup is done and true is returned.
         */
        public static boolean updatePbxIp(int idx, String server) {
            String currentPbx = getPbxIpAddr(idx);
            if (!TextUtils.isEmpty(currentPbx) && currentPbx.equals(server)) {
                return true;
            }

            String key = "dns" + idx;
            String value = "";
            // A failed or null lookup stores "", which clears a stale address instead of keeping
            // it.
            try {
                value = DranoRelApp.host2Ip(server);
                if(value == null) {
                    value = "";
                }
            } catch (Exception e) {
                LogUtils.put("SIP", "get PBX(" + idx + ") [" + server + "] ipaddr failed: " + e);
            }
            // commit() writes synchronously, so the result reports whether the value reached
            // storage.
            return getSharedPreferences().edit().putString(key, value).commit();
        }
        public static String getStunIpAddr() {
            return getSharedPreferences().getString("dns_stun", "");
        }
        /**
         * Unlike updatePbxIp, a lookup exception writes nothing and returns false, so the previous
         * "dns_stun" value survives; a null result still stores "".
         */
        public static boolean updateStunIp(String server) {

            try {
                String ip = DranoRelApp.host2Ip(server);
                if (ip == null) {
                    ip = "";
                }
                LogUtils.put("SIP", "update STUN IP[" + server + "] => " + ip);
                return getSharedPreferences().edit().putString("dns_stun", ip).commit();

            } catch (Exception e) {
                LogUtils.put("SIP", "update STUN IP[" + server + "] failed: " + e);
                return false;
            }
        }

        /**
         * The lookup and write are wrapped in a Command run through MotAsyncTask. Nothing here
         * reads the Boolean result, so callers cannot learn whether it succeeded.
         */
        public static void updateStunIpAsync(String stunServer) {
            new MotAsyncTask<>(new jp.dranorel.asynctask.Command<Boolean>() {

                @Override
                public Boolean execute() throws JSONException, IOException {
                    return Phone.updateStunIp(stunServer);
                }
            }, null, DranoRelApp.getInstance(), false).execute();
        }

        /**
         * Only the PRIMARY_L and SECONDARY_L accounts can force Wi-Fi, and only while
         * isAccountEnabled is true for them; every other case answers false.
         */
        public static boolean isForceWifi(AccountType accountType) {
            if (isAccountEnabled(accountType)) {
                switch(accountType){
                case PRIMARY_L:
                case SECONDARY_L:
                    return getSharedPreferences().getBoolean(
                            accountType.getKey_forceWiFi(),
                            accountType.getDefault_forceWiFi());
                default:
                    break;
                }
            }
            return false;
        }

        /**
         * Always writes "force_localwifi" no matter which account it is meant for.
         */
        public static void setForceWiFi(boolean enable) {
            Editor editor = getSharedPreferences().edit();
            editor.putBoolean("force_localwifi", enable).apply();
        }

        /**
         * Set the account type using in making calls.
         *
         * @param accountType    The account type.
         */
        public static void setMakeCallAccount(MakeCallAccountType accountType) {
            Editor editor = getSharedPreferences().edit();
            editor.putString("phone_makecall_account", accountType.getValue()).apply();
        }

        /**
         * Get the account type using in making calls.
         *
         * @return    The account type.
         */
        public static MakeCallAccountType getMakeCallAccount() {
            // A missing key yields ASK, while a stored string that valueOf rejects yields PRIMARY.
            // The two fallbacks differ on purpose.
            final String key = "phone_makecall_account";
            final String defVal = DEFAULT_MAKECALL_ACCOUNT.getValue();
            final String value = getSharedPreferences().getString(key, defVal);
            try {
                return MakeCallAccountType.valueOf(value);
            }
            catch (Exception e) {
                return MakeCallAccountType.PRIMARY;
            }
        }

        /**
         * Set whether to check the registration state of account when making calls.
         * <b>Will be used when checking the UserAgent instances for calling.</b>
         *
         * @param check    Whether to check the registration state of account.
         */
        public static void setMakeCallAccountRegCheck(boolean check) {
            Editor editor = getSharedPreferences().edit();
            editor.putBoolean("phone_makecall_check_regStat", check).apply();
        }

        /**
         * Get whether to check the registration state of account when making calls.
         * <b>Will be used when checking the UserAgent instances for calling.</b>
         *
         * @return    Whether to check the registration state of account.
         */
        public static boolean isCheckMakeCallRegStat() {
            // The registration check is on unless turned off explicitly.
            return getSharedPreferences().getBoolean("phone_makecall_check_regStat", true);
        }

        /**
         * Decide which account to use in making calls.
         *
         * @return    A pair of (use the secondary account, ask the account), or null if no engine.
         */
        public static Pair<Boolean, Boolean> getMakeCallUaInfo() {

            // First element: place the call on the secondary user agent. Second: ask the user
            // which account to use. Both are false while a PRIMARY or SECONDARY choice is being
            // evaluated.
            final MakeCallAccountType acType = getMakeCallAccount();
            final boolean checkStat = isCheckMakeCallRegStat();

            final SipdroidEngine engine = Receiver.engine();
            if (engine == null) {
                return null;
            }

            final UserAgent primaryUa = engine.getActivePrimaryUa();
            final UserAgent secondaryUa = engine.getActiveSecondaryUa();

            boolean useSecondary = false;
            boolean askAccount = true;

            switch (acType) {
            // PRIMARY moves to the secondary only when a secondary UA exists, the primary is not
            // registered and the check is on.
            case PRIMARY:
                askAccount = false;
                useSecondary = secondaryUa != null
                        && !engine.isRegisterSucceed(primaryUa)
                        && checkStat;
                break;
            // SECONDARY stays on the secondary unless a primary exists, the secondary is not
            // registered and the check is on; only then does the call fall back to primary.
            case SECONDARY:
                askAccount = false;
                useSecondary = primaryUa == null
                        || engine.isRegisterSucceed(secondaryUa)
                        || !checkStat;
                break;
            // ASK needs both user agents to prompt. With the check on, an unregistered primary
            // forces the secondary and an unregistered secondary forces the primary; with the
            // check off, both present gives (false, true).
            default:
                if (secondaryUa == null) {
                    askAccount = false;
                    break;
                }

                if (primaryUa == null) {
                    askAccount = false;
                    useSecondary = true;
                    break;
                }

                if (checkStat) {
                    final boolean uaPriStat = engine.isRegisterSucceed(primaryUa);
                    final boolean uaSecStat = engine.isRegisterSucceed(secondaryUa);
                    // The primary is tested first, so when neither UA is registered the result is
                    // (true, false), the secondary.
                    if (!uaPriStat) {
                        askAccount = false;
                        useSecondary = true;
                        break;
                    }
                    if (!uaSecStat) {
                        askAccount = false;
                    }
                }
                break;
            }

            return new Pair<Boolean, Boolean>(useSecondary, askAccount);
        }

        /**
         * Store the data of the specified account.
         *
         * @param accountIdx        The index of account.
         * @param userName          The user name.
         * @param password          The password.
         * @param server            The server host.
         */
        public static void setAccountData(int accountIdx, String userName, String password, String server) {
            // All three values go through one editor, so a single apply() stores them together.
            // NONE writes nothing.
            final AccountType accountType = AccountType.fromIndex(accountIdx);
            if (accountType != AccountType.NONE) {
                Editor editor = getSharedPreferences().edit();
                editor.putString(accountType.getKey_userName(), userName)
                        .putString(accountType.getKey_password(), password)
                        .putString(accountType.getKey_server(), server)
                        .apply();
            }
        }

        /**
         * Return the specified user name.
         *
         * @return The user name.
         */
        public static String getUserName(int accountIdx) {
            return getUserName(AccountType.fromIndex(accountIdx));
        }

        /**
         * NONE gives "" rather than null. Other types return the stored or default name trimmed,
         * or null if both are null.
         */
        public static String getUserName(AccountType accountType) {
            switch(accountType) {
                case NONE:
                    return "";

                default:
                    final SharedPreferences preference = getSharedPreferences();
                    final String username = preference.getString(accountType.getKey_userName(), accountType.getDefault_userName());
                    if (username != null) {
                        return username.trim();
                    }
                    return username;
            }
        }

        /**
         * Return the specified display name.
         *
         * @return The display name.
         */
        public static String getDisplayName(int accountIdx) {
            return getDisplayName(AccountType.fromIndex(accountIdx));
        }
        /**
         * Same fallbacks as getUserName, but read from the display-name key.
         */
        private static String getDisplayName(AccountType accountType) {
            if (accountType == AccountType.NONE) return "";
            final SharedPreferences preference = getSharedPreferences();
            final String displayName = preference.getString(accountType.getKey_dispName(), accountType.getDefault_dispName());
            if (displayName != null) {
                return displayName.trim();
            }
            return displayName;
        }

        /**
         * Return the specified password.
         *
         * @return The password.
         */
        public static String getPassword(int accountIdx) {
            return getPassword(AccountType.fromIndex(accountIdx));
        }
        /**
         * The fallback is always "", not a per-account default, so an unset password reads as
         * empty.
         */
        private static String getPassword(AccountType accountType) {
            if (accountType == AccountType.NONE) return "";
            final SharedPreferences preference = getSharedPreferences();
            final String password = preference.getString(accountType.getKey_password(), "");
            if (password != null) {
                return password.trim();
            }
            return password;
        }

        /**
         * Only PRIMARY_L and PRIMARY_G carry a domain; every other account type, NONE included,
         * returns null.
         */
        public static String getDomain(int accountIdx) {
            final AccountType accountType = AccountType.fromIndex(accountIdx);
            switch(accountType) {
                case PRIMARY_L:
                case PRIMARY_G:
                    final SharedPreferences preference = getSharedPreferences();
                    final String domain = preference.getString(accountType.getKey_domain(), accountType.getDefault_domain());
                    if (domain != null) {
                        return domain.trim();
                    }
                    return domain;
                default:
                    return null;
            }
        }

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
		/**
		 * True only for the MOT_RECEPTION package type; isOutOnly returns true for that type
		 * before it reads storage, so this default only matters for other types, where it is
		 * false.
		 */
		private static final boolean DEFAULT_OUTONLY = PackageUtils
				.isPackageType(PackageUtils.PackageType.MOT_RECEPTION);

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
			int minute = DEFAULT_CALLREJECT_AUTO_CANCEL_INTERVAL;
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

/*
 * Reads and writes the phone's call, ringtone, codec, one-touch key, video and display settings
 * through static accessors over the SharedPreferences store that getSharedPreferences() returns.
 * Most getters read a key with a fixed default and convert the stored string to an int, float or
 * enum, falling back to a hard-coded value when parsing fails. Setters mostly write with apply().
 * Several results also depend on the package type from PackageUtils, on live headset or Bluetooth
 * state in Receiver, or on system audio settings. Those results are computed again on every call
 * and are not cached. One-touch key settings are kept per key by appending the key number to a key
 * prefix.
 */

        /**
         * 冗長PBXを使用するかどうかを返す。
         * 
         * @return true 2つ目のアカウント(3G または WLAN)にユーザ名とサーバが設定されている
         */
        public static boolean useRedundantPbx() {
            // For the OEM_ISLENET and OEM_TAYORERU packages the "useRedundantPbx" flag is never
            // read, so those packages always go on to check the second accounts.
            SharedPreferences prefs = getSharedPreferences();
            if (!PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ISLENET)
                    && !PackageUtils.isPackageType(PackageUtils.PackageType.OEM_TAYORERU)
                    && !prefs.getBoolean("useRedundantPbx", DEFAULT_USE_REDUNDANT_PBX)) {
                return false;
            }

            // A second account counts only when it is enabled and has both a non-empty user name
            // and a non-empty server; the 3G one is checked first, but either one is enough to
            // return true.
            if (prefs.getBoolean("3g2", false)) {
                String username = prefs.getString("username_3g2", "");
                String servername = prefs.getString("server_3g2", DEFAULT_SERVER_3G);
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(servername)) {
                    return true;
                }
            }
            if (prefs.getBoolean("wlan2", false)) {
                String username = prefs.getString("username2", "");
                String servername = prefs.getString("server2", DEFAULT_SERVER);
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(servername)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * プッシュ着信で着信通知を受け取るかどうかの設定値を返す。
         * 
         * @return true プッシュ着信で着信通知を受け取る
         * @see MotSettings.Phone#isIgnoreInvitePacket()
         */
        public static boolean usePushIncomingCall() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("enabled_pushcall", DEFAULT_ENABLED_PUSH);
        }

        public static boolean isActivateWhenPushCallReceived() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("activate_when_incoming_pushcall", DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED);
        }

        /**
         * inviteパケットを無視するか
         * 
         * @return true inviteパケットを無視する
         * @see MotSettings.Phone#usePushIncomingCall()
         */
        public static boolean isIgnoreInvitePacket() {
            // The variable holds the "ignore" flag, which defaults to true, so with push calls on
            // and nothing stored, INVITE packets are ignored.
            boolean useInvite = getSharedPreferences().getBoolean("ignore_invite_packet_when_using_pushcall", true);
            return usePushIncomingCall() && useInvite;
        }

        /**
         * プッシュ着信通知を受け取った後の呼び出しのタイムアウト
         * 
         * @return 設定値。数値でない場合は150
         */
        public static int getPushCallCallingTimeout() {
            SharedPreferences prefs = getSharedPreferences();
            // The default is also stored as a string, because the value is kept as text; a stored
            // "abc" makes parseInt throw, and the method returns 150.
            String value = prefs.getString("pushcallCallingTimeout", String.valueOf(DEFAULT_PUSHCALL_CALLING_TIMEOUT));
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return DEFAULT_PUSHCALL_CALLING_TIMEOUT;
            }
        }

        /**
         * 着信時に自動応答するか
         * 
         * @return true 自動応答する
         */
        public static boolean isAutoAnswerOn() {
            return getSharedPreferences().getBoolean("auto_on", false);
        }

        /**
         * イヤホンを接続していれば自動応答する
         * 
         * @return true イヤホンを接続していれば自動応答する
         * @see Receiver#headset
         */
        public static boolean isAutoAnswerHeadsetOn() {
            // Both conditions must hold at call time: the preference alone does not auto-answer
            // when Receiver.headset is 0 or below.
            return getSharedPreferences().getBoolean("auto_headset", false) && Receiver.headset > 0;
        }

        /**
         * Bluetoothヘッドセットから着信音を鳴らすか
         * 
         * @return true 着信の音声をBluetoothヘッドセットから出力させる
         */
        public static boolean isRingingFromBluetoothDevice() {
            return getSharedPreferences().getBoolean("ringtone_from_bt_headset", false);
        }

        /**
         * 着信相手の電話番号(P-CPI)を表示するか
         * 
         * @return true 着信相手の電話番号を表示する
         */
        public static boolean isShownArrivalNumber() {
            return getSharedPreferences().getBoolean("visible_pcpinumber", false);
        }

        /**
         * 相手が通話中だった場合のログを保存するか
         * 
         * @return true 相手が通話中の場合、その旨をログとして保存する
         */
        public static boolean isSaveBusyLog() {
            return getSharedPreferences().getBoolean("saveBusyLog", false);
        }

        /**
         * 着信拒否のログを保存するか
         * 
         * @return true 着信拒否のログを保存する
         */
        public static boolean isSaveRejectedLog() {
            return getSharedPreferences().getBoolean("saveRejectedLog", false);
        }

        /**
         * 不在着信がLEDで通知されるかどうか
         * 
         * @return true 不在着信がLEDで通知される
         */
        public static boolean isMissedCallNotificationLedOn() {
            return getSharedPreferences().getBoolean("notify", DEFAULT_NOTIFY);
        }

        public static String getAnswerMotion() {
            // 未設定または空の場合はタップ
            String defaultValue = "tap";
            String answerMotion = getSharedPreferences().getString("answer_motion", defaultValue);
            // The second check covers a key that is present but holds an empty string, which
            // getString returns in place of the default.
            return !TextUtils.isEmpty(answerMotion) ? answerMotion : "tap";
        }

        public static String getEndCallMotion() {
            // 未設定または空の場合はスライド
            String defaultValue = "slide";
            String endcallMotion = getSharedPreferences().getString("endcall_motion", defaultValue);
            return !TextUtils.isEmpty(endcallMotion) ? endcallMotion : "slide";
        }

        public static float getEarGain() {
            // The headset gain and the earpiece gain are stored under separate keys, so the same
            // call can return different values after a headset is plugged in.
            String key = Receiver.headset > 0 ? "heargain" : "eargain";
            try {
                Object value = getSharedPreferences().getString(key, "32.0");
                return Float.valueOf((String) value);
            } catch (NumberFormatException e) {
                // Reached for a stored value such as "loud"; the fallback matches the "32.0"
                // default.
                return 32;
            }
        }

        public static float getMicGain() {
            // MOT_RECEPTIONのみmicVolume に依存(MOT_RECEPTION では micgain は使わない)
            if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION)) {
                // For this package the gain is the reception mic volume shifted by 16, so a volume
                // of 4 gives 20.0, which is the same as the micgain default.
                return PreferenceUtils.getMicVolume() + 16;
            } else {
                String key;
                // A wired headset or a Bluetooth audio link both select the headset mic gain key.
                if (Receiver.headset > 0 || Receiver.hasBluetoothAudioConnection()) {
                    key = "hmicgain";
                } else {
                    key = "micgain";
                }
                try {
                    String value = getSharedPreferences().getString(key, "20.0");
                    return Float.valueOf(value);
                } catch (NumberFormatException e) {
                    return 20;
                }
            }
        }

        public static void setMicGain(int micgain) {
            // MOT_RECEPTIONのみmicVolume に依存 (MOT_RECEPTION では micgain は使わない )
            if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION)) {
                PreferenceUtils.setMicVolume(micgain);
            } else {
                // Only the non-headset "micgain" key is written, so the headset gain read by
                // getMicGain under "hmicgain" stays unchanged.
                getSharedPreferences().edit().putString("micgain", String.valueOf(micgain)).apply();
            }
        }

        public static boolean isVibrate() {
            Context context = DranoRelApp.getInstance();
            VibrateMode mode;
            try {
                // The mode is stored as its ordinal in string form, so the default is "1", which
                // is ON.
                String modestr = getSharedPreferences()
                        .getString("ip_vibrate", String.valueOf(DEFAULT_VIBRATE.ordinal()));
                // An out-of-range number such as "7" becomes FOLLOW_TERMINAL_SETTINGS through
                // fromOrdinal, while a non-numeric string falls to the catch and becomes ON.
                mode = VibrateMode.fromOrdinal(Integer.valueOf(modestr));
            } catch (Exception e) {
                mode = DEFAULT_VIBRATE;
            }
            switch (mode) {
            // The default label shares the OFF branch, so any mode not listed is treated as no
            // vibration.
            default:
            case OFF:
                return false;
            case ON:
                return true;
            case FOLLOW_TERMINAL_SETTINGS:
                // In this mode the system ringer state decides, so the result can change between
                // calls without any preference change.
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                switch (ringerMode) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    // Vibrate mode
                    return true;
                case AudioManager.RINGER_MODE_SILENT:
                case AudioManager.RINGER_MODE_NORMAL:
                    // Do "vibrate when ringing" setting check for silent and normal Ringer Mode
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // From Jelly Bean on, the system "vibrate when ringing" setting decides
                        // for both silent and normal ringer modes; a missing setting reads as 0,
                        // meaning no vibration.
                        int v = Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", 0);
                        return v != 0;
                    } else {
                        // Before Jelly Bean the legacy per-type vibrate setting for the ringer is
                        // used.
                        int callsVibrate = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

                        if (callsVibrate == AudioManager.VIBRATE_SETTING_OFF) {
                            // Do not vibrate
                            return false;
                        } else if (callsVibrate == AudioManager.VIBRATE_SETTING_ON) {
                            // Vibrate
                            return true;
                        } else if (callsVibrate == AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
                            // Vibrate only when silent
                            return ringerMode == AudioManager.RINGER_MODE_SILENT;
                        } else {
                            // Undefined flag
                            return false;
                        }

                    }
                default:
                    // Undefined Ringer Mode
                    return false;
                }
            }
        }

        public static boolean useCustomeRingtone() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("useCustomeRingtone", false);
        }

        public static String getRingtone() {
            SharedPreferences prefs = getSharedPreferences();
            // "default" is returned when no ringtone has been chosen; callers get the string and
            // not a resolved URI.
            return prefs.getString("sipringtone", DEFAULT_SIPRINGTONE);
        }

        public static void setRingtone(String pref) {
            getSharedPreferences().edit().putString("sipringtone", pref).apply();
        }

        public static String getRingtoneExt() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getString("sipringtone_ext", DEFAULT_SIPRINGTONE);
        }

        public static void setRingtoneExt(String pref) {
            getSharedPreferences().edit().putString("sipringtone_ext", pref).apply();
        }

        /**
         * Extra ringtones are kept in numbered pairs: "ext_num_N" holds the extension number and
         * "sipringtone_ext_N" holds its ringtone, with N the user_seqno.
         */
        public static String getExtraRingtoneExtnum(int user_seqno) {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getString("ext_num_" + String.valueOf(user_seqno), "");
        }

        public static String getExtraRingtone(int user_seqno) {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getString("sipringtone_ext_" + String.valueOf(user_seqno), DEFAULT_SIPRINGTONE);
        }

        public static String getCodecs() {
            SharedPreferences prefs = getSharedPreferences();
            // The value is a space-separated list of codec numbers, the same format that setCodecs
            // writes.
            return prefs.getString("codecs_new", "0 103");
        }

        /**
         * Codecs whose numbers are 0 and 103 give "0 103", matching the getCodecs default; an
         * empty list stores "", not the default.
         */
        public static void setCodecs(List<Codec> list) {
            // コーデック番号を空白区切りで保存する
            StringBuilder sb = new StringBuilder();
            for (Codec codec : list) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(codec.number());
            }
            // commit() で同期的に保存する
            getSharedPreferences().edit().putString("codecs_new", sb.toString()).commit();
        }

        public static boolean useParkKey() {
            SharedPreferences prefs = getSharedPreferences();
            // Park key use is read from the MWI_enabled key, the same flag that getParkPrefix
            // checks.
            return prefs.getBoolean("MWI_enabled", DEFAULT_MWI_ENABLED);
        }

        public static boolean useLineKey() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("LINEKEY_enabled", false);
        }

        public static String getParkPrefix() {
            SharedPreferences prefs = getSharedPreferences();
            // With the flag off, the prefix is empty even if "prefix_park" is stored.
            if (prefs.getBoolean("MWI_enabled", DEFAULT_MWI_ENABLED)) {
                return prefs.getString("prefix_park", "6");
            } else {
                return "";
            }
        }

        public static int getOneTouchKeyNo(String key) {
            try {
                if (key != null) {
                    // The number is whatever follows the first nine characters, so "onetouch_3"
                    // gives 3; a key that is shorter or not numeric there is logged and gives 0,
                    // and null gives 0 without logging.
                    return Integer.valueOf(key.substring(9));
                }
            } catch (Exception e) {
                LogUtils.put(null, "Invalid keyName: " + key);
            }
            return 0;
        }

        public static OneTouchKey.Type getOneTouchKeyType(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_type_" + key_no;
            String strValue = prefs.getString(key, DEFAULT_ONETOUCH_TYPE);
            // fromValue maps the stored string back to the enum; the default string is
            // MANUAL_CALL_SETTINGS's value.
            return OneTouchKey.Type.fromValue(strValue);
        }

        public static void setOneTouchKeyType(int key_no, OneTouchKey.Type type) {
            String key = "onetouch_type_" + key_no;
            getSharedPreferences().edit().putString(key, type.getValue()).apply();
        }

        public static OneTouchKey.RecordType getOneTouchKeyRecType(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_rec_" + key_no;
            String strValue = prefs.getString(key, DEFAULT_ONETOUCH_RECTYPE);
            return OneTouchKey.RecordType.fromValue(strValue);
        }

        public static String getOneTouchKeyRecNum(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_rec_number_" + key_no;
            return prefs.getString(key, "");
        }

        /**
         * The record type and the number are written in one editor, so both change together when
         * it is applied.
         */
        public static void setOneTouchKeyRec(int key_no, OneTouchKey.RecordType type, String number) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString("onetouch_rec_" + key_no, type.getValue());
            editor.putString("onetouch_rec_number_" + key_no, number);
            editor.apply();
        }

        public static OneTouchKey.ForwardType getOneTouchKeyForwardType(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_forward_type_" + key_no;
            String strValue = prefs.getString(key, DEFAULT_ONETOUCH_FWDTYPE);
            return OneTouchKey.ForwardType.fromValue(strValue);
        }

        public static OneTouchKey.ForwardCondType getOneTouchKeyForwardCondType(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_forward_cond_" + key_no;
            String strValue = prefs.getString(key, DEFAULT_ONETOUCH_FWDCOND);
            return OneTouchKey.ForwardCondType.fromValue(strValue);
        }

        public static String getOneTouchKeyForwardNum(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_forward_number_" + key_no;
            return prefs.getString(key, "");
        }

        public static void setOneTouchKeyForwardTypeNum(int key_no, String number) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // The forward type is derived from the number: an empty number stores "off", any other
            // stores "on", so the two keys stay consistent.
            editor.putString("onetouch_forward_type_" + key_no, number.length() > 0 ? "on" : "off");
            editor.putString("onetouch_forward_number_" + key_no, number);
            editor.apply();
        }

        public static OneTouchKey.PickupType getOneTouchKeyPickupType(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_pickup_" + key_no;
            String strValue = prefs.getString(key, DEFAULT_ONETOUCH_PICKUP);
            return OneTouchKey.PickupType.fromValue(strValue);
        }

        public static AccountType getOneTouchKeyRejectExtAccType(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "reject_ext_acc_" + key_no;
            // The account is stored as an index string; "0" is used when nothing has been stored.
            String strIndex = prefs.getString(key, "0");
            AccountType type = null;
            if (null != strIndex) {
                try {
                    type = AccountType.fromIndex(Integer.valueOf(strIndex));
                    // Only the four listed account types are kept; fromIndex returning any other
                    // type gives null.
                    switch (type) {
                    case PRIMARY_L:
                    case PRIMARY_G:
                    case SECONDARY_L:
                        break;
                    case SECONDARY_G:
                        // redundant-pbxを使用する場合は、2->1 に変更
                        if (useRedundantPbx()) {
                            type = AccountType.PRIMARY_G;
                        }
                        break;
                    default:
                        type = null;
                        break;
                    }
                } catch (Exception e) {
                }
            }
            return type;
        }

        public static String getOneTouchKeyManualCallTo(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_manual_num_" + key_no;
            return prefs.getString(key, "");
        }

        public static String getOneTouchKeyManualName(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_manual_name_" + key_no;
            return prefs.getString(key, "");
        }

        public static boolean isRingCallQualityWarning() {
            return getSharedPreferences().getBoolean("q_warning", false);
        }

        public static boolean isShowCallQuality() {
            return getSharedPreferences().getBoolean("q_value", false);
        }

        public static final boolean useNotifyWiFiDisconnected() {
            return getSharedPreferences().getBoolean("notifyWifiDisconn", false);
        }

        public static int getRegisterPeriod() {
            SharedPreferences prefs = getSharedPreferences();
            // The period is stored as text; a missing or non-numeric value gives 1200.
            String value = prefs.getString("register_period", "1200");
            try {
                return Integer.valueOf(value);
            } catch (Exception e) {
                return Integer.valueOf("1200");
            }
        }

        public static int getOptionPeriod() {
            SharedPreferences prefs = getSharedPreferences();
            // DEFAULT_OPTION_PERIOD is declared below, which is fine because a static final String
            // constant is set before any method runs; "60" is also the fallback for non-numeric
            // values.
            String value = prefs.getString("option_period", DEFAULT_OPTION_PERIOD);
            try {
                return Integer.valueOf(value);
            } catch (Exception e) {
                return Integer.valueOf(DEFAULT_OPTION_PERIOD);
            }
        }

        public static int getSubscribePeriod() {
            SharedPreferences prefs = getSharedPreferences();
            String value = prefs.getString("subscribe_period", "1200");
            try {
                return Integer.valueOf(value);
            } catch (Exception e) {
                return Integer.valueOf("1200");
            }
        }

        public static int getJitterBufferSize() {
            SharedPreferences prefs = getSharedPreferences();
            // 0 is both the default and the fallback when the stored size is not a number.
            String value = prefs.getString("jitterBufferSize", "0");
            try {
                return Integer.valueOf(value);
            } catch (Exception e) {
                return Integer.valueOf("0");
            }
        }

        /**
         * keepalive 機能のping 周期を秒で取得
         * 
         * @return 0以上の値:keepalive 機能のping 周期
         */
        public static int getPushHeartbeatPeriod() {
            SharedPreferences prefs = getSharedPreferences();
            // The stored value is in minutes and the result is in seconds, so "5" gives 300; a
            // missing or non-numeric value gives 0.
            String value = prefs.getString("heartbeat_period", "0");
            int min = 0;
            try {
                min = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
            return min * 60;
        }

        public static int getPtime() {
            SharedPreferences prefs = getSharedPreferences();
            String value = prefs.getString("ptime", "20");
            return Integer.valueOf(value);
        }

        public static boolean isAlwaysShownSettingsMenu() {
            return getSharedPreferences().getBoolean("showSettings", true);
        }

        public static boolean isRingDisconnectTone() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("ringDisconnectTone", true);
        }

        public static String getTheme(boolean allowUseLandscapeScreem) {
            // When landscape is not allowed the default theme is the empty string rather than the
            // global default theme name.
            String defValue = allowUseLandscapeScreem ? GlobalParam.getDefaultThemeName() : "";
            return getSharedPreferences().getString("theme", defValue);
        }

        public static void setTheme(String pref) {
            getSharedPreferences().edit().putString("theme", pref).apply();
        }

        public static boolean useLandscapeScreen() {
            return getSharedPreferences().getBoolean("useLandscapeScreen", false);
        }

        public static void setUseLandscapeScreen(boolean useLandscapeScreen) {
            getSharedPreferences().edit().putBoolean("useLandscapeScreen", useLandscapeScreen).apply();
        }

        public static boolean isHideMenuTab() {
            return getSharedPreferences().getBoolean("hideMenuTab", true);
        }

        public static boolean isUnactivateMenuInBlueTheme() {
            return getSharedPreferences().getBoolean("unactivateMenuButton_blueTheme", false);
        }

        public static boolean isProximityScreenOffWakeLock() {
            // The entrance and reception packages never use the proximity wake lock, whatever is
            // stored.
            switch (PackageUtils.getPackageType()) {
            case MOT_ENTRANCE:
            case MOT_ENTRANCE_CLIENT:
            case MOT_RECEPTION:
                return false;
            default:
                return getSharedPreferences().getBoolean("proximityScreenOffWakeLock", DEFAULT_PROXIMITY_SCREEN_OFF_WAKE_LOCK);
            }
        }

        public static boolean useMicMute() {
            // Landscape-screen use forces mic mute on and skips the stored preference.
            if (GlobalParam.useLandscapeScreen()) {
                return true;
            }

            return getSharedPreferences().getBoolean("useMicMute", true);
        }

        /**
         * エコーキャンセラを使用するかの設定値を返す。
         * 
         * @return true エコーキャンセラを使用する
         */
        public static boolean isUseEchoCanceller() {
            return getSharedPreferences().getBoolean("useEchoCanceller", true);
        }

        public static void setUseEchoCanceller(boolean useEchoCanceller) {
            getSharedPreferences().edit().putBoolean("useEchoCanceller", useEchoCanceller).apply();
        }

        public static void setVideoMode(VideoMode value) {
            getSharedPreferences().edit().putString("videoMode", String.valueOf(value.ordinal())).apply();
        }

        public static VideoMode getVideoMode() {
            SharedPreferences prefs = getSharedPreferences();
            // The stored ordinal string "0" means NONE; a non-numeric value is caught below and
            // also gives NONE.
            String modeString = prefs.getString("videoMode", String.valueOf(DEFAULT_VIDEOMODE.ordinal()));
            VideoMode videoMode = VideoMode.NONE;
            try {
                videoMode = VideoMode.fromOrdinal(Integer.valueOf(modeString));
            } catch (Exception e) {
            }
            return videoMode;
        }

        public static boolean useVideo() {
            // The entrance packages always use video; other packages use it for any mode other
            // than NONE, including RECEIVE_ONLY.
            return PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE_CLIENT)
                    || PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE)
                    || getVideoMode() != VideoMode.NONE;
        }

        public static boolean enableMakeVideoCall() {
            if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE_CLIENT)
                    || PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE)) {
                return true;
            }
            VideoMode videoMode = getVideoMode();
            // RECEIVE_ONLY allows video in useVideo but not making video calls, so the two methods
            // differ for that mode only.
            return videoMode != VideoMode.NONE && videoMode != VideoMode.RECEIVE_ONLY;
        }

        public static void setUseVideoCallWithInnerCamera(boolean value) {
            // The flag is stored under "camera_type" as a boolean.
            getSharedPreferences().edit().putBoolean("camera_type", value).apply();
        }

        public static boolean isMoveHomeAfterOutgoingCall() {
            return getSharedPreferences().getBoolean("moveHome", DEFAULT_MOVEHOME);
        }

/*
 * Keeps the phone's user settings as static accessors over one shared preference store, grouped
 * into nested classes for the transceiver account, line keys, a headset option and one-touch keys,
 * plus enums that turn stored strings or ordinals back into typed values. Most getters read one
 * key with a fixed default. Where a number is stored as a string, the getter parses it and falls
 * back to a sentinel or default when parsing fails. The transceiver account accessors pass
 * AccountType.TRANSCEIVER to Phone's account methods, so that account shares their storage
 * logic. A few getters return fixed constants and never read storage.
 */
        /**
         * Most accessors here only bind the account-type argument to TRANSCEIVER. The port rules,
         * the permission flags and the unmute mode are handled locally against the same preference
         * store.
         */
        public static class Transceiver {
            /**
             * The mode is stored as the string form of its ordinal, so this default is written as
             * String.valueOf(HOLD.ordinal()) when read; reordering the enum changes what stored
             * values mean.
             */
            public static final TransceiverUtils.UnmuteActionMode DEFAULT_UNMUTE_ACTION_MODE = TransceiverUtils.UnmuteActionMode
                    .HOLD;
            public static final boolean DEFAULT_ACCOUNT_ENABLE = true;
            public static final String PREF_UNMUTE_ACTION_MODE = "transceiver_unmuteActionMode";
            public static final String PREF_ACCOUNT_TENANTCODE = "transceiver_acc_tenantCode";
            public static final String PREF_ACCOUNT_USERNAME = "transceiver_acc_userName";
            public static final String PREF_ACCOUNT_PASSWORD = "transceiver_acc_password";
            public static final String PREF_ACCOUNT_DISPLAYNAME = "transceiver_acc_dispName";
            public static final String PREF_ACCOUNT_SIP_PROTOCOL = "transceiver_sipProtocol";
            public static final String PREF_ACCOUNT_SERVER = "transceiver_acc_server";
            public static final String PREF_ACCOUNT_SIP_PORT = "transceiver_acc_sipPort";
            /**
             * Holds a port that is not in the allowed list, paired with PREF_ACCOUNT_SIP_PORT set
             * to "0" by setSipPortManual.
             */
            public static final String PREF_ACCOUNT_SIP_PORT_MANUAL = "transceiver_acc_sipPort_manual";
            public static final String PREF_ACCOUNT_ENABLE = "transceiver_acc_enable";

            /**
             * These flags are written only together through setPermissions and read with a default
             * of false, so an unset flag reads as no permission.
             */
            private static final String PREF_CAN_EDIT_CONFERERNCE_INFO = "transceiver_permission_editGroup";
            private static final String PREF_CAN_INVITE_TO_CONFERRENCE = "transceiver_permission_invite";
            private static final String PREF_CAN_FORCE_OUT = "transceiver_permission_forceOut";

            public static boolean isAccountEnable() {
                return isAccountEnabled(Phone.AccountType.TRANSCEIVER);
            }

            public static void setAccountEnable(boolean enable) {
                Phone.setAccountEnable(Phone.AccountType
                        .TRANSCEIVER, enable);
            }

            public static String getTenantCode() {
                return Phone.getTenantCode(Phone
                        .AccountType.TRANSCEIVER);
            }

            public static String getUserName() {
                return Phone.getUserName(Phone .AccountType.TRANSCEIVER);
            }

            public static String getPassword() {
                return Phone.getPassword(Phone .AccountType.TRANSCEIVER);
            }

            public static String getDisplayName() {
                return Phone.getDisplayName(Phone.AccountType.TRANSCEIVER);
            }

            public static String getServer() {
                return Phone.getServerAddr(Phone .AccountType.TRANSCEIVER);
            }

            public static String getSipProtocol() {
                return Phone.getSipProtocol(Phone.AccountType.TRANSCEIVER);
            }

            public static int getSipPort() {
                return Phone.getSipPort(Phone.AccountType.TRANSCEIVER);
            }

            private static void setSipPort(int port) {
                Phone.setSipPort(Phone.AccountType.TRANSCEIVER, port);
            }

            /**
             * Accepts any int but stores it one of two ways, decided by whether it appears in
             * R.array.port_values. Each array entry is parsed with Integer.parseInt, so a
             * non-numeric entry throws NumberFormatException here. Example: if the array holds
             * "5060", setSipPortManual(5060) goes through setSipPort, while 5099 stores "0" under
             * the port key and 5099 under the manual key.
             */
            public static void setSipPortManual(int port) {
                boolean isFound = false;
                String[] ports = DranoRelApp.getInstance().getResources().getStringArray(jp.dranorel.R.array.port_values);
                for (String p : ports) {
                    if (port == Integer.parseInt(p)) {
                        isFound = true;
                        break;
                    }
                }
                if (isFound) {
                    setSipPort(port);
                } else {
                    // Both keys go in one editor so they are written together; the port key is
                    // stored as a String while the manual key is an int, and apply writes to disk
                    // asynchronously.
                    getSharedPreferences().edit()
                            .putString(PREF_ACCOUNT_SIP_PORT, "0")
                            .putInt(PREF_ACCOUNT_SIP_PORT_MANUAL, port)
                            .apply();
                }
            }

            /**
             * 管理者権限をセットする
             * @param canEditConferenceInfo グループ情報変更権限
             * @param canInviteMember メンバー招待権限
             * @param canForceOutMember メンバー強制退席権限
             */
            public static void setPermissions(boolean canEditConferenceInfo, boolean canInviteMember, boolean canForceOutMember) {
                // All three flags are put in one edit so a reader never sees them half updated
                // through this path.
                getSharedPreferences().edit()
                        .putBoolean(PREF_CAN_EDIT_CONFERERNCE_INFO, canEditConferenceInfo)
                        .putBoolean(PREF_CAN_INVITE_TO_CONFERRENCE, canInviteMember)
                        .putBoolean(PREF_CAN_FORCE_OUT, canForceOutMember)
                        .apply();
            }

            /**
             * グループ情報の変更を許可しているかを返す
             * @return グループ情報変更権限が有る場合のみtrueを返す
             */
            public static boolean canEditConferenceInfo() {
                // Defaults to false so that an install that never received permissions grants
                // none.
                return getSharedPreferences().getBoolean(PREF_CAN_EDIT_CONFERERNCE_INFO, false);
            }

            /**
             * メンバーのグループへの招待を許可しているかを返す
             * @return メンバー招待権限がある場合のみtrueを返す
             */
            public static boolean canInviteMember() {
                return getSharedPreferences().getBoolean(PREF_CAN_INVITE_TO_CONFERRENCE, false);
            }

            /**
             * 音声通話中メンバー退席させることが可能な場合のみtrueを返す
             * @return メンバー強制退席権限がある場合のみtrueを返す
             */
            public static boolean canForceOutMember() {
                return getSharedPreferences().getBoolean(PREF_CAN_FORCE_OUT, false);
            }

            /**
             * Reads the ordinal as a string, defaulting to the string of HOLD's ordinal, then
             * converts it to an Integer and maps it through fromOrdinal.
             */
            public static TransceiverUtils.UnmuteActionMode getUnmuteActionMode() {
                String strMode = getSharedPreferences().getString(
                        PREF_UNMUTE_ACTION_MODE,
                        String.valueOf(DEFAULT_UNMUTE_ACTION_MODE.ordinal()));
                try {
                    // The catch takes any Exception, covering NumberFormatException as well as
                    // anything fromOrdinal throws. Example: a stored "abc" fails to parse and
                    // yields HOLD.
                    return TransceiverUtils.UnmuteActionMode.fromOrdinal(Integer.valueOf(strMode));
                } catch (Exception e) {
                    // 数値に変換できないなど
                    return DEFAULT_UNMUTE_ACTION_MODE;
                }
            }

            /**
             * Indexes the names array by ordinal, so the resource array order must match the enum
             * order; an array shorter than the enum throws ArrayIndexOutOfBoundsException.
             */
            public static String getUnmuteActionModeName() {
                TransceiverUtils.UnmuteActionMode mode = getUnmuteActionMode();
                return DranoRelApp.getInstance().getResources()
                        .getStringArray(jp.dranorel.R.array.transceiver_unmuteActionMode_names)[mode.ordinal()];
            }
        }

        /**
         * Keys in this class are string literals, so renaming one leaves previously stored values
         * unread and the getter falls back to its default.
         */
        public static boolean isShowRegisterFailedReason() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("showRegFailedReason", false);
        }

        public static boolean isShowCallingFailedReason() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("showCallingFailedReason", false);
        }

        public static boolean useCallsignIntercom() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("useCallsignIntercom", false);
        }

        public static int getAudioSrc() {
            SharedPreferences prefs = getSharedPreferences();
            // Stored as a string and parsed here; -1 marks a missing or non-numeric value.
            // Example: "3" gives 3, while "" or "x" gives -1.
            String src = prefs.getString("audio_src", String.valueOf(DEFAULT_AUDIOSRC_DEBUG));
            int value;
            try {
                value = Integer.parseInt(src);
            } catch (Exception e) {
                value = DEFAULT_AUDIOSRC_DEBUG;
            }
            return value;
        }

        public static void setAudioSrc(int i) {
            getSharedPreferences().edit().putString("audio_src", String.valueOf(i)).apply();
        }

        public static float getTransmitBuffer() {
            SharedPreferences prefs = getSharedPreferences();
            // Same pattern as getAudioSrc with floats: "0.5" gives 0.5f, and a missing or
            // unparsable value gives -1.0f.
            String buf = prefs.getString("audio_buf", String.valueOf(DEFAULT_AUDIOBUF_DEBUG));
            float value;
            try {
                value = Float.parseFloat(buf);
            } catch (Exception e) {
                // 数値に変換できないなど
                value = DEFAULT_AUDIOBUF_DEBUG;
            }
            return value;
        }

        public static float getReceiveBuffer() {
            SharedPreferences prefs = getSharedPreferences();
            // Mirrors getTransmitBuffer under the key "play_buf", with the same -1.0f fallback.
            String buf = prefs.getString("play_buf", String.valueOf(-1.0f));
            float value;
            try {
                value = Float.parseFloat(buf);
            } catch (Exception e) {
                // 数値に変換できないなど
                value = -1.0f;
            }
            return value;
        }

        public static boolean useViaHeaderReceived() {
            SharedPreferences prefs = getSharedPreferences();
            // Unlike most flags here, this defaults to true when never set.
            return prefs.getBoolean("useViaReceived", true);
        }

        /**
         * PSTNでの着信中に他の着信もしくは切替を受け付けるかどうか
         *
         * @return PSTNでの着信中に他の着信もしくは切替を受け付ける場合は true。
         *         PSTNでの着信中に他の着信もしくは切替を行わない場合は false。
         */
        public static boolean isPstnCallWaitingHandlingFlgOn() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("pstnCallWaitingHandlingFlg", false);
        }

        /**
         * The flag is negative: true means the network monitor is not used, and the default false
         * keeps it in use.
         */
        public static boolean isNotUseNetworkMonitor() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("notUseNetworkMonitorFlg", false);
        }

        public static boolean isRestartSipPortOnRegTimedOut() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("restartSipPort", false);
        }

        /**
         * Returns false whenever GlobalParam.isPhoneType(GlobalParam.TYPE_XPERIA_XZS) holds, whatever the stored flag
         * says.
         */
        public static boolean isForceBTSco() {
            // 特定の機種では取得しない
            if (GlobalParam.isPhoneType(GlobalParam.TYPE_XPERIA_XZS)) {
                return false;
            }
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("forciblyGetBTSco", false);
        }

        public static boolean isIgnoreBluetoothDeviceEvent() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("ignoreBluetoothDeviceEvent", false);
        }

        public static boolean isSendCallEndedEvent() {
            SharedPreferences prefs = getSharedPreferences();
            // Defaults to true, so the event is sent unless the flag has been cleared.
            return prefs.getBoolean("sendCallEndedEvent", true);
        }

        /**
         * The stored flag counts only while the PHONE function is available; otherwise the result
         * is false even if "on" is stored as true.
         */
        public static boolean isOn() {
            if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE)) {
                return false;
            }
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("on", false);
        }

        /**
         * Returns true only on an off-to-on change. Example: current false and on true writes, may
         * register the push token, and returns true; current true and on true returns false.
         * Because current comes from isOn, when the PHONE function is unavailable every
         * setOn(true) returns true.
         */
        public static boolean setOn(boolean on) {
            // Must be read before the write below, or the previous state would be lost.
            boolean current = isOn();
            SharedPreferences prefs = getSharedPreferences();
            // commit writes synchronously, so the new value is already stored before the push
            // token registration that follows.
            prefs.edit().putBoolean("on", on).commit();
            if (!current && on) {
                if (usePushMessage()) {
                    DranoRelApp.registerPushToken();
                }
                return true;
            }
            return false;
        }

        public static void setSetModeFlg(boolean setModeFlg) {
            getSharedPreferences().edit().putBoolean("setmode", setModeFlg).apply();
        }

        public static boolean isSetModeFlgOn() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("setmode", false);
        }

        /**
         * This getter and the three after it return fixed values and read no preference, so no
         * stored setting can change them.
         */
        public static String getQValue() {
            return "1.00";
        }

        public static boolean isMmtelOn() {
            return false;
        }

        public static boolean isSaveIpHistoryOnly() {
            return true;
        }

        public static int getDozeWakeupPeriod() {
            return DEFAULT_DOZE_WAKEUP_PERIOD;
        }

        /**
         * SIP NAT を使うかの判定
         *
         * @param useStun
         *            use_stun の設定値
         * @param isSimActivated
         *            SIMカードステータス Activated -> true
         * @return true: 使用する
         */
        public static boolean isSipNatOn(int useStun, boolean isSimActivated) {

            // Acts as a small table on useStun: 3 always enables NAT, 2 only with an activated
            // SIM, 1 only without one, and any other value never. Example: useStun 2 with
            // isSimActivated false gives false.
            return ((useStun == 3)
                    || (useStun == 2 && isSimActivated)
                    || (useStun == 1 && !isSimActivated));

        }

        /**
         * 固定音量を使用するかの判定
         *
         * @return true: 固定音量を使用
         */
        public static boolean useFixedVol() {
            // false : 通常の処理を実施（ユーザのリングボリューム設定に従う）
            // true : 一定の音量
            return false;
        }

        /**
         * Each key is a prefix plus the 1-based position padded to two digits by %02d: position 0
         * gives "linekey_01" and position 9 gives "linekey_10"; from position 99 on the number has
         * three digits.
         */
        public static class LineKey {
            protected static final String PREF_PARK_POS_PREFIX = "lineppos_";
            protected static final String PREF_LINE_POS_PREFIX = "linekpos_";
            protected static final String PREF_KEYTYPE_PREFIX = "linekey_";
            protected static final String PREF_LINE_TELNUM_PREFIX = "linetelnum_";
            protected static final String PREF_LINE_RINGTONE_PREFIX = "sipringtone_";

            public static final String DEFAULT_LINE = "line";
            public static final String DEFAULT_PARK = "park";

            /**
             * Only a stored value exactly equal to "line" counts; a missing, empty or other value
             * is treated as park and gives false.
             */
            public static boolean isType_Line(int pos) {
                String type = getKeyType(pos);
                if (TextUtils.isEmpty(type)) {
                    type = DEFAULT_PARK;
                }
                return DEFAULT_LINE.equals(type);
            }

            private static String getKeyType(int pos) {
                String key = String.format("%1$s%2$02d", PREF_KEYTYPE_PREFIX, pos + 1);
                return getSharedPreferences().getString(key, DEFAULT_PARK);
            }

            /**
             * Returns "0" when no park number is stored for that key.
             */
            public static String getParkKeyNo(int keyPos) {
                String key = String.format("%1$s%2$02d", PREF_PARK_POS_PREFIX, keyPos + 1);
                return getSharedPreferences().getString(key, "0");
            }

            /**
             * 回線番号を取得する
             *
             * @param keyPos
             *            物理キー（オプションのLinekey含む）の位置
             * @return "L"に続く回線番号の文字列
             */
            public static String getLineNo(int keyPos) {
                // An unset key yields "L00"; otherwise the stored string is used as is. Example:
                // keyPos 2 with "5" stored under "linekpos_03" gives "L5".
                String key = String.format("%1$s%2$02d", PREF_LINE_POS_PREFIX, keyPos + 1);
                return "L" + getSharedPreferences().getString(key, "00");
            }

            /**
             * ハードキーに設定した官線の番号を取得する
             *
             * @param keyPos
             *            物理キー（オプションのLinekey含む）の位置
             * @return 官線番号
             */
            public static String getLineTelNum(int keyPos) {
                String key = String.format("%1$s%2$02d", PREF_LINE_TELNUM_PREFIX, keyPos + 1);
                // Returns an empty string, not null, when the key has no number stored.
                return getSharedPreferences().getString(key, "");
            }

            /**
             * ハードキーに設定した着信音を取得する
             *
             * @param lineNumber
             *            物理キー（オプションのLinekey含む）の位置
             * @return ハードキーの着信音の設定
             */
            public static String getLineRingtone(int lineNumber) {
                // Although the parameter is named lineNumber, it gets the same +1 offset as the
                // key positions above, so 0 reads "sipringtone_01".
                String key = String.format("%1$s%2$02d", PREF_LINE_RINGTONE_PREFIX, lineNumber + 1);
                return getSharedPreferences().getString(key, DEFAULT_SIPRINGTONE);
            }
        }

        public static class JabraBP {
            public static final String USE_HEADSET = "jabra_useHeadset";

            /**
             * A single boolean option defaulting to false; the setter below writes it with apply,
             * which is asynchronous.
             */
            public static boolean isUseHeadset() {
                SharedPreferences prefs = getSharedPreferences();
                return prefs.getBoolean(USE_HEADSET, false);
            }

            public static void setUseHeadset(boolean useHeadset) {
                getSharedPreferences().edit().putBoolean(USE_HEADSET, useHeadset).apply();
            }
        }

        public enum MotionType {
            TAP, SLIDE, KEY
        }

        /**
         * Each enum here stores a short lowercase code and maps it back with a case-sensitive
         * equals. A null or unknown code gives a fixed default: NONE, REC_ON, OFF, UNCOND or ALL.
         */
        public static class OneTouchKey {
            public enum Type {
                NONE("none"),
                RECORD("rec"),
                FORWARD("forward"),
                PICKUP("pickup"),
                OUTONLY("outonly"),
                REJECT_EXTCALL("reject_extcall"),
                MANUAL("manual");

                private String mValue;

                Type(String value) {
                    mValue = value;
                }

                private String getValue() {
                    return mValue;
                }

                /**
                 * Example: "rec" gives RECORD, while "REC" or null gives NONE, because equals is
                 * called on the stored code and returns false for null.
                 */
                public static Type fromValue(String value) {
                    for (Type type : Type.values()) {
                        if (type.getValue().equals(value)) {
                            return type;
                        }
                    }

                    return Type.NONE;
                }
            }

            public enum RecordType {
                REC_ON("on"),
                REC_OFF("off"),
                PLAY("play");

                private String mValue;

                RecordType(String value) {
                    mValue = value;
                }

                public String getValue() {
                    return mValue;
                }

                /**
                 * An unrecognized value falls back to REC_ON, not to REC_OFF.
                 */
                public static RecordType fromValue(String value) {
                    for (RecordType type : RecordType.values()) {
                        if (type.getValue().equals(value)) {
                            return type;
                        }
                    }

                    return RecordType.REC_ON;
                }
            }

            public enum ForwardType {
                OFF("off"),
                ON("on");

                private String mValue;

                ForwardType(String value) {
                    mValue = value;
                }

                public String getValue() {
                    return mValue;
                }

                public static ForwardType fromValue(String value) {
                    for (ForwardType type : ForwardType.values()) {
                        if (type.getValue().equals(value)) {
                            return type;
                        }
                    }

                    return ForwardType.OFF;
                }
            }

            public enum ForwardCondType {
                UNCOND("uncond"),
                NO_ANSWER("noanswer"),
                BUSY("busy"),
                NO_REPLY("noreply");

                private String mValue;

                ForwardCondType(String value) {
                    mValue = value;
                }

                private String getValue() {
                    return mValue;
                }

                public static ForwardCondType fromValue(String value) {
                    for (ForwardCondType type : ForwardCondType.values()) {
                        if (type.getValue().equals(value)) {
                            return type;
                        }
                    }

                    return UNCOND;
                }
            }

            public enum PickupType {
                ALL("all"),
                OUT("out"),
                EXT("ext");

                private String mValue;

                PickupType(String value) {
                    mValue = value;
                }

                private String getValue() {
                    return mValue;
                }

                public static PickupType fromValue(String value) {
                    for (PickupType type : PickupType.values()) {
                        if (type.getValue().equals(value)) {
                            return type;
                        }
                    }

                    return PickupType.ALL;
                }
            }
        }

/*
 * Builds the settings screen on PreferenceActivity and holds the lookup tables for per-account
 * preferences. Phone.AccountType maps each SIP account slot to the preference key and default
 * value of each of its fields. HeaderAdapter draws the header rows and fills cloud and chat titles
 * with labels read from the current theme. Two dialog listeners turn a chosen index in the
 * exported-profile list into a file under DIR_EXPORTED_FILES. One passes that file on for delete
 * confirmation; the other imports it in the background and reports the result.
 */

        /**
         * アカウント
         */
        public enum AccountType {

            /**
             * Declaration order is part of the contract: getIndex returns the ordinal, and
             * fromIndex hard-codes the same numbers, so inserting or reordering constants breaks
             * the round trip.
             */
            NONE, PRIMARY_L, PRIMARY_G,
            SECONDARY_L, SECONDARY_G, TRANSCEIVER;

            /**
             * Returns the zero-based declaration position, e.g. NONE gives 0 and TRANSCEIVER gives
             * 5.
             */
            public int getIndex() {
                return ordinal();
            }

            /**
             * Reverses getIndex for 1 through 5, e.g. fromIndex(3) gives SECONDARY_L, whose
             * ordinal is 3. Zero, negative and out-of-range values all fall to NONE, so bad input
             * never throws.
             */
            public static AccountType fromIndex(int val) {
                switch (val) {
                case 1:
                    return PRIMARY_L;
                case 2:
                    return PRIMARY_G;
                case 3:
                    return SECONDARY_L;
                case 4:
                    return SECONDARY_G;
                case 5:
                    return TRANSCEIVER;
                default:
                    return NONE;
                }
            }

            /**
             * PRIMARY_L and PRIMARY_G share one key, as do the two secondary slots, so writing the
             * tenant code for one line also changes its pair. NONE returns null here and in every
             * other key getter, so callers must check for null before using the key.
             */
            public String getKey_tenantCode() {
                switch (this) {
                case PRIMARY_L:
                    return "tenantCode";
                case PRIMARY_G:
                    return "tenantCode";
                case SECONDARY_L:
                    return "tenantCode_2";
                case SECONDARY_G:
                    return "tenantCode_2";
                case TRANSCEIVER:
                    return "transceiver_acc_tenantCode";
                default:
                    return null;
                }
            }

            /**
             * This is the only key getter that gives each of the four L/G slots its own key, so
             * each line can be switched on or off separately.
             */
            public String getKey_enable() {
                switch (this) {
                case PRIMARY_L:
                    return "wlan";
                case PRIMARY_G:
                    return "3g";
                case SECONDARY_L:
                    return "wlan2";
                case SECONDARY_G:
                    return "3g2";
                case TRANSCEIVER:
                    return "transceiver_acc_enable";
                default:
                    return null;
                }
            }

            /**
             * Only PRIMARY_G and TRANSCEIVER start enabled. Every other slot, including NONE,
             * starts disabled.
             */
            public boolean getDefault_enable() {
                switch (this) {
                case PRIMARY_G:
                    return true;
                case TRANSCEIVER:
                    return true;
                default:
                    return false;
                }
            }

            /**
             * Each slot has its own key, unlike tenant code and display name, so the L and G lines
             * of one account can use different user names.
             */
            public String getKey_userName() {
                switch (this) {
                case PRIMARY_L:
                    return "username";
                case PRIMARY_G:
                    return "username_3g";
                case SECONDARY_L:
                    return "username2";
                case SECONDARY_G:
                    return "username_3g2";
                case TRANSCEIVER:
                    return "transceiver_acc_userName";
                default:
                    return null;
                }
            }

            public String getKey_password() {
                switch (this) {
                case PRIMARY_L:
                    return "password";
                case PRIMARY_G:
                    return "password_3g";
                case SECONDARY_L:
                    return "password2";
                case SECONDARY_G:
                    return "password_3g2";
                case TRANSCEIVER:
                    return "transceiver_acc_password";
                default:
                    return null;
                }
            }

            /**
             * Shared between the L and G line of the same account, like the tenant code.
             */
            public String getKey_dispName() {
                switch (this) {
                case PRIMARY_L:
                    return "displayName";
                case PRIMARY_G:
                    return "displayName";
                case SECONDARY_L:
                    return "displayName2";
                case SECONDARY_G:
                    return "displayName2";
                case TRANSCEIVER:
                    return "transceiver_acc_dispName";
                default:
                    return null;
                }
            }

            /**
             * Only the primary slots store a domain. Secondary, transceiver and NONE get null.
             */
            public String getKey_domain() {
                switch (this) {
                case PRIMARY_L:
                    return "domain";
                case PRIMARY_G:
                    return "domain_3g";
                default:
                    return null;
                }
            }

            /**
             * Returns null exactly where getKey_domain does, and an empty string for the two
             * primary slots.
             */
            public String getDefault_domain() {
                switch (this) {
                case PRIMARY_L:
                    return "";
                case PRIMARY_G:
                    return "";
                default:
                    return null;
                }
            }

            public String getKey_server() {
                switch (this) {
                case PRIMARY_L:
                    return "server";
                case PRIMARY_G:
                    return "server_3g";
                case SECONDARY_L:
                    return "server2";
                case SECONDARY_G:
                    return "server_3g2";
                case TRANSCEIVER:
                    return "transceiver_acc_server";
                default:
                    return null;
                }
            }

            /**
             * L slots default to DEFAULT_SERVER and G slots to DEFAULT_SERVER_3G. TRANSCEIVER and
             * NONE get an empty string rather than null, unlike most key getters.
             */
            public String getDefault_server() {
                switch (this) {
                case PRIMARY_L:
                    return DEFAULT_SERVER;
                case PRIMARY_G:
                    return DEFAULT_SERVER_3G;
                case SECONDARY_L:
                    return DEFAULT_SERVER;
                case SECONDARY_G:
                    return DEFAULT_SERVER_3G;
                default:
                    return "";
                }
            }

            /**
             * Only the primary slots keep a from-user value. Its default is an empty string for
             * every slot.
             */
            public String getKey_fromUser() {
                switch (this) {
                case PRIMARY_L:
                    return "fromuser";
                case PRIMARY_G:
                    return "fromuser_3g";
                default:
                    return null;
                }
            }

            public String getDefault_fromUser() {
                switch (this) {
                default:
                    return "";
                }
            }

            /**
             * Only the L slots have this key, so the G slots, TRANSCEIVER and NONE return null.
             * The default is false for all slots.
             */
            public String getKey_forceWiFi() {
                switch (this) {
                case PRIMARY_L:
                    return "force_localwifi";
                case SECONDARY_L:
                    return "force_localwifi2";
                default:
                    return null;
                }
            }

            public boolean getDefault_forceWiFi() {
                switch (this) {
                default:
                    return false;
                }
            }

            /**
             * The protocol key is shared per account. PRIMARY_L and PRIMARY_G both read
             * "protocol_1", so one protocol setting covers both lines.
             */
            public String getKey_sipProtocol() {
                switch (this) {
                case PRIMARY_L:
                    return "protocol_1";
                case PRIMARY_G:
                    return "protocol_1";
                case SECONDARY_L:
                    return "protocol_2";
                case SECONDARY_G:
                    return "protocol_2";
                case TRANSCEIVER:
                    return "transceiver_sipProtocol";
                default:
                    return null;
                }
            }

            /**
             * Every slot defaults to "udp", even those with no protocol key.
             */
            public String getDefault_sipProtocol() {
                switch (this) {
                default:
                    return "udp";
                }
            }

            /**
             * Each slot has its own SIP port key. The default for all slots is
             * SipStack.default_port turned into a string.
             */
            public String getKey_sipPort() {
                switch (this) {
                case PRIMARY_L:
                    return "port";
                case PRIMARY_G:
                    return "port_3g";
                case SECONDARY_L:
                    return "port2";
                case SECONDARY_G:
                    return "port_3g2";
                case TRANSCEIVER:
                    return "transceiver_acc_sipPort";
                default:
                    return null;
                }
            }

            public String getDefault_sipPort() {
                switch (this) {
                default:
                    return Phone.DEFAULT_PORT_SIP;
                }
            }

            /**
             * No HTTP keys exist for TRANSCEIVER or NONE, so both return null from this getter and
             * from getKey_httpPort.
             */
            public String getKey_httpProtocol() {
                switch (this) {
                case PRIMARY_L:
                    return "protocol_http";
                case PRIMARY_G:
                    return "protocol_http_3g";
                case SECONDARY_L:
                    return "protocol_http_2";
                case SECONDARY_G:
                    return "protocol_http_3g2";
                default:
                    return null;
                }
            }

            public String getDefault_httpProtocol() {
                switch (this) {
                default:
                    return "http";
                }
            }

            public String getKey_httpPort() {
                switch (this) {
                case PRIMARY_L:
                    return "port_http";
                case PRIMARY_G:
                    return "port_http_3g";
                case SECONDARY_L:
                    return "port_http_2";
                case SECONDARY_G:
                    return "port_http_3g2";
                default:
                    return null;
                }
            }

            /**
             * The default depends on the protocol passed in, not on the slot. Exactly "http" gives
             * "18080"; any other value, including null or "https", gives "18090".
             */
            public String getDefault_httpPort(String protocol) {
                switch (this) {
                default:
                    if ("http".equals(protocol)) {
                        return "18080";
                    } else {
                        return "18090";
                    }
                }
            }

            public String getDefault_dispName() {
                switch (this) {
                default:
                    return "";
                }
            }

            public String getDefault_tenantCode() {
                switch (this) {
                default:
                    return "";
                }
            }

            public String getDefault_userName() {
                switch (this) {
                default:
                    return "";
                }
            }
        }
	}

    /**
     * ヘッダ一覧のアダプタ
     */
    private class HeaderAdapter extends ArrayAdapter<Header> {

        /**
         * Both fields are fetched once in the constructor so getView does not look them up for
         * every row.
         */
        private LayoutInflater mInflater;
        private Resources resouces;

        /**
         * コンストラクタ
         * 
         * @param context コンテキスト
         * @param headers ヘッダリスト
         */
        public HeaderAdapter(Context context, List<Header> headers) {
            // Passes 0 as the layout resource because getView inflates its own layout and never
            // uses ArrayAdapter's default view.
            super(context, 0, headers);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resouces = context.getResources();
        }

        /**
         * Reuses convertView and its tagged ViewHolder when present. It then fixes the title and
         * summary for cloud, chat and attendance headers, and binds icon, text and colors.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new row is inflated without attaching it to the parent, and its holder is kept in
            // the tag so later reuse skips the findViewById calls.
            if (view == null) {
                view = mInflater.inflate(jp.dranorel.R.layout.preference_screen, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Header header = getItem(position);
            int iconRes = header.iconRes;
            String fragment = header.fragment;

            // テーマからクラウド・チャットの表示名を取得
            TypedArray array = obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
            // Reads labels by fixed index from the theme's CustomTheme attributes. The theme is
            // fetched again for every row drawn.
            String cloudLabel = array.getString(127);
            array.getString(245);
            String chatLabel = array.getString(126);
            // Must come after all reads, because the TypedArray may not be used once it has been
            // recycled.
            array.recycle();

            CharSequence title = header.getTitle(resouces);
            CharSequence summary = header.getSummary(resouces);
            // Matches on the fragment's class name. Cloud headers replace both title and summary
            // with format strings filled with the cloud label, so those headers need titleRes and
            // summaryRes set to format resources.
            if (CloudSettings.class.getCanonicalName().equals(fragment)) {
                title = getString(header.titleRes, cloudLabel);
                summary = getString(header.summaryRes, cloudLabel);
            } else if (ChatSettings.class.getCanonicalName().equals(fragment)) {
                title = getString(header.titleRes, chatLabel);
                // The chat summary is built in a StringBuilder so that an extra line can be added
                // after the formatted text.
                StringBuilder builder = new StringBuilder(getString(header.summaryRes, chatLabel));
                // クラウドチャットのみ利用可能な場合は登録が必要な旨を追記
                if (!PackageUtils.isMelriNorApp()
                        && PackageUtils.isFunctionAvailable(PackageUtils.Function.CLOUD_CHAT)
                        && !PackageUtils.isFunctionAvailable(PackageUtils.Function.CHAT)) {
                    // The registration note is added only when the build is not the reserve-check
                    // app, cloud chat is available and plain chat is not, e.g. with cloud chat
                    // only, two lines are shown.
                    builder.append("\n").append(
                            getString(jp.dranorel.R.string.settings_need_to_register_cloud, cloudLabel));
                }
                summary = builder.toString();
            } else if (AttendanceSettings.class.getCanonicalName().equals(fragment)) {
                // Attendance headers keep their normal title; only the summary is formatted, and
                // it takes the cloud label rather than a label of its own.
                summary = getString(header.summaryRes, cloudLabel);
            }

            boolean enabled = isHeaderEnabled(header);
            view.setEnabled(enabled);
            holder.setData(iconRes, title, summary, enabled);
            return view;
        }

        /**
         * Returns true for every header, so each row is set enabled and drawn with the normal
         * title and summary colors.
         */
        private boolean isHeaderEnabled(Header header) {
            return true;
        }

        /**
         * Holds the icon, title and summary views found once per inflated row.
         */
        private class ViewHolder {

            private ImageView ivIcon;
            private TextView tvTitle;
            private TextView tvSummary;

            public ViewHolder(View view) {
                ivIcon = (ImageView) view.findViewById(android.R.id.icon);
                tvTitle = (TextView) view.findViewById(android.R.id.title);
                tvSummary = (TextView) view.findViewById(android.R.id.summary);
            }

            public void setData(int iconRes, CharSequence title, CharSequence summary, boolean enabled) {
                // A resource id of 0 or less hides the icon. The visibility is set in both
                // branches because a reused row may still show the previous header's icon.
                if (iconRes > 0) {
                    ivIcon.setVisibility(View.VISIBLE);
                    ivIcon.setImageResource(iconRes);
                } else {
                    ivIcon.setVisibility(View.GONE);
                }
                int titleColor;
                int summaryColor;
                if (enabled) {
                    titleColor = TEXT_COLOR_TITLE;
                    summaryColor = TEXT_COLOR_SUMMRY;
                } else {
                    titleColor = TEXT_COLOR_TITLE_DISABLED;
                    summaryColor = TEXT_COLOR_SUMMRY_DISABLED;
                }
                tvTitle.setText(title);
                tvTitle.setTextColor(titleColor);
                // A null or empty summary hides the summary view, so the title stays alone. Hiding
                // it is needed again because rows are reused.
                if (!TextUtils.isEmpty(summary)) {
                    tvSummary.setVisibility(View.VISIBLE);
                    tvSummary.setText(summary);
                    tvSummary.setTextColor(summaryColor);
                } else {
                    tvSummary.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Imports the exported profile at the tapped index. File reading and parsing run inside a
     * MotAsyncTask command rather than in the click handler.
     */
    private class ImportProfileListener implements DialogInterface.OnClickListener {

        private List<String> mFileList;

        /**
         * コンストラクタ
         * 
         * @param fileList ファイルリスト
         */
        public ImportProfileListener(List<String> fileList) {
            mFileList = fileList;
        }

        @Override
        public void onClick(DialogInterface dialog, final int which) {

            // which is final because the anonymous Command captures it. The Command reads the file
            // and returns whether importSettings succeeded, and the ResultListener turns that into
            // UI feedback.
            new MotAsyncTask<Boolean>(new jp.dranorel.asynctask.Command<Boolean>() {
                @Override
                public Boolean execute() throws JSONException, IOException {
                    boolean importResult = false;
                    // The file is resolved inside execute, so the list lookup and file access both
                    // happen in the command rather than at click time.
                    File importFile = new File(DIR_EXPORTED_FILES, mFileList.get(which));
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(importFile);
                        // importSettings reads the stream. Its JSONException and IOException are
                        // not caught here and leave execute, which declares both.
                        importResult = importSettings(in);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error path: it yields false, which still
                        // reaches onResultsSucceded.
                        importResult = false;
                    } finally {
                        // Closes the stream in finally on every path, including when
                        // importSettings throws. A failure while closing is ignored so it cannot
                        // hide the import result.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e1) {
                                // Ignore
                            }
                        }
                    }
                    // Returns true only when the file opened and importSettings reported success.
                    return importResult;
                }
            }, new jp.dranorel.asynctask.ResultListener<Boolean>() {
                @Override
                public void onResultsSucceded(Boolean result) {
                    // Both true and false results go to postExecuteAfterImport, so a failed
                    // import, such as a missing file, is handled there and not in onResultsFail.
                    postExecuteAfterImport(result);
                }

                @Override
                public void onResultsFail(Exception e) {
                    // Logs under the "SIP" tag and shows a short import-error toast. No result is
                    // passed to postExecuteAfterImport on this path.
                    LogUtils.put("SIP", "import failed: " + e);
                    DranoRelApp.showCustomToast(jp.dranorel.R.string.settings_profile_import_error,
                            Toast.LENGTH_SHORT);
                }
            }, MotSettings.this, false).execute();
        }
    }

}
