/*
 * Builds the version-information settings screen from an XML preference layout and wires its
 * entries to system settings, web-view dialogs and a reset action. A static initializer picks the
 * privacy-policy and terms sources once per package type. onCreate fills the shared static fields
 * before initScreen reads them, and initScreen removes entries that do not apply and attaches
 * click listeners to the rest. InitializeSettingsListener asks for confirmation, then halts the
 * SIP engine asynchronously and clears the app's shared preferences only after that halt succeeds.
 */
package jp.dranorel.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.sipua.ui.WebviewDialog;

public class VersionInfoFragment extends BasePreferenceFragment {

	/**
	 * These fields are static, so the anonymous click listeners can read them later; onCreate
	 * overwrites them each time a fragment is created.
	 */
	private static String unit_model;
	private static String app_version;
	private static String packageName;

	/** プライバシーポリシー (URL または raw リソースID) */
	public static Object PRIVACY_POLICY_URL;

	/** 利用規約 (URL または raw リソースID、無ければ null) */
	public static Object TERMS_OF_SERVICE_URL;

	static {
		// Runs once, when the class loads. Each source is typed as Object: a String is loaded as a
		// URL and an Integer as a raw resource ID. Only the OEM_ALEXON branch sets a non-null
		// terms source, so only that type keeps the terms entry.
		switch (PackageUtils.getPackageType()) {
			case OEM_ISLENET:
				PRIVACY_POLICY_URL = "https://www.partner-one.example/theme1.html";
				TERMS_OF_SERVICE_URL = null;
				break;
			case OEM_TAYORERU:
				PRIVACY_POLICY_URL = "https://www.partner-one.example/theme1.html";
				TERMS_OF_SERVICE_URL = null;
				break;
			case OEM_ADJUST_ONE:
				PRIVACY_POLICY_URL = "https://partner-two.example/privacy-policy/";
				TERMS_OF_SERVICE_URL = null;
				break;
			case OEM_BELLTECHNOS:
				PRIVACY_POLICY_URL = "https://www.partner-three.example/privacy/";
				TERMS_OF_SERVICE_URL = null;
				break;
			case OEM_MEGA:
				PRIVACY_POLICY_URL = "https://www.partner-four.example/privacypolicy/";
				TERMS_OF_SERVICE_URL = null;
				break;
			case OEM_ALEXON:
				PRIVACY_POLICY_URL = "https://www.partner-five.example/privacy/";
				TERMS_OF_SERVICE_URL = R.raw.terms_of_service_alexon;
				break;
			default:
				PRIVACY_POLICY_URL = "https://www.vendor.example/contents/privacy/";
				TERMS_OF_SERVICE_URL = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_version);

		// PackageName
		packageName = getActivity().getPackageName();
		// バージョン
		app_version = DranoRelApp.getVersionName();
		// 機種名
		unit_model = android.os.Build.MODEL;

		// Must run after addPreferencesFromResource and the three assignments above, because it
		// looks up the inflated preferences and reads app_version and unit_model.
		initScreen();
	}

	private void initScreen () {
		PreferenceScreen screen = getPreferenceScreen();

		// ファーム アップデート
		// 自動FW-UP
		if (!MotSettings.VersionInfo.isFirmupAvailable()) { // 端末からfw-upできない端末
			// Each key is null-checked before removal, so a layout without one of these entries is
			// tolerated.
			Preference pref = screen.findPreference("auto_firmcheck");
			if (pref!=null) screen.removePreference(pref);
			pref = screen.findPreference("autoupdate");
			if (pref!=null) screen.removePreference(pref);
			pref = screen.findPreference("firmup");
			if (pref!=null) screen.removePreference(pref);
		}

		// ソフト バージョン情報の表示
		Preference versionInfoPref = screen.findPreference("firm_version");
		// The comparison ignores case, so "Unknown" also shows the localized unknown string; a
		// version of "1.2.3" is shown as "ver 1.2.3".
		if (!"unknown".equalsIgnoreCase(app_version)) {
			versionInfoPref.setSummary("ver " + app_version);
		} else {
			versionInfoPref.setSummary(getString(R.string.unknown));
		}

		// 機種型番名の表示
		Preference unitModelPref = screen.findPreference("unit_model");
		unitModelPref.setSummary(unit_model);

		// 本アプリのアプリ情報画面
		Preference appInfoPref = screen.findPreference("appinfo");
		appInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent;
				// Above API 8, the details-settings action is used with a package URI. Older
				// versions target the settings component directly and pass the package under both
				// extra keys.
				if (android.os.Build.VERSION.SDK_INT > 8) {
					intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
							Uri.fromParts("package", packageName, null));
				} else {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
					intent.putExtra("pkg", packageName);
					intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
				}
				startActivity(intent);
				// Returning false marks the click as not consumed, so the preference's default
				// click handling still runs.
				return false;
			}
		});

		// 電話アプリのアプリ情報画面
		Preference phoneinfoPref = screen.findPreference("phoneinfo");
		// The OEM_ALEXON build hides the phone-app info entry entirely.
		if(PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON)) {
			screen.removePreference(phoneinfoPref);
		} else {
			phoneinfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
					// On Lollipop and later, the telecom package is tried first. If startActivity
					// throws, control falls through to the com.android.phone details page. Older
					// versions go straight to that page.
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						intent.setData(Uri.fromParts("package", "com.android.server.telecom", null));
						try {
							startActivity(intent);
							return false;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					intent.setData(Uri.fromParts("package", "com.android.phone", null));
					startActivity(intent);
					return false;
				}
			});
		}

		Preference initializePref = screen.findPreference("initialize");
		if (initializePref != null) {
			initializePref.setSummary(R.string.settings_initialize2);
			// One listener, and with it one dialog builder, is created per screen setup using the
			// activity as context.
			initializePref.setOnPreferenceClickListener(new InitializeSettingsListener(getActivity()));
		}

		Preference showTermsOfServicePref = screen.findPreference("showTermsOfService");
		if (showTermsOfServicePref != null) {
			// A null terms source means no terms entry is shown at all.
			if (TERMS_OF_SERVICE_URL == null) {
				screen.removePreference(showTermsOfServicePref);
			} else {
				showTermsOfServicePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					// The listener keeps its last dialog, so a repeated click dismisses the
					// previous dialog before a new one is shown.
					private AlertDialog dialog = null;

					@Override
					public boolean onPreferenceClick(Preference preference) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

						WebviewDialog.Builder builder = new WebviewDialog.Builder(getActivity())
								.setTitle(R.string.settings_showTermsOfSevice);

						// For OEM_ALEXON the value is an Integer, so the dialog loads a raw
						// resource rather than a URL.
						if (TERMS_OF_SERVICE_URL instanceof String) {
							builder.setLoadUrl((String) TERMS_OF_SERVICE_URL);
						} else if (TERMS_OF_SERVICE_URL instanceof Integer) {
							builder.setLoadRawFileId((Integer) TERMS_OF_SERVICE_URL);
						}

						builder.setNegativeButton(R.string.cmd_close, null).setCancelable(true);
						dialog = builder.create();
						dialog.show();

						return false;
					}
				});
			}
		}

		Preference privacyPolicyPref = screen.findPreference("showPrivacyPolicy");
		if (privacyPolicyPref != null) {
			privacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				private AlertDialog dialog = null;

				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}

					WebviewDialog.Builder builder = new WebviewDialog.Builder(getActivity())
							.setTitle(R.string.settings_showPrivacyPolicy);

					// The same String/Integer dispatch as for the terms; every branch of the
					// static initializer assigns a String here.
					if (PRIVACY_POLICY_URL instanceof String) {
						builder.setLoadUrl((String) PRIVACY_POLICY_URL);
					} else if (PRIVACY_POLICY_URL instanceof Integer) {
						builder.setLoadRawFileId((Integer) PRIVACY_POLICY_URL);
					}

					builder.setNegativeButton(R.string.cmd_close, null).setCancelable(true);
					dialog = builder.create();
					dialog.show();

					return false;
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(R.string.version);
	}

	public void onResume() {
		super.onResume();
		updateSummaries();
	}

	// プリファレンスを変更する処理を書く。
	@Override
	public void updateSummaries() {
	}

	/**
	 * The builder is configured once in the constructor and reused. A fresh dialog is created from
	 * it on each click, after any dialog still showing is dismissed.
	 */
	private static class InitializeSettingsListener implements Preference.OnPreferenceClickListener {
		private final AlertDialog.Builder builder;
		private AlertDialog mDialog = null;
		public InitializeSettingsListener(Context context) {
			builder = new AlertDialog.Builder(context);

			builder.setTitle(R.string.settings_initialize)
					.setMessage(R.string.settings_initialize2);
			builder.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int whichButton) {
							// The preferences are cleared only from the success callback, so the
							// engine is stopped before its settings disappear. On failure nothing
							// is cleared.
							Receiver.engine().haltAsync(new ResultListener<Void>() {
								@Override
								public void onResultsSucceded(Void data) {
									// commit() writes synchronously and returns whether the write
									// succeeded. The toast and the three unread-count resets
									// happen only when it returns true.
									if (MotSettings.getSharedPreferences()
										.edit()
										.clear()
										.commit()) {

										DranoRelApp.showCustomToast(R.string.msg_after_initialize, 0);
										DranoRelApp.setUnreadCnt(0, 1);
										DranoRelApp.setUnreadCnt(0, 0);
										DranoRelApp.setUnreadCnt(0, 3);
									}
								}

								@Override
								public void onResultsFail(Exception e) {
									// The error is logged under the "SIP" tag and the stored
									// preferences are left as they were.
									LogUtils.put("SIP", "halt Engine error: " + e);
								}
							});
						}
					});
			builder.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int whichButton) {
							// Cancelling only closes the dialog; the engine and the preferences
							// are untouched.
							dialog.cancel();
						}
					});
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = builder.create();
			mDialog.show();
			return false;
		}
	}
}
