/*
 * Preference screen for the PBX link: a main number, an extension number and a password stored
 * under passno. On resume it pushes the two numbers into their entries through fill. When any of
 * the three keys changes, it either starts a fresh asynchronous PBX authentication or marks PBX
 * auth as failed. In both cases it then passes the change to the base class.
 */
package jp.dranorel.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;

/**
 * PBX連携設定画面
 */
public class PbxSettings extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_pbx);
        initScreen();
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.settings_pbx);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateSummaries();
    }

    @Override
    public void updateSummaries() {
        // Reads from MotSettings' shared preferences, not from a listener argument. The password
        // is not filled, and absent values are filled as empty strings.
        SharedPreferences preferences = MotSettings.getSharedPreferences();
        String mainNumber = preferences.getString("main_number", "");
        String extensionNumber = preferences.getString("extension_number", "");
        fill("main_number", mainNumber);
        fill("extension_number", extensionNumber);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // A null key returns early, so the base class is not notified either.
        if (key == null) {
            return;
        }
        if (key.equals("main_number")
            || key.equals("extension_number")
            || key.equals("passno")) {

            String mainNumber = sharedPreferences.getString("main_number", "");
            String extensionNumber = sharedPreferences.getString("extension_number", "");
            String pass = sharedPreferences.getString("passno", "");

            // Authentication runs only when all three values are non-empty. For example, clearing
            // the extension number skips the request and just sets the PBX auth flag to false.
            // Before the request, the local database and chat preferences for index 0 are reset.
            if (!(TextUtils.isEmpty(mainNumber) || TextUtils.isEmpty(extensionNumber) || TextUtils.isEmpty(pass))) {
                //電話番号、内線番号またはパスワードが変更された場合、PBX認証処理を実施する
                DorleriaDBUtils.clearDB(0);
                DranoRelApp.getChatPreferences().initData(0);
                // Both messages are resolved here, while the fragment is attached. getString on a
                // detached fragment throws, and the callback can run later.
                final String succeededMsg = getString(R.string.msg_cloud_auth_succeeded);
                final String failedMsg = getString(R.string.msg_auth_failed);
                CouchDB.authPbxUserAsync(new ResultListener<AuthResult>() {
                    @Override
                    public void onResultsSucceded(AuthResult object) {
                        String msg;
                        // A null result shows the failure message but leaves the auth flag
                        // untouched; only a non-null unsuccessful result clears it. On success,
                        // the talk and unread counts for index 0 are refreshed.
                        if (object != null && object.isSuccess()) {
                            msg = succeededMsg;
                            DorleriaUtils.updateAllTalkAndUnreadCntAsync(0, null, getActivity(), false);
                        } else {
                            msg = failedMsg;
                            if(object != null) {
                                DranoRelApp.getChatPreferences().setPbxAuthSuccess(false);
                            }
                        }
                        DranoRelApp.showCustomToast(msg, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onResultsFail() {
                        // A connection failure only shows a toast and leaves the stored auth flag
                        // unchanged.
                        DranoRelApp.showCustomToast(R.string.failed_to_connect, Toast.LENGTH_LONG);
                    }
                }, getActivity(), true);
            } else {
                DranoRelApp.getChatPreferences().setPbxAuthSuccess(false);
            }
        }
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    private void initScreen() {
    }
}
