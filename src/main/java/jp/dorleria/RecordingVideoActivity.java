/*
 * Lets the user pick an existing video or record a new one, preview it, name it and hand the
 * chosen file back to the calling activity as a result. onCreate reads which source was asked for
 * and launches either the system document picker or VideoCaptureActivity, routing camera launches
 * through a permission check first. onActivityResult stores the returned URI plus its duration and
 * size, then enables the controls. The play, pause and stop buttons drive a VideoView through a
 * small PLAY/PAUSE/STOP state held in mIsPlaying, with a Handler ticking the progress bar. Send
 * turns the URI into a file path (copying gallery picks to a temp file) and returns it with the
 * typed title.
 */
package jp.dorleria;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

import jp.dorleria.dialog.HookUpDialog;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.messageshandling.SendMessageAsync;
import jp.dorleria.utils.LayoutHelper;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.FileUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.TitleHeaderView;

public class RecordingVideoActivity extends DorleriaActivity {

    /**
     * These two values serve both as the accepted values of EXTRA_FROM_DEVICE and as the request
     * codes passed to startActivityForResult, through VideoFrom.
     */
    public static final int RESULT_FROM_GALLERY = 55;
    public static final int RESULT_FROM_CAMERA = 56;
    public static final String EXTRA_FROM_DEVICE = "fromDevice";

    private static final String TAG = RecordingVideoActivity.class.getSimpleName();
    /**
     * Passed to checkPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_STORAGE_PERMISSION = 2;

    private VideoView mVideoView;
    private View mBtnSend;
    private EditText mEtNameOfUserVideo;
    private Uri mVideoFileUri;
    /**
     * Milliseconds, taken from the media query or the capture result; 0 makes onActivityResult
     * skip the 30-second check.
     */
    private long mVideoDuration = 0;
    private long mVideoFileSize = 0;

    private ProgressBar mPbForPlaying;
    /**
     * Runs both the repeating progress-bar runnable and the delayed post-completion stop;
     * onDestroy clears everything queued on it.
     */
    private Handler mHandlerForProgressBar = new Handler();
    /**
     * Stays null until the first onPrepared callback builds it, and is rebuilt on each fresh load
     * from STOP.
     */
    private Runnable mRunnForProgressBar;
    /**
     * Holds the playback state machine: STOP to PLAY happens only in onPrepared, PLAY to PAUSE in
     * pausePlaying, and any state to STOP in stopPlaying.
     */
    private Mode mIsPlaying = Mode.STOP;
    private ImageView mPlayPause;
    private ImageView mStopSound;
    /**
     * Set once in onCreate; sendIntentToGo uses it to choose the target activity, and the send
     * handler uses it to decide whether to copy.
     */
    private VideoFrom mVideoFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        // Stays -1 only when the intent carries no extras, the one case the check below finishes
        // on.
        int fromDevice = -1;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromDevice = extras.getInt(EXTRA_FROM_DEVICE);
            switch (fromDevice) {
                case RESULT_FROM_GALLERY:
                    mVideoFrom = VideoFrom.GALLERY;
                    gotoGalleryOrCamera(mVideoFrom);
                    break;
                case RESULT_FROM_CAMERA:
                    mVideoFrom = VideoFrom.CAMERA;
                    gotoGalleryOrCamera(mVideoFrom);
                    break;
            }
        }

        if (fromDevice < 0) {
            finish();
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_video_recording);

        TitleHeaderView header = findViewById(R.id.header);
        header.setLeftMenuClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                RecordingVideoActivity.this.finish();
            }
        });

        ImageView ivAvatar = findViewById(R.id.ivAvatarVideo);
        LayoutHelper.scaleWidthAndHeightRelativeLayout(this, 5f, ivAvatar);

        // Shows the logged-in user's small avatar, falling back to user_stub.
        DorleriaUtils.displayImage(
                mAccType,
                DranoRelApp.getUsersManagement().getLoginUser(mAccType).getAvatarFileId(),
                ivAvatar, "_small",
                R.drawable.user_stub, false);

        mEtNameOfUserVideo = findViewById(R.id.etNameOfUserVideo);

        mIsPlaying = Mode.STOP;
        mVideoView = findViewById(R.id.videoViewForVideo);
        mPbForPlaying = findViewById(R.id.pbVoice);
        mPlayPause = findViewById(R.id.ivPlayPause);
        mStopSound = findViewById(R.id.ivStopSound);

        // Toggles between pause and play; any state other than PLAY, including STOP, starts or
        // resumes playback.
        mPlayPause.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (mIsPlaying) {
                    case PLAY:
                        mPlayPause.setImageResource(R.drawable.play_btn);

                        onPlay(Mode.PAUSE);
                        break;
                    default:
                        mPlayPause.setImageResource(R.drawable.pause_btn);
                        onPlay(Mode.PLAY);
                        break;
                }

            }
        });

        // Stop acts only while a video is playing or paused; in STOP the click changes nothing.
        mStopSound.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (mIsPlaying) {
                    case PLAY:
                    case PAUSE:
                        mPlayPause.setImageResource(R.drawable.play_btn);
                        onPlay(Mode.STOP);
                    default:
                        break;
                }
            }
        });

        mBtnSend = findViewById(R.id.btnSend);
        mBtnSend.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                LogUtils.put("CHAT", "send Video: " + mVideoFileUri);
                if (mVideoFileUri != null) {
                    File videoFile = null;
                    // A camera result holds a plain path parsed into a Uri, so getPath yields the
                    // file directly.
                    if (mVideoFrom == VideoFrom.CAMERA) {
                        videoFile = new File(mVideoFileUri.getPath());
                    } else {
                        // copy to temp
                        File tmpFile = FileUtils.getTmpFile(FileUtils.getExternalCacheDir(), "mp4");
                        // A picker result is a content URI rather than a file, so its bytes are
                        // copied into a new mp4 in the external cache to get a path the caller can
                        // read.
                        videoFile = FileUtils.copyFileFromExternalStorage(mVideoFileUri, tmpFile);
                    }
                    // If the copy gives no file, the click does nothing and the activity stays
                    // open.
                    if (videoFile != null) {
                        String videoName = mEtNameOfUserVideo.getText().toString();
                        videoName = TextUtils.isEmpty(videoName) ? "" : videoName;

                        Bundle bundle = new Bundle();
                        // The caller reads three keys: type as the VIDEO ordinal, title, and
                        // filePath.
                        bundle.putInt("type", SendMessageAsync.Type.VIDEO.ordinal());

                        bundle.putString("title", videoName);
                        bundle.putString("filePath", videoFile.getPath());
                        Intent returnIntent = new Intent();
                        returnIntent.putExtras(bundle);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                }
            }
        });

        enableButtons();
    }

    @SuppressLint("InlinedApi")
    private void gotoGalleryOrCamera(VideoFrom videoFrom) {
        switch (videoFrom) {
            case CAMERA:
                // カメラが１個以上ある場合、
                // カメラアプリを開く
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                    // When this returns false, nothing launches here; onRequestPermissionsResult
                    // calls sendIntentToGo once the REQUEST_CAMERA_PERMISSION result arrives.
                    if (checkPermissions(permissions, R.string.permission_rationale_get_movie, REQUEST_CAMERA_PERMISSION)) {
                        try {
                            sendIntentToGo();
                        } catch (Exception e) {
                            Log.e(TAG, "goto CAMERA error: " + e);
                            DranoRelApp.showToast(R.string.no_camera, Toast.LENGTH_LONG);
                            finish();
                        }
                    }
                } else {
                    DranoRelApp.showToast(R.string.no_camera, Toast.LENGTH_LONG);
                    finish();
                }
                break;
            case GALLERY:
                // ギャラリーアプリを開く
                sendIntentToGo();
                break;
        }
    }

    /**
     * Builds the launch intent from mVideoFrom and uses that source's result code as the request
     * code, so onActivityResult can tell the two replies apart.
     */
    private void sendIntentToGo() {
        Intent intent = null;
        switch (mVideoFrom) {
            case CAMERA:
                intent = new Intent(this, VideoCaptureActivity.class);
                break;
            case GALLERY:
                intent = new Intent();
                intent.setType("video/*");
                // The document picker, filtered to video types and to openable items, returns a
                // content URI that can be read as a stream.
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                break;
        }
        if (intent != null) {
            startActivityForResult(intent, mVideoFrom.getResultCode());
        }
    }

    /**
     * Dispatches a requested mode to its handler; each handler updates mIsPlaying itself.
     */
    private void onPlay(Mode mode) {
        switch (mode) {
            case PLAY:
                startPlaying();
                break;
            case PAUSE:
                pausePlaying();
                break;
            case STOP:
                stopPlaying();
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new one; onCreate does not
        // run again, so its extras are not acted on here.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Removes pending progress ticks and the delayed stop so none of them reach the views
        // after destruction.
        mHandlerForProgressBar.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void enableButtons() {
        // Play, stop and send are usable only while a video URI is held; onActivityResult clears
        // it before handling each reply.
        boolean enable = (mVideoFileUri != null);
        mPlayPause.setEnabled(enable);
        mStopSound.setEnabled(enable);
        mBtnSend.setEnabled(enable);
    }

    private void startPlaying() {
        // From PAUSE this resumes playback; from STOP it loads the URI again and waits for
        // onPrepared; in PLAY it does nothing.
        switch (mIsPlaying) {
            case PAUSE:
                mVideoView.start();

                // The runnable is never null here: PAUSE is reached only from PLAY, and PLAY is
                // set only after onPrepared has built it.
                mHandlerForProgressBar.post(mRunnForProgressBar);
                mIsPlaying = Mode.PLAY;
                break;
            case STOP:
                mVideoView.requestFocus();
                mVideoView.setVideoURI(mVideoFileUri);
                mVideoView.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mHandlerForProgressBar.removeCallbacks(mRunnForProgressBar);
                        // Fills the bar to the full duration, since the last tick may have stopped
                        // short of the end.
                        mPbForPlaying.setProgress(mVideoView.getDuration());

                        // Leaves the full bar visible for 200 ms before stopPlaying resets it to 0
                        // and the icon goes back to play.
                        mHandlerForProgressBar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mPlayPause.setImageResource(R.drawable.play_btn);

                                onPlay(Mode.STOP);
                            }
                        }, 200);
                    }
                });
                mVideoView.setOnPreparedListener(new OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        final int duration = mVideoView.getDuration();
                        // The bar works in milliseconds, the same unit getCurrentPosition reports.
                        mPbForPlaying.setMax(duration);
                        mRunnForProgressBar = new Runnable() {
                            @Override
                            public void run() {
                                mPbForPlaying.setProgress(mVideoView.getCurrentPosition());

                                // Ticking continues until within 99 ms of the end: with duration
                                // 30000, position 29000 gives 29901 > 29000 and reschedules after
                                // 100 ms, while position 29950 fails the test and fills the bar.
                                if (duration - 99 > mVideoView.getCurrentPosition()) {
                                    mHandlerForProgressBar.postDelayed(mRunnForProgressBar, 100);
                                } else {
                                    mPbForPlaying.setProgress(mVideoView.getDuration());
                                }
                            }
                        };
                        mHandlerForProgressBar.post(mRunnForProgressBar);
                        mIsPlaying = Mode.PLAY;
                    }
                });

                // Called before preparation finishes; VideoView holds the request and begins once
                // the video is ready, and mIsPlaying stays STOP until then.
                mVideoView.start();

                break;
            default:
                break;
        }
    }

    private void stopPlaying() {
        // Releases the player, so the next play takes the STOP branch and sets the URI again.
        mVideoView.stopPlayback();
        mHandlerForProgressBar.removeCallbacks(mRunnForProgressBar);
        mPbForPlaying.setProgress(0);

        mIsPlaying = Mode.STOP;
    }

    private void pausePlaying() {
        // mRunnForProgressBar is removed here and posted again by startPlaying when play resumes
        // from PAUSE.
        mVideoView.pause();

        mHandlerForProgressBar.removeCallbacks(mRunnForProgressBar);
        mIsPlaying = Mode.PAUSE;
    }

    /**
     * Reads duration and size for the URI from the newest matching row; a missing column or an
     * empty cursor leaves the earlier values unchanged.
     */
    private void getVideoFileData(Uri uri, String where, String[] selectionArgs) {
        String[] projection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE};
        Cursor cur = getContentResolver().query(
                uri,
                projection, where, selectionArgs,
                MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cur != null) {
            if (cur.moveToFirst()) {
                // getColumnIndex returns -1 for a column the provider does not supply, so each
                // read is guarded.
                int duration_column_index = cur.getColumnIndex(MediaStore.Video.Media.DURATION);
                if (duration_column_index >= 0) {
                    mVideoDuration = cur.getLong(duration_column_index);
                }

                int size_column_index = cur.getColumnIndex(MediaStore.Video.Media.SIZE);
                if (size_column_index >= 0) {
                    mVideoFileSize = cur.getLong(size_column_index);
                }
            }
            cur.close();
        }

        enableButtons();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset first, so a failed or cancelled reply leaves the buttons disabled when
        // enableButtons runs at the end.
        mVideoFileUri = null;
        switch (requestCode) {
            case RESULT_FROM_GALLERY:
                if (resultCode == RESULT_OK) {
                    mVideoFileUri = data != null ? data.getData() : null;
                    if (mVideoFileUri != null) {
                        getVideoFileData(mVideoFileUri, null, null);
                    }

                    String errorMsg = null;
                    if (mVideoFileUri == null) {
                        errorMsg = getString(R.string.msg_failed_to_get_video_file);
                    } else {
                        // limits: 30 seconds, 2 MB
                        if (mVideoDuration != 0 && mVideoDuration > 30000) {
                            errorMsg = getString(R.string.exceed_video_duration);
                        } else if (mVideoFileSize > 2097152) {
                            errorMsg = getString(R.string.errmsg_cant_upload_oversize_file, 2);
                        }
                    }
                    if (errorMsg != null) {
                        final HookUpDialog errorDialog = new HookUpDialog(this);
                        // Dismissing the error closes the activity without a result set, so the
                        // caller gets Activity's default RESULT_CANCELED.
                        errorDialog.setOnButtonClickListener(1001, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog.dismiss();
                                finish();
                            }
                        });

                        errorDialog.showOnlyOK(errorMsg);
                    }
                } else {
                    // Cancelling the picker also closes this screen, since it has nothing to show
                    // without a video.
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case RESULT_FROM_CAMERA:
                if (resultCode == RESULT_OK) {
                    // VideoCaptureActivity returns the path in output_filepath, the duration as an
                    // int and the size as a long; missing numbers become 0.
                    if (data != null && data.hasExtra("output_filepath")) {
                        String path = data.getStringExtra("output_filepath");
                        if (!TextUtils.isEmpty(path)) {
                            mVideoFileUri = Uri.parse(path);
                            mVideoDuration = data.getIntExtra("duration", 0);
                            mVideoFileSize = data.getLongExtra("fileSize", 0);
                        }
                    } else {
                        DranoRelApp.showToast(R.string.msg_failed_to_save_video_to_file, Toast.LENGTH_LONG);
                    }
                }
                // Covers a non-OK reply, a missing extra and an empty path; in each case no URI
                // was set and the screen closes as cancelled.
                if (mVideoFileUri == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
        }

        enableButtons();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is computed from the permission names, and grantResults is not read.
        boolean isAllGranted = PermissionUtils.isAllGranted(permissions);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                if (isAllGranted) {
                    sendIntentToGo();
                }
                break;
            case REQUEST_STORAGE_PERMISSION:
                if (isAllGranted) {
                    sendIntentToGo();
                }
                break;
        }
    }

    /**
     * PLAY means started and prepared; PAUSE holds the position; STOP means nothing is loaded.
     */
    private enum Mode {
        PLAY, PAUSE, STOP
    }

    /**
     * Binds each source to its request code, which also equals the value a caller puts in
     * EXTRA_FROM_DEVICE.
     */
    private enum VideoFrom {
        GALLERY(RESULT_FROM_GALLERY), CAMERA(RESULT_FROM_CAMERA);

        private int mResultCode;

        VideoFrom(int resultCode) {
            mResultCode = resultCode;
        }

        public int getResultCode() {
            return mResultCode;
        }
    }
}
