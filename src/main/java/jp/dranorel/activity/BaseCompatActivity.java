/*
 * Supplies shared behaviour for AppCompat screens: resources resolve through the application's UI
 * context, receivers follow the lifecycle, and runtime permission requests get one tracked dialog
 * plus a follow-up toast. checkPermissions stores the message for a request code before asking
 * PermissionUtils. onRequestPermissionsResult later reads the same SparseIntArray by request code,
 * so both must use the same requestId for the toast to appear.
 */
package jp.dranorel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;

/**
 * Base for AppCompat screens. Each lifecycle step is logged with the class name and instance hash,
 * the logout receiver is registered from onCreate to onDestroy, and the local broadcast receiver
 * only while the activity is started.
 */
public class BaseCompatActivity extends AppCompatActivity {

	// ログアウト通知受信時のハンドラ
	private LogoutReceiver mLogoutReceiver = null;
	private FragmentHandler mFragmentHandler;

	private LocalBroadcastReceiver mLocalReceiver;

	private AlertDialog mDialog = null;
	/**
	 * Maps request code to a rationale string resource; a code never stored reads back as 0.
	 */
	private SparseIntArray mPermissionRationaleMsgId = new SparseIntArray();

	@Override
	public void setContentView(int layoutResID) {
		// DecorViewを先に生成しておく
		getWindow().getDecorView();
		super.setContentView(layoutResID);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The base context is replaced with the one from DranoRelApp.getUIContext before super, so
		// every resource lookup in this activity goes through it.
		super.attachBaseContext(DranoRelApp.getUIContext(newBase));		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onCreate(savedInstanceState);
		
		if (mLogoutReceiver == null) {
			mLogoutReceiver = new LogoutReceiver(this);
		}
		// The receiver object is reused if it already exists; only register is repeated, and
		// onDestroy unregisters it.
		mLogoutReceiver.register();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onNewIntent(intent);
	}

	@Override
	protected void onStart() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onStart();
		
		if (mLocalReceiver == null) {
			mLocalReceiver = new LocalBroadcastReceiver(this);
		}
		mLocalReceiver.register();
	}

	@Override
	protected void onResume() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onResume();
	}

	@Override
	protected void onPause() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onPause();
	}

	@Override
	protected void onStop() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onStop();
		
		if (mLocalReceiver != null) {
			mLocalReceiver.unregister();
		}
	}

	@Override
	protected void onDestroy() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed before the receiver teardown and super.onDestroy.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (mLogoutReceiver != null) {
			mLogoutReceiver.unregister();
		}
		super.onDestroy();
	}

	/**
	 * Returns the permission state from PermissionUtils (result.first), and shows the dialog it
	 * hands back, if any. The message id is stored first, keyed by requestId; a repeated requestId
	 * replaces the earlier message, because SparseIntArray.append acts like put for an existing
	 * key.
	 */
	public boolean checkPermissions(String[] permissions, int stringId, int requestId) {

		mPermissionRationaleMsgId.append(requestId, stringId);
		
        // 権限確認＆要求ダイアログ表示
        Pair<Boolean, AlertDialog> result = PermissionUtils.checkAndRequestPermissions(this, permissions, stringId, requestId);

        // ダイアログを表示
        if (result.second != null) {
        		// Only one dialog is tracked, so a previous one still on screen is closed before
        		// the reference is replaced.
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
        
        // found becomes true when at least one permission was denied and can still be asked for
        // again. E.g. permissions [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] give true,
        // unless RECORD_AUDIO is never-ask-again, in which case no toast follows.
        boolean found = false;
        for(int i = 0; i < grantResults.length; i++) {
        	// A result beyond the end of permissions pairs with null and is skipped.
        	String permission = (i < permissions.length)?permissions[i]:null;
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED && permission != null && !PermissionUtils.isNeverAskAgain(this, permission)) {
				found = true;
			}        	
        }

        if ( found ) {
        	int msgId = mPermissionRationaleMsgId.get(requestCode);
        	// msgId is 0 when checkPermissions never saw this request code, so no toast is shown.
        	if (msgId > 0) {
        		DranoRelApp.showCustomToast(msgId, Toast.LENGTH_LONG);
        	}
        }
    }
}
