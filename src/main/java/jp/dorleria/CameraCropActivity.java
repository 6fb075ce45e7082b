/*
 * Lets the user pick a gallery image or take a camera photo, shows it in a square crop frame that
 * can be dragged and pinch-zoomed, and returns the framed region as a JPEG file path.
 * getImageIntents launches the picker or camera, asking for camera permission first, and
 * onActivityResult passes the returned URI to getBitmapImage. getBitmapImage decodes, rotates and
 * downsizes the image into mBitmap. The OK button renders the view into a bitmap, saves it and
 * finishes with EXTRA_FILE_PATH. mImageUri, mIsCamera and mTmpFilePath are saved across recreation
 * so a result that arrives after a restart still finds its output file.
 */
package jp.dorleria;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.dorleria.management.BitmapManagement;
import jp.dorleria.utils.DorleriaUtils;
import jp.dorleria.view.CroppedImageView;
import jp.alrinor.Utility;
import jp.dranorel.FileUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.preference.MotSettings;

public class CameraCropActivity extends BaseActivity implements OnTouchListener {
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_TYPE_GALLERY = "gallery";
    public static final String EXTRA_TYPE_CAMERA = "camera";
    public static final String EXTRA_FILE_PATH = "filePath";
    private static final String TAG = "CameraCropActivity";
    /**
     * Permission request codes and activity request codes come back through separate callbacks, so
     * REQUEST_CAMERA_PERMISSION and REQUEST_CODE_GET_IMG_IN_GALLERY can share the value 1 without
     * clashing.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_STORAGE_PERMISSION = 2;
    private static final int REQUEST_CODE_GET_IMG_IN_GALLERY = 1;
    private static final int REQUEST_CODE_TAKE_PHOTO = 3;
    private static boolean return_flag = false;
    private CroppedImageView mImageView;
    /**
     * Current image transform applied in onTouch; savedMatrix holds its value at the start of each
     * gesture so that every move is rebuilt from that snapshot and does not build up on earlier
     * moves.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private float mAspect;
    private Matrix translateMatrix = new Matrix();
    private Bitmap mBitmap;
    /**
     * Side length in pixels of the square crop frame, set by scaleView to 90% of the screen width;
     * getBitmapFromView uses it as the output size.
     */
    public int crop_container_size;
    /**
     * Gesture state for onTouch: NONE, DRAG after one finger goes down, ZOOM after a second finger
     * goes down far enough from the first.
     */
    private int mode = NONE;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float start_x;
    /**
     * Finger spacing when ZOOM began; each move divides the new spacing by it to get the scale.
     */
    private float oldDist = 1f;
    private float start_y;
    /**
     * Path of the temporary file handed to the camera or picker; the Cancel and OK handlers delete
     * it.
     */
    private String mTmpFilePath = null;
    private boolean mIsCamera;
    /**
     * URI given to the other app as EXTRA_OUTPUT; onActivityResult prefers it over the returned
     * intent's data for camera results.
     */
    private Uri mImageUri = null;
    private Button mBtnCancel;
    private Button mBtnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_crop);
        // After recreation (for example, while the camera app was in front) the saved state is
        // restored and no picker is launched, so the pending onActivityResult can still find the
        // output file.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("imageUri");
            mIsCamera = savedInstanceState.getBoolean("isCamera");
            mTmpFilePath = savedInstanceState.getString("tmpFilePath");
        } else {
            getImageIntents();
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", mImageUri);
        outState.putBoolean("isCamera", mIsCamera);
        outState.putString("tmpFilePath", mTmpFilePath);
    }

    /**
     * Wires up the image view and buttons and labels them by mIsCamera, so getImageIntents must
     * run before it on a fresh start. OK stays disabled until onActivityResult has loaded a
     * bitmap.
     */
    private void initViews() {
        mImageView = (CroppedImageView) findViewById(R.id.ivCameraCropPhoto);
        mImageView.setDrawingCacheEnabled(true);
        // Layout has not run yet here, so the footer height read by scaleView may still be 0;
        // onWindowFocusChanged repeats the sizing once real heights are known.
        scaleView();
        return_flag = false;
        mBtnCancel = (Button) findViewById(R.id.btnCameraCancel);
        mBtnCancel.setText(mIsCamera ? R.string.RETAKE : R.string.cmd_cancel);
        mBtnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the current image and its temporary file, disables OK and opens
                // the picker or camera again instead of leaving the screen.
                if (!TextUtils.isEmpty(mTmpFilePath)) {
                    File tmpFile = new File(mTmpFilePath);
                    tmpFile.delete();
                }
                mBitmap = null;
                mImageView.setImageBitmap(null);
                mBtnOk.setEnabled(false);
                getImageIntents();
            }
        });
        mBtnOk = (Button) findViewById(R.id.btnCameraOk);
        mBtnOk.setText(mIsCamera ? R.string.USE_PHOTO : R.string.USE_GALLERY_IMG);
        mBtnOk.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Renders exactly what the crop frame shows, including the current pan and
                    // zoom, into a crop_container_size square bitmap.
                    Bitmap cropped_photo = getBitmapFromView(mImageView);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    cropped_photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    File downloadDir = FileUtils.getExternalCacheDir();
                    File outputFile = FileUtils.getTmpFile(downloadDir, "jpg");
                    // The input temp file is removed only after the cropped result has been
                    // written; on failure both stay and the activity stays open.
                    if (DorleriaUtils.saveBitmapToFile(cropped_photo, outputFile)) {
                        if (!TextUtils.isEmpty(mTmpFilePath)) {
                            File tmpFile = new File(mTmpFilePath);
                            tmpFile.delete();
                        }
                        Intent result = new Intent();
                        result.putExtra(EXTRA_FILE_PATH, outputFile.getPath());
                        setResult(Activity.RESULT_OK, result);
                        finish();
                    } else {
                        DranoRelApp.showCustomToast("Failed to send photo", Toast.LENGTH_LONG);
                    }
                }
            }
        );
        mBtnOk.setEnabled(false);
    }

    /**
     * Picks the source from the EXTRA_TYPE extra. Gallery opens a document picker, and camera
     * first checks the CAMERA permission and then calls startCamera.
     */
    private void getImageIntents() {
        if (getIntent().getStringExtra(EXTRA_TYPE).equals(EXTRA_TYPE_GALLERY)) {
            // chooser gallery image
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // A fresh cache file is exposed through the FileProvider and granted read/write to the
            // receiving app; its path is remembered so it can be deleted later.
            File tmpFile = FileUtils.getTmpFile(FileUtils.getExternalCacheDir(), "jpg");
            Uri tmpFileUri = FileProvider.getUriForFile(this, Utility.FILE_PROVIDER_AUTHORITY, tmpFile);
            String fileDescroptor = "output";
            mTmpFilePath = tmpFile.getPath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, (mImageUri = tmpFileUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri(fileDescroptor, tmpFileUri));
            startActivityForResult(intent, REQUEST_CODE_GET_IMG_IN_GALLERY);
            mIsCamera = false;
        } else {
            // chooser camera capture
            List<String> needPermissions = new ArrayList<>();
            needPermissions.add(Manifest.permission.CAMERA);
            String[] permissions = needPermissions.toArray(new String[0]);
            // required permission
            if (!checkPermissions(permissions, R.string.permission_rationale_get_photo_image, REQUEST_CAMERA_PERMISSION)) {
                mIsCamera = true;
                // give up only if every permission is never-ask-again and no longer at its first request
                boolean isPermissionDenied = true;
                for (String permission : needPermissions) {
                    // Any permission that can still be asked for, or is at its first request,
                    // keeps the activity open; with one permission in the list, this only gives up
                    // when CAMERA is permanently denied after an earlier request.
                    if (!(PermissionUtils.isNeverAskAgain(this, permission) && !MotSettings.isFirstAskPermission(permission))) {
                        isPermissionDenied = false;
                        break;
                    }
                }
                if (isPermissionDenied) {
                    DranoRelApp.showToast(R.string.permission_rationale_get_photo_image, Toast.LENGTH_LONG);
                    finish();
                }
                return;
            }
            try {
                startCamera();
                mIsCamera = true;
            } catch (UnsupportedOperationException e) {
                LogUtils.put("SIP", "startCamera failed: " + e);
                DranoRelApp.showCustomToast("UnsupportedOperationException", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera permission request is handled here; a denial closes the activity without
        // a result.
        if (requestCode != REQUEST_CAMERA_PERMISSION) return;
        if (PermissionUtils.isAllGranted(permissions)) {
            mBtnCancel.setEnabled(true);
            try {
                startCamera();
                mIsCamera = true;
            } catch (UnsupportedOperationException e) {
                Log.e(TAG, "startCamera failed: " + Log.getStackTraceString(e));
                DranoRelApp.showCustomToast("UnsupportedOperationException", Toast.LENGTH_SHORT);
            }
        } else {
            // permission denied
            mBtnCancel.setEnabled(true);
            finish();
        }
    }

    /**
     * Finishes right away on devices without any camera. Otherwise it creates a cache file,
     * exposes it through the FileProvider as EXTRA_OUTPUT so the camera app writes the photo
     * there, and records both its URI and path before launching.
     */
    private void startCamera() {
        Intent cameraIntent = new Intent();
        cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            DranoRelApp.showToast(R.string.no_camera, Toast.LENGTH_LONG);
            finish();
        } else {
            try {
                File tmpFile = FileUtils.getTmpFile(FileUtils.getExternalCacheDir(), "jpg");
                Uri tmpFileUri = FileProvider.getUriForFile(this, Utility.FILE_PROVIDER_AUTHORITY, tmpFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, (mImageUri = tmpFileUri));
                mTmpFilePath = tmpFile.getPath();
                startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PHOTO);
            } catch (Exception e) {
                LogUtils.put("SIP", "startCamera failed: " + e);
                DranoRelApp.showToast(R.string.no_camera, Toast.LENGTH_LONG);
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs scaleView again once the window has focus, when the footer has been measured and the
     * frame heights can be computed correctly.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            scaleView();
        }
    }

    /**
     * Builds a centred square frame from the screen size. Example: a width of 1080 gives a 972 px
     * frame with about 54 px side margins; a height of 1920 with a 200 px footer gives top and
     * bottom spacers of (1920 - 972 - 200) / 2 = 374 px. The image view is placed over the frame
     * with the same size and margins.
     */
    public void scaleView() {
        View topView = (View) findViewById(R.id.topView);
        View bottomView = (View) findViewById(R.id.bottomView);
        LinearLayout llFooter = (LinearLayout) findViewById(R.id.llFooter);
        LinearLayout llCropFrame = (LinearLayout) findViewById(R.id.llCropFrame);
        //# calculate position of cropped image view from screen size
        Display display = getWindowManager().getDefaultDisplay();
        int screen_width = display.getWidth();
        int screen_height = display.getHeight();
        int crop_frame_padding = (int) (screen_width * (1 - 0.9f) / 2);

        crop_container_size = (int) (screen_width * 0.9f);
        LinearLayout.LayoutParams llCropFrameParams = new LinearLayout.LayoutParams(
            crop_container_size,
            crop_container_size
        );
        llCropFrameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        llCropFrameParams.setMargins(crop_frame_padding, 0, crop_frame_padding, 0);
        llCropFrame.setLayoutParams(llCropFrameParams);

        float top_bottom_view_height_f = (screen_height - crop_container_size - llFooter.getHeight()) / (float) 2;
        int top_bottom_view_height = (int) top_bottom_view_height_f;

        LinearLayout.LayoutParams llTopViewParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            top_bottom_view_height
        );
        topView.setLayoutParams(llTopViewParams);
        LinearLayout.LayoutParams llBottomViewParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            top_bottom_view_height
        );
        bottomView.setLayoutParams(llBottomViewParams);

        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
            crop_container_size,
            crop_container_size
        );
        ivParams.setMargins(crop_frame_padding, top_bottom_view_height, crop_frame_padding, 0);
        mImageView.setLayoutParams(ivParams);

        // Re-sets the current bitmap, which may be null, so the image survives relayout and stays
        // within the 4x zoom limit.
        mImageView.setImageBitmap(mBitmap);

        mImageView.setMaxZoom(4f);


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;

        // Masking the action lets ACTION_POINTER_DOWN and ACTION_POINTER_UP for any finger index
        // match the cases below.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;

            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture; the remaining finger will not drag until a new
            // ACTION_DOWN takes a fresh snapshot.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // Spacing of 10 px or less is ignored so that nearly touching fingers do not give
                // a tiny divisor and a huge scale jump.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    //just drag the photo around

                    matrix.set(savedMatrix);
                    // The offset is measured from the touch-down point and applied to the
                    // snapshot, so the image follows the finger exactly.
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);


                    start_x = event.getX() - start.x;
                    start_y = event.getY() - start.y;

                } else if (mode == ZOOM) {

                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Example: fingers 100 px apart at start and 150 px now give a scale of
                        // 1.5, applied around the midpoint recorded at ACTION_POINTER_DOWN.
                        float scale = (newDist / oldDist);
                        mAspect = scale;
                        matrix.postScale(mAspect, mAspect, mid.x, mid.y);

                    }
                }
                break;
        }

        view.setImageMatrix(matrix);
        view.invalidate();
        return true; // indicate event was handled
    }

    /**
     * Fills the square with the view's background, or black if it has none, then draws the view
     * over it; image areas outside the frame are clipped and uncovered areas stay background.
     */
    private Bitmap getBitmapFromView(View view) {
        // Create the bitmap from the view
        Bitmap photo = Bitmap.createBitmap(crop_container_size, crop_container_size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            // has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            // does not have background drawable, then draw black background on
            // the canvas
            canvas.drawColor(Color.BLACK);
        }
        view.draw(canvas);
        return photo;
    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        // Needs at least two pointers; it is only called on ACTION_POINTER_DOWN and in ZOOM mode,
        // which only that event enters.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Scales the image so its shorter side is 640 px and the aspect ratio is kept, enlarging
     * smaller images too; both branches compute long side * 640 / short side. Example: 1280x960
     * becomes 853x640, and 480x800 becomes 640x1066.
     */
    private Bitmap _scaleBitmap(Bitmap bitmap) {
        //# resizing big image to minimize the memory usage
        Bitmap resizedBitmap = null;
        int resizedWidth = 640;
        int resizedHeight = 640;

        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        float aspectRatio = 0;
        if (originalWidth >= originalHeight) {
            if (originalHeight < resizedHeight) {
                aspectRatio = originalWidth * ((float) resizedHeight / originalHeight);
            } else {
                aspectRatio = originalWidth / ((float) originalHeight / resizedHeight);
            }
            resizedWidth = (int) (aspectRatio);
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
        } else if (originalWidth < originalHeight) {
            if (originalWidth < resizedWidth) {
                aspectRatio = originalHeight * ((float) resizedWidth / originalWidth);
            }
            else {
                aspectRatio = originalHeight / ((float) originalWidth / resizedWidth);
            }
            resizedHeight = (int) (aspectRatio);
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
        }
        return resizedBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as the user backing out of the camera or picker, closes this
        // screen with no result set.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_GET_IMG_IN_GALLERY: {
                    mBtnOk.setEnabled(false);
                    // Gallery results carry the chosen image's URI in the returned intent rather
                    // than in the EXTRA_OUTPUT file.
                    if (!getBitmapImage(data.getData())) {
                        LogUtils.put("SIP", "Error loading image from Gallery!");
                        DranoRelApp.showToast("Error loading image from Gallery!", Toast.LENGTH_LONG);
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                    break;
                }
                case REQUEST_CODE_TAKE_PHOTO: {
                    // The camera writes to the EXTRA_OUTPUT file, so mImageUri is preferred; the
                    // returned intent's data is only a fallback.
                    Uri imageUri = (mImageUri != null)   ? mImageUri :
                                   (data != null)        ? data.getData() :
                                   null;
                    if (imageUri != null) {
                        mBtnOk.setEnabled(false);
                        getBitmapImage(imageUri);
                    }
                    if (mBitmap == null) {
                        LogUtils.put("SIP", "Error loading image from Camera.");
                        DranoRelApp.showToast("Error loading image from Camera.", Toast.LENGTH_LONG);
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                    break;
                }
                default:
                    finish();
            }
            // OK is enabled only when a bitmap was actually loaded.
            mBtnOk.setEnabled((mBitmap != null));
        } else {
            finish();
        }
    }

    /**
     * Maps the EXIF orientation to a clockwise rotation in degrees; mirrored or transposed
     * orientations, a missing tag and a null ExifInterface all give 0.
     */
    private static int getRotateAngle(ExifInterface exif) {
        if (exif == null) return 0;
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }

    /**
     * Opens the URI three times, first for EXIF orientation, then for a bounds-only decode, then
     * for the real decode, because each pass consumes its stream. The image is subsampled to about
     * screen size, rotated upright and reduced by _scaleBitmap before it is shown. Any exception
     * is logged and gives false, and the finally block closes whichever stream is open last.
     */
    private boolean getBitmapImage(Uri imageUri) {
        InputStream imageStream = null;
        try {
            imageStream = getContentResolver().openInputStream(imageUri);

            ExifInterface exif = new ExifInterface(imageStream);
            int rotate_amount = getRotateAngle(exif);
            Matrix rotatematrix = new Matrix();
            rotatematrix.postRotate(rotate_amount);

            // Read only the image bounds
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream only fills in the width and height in
            // bmOptions, which calculateInSampleSize then uses.
            bmOptions.inJustDecodeBounds = true;
            imageStream.close();
            imageStream = getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(imageStream, null, bmOptions);

            imageStream.close();

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int screen_width = display.getWidth();
            int screen_height = display.getHeight();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A power-of-two style sample size keeps the decoded bitmap close to screen size,
            // which limits memory before rotation and scaling.
            options.inSampleSize = BitmapManagement.calculateInSampleSize(bmOptions, screen_width, screen_height);

            options.inPurgeable = true;
            options.inInputShareable = true;

            // The stream has already been consumed by the bounds pass, so
            // a fresh stream is opened for the real decode.
            imageStream = getContentResolver().openInputStream(imageUri);

            Bitmap photo = BitmapFactory.decodeStream(imageStream, null, options);
            // Applies the EXIF rotation so the preview and the cropped output are upright,
            // whatever orientation the image was stored in.
            Bitmap rotated_bitmap = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), rotatematrix, true);
            mBitmap = _scaleBitmap(rotated_bitmap);

            mImageView.setImageBitmap(mBitmap);

            return (mBitmap != null);
        } catch (Exception e) {
            LogUtils.put("SIP", "showPreviewImage(Uri= " + imageUri + ") failed: " + e);
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (Exception e) {
                    // ignore close failure
                }
            }
        }
        return false;
    }

    /**
     * Works like getBitmapImage but reads a file path; the path becomes mTmpFilePath, so the
     * Cancel and OK handlers will delete that file. An empty or null path returns false straight
     * away.
     */
    private boolean getBitmapImageFromFilePath(String path) {
        if (TextUtils.isEmpty(path)) return false;
        mTmpFilePath = path;
        try {
            File file = new File(mTmpFilePath);

            // rotate according to the EXIF orientation
            ExifInterface exif = new ExifInterface(file.getPath());
            int rotate_amount = getRotateAngle(exif);
            Matrix rotatematrix = new Matrix();
            rotatematrix.postRotate(rotate_amount);

            // Read only the image bounds
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int screen_width = display.getWidth();
            int screen_height = display.getHeight();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapManagement.calculateInSampleSize(bmOptions, screen_width, screen_height);

            options.inPurgeable = true;
            options.inInputShareable = true;
            Bitmap photo = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            Bitmap rotated_bitmap = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), rotatematrix, true);
            mBitmap = _scaleBitmap(rotated_bitmap);

            mImageView.setImageBitmap(mBitmap);

            return (mBitmap != null);
        } catch (Exception e) {
            LogUtils.put("SIP", "getBitmapImageFromFilePath(File= " + mTmpFilePath + ") failed: " + e);
        }
        return false;
    }

    /**
     * Looks up the file path stored in the MediaStore DATA column for a URI; it returns null when
     * the query gives no cursor, no rows or no such column, and it closes the cursor whenever it
     * gets one.
     */
    private String getImagePath(Uri uri) {
        String currentPath = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex >= 0) currentPath = cursor.getString(columnIndex);
            }
            cursor.close();
        }
        return currentPath;
    }
}
