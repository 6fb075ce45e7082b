/*
 * Builds the screen where the reception menu buttons are customised. initScreen sets up three
 * kinds of entry. Title fields get a text input type and a summary taken from the matching menu
 * type. Image entries open a dialog that previews the stored image and either launches a content
 * picker or clears the image. Department entries open a department settings fragment. Each image
 * entry has its own launcher field, registered while the fragment is constructed, whose callback
 * saves the picked image and records its path through that menu's own setter.
 */
package jp.raldatec.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceXFragment;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PreferenceXUtils;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.management.ImageFileUtils;

public class MenuCustomSettingsFragment extends BasePreferenceXFragment {

	/**
	 * Settings of Department on Menu
	 */
	public static final String PREF_DEPT_STAFF_SETTINGS = "pref_staffDepartmentCallMenu_settings";
	/**
	 * Keys of the department entries handled in initScreen; there the REP2 key alone maps to the
	 * REP2 group, and this key and the staff key map to DEFAULT.
	 */
	static final String PREF_DEPT_REP_SETTINGS = "pref_departmentRepresentiveCallMenu_settings";
	static final String PREF_DEPT_REP2_SETTINGS = "pref_departmentRepresentiveCall2Menu_settings";

	/**
	 * Last dialog built by showImageSelectDialog, kept so that a still-visible one can be
	 * dismissed before the next is shown, leaving at most one open.
	 */
	private AlertDialog mDialog = null;

	/**
	 * Opens the screen at its top level by passing a null root key.
	 */
	public static MenuCustomSettingsFragment newInstance() {
		return newInstance(null);
	}

	private static MenuCustomSettingsFragment newInstance(String rootKey) {
		final MenuCustomSettingsFragment fragment = new MenuCustomSettingsFragment();

		final DranoRelApp app = DranoRelApp.getInstance();

		final Bundle args = new Bundle();
		// The arguments carry the XML layout, the screen title from app resources and the root
		// key.
		args.putInt("layoutFileResId", R.xml.reception_preferences_menu_custom);
		args.putString("title", app.getString(R.string.reception_prefs_customMenu));
		args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Left empty because the title summaries come from the SummaryProvider set in initScreen,
	 * which the Preference library queries whenever it needs the summary.
	 */
	@Override
	protected void updateSummaries() {
		// NOP
	}

	@Override
	protected void initScreen() {
		// The phone-number fields of the general and delivery reception menus get a phone keypad.
		PreferenceXUtils.setEditTextInputType(this, "pref_generalReceptionCallMenu_number",
			InputType.TYPE_CLASS_PHONE);
		PreferenceXUtils.setEditTextInputType(this, "pref_deliveryReceptionCallMenu_number",
			InputType.TYPE_CLASS_PHONE);
		{
			final String[] titleKeys = {
				"pref_personalCallMenu_title_en",
				"pref_searchContactCallMenu_title_en",
				"pref_departmentRepresentiveCallMenu_title_en",
				"pref_departmentRepresentiveCall2Menu_title_en",
				"pref_staffDepartmentCallMenu_title_en",
				"pref_generalReceptionCallMenu_title_en",
				"pref_deliveryReceptionCallMenu_title_en",
				"pref_extensionCallMenu_title_en"
			};
			// Every English title field gets plain text input.
			for (int i = 0; i < titleKeys.length; i++) {
				PreferenceXUtils.setEditTextInputType(this, titleKeys[i],
					InputType.TYPE_CLASS_TEXT);
			}
		}
		{
			final String[] titleKeys = {
				"pref_personalCallMenu_title_ja",
				"pref_searchContactCallMenu_title_ja",
				"pref_departmentRepresentiveCallMenu_title_ja",
				"pref_departmentRepresentiveCall2Menu_title_ja",
				"pref_staffDepartmentCallMenu_title_ja",
				"pref_generalReceptionCallMenu_title_ja",
				"pref_deliveryReceptionCallMenu_title_ja",
				"pref_extensionCallMenu_title_ja"
			};
			// The Japanese title fields use the helper's overload that takes an extra argument,
			// here 4, which the English fields above do not pass.
			for (int i = 0; i < titleKeys.length; i++) {
				PreferenceXUtils.setEditTextInputType(this, titleKeys[i],
					InputType.TYPE_CLASS_TEXT, 4);
			}
		}
		{
			// The same handler is attached to every background-image entry, each time with that
			// menu's own launcher, so the picked file is stored by the matching setter; returning
			// true marks the click as handled.
			final Preference p = findPreference("pref_personalCallMenu_bgImg");
			if (null != p) {
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						showImageSelectDialog(preference, getPersonalCallBtnImg);
						return true;
					}
				});
			}
		}
		{
			final Preference p = findPreference("pref_searchContactCallMenu_bgImg");
			if (null != p) {
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						showImageSelectDialog(preference, getSearchContactBtnImg);
						return true;
					}
				});
			}
		}
		{
			final Preference p = findPreference("pref_departmentRepresentiveCallMenu_bgImg");
			if (null != p) {
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						showImageSelectDialog(preference, getDepartRepCallBtnImg);
						return true;
					}
				});
			}
		}
		{
			final Preference p = findPreference("pref_departmentRepresentiveCall2Menu_bgImg");
			if (null != p) {
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						showImageSelectDialog(preference, getDepartRepCall2BtnImg);
						return true;
					}
				});
			}
		}
		{
			final Preference p = findPreference("pref_staffDepartmentCallMenu_bgImg");
			if (null != p) {
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						showImageSelectDialog(preference, getStaffInDepartCallBtnImg);
						return true;
					}
				});
			}
		}
		{
			final Preference p = findPreference("pref_generalReceptionCallMenu_bgImg");
			if (null != p) {
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						showImageSelectDialog(preference, getGeneralReceptionCallBtnImg);
						return true;
					}
				});
			}
		}
		{
			final Preference p = findPreference("pref_deliveryReceptionCallMenu_bgImg");
			if (null != p) {
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						showImageSelectDialog(preference, getDeliveryReceptionCallBtnImg);
						return true;
					}
				});
			}
		}
		{
			final Preference p = findPreference("pref_extensionCallMenu_bgImg");
			if (null != p) {
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(final Preference preference) {
						showImageSelectDialog(preference, getExtensionCallBtnImg);
						return true;
					}
				});
			}
		}
		{
			// The department entries share one loop; an entry missing from the layout is skipped.
			final String[] keys = {
				PREF_DEPT_REP_SETTINGS,
				PREF_DEPT_REP2_SETTINGS,
				PREF_DEPT_STAFF_SETTINGS,
			};
			for (final String key : keys) {
				final Preference p = findPreference(key);
				if (null != p) {
					// The group is chosen by key. For example, PREF_DEPT_REP2_SETTINGS gives REP2,
					// while PREF_DEPT_REP_SETTINGS and PREF_DEPT_STAFF_SETTINGS both give DEFAULT.
					final ReceptionDBUtils.DepartmentTbl.GroupId g = (key.equals(PREF_DEPT_REP2_SETTINGS) ?
						ReceptionDBUtils.DepartmentTbl.GroupId.REP2 :
						ReceptionDBUtils.DepartmentTbl.GroupId.DEFAULT);
					p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The entry itself and the group's ordinal are handed to the new
							// fragment; returning false leaves the click unconsumed, so the
							// Preference's own click handling still runs after the fragment
							// change.
							final Fragment f = DepartmentSettingsFragment.newInstance(p, g.ordinal());
							changeFragment(f);
							return false;
						}
					});
				}
			}
		}
		{
			// One provider serves all sixteen title fields. The first switch maps the key to its
			// menu type, and the second picks that type's English or Japanese title by suffix.
			final Preference.SummaryProvider<Preference> sp = new Preference.SummaryProvider<Preference>() {
				@Override
				public CharSequence provideSummary(final Preference preference) {
					final PreferenceUtils.CustomMenuType t;
					switch (preference.getKey()) {
					case "pref_personalCallMenu_title_en":
					case "pref_personalCallMenu_title_ja":
						t = PreferenceUtils.CustomMenuType.PERSONAL_CALL;
						break;
					case "pref_searchContactCallMenu_title_en":
					case "pref_searchContactCallMenu_title_ja":
						t = PreferenceUtils.CustomMenuType.SEARCH_CONTACT;
						break;
					case "pref_departmentRepresentiveCallMenu_title_en":
					case "pref_departmentRepresentiveCallMenu_title_ja":
						t = PreferenceUtils.CustomMenuType.DEPART_REP;
						break;
					case "pref_generalReceptionCallMenu_title_en":
					case "pref_generalReceptionCallMenu_title_ja":
						t = PreferenceUtils.CustomMenuType.GENERAL_RECEPTION;
						break;
					case "pref_deliveryReceptionCallMenu_title_en":
					case "pref_deliveryReceptionCallMenu_title_ja":
						t = PreferenceUtils.CustomMenuType.DELIVERY_RECEPTION;
						break;
					case "pref_departmentRepresentiveCall2Menu_title_en":
					case "pref_departmentRepresentiveCall2Menu_title_ja":
						t = PreferenceUtils.CustomMenuType.DEPART_REP2;
						break;
					case "pref_staffDepartmentCallMenu_title_en":
					case "pref_staffDepartmentCallMenu_title_ja":
						t = PreferenceUtils.CustomMenuType.STAFF_DEPART;
						break;
					case "pref_extensionCallMenu_title_en":
					case "pref_extensionCallMenu_title_ja":
						t = PreferenceUtils.CustomMenuType.EXTENSION;
						break;
					default:
						t = null;
						break;
					}
					// A key outside the list gets no summary.
					if (null == t) {
						return null;
					}
					final CharSequence summary;
					// For example, "pref_searchContactCallMenu_title_ja" maps to SEARCH_CONTACT
					// above, falls to default here, and shows getTitle_ja(); its _en twin shows
					// getTitle_en().
					switch (preference.getKey()) {
					case "pref_personalCallMenu_title_en":
					case "pref_searchContactCallMenu_title_en":
					case "pref_departmentRepresentiveCallMenu_title_en":
					case "pref_generalReceptionCallMenu_title_en":
					case "pref_deliveryReceptionCallMenu_title_en":
					case "pref_departmentRepresentiveCall2Menu_title_en":
					case "pref_extensionCallMenu_title_en":
					case "pref_staffDepartmentCallMenu_title_en":
						summary = t.getTitle_en();
						break;
					default:
						summary = t.getTitle_ja();
						break;
					}
					return summary;
				}
			};
			final String[] keys = {
				"pref_personalCallMenu_title_en",
				"pref_personalCallMenu_title_ja",
				"pref_searchContactCallMenu_title_en",
				"pref_searchContactCallMenu_title_ja",
				"pref_departmentRepresentiveCallMenu_title_en",
				"pref_departmentRepresentiveCallMenu_title_ja",
				"pref_departmentRepresentiveCall2Menu_title_en",
				"pref_departmentRepresentiveCall2Menu_title_ja",
				"pref_staffDepartmentCallMenu_title_en",
				"pref_staffDepartmentCallMenu_title_ja",
				"pref_generalReceptionCallMenu_title_en",
				"pref_generalReceptionCallMenu_title_ja",
				"pref_deliveryReceptionCallMenu_title_en",
				"pref_deliveryReceptionCallMenu_title_ja",
				"pref_extensionCallMenu_title_en",
				"pref_extensionCallMenu_title_ja",
			};
			// Title entries absent from the layout are skipped, so the key list may include keys
			// the XML lacks.
			for (final String key : keys) {
				final Preference p = findPreference(key);
				if (null != p) {
					p.setSummaryProvider(sp);
				}
			}
		}
	}

	/**
	 * Each launcher is registered as a field initializer, which runs during construction. The
	 * Activity Result API requires registration before the fragment is created. launch is called
	 * later from the dialog's select button.
	 */
	private ActivityResultLauncher<String> getPersonalCallBtnImg =
		registerForActivityResult(
			new ActivityResultContracts.GetContent(),
			new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri result) {
					// The picked content is handed to saveImageFile, and only a non-empty returned
					// path is stored; otherwise the menu's image setting stays as it was.
					final String filePath = ImageFileUtils.saveImageFile(result);
					if (!TextUtils.isEmpty(filePath)) {
						PreferenceUtils.setPersonalCallBtnImg(filePath);
					}
				}
			}
		);
	/**
	 * Same flow as the personal-call launcher, stored through setSearchContactBtnImg.
	 */
	private ActivityResultLauncher<String> getSearchContactBtnImg =
		registerForActivityResult(
			new ActivityResultContracts.GetContent(),
			new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri result) {
					final String filePath = ImageFileUtils.saveImageFile(result);
					if (!TextUtils.isEmpty(filePath)) {
						PreferenceUtils.setSearchContactBtnImg(filePath);
					}
				}
			}
		);
	/**
	 * Same flow, stored through the first department-representative setter.
	 */
	private ActivityResultLauncher<String> getDepartRepCallBtnImg =
		registerForActivityResult(
			new ActivityResultContracts.GetContent(),
			new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri result) {
					final String filePath = ImageFileUtils.saveImageFile(result);
					if (!TextUtils.isEmpty(filePath)) {
						PreferenceUtils.setDepartRepCallBtnImg(filePath);
					}
				}
			}
		);
	/**
	 * Same flow, stored through the second department-representative setter.
	 */
	private ActivityResultLauncher<String> getDepartRepCall2BtnImg =
		registerForActivityResult(
			new ActivityResultContracts.GetContent(),
			new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri result) {
					final String filePath = ImageFileUtils.saveImageFile(result);
					if (!TextUtils.isEmpty(filePath)) {
						PreferenceUtils.setDepartRepCall2BtnImg(filePath);
					}
				}
			}
		);
	/**
	 * Same flow, stored through the staff-in-department setter.
	 */
	private ActivityResultLauncher<String> getStaffInDepartCallBtnImg =
		registerForActivityResult(
			new ActivityResultContracts.GetContent(),
			new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri result) {
					final String filePath = ImageFileUtils.saveImageFile(result);
					if (!TextUtils.isEmpty(filePath)) {
						PreferenceUtils.setStaffInDepartCallBtnImg(filePath);
					}
				}
			}
		);
	/**
	 * Same flow, stored through the general-reception setter.
	 */
	private ActivityResultLauncher<String> getGeneralReceptionCallBtnImg =
		registerForActivityResult(
			new ActivityResultContracts.GetContent(),
			new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri result) {
					final String filePath = ImageFileUtils.saveImageFile(result);
					if (!TextUtils.isEmpty(filePath)) {
						PreferenceUtils.setGeneralReceptionCallBtnImg(filePath);
					}
				}
			}
		);
	/**
	 * Same flow, stored through the delivery-reception setter.
	 */
	private ActivityResultLauncher<String> getDeliveryReceptionCallBtnImg =
		registerForActivityResult(
			new ActivityResultContracts.GetContent(),
			new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri result) {
					final String filePath = ImageFileUtils.saveImageFile(result);
					if (!TextUtils.isEmpty(filePath)) {
						PreferenceUtils.setDeliveryReceptionCallBtnImg(filePath);
					}
				}
			}
		);

	/**
	 * Same flow, stored through the extension-call setter.
	 */
	private ActivityResultLauncher<String> getExtensionCallBtnImg =
		registerForActivityResult(
			new ActivityResultContracts.GetContent(),
			new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri result) {
					final String filePath = ImageFileUtils.saveImageFile(result);
					if (!TextUtils.isEmpty(filePath)) {
						PreferenceUtils.setExtensionCallBtnImg(filePath);
					}
				}
			}
		);

	/**
	 * Shows a dialog titled with the entry's title and previewing its current image. Select
	 * launches the given picker, clear deletes the stored file and blanks the setting, and cancel
	 * only closes the dialog.
	 */
	private void showImageSelectDialog(final Preference pref,
		final ActivityResultLauncher<String> getImageTask) {

		final ImageView iv = new ImageView(getActivity());
		{
			final SharedPreferences sharedPref =
				MotSettings.getSharedPreferences();
			// The preview path is read under the clicked entry's own key; an absent key yields the
			// empty-string default.
			final String filePath = sharedPref.getString(pref.getKey(), "");
			if (null != filePath) {
				final Drawable d = ImageFileUtils.getDrawableFromFilePath(filePath);
				// When no drawable is obtained, the ImageView stays empty but the dialog still
				// opens.
				if (null != d) {
					iv.setImageDrawable(d);
				}
			}
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(pref.getTitle())
		.setView(iv)
		.setPositiveButton(R.string.cmd_reception_select_img, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getImageTask.launch("image/*");
				}
			}
		)
		.setNegativeButton(R.string.cmd_reception_clear_img, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String key = pref.getKey();
					final SharedPreferences sharedPref =
						MotSettings.getSharedPreferences();
					final String filePath = sharedPref.getString(key, "");
					// The file is deleted only when the path is non-empty and names a regular
					// file; the stored value is blanked in every case.
					if (!TextUtils.isEmpty(filePath)) {
						final File f = new File(filePath);
						if (f.isFile()) {
							f.delete();
						}
					}
					// apply writes the empty path asynchronously, so the next preview reads an
					// empty path and shows no image.
					sharedPref.edit().putString(key, "").apply();
				}
			}
		)
		.setNeutralButton(R.string.cmd_cancel, null);

		// Any dialog still showing is dismissed before mDialog is replaced, so repeated clicks do
		// not stack dialogs.
		final AlertDialog dialog = mDialog;
		if ((null != dialog) && dialog.isShowing()) {
			dialog.dismiss();
		}
		mDialog = builder.create();
		mDialog.show();
	}
}
