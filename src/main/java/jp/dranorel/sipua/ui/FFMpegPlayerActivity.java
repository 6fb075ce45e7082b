/*
 * Shows the remote party's video during a call and turns swipes on it into camera control codes
 * sent to the peer. onResume posts a message so addMovieView runs on the handler: it joins the
 * engine's remote address and video values into one string, asks FFMpeg to set up NAT, creates a
 * movie view sized to the screen and starts a watcher thread. The watcher polls the native video
 * status every five seconds through the shared volatile videofor flag and finishes the activity
 * once video stops. The options menu toggles the speaker or leaves the screen.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.media.ffmpeg.FFMpeg;
import com.media.ffmpeg.FFMpegException;
import com.media.ffmpeg.android.FFMpegMovieViewAndroid;

import java.io.IOException;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.media.RtpStreamReceiver;
import jp.dranorel.net.RtpSocket;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;

public class FFMpegPlayerActivity extends BaseActivity implements
		View.OnTouchListener {
	private static final String TAG = "FFMpegPlayerActivity";
	private static final int FP = -1;
	private static final int WC = -2;
	/**
	 * Sent as the duration argument with every swipe code passed to engine.info.
	 */
	private static final int CAM_DURATION = 250;
	private FFMpegMovieViewAndroid mMovieView;
	float density;
	int widthPixels;
	int heightPixels;
	/**
	 * Holds setNAT's result; while nonzero the watcher thread keeps polling, and it is volatile
	 * because that thread reads it while the UI thread resets it to 0.
	 */
	volatile int videofor = 0;
	/**
	 * Set to 1 only when the native status reports that video ended, telling the watcher to show
	 * the no-data toast.
	 */
	int videostop = 0;
	/**
	 * Raw screen coordinates of the current gesture: first values at ACTION_DOWN, last values at
	 * the latest move or up, and move values as their difference at ACTION_UP.
	 */
	int lastX = 0;
	int lastY = 0;
	int firstX = 0;
	int firstY = 0;
	int moveX = 0;
	int moveY = 0;
	int temp[] = { 0, 0 };
	private Object object;
	private int mScreenWidth;
	private int mScreenHeight;
	SensorManager mSensorManager = null;
	RtpSocket rtp_socket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (GlobalParam.useLandscapeScreen())
			setContentView(R.layout.ffmpeg_player);
		else
			setContentView(R.layout.ffmpeg_player);
	}

	private void disableHomeKey() {
		if (Build.VERSION.SDK_INT < 14) { // Android ICS未満
			getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
	}

	/**
	 * Called from the watcher thread; any native status other than 1 flags the stop, finishes the
	 * activity and clears videofor, which ends the watcher's polling loop.
	 */
	public void getJniVideoStatus() {
		if (mMovieView.getVideo() != 1) {
			videostop = 1;
			finish();
			videofor = 0;
		}
	}

	private void halt() {

		if (Receiver.video_state == 93) {
			Receiver.video_state = 92;
		}
	}

	protected void onDestroy() {

		// Clearing videofor lets the watcher thread leave its polling loop after its current
		// sleep.
		videofor = 0;
		super.onDestroy();
		System.gc();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater();
		boolean ret = super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, SPEAKER_MENU_ITEM, Menu.NONE, R.string.menu_speaker);
		menu.add(Menu.NONE, RETURN_MENU_ITEM, Menu.NONE, R.string.menu_return)
				.setIcon(android.R.drawable.ic_menu_revert);
		return ret;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(SPEAKER_MENU_ITEM);
		int state = CallConnectionManager.getMotCallUaState();
		boolean isOnPhoneState = state == 1
				|| state == 2
				|| state == 4
				|| state == 10;
		// The speaker item is hidden while the call UA is in one of these states or a headset,
		// dock or Bluetooth audio path is active; otherwise its title and icon follow the current
		// speaker state.
		if (isOnPhoneState || Receiver.headset > 0 || Receiver.docked > 0
				|| Receiver.hasBluetoothAudioConnection()) {
			item.setVisible(false);
		} else {
			if (CallUtils.isSpeakerOn()) {
				item.setTitle(R.string.menu_speaker_off);
				item.setIcon(android.R.drawable.stat_sys_phone_call);
			} else {
				item.setTitle(R.string.menu_speaker_on);
				item.setIcon(android.R.drawable.ic_lock_silent_mode_off);
			}
			item.setVisible(true);
		}

		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case SPEAKER_MENU_ITEM:
			// Passes MODE_IN_CALL when RtpStreamReceiver.speakermode is 0 and MODE_NORMAL
			// otherwise.
			CallUtils.setSpeaker(CallConnectionManager.getMotCallUa(),
					RtpStreamReceiver.speakermode == 0 ? AudioManager.MODE_IN_CALL
							: AudioManager.MODE_NORMAL);
			break;
		case RETURN_MENU_ITEM:
			// Calling onStop reenables the keyguard and finishes the activity unless it is already
			// finishing.
			onStop();
			break;
		}
		return ret;
	}

	private void errShow(String title, String message) {
		new AlertDialog.Builder(this).setMessage(message).setTitle(title)
				.setCancelable(true).setNeutralButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		unlockScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Posting defers view setup until after onResume returns; addMovieView returns early when
		// a view already exists, so repeated resumes add no second view.
		Message msg = mHandler.obtainMessage(MSG_ADD_MOVIE_VIEW);
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		reenableKeyguard();
		if (!isFinishing())
			finish();
		super.onStop();
	}

	final static int MSG_ADD_MOVIE_VIEW = 0;
	/**
	 * Created during construction on the main thread, so messages run there and the movie view is
	 * added from the UI thread before call cancel is enabled.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADD_MOVIE_VIEW:
				addMovieView();
				Receiver.setEnabledCallCancel(true);
				break;
			}
		}
	};

	private void addMovieView() {
		if (mMovieView == null) {
			try {
				SipdroidEngine engine = Receiver.engine();
				String url = engine.getRemoteAddr() + ":"
						+ engine.getRemoteVideo() + ":"
						+ engine.getLocalVideo();
				FFMpeg mpeg = new FFMpeg();

				videofor = mpeg.setNAT(url);
				// Only a setNAT result of 1 continues; any other value finishes the activity
				// before a view exists.
				if (videofor != 1) {
					finish();
					videofor = 0;
					return;
				}

				mMovieView = mpeg.getMovieView(this);
				try {
					// The watcher starts before setVideoPath, so polling runs even if setting the
					// path throws; those exceptions only show a message box and setup continues.
					new Thread(new myThread()).start();
					mMovieView.setVideoPath(url);
				} catch (IllegalArgumentException e) {
					MotMessageBox.show(this, e);
				} catch (IllegalStateException e) {
					MotMessageBox.show(this, e);
				} catch (IOException e) {
					MotMessageBox.show(this, e);
				}
				mMovieView.setOnTouchListener(this);

				// detach the background drawable's callback from the movie view
				if (mMovieView.getBackground() != null) {
					mMovieView.getBackground().setCallback(null);
				}
			} catch (FFMpegException e) {
				MotMessageBox.show(this, e);
			}

			if (mMovieView != null) {
				int orientation = getResources().getConfiguration().orientation;
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(
						displayMetrics);
				int width = 0, height = 0;
				switch (orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					int shortSize = displayMetrics.heightPixels;
					int longSize = displayMetrics.widthPixels;
					if (displayMetrics.heightPixels < displayMetrics.widthPixels) {
						shortSize = displayMetrics.heightPixels;
						longSize = displayMetrics.widthPixels;
					} else { // 400, 200
						shortSize = displayMetrics.widthPixels; // 200
						longSize = displayMetrics.heightPixels; // 400
					}
					// The listed model and phone types get a fixed 320x240 size.
					if (android.os.Build.MODEL.equals("L-01D")
							|| GlobalParam.isPhoneType(307)
							|| GlobalParam.isPhoneType(908)) {
						width = 320;
						height = 240;
					} else {
						// The shorter side is rounded down to a multiple of 16 with a 4:3 height:
						// a 1080x1920 screen gives width 1072 and height 804.
						width = shortSize / 16 * 16;
						height = width * 3 / 4;
					}
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					int largeSize = displayMetrics.heightPixels;
					int smallSize = displayMetrics.widthPixels;
					if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
						largeSize = displayMetrics.heightPixels;
						smallSize = displayMetrics.widthPixels;
					} else {
						largeSize = displayMetrics.widthPixels;
						smallSize = displayMetrics.heightPixels;
					}
					// When a header view exists, its themed height is subtracted from the short
					// side, with the result truncated to int.
					if (findViewById(R.id.header) != null) {
						TypedArray a = obtainStyledAttributes(null,
								R.styleable.CustomTheme);
						float headerHeight = a.getDimension(
								R.styleable.CustomTheme_header_height, 0);
						a.recycle();
						smallSize -= headerHeight;
					}
					if (largeSize >= 850) {
						// Short side, with a 5:3 width. For example, 672 gives height 672 and
						// width 1120.
						height = smallSize;
						width = height * 5 / 3;
					} else if (GlobalParam
							.isPhoneType(908)) {
						width = 320;
						height = 240;
					} else {
						// Height is the short side rounded down to a multiple of 12 with a 4:3
						// width: a short side of 470 gives height 468 and width 624.
						height = smallSize / 12 * 12;
						width = height * 4 / 3;
					}
					break;
				}

				// If the orientation is neither portrait nor landscape, width and height stay 0.
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						width, height);
				((LinearLayout) findViewById(R.id.movieView)).addView(mMovieView,
						params);
			} else {
				DranoRelApp.showToast(R.string.failed_to_connect,
						Toast.LENGTH_LONG);
				finish();
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent e) {

		// Only ACTION_UP acts: a swipe moving more than 50 pixels along its dominant axis sends
		// '4' left, '3' right, '2' up or '1' down. For example, down at (100, 300) and up at (20,
		// 310) gives moveX -80, moveY 10 and check 70, so '4' is sent; equal movement on both axes
		// sends nothing.
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			firstX = (int) e.getRawX();
			firstY = (int) e.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			lastX = (int) e.getRawX();
			lastY = (int) e.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			lastX = (int) e.getRawX();
			lastY = (int) e.getRawY();

			moveX = lastX - firstX;
			moveY = lastY - firstY;

			int check = Math.abs(moveX) - Math.abs(moveY);

			SipdroidEngine engine = Receiver.engine();
			final UserAgent motCallUa = CallConnectionManager.getMotCallUa();

			if (moveX < 0 && check > 0 && (Math.abs(moveX) > 50))
				engine.info(motCallUa, '4', CAM_DURATION);
			if (moveX > 0 && check > 0 && (Math.abs(moveX) > 50))
				engine.info(motCallUa, '3', CAM_DURATION);
			if (moveY < 0 && check < 0 && (Math.abs(moveY) > 50))
				engine.info(motCallUa, '2', CAM_DURATION);
			if (moveY > 0 && check < 0 && (Math.abs(moveY) > 50))
				engine.info(motCallUa, '1', CAM_DURATION);
			break;
		}
		return true;
	}

	public static final int FIRST_MENU_ID = Menu.FIRST;
	public static final int SPEAKER_MENU_ITEM = FIRST_MENU_ID + 1;
	public static final int RETURN_MENU_ITEM = FIRST_MENU_ID + 2;

	/**
	 * Polls while videofor is nonzero, then shows the no-data toast only if the native status
	 * caused the stop, and exits. An interrupt is logged and polling resumes, because threadrun is
	 * still true.
	 */
	private class myThread implements Runnable {
		boolean threadrun = true;

		public void run() {
			while (threadrun) {
				try {
					while (videofor != 0) {
						Thread.sleep(5000);
						getJniVideoStatus();
					}
					if (videostop == 1) {
						DranoRelApp.showToast("No videodata return",
								Toast.LENGTH_SHORT);
					}
					threadrun = false;
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
