/*
 * Uses the proximity sensor to cover the screen with this clickable overlay during certain call
 * states. Sensor events pass through isSensorActivated to a near/far flag, and setGuardOn stores
 * it and posts a message whose handler shows the overlay only when the flag is set and the call UA
 * state is 3 or 6, hiding it otherwise. Switching the guard off while it is in effect is delayed
 * by 800 ms, and a newer request replaces any pending one. When the setting is on, a proximity
 * screen-off wake lock follows the same condition, and unregisterSensor stops the sensor listener.
 */
package jp.dranorel.sipua.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.phone.CallConnectionManager;

public class ProximityScreenGuard extends FrameLayout {
	private SensorManager mSensorManager;
	private boolean isGuardOn = false;
	private Sensor mSensor;
	
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	Context parent;

	private static final int MSG_SET_SCREENGUARD = 1;

	public ProximityScreenGuard(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Clickable, so while visible the overlay takes the touches that would otherwise reach the
		// views below it.
		this.setClickable(true);
		parent = context;
		
		// When the guard is disabled the view is hidden and no sensor listener is registered,
		// which also happens when the device has no proximity sensor.
		if(!GlobalParam.useProximityScreenGuard()) {
			setVisibility(View.GONE);
		} else {
			mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (mSensor != null) {
				mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		
		// The wake lock is set up regardless of the guard setting; it stays null when this setting
		// is off, the level is unsupported, or the platform lacks isWakeLockLevelSupported.
		if(MotSettings.Phone.isProximityScreenOffWakeLock()) {
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			try {
				if(powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
					wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "DranoRel:ProximityScreenGuard");
				}
			} catch (java.lang.NoSuchMethodError e) { /* for older version */ }
		}
	}

	public void unregisterSensor() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mSensorListener);
		}
	}

	/**
	 * The guard is in effect only when the stored flag is set and the call UA state is 3 or 6.
	 */
	private boolean isGuardOn() {
		if(isGuardOn) {
			int uiState = CallConnectionManager.getMotCallUaState();
			if(uiState == 3 || uiState == 6)
				return true;
		}
		return false;
	}
	
	/**
	 * Re-applies the stored flag, so the overlay and wake lock can follow a change in call state
	 * without a sensor event.
	 */
	public synchronized void setGuardOn() {
		setGuardOn(this.isGuardOn);
	}

	/**
	 * Inside, isGuardOn() reads the old field while isGuardOn is the new parameter: if the guard
	 * is in effect now and the request is off, the hide waits 800 ms, and every other change uses
	 * delay 0.
	 */
	private synchronized void setGuardOn(boolean isGuardOn) {
		int delay = 0;
		if(isGuardOn()) {
			if(!isGuardOn) delay = 800;
		}
		this.isGuardOn = isGuardOn;
		LogUtils.put("SIP", "######## ScreenGuard.setOn(" + isGuardOn + "), delay=" + delay);
		Message msg = mHandler.obtainMessage(MSG_SET_SCREENGUARD);
		// Removing pending messages first means only the latest request runs, and the handler
		// reads the state when it runs, not when the message was posted.
		mHandler.removeMessages(MSG_SET_SCREENGUARD);
		mHandler.sendMessageDelayed(msg, delay);
		
		if(null != wakeLock) {
			if(isGuardOn()) {
				// Acquired only while the activity has window focus and the lock is not already
				// held; released whenever the guard is not in effect.
				if (parent instanceof Activity && ((Activity)parent).hasWindowFocus() && !wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			} else {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SET_SCREENGUARD:
					if(isGuardOn()) {
						ProximityScreenGuard.this.setVisibility(View.VISIBLE);
					} else {
						ProximityScreenGuard.this.setVisibility(View.INVISIBLE);
					}
					break;
			}
		}
	};

	// the distance that counts as "near" depends on the phone model
	private static boolean isSensorActivated(SensorEvent event) {
		float distance = event.values[0];
		float maxRange = 10.0f;
		switch (GlobalParam.getPhoneType()) {
		case 101:
		case 102:
		case 204:
		case 209:
		case 210:
		case 211:
		case 302:
		case 304:
		case 305:
		case 306:
		case 307:
		case 309:
		case 310:
		case 312:
		case 313:
		case 402:
		case 403:
		case 404:
		case 406:
		case 407:
		case 408:
		case 409:
		case 410:
		case 417:
		case 419:
		case 421:
		case 601:
		case 602:
		case 603:
		case 606:
		case 607:
		case 608:
		case 701:
		case 705:
		case 706:
		case 804:
		case 808:
		case 809:
		case 810:
		case 901:
		case 902:
		case 905:
		case 908:
		case 909:
		case 1001:
		case 1002:
		case 1101:
		case 1102:
		case 1201:
		case 1204:
		case 1206:
		case 1207:
		case 1301:
			// For the listed types, near means 0 <= distance < maxRange, where maxRange is 10
			// capped at the sensor's maximum range, or the maximum range minus 1 for type 1001; a
			// sensor with maximum 5.0 reporting 5.0 is therefore far, and reporting 0 is near.
			if (GlobalParam.isPhoneType(1001)) {
				maxRange = event.sensor.getMaximumRange() - 1.0f;
			} else if (event.sensor.getMaximumRange() < 10.0f) {
				maxRange = event.sensor.getMaximumRange();
			}
			if (distance >= 0 && distance < maxRange) {
				return true;
			}
			return false;
		// Type 903 never counts as near, and type 906 counts as near only above 10.
		case 903:
			return false;
		case 906:
			if (distance > 10.0f) {
				return true;
			}
			return false;
		// All other types are near only when the distance is 0 or less.
		default:
			if ( distance > 0.0f ) {
				return false;
			}
			break;
		}
		return true;
	}

	private SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Every sensor event, near or far, goes through setGuardOn.
			boolean isOn = isSensorActivated(event);
			LogUtils.put("SIP", "______ proximity sensor changed:-> " + (isOn ? "ON" : "OFF"));
			setGuardOn(isOn);
		}
	};
}
