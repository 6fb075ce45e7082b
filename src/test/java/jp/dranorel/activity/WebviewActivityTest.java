/*
 * Drives WebviewActivity and WebViewFragment through the callbacks Robolectric exposes on their
 * WebView: the WebViewClient's SSL error hook, the DownloadListener and the WebChromeClient's file
 * chooser. Each test fires one callback by hand. It then plays the system's part where the app
 * hands work out: it writes the downloaded file and sends DownloadManager's completion broadcast,
 * or it runs CameraActivity and feeds its result back to the host. The main looper is idled after
 * each such step because the app's reaction is posted, not run at once.
 */
package jp.dranorel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.dorleria.PDFViewerActivity;
import jp.dranorel.FileUtils;
import jp.dranorel.fragment.WebViewFragment;
import jp.dranorel.sipua.R;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    /**
     * Builds the activity with a URL, optional POST parameters (null means none) and a fixed
     * title. It runs the activity through setup so the WebView and its clients exist before a test
     * reaches them.
     */
    private static WebviewActivity start(String url, String params) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra(WebviewActivity.EXTRA_URL, url).putExtra(WebviewActivity.EXTRA_POST_PARAMS, params)
                .putExtra(WebviewActivity.EXTRA_TITLE, "Guide");
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    /** A certificate error asks the user; OK lets the page load on. */
    @Test
    public void sslErrorAsksAndProceeds() {
        WebviewActivity activity = start("https://www.vendor.example/info", null);
        WebView web = activity.findViewById(R.id.webview);
        // A one-element array lets the anonymous handler below record the call, since an inner
        // class can capture only effectively final locals.
        final boolean[] proceeded = {false};
        // The SslError itself is null; the test checks only the prompt and what OK does.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dlg_msg_ssl_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click takes effect through the main looper, so proceed is seen only after the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proceeded[0]);
    }

    /**
     * A PDF the page links to goes to DownloadManager with the page's cookies; when it is done
     * the file opens in the app's PDF viewer.
     */
    @Test
    public void downloadedPdfOpensInViewer() throws Exception {
        WebviewActivity activity = start("http://127.0.0.1/page", "id=taro&pass=secret");
        WebView web = activity.findViewById(R.id.webview);
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/docs/manual.pdf",
                "ua", "attachment", "application/pdf", 8);

        // the system's DownloadManager: it saves the file and reports it done
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is queued, and that is what lets the id search below end.
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The request's id is not handed to the test, so ids are tried upward from 0 until one has
        // a request.
        long id = 0;
        while (shadowOf(dm).getRequest(id) == null) id++;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("manual.pdf", shadowOf(request).getTitle().toString());
        File saved = new File(shadowOf(request).getDestination().getPath());
        // The shadow DownloadManager writes nothing, so the test creates the destination folder
        // and file that the real service would.
        saved.getParentFile().mkdirs();
        byte[] pdf = "%PDF-1.4".getBytes();
        Files.write(saved.toPath(), pdf);
        // Marking the request successful is what makes the completion lookup find a finished file;
        // the cancelled case below leaves this step out.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The completion broadcast is handled through the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("application/pdf", viewer.getType());
        Uri uri = viewer.getData();
        // The viewer gets a FileProvider content URI, not a path, so the file is read back from
        // the external cache copy named by the URI's last segment.
        assertEquals(FileUtils.FILE_PROVIDER_AUTHORITY, uri.getAuthority());
        File copy = new File(FileUtils.getExternalCacheDir(), uri.getLastPathSegment());
        assertArrayEquals(pdf, Files.readAllBytes(copy.toPath()));
        // After the copy, the download's own file is removed, so only the cache copy remains.
        assertTrue(!saved.exists());
    }

    /** A download the user cancelled (gone from DownloadManager) opens nothing and does not crash. */
    @Test
    public void cancelledDownloadOpensNothing() {
        WebviewActivity activity = start("http://127.0.0.1/page", null);
        WebView web = activity.findViewById(R.id.webview);
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/docs/manual.pdf",
                "ua", "attachment", "application/pdf", 8);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = 0;
        while (shadowOf(dm).getRequest(id) == null) id++;
        // Removing the request mirrors a user cancelling it: the completion broadcast then names
        // an id DownloadManager no longer knows.
        dm.remove(id);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * A page's file input on an upload page (WebViewFragment, camera only, the app's camera)
     * opens CameraActivity; its photo, once confirmed, goes back to the page as a JPEG file.
     */
    @Test
    public void cameraPhotoIsUploadedToPage() throws Exception {
        // The camera permission and a camera feature are granted up front, so the chooser can go
        // straight to the camera without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Bundle args = new Bundle();
        // With both flags false, the chooser opens the app's CameraActivity, as the assertions
        // below check.
        args.putBoolean(WebViewFragment.EXTRA_UPLOAD_FILE_IN_MOBILE, false);
        args.putBoolean(WebViewFragment.EXTRA_USE_STANDARD_CAMERA, false);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, WebViewFragment.newInstance(
                "http://127.0.0.1/upload", "id=taro", WebViewFragment.ClientMode.UPLOAD_FILES, args)).commitNow();
        WebView web = host.findViewById(R.id.wvMainWindow);
        final Uri[][] picked = {null};
        // The callback stores whatever Uri array the fragment finally delivers; it is read after
        // the camera result comes back.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> picked[0] = value, null);

        Intent camera = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        // CameraActivity's setup is posted, so it is run before the shutter button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        cam.findViewById(R.id.btnTakePhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cam.findViewById(R.id.btnOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());

        // Robolectric does not route results between activities, so the camera's result intent is
        // handed to the host by hand.
        shadowOf(host).receiveResult(camera, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
        File photo = new File(picked[0][0].getPath());
        byte[] head = Arrays.copyOf(Files.readAllBytes(photo.toPath()), 2);
        // These are the two bytes every JPEG file begins with.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);
    }
}
