/*
 * Base PreferenceFragment whose subclasses implement updateSummaries. It calls that method on each
 * shared-preference change while started, and on each change reported by a MotSettings host.
 * Subclasses write summaries through fill or fillListSummary, which look the preference up at once
 * but apply the text later through msgHandler. The view background comes from the app theme, and
 * permission requests go through PermissionUtils with the same tracked dialog and request-code
 * toast as the activity bases.
 */
package jp.dranorel.activity;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;

public abstract class BasePreferenceFragment
		extends PreferenceFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener, MotSettings.OnChangeListener {

	private final int MSG_UPDATE_SUMMARY = 0;
	private final int MSG_SET_TITLE = 1;

	/**
	 * Handler() binds to the Looper of the thread that creates the fragment, so setSummary runs
	 * there in a later message, not inside fill.
	 */
	protected Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// A null preference (the key is not on the screen) is ignored; a null summary is
			// passed on to setSummary.
			case MSG_UPDATE_SUMMARY: {
					PrefSummary data = (PrefSummary) msg.obj;
					Preference pref = data.getPref();
					String summary  = data.getSummary();
					if (pref != null)
						pref.setSummary(summary);
				}
				break;

			}
		}
	};

	//確認ダイアログ
	private AlertDialog mDialog = null;
	private SparseIntArray mPermissionRationaleMsgId = new SparseIntArray();

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// The color is read from the CustomTheme styleable of the current theme at index 491,
		// falling back to 0. The TypedArray is recycled once the int has been read.
		TypedArray a = getActivity().obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
		int backgroundColor = a.getColor(491, 0);
		a.recycle();
		v.setBackgroundColor(backgroundColor);

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onActivityCreated(savedInstanceState);
		
		// Only a MotSettings host reports settings changes; under any other host, updates come
		// only from shared-preference callbacks.
		if (getActivity() instanceof MotSettings) {
			((MotSettings)getActivity()).setOnSettingsChangeListener(this);
		}
	}

	@Override
	public void onStart() {
		
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onStart();
		
		// Paired with the unregister in onStop, so summaries refresh only while the fragment is
		// started.
		MotSettings.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onPause();
	}

	@Override
	public void onStop() {
		
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onStop();
		
		MotSettings.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
	    super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
	    super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
	    super.onDetach();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummaries();
	}

	@Override
	public void onSettingsChanged() {
		updateSummaries();
	}

	abstract public void updateSummaries();

	protected void fillListSummary(String key, String defaultValue) {
		fillListSummary(key, defaultValue, -1);
	}

	/**
	 * Shows the entry label for the stored value, or for defaultValue when nothing is stored. E.g.
	 * entries [Low, High] with values [0, 1] and a stored 1 give index 1 and "High"; a format
	 * resource "%s mode" makes it "High mode". A resIdFormart below 0 means no format. When the
	 * key is not on the screen or the value has no entry, nothing is posted. The key must name a
	 * ListPreference or the cast fails.
	 */
	protected void fillListSummary(String key, String defaultValue, int resIdFormart) {
		SharedPreferences prefs = MotSettings.getSharedPreferences();
		String summary = defaultValue;
		ListPreference lp = (ListPreference) getPreferenceScreen().findPreference(key);
		if (lp != null) {
			int index = lp.findIndexOfValue(prefs.getString(key, defaultValue));
			if (index >= 0) {
				summary = lp.getEntries()[index].toString();
				if (resIdFormart >= 0) {
					fill(key, getString(resIdFormart, summary));
				} else {
					fill(key, summary);
				}
			}
		}
	}

	/**
	 * Looks the preference up now but applies the summary later, through msgHandler.
	 */
	protected void fill(String pref_key, String summary) {
		Preference pref = getPreferenceScreen().findPreference(pref_key);
		Message msg = msgHandler.obtainMessage(MSG_UPDATE_SUMMARY, new PrefSummary(pref, summary));
		msgHandler.sendMessage(msg);
	}

	protected void fill(String pref_key, String summary, String DefaultSummary) {
		// TextUtils.isEmpty treats null and "" alike, so either one falls back to DefaultSummary.
		if (TextUtils.isEmpty(summary)) { summary = DefaultSummary; };
		Preference pref = getPreferenceScreen().findPreference(pref_key);
		Message msg = msgHandler.obtainMessage(MSG_UPDATE_SUMMARY, new PrefSummary(pref, summary));
		msgHandler.sendMessage(msg);
	}

	/**
	 * Carries the target preference and its text through Message.obj to msgHandler.
	 */
	private static class PrefSummary {
		private Preference pref;
		private String summary;

		public PrefSummary(Preference pref, String summary) {
			this.pref = pref;
			this.summary = summary;
		}

		public Preference getPref() {
			return pref;
		}

		public String getSummary() {
			return summary;
		}
	};
	
	/**
	 * Passes the fragment itself to PermissionUtils; the message stored for requestId is what
	 * onRequestPermissionsResult toasts after a re-askable denial.
	 */
	protected boolean checkPermissions(String[] permissions, int stringId, int requestId) {

		mPermissionRationaleMsgId.append(requestId, stringId);
		
        // 権限確認＆要求ダイアログ表示
        Pair<Boolean, AlertDialog> result = PermissionUtils.checkAndRequestPermissions(this, permissions, stringId, requestId);

        // ダイアログを表示
        if (result.second != null) {
        		if (mDialog != null && mDialog.isShowing()) {
        			mDialog.dismiss();
        		}
        		mDialog  = result.second;
        		mDialog.show();
        }

        // アプリ側の権限状態を返す
        return result.first;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        boolean found = false;
        for(int i = 0; i < grantResults.length; i++) {
        	// Same denial check as the activity bases, but the never-ask-again query uses the host
        	// activity.
        	String permission = (i < permissions.length)?permissions[i]:null;
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED && permission != null && !PermissionUtils.isNeverAskAgain(getActivity(), permission)) {
				found = true;
			}        	
        }

        if ( found ) {
        	// 0 when the code was never recorded, which skips the toast.
        	int msgId = mPermissionRationaleMsgId.get(requestCode);
        	if (msgId > 0) {
        		DranoRelApp.showCustomToast(msgId, Toast.LENGTH_LONG);
        	}
        }
    }


}
