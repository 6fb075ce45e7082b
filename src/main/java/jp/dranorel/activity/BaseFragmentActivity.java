/*
 * Base FragmentActivity that applies the app's orientation and theme, logs each lifecycle step,
 * and pairs each receiver registration with its teardown. It drives a FragmentHandler through
 * resume, pause and destroy, and strips drawables from the view tree on destroy. Subclasses post
 * work to that handler with sendFragmentHandlerMessage, which depends on onCreate having built it.
 * unlockScreen picks, by phone type and API level, either window flags that show the activity over
 * the lock screen or a KeyguardLock. disableKeyguard and reenableKeyguard toggle that lock through
 * isKeyguardEnabled, and the keep-screen-on flag is set and cleared alongside.
 */
package jp.dranorel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;

public class BaseFragmentActivity extends FragmentActivity implements OnFragmentChangeListener {
	/** ロックの有効化で禁止中 */
	private boolean isKeyguardEnabled;

	/** ロックを無効にした時間 */
	private long enabletime;

	/** キーガードマネージャ */
	private KeyguardManager mKeyguardManager;

	/** ロックオブジェクト */
	private KeyguardManager.KeyguardLock mKeyguardLock;
	
	// ログアウト通知受信時のハンドラ
	private LogoutReceiver mLogoutReceiver = null;

	/**
	 * Created in onCreate and never set back to null, so the null checks elsewhere only matter for
	 * calls made before onCreate.
	 */
	private FragmentHandler mFragmentHandler;

	private LocalBroadcastReceiver mLocalReceiver;

	//確認ダイアログ
	private AlertDialog mDialog = null;
	/**
	 * Request code to rationale string resource, shared by checkPermissions and
	 * onRequestPermissionsResult.
	 */
	private SparseIntArray mPermissionRationaleMsgId = new SparseIntArray();

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Resources resolve through the UI context because it is swapped in before super runs.
		super.attachBaseContext(DranoRelApp.getUIContext(newBase));		
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onCreate(savedInstanceState);
		// Orientation, theme and the no-title feature are applied before any content view;
		// requestWindowFeature must precede setContentView or the framework throws, so subclasses
		// should set content after calling this method.
		GlobalParam.setScreenOrientation(this);
		
		setTheme(GlobalParam.getThemeId());
		
		// フル画面の場合のタイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (mLogoutReceiver == null) {
			mLogoutReceiver = new LogoutReceiver(this);
		}
		mLogoutReceiver.register();

		// A fresh handler per onCreate; onResume and onPause forward to resume and pause, and
		// onDestroy to destroy.
		mFragmentHandler = new FragmentHandler(this);	
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// DecorViewを先に生成しておく
		getWindow().getDecorView();
		super.setContentView(layoutResID);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "].. Intent=" + intent);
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
		if (mFragmentHandler != null) {
			mFragmentHandler.resume();
		}
	}

	@Override
	protected void onPause() {
		LogUtils.put("SIP", "--------------- " + getClass().getSimpleName() + "[" + hashCode() + "]");
		super.onPause();
		if (mFragmentHandler != null) {
			mFragmentHandler.pause();
		}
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
		// Runs before super.onDestroy while the tree still exists; android.R.id.content is the
		// root that holds the layout from setContentView.
		unbindDrawables(findViewById(android.R.id.content));
		
		if (mLogoutReceiver != null) {
			mLogoutReceiver.unregister();
		}
		
		if (mFragmentHandler != null) {
			mFragmentHandler.destroy();
		}
		
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Walks the tree depth-first. For each view it drops the background's callback and the
	 * background, clears the image of an ImageButton or ImageView and the progress drawable of a
	 * SeekBar, and empties each ViewGroup once its children are done. Clearing the callback
	 * detaches the drawable from the view so it no longer points back to it.
	 */
	@SuppressWarnings("deprecation")
	private void unbindDrawables(View view) {
		if (view == null) return;
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		DranoRelApp.setViewBackground(view, null);
		if (view instanceof ImageButton) {
			((ImageButton) view).setImageDrawable(null);
		} else if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			((SeekBar) view).setProgressDrawable(null);
		} else if (view instanceof AdapterView) {
			// AdapterView does not support removeAllViews (it throws
			// UnsupportedOperationException), so its children are neither visited nor removed.
			return;
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			int count = group.getChildCount();
			for (int i = 0; i < count; i ++) {
				unbindDrawables(group.getChildAt(i));
			}
			// A failure while removing children is logged and swallowed so the rest of onDestroy
			// still runs.
			try {
				group.removeAllViews();				
			} catch (Exception e) {
				Log.e(this.getClass().getCanonicalName(), "unbindDrawables() error: " + Log.getStackTraceString(e));
			}
		}
		
	}

    @Override
    public void changeFragment(Fragment fragment, String fragmentStateName) {
    }
    
    /**
     * Sends what with no data bundle.
     */
    protected void sendFragmentHandlerMessage(int what) {
    		sendFragmentHandlerMessage(what, null);
    }
    
    /**
     * The message is dropped silently when the handler does not exist yet; bundle may be null and
     * is attached as the message data.
     */
    protected void sendFragmentHandlerMessage(int what, Bundle bundle) {
    		if (mFragmentHandler != null) {
    			Message msg = mFragmentHandler.obtainMessage(what);
    			msg.setData(bundle);
    			mFragmentHandler.sendMessage(msg);
    		}
    }
    
	/**
	 * Stores the rationale message for requestId, returns PermissionUtils' verdict and shows any
	 * dialog it returns, after dismissing a previous one still on screen.
	 */
	public boolean checkPermissions(String[] permissions, int stringId, int requestId) {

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
        
        // found is set when some permission was denied and can still be requested; a result with
        // no matching permission entry is treated as null and ignored.
        boolean found = false;
        for(int i = 0; i < grantResults.length; i++) {
        	String permission = (i < permissions.length)?permissions[i]:null;
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED && permission != null && !PermissionUtils.isNeverAskAgain(this, permission)) {
				found = true;
			}        	
        }

        if ( found ) {
        	// An unrecorded request code yields 0 and therefore no toast.
        	int msgId = mPermissionRationaleMsgId.get(requestCode);
        	if (msgId > 0) {
        		DranoRelApp.showCustomToast(msgId, Toast.LENGTH_LONG);
        	}
        }
    }

	/**
	 * Chooses how to get past the lock screen: either the window flags FLAG_SHOW_WHEN_LOCKED and
	 * FLAG_DISMISS_KEYGUARD, or the KeyguardLock in disableKeyguard. The first group of phone
	 * types uses the flags from Lollipop on, and before that only when a key file is non-empty.
	 * Whichever branch runs, the screen is then kept on.
	 */
	public void unlockScreen() {
		if (GlobalParam.isPhoneType(GlobalParam.TYPE_GALAXY_S4) || GlobalParam.isPhoneType(GlobalParam.TYPE_GALAXY_S5) || GlobalParam.isPhoneType(GlobalParam.TYPE_GALAXY_S5_ACTIVE)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			} else {
				// File.length() returns 0 for a missing or unreadable file, so the flags are
				// chosen only when one of the two files exists with content; otherwise
				// disableKeyguard is used.
				String gesture = Environment.getDataDirectory().getAbsolutePath() + "/system/";
				File file1 = new File(gesture + "gesture.key");
				File file2 = new File(gesture + "password.key");
				if (file1.length() > 0 || file2.length() > 0) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				} else {
					disableKeyguard();
				}
			}
		} else if(GlobalParam.isPhoneType(GlobalParam.TYPE_G6L22)) {
			disableKeyguard();
		} else if (GlobalParam.isPhoneType(GlobalParam.TYPE_FT132A) || GlobalParam.isPhoneType(GlobalParam.TYPE_FT142A)
				|| GlobalParam.isPhoneType(GlobalParam.TYPE_FT151A) || (GlobalParam.isPhoneType(GlobalParam.TYPE_NEXUS_5) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);	
		} else {
			// For phone types not listed above, the API level decides: 34 and above use
			// disableKeyguard; ICE_CREAM_SANDWICH and above, except levels 17 and 19, use the
			// flags; the rest use disableKeyguard. E.g. level 19 goes to disableKeyguard and level
			// 21 to the flags.
			if (Build.VERSION.SDK_INT >= 34) {
				disableKeyguard();		
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT != 17 && Build.VERSION.SDK_INT != 19) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			} else {
				disableKeyguard();
			}
		}
		// Cleared again by reenableKeyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * The first call fetches KeyguardManager and a named KeyguardLock and marks the lock as
	 * enabled, so the block below disables it on that same call. Later calls do nothing until
	 * reenableKeyguard sets isKeyguardEnabled back to true. enabletime records the elapsedRealtime
	 * of each disable.
	 */
	protected void disableKeyguard() {
		// ロック
		if (mKeyguardManager == null) {
			mKeyguardManager = (KeyguardManager) getSystemService(
					Context.KEYGUARD_SERVICE);
			mKeyguardLock = mKeyguardManager.newKeyguardLock("DranoRel");
			isKeyguardEnabled = true;
		}

		// ロック解除
		if (isKeyguardEnabled) {
			if (mKeyguardLock != null) {
				mKeyguardLock.disableKeyguard();
			}
			isKeyguardEnabled = false;
			enabletime = SystemClock.elapsedRealtime();
		}
		
	}
	
	/**
	 * Acts only while the lock is disabled: it waits one second on the calling thread, re-enables
	 * the lock and marks it enabled so disableKeyguard can disable it again. The keep-screen-on
	 * flag is cleared on every call.
	 */
	protected void reenableKeyguard() {
		
		if (!isKeyguardEnabled) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			if (mKeyguardLock != null) {
				mKeyguardLock.reenableKeyguard();
			}
			isKeyguardEnabled = true;
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
}
