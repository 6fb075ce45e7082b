/*
 * Full-screen activity that shows one of three screens, chosen by an ordinal extra: standby with
 * an optional clock and background image, a call-ended message, or a screen saver. The screen
 * saver either cycles images or loops a video. initViews rebuilds the views from an intent on
 * every onStart and on each new intent, and stores that intent so a later restart replays the
 * latest type. For images, changeScreenSaverImg and the main-thread handler hand one message back
 * and forth, each showing an image and queuing the next. onStop tears the screen saver down, a tap
 * on the media opens the launcher activity, and Back only leaves the call-ended screen.
 */
package jp.raldatec.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BaseActivity;
import jp.raldatec.management.ImageFileUtils;
import jp.raldatec.preference.PreferenceUtils;

public class StandbyScreenActivity extends BaseActivity {

    /**
     * Holds the ScreenType ordinal; the two static intent factories below set it.
     */
    private static final String EXTRA_SCREEN_TYPE = "type";

    private enum ScreenType {
        STANDBY, // 待受表示
        CALLEND, // 通話終了表示
        SCREEN_SAVER; // スクリーンセーバ

        /**
         * Maps a stored ordinal back to a type; out-of-range values such as -1 or 3 fall back to
         * STANDBY instead of throwing.
         */
        public static ScreenType fromOrdinal(int ordinal) {
            final ScreenType[] values = ScreenType.values();
            if (ordinal < 0 || ordinal >= values.length) {
                return ScreenType.STANDBY;
            }
            return values[ordinal];
        }
    }

    private static final int MSG_CHANGE_IMAGE = 1;

    /**
     * Decoded screen-saver images, rebuilt on each IMAGES start and read in order by the handler.
     */
    private List<Drawable> mScreenSaverImgList = new ArrayList<>();
    private ScreenType mScreenType;
    /**
     * Index of the next image to queue; advanced when a change message is sent and wrapped to 0 at
     * the end of the list.
     */
    private int mCurrentScreenSaverIdx = 0;
    private View mFlStandbyViewField;
    private View mTvCallEndMsg;
    private TextClock mTcClock;
    private VideoView mVvFullScreenVideo;
    private View mIvFullScreenImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reception_activity_standbyscreen);

        mFlStandbyViewField = findViewById(R.id.flStandbyViewField);

        mIvFullScreenImg = findViewById(R.id.ivFullScreenImg);
        mVvFullScreenVideo = (VideoView) findViewById(R.id.vvFullScreenVideo);
        mTcClock = (TextClock) findViewById(R.id.tcClock);
        mTvCallEndMsg = findViewById(R.id.tvCallEndMsg);

        // Touching the full-screen image or video leaves this screen by showing the launcher
        // activity.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DranoRelApp.createShowActivityIntent(GlobalParam.getLauncherActivity());
                startActivity(intent);
            }
        };

        mIvFullScreenImg.setOnClickListener(clickListener);
        mVvFullScreenVideo.setOnClickListener(clickListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initViews(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        initViews(getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only the screen saver has running work. Pending image changes are dropped and the index
        // restarts at 0. The foreground is cleared so the next start shows its first image at
        // once, and video playback is stopped and its source removed.
        switch (mScreenType) {
            case SCREEN_SAVER: {
                mHandler.removeMessages(MSG_CHANGE_IMAGE);
                mCurrentScreenSaverIdx = 0;
                mIvFullScreenImg.setForeground(null);
                mVvFullScreenVideo.stopPlayback();
                mVvFullScreenVideo.setVideoURI(null);
                break;
            }
        }
    }


    private void initViews(Intent intent) {
        // A missing extra reads as 0, which is STANDBY.
        ScreenType type = ScreenType.fromOrdinal(intent.getIntExtra(EXTRA_SCREEN_TYPE, 0));
        mScreenType = type;

        // The call-ended screen keeps the system bars; standby and screen saver hide the
        // navigation and status bars in immersive mode.
        if (type != ScreenType.CALLEND) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }

        // Keep-screen-on is cleared for all three types, so these screens do not hold the display
        // on.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        switch (type) {
            case STANDBY: {
                // An image cycle queued by an earlier screen-saver run would keep swapping the
                // foreground here, so it is stopped first.
                mHandler.removeMessages(MSG_CHANGE_IMAGE);
                mFlStandbyViewField.setVisibility(View.VISIBLE);
                mTvCallEndMsg.setVisibility(View.GONE);

                // 時計設定
                final RelativeLayout.LayoutParams clockLayoutParam = PreferenceUtils.getStandbyScreenClockLayoutParam();
                setClockVisibility(clockLayoutParam);

                // 背景画面, 動画設定
                String imgPath = PreferenceUtils.getStandByScreenImage();
                // With no image path the image and video views keep their previous visibility.
                // With a path the video view is hidden even when the file yields no drawable.
                if (!TextUtils.isEmpty(imgPath)) {
                    final Drawable drawable = ImageFileUtils.getDrawableFromFilePath(imgPath);
                    if (drawable != null) {
                        mIvFullScreenImg.setForeground(drawable);
                        mIvFullScreenImg.setVisibility(View.VISIBLE);
                    }
                    mVvFullScreenVideo.setVisibility(View.GONE);
                }
                break;
            }
            case CALLEND: {
                mFlStandbyViewField.setVisibility(View.GONE);
                mTvCallEndMsg.setVisibility(View.VISIBLE);
                mTcClock.setVisibility(View.GONE);
                break;
            }
            case SCREEN_SAVER: {
                unlockScreen();
                mFlStandbyViewField.setVisibility(View.VISIBLE);
                mTvCallEndMsg.setVisibility(View.GONE);

                // 時計設定
                final RelativeLayout.LayoutParams clockLayoutParam = PreferenceUtils.getScreenSaverClockLayoutParam();
                setClockVisibility(clockLayoutParam);

                // 背景画像, 動画設定
                switch (PreferenceUtils.getScreenSaverMode()) {
                    case IMAGES: {
                        // Rebuilt from the saved files on each start; files that give no drawable
                        // are skipped, so five files with one unreadable give four images.
                        mScreenSaverImgList.clear();
                        for (File file : PreferenceUtils.getScreenSaverImages()) {
                            Drawable drawable = ImageFileUtils.getDrawableFromFilePath(file.getAbsolutePath());
                            if (drawable != null) {
                                mScreenSaverImgList.add(drawable);
                            }
                        }

                        // Starts the cycle; because onStop cleared the foreground, the first image
                        // is due at once.
                        changeScreenSaverImg();
                        mIvFullScreenImg.setVisibility(View.VISIBLE);
                        mVvFullScreenVideo.setVisibility(View.GONE);
                        break;
                    }
                    case VIDEO: {
                        String videPath = PreferenceUtils.getScreenSaverVideo();
                        // Once prepared, the video loops; with no video path the video view is
                        // still shown but nothing plays.
                        if(videPath!=null) {
                            mVvFullScreenVideo.setVideoPath(videPath);

                            mVvFullScreenVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.setLooping(true);
                                    mVvFullScreenVideo.start();
                                }
                            });
                        }

                        mIvFullScreenImg.setVisibility(View.GONE);
                        mVvFullScreenVideo.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                break;
            }
        }

        // Stored so that onStart after a stop rebuilds the screen this intent asked for, not the
        // one from the launch intent.
        setIntent(intent);
    }

    private void setClockVisibility(RelativeLayout.LayoutParams layoutParams) {
        // A null layout from preferences means the clock is turned off.
        if (layoutParams == null) {
            mTcClock.setVisibility(View.GONE);
        } else {
            mTcClock.setLayoutParams(layoutParams);
            mTcClock.setVisibility(View.VISIBLE);
        }
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHANGE_IMAGE: {
                    // arg1 is the index chosen when the message was queued; an index past the end,
                    // possible after the list was rebuilt smaller, restarts at 0.
                    int index = msg.arg1;
                    if (mScreenSaverImgList.isEmpty()) {
                        break;
                    }
                    if (index >= mScreenSaverImgList.size()) {
                        index = 0;
                    }
                    mIvFullScreenImg.setForeground(mScreenSaverImgList.get(index));
                    // Each shown image queues the next, so the cycle runs until onStop or the
                    // standby case removes the pending message.
                    changeScreenSaverImg();
                    break;
                }
            }
        }
    };

    private void changeScreenSaverImg() {
        if (mScreenSaverImgList.isEmpty()) {
            return;
        }

        // The delay is in seconds and is turned into milliseconds when the message is sent.
        final int delay = PreferenceUtils.getScreenSaverChangeImgDelay();
        // If nothing is shown yet, the first image appears immediately; otherwise the current one
        // stays for the full delay, e.g. a delay of 5 sends the message after 5000 ms.
        int nextTiming = (mIvFullScreenImg.getForeground() == null) ? 0 : delay;
        // At most one change message is pending; a call while one is queued leaves the index
        // unchanged.
        if (!mHandler.hasMessages(MSG_CHANGE_IMAGE)) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CHANGE_IMAGE, mCurrentScreenSaverIdx++, -1), nextTiming * 1000);
        }

        // Wraps after the post-increment, so with three images the queued indices run 0, 1, 2, 0,
        // 1 and so on.
        if (mCurrentScreenSaverIdx >= mScreenSaverImgList.size()) {
            mCurrentScreenSaverIdx = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed on the standby and screen-saver screens and works only on the
        // call-ended screen.
        if (mScreenType == ScreenType.CALLEND) {
            super.onBackPressed();
        }
    }

    /**
     * Built directly from the application instance, without going through createShowActivityIntent
     * as the standby intent does.
     */
    public static Intent getScreenSaverIntent() {
        final Intent intent = new Intent(DranoRelApp.getInstance(), StandbyScreenActivity.class);
        intent.putExtra(EXTRA_SCREEN_TYPE, ScreenType.SCREEN_SAVER.ordinal());
        return intent;
    }

    public static Intent getStandbyScreenIntent() {
        Intent intent = null;
        // When the standby screen is turned off in preferences, callers get an intent for the
        // launcher activity instead, so the result is never null.
        if (PreferenceUtils.isUseStandByScreen()) {
            intent = DranoRelApp.createShowActivityIntent(StandbyScreenActivity.class);
            intent.putExtra(EXTRA_SCREEN_TYPE, ScreenType.STANDBY.ordinal());
        } else {
            intent = DranoRelApp.createShowActivityIntent(GlobalParam.getLauncherActivity());
        }
        return intent;
    }

}
