/*
 * Screen where a visitor's information is typed in and Register is pressed. A non-empty entry
 * closes the screen with RESULT_OK, and every key press also calls the reception back-to-top
 * timer.
 */
package jp.raldatec.admissiontimeclock.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.raldatec.management.ReceptionAlarmUtils;

/**
 * 来客者情報登録を行う画面。
 */
public class RegisterGuestInfoActivity extends BaseFragmentActivity {

    /** 登録ボタン */
    private View mBtnRegister;

    /** 面会者情報入力欄 */
    private EditText mEtVisitorInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.reception_activity_admissiontimeclock_register_guest_info);

        mEtVisitorInfo = (EditText) findViewById(R.id.etVisitorInfo);

        View btnRegister = findViewById(R.id.btnRegister);
        // Both the button and the field are null-checked; if either is missing, clicking does
        // nothing.
        if (btnRegister != null) {
            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText info = (EditText)findViewById(R.id.etVisitorInfo);

                    if (info != null) {
                        String text = info.getText().toString();
                        // Empty input just returns, leaving the screen open without any message.
                        if (TextUtils.isEmpty(text)) {
                            return;
                        }

                        setResult(RESULT_OK);
                        finish();
                    }

                }
            });
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Super runs first so normal key handling such as Back still works; the timer call follows
        // on every key down, whether or not super handled it.
        boolean ret = super.onKeyDown(keyCode, event);

        ReceptionAlarmUtils.setBackToTopTimer();

        return ret;
    }

}
