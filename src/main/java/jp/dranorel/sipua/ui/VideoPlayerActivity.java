/*
 * Runs the video call screen: remote video is decoded into a VideoView, while the local camera
 * preview shows in a small surface and its frames are sent to the remote party. onCreate opens one
 * socket that is shared by a receive thread and by the outgoing RtspVideoRecorder; a packet thread
 * drains the receive thread into the VideoView. The camera opens when the preview surface reports
 * its size, and startPreview makes the recorder the camera's preview callback. Hanging up, by the
 * button or the onHangup callback, finishes the activity through a Handler. onStop then stops the
 * recorder and threads and closes the socket under the activity's lock.
 */
package jp.dranorel.sipua.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.util.List;

import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.codecs.VideoConfig;
import jp.dranorel.media.ProcessRtpPacketThread;
import jp.dranorel.media.ReceiveNaluThread;
import jp.dranorel.media.RtpStreamReceiver;
import jp.dranorel.media.RtspVideoRecorder;
import jp.dranorel.net.SipdroidSocket;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;

public class VideoPlayerActivity extends BaseActivity implements SipdroidListener {
    private static final int MSG_HANGUP = 1;

    private String TAG = "RTSPNativeCamera";

    Context mContext = this;

    /**
     * True between camera.startPreview and surfaceDestroyed; it decides whether stopPreview is
     * needed.
     */
    private boolean inPreview = false;

    /**
     * Set once the preview parameters are applied and reset when the camera is released, so a
     * newly opened camera is configured again.
     */
    private boolean cameraConfigured = false;

    private Camera camera;
    private String resolution;

    private SurfaceView mCameraPreview;
    private SurfaceHolder previewHolder;

    private RtspVideoRecorder outgoingPlayer;

    SipdroidSocket socket = null;
    private ReceiveNaluThread mReceiveNaluThread;
    private ProcessRtpPacketThread mProcessRtpPacketThread;

    /**
     * Width of the preferred preview size for the chosen resolution; startPreview stops searching
     * when it meets this width.
     */
    private int default_width = 176;

    private VideoView mVideoView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);


        // Registers only if no listener is set yet, so an existing listener keeps receiving call
        // events.
        if (Receiver.listener_video == null) {
            Receiver.listener_video = this;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The longer and shorter screen sides, whatever the current orientation, passed to the
        // decoder setup.
        int maxWidth = (metrics.widthPixels > metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;
        int minWidth = (metrics.widthPixels < metrics.heightPixels) ? metrics.widthPixels : metrics.heightPixels;

        try {
            // One socket on VideoConfig.LOCAL_PORT is shared by the receive thread and the
            // outgoing recorder. If creation fails, the activity finishes.
            socket = new SipdroidSocket(VideoConfig.LOCAL_PORT);
        } catch (Exception e1) {
            e1.printStackTrace();
            // Clears the listener only if this activity set it.
            if (Receiver.listener_video == this) {
                Receiver.listener_video = null;
            }
            finish();
            return;
        }
        mReceiveNaluThread = new ReceiveNaluThread(socket);
        mReceiveNaluThread.start();

        setContentView(R.layout.video_main);

        final SipdroidEngine engine = Receiver.engine();

        mVideoView = (VideoView) findViewById(R.id.incoming_video_view);
        boolean isCodecError = mVideoView.init(
                engine.getLevelId(), engine.getSProp(), maxWidth, minWidth);

        // On a codec error onStop runs at once: it stops what was started, closes the socket,
        // finishes the activity and stops the codec.
        if (isCodecError) {
            onStop();
            return;
        }

        mProcessRtpPacketThread = new ProcessRtpPacketThread(
                mVideoView, mReceiveNaluThread);
        mProcessRtpPacketThread.start();

        mCameraPreview = (SurfaceView) findViewById(R.id.smallcameraview);
        previewHolder = mCameraPreview.getHolder();
        previewHolder.setFormat(PixelFormat.TRANSLUCENT);
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Receive-only maps to NONE, which still builds a recorder but never starts it in
        // startPreview; any other mode falls back to QVGA.
        switch (MotSettings.Phone.getVideoMode()) {
            case QVGA:
                resolution = "QVGA";
                break;
            case QCIF:
                resolution = "QCIF";
                break;
            case RECEIVE_ONLY:
                resolution = "NONE";
                break;
            default:
                resolution = "QVGA";
                break;
        }
        // QCIF and NONE both use 176.
        default_width = resolution.contains("QVGA") ? 320 : 176;

        outgoingPlayer = new RtspVideoRecorder(resolution);

        // For phone type 218 the recorder is opened on a background thread. Holding the activity
        // lock and checking the socket keeps it from opening on a socket that onStop has already
        // closed.
        if (GlobalParam.isPhoneType(218)) {
            Thread th = new Thread() {
                @Override
                public void run() {
                    synchronized (VideoPlayerActivity.this) {
                        if (socket != null) {
                            outgoingPlayer.open(engine.getRemoteAddr(), engine.getRemoteVideo(), socket);
                        }
                    }
                }
            };
            th.start();
        } else {
            outgoingPlayer.open(engine.getRemoteAddr(), engine.getRemoteVideo(), socket);
        }

        Button button = (Button) findViewById(R.id.callend_btn);
        Button button2 = (Button) findViewById(R.id.speaker_btn);


        if (button != null) {

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CallUtils.cancelCall(CallConnectionManager.getMotCallUa());
                    onHangup();
                }

            });
        }

        if (button2 != null) {
            button2.setOnClickListener(new View.OnClickListener() {
                // Toggles the speaker mode: 0 becomes 2, and any other value goes back to 0.
                public void onClick(View v) {
                    // スピーカーモードを切り替える
                    CallUtils.setSpeaker(CallConnectionManager.getMotCallUa(), (RtpStreamReceiver.speakermode == 0) ? 2 : 0);
                }
            });
        }
    }


    @Override
    public void onHangup() {
        // Phone type 218 first signals both media threads to finish and waits 4000 ms before
        // finishing; other phones finish as soon as the message is handled.
        int wait = 0;
        if (GlobalParam.isPhoneType(218)) {
            wait = 4000;
            if (mProcessRtpPacketThread != null) {
                mProcessRtpPacketThread.setFinished();
            }

            if (mReceiveNaluThread != null) {
                mReceiveNaluThread.setFinished();
            }
        }

        mHandler.sendEmptyMessageDelayed(MSG_HANGUP, wait);
    }

    @Override
    protected void onStart() {
        super.onStart();
        unlockScreen();
    }

    @Override
    protected void onStop() {
        // Uses the same lock as the background open in onCreate, so the socket is not closed while
        // the recorder is opening on it.
        synchronized (this) {
            if (outgoingPlayer != null) {
                outgoingPlayer.stop();
            }

            if (mProcessRtpPacketThread != null) {
                mProcessRtpPacketThread.setFinished();
            }

            if (mReceiveNaluThread != null) {
                mReceiveNaluThread.setFinished();
            }

            if (socket != null) {
                socket.close();
                socket = null;
            }
        }

        // Leaving the screen ends the call view rather than keeping it in the background.
        if (!isFinishing()) {
            finish();
        }

        super.onStop();

        reenableKeyguard();

        // The listener stays registered while a call is still active and is cleared only once the
        // user agent is idle.
        if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {
            Receiver.listener_video = null;
        }


        mVideoView.stopCodec();
    }

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated");
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // surfaceChanged can fire more than once; a camera that is already open is kept.
            if (camera != null) {
                return;
            }
            int cameraId = -1;
            int cameracheck = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            int backCamera = -1;
            int frontCamera = -1;
            // Keeps the first front camera and the first back camera found.
            for (int i = 0; i < cameracheck; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    if (frontCamera < 0) {
                        frontCamera = i;
                    }
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    if (backCamera < 0) {
                        backCamera = i;
                    }
                }
            }

            // camera_type true asks for the front camera; if the wanted facing is missing,
            // Camera.open() picks the default camera.
            boolean useFront = MotSettings.getSharedPreferences().getBoolean("camera_type", false);

            if (useFront && frontCamera >= 0) {
                cameraId = frontCamera;
                camera = Camera.open(cameraId);
            } else if (!useFront && backCamera >= 0) {
                cameraId = backCamera;
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            startPreview();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
            // Stops the preview only if it was started. The camera is released either way, and the
            // flags are reset so the next surfaceChanged configures the new camera.
            if (inPreview) {
                camera.stopPreview();
            }
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            if (outgoingPlayer != null) outgoingPlayer.stop();
            inPreview = false;
            cameraConfigured = false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initializePreview(int width, int height) {
        Log.d(TAG, "initializePreview");

        // Without a camera or a surface nothing is configured and cameraConfigured stays false, so
        // startPreview skips starting the preview.
        if (camera == null || previewHolder.getSurface() == null) {
            return;
        }

        try {
            camera.setPreviewDisplay(previewHolder);
        } catch (Throwable t) {
            Log.e(TAG, "Exception in setPreviewDisplay()", t);
        }

        // The preview size is applied once per opened camera.
        if (!cameraConfigured) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);
            camera.setParameters(parameters);
            cameraConfigured = true;
        }
    }

    private void startPreview() {
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // Walks the supported sizes in order and takes any width below the current minimum,
        // stopping at a width equal to default_width. E.g. QVGA with widths 640, 320, 176: 320 <
        // 352 is taken and matches 320, so the loop stops. QCIF with 640, 352, 320, 176: only 176
        // is below 320, so it is taken. If no width is below the start value, 176x144 stays.
        int min = resolution.contains("QVGA") ? 352 : 320;
        int width = 176;
        int height = 144;
        int temp;
        for (Camera.Size s : sizes) {
            temp = s.width;
            if (min > temp) {
                min = temp;
                width = s.width;
                height = s.height;
                if (width == default_width) {
                    break;
                }
            }
        }

        // The recorder is told the chosen preview size before any frames arrive.
        if (outgoingPlayer != null) {
            outgoingPlayer.activateResizing(width, height);
        }

        initializePreview(width, height);
        if (cameraConfigured && camera != null) {
            // Preview frames go to the recorder as its callback, but for NONE the recorder is
            // never started.
            camera.setPreviewCallback(outgoingPlayer);
            if (!resolution.contains("NONE")) outgoingPlayer.start();
            camera.startPreview();
            inPreview = true;
        }
    }

    /**
     * The remaining SipdroidListener callbacks do nothing on this screen.
     */
    @Override
    public void lockOff() {
    }

    @Override
    public void lineKeysOff() {
    }

    @Override
    public void setPark(String parkNo, int status) {
    }

    @Override
    public void setPark(int keyNo, int status) {
    }

    @Override
    public void setTargetNumber(String telnum) {
    }

    @Override
    public void showDialog(Dialog d) {
    }

    /**
     * Created with the activity on its main thread, so finish runs there even when onHangup posted
     * the message with a delay.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HANGUP:
                    finish();
                    break;
            }
        }
    };
}
