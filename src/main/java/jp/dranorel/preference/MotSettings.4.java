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
package jp.dranorel.preference;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.renvenor.localdb.DBUtils;
import jp.dranorel.FileUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.dialog.ChatServerSettingsDialog;

public class MotSettings extends PreferenceActivity implements ChatServerSettingsDialog.ChatServerSettingsDialogListener {
    /**
     * Directory for exported profiles; getProfileList returns an empty list while it is null.
     */
    private static String DIR_EXPORTED_FILES;
    /**
     * True on API 29 and later, where deletion goes through DocumentsContract instead of
     * java.io.File.
     */
    public static final boolean USE_SAF = Build.VERSION.SDK_INT >= 29;

    /**
     * Single dialog slot: a showing dialog is cancelled before a new one is stored, so these flows
     * never stack two dialogs here.
     */
    private AlertDialog mDialog = null;
    /**
     * Copy of the header items in list order, so onListItemClick can look a header up by its row
     * position.
     */
    private List<Header> mHeaders = null;
    private HeaderAdapter mAdapter = null;
    private OnChangeListener mListener = null;

	private static final boolean DEFAULT_OUTPUT_DEBUGLOG;

    /**
     * Called once after a successful profile import, after the screen title has been refreshed.
     */
    public interface OnChangeListener {
    	void onSettingsChanged();
    }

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

	public static class Centrex {
        private static final boolean DEFAULT_USE_MOTPBX = false;

        public static boolean isUseMotPBX() {
            SharedPreferences pref = MotSettings.getSharedPreferences();
            return pref.getBoolean(PREF_USE_MOTPBX, DEFAULT_USE_MOTPBX);
        }

        protected static final String PREF_USE_MOTPBX = "useMotPbx";

        public static String getOutNumber() {
            SharedPreferences pref = MotSettings.getSharedPreferences();
            // Returns an empty string when no outside-line number has been stored.
            return pref.getString(PREF_OUTNUM, DEFAULT_OUTNUM);
        }
        protected static final String PREF_OUTNUM = "outNumber";
        protected static final String DEFAULT_OUTNUM = "";
        public static final String PREF_SHOW_EXTNUMLIST = "extNumList";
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
                DranoRelApp.showCustomToast(DranoRelApp.getInstance().getString(R.string.help_period, min, max),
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
                            DranoRelApp.getInstance().getString(R.string.help_period, min, max), Toast.LENGTH_SHORT);
                    return false;
                }
            } catch (NumberFormatException ex) {
                // 数字変換に失敗した場合も警告メッセージを表示する
                DranoRelApp.showCustomToast(DranoRelApp.getInstance().getString(R.string.help_period, min, max),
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
            AlertDialog dlg = DranoRelApp.checkSilentModePolicy(MotSettings.this, 1);
            if (dlg != null) {
                dlg.show();
            }
            Phone.setCheckFullScreenIntentPermissionFlg(true);
            dlg = DranoRelApp.checkFullScreenIntentPermission(MotSettings.this);
            if (dlg != null) {
                dlg.show();
            }
            Phone.setCheckRoleSettingsForBlockPstnCallFlg(true);
            MotSettings.Phone.checkRoleSettingsForBlockPstnCall(MotSettings.this, 2);
			// Chat data is refreshed for both index 0 and index 1.
			updateChatData(0, MotSettings.this);
			updateChatData(1, MotSettings.this);
            DBUtils.clear();
			setSettingsTitle();
			// The listener is notified last, after the data refresh and the title update.
			if (mListener != null) {
				mListener.onSettingsChanged();
			}
            DranoRelApp.showCustomToast(R.string.settings_profile_import_done, Toast.LENGTH_LONG);
		} else {
            DranoRelApp.showCustomToast(R.string.settings_profile_import_error, Toast.LENGTH_SHORT);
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
				.setTitle(R.string.settings_profile_dialog_delete_title)
				.setMessage(getString(R.string.settings_profile_dialog_delete_text, fileName))
				.setPositiveButton(
						R.string.cmd_ok,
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
                                    DranoRelApp.showCustomToast(R.string.settings_profile_delete_done,
                                            Toast.LENGTH_SHORT);
                                } else {
                                    DranoRelApp.showCustomToast(R.string.settings_profile_delete_error,
                                    		Toast.LENGTH_SHORT);
								}
								
							}
						}).setNegativeButton(R.string.cmd_cancel, null);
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
	 * Maps the tapped row index back into the same list passed to setItems, so both must keep the
	 * same order.
	 */
	private class DeleteProfileListener implements DialogInterface.OnClickListener {
		private List<String> mFileList;
		private String mDeleteFile;
		
		public DeleteProfileListener(List<String> fileList) {
			mFileList = fileList;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
            // The chosen name is resolved inside DIR_EXPORTED_FILES and handed on as a file URI
            // for confirmation.
            mDeleteFile = mFileList.get(which);
            File file = new File(DIR_EXPORTED_FILES, mDeleteFile);
			Uri uri = Uri.fromFile(file);
			showDeleteSettingsDialog(uri);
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
		String message = this.getString(R.string.settings_profile_export_error);
		try {
            File dir = new File(DIR_EXPORTED_FILES);
			// The return value of mkdirs is not checked; isDirectory covers both a directory that
			// already existed and one that could not be created.
			dir.mkdirs();
			if (dir.isDirectory()) {
				file = new File(dir, fileName);
				if (FileUtils.copyFile(MotSettings.getPreferenceFile(), file)) {
                    message = this.getString(R.string.settings_profile_export_done, file.getAbsolutePath());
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
			return new AlertDialog.Builder(this).setTitle(R.string.settings_profile_dialog_import_title)
					.setIcon(android.R.drawable.ic_menu_upload)
					.setItems(fileList.toArray(new String[] {}), new ImportProfileListener(fileList)).create();
		}
		return null;
	}

	private AlertDialog getDeleteSettingsDialog() {
		List<String> fileList = getProfileList();
		// getProfileList never returns null, so checking the size is enough here.
		if (fileList.size() > 0) {
			return new AlertDialog.Builder(this).setTitle(R.string.settings_profile_dialog_delete_title)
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
			if (Settings.System.getInt(resolver, "wifi_sleep_policy", -1) != 2 && Build.VERSION.SDK_INT < 17) {
				Settings.System.putInt(resolver, "wifi_sleep_policy", 2);
			}
		}
	}

	public void setOnSettingsChangeListener(OnChangeListener listener) {
		// Holds a single listener; a new one replaces the old, and null stops notifications.
		mListener = listener;
	}

	public static int getBootedVersionCode() {
		// Returns 0 when no version code has ever been stored.
		return getSharedPreferences().getInt("boot_version_code", 0);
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

}
