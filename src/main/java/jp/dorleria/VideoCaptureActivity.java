/*
 * Records a short video from the camera and returns its path, duration and size as the activity
 * result. A SurfaceView subclass opens the camera and starts the preview when its surface is
 * created. The first tap of the record button hands the unlocked camera to a newly prepared
 * MediaRecorder and starts it. A second tap, or a duration or size limit event that simulates that
 * tap, stops recording, releases recorder and camera, measures the file and finishes. onPause
 * releases the recorder before the camera, and the result stays RESULT_CANCELED unless a recording
 * is stopped.
 */
package jp.dorleria;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.dorleria.extendables.DorleriaActivity;
import jp.dranorel.FileUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class VideoCaptureActivity extends DorleriaActivity {
    private static final String TAG = "VideoCaptureActivity";

    private CameraView mCameraView;
    private Button mBtnRecord;
    private FrameLayout mFlCameraFrame;

    /**
     * Result extras: the output path as a String, the duration in ms as an int (only when the file
     * could be opened), and the size in bytes as a long.
     */
    public static final String EXTRA_OUTPUT_FILEPATH = "output_filepath";
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_FILE_SIZE = "fileSize";

    /**
     * 30 * 1000 ms is 30 seconds, the 30 shown in the duration-limit message.
     */
    private int MAX_DURATION = 30 * 1000;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, the 2 shown in the size-limit message.
     */
    private long MAX_SIZE = 2L * 1024 * 1024;
    private int FRAME_RATE = 30;
    private int VIDEO_WIDTH = 320;
    private int VIDEO_HEIGHT = 240;
    /**
     * Temporary mp4 in the external cache, chosen once per activity instance and reused for each
     * recording.
     */
    private String mOutputFilePath;
    private boolean isRecording = false;
    private Camera mCamera = null;
    private MediaRecorder mMediaRecorder = null;

    /**
     * Set in surfaceCreated and used for both the preview orientation and the recorder's
     * orientation hint, so preview and file agree.
     */
    private int rotateDegree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture);

        mFlCameraFrame = (FrameLayout) findViewById(R.id.flCameraFrame);
        mBtnRecord = (Button) findViewById(R.id.btnRecord);
        mBtnRecord.setOnClickListener(recButtonListener);

        mCameraView = new CameraView(this);
        mFlCameraFrame.addView(mCameraView);

        mOutputFilePath = FileUtils.getTmpFile(FileUtils.getExternalCacheDir(), "mp4").getPath();
        setResult(RESULT_CANCELED);

        mCamera = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    private View.OnClickListener recButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Ignores taps once finishing, for example a limit event's simulated tap that arrives
            // after the activity has ended.
            if (isFinishing()) {
                return;
            }
            if (!isRecording) {
                // Initialize video camera
                if (prepareVideoRecorder()) {
                    // Camera is available and unlocked, MediaRecorder is
                    // prepared,
                    // now you can start recording
                    mMediaRecorder.start();

                    // Inform the user that recording has started
                    mBtnRecord.setText(R.string.stop_recording);
                    isRecording = true;
                } else {
                    // Prepare didn't work, release the camera
                    releaseMediaRecorder();
                }
            } else {
                File outputFile = new File(mOutputFilePath);
                try {
                    // MediaRecorder.stop throws a RuntimeException when no valid data was
                    // recorded, for example when stopped right after starting.
                    mMediaRecorder.stop();
                } catch (RuntimeException e) {
                    // Stopping may fail; the output file is discarded then
                    Log.d(TAG, "RecButton.onClick(): " + Log.getStackTraceString(e));
                    outputFile.delete();
                } finally {
                    // The recorder must be released before the camera, because
                    // releaseMediaRecorder locks mCamera and needs it still set.
                    releaseMediaRecorder();
                    releaseCamera();
                    isRecording = false;
                }

                if (outputFile.exists()) {
                    Intent captureVideo = new Intent();
                    captureVideo.putExtra(EXTRA_OUTPUT_FILEPATH, mOutputFilePath);
                    Uri uri = Uri.fromFile(outputFile);
                    // MediaPlayer.create returns null if the file cannot be opened; the duration
                    // extra is then left out while path and size are still sent.
                    MediaPlayer mediaPlayer = MediaPlayer.create(VideoCaptureActivity.this, uri);
                    if (mediaPlayer != null) {
                        captureVideo.putExtra(EXTRA_DURATION, mediaPlayer.getDuration());
                        mediaPlayer.release();
                    }
                    captureVideo.putExtra(EXTRA_FILE_SIZE, outputFile.length());
                    setResult(RESULT_OK, captureVideo);
                } else {
                    // A stopped recording with no file left still reports RESULT_OK, but with no
                    // data intent.
                    setResult(RESULT_OK, null);
                }
                finish();
            }
        }
    };

    /**
     * Preview surface that owns the camera's open and preview lifecycle through its SurfaceHolder
     * callbacks.
     */
    private class CameraView extends SurfaceView implements SurfaceHolder.Callback {
        private SurfaceHolder mHolder;

        public CameraView(Context context) {
            super(context);

            mHolder = getHolder();
            mHolder.addCallback(CameraView.this);
            // Push buffers are required for camera preview on old platform versions and are
            // ignored on newer ones.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mHolder = holder;
            try {
                // A camera left from an earlier surface is released first, since Camera.open fails
                // while this process still holds it.
                if (mCamera != null) {
                    releaseCamera();
                }
                mCamera = Camera.open();
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                rotateDegree = getRotateDegrees(rotation);
                mCamera.setDisplayOrientation(rotateDegree);

                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, getString(R.string.msg_failed_to_open_camera) + ": " + e);
                releaseCamera();
                finish();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            mHolder = holder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the recorder is released here; the camera is released in onPause.
            releaseMediaRecorder();
        }
    }

    /**
     * Needs an open camera from surfaceCreated. It returns false and releases the recorder when
     * prepare fails, so the caller's second release is a no-op.
     */
    private boolean prepareVideoRecorder() {
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setOrientationHint(rotateDegree);
        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.stopPreview();
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);
        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        camcorderProfile.audioCodec = MediaRecorder.AudioEncoder.AMR_NB;
        // The low-quality profile supplies bitrates; container and codecs are overridden to MPEG-4
        // with H.264 video and AMR-NB audio.
        camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
        mMediaRecorder.setProfile(camcorderProfile);

        // Step 4: Set output file
        mMediaRecorder.setOutputFile(mOutputFilePath);
        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(mCameraView.getHolder().getSurface());

        // These are set after setProfile so they override the profile's frame rate and size.
        mMediaRecorder.setVideoFrameRate(FRAME_RATE);
        mMediaRecorder.setVideoSize(VIDEO_WIDTH, VIDEO_HEIGHT);
        mMediaRecorder.setMaxDuration(MAX_DURATION);
        mMediaRecorder.setMaxFileSize(MAX_SIZE);
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                String infoMessage = null;
                switch (what) {
                // normal duration limit
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                    infoMessage = getString(R.string.msg_max_duration_reached,
                        Integer.valueOf(30));
                    break;
                // normal filesize limit
                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                    infoMessage = getString(R.string.msg_max_filesize_reached,
                        Integer.valueOf(2));
                    break;
                }
                if (infoMessage != null) {
                    DranoRelApp.showCustomToast(infoMessage, Toast.LENGTH_SHORT);
                    // Simulating the button tap runs the stop branch, which saves the file, sets
                    // the result and finishes.
                    mBtnRecord.performClick();
                }
            }
        });

        // Step 6: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.e(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * Converts a Surface rotation constant to degrees, then to a camera display orientation. For a
     * back camera at 90° with ROTATION_90, this gives (90 - 90 + 360) % 360 = 0. For a front
     * camera at 270° with ROTATION_90, it gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
     */
    private int getRotateDegrees(int degrees) {
        switch (degrees) {
        case Surface.ROTATION_90:
            degrees = 90;
            break;
        case Surface.ROTATION_180:
            degrees = 180;
            break;
        case Surface.ROTATION_270:
            degrees = 270;
            break;
        default:
            degrees = 0;
            break;
        }
        int result;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            Camera.CameraInfo info = new Camera.CameraInfo();

            // Camera id 0 is the first camera of the device
            Camera.getCameraInfo(0, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
            }
        } else {
            // On Gingerbread and earlier a sensor orientation of 90 is assumed; for example,
            // ROTATION_0 gives 90.
            result = (90 - degrees + 360) % 360;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseMediaRecorder(); // if you are using MediaRecorder, release it
                                // first
        releaseCamera(); // release the camera immediately on pause event
        // Any recording in progress is lost, so the next tap prepares a new recorder.
        isRecording = false;
    }

    /**
     * Returns the camera to this process with lock, so it relies on mCamera being set whenever a
     * recorder exists.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset(); // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock(); // lock camera for later use
        }
    }

    /**
     * Null-safe and repeatable, so onPause, the stop branch and error paths may all call it.
     */
    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }

    }
}
