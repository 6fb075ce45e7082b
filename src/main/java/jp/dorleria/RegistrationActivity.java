/*
 * Registers a phone number with the chat server in two steps: first it requests an SMS security
 * code for the entered country code and number, then it submits that code. When the first step
 * succeeds, a sent-SMS flag is stored in ChatPreferences and the code field and register button
 * are unlocked. onCreate reads the same flag, so a user who returns after receiving the SMS can go
 * straight to the second step. Both steps run as CouchDB async calls with ResultListener
 * callbacks. Server rejections go through showError, and connection failures show a generic toast.
 * A successful registration opens MainMenuActivity and finishes this screen.
 */
package jp.dorleria;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * SMS registration of a phone number: the server sends a security code by SMS
 * (requestAddTelNo / requestSecurityNum), the user enters it (addTelNo), then the number logs in
 * and the chat main menu opens.
 */
public class RegistrationActivity extends BaseActivity {

    private EditText mEtCountryCode;
    private EditText mEtTelNum;
    private EditText mEtSecurityCode;
    /**
     * Enabled only once a code has been sent, whether in this visit or an earlier one.
     */
    private Button mBtnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        TitleHeaderView header = (TitleHeaderView) findViewById(R.id.header);
        header.setTitle(getString(R.string.sms_registration));
        header.setLeftMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Prefills the fields from account type 0, which ConnectionHandler documents as the
        // PBX/SMS user.
        final ChatPreferences prefs = DranoRelApp.getChatPreferences();
        mEtCountryCode = (EditText) findViewById(R.id.etCountryCode);
        mEtCountryCode.setInputType(InputType.TYPE_CLASS_PHONE);
        mEtCountryCode.setText(prefs.getUserCountryCode(0));
        mEtTelNum = (EditText) findViewById(R.id.etTelNum);
        mEtTelNum.setInputType(InputType.TYPE_CLASS_PHONE);
        mEtTelNum.setText(prefs.getUserTelNum(0));
        mEtSecurityCode = (EditText) findViewById(R.id.etSecurityCode);
        // The code field gets a digits-only keyboard, while the number fields use the phone
        // keyboard.
        mEtSecurityCode.setInputType(InputType.TYPE_CLASS_NUMBER);

        Button btnSendCode = (Button) findViewById(R.id.btnSendCode);
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String countryCode = mEtCountryCode.getText().toString();
                final String telNum = mEtTelNum.getText().toString();
                // Both fields are required before any request. isEmpty tests only length, so
                // whitespace-only input passes this check.
                if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(telNum)) {
                    DranoRelApp.showCustomToast(R.string.errmsg_auth_no_telnum, Toast.LENGTH_LONG);
                    return;
                }
                // Sends the default language from DorleriaUtils along with the country code and
                // number.
                CouchDB.sendSecurityCodeRequestAsync(countryCode, telNum, DorleriaUtils.getDefaultLanguage(),
                        new ResultListener<AuthResult>() {
                            @Override
                            public void onResultsSucceded(AuthResult result) {
                                // A null result also counts as failure and goes to showError,
                                // which then falls back to the generic message.
                                if (result != null && result.isSuccess()) {
                                    // Persisting the flag lets onCreate enable the code step the
                                    // next time this screen opens.
                                    prefs.setSentSMSFlg(true);
                                    mEtSecurityCode.setEnabled(true);
                                    mBtnRegister.setEnabled(true);
                                    DranoRelApp.showCustomToast(R.string.msg_security_code_sent, Toast.LENGTH_LONG);
                                } else {
                                    showError(result);
                                }
                            }

                            @Override
                            public void onResultsFail() {
                                DranoRelApp.showCustomToast(R.string.failed_to_connect, Toast.LENGTH_LONG);
                            }
                        }, RegistrationActivity.this);
            }
        });

        mBtnRegister = (Button) findViewById(R.id.btnRegister);
        // Enables the code step at once if an SMS was sent before, even in a previous visit.
        boolean sent = prefs.hasSentSMS();
        mEtSecurityCode.setEnabled(sent);
        mBtnRegister.setEnabled(sent);
        mBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String securityCode = mEtSecurityCode.getText().toString();
                if (TextUtils.isEmpty(securityCode)) {
                    DranoRelApp.showCustomToast(R.string.errmsg_no_security_code, Toast.LENGTH_LONG);
                    return;
                }
                // The number fields are read again at click time, so any edits made after the code
                // was sent are what gets submitted.
                CouchDB.registrationAsync(mEtTelNum.getText().toString(), securityCode,
                        mEtCountryCode.getText().toString(), new ResultListener<AuthResult>() {
                            @Override
                            public void onResultsSucceded(AuthResult result) {
                                if (result != null && result.isSuccess()) {
                                    Intent intent = new Intent(RegistrationActivity.this, MainMenuActivity.class);
                                    // CLEAR_TOP clears activities above an existing
                                    // MainMenuActivity. finish then drops this screen so Back does
                                    // not return to registration.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    showError(result);
                                }
                            }

                            @Override
                            public void onResultsFail() {
                                DranoRelApp.showCustomToast(R.string.failed_to_connect, Toast.LENGTH_LONG);
                            }
                        }, RegistrationActivity.this);
            }
        });
    }

    /**
     * Prefers the server's error text from the AuthResult. It uses the generic auth-failed string
     * when the result is null or gives no message.
     */
    private void showError(AuthResult result) {
        String msg = result != null ? result.getErrorMsg(this) : null;
        DranoRelApp.showCustomToast(msg != null ? msg : getString(R.string.msg_auth_failed), Toast.LENGTH_LONG);
    }
}
