/*
 * Runs a full-screen CameraX capture screen that returns one JPEG file to its caller. Each onStart
 * binds preview, image capture and image analysis use cases to the activity's lifecycle, using the
 * lens facing taken from the launching intent. Pressing the shutter saves to a temporary file
 * under the external DCIM data directory and swaps to a review layer showing a rotated,
 * downsampled copy. OK returns the file Uri with RESULT_OK, while Cancel, or back during review,
 * deletes the file and shows the capture layer again.
 */
package jp.dranorel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.impl.utils.Exif;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.ExecutionException;

import jp.dorleria.management.BitmapManagement;
import jp.dranorel.FileUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class CameraActivity extends BaseFragmentActivity {

    /**
     * Read with getInt and passed to requireLensFacing, so it holds a CameraSelector lens facing
     * constant.
     */
    public static final String EXTRA_CAMERA_FACEID = "android.intent.extras.CAMERA_FACING";

    private View mTakePhotoLayer;
    private PreviewView mPvCamera;
    private View mBtnTakePhoto;

    private View mCheckPhotoLayer;
    private ImageView mIvPreview;
    private View mBtnCancel;
    private View mBtnOk;

    OrientationEventListener mOrientationListener;

    private File mPhotoFile = null;

    private ImageCapture mImageCapture;
    private MediaActionSound mMediaActionSound;
    // 初期値はバック: CameraSelector.LENS_FACING_BACK
    private int mFacingId = CameraSelector.LENS_FACING_BACK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The forced non-fullscreen flag is cleared before the fullscreen flag is added so the
        // preview can use the whole screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camera);
        mMediaActionSound = new MediaActionSound();

        mTakePhotoLayer = findViewById(R.id.flTakePhoto);
        mPvCamera = findViewById(R.id.pvCamera);
        mBtnTakePhoto = findViewById(R.id.btnTakePhoto);

        mCheckPhotoLayer = findViewById(R.id.flCheckPhoto);
        mIvPreview = findViewById(R.id.ivPreview);
        mBtnCancel = findViewById(R.id.btnCancel);
        mBtnOk = findViewById(R.id.btnOk);

        mPvCamera.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
        mPvCamera.setScaleType(PreviewView.ScaleType.FIT_CENTER);

        mBtnTakePhoto.setEnabled(true);
        mBtnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the capture fails or the photo is cancelled, so a second
                // press cannot start an overlapping capture or replace mPhotoFile while it is
                // being written.
                mBtnTakePhoto.setEnabled(false);
                takePhoto();
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rejected photo is deleted, so only an accepted file outlives this screen.
                if (mPhotoFile != null && mPhotoFile.isFile()) {
                    mPhotoFile.delete();
                    mPhotoFile = null;
                }
                mBtnTakePhoto.setEnabled(true);
                mTakePhotoLayer.setVisibility(View.VISIBLE);
                mCheckPhotoLayer.setVisibility(View.GONE);
            }
        });

        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // This button is in the review layer, which is only shown after mPhotoFile was
                // confirmed to be a file.
                intent.setData(Uri.fromFile(mPhotoFile));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        checkIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new facing takes effect only when startCamera runs again on the next onStart.
        checkIntent(intent);
    }

    private void checkIntent(Intent intent) {
        Bundle extras = (intent == null) ? null : intent.getExtras();
        // Without the extra, the current facing is kept; it starts as the back lens.
        if (extras != null && extras.containsKey(EXTRA_CAMERA_FACEID)) {
            mFacingId = extras.getInt(EXTRA_CAMERA_FACEID);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding happens on every start; bindPreview unbinds earlier use cases first, so repeated
        // starts do not stack bindings.
        startCamera();
    }

    @Override
    protected void onDestroy() {
        // Frees the sound player's resources; it must not be used after this.
        mMediaActionSound.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (mCheckPhotoLayer.getVisibility() == View.VISIBLE) {
            // Back during review acts as Cancel, discarding the photo instead of leaving the
            // screen.
            mBtnCancel.performClick();
        } else {
            super.onBackPressed();
        }
    }

    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                ProcessCameraProvider cameraProvider = null;
                try {
                    // get does not block here because the listener runs only after the future
                    // completes; on failure the camera is not bound and the error is only logged.
                    cameraProvider = cameraProviderFuture.get();
                    bindPreview(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    LogUtils.put(null, "startCamera error: " + e);
                }
            }
        }, getMainExecutor());
    }

    private void bindPreview(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        if (preview != null) {
            preview.setSurfaceProvider(mPvCamera.getSurfaceProvider());
        }

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(mFacingId)
                .build();

        mImageCapture = new ImageCapture.Builder().build();

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();

        // Removes use cases from an earlier start so the current selector and the new
        // mImageCapture replace them.
        cameraProvider.unbindAll();
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, mImageCapture, imageAnalysis);
    }

    private void takePhoto() {
        // Null until the camera has been bound, in which case nothing is captured.
        if (mImageCapture == null) {
            return;
        }
        // A previous file still on disk is removed before a new temporary file is chosen.
        if (mPhotoFile != null && mPhotoFile.exists()) {
            mPhotoFile.delete();
        }
        mPhotoFile = FileUtils.getTmpFile(FileUtils.getExternalDataDir(Environment.DIRECTORY_DCIM), "jpg");
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(mPhotoFile).build();

        final MediaActionSound mediaActionSound = mMediaActionSound;
        // The shutter sound is loaded before the capture starts so it is ready to play once the
        // image is saved.
        mediaActionSound.load(MediaActionSound.SHUTTER_CLICK);
        // Callbacks run on the main executor, so they can change views directly.
        mImageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                // JPEGをDCIMフォルダーに保存
                mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
                // The file is checked again before review; on success the review layer replaces
                // the capture layer and the shutter button stays disabled until Cancel.
                if (mPhotoFile != null && mPhotoFile.isFile()) {
                    showPreviewImage(mPhotoFile);
                    mTakePhotoLayer.setVisibility(View.GONE);
                    mCheckPhotoLayer.setVisibility(View.VISIBLE);
                } else {
                    DranoRelApp.showToast("failed to get image.", Toast.LENGTH_SHORT);
                    mBtnTakePhoto.setEnabled(true);
                }
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                LogUtils.put(null, "Photo capture failed: " + exception);
                mBtnTakePhoto.setEnabled(true);
            }
        });
    }

    private void showPreviewImage(File src) {
        try {
            Exif exif = Exif.createFromFile(src);
            if (exif != null) {
                int orientation = exif.getRotation();
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first decode reads only the image dimensions, from which the sample size is
                // worked out against the screen size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(src.getAbsolutePath(), options);

                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                int screen_width = disp.getWidth();
                int screen_height = disp.getHeight();

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = BitmapManagement.calculateInSampleSize(options, screen_width, screen_height);
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                Bitmap bm = BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
                // The sampled bitmap is rotated by the EXIF rotation in degrees; with 90, a 1000
                // by 750 bitmap becomes 750 by 1000, so the preview appears upright.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

                mIvPreview.setImageBitmap(bm);
            }
        } catch (Exception e) {
            // A failure here only leaves the preview empty; the file is kept and the review layer
            // is still shown.
            LogUtils.put(null, "failed to get EXIF: " + e);
        }
    }
}
