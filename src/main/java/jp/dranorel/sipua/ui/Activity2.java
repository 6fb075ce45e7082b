package jp.dranorel.sipua.ui;

import android.app.Activity;
import android.os.Bundle;

import jp.dranorel.DranoRelApp;

/**
 * Started by Receiver.moveToMotInCallScreen with FLAG_ACTIVITY_NEW_TASK from any context: it
 * opens the in-call screen of the mot call and closes itself.
 */
public class Activity2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(DranoRelApp.getMotCallScreenIntent());
        finish();
    }
}
