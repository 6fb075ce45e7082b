/*
 * Base activity for chat screens that keeps an account type in mAccType, finishes itself when push
 * messaging is unavailable, and drives banners for lost connectivity and incoming pushes. A
 * LocalBroadcastReceiver built with this activity as its listener is registered in onStart and
 * unregistered in onStop. The activity implements both listener interfaces, and their callbacks
 * feed handlePushNotification and the network banner methods. onResume looks up the banner views
 * and replays the current network state, and a layout without those ids simply skips the banner
 * logic through null checks.
 */
package jp.dorleria.extendables;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import jp.dorleria.messageshandling.HandlePushNotificationAsync;
import jp.dorleria.uitems.SlideAnimation;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.sipua.ui.BottomMenu;

public class DorleriaActivity extends BaseActivity implements LocalBroadcastReceiver.PushMessageListener,
		LocalBroadcastReceiver.NetworkChangeListener {
	
	/**
	 * Intent extra key for the account type, also read by DorleriaFragmentActivity; when the extra
	 * is absent the active account type from chat preferences is used.
	 */
	public static final String EXTRA_ACCTYPE = "accType";
	
	protected RelativeLayout mRlNoInternetNotification;
	protected RelativeLayout mRlPushNotification;

	private LocalBroadcastReceiver mLocalReceiver;

	private Animation mSlideFromTop = null;
	private Animation mSlideOutTop = null;
	
	/**
	 * Holds -1 until onCreate resolves it from the intent or the preferences.
	 */
	protected int mAccType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAccType = getIntent().getIntExtra(EXTRA_ACCTYPE, DranoRelApp.getChatPreferences().getActiveAccountType());
		if (!DranoRelApp.isAvailablePushMessage()) {
			finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent is stored so that onResume, which reads getIntent() again, sees this
		// extra instead of the one the activity was first started with.
		setIntent(intent);
		mAccType = intent.getIntExtra(EXTRA_ACCTYPE, DranoRelApp.getChatPreferences().getActiveAccountType());
		if (!DranoRelApp.isAvailablePushMessage()) {
			finish();
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is built once and reused across stop/start cycles; it is only rebuilt after
		// setObjectsNull clears it in onDestroy.
		if (mLocalReceiver == null) {
			mLocalReceiver = new LocalBroadcastReceiver(this);
		}
		mLocalReceiver.register();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (!DranoRelApp.isAvailablePushMessage()) {
			finish();
		} else {
			
			// The account type is resolved again on every resume, falling back to the preference
			// value when there is no intent.
			if (getIntent() != null) {
				mAccType = getIntent().getIntExtra(EXTRA_ACCTYPE, DranoRelApp.getChatPreferences().getActiveAccountType());
			} else {
				mAccType = DranoRelApp.getChatPreferences().getActiveAccountType();
			}
			
			BottomMenu.setSelectedMenu(FunctionMenu.CHAT);
			// The banner views are looked up on every resume; if the layout lacks these ids the
			// fields stay null and the banner methods do nothing.
			mRlNoInternetNotification = (RelativeLayout)findViewById(R.id.rlNoInternetNotification);
			mRlPushNotification = (RelativeLayout)findViewById(R.id.rlPushNotification);
			
			// Replaying the current state keeps the banner in step with any connectivity change
			// that happened while the activity was stopped.
			if (NetworkMonitor.hasNetworkConnection()) {
				onNetworkConnected();
			} else {
				onNetworkDisconnected();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The push banner is hidden on leaving so an old notification is not shown again when the
		// activity returns.
		if (mRlPushNotification != null) {
			mRlPushNotification.setVisibility(View.GONE);
		}
		if (mLocalReceiver != null) {
			mLocalReceiver.unregister();
		}
	}

	@Override
	protected void onDestroy() {
		setObjectsNull();		
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	@Override
	public void onPushMsgReceived(Intent intent) {
		handlePushNotification(intent);
	}
	
	@Override
	public void onNetworkConnected() {
		networkIsConnected();
	}
	
	@Override
	public void onNetworkDisconnected() {
		networkIsDisconnected();
	}
	
	/**
	 * Refreshes the account's activity summary and passes the intent and the push banner view,
	 * which may be null, to HandlePushNotificationAsync.
	 */
	private void handlePushNotification(Intent intent) {
		DorleriaUtils.updateActivitySummaryAsync(mAccType, this);
		new HandlePushNotificationAsync(mAccType, this, intent, mRlPushNotification, false).execute();
	}
	
	private void networkIsDisconnected() {
		if (mRlNoInternetNotification != null) {
			// The slide-in is played only on a GONE to VISIBLE change; for example, a banner that
			// is already VISIBLE, or one that is INVISIBLE, is just set visible without animation.
			if (mRlNoInternetNotification.getVisibility() == View.GONE) {
				mRlNoInternetNotification.setVisibility(View.VISIBLE);
				DranoRelApp.startSlideAnimation(SlideAnimation.Direction.FROM_TOP, mRlNoInternetNotification);
			} else {
				mRlNoInternetNotification.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void networkIsConnected() {
		// The slide-out is started only for a banner that is currently visible, so repeated
		// connected callbacks do nothing.
		if (mRlNoInternetNotification != null && mRlNoInternetNotification.getVisibility() == View.VISIBLE) {
			DranoRelApp.startSlideAnimation(SlideAnimation.Direction.OUT_TOP, mRlNoInternetNotification);
		}
	}
	
	protected void setObjectsNull() {
		mLocalReceiver = null;
		mSlideFromTop = null;
		mSlideOutTop = null;
	}

	/**
	 * Empty hook for subclasses to override.
	 */
	protected void refreshContents() {
		
	}
}
