/*
 * Plays the video attached to a message in a VideoView, with play/pause and stop buttons and a
 * progress bar. onCreate sizes the view, reads the serialized Message and extras from the intent,
 * shows an avatar and caption, and resolves a local file path. Drafts use their path directly;
 * other messages are downloaded first, and the controls are enabled only when the download
 * succeeds. Every button action goes through onPlay, which moves mIsPlaying between stopped,
 * paused and playing. While playing, a main-thread Handler polls the position every 100 ms to
 * update the bar and detect the end.
 */
package jp.dorleria;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.Locale;

import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.utils.LayoutHelper;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.TitleHeaderView;

public class VideoActivity extends DorleriaActivity {

    private VideoView mVideoView;
    private ImageView mPlayPause;
    /**
     * Local path of the video. It stays null until the draft path or a finished download sets it,
     * and startPlaying parses it, so playback needs it set first.
     */
    private String sFileName = null;
    private Message mMessage;
    /**
     * Volume stream that was active before onResume, restored in onPause so media keys adjust
     * music volume only while this screen is shown.
     */
    private int mVolumeControlStream;

    private final int VIDEO_IS_PLAYING = 2;
    private final int VIDEO_IS_PAUSED = 1;
    private final int VIDEO_IS_STOPPED = 0;
    /**
     * Becomes VIDEO_IS_PLAYING only in onPrepared or when resuming from pause, so right after a
     * first tap it still reads stopped.
     */
    private int mIsPlaying = VIDEO_IS_STOPPED;
    private ProgressBar mPbForPlaying;
    /**
     * Created on the main thread with the activity, so the progress and stop runnables it posts
     * run on the UI thread.
     */
    private Handler mHandlerForProgressBar = new Handler();
    private Runnable mRunnForProgressBar;
    /**
     * Video length in milliseconds, taken in onPrepared. It is also the progress bar maximum, so
     * progress values are positions in ms.
     */
    private long mDurationOfVideo = 0;
    private ImageView mStopVideo;
    private TitleHeaderView mTitleHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        setGeneralInit();

        // setHeaderAndAvatar dereferences the message, so the "message" extra is required.
        mMessage = (Message) getIntent().getSerializableExtra("message");
        // setGeneralInit must run first because this call may disable mPlayPause and mStopVideo,
        // which setGeneralInit looks up.
        setHeaderAndAvatar();

        setVideoControl();

        setResult(RESULT_CANCELED, getIntent());
    }

    private void setHeaderAndAvatar() {

        mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
        mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ImageView ivAvatar = (ImageView) findViewById(R.id.ivAvatarVideo);
        LayoutHelper.scaleWidthAndHeightRelativeLayout(this, 5.0F, ivAvatar);
        TextView tvName = (TextView) findViewById(R.id.tvNameOfUserVideo);
        Bundle bdl = getIntent().getExtras();
        // The extras bundle and these keys come from the launching intent. nameOfUser is only read
        // when the message body is empty.
        final String idOfUser = bdl.getString("idOfUser");
        String nameOfUser = bdl.getString("nameOfUser");
        boolean videoFromUser = bdl.getBoolean("videoFromUser");

        // When the video is from the other user, their avatar is shown; otherwise the logged-in
        // user's avatar for this account is used.
        if (videoFromUser) {
            ResultListener<String> avatarFileListener = new ResultListener<String>() {
                @Override
                public void onResultsSucceded(String result) {
                    DorleriaUtils.displayImage(mAccType, result,
                            ivAvatar, "_small",
                            R.drawable.user_stub, false);
                }

                @Override
                public void onResultsFail() {
                    // The avatar is simply not shown if it cannot be fetched.
                }
            };

            // The local database is tried first. Only if the user is missing there is an async
            // CouchDB lookup made, which reports to the same listener.
            User userFromLocal = DorleriaDBUtils.getUser(mAccType, idOfUser);
            if (userFromLocal != null) {
                avatarFileListener.onResultsSucceded(userFromLocal.getAvatarFileId());
            } else {
                CouchDB.findAvatarByIdAsync(mAccType, idOfUser, avatarFileListener, this, false);
            }
        } else {
            String loginUserAvatarFileId = DranoRelApp.getUsersManagement().getLoginUser(mAccType).getAvatarFileId();
            DorleriaUtils.displayImage(mAccType, loginUserAvatarFileId, ivAvatar,
                "_small", R.drawable.user_stub, false);
        }

        // The caption is the message body. An empty or null body falls back to a formatted string
        // with the upper-cased user name.
        if (TextUtils.isEmpty(mMessage.getBody())) {
            tvName.setText(getString(R.string.video_of_user, nameOfUser.toUpperCase(Locale.getDefault())));
        } else {
            tvName.setText(mMessage.getBody());
        }

        // A draft message holds the local video path, so it is read directly.
        if (mMessage.isDraft()) {
            sFileName = mMessage.getVideoFileId();
        } else {
            // Without a network connection the controls stay disabled, because no file path will
            // ever be set.
            if (NetworkMonitor.hasNetworkConnection()) {
                // Every non-draft video is saved under the same file name in the account's
                // download directory.
                fileDownloadAsync(mMessage.getVideoFileId(),
                    new File(DorleriaUtils.getDownloadDirectory(mAccType), "video_download.mp4"));
            } else {
                DranoRelApp.showCustomToast(R.string.errmsg_failed_to_get_video, Toast.LENGTH_LONG);
                mPlayPause.setEnabled(false);
                mStopVideo.setEnabled(false);
            }
        }
    }

    private void setGeneralInit() {
        mVideoView = (VideoView) findViewById(R.id.videoViewForVideo);
        mPlayPause = (ImageView) findViewById(R.id.ivPlayPause);
        mStopVideo = (ImageView) findViewById(R.id.ivStopSound);
        mPbForPlaying = (ProgressBar) findViewById(R.id.pbVoice);

        LinearLayout llTop = (LinearLayout) findViewById(R.id.videoWrapper);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llTop.getLayoutParams();
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The video wrapper takes half the screen height; for example, 1920 px gives 960 px. This
        // assumes its parent is a RelativeLayout, or the cast fails.
        params.height = screenHeight / 2;
        llTop.setLayoutParams(params);
        mVideoView.setBackgroundColor(0x00000000);
    }

    private void setVideoControl() {
        mIsPlaying = VIDEO_IS_STOPPED;
        mPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon is switched before the action, so it always shows the action the next
                // tap performs.
                if (mIsPlaying == VIDEO_IS_PLAYING) {
                    mPlayPause.setImageResource(R.drawable.play_btn);
                    onPlay(1);
                } else {
                    mPlayPause.setImageResource(R.drawable.pause_btn);
                    onPlay(0);
                }
            }
        });

        mStopVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stop has no effect while already stopped, which avoids calling stopPlayback on
                // an unused view.
                if ((mIsPlaying == VIDEO_IS_PLAYING || mIsPlaying == VIDEO_IS_PAUSED)) {
                    mPlayPause.setImageResource(R.drawable.play_btn);
                    onPlay(2);
                }
            }
        });
    }
    
    /**
     * Only replaces the stored message; caption and file path set from the old message are not
     * refreshed.
     */
    public void setMessageFromAsync(Message msg){
        this.mMessage = msg;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the new intent so getIntent returns it; header and file are not reloaded
        // here.
        setIntent(intent);
    }

    // 0 starts, 1 pauses, any other value stops
    private void onPlay(int action) {
        if (action == 0) {
            startPlaying();
        } else if (action == 1) {
            pausePlaying();
        } else {
            stopPlaying();
        }
    }

    /**
     * From stopped, this sets the source and listeners and starts; from paused, it resumes and
     * restarts polling; while playing, it does nothing.
     */
    private void startPlaying() {
        if ((mIsPlaying == VIDEO_IS_STOPPED)) {
            mVideoView.requestFocus();
            // sFileName must be set here, since Uri.parse throws on null; disabled controls keep
            // this from running before a download finishes.
            mVideoView.setVideoURI(Uri.parse(sFileName));
            mVideoView.setVideoPath(sFileName);

            // At natural completion, polling stops, the bar is filled, and 200 ms later the icon
            // resets and playback is stopped, which returns to the stopped state.
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mHandlerForProgressBar.removeCallbacks(mRunnForProgressBar);
                    // Make sure running finish showing video state
                    mPbForPlaying.setProgress(mVideoView.getDuration());
                    mHandlerForProgressBar.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mPlayPause.setImageResource(R.drawable.play_btn);
                            onPlay(2);
                        }
                    }, 200);
                }
            });

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The VideoView reports its duration once prepared, so bar maximum and polling
                    // are set up here rather than before start.
                    mDurationOfVideo = mVideoView.getDuration();

                    mPbForPlaying.setMax((int) mDurationOfVideo);
                    mRunnForProgressBar = new Runnable() {

                        @Override
                        public void run() {
                            mPbForPlaying.setProgress(mVideoView.getCurrentPosition());
                            // Polling ends within 99 ms of the end. With duration 5000, a position
                            // of 4800 reposts in 100 ms, while 4950 fails 4901 > 4950 and
                            // finishes.
                            if (mDurationOfVideo - 99L > mVideoView
                                    .getCurrentPosition()) {
                                mHandlerForProgressBar.postDelayed(mRunnForProgressBar, 100L);
                            } else {
                                // Make sure running finish showing video state
                                mPbForPlaying.setProgress(mVideoView.getDuration());
                                // After a 120 ms pause with the bar full, the icon resets and
                                // playback stops.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        mPlayPause.setImageResource(R.drawable.play_btn);
                                        onPlay(2);
                                    }
                                }, 120L);
                            }
                        }
                    };
                    // The first poll runs at once; the state becomes playing only now, after
                    // preparation.
                    mHandlerForProgressBar.post(mRunnForProgressBar);
                    mIsPlaying = VIDEO_IS_PLAYING;
                }
            });
            // VideoView remembers this start request and begins playback once the player is
            // prepared.
            mVideoView.start();
        } else if (mIsPlaying == VIDEO_IS_PAUSED) {
            mVideoView.start();

            // Reuses the runnable built in the first onPrepared; pausing only removed it from the
            // queue.
            mHandlerForProgressBar.post(mRunnForProgressBar);
            mIsPlaying = VIDEO_IS_PLAYING;
        }
    }

    private void stopPlaying() {
        // stopPlayback releases the player, so the next start goes through the full setup path
        // because the state is reset to stopped.
        mVideoView.stopPlayback();
        mHandlerForProgressBar.removeCallbacks(mRunnForProgressBar);
        mPbForPlaying.setProgress(0);
        mIsPlaying = VIDEO_IS_STOPPED;
    }

    private void pausePlaying() {
        // The position is kept, and removing the poll freezes the bar at the paused point.
        mVideoView.pause();
        mHandlerForProgressBar.removeCallbacks(mRunnForProgressBar);
        mIsPlaying = VIDEO_IS_PAUSED;
    }

    private void fileDownloadAsync(String fileId, File outputFile) {
        // Controls stay disabled until the download callback enables them, so nothing plays a
        // partial or missing file.
        mPlayPause.setEnabled(false);
        mStopVideo.setEnabled(false);
        CouchDB.downloadFileAsync(mAccType,
            fileId, outputFile, new FileDownloadFinish(), VideoActivity.this, true);
    }

    private class FileDownloadFinish implements ResultListener<File> {
        @Override
        public void onResultsSucceded(File result) {
            // A null result leaves the controls disabled and shows no message.
            if (result != null) {
                sFileName = result.getAbsolutePath();
                mPlayPause.setEnabled(true);
                mStopVideo.setEnabled(true);
            }
        }

        @Override
        public void onResultsFail() {
            DranoRelApp.showCustomToast(R.string.errmsg_failed_to_get_video, Toast.LENGTH_LONG);
            mPlayPause.setEnabled(false);
            mStopVideo.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mVolumeControlStream = getVolumeControlStream();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onPause() {
        super.onPause();

        setVolumeControlStream(mVolumeControlStream);
    }

    @Override
    protected void onDestroy() {
        // Pending progress and delayed stop runnables on this handler are dropped before the
        // player is released.
        mHandlerForProgressBar.removeCallbacksAndMessages(null);
        mVideoView.stopPlayback();
        super.onDestroy();
    }

}
