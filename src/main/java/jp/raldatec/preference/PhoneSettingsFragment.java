/*
 * Builds the phone settings screen for two account profiles, plain and "_3g". It sets input types
 * on their credential and server fields, routes the codec entry to its own fragment and fills the
 * STUN choices with a string read from the current theme. Changes to connection settings update
 * the call engine. A nested screen opens as a new instance of this fragment rooted at that screen.
 */
package jp.raldatec.preference;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputType;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceXFragment;
import jp.dranorel.preference.PreferenceXUtils;
import jp.dranorel.sipua.ui.Receiver;

public class PhoneSettingsFragment extends BasePreferenceXFragment {

	/**
	 * Key of the entry that opens CodecSettingsFragment.
	 */
	private static final String PREF_CODEC = "settings_codecs";

	public static PhoneSettingsFragment newInstance() {
		return newInstance(null);
	}

	private static PhoneSettingsFragment newInstance(String rootKey) {
		final PhoneSettingsFragment fragment = new PhoneSettingsFragment();

		final DranoRelApp app = DranoRelApp.getInstance();

		final Bundle args = new Bundle();
		args.putInt("layoutFileResId", R.xml.preferences_phone);
		args.putString("title", app.getString(R.string.reception_prefs_phone));
		args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected void updateSummaries() {
		// NOP
	}

	@Override
	protected void initScreen() {
		// Passwords of both profiles are masked, usernames get a phone keypad, and server
		// addresses get plain text.
		PreferenceXUtils.setEditTextInputType(this, "password_3g", InputType.TYPE_CLASS_TEXT |
			InputType.TYPE_TEXT_VARIATION_PASSWORD);
		PreferenceXUtils.setEditTextInputType(this, "password", InputType.TYPE_CLASS_TEXT |
			InputType.TYPE_TEXT_VARIATION_PASSWORD);
		PreferenceXUtils.setEditTextInputType(this, "username_3g", InputType.TYPE_CLASS_PHONE);
		PreferenceXUtils.setEditTextInputType(this, "username", InputType.TYPE_CLASS_PHONE);
		PreferenceXUtils.setEditTextInputType(this, "server_3g", InputType.TYPE_CLASS_TEXT);
		PreferenceXUtils.setEditTextInputType(this, "server", InputType.TYPE_CLASS_TEXT);

		{
			final Preference p = findPreference(PREF_CODEC);
			if (null != p) {
				// The shared XML names the host's framework codec screen; this screen opens its own.
				p.setFragment(null);
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						final Fragment f = CodecSettingsFragment.newInstance();
						changeFragment(f);
						// Returning false lets the Preference's own click handling continue after
						// the fragment change.
						return false;
					}
				});
			}
		}

		// Reads a string at index 404 of the current theme's CustomTheme attributes; the
		// TypedArray is recycled right away, so it must not be used after that.
		final TypedArray a = getActivity().obtainStyledAttributes(
			GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
		a.getString(2);
		final String entryArg = a.getString(404);
		a.recycle();
		{
			final ListPreference lp = (ListPreference)findPreference("stun_select");
			if (null != lp) {
				final CharSequence[] entries = lp.getEntries();
				// Each STUN entry is a format string filled with the theme string. For example,
				// "Server %s" with the argument "A" becomes "Server A". The array is changed in
				// place and then set back on the list.
				for (int i = 0; i < entries.length; i++) {
					entries[i] = String.format(entries[i].toString(), entryArg);
				}
				lp.setEntries(entries);
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String preference) {
		super.onSharedPreferenceChanged(sharedPreferences, preference);

		// A null key is ignored.
		if (null == preference) {
			return;
		}
		if (preference.equals("server") || preference.equals("server_3g")) {
			// Picks profile 1 for "server" and 2 for "server_3g". The engine refreshes that
			// profile's server address and its first-registration flag is cleared.
			final int profileId = (preference.equals("server") ? 1 : (preference.equals("server_3g") ? 2 : 0));
			Receiver.engine().updateServerIPAsync(profileId);
			Receiver.setFirstRegSucceedFlg(profileId, false);
		}
		// Server keys reach this branch too. Reload and restart run on a new thread so the
		// preference callback returns at once.
		if (preference.equals("wlan")
			|| preference.equals("3g")
			|| preference.equals("username")
			|| preference.equals("username_3g")
			|| preference.equals("password")
			|| preference.equals("password_3g")
			|| preference.equals("server")
			|| preference.equals("server_3g")) {
			// 設定を再読み込みしてエンジンを再起動する.
			new Thread() {
				@Override
				public void run() {
					Receiver.engine().reloadSetting();
					Receiver.engine().restart();
				}
			}.start();
		}

	}

	@Override
	public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
		super.onNavigateToScreen(preferenceScreen);

		// The nested screen's key becomes the new fragment's root, and its title becomes the new
		// fragment's title, so the new fragment opens on that screen with its own heading.
		final Fragment ret = newInstance(preferenceScreen.getKey());
		// A copy of this fragment's bundle, so layoutFileResId carries over and this fragment keeps
		// its own root and title.
		final Bundle args = new Bundle(getArguments());
		args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
		args.putString("title", preferenceScreen.getTitle().toString());
		ret.setArguments(args);
		changeFragment(ret, preferenceScreen.getKey());
	}
}
