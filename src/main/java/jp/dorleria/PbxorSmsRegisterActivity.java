/*
 * Start screen that offers SMS registration or login with PBX main number, extension and password.
 * The PBX path saves the server choice and the three fields to preferences, authenticates
 * asynchronously, then refreshes talk and unread counts, and only after both succeed opens
 * MainMenuActivity and finishes. Each failure shows a toast and leaves the user here. The server
 * spinner is preselected from the saved setting but its row is hidden, so login writes back that
 * preselection, or the spinner's default item when nothing matched. The back key starts the
 * launcher activity and is still passed on to the default handling.
 */
package jp.dorleria;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

import jp.dorleria.adapters.SelectServerAdapter;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.MotSettings.MotCha.ServerSelect;

public class PbxorSmsRegisterActivity extends BaseActivity {
    private Spinner spServerSelect;
    private EditText etPbxMainNum;
    private EditText etPbxExtensionNum;
    private EditText etPbxPassword;
    private Button smsRegisterBtn;
    private Button pbxRegisterBtn;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_pbx_sms_register);

        spServerSelect = (Spinner)findViewById(R.id.spServerSelect);
        List<ServerSelect> li = ServerSelect.getSelectableList();
        SelectServerAdapter adp = new SelectServerAdapter(this, li);
        spServerSelect.setAdapter(adp);
        ServerSelect serverSelect = MotSettings.MotCha.getServerSelect();
        if (serverSelect != null) {
            // Finds the index of the saved server in the selectable list; if it is absent, the
            // spinner keeps its default position.
            for (int i = 0; i < li.size(); i++) {
                if (serverSelect.equals(li.get(i))) {
                    spServerSelect.setSelection(i);
                    break;
                }
            }
        }
        // サーバ選択タグは非表示
        final View v = findViewById(R.id.trSelectServer);
        // Null check lets layouts without the server row still load.
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        etPbxMainNum = (EditText)findViewById(R.id.etPbxMainNum);
        etPbxExtensionNum = (EditText)findViewById(R.id.etPbxExtensionNum);
        etPbxPassword = (EditText)findViewById(R.id.etPbxPass);
        // Phone input type brings up a numeric keypad for both number fields, and the password
        // variation masks the password.
        etPbxMainNum.setInputType(InputType.TYPE_CLASS_PHONE);
        etPbxExtensionNum.setInputType(InputType.TYPE_CLASS_PHONE);
        etPbxPassword
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        smsRegisterBtn = (Button) findViewById(R.id.smsRegisterBtn);
        pbxRegisterBtn = (Button) findViewById(R.id.pbxRegisterBtn);

        //OEM版の場合SMS登録ボタンは非表示
        if (PackageUtils.isPackageTypeOEM()) {
        	// The button is only hidden here; its click listener is still attached below.
        	smsRegisterBtn.setVisibility(View.GONE);
		}

        smsRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), RegistrationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This screen is not finished here, unlike the PBX path after login.
                startActivity(intent);
            }
        });

        pbxRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ServerSelect ServerSelect = (ServerSelect) spServerSelect.getSelectedItem();
                // The server choice is saved before the fields are checked, so it is stored even
                // when validation fails.
                MotSettings.MotCha.setServerSelect(ServerSelect);

                final String pbxMainNum = etPbxMainNum.getText().toString();
                final String pbxExtensionNum = etPbxExtensionNum.getText().toString();
                final String pbxPassword = etPbxPassword.getText().toString();
                // TextUtils.isEmpty checks only length, so fields holding only spaces pass this
                // check.
                if (!TextUtils.isEmpty(pbxMainNum) && !TextUtils.isEmpty(pbxExtensionNum) &&
                        !TextUtils.isEmpty(pbxPassword)) {
                    ChatPreferences chatPreferences = DranoRelApp.getChatPreferences();
                    // The auth call below takes no credentials as arguments; the values are
                    // written to preferences first and are not rolled back if authentication
                    // fails.
                    chatPreferences.setMainNumber(pbxMainNum);
                    chatPreferences.setExtensionNumber(pbxExtensionNum);
                    chatPreferences.setPassNo(pbxPassword);
                    CouchDB.authPbxUserAsync(new ResultListener<AuthResult>() {
                        @Override
                        public void onResultsSucceded(AuthResult authResult) {
                            // A null result and an unsuccessful result both show the auth-failed
                            // toast and keep the user on this screen.
                            if (authResult == null || !authResult.isSuccess()) {
                                DranoRelApp.showCustomToast(getString(R.string.msg_auth_failed), Toast.LENGTH_LONG);
                                return;
                            }

                            // The main menu opens only after the talk and unread counts update
                            // succeeds; if it fails, the user stays here and a message is shown.
                            DorleriaUtils.updateAllTalkAndUnreadCntAsync(0, new ResultListener<Integer>() {
                                @Override
                                public void onResultsSucceded(Integer integer) {
                                    Intent intent = new Intent();
                                    intent.setClass(getApplicationContext(), MainMenuActivity.class);
                                    startActivity(intent);
                                    // Finishing keeps this screen out of the back stack once the
                                    // main menu is open.
                                    finish();
                                }

                                @Override
                                public void onResultsFail() {
                                    DranoRelApp
                                            .showCustomToast(R.string.failed_to_connect, Toast.LENGTH_LONG);
                                }
                            }, PbxorSmsRegisterActivity.this, true);
                        }

                        @Override
                        public void onResultsFail() {
                            // A failed request shows a connection message, which differs from the
                            // message for rejected credentials.
                            DranoRelApp
                                    .showCustomToast(R.string.failed_to_connect, Toast.LENGTH_LONG);
                        }
                    }, getApplicationContext(), true);
                } else {
                    // Shown when any of the three fields is empty.
                    DranoRelApp.showCustomToast(R.string.login_pbx_validation,
                            Toast.LENGTH_LONG);
                }

            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // バックキーのみの動作に対応させる
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Only the key-up event of the back key is handled; key-down and other keys go
            // straight to super.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // バックキー長押しイベントなら動作しない
                if (GlobalParam.isIgnoreBackKeyLongPressEvent(event)) {
                    // Returning true consumes the event, so releasing after a long press does
                    // nothing.
                    return true;
                }
                // After the launcher intent is started, the event still goes to super, so the
                // default back handling also runs.
                startActivity(DranoRelApp
                        .createLauncherActivityIntent());
                return super.dispatchKeyEvent(event);
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
