/*
 * Runs the same lifecycle on top of BaseFragmentActivity: it reads the account type from
 * DorleriaActivity.EXTRA_ACCTYPE, finishes when push messaging is unavailable, and keeps a
 * LocalBroadcastReceiver registered from onStart to onStop. On each resume it finds the banner
 * views again and replays the network state. Unlike DorleriaActivity, networkIsConnected and
 * networkIsDisconnected are protected, so subclasses can change how the no-internet banner reacts,
 * and onDestroy clears only the two animation fields.
 */
package jp.dorleria.extendables;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import jp.dorleria.messageshandling.HandlePushNotificationAsync;
import jp.dorleria.uitems.SlideAnimation;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.sipua.ui.BottomMenu;

/**
 * Fragment-based counterpart of DorleriaActivity with the same push and no-internet banner
 * handling.
 */
public class DorleriaFragmentActivity extends BaseFragmentActivity implements LocalBroadcastReceiver.PushMessageListener,
		LocalBroadcastReceiver.NetworkChangeListener {

	/**
	 * Both banner views are null until onResume finds them, and they stay null when the layout has
	 * no matching id.
	 */
	protected RelativeLayout mRlNoInternetNotification;
	protected RelativeLayout mRlPushNotification;

	private TranslateAnimation mSlideFromTop = null;
	private TranslateAnimation mSlideOutTop = null;
	private LocalBroadcastReceiver mLocalReceiver;
	
	/**
	 * Holds -1 until onCreate reads the extra or the preference default.
	 */
	protected int mAccType = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAccType = getIntent().getIntExtra(DorleriaActivity.EXTRA_ACCTYPE, DranoRelApp.getChatPreferences().getActiveAccountType());
		if (!DranoRelApp.isAvailablePushMessage()) {
			finish();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// After setIntent, getIntent() returns the intent just delivered, so the account type
		// comes from it.
		mAccType = getIntent().getIntExtra(DorleriaActivity.EXTRA_ACCTYPE, DranoRelApp.getChatPreferences().getActiveAccountType());
		if (!DranoRelApp.isAvailablePushMessage()) {
			finish();
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is created once per instance and registered again on each start.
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
			
			// The account type is read again on each resume so that an extra delivered through
			// onNewIntent takes effect.
			mAccType = getIntent().getIntExtra(DorleriaActivity.EXTRA_ACCTYPE, DranoRelApp.getChatPreferences().getActiveAccountType());
			
			BottomMenu.setSelectedMenu(FunctionMenu.CHAT);
			mRlNoInternetNotification = (RelativeLayout)findViewById(R.id.rlNoInternetNotification);
			mRlPushNotification = (RelativeLayout)findViewById(R.id.rlPushNotification);
			
			// Replaying the current connectivity keeps the banner correct after time spent
			// stopped.
			if (NetworkMonitor.hasNetworkConnection()) {
				onNetworkConnected();
			} else {
				onNetworkDisconnected();
			}
		}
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
	 * The summary refresh and the banner display both use the account type resolved at the last
	 * resume or new intent.
	 */
	private void handlePushNotification(Intent intent) {
		DorleriaUtils.updateActivitySummaryAsync(mAccType, this);
		new HandlePushNotificationAsync(mAccType, this, intent, mRlPushNotification, false).execute();
	}
	
	/**
	 * For example, a GONE banner is made visible and slides in from the top, while a VISIBLE or
	 * INVISIBLE one is only set visible.
	 */
	protected void networkIsDisconnected() {
		if (mRlNoInternetNotification != null) {
			if (mRlNoInternetNotification.getVisibility() == View.GONE) {
				mRlNoInternetNotification.setVisibility(View.VISIBLE);
				DranoRelApp.startSlideAnimation(SlideAnimation.Direction.FROM_TOP, mRlNoInternetNotification);
			} else {
				mRlNoInternetNotification.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Nothing happens unless the banner exists and is visible, so repeated connected callbacks
	 * start no extra animation.
	 */
	protected void networkIsConnected() {
		if (mRlNoInternetNotification != null && mRlNoInternetNotification.getVisibility() == View.VISIBLE) {
			DranoRelApp.startSlideAnimation(SlideAnimation.Direction.OUT_TOP, mRlNoInternetNotification);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The push banner is hidden on stop, and the receiver is unregistered, until the next
		// onStart.
		if (mRlPushNotification != null) {
			mRlPushNotification.setVisibility(View.GONE);
		}
		if (mLocalReceiver != null) {
			mLocalReceiver.unregister();
		}
	}

	@Override
	protected void onDestroy() {
		// The fields are cleared before the superclass teardown runs.
		setObjectsToNull();
		super.onDestroy();
	}
	
	protected void setObjectsToNull() {
		mSlideFromTop = null;
		mSlideOutTop = null;
	}
	
	/**
	 * Empty hook that subclasses override to reload their content.
	 */
	protected void refreshContents() {
		
	}
}
