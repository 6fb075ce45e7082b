/*
 * Loads images from a content URI or a file path into upright bitmaps, and can save a URI's image
 * as a JPEG in the app's external pictures directory. Both loaders follow the same steps. They
 * read the EXIF orientation into a rotation angle, read the bounds, decode, rotate with a matrix,
 * then resize so the shorter side is 640 pixels. saveImageFile builds on the URI loader. Any
 * exception while loading is logged and becomes a null result instead of being thrown. A separate
 * helper turns .jpg or .png paths into a Drawable.
 */
package jp.raldatec.management;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import jp.dorleria.management.BitmapManagement;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.FileUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;

/**
 * 画像ファイル管理クラス.
 */
public class ImageFileUtils {
    /**
     * 画像fileを保持.
     * @param uri 保持するファイルURI
     * @return 保持したファイルのパス。保持に失敗した場合、null。
     */
    public static String saveImageFile (final Uri uri) {

        // A null URI yields null without opening anything; a URI that cannot be decoded also ends
        // in null through the check below.
        if (uri == null) return null;

        Bitmap newImage = getBitmapImage(uri);

        if (newImage != null) {

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            newImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

            // The target is a temporary jpg file in the external pictures data directory; what
            // gets written there is the rotated and resized bitmap, not the source bytes.
            File file = FileUtils.getTmpFile(FileUtils.getExternalDataDir(Environment.DIRECTORY_PICTURES), "jpg");

            // On success the absolute path is returned; on failure a long toast is shown and the
            // method falls through to return null.
            if (DorleriaUtils.saveBitmapToFile(newImage, file)) {
                return file.getAbsolutePath();
            } else {
                // Failed to get image
                DranoRelApp.showCustomToast("Failed to get image", Toast.LENGTH_LONG);
            }
        }

        return null;
    }

    /**
     * 画像URIからBitmapオブジェクトを取得
     *
     * @param fileUri Uri
     * @return 取得したしたBitmapオブジェクト
     */
    public static Bitmap getBitmapImage (final Uri fileUri) {
        // Passing 0 x 0 skips the subsampling branch, so the image is decoded at full size before
        // rotation and the 640 resize.
        return getBitmapImage(fileUri, 0, 0);
    }

    private static Bitmap getBitmapImage (final Uri fileUri, int width, int height) {
        InputStream imgStream = null;
        Bitmap srcBitmap = null, img = null;
        Context context = DranoRelApp.getInstance();
        try {
            // The URI is opened twice: once here for EXIF and the bounds pass, then again below
            // for the real decode, with the first stream closed in between.
            imgStream = context.getContentResolver().openInputStream(fileUri);
            ExifInterface exif = new ExifInterface(imgStream);
            int rotation = getRotateAngle(exif);
            // 画像回転用Matrix
            Matrix matrix = new Matrix();
            // A rotation of 0 leaves the matrix as identity, so images with normal or unknown
            // orientation are copied without turning.
            matrix.postRotate(rotation);

            /* ファイルの画像サイズを取得 */
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The bounds pass fills only opt's outWidth and outHeight, which calculateInSampleSize
            // receives when a target size is given.
            opt.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(imgStream, null, opt);
            imgStream.close();

            // get image
            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            // Only a positive width and height turn on subsampling; with either at 0, opt2 keeps
            // its defaults.
            if (width > 0 && height > 0) {
                opt2.inSampleSize = BitmapManagement.calculateInSampleSize(opt, width, height);

                opt2.inPurgeable = true;
                opt2.inInputShareable = true;
            }

            // サイズの合った画像を再取得
            imgStream = context.getContentResolver().openInputStream(fileUri);

            // BitmapFactory returns null when it cannot decode; the getWidth call that follows
            // then throws into the catch, so the method returns null.
            srcBitmap = BitmapFactory.decodeStream(imgStream, null, opt2);

            // 回転した画像を作成
            Bitmap rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

            // Example: a 4000 x 3000 photo tagged ROTATE_90 becomes 3000 x 4000 after rotation,
            // then 640 x 853 after scaling (4000 / (3000 / 640) = 853).
            img = _scaleBitmap(rotatedBitmap);
        } catch (Exception e) {
            LogUtils.put("RCPT", "getImage(Uri= " + fileUri + "[" + width + " x " + height + "]) failed: " + e);
        } finally {
            // Closes whichever stream is still open, including the second one after a successful
            // decode; errors while closing are ignored.
            try {
                if (imgStream != null) imgStream.close();
            } catch (Exception e) {
                // NO-OP.
            }
        }

        return img;
    }

    /**
     * 画像ファイルパスからBitmapオブジェクトを取得
     *
     * @param filePath 画像ファイルパス
     * @return 取得したしたBitmapオブジェクト
     */
    public static Bitmap getBitmapImageFromFilePath (final String filePath) {
        return getBitmapImageFromFilePath(filePath, 0, 0);
    }

    /**
     * Same pipeline as the URI version, but EXIF and both decodes read straight from the path, so
     * there is no stream to manage.
     */
    private static Bitmap getBitmapImageFromFilePath (final String filePath, int width, int height) {
        // A null or empty path returns null before any file access.
        if (TextUtils.isEmpty(filePath)) return null;

        Bitmap srcBitmap = null, img;
        try {
            File file = new File(filePath);
            ExifInterface exif = new ExifInterface(file.getPath());
            int rotation = getRotateAngle(exif);
            // 画像回転用Matrix
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            /* ファイルの画像サイズを取得 */
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opt);

            // get image
            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            if (width > 0 && height > 0) {
                opt2.inSampleSize = BitmapManagement.calculateInSampleSize(opt, width, height);

                opt2.inPurgeable = true;
                opt2.inInputShareable = true;
            }

            // サイズの合った画像を再取得
            srcBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt2);

            // decodeFile returns null for a missing or unreadable file; getWidth then throws, and
            // the catch turns that into a null result.
            img = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

            img = _scaleBitmap(img);
        } catch (Exception e) {
            LogUtils.put("CHAT", "getImage(filePath= " + filePath + "[" + width + " x " + height + "]) failed: " + e);
            img = null;
        }

        return img;
    }

    /**
     * Maps the EXIF orientation tag to degrees for Matrix.postRotate. A missing tag defaults to
     * ORIENTATION_NORMAL. Any value outside the switch, such as the flip or transpose
     * orientations, also gives 0, so mirrored images are not flipped back.
     */
    private static int getRotateAngle(ExifInterface exif) {
        int rotateAngle = 0;
        if (exif == null) return rotateAngle;

        // 画像の回転角度を取得
        int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                rotateAngle = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotateAngle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotateAngle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotateAngle = 270;
                break;
        }

        return rotateAngle;
    }

    // 短辺が640になるようにリサイズ
    private static Bitmap _scaleBitmap(Bitmap bitmap) {
        // The shorter side always becomes 640 and the longer side keeps the aspect ratio, so small
        // images are enlarged as well as large ones reduced.
        int SERVER_MAX_WIDTH = 640;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // In this landscape or square branch, calcW holds the short side and calcH the long side,
        // which is why createScaledBitmap gets them as (calcH, calcW). Example: 1920 x 1080 gives
        // 1920 / (1080 / 640) = 1137, so 1137 x 640; 800 x 400 gives 800 * 1.6 = 1280, so 1280 x
        // 640.
        if (width >= height) {
            int calcW = SERVER_MAX_WIDTH;
            int calcH;
            if (height < SERVER_MAX_WIDTH) {
                calcH = (int)(width * ((float)SERVER_MAX_WIDTH / (float)height));
            } else {
                calcH = (int)(width / ((float)height / (float)SERVER_MAX_WIDTH));
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, calcH, calcW, true);
        } else if (width < height) {
            int calcW = SERVER_MAX_WIDTH;
            int calcH;
            // Portrait branch: the width becomes 640 and the height follows, e.g. 480 x 640 gives
            // 640 * (640 / 480) = 853, so the result is 640 x 853.
            if (width < SERVER_MAX_WIDTH) {
                calcH = (int)(height * ((float)SERVER_MAX_WIDTH / (float)width));
            } else {
                calcH = (int)(height / ((float)width / (float)SERVER_MAX_WIDTH));
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, calcW, calcH, true);
        }

        return bitmap;
    }

    /* drawable取得 */
    public static Drawable getDrawableFromFilePath (final String filePath) {

        // Only names ending in .jpg or .png, in any letter case, are accepted; others such as
        // .jpeg return null. filePath must be non-null, since toLowerCase is called on it first.
        if (!filePath.toLowerCase().endsWith(".jpg") && !filePath.toLowerCase().endsWith(".png")) {
            return null;
        }
        Drawable imgDrawable = Drawable.createFromPath(filePath);
        return imgDrawable;
    }
}
