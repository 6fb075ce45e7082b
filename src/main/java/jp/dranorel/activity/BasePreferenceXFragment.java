/*
 * Serves as a base for settings screens built from a preference XML resource, with an optional
 * title, both passed in the fragment arguments. Between onStart and onStop it listens to the app's
 * shared preferences and calls the subclass's updateSummaries on start and on each change.
 * Subclasses report summary text through fill or fillListSummary, which post the change to
 * msgHandler instead of setting it at once. Runtime permission requests go through
 * PermissionUtils, and a message id is kept per request code so a denial can be answered with a
 * toast.
 */
package jp.dranorel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.preference.MotSettings;

public abstract class BasePreferenceXFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected static final String EXTRA_LAYOUT_RESID = "layoutFileResId";
    protected static final String EXTRA_TITLE = "title";

    private String mTitle = null;
    private AlertDialog mDialog = null;
    private SparseIntArray mPermissionRationaleMsgId = new SparseIntArray();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Bundle args = getArguments();
        int layoutFileRes = 0;
        if (args != null) {
            // getInt returns 0 when the key is missing, and the check below treats 0 as no layout,
            // so neither setPreferencesFromResource nor initScreen runs.
            layoutFileRes = args.getInt(EXTRA_LAYOUT_RESID);
            mTitle = args.getString(EXTRA_TITLE);
        }
        if (layoutFileRes > 0) {
            setPreferencesFromResource(layoutFileRes, rootKey);
            initScreen();
        }
    }

    @Override
    public void onAttach(Context context) {
        LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
        super.onStart();
        if (!TextUtils.isEmpty(mTitle)) {
            // The title from the arguments replaces the activity's title each time the fragment
            // starts; a null or empty title leaves it unchanged.
            getActivity().setTitle(mTitle);
        }
        SharedPreferences sp = MotSettings.getSharedPreferences();
        // Registering here and unregistering in onStop limits change callbacks to the started
        // span; updateSummaries runs at once because changes made while stopped were not
        // delivered.
        sp.registerOnSharedPreferenceChangeListener(this);
        updateSummaries();
    }

    @Override
    public void onStop() {
        LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
        super.onStop();
        SharedPreferences sp = MotSettings.getSharedPreferences();
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateSummaries();
    }

    protected abstract void initScreen();

    protected abstract void updateSummaries();

    protected boolean checkPermissions(String[] permissions, int message, int request_code) {
        // The message id is stored per request code for onRequestPermissionsResult to look up; a
        // later call with the same code replaces the earlier id.
        mPermissionRationaleMsgId.append(request_code, message);
        Pair<Boolean, AlertDialog> result = PermissionUtils.checkAndRequestPermissions(this, permissions, message, request_code);
        // When PermissionUtils returns a dialog, any dialog still showing from an earlier call is
        // dismissed first so only one is on screen.
        if (result.second != null) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = result.second;
            mDialog.show();
        }
        return result.first;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionに対するpermissionGrantedの判定結果
        boolean neverAskAgain = false;
        for (int i = 0; i < grantResults.length; i++) {
            // A grant result with no matching permission name is skipped.
            String permission = (i < permissions.length) ? permissions[i] : null;
            if (PackageManager.PERMISSION_GRANTED != grantResults[i] && permission != null) {
                // The flag is set when a permission was denied and PermissionUtils.isNeverAskAgain
                // returns false for it; one such permission is enough.
                if (!PermissionUtils.isNeverAskAgain(getActivity(), permission)) {
                    // 拒否の場合でも、「次から表示しない」にチェックしなければOK
                    neverAskAgain = true;
                }
            }
        }
        if (neverAskAgain) {
            // A request code never passed to checkPermissions gives 0, and 0 shows no toast.
            int message = mPermissionRationaleMsgId.get(requestCode);
            if (message > 0) {
                DranoRelApp.showCustomToast(message, Toast.LENGTH_LONG);
            }
        }
    }

    protected void changeFragment(Fragment fragment) {
        changeFragment(fragment, null);
    }

    protected void changeFragment(Fragment fragment, String tag) {
        FragmentActivity activity = getActivity();
        // Navigation is left to the hosting activity; if it does not implement
        // OnFragmentChangeListener the call does nothing.
        if (activity instanceof OnFragmentChangeListener) {
            ((OnFragmentChangeListener) activity).changeFragment(fragment, tag);
        }
    }

    protected void fillListSummary(String key, String defValue) {
        // -1 means no format resource, so the chosen entry text is used as it is.
        fillListSummary(key, defValue, -1);
    }

    protected void fillListSummary(String key, String defValue, int formatResId) {
        SharedPreferences sp = MotSettings.getSharedPreferences();

        // The key must name a ListPreference, or the cast throws.
        ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
        if (pref != null) {
            // The stored value, or defValue when unset, is looked up in the entry values and the
            // entry at that index becomes the summary: with values {"0","1"} and entries
            // {"Off","On"}, a stored "1" gives index 1 and the summary "On". A value not in the
            // list gives -1 and the summary is left as it was.
            int iSel = pref.findIndexOfValue(sp.getString(key, defValue));
            if (iSel >= 0) {
                String strSel = (pref.getEntries()[iSel]).toString();
                if (formatResId >= 0) {
                    // The entry text is the single argument to the format string.
                    fill(key, getString(formatResId, strSel));
                } else {
                    fill(key, strSel);
                }
            }
        }
    }

    protected void fill(String key, String labelSummary) {
        Preference pref = getPreferenceScreen().findPreference(key);
        // The summary is only set when msgHandler handles the message, not during this call; a key
        // with no preference posts a null preference, which the handler ignores.
        Message message = msgHandler.obtainMessage(MSG_UPDATE_SUMMARY, new PrefSummary(pref, labelSummary));
        msgHandler.sendMessage(message);
    }

    protected void fill(String key, String labelSummary, String defaultSummary) {
        // A null or empty labelSummary falls back to defaultSummary.
        if (TextUtils.isEmpty(labelSummary)) {
            labelSummary = defaultSummary;
        }
        Preference pref = getPreferenceScreen().findPreference(key);
        Message message = msgHandler.obtainMessage(MSG_UPDATE_SUMMARY, new PrefSummary(pref, labelSummary));
        msgHandler.sendMessage(message);
    }


    private final int MSG_UPDATE_SUMMARY = 0;
    private final int MSG_SET_TITLE = 1;
    /**
     * Built without a Looper argument, so it runs on the looper of the thread that constructs the
     * fragment; only MSG_UPDATE_SUMMARY is acted on and other codes are ignored.
     */
    protected Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_SUMMARY:
                    PrefSummary prefSummary = (PrefSummary) msg.obj;
                    Preference pref = prefSummary.getPref();
                    String summary = prefSummary.getSummary();
                    if (pref != null) {
                        pref.setSummary(summary);
                    }
                    break;
            }
        }
    };

    /**
     * Carries the preference and its text together, since a Message has one obj slot.
     */
    private static class PrefSummary {
        private Preference pref = null;
        private String summary = null;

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
    }
}
