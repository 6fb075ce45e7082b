package jp.dranorel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import jp.dorleria.PDFViewerActivity;
import jp.dranorel.FileUtils;
import jp.dranorel.sipua.R;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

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
        final boolean[] proceeded = {false};
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dlg_msg_ssl_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
        assertEquals(1, shadowOf(dm).getRequestCount());
        long id = 0;
        while (shadowOf(dm).getRequest(id) == null) id++;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("manual.pdf", shadowOf(request).getTitle().toString());
        File saved = new File(shadowOf(request).getDestination().getPath());
        saved.getParentFile().mkdirs();
        byte[] pdf = "%PDF-1.4".getBytes();
        Files.write(saved.toPath(), pdf);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("application/pdf", viewer.getType());
        Uri uri = viewer.getData();
        assertEquals(FileUtils.FILE_PROVIDER_AUTHORITY, uri.getAuthority());
        File copy = new File(FileUtils.getExternalCacheDir(), uri.getLastPathSegment());
        assertArrayEquals(pdf, Files.readAllBytes(copy.toPath()));
        assertTrue(!saved.exists());
    }
}
