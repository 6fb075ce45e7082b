/*
 * Builds the reception settings menu on top of BasePreferenceXFragment. initScreen attaches click,
 * change and summary behaviour to preferences found by key, and onSharedPreferenceChanged reacts
 * to stored setting changes afterwards. Sub-pages open through changeFragment, either as separate
 * settings fragments or as new instances of this class rooted at a nested PreferenceScreen. Media
 * for the standby screen and the screen saver is chosen through activity-result launchers
 * registered as fields, copied into app storage and saved as file paths in preferences.
 * Confirmation dialogs share the single mDialog slot, so showing one of them first closes any
 * dialog still open there.
 */
package jp.raldatec.preference;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceScreen;

import com.laevatein.Laevatein;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.dorleria.dialog.PrivacyPolicyDialog;
import jp.alrinor.service.AlriNorIntentService;
import jp.dranorel.FileUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.DranoRelIntentService;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceXFragment;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PreferenceXUtils;
import jp.dranorel.preference.PreferenceXUtils.CheckValueRangeListener;
import jp.dranorel.preference.VersionInfoFragment;
import jp.dranorel.sipua.ui.Receiver;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.management.AsyncTaskUtils;
import jp.raldatec.management.ImageFileUtils;
import jp.raldatec.ui.activity.MultiImagePickerActivity;

import org.json.JSONException;

/**
 * Opened at the top level through newInstance(); nested screens reuse this same class with a
 * different root key in their arguments.
 */
public class ReceptionPreferenceMenuFragment extends BasePreferenceXFragment {

    /**
     * Request code passed to checkPermissions when storage access is missing; the partial-access
     * dialog passes the literal 1, which equals this value.
     */
    private final static int REQUEST_READ_STORAGE_PERMISSION = 1;

    /**
     * Held as a field so the agree button's listener can ask whether the checkbox was ticked, and
     * so onStop can cancel the dialog.
     */
    private PrivacyPolicyDialog mPolicyDialog = null;
    /**
     * Shared slot for the media, image-source, sync and initialization dialogs; each of those
     * closes the dialog held here before storing its own, so at most one of them stays on screen.
     */
    private AlertDialog mDialog = null;
	
	private final static String PREF_PHONE = "pref_phone";
	private final static String PREF_CUSTOM_MENU = "pref_customMenu";
	private final static String PREF_CLOUD = "pref_cloud";
	private final static String PREF_FACILITY_RESERVE = "pref_facilityReserve";
    private final static String PREF_SYNC_CLOUD_CONTACTS_MANUAL = "pref_sync_cloud_contacts_manual";
    private final static String PREF_INITIALIZE_SETTINGS = "pref_initialize";

    /**
     * Limits both how many images the photo picker or MultiImagePickerActivity may return and how
     * many saved paths saveScreenSaverImages keeps.
     */
    private static final int MAX_SCREENSAVER_IMAGES_COUNT = 10;
	
	/**
	 * Entry point for the top-level menu; a null root key shows the whole
	 * reception_preferences_menu hierarchy.
	 */
	public static ReceptionPreferenceMenuFragment newInstance() {
		return (ReceptionPreferenceMenuFragment)newInstance(null);
	}
	
	/**
	 * Packs the layout resource id, the title and the root key into the arguments bundle;
	 * onNavigateToScreen later overwrites the title and root key for nested screens.
	 */
	private static ReceptionPreferenceMenuFragment newInstance(String rootKey) {
		// ------------------------------------------------------------.
		// − Settings画面 xml名			. 
		// ------------------------------------------------------------.
		ReceptionPreferenceMenuFragment fragment = new ReceptionPreferenceMenuFragment();		
		Bundle args = new Bundle();
		args.putInt("layoutFileResId", R.xml.reception_preferences_menu);
		args.putString("title", DranoRelApp.getInstance().getString(R.string.reception_pref_title));
		args.putString(ARG_PREFERENCE_ROOT, rootKey);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers the case where the upload dialog was never created; a dialog still
        // showing is cancelled when the fragment stops.
        if(mPolicyDialog != null && mPolicyDialog.isShowing()){
            mPolicyDialog.cancel();
        }
    }
	
	/**
	 * Attaches behaviour to each preference found by key; every lookup is null-checked, so keys
	 * absent from the hierarchy under the current root are skipped.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void initScreen() {
		// ------------------------------------------------------------.
		// − Preference (電話設定)							
		// ------------------------------------------------------------.		
		Preference phoneConfig = findPreference(PREF_PHONE);
		// Returning false leaves the click unconsumed, so the preference's default click handling
		// still runs after changeFragment has been called.
		if(phoneConfig != null) {
			phoneConfig.setOnPreferenceClickListener(new OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference){
					changeFragment(PhoneSettingsFragment.newInstance());
					return false;
				}
			});
		}
		
		// ------------------------------------------------------------.
		// − Preference (カスタムメニュー設定)	. 
		// ------------------------------------------------------------.
		Preference menuConfig = findPreference(PREF_CUSTOM_MENU);
		if(menuConfig != null) {
			menuConfig.setOnPreferenceClickListener(new OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference){
					changeFragment(MenuCustomSettingsFragment.newInstance());
					return false;
				}
			});
		}
		
		// ------------------------------------------------------------.
		// − Preference (クラウド設定)	. 
		// ------------------------------------------------------------.
		Preference cloudConfig = findPreference(PREF_CLOUD);
		if(cloudConfig != null) {
			cloudConfig.setOnPreferenceClickListener(new OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference){
					changeFragment(CloudSettingsFragment.newInstance());
					return false;
				}
			});
		}

		Preference reserveConfig = findPreference(PREF_FACILITY_RESERVE);
        if (reserveConfig != null) {
            reserveConfig.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    changeFragment(FacilityReserveSettingsFragment.newInstance());
                    return false;
                }
            });
        }

		// スクリーンセーバー切り替え間隔バリデーションチェック
        Preference changeImgDelayPref = findPreference("prefs_screenSaver_changeImg_delay");
        if (changeImgDelayPref != null) {
            // Uses the same listener type as the text-size and back-to-top checks below,
            // constructed here with 3 and Integer.MAX_VALUE.
            changeImgDelayPref.setOnPreferenceChangeListener(new CheckValueRangeListener(3, Integer.MAX_VALUE));
        }

        // スクリーンセーバー画像選択
        Preference screenSaverImagesPref = findPreference("prefs_screenSaver_images");
        if (screenSaverImagesPref != null) {
            screenSaverImagesPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // 部分的なストレージアクセスのみ許可されている場合は、選択方法をダイアログで確認する
                    if (hasOnlyPartialStorageAccessPermission()) {
                        // This branch is reached only when the photo picker is unavailable and
                        // only selected-media access is granted; the list lets the user either
                        // pick from the images currently accessible or request full storage
                        // permission again.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.reception_prefs_select_image)
                                .setItems(R.array.reception_dialog_changeAccessableImages_or_selectImages_names,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The index follows the order of the items in the
                                                // resource array: 0 opens the picker, 1 requests the
                                                // storage permissions with request code 1.
                                                switch (which) {
                                                    case 0: // 画像選択画面を表示
                                                        showSelectMultiImagesActivity("prefs_screenSaver_images", mScreenSaverImagesSelectResult);
                                                        break;
                                                    case 1: // ストレージ権限を要求
                                                        checkPermissions(PermissionUtils.getStorageRequiredPermissions(), R.string.permission_rationale_use_saved_image, 1);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }).setNegativeButton(R.string.cmd_cancel, null);
                        // 既に表示されているダイアログがあれば閉じる
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.cancel();
                        }
                        // builder.show() creates and shows the dialog in one step; the returned
                        // dialog is kept so a later dialog can close it.
                        mDialog = builder.show();
                    } else {
                        showSelectMultiImagesActivity("prefs_screenSaver_images", mScreenSaverImagesSelectResult);
                    }
                    // Returning true marks the click as handled, so no default handling follows.
                    return true;
                }
            });
        }

        // スクリーンセーバー動画選択
        Preference screenSaverVideoPref = findPreference("prefs_screenSaver_video");
        if (screenSaverVideoPref != null) {
            screenSaverVideoPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The launch is wrapped in a Command so showImageOrVideoSelectDialog runs it
                    // only when its positive button is pressed.
                    Command<Void> command = new Command<Void>() {
                        @Override
                        public Void execute() throws JSONException, IOException {
                            Intent intent = new Intent();
                            intent.setType(CONTENT_TYPE_VIDEO);
                            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE asks for a document the
                            // user picks; its Uri comes back to getScreenSaverVideoContent, which
                            // copies it.
                            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            getScreenSaverVideoContent.launch(intent);
                            return null;
                        }
                    };
                    showImageOrVideoSelectDialog(preference, CONTENT_TYPE_VIDEO, command);
                    return true;
                }
            });
        }

        // 待受画面画像選択
        Preference standbyImagePref = findPreference("prefs_standbyScreen_image");
        if (standbyImagePref != null) {
            standbyImagePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Command<Void> command = new Command<Void>() {
                        @Override
                        public Void execute() throws JSONException, IOException {
                            // GetContent takes only the MIME type; the chosen Uri arrives in the
                            // getStandByImgContent callback.
                            getStandByImgContent.launch(CONTENT_TYPE_IMAGE);
                            return null;
                        }
                    };
                    showImageOrVideoSelectDialog(preference, CONTENT_TYPE_IMAGE, command);
                    return true;
                }
            });
        }

        // 入力値の範囲チェック
        Preference pref = findPreference( "pref_outgoingCall_message_textsize" );
        if( pref != null ) {
            // Same listener type with different argument pairs: 6 and 120 for the message text
            // size, 0 and 240 for the back-to-top delay.
            pref.setOnPreferenceChangeListener(new CheckValueRangeListener(6, 120));
        }
        pref = findPreference( "pref_back_to_top_delay" );
        if( pref != null ) {
            pref.setOnPreferenceChangeListener(new CheckValueRangeListener(0, 240));
        }

        // クラウドコンタクト手動同期
        pref = findPreference(PREF_SYNC_CLOUD_CONTACTS_MANUAL);
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Manual sync is offered only when the phone book type is CLOUD; for any other
                    // type the click is consumed and nothing happens.
                    if (PreferenceUtils.isPhoneBookType(PreferenceUtils.PhoneBookType.CLOUD)) {
                        showSyncCloudContactsDialog();
                    }
                    return true;
                }
            });
        }

        // 設定画面初期化
        pref = findPreference(PREF_INITIALIZE_SETTINGS);
        if (pref != null) {
            pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Settings are wiped only after the user confirms in showInitConfigDialog.
                    showInitConfigDialog();
                    return true;
                }
            });
        }

        // デバッグログ世代のエントリ初期化（1〜10をプログラムで生成）
        ListPreference listPref = (ListPreference) findPreference("debugLogGenerations");
        if (listPref != null) {
            // Entries and values hold identical strings, e.g. index 0 holds "1" and index 9 holds
            // "10", so the stored value equals the number shown.
            CharSequence[] entries = new CharSequence[10];
            CharSequence[] values = new CharSequence[10];
            for (int i = 0; i < 10; i++) {
                entries[i] = String.valueOf(i + 1);
                values[i] = String.valueOf(i + 1);
            }
            listPref.setEntries(entries);
            listPref.setEntryValues(values);
        }

        // デバッグログアップロード
        Preference uploadDebugLogs = findPreference("uploadDebugLogs");
        if (uploadDebugLogs != null) {
            uploadDebugLogs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reads the attribute at index 2 of the CustomTheme styleable for the current
                    // theme as the company name for the message; the TypedArray is recycled right
                    // after the read.
                    TypedArray ta = getActivity().obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
                    String companyName = ta.getString(2);
                    ta.recycle();
                    int iconId = GlobalParam.getDialogIconId();
                    String body = getString(R.string.dlg_msg_upload_debugLog, companyName, VersionInfoFragment.PRIVACY_POLICY_URL);

                    PrivacyPolicyDialog.Builder builder = new PrivacyPolicyDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    builder.setTitle(R.string.settings_uploadDebugLogs)
                            .setMessage(body)
                            .setAgreeText(R.string.dlg_msg_upload_debugLog_agree_text)
                            .setIcon(iconId)
                            .setPositiveButton(R.string.cmd_agree, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // mPolicyDialog is the dialog created below, so this reads the
                                    // agree checkbox of the dialog whose button was pressed;
                                    // without the tick nothing is uploaded, and a toast names the
                                    // checkbox text and the agree button.
                                    if(mPolicyDialog.isAgreed()) {
                                        DranoRelIntentService.sendUploadDebugLogsIntent();
                                    } else {
                                        String message = getString(R.string.msg_agree_dialog_execute_without_checking,
                                                getString(R.string.dlg_msg_upload_debugLog_agree_text),
                                                getString(R.string.cmd_agree)
                                                );
                                        DranoRelApp.showToast(message, Toast.LENGTH_LONG);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cmd_deny, null)
                            .setCancelable(false);
                    // With setCancelable(false) and no outside-touch cancel, the dialog ends only
                    // through the agree or deny buttons, or when onStop cancels it.
                    mPolicyDialog = builder.create();
                    mPolicyDialog.setCanceledOnTouchOutside(false);
                    mPolicyDialog.show();
                    // Returning false leaves the click unconsumed for default handling, unlike the
                    // media pickers above.
                    return false;
                }
            });
        }

        // デバッグログ削除
        Preference deleteDebugLogs = findPreference("deleteDebugLogs");
        if (deleteDebugLogs != null) {
            deleteDebugLogs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.settings_deleteDebugLogs)
                            .setMessage(R.string.dialog_msg_delete_debugLog)
                            .setPositiveButton(R.string.cmd_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // deleteLogs reports its outcome as a boolean, which picks
                                    // between the done and failed messages.
                                    int resId = LogUtils.deleteLogs() ? R.string.msg_delete_debugLog_done : R.string.msg_delete_debugLog_failed;
                                    DranoRelApp.showCustomToast(resId, Toast.LENGTH_LONG);
                                }
                            })
                            .setNegativeButton(R.string.cmd_cancel, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return false;
                }
            });
        }

        // アウトゴーイングのテキストをサマリーに表示するため、SummaryProviderを設定する
        Preference prefOutGoingAsset = (Preference) findPreference("pref_outgoingCall_message_text");
        if (prefOutGoingAsset != null) {
            // The summary is recomputed from PreferenceUtils.getOutgoingCallText each time the
            // preference asks for it, not taken from the EditText's own stored text.
            prefOutGoingAsset.setSummaryProvider(new Preference.SummaryProvider() {
                @Override
                public CharSequence provideSummary(Preference preference) {
                    return PreferenceUtils.getOutgoingCallText();
                }
            });
        }

        // 設定モード関連のInputTypeをテキスト入力に設定
        PreferenceXUtils.setEditTextInputType(this, "pref_settings_mode_userId", InputType.TYPE_CLASS_TEXT);
        // メッセージ関連のInputTypeをテキスト入力に設定
        PreferenceXUtils.setEditTextInputType(this, "pref_outgoingCall_message_text", InputType.TYPE_CLASS_TEXT);
        PreferenceXUtils.setEditTextInputType(this, "pref_admissionTimeclock_endCall_message_text", InputType.TYPE_CLASS_TEXT);
        // 設定モード関連のInputTypeをパスワード入力に設定
        PreferenceXUtils.setEditTextInputType(this, "pref_settings_mode_passwd", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // 各種遅延関連のInputTypeを数値入力に設定
        PreferenceXUtils.setEditTextInputType(this, "prefs_screenSaver_start_delay", InputType.TYPE_CLASS_NUMBER);
        PreferenceXUtils.setEditTextInputType(this, "prefs_screenSaver_changeImg_delay", InputType.TYPE_CLASS_NUMBER);
        // メッセージ文字サイズのInputTypeを数値入力(3桁)に設定
        PreferenceXUtils.setEditTextInputType(this, "pref_outgoingCall_message_textsize", InputType.TYPE_CLASS_NUMBER, 3);
        // 遅延関連のInputTypeを数値入力に設定
        PreferenceXUtils.setEditTextInputType(this, "pref_back_to_top_delay", InputType.TYPE_CLASS_NUMBER);
        // メッセージ文字サイズのInputTypeを数値入力に設定
        PreferenceXUtils.setEditTextInputType(this, "pref_admissionTimeclock_endCall_message_textsize", InputType.TYPE_CLASS_NUMBER);

        // スクリーンセーバーの設定を適用、現在有効な設定をカテゴリに適用
        setPrefEnableByScreenSaverMode(PreferenceUtils.getScreenSaverModeValue());
	}

    @Override
    protected void updateSummaries() {
        // Shows the app version name and the last cloud-contact sync time; the sync dialog
        // refreshes the second one after a sync returns an empty result.
        fill("firm_version", DranoRelApp.getVersionName());

        fill("pref_sync_cloud_contacts_lasttime", PreferenceUtils.getSyncCloudContactsLastTime());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Base handling runs first; the null check comes before the switch because switching on a
        // null String throws NullPointerException.
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (key == null) return;
        switch (key) {
            // スクリーンセーバーのモードが変わったら、カテゴリの無効/有効を切り替え
            case "pref_screenSaver_mode":
                setPrefEnableByScreenSaverMode(PreferenceUtils.getScreenSaverModeValue());
                break;
            // Both turning auto sync on and turning it off start a sync; the new value is not read
            // here.
            case "pref_sync_cloud_contacts_auto":
                    // クラウド連絡先の同期を開始
                    AlriNorIntentService.startSyncSharedContacts();
                break;
            case "pref_phonebook_type":
                // Clears the locally stored shared phone book before starting a new sync, then
                // shows the msg_after_setting toast.
                ReceptionDBUtils.clearSharedPhoneBook();
                AlriNorIntentService.startSyncSharedContacts();
                DranoRelApp.showToast(R.string.msg_after_setting, Toast.LENGTH_LONG);
                break;
        }
    }

    /**
     * Enables only the category for the given mode and clears the stored media of the other:
     * IMAGES clears the video path, VIDEO clears the image list, and any other mode disables both
     * categories and clears both. Nothing changes unless both categories exist on the current
     * screen, which matters for nested screens built from this same class.
     */
    private void setPrefEnableByScreenSaverMode(PreferenceUtils.ScreenSaverMode mode) {
        Preference screenSaverImagesFragment = findPreference("prefs_cat_screenSaver_images");
        Preference screenSaverVideoFragment = findPreference("prefs_cat_screenSaver_video");
        if (screenSaverImagesFragment != null && screenSaverVideoFragment != null) {
            switch (mode) {
                case IMAGES:
                    screenSaverImagesFragment.setEnabled(true);
                    screenSaverVideoFragment.setEnabled(false);
                    PreferenceUtils.setScreenSaverVideo(null);
                    break;
                case VIDEO:
                    screenSaverImagesFragment.setEnabled(false);
                    screenSaverVideoFragment.setEnabled(true);
                    // Passing null stores an empty image list without showing the completion
                    // toast.
                    saveScreenSaverImages(null);
                    break;
                default:
                    screenSaverImagesFragment.setEnabled(false);
                    screenSaverVideoFragment.setEnabled(false);
                    saveScreenSaverImages(null);
                    PreferenceUtils.setScreenSaverVideo(null);
                    break;
            }

        }
    }

	/**
	 * Kept a compile-time constant because showImageOrVideoSelectDialog uses it as a switch case
	 * label; the same holds for CONTENT_TYPE_VIDEO.
	 */
	private static final String CONTENT_TYPE_IMAGE = "image/*";
	/**
	 * Registered in a field initializer because AndroidX requires registerForActivityResult to be
	 * called before the fragment is created; click handlers launch it later.
	 */
	private ActivityResultLauncher<String> getStandByImgContent =
			registerForActivityResult(new ActivityResultContracts.GetContent(),
					new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri uri) {
					// Collect Uri of new storage from onActivityResult api
					String filePath = ImageFileUtils.saveImageFile(uri);
					// An empty path from saveImageFile leaves the current standby image setting
					// unchanged.
					if(!TextUtils.isEmpty(filePath)) {
					    PreferenceUtils.setStandbyScreenImage(filePath);
					}
				}
			});

    private static final String CONTENT_TYPE_VIDEO = "video/*";
    private ActivityResultLauncher<Intent> getScreenSaverVideoContent =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // A cancelled pick does not return RESULT_OK and so changes nothing;
                            // otherwise the video is copied to a new temporary .mp4 file in the
                            // external cache directory, and that file's absolute path becomes the
                            // screen saver video.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Intent data = result.getData();
                                Uri selectedVideoUri = data.getData();
                                if (selectedVideoUri != null) {
                                    File dest = FileUtils.getTmpFile(FileUtils.getExternalCacheDir(), "mp4");
                                    File videoFile = FileUtils.copyFileFromExternalStorage(selectedVideoUri, dest);
                                    PreferenceUtils.setScreenSaverVideo(videoFile.getAbsolutePath());
                                }
                            }
                        }
                    });

    /**
     * Shows a preview of the file currently stored and three actions: positive runs the given
     * command to choose a new file, negative deletes the stored file and empties the preference,
     * neutral only closes. The stored path is read from MotSettings under the preference's own
     * key. A contentType other than the two constants returns without a dialog; with an empty path
     * that happens at the label switch instead of the preview switch.
     */
    private void showImageOrVideoSelectDialog(Preference preference, String contentType, Command<Void> command) {
	    ImageView imageView = new ImageView(getActivity());
        SharedPreferences sharedPreferences = MotSettings.getSharedPreferences();
		String currentFilePath = sharedPreferences.getString(preference.getKey(), "");
        if (!TextUtils.isEmpty(currentFilePath)) {
            switch(contentType) {
                case CONTENT_TYPE_IMAGE:
                    Drawable drawable = ImageFileUtils.getDrawableFromFilePath(currentFilePath);
                    if (drawable != null) imageView.setImageDrawable(drawable);
                    break;
                case CONTENT_TYPE_VIDEO:
                    try {
                        // MINI_KIND asks for a small thumbnail; a null bitmap or any exception
                        // while creating it just leaves the preview empty.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(currentFilePath, MediaStore.Video.Thumbnails.MINI_KIND);
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    } catch(Exception e) {
                        // nop
                    }
                    break;
                default:
                    return;
            }
        }
        int positiveButtonLabelId, negativeButtonLabelId;
        switch(contentType) {
            case CONTENT_TYPE_IMAGE:
                positiveButtonLabelId = R.string.cmd_reception_select_img;
                negativeButtonLabelId = R.string.cmd_reception_clear_img;
                break;
            case CONTENT_TYPE_VIDEO:
                positiveButtonLabelId = R.string.cmd_reception_select_video;
                negativeButtonLabelId = R.string.cmd_reception_clear_video;
                break;
            default:
                return;
        }
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(preference.getTitle())
                .setView(imageView)
                .setPositiveButton(positiveButtonLabelId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exceptions from the command are swallowed, so a failed launch only
                        // closes the dialog.
                        try {
                            command.execute();
                        } catch(Exception e) {
                            // nop
                        }
                    }
                })
                .setNegativeButton(negativeButtonLabelId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The key and the preferences are read again at click time instead of
                        // reusing currentFilePath, so the file deleted is whatever is stored when
                        // the button is pressed; only regular files are deleted, and the key is
                        // set to an empty string even when no file existed.
                        String prefsKey = preference.getKey();
                        SharedPreferences sharedPreferences = MotSettings.getSharedPreferences();
                        String filePath = sharedPreferences.getString(prefsKey, "");
                        if (!TextUtils.isEmpty(filePath)) {
                            File file = new File(filePath);
                            if (file.isFile()) file.delete();
                        }
                        sharedPreferences.edit()
                                .putString(prefsKey, "")
                                .apply();
                    }
                })
                .setNeutralButton(R.string.cmd_cancel, null);
        // 既存ダイアログがあれば自動消去
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // Kept in mDialog so the next media, sync or initialization dialog can close it.
        mDialog = builder.create();
        mDialog.show();
	}

    // スクリーンセーバー画像選択
    private ActivityResultLauncher<PickVisualMediaRequest> mScreenSaverImagesPickedResult =
            registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(MAX_SCREENSAVER_IMAGES_COUNT), uris -> {
        // The contract returns an empty list when the user backs out of the picker; that case is
        // only logged and keeps the saved images.
        if (uris != null && !uris.isEmpty()) {
            saveScreenSaverImages(uris);
        } else {
            LogUtils.put(null, "No media selected");
        }
    });

    /**
     * 部分的なストレージアクセス(選択した画像のみ)だけが許可されているかを調べる
     * @return true: 部分的なストレージアクセスのみ許可, false: Photo Pickerが利用可能、またはそれ以外の権限状態
     */
    private boolean hasOnlyPartialStorageAccessPermission() {
        // When the photo picker is available it works without storage permissions, so the
        // partial-access dialog is never needed and this returns false.
        boolean isPeekPickerAvailable = PickVisualMedia.isPhotoPickerAvailable(getActivity());
        if (isPeekPickerAvailable) {
            // Photo Pickerで画像選択が可能な場合は権限に関わらずfalse
            return false;
        } else {
            // Android14以上で、READ_MEDIA_IMAGESが無くREAD_MEDIA_VISUAL_USER_SELECTEDのみ許可されている場合
            return (Build.VERSION.SDK_INT >= 34)
                    && !PermissionUtils.isGranted(Manifest.permission.READ_MEDIA_IMAGES)
                    && PermissionUtils.isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        }
    }

    /**
     * Prefers the system photo picker, whose result goes to mScreenSaverImagesPickedResult and
     * ignores both requestCode and launcher. Otherwise it opens MultiImagePickerActivity through
     * launcher, passing requestCode and the maximum count as extras; the result callback routes on
     * a requestCode extra in the returned data. Without the needed permission it asks for it
     * instead of opening the picker.
     */
    private void showSelectMultiImagesActivity(@NonNull String requestCode,
                                               @NonNull ActivityResultLauncher<Intent> launcher) {
        if (PickVisualMedia.isPhotoPickerAvailable(getActivity())) {
            mScreenSaverImagesPickedResult.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } else {
            Intent intent = new Intent(getActivity(), MultiImagePickerActivity.class);
            intent.putExtra("requestCode", requestCode);
            intent.putExtra("maxCount", MAX_SCREENSAVER_IMAGES_COUNT);
            // 外部ストレージ（写真等）へアクセスが必要
            String[] permmissions = PermissionUtils.getStorageRequiredPermissions();
            // Android13以上ならREAD_MEDIA_IMAGESで判定
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // 「部分的なストレージアクセス」許可でも選択可能とする
                if (PermissionUtils.isGranted(Manifest.permission.READ_MEDIA_IMAGES)
                        || PermissionUtils.isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
                    launcher.launch(intent);
                } else {
                    checkPermissions(permmissions, R.string.permission_rationale_use_saved_image, REQUEST_READ_STORAGE_PERMISSION);
                }
            } else if (checkPermissions(permmissions, R.string.permission_rationale_use_saved_image, REQUEST_READ_STORAGE_PERMISSION)) {
                // 権限があれば画像選択画面を起動
                launcher.launch(intent);
            }
        }
    }

    /**
     * Saves each Uri through ImageFileUtils and stores the resulting paths as one comma-separated
     * string, stopping once MAX_SCREENSAVER_IMAGES_COUNT files are saved. Uris that yield an empty
     * path are skipped, e.g. three Uris where the second fails give "pathA,pathC". A null list
     * stores an empty string without the toast, which is how mode changes clear the images; a
     * non-null list, even an empty one, shows the done toast.
     */
    private void saveScreenSaverImages(List<Uri> uris) {
        StringBuilder sb = new StringBuilder();
        if (uris != null) {
            int count = 0;
            for (Uri uri : uris) {
                // Only successful saves are counted, so failed Uris do not use up the limit.
                if (count >= MAX_SCREENSAVER_IMAGES_COUNT) {
                    break;
                }
                String filePath = ImageFileUtils.saveImageFile(uri);
                if (!TextUtils.isEmpty(filePath)) {
                    // The separator goes before every path except the first, so the string has no
                    // leading or trailing comma.
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(filePath);
                    count++;
                }
            }
            DranoRelApp.showToast(R.string.reception_prefs_screenSaver_done, Toast.LENGTH_SHORT);
        }
        PreferenceUtils.setScreenSaverImages(sb.toString());
    }

    // 画像選択画面(MultiImagePickerActivity)の結果
    private ActivityResultLauncher<Intent> mScreenSaverImagesSelectResult =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            // Laevatein.obtainResult reads the selected Uris from the returned
                            // intent; the requestCode extra then decides whether they are screen
                            // saver images, and any other code is ignored.
                            List<Uri> urlList = Laevatein.obtainResult(data);
                            // どのイベントからの画像選択かをチェック
                            String requestCode = data.getStringExtra("requestCode");
                            switch (requestCode) {
                                case "prefs_screenSaver_images":
                                    saveScreenSaverImages(urlList);
                                    break;
                                default:
                                    break;
                            }
                        }
                }
            });

    /**
     * クラウド連絡先の手動同期確認ダイアログを表示する
     */
    private void showSyncCloudContactsDialog() {
        // Asks for confirmation before a manual sync; on OK the sync runs through AsyncTaskUtils
        // with the current activity and true as its extra arguments.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_ttl_reception_sync_cloud_contacts)
                .setMessage(R.string.dlg_msg_reception_sync_cloud_contacts)
                .setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AsyncTaskUtils.Contact.syncCloudContactsAsync(new ResultListener<String>() {
                            @Override
                            public void onResultsSucceded(String results) {
                                // A non-empty result string is shown to the user as a toast, while
                                // an empty result refreshes the last-sync summary instead.
                                if (!TextUtils.isEmpty(results)) {
                                    DranoRelApp.showCustomToast(results, Toast.LENGTH_LONG);
                                } else {
                                    fill("pref_sync_cloud_contacts_lasttime", PreferenceUtils.getSyncCloudContactsLastTime());
                                }
                            }
                            @Override
                            public void onResultsFail(Exception e) {
                                // Failures are logged under the RCPT tag and reported with a
                                // generic failed-to-get-contacts toast filled with "error".
                                LogUtils.put("RCPT", "sync SharedContact failed: " + e);
                                DranoRelApp.showToast(getString(R.string.msg_failed_to_get_contacts, "error"), Toast.LENGTH_LONG);
                            }
                        }, getActivity(), true);
                    }
                })
                .setNegativeButton(R.string.cmd_cancel, null);
        // 既存ダイアログがあれば自動消去
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * 設定初期化の確認ダイアログを表示する
     */
    private void showInitConfigDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dlg_ttl_reception_init_config)
                .setMessage(R.string.dlg_msg_reception_init_config)
                .setPositiveButton(R.string.cmd_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Receiver.engine() is halted asynchronously first; both callbacks clear
                        // every MotSettings preference, so settings are wiped even when halting
                        // fails.
                        Receiver.engine().haltAsync(new ResultListener<Void>() {
                            @Override
                            public void onResultsSucceded(Void results) {
                                // commit writes synchronously and returns whether the write
                                // succeeded, so the toast appears only after a successful clear.
                                if (MotSettings.getSharedPreferences().edit().clear().commit()) {
                                    DranoRelApp.showToast(R.string.msg_after_initialize, Toast.LENGTH_SHORT);
                                }
                            }
                            @Override
                            public void onResultsFail(Exception e) {
                                LogUtils.put(null, "Engine halt error: " + e);
                                if (MotSettings.getSharedPreferences().edit().clear().commit()) {
                                    DranoRelApp.showToast(R.string.msg_after_initialize, Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cmd_cancel, null);
        // 既存ダイアログがあれば自動消去
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Opens a nested PreferenceScreen as a new instance of this class rooted at that screen's key.
     * The bundle copies the current arguments, so the layout resource id carries over, then
     * overwrites the root key and title with the nested screen's; this replaces the arguments
     * newInstance just set, whose title was the top-level one. The key is also passed to
     * changeFragment.
     */
    @Override
	public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
		super.onNavigateToScreen(preferenceScreen);
		Fragment fragment = ReceptionPreferenceMenuFragment.newInstance(preferenceScreen.getKey());
		Bundle args = new Bundle(this.getArguments());
		args.putString(ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
		args.putString("title", preferenceScreen.getTitle().toString());
		fragment.setArguments(args);
		changeFragment(fragment, preferenceScreen.getKey());
	}
}
