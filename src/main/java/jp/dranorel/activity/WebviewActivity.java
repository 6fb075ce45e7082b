/*
 * Shows a web page named by the intent extras in a WebView, loading it by GET or by POSTing the
 * params string, under a header whose left button closes the screen. When the page starts a
 * download, the system DownloadManager fetches it with the page's cookies, and the enqueued id and
 * MIME type are kept in fields. The broadcast receiver registered in onCreate reads those fields.
 * When the matching download succeeds, PDFs are copied to a cache file and opened in
 * PDFViewerActivity, while other files are offered to any viewer app through a content URI, after
 * which the activity goes back. Fullscreen video is shown by adding the custom view over the
 * WebView and locking the orientation.
 */
package jp.dranorel.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;

import jp.dorleria.PDFViewerActivity;
import jp.dorleria.utils.Const;
import jp.alrinor.Utility;
import jp.dranorel.FileUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.R;
import jp.dranorel.dialog.SslAlertDialog;
import jp.dranorel.sipua.ui.TitleHeaderView;

public class WebviewActivity extends BaseActivity {
    /**
     * Keys read in onCreate: an empty URL loads nothing, and a non-empty params string turns the
     * load into a POST whose body is that string's bytes.
     */
    public static final String EXTRA_POST_PARAMS = "params";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";

    private static final String PDF_VIEWER_URL = "https://drive.google.com/viewerng/viewer?embedded=true&url=";
    private static final int REQUEST_DOWNLOAD_FILE = 1;

    private View containerView;
    private View videoCustomView;

    private WebView mWebView;
    private FrameLayout customViewContainer;
    private TitleHeaderView titleHeader;

    /**
     * Gates the orientation locks in the chrome client; nothing in this class assigns it after
     * initialization, so it stays true.
     */
    private boolean mAutoChangeScreenOrientation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        
        Bundle extras = getIntent().getExtras();
        // Finishing here skips all WebView setup and the receiver registration at the end of
        // onCreate.
        if (extras == null) {
            finish();
            return;
        }

        String url = extras.getString(EXTRA_URL);
        String params = extras.getString(EXTRA_POST_PARAMS);
        String title = extras.getString(EXTRA_TITLE);

        mWebView = findViewById(R.id.webview);
        customViewContainer = findViewById(R.id.customView_frame);

        // Must follow the findViewById above, since initViews configures mWebView.
        initViews();

        titleHeader = (TitleHeaderView)findViewById(R.id.header);
        if (titleHeader != null) {
            if (! TextUtils.isEmpty(title)) {
                titleHeader.setTitle(title);
            }

            titleHeader.setLeftMenuClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // ファイル名をURLから取得
                String[] parts = url.split("/");
                String filename = parts[parts.length - 1];

                // With "report.pdf" the last dot is at 6, giving ext "pdf"; a name without a dot
                // gives "".
                int index = filename.lastIndexOf(".");
                String ext = index<0 || index>=filename.length()? "": filename.substring(index+1);
                // Only this file's name is used below; the download itself is written under the
                // app's external Downloads directory with that name, not into the inner cache
                // directory.
                File file = FileUtils.getTmpFile(FileUtils.getInnerCacheDir(), ext);

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                        .setTitle(filename)
                        .setMimeType(mimeType)
                        .setDescription("Downloading file...")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, file.getName())
                        .setRequiresCharging(false).setVisibleInDownloadsUi(true);

                request.allowScanningByMediaScanner();
                // Copies the WebView's cookies for this URL onto the request, so DownloadManager
                // fetches with the same session the page used.
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(url);
                request.addRequestHeader("Cookie", cookie);

                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // Only the latest id is remembered; a second download started before the first
                // completes replaces it, and the receiver then ignores the first one's completion.
                DOWNLOAD_FILE_ID = manager.enqueue(request);
                DOWNLOAD_FILE_MIMETYPE = mimeType;
            }
        });

        WebSettings settings = mWebView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);
        // support accelerated for webview
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Set UserAgent for requesting
        StringBuilder sb = new StringBuilder(settings.getUserAgentString());
        // The app's token is appended after a space, e.g. "Mozilla/5.0 ... Mobile" becomes
        // "Mozilla/5.0 ... Mobile " plus Const.USER_AGENT; an empty default gets the constant
        // alone.
        if(sb.length() > 0) {
            sb.append( " ");
        }
        settings.setUserAgentString(sb.append(Const.USER_AGENT).toString());

        // With both off, window.open and target links do not create new windows.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportZoom(true);
        // The page is laid out at its own viewport width and initially zoomed out to fit the
        // screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Lets page media start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        if (! TextUtils.isEmpty(url)) {
            if (! TextUtils.isEmpty(params)) {
                // getBytes() encodes with the platform default charset, and the string is sent
                // unchanged, so the caller must supply an already form-encoded body.
                mWebView.postUrl(url, params.getBytes());
            } else {
                mWebView.loadUrl(url);
            }
        }

        // Registered last, so it happens only when extras were present; exported so the system
        // download service's completion broadcast is delivered.
        registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED);
    }

    /**
     * Installs the SSL-error client and the chrome client that handles fullscreen video.
     */
    private void initViews() {
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setWebViewClient(new WebViewClientLink());
        mWebView.setWebChromeClient(new CustomWebChromeClient());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs every time the activity leaves the screen: the cache including disk files is
        // dropped and history cleared, so after returning, Back no longer steps through earlier
        // pages.
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.clearHistory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // Loading stops and the clients are detached before destroy so no callbacks reach the
            // dying activity; nulling the field makes the null checks in onStop and onBackPressed
            // skip it.
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.destroy();
            mWebView = null;
        }

        // The receiver is not registered when onCreate finished without extras
        try {
            unregisterReceiver(onDownloadComplete);
        } catch (IllegalArgumentException e) {
            LogUtils.put(null, "Download receiver was not registered: " + e);
        }
    }

    /**
     * Handles page-requested fullscreen (video) by placing the supplied view over the page.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        /**
         * 全画面（ビデオ）表示の開始時に呼ばれる
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            if (mAutoChangeScreenOrientation) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); // 横向き固定
            }
            // The fullscreen view becomes a match-parent child of the WebView itself, covering the
            // page.
            mWebView.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * 全画面（ビデオ）表示の終了時に呼ばれる
         */
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (mAutoChangeScreenOrientation) {
                // Afterwards the screen stays locked to portrait rather than returning to the
                // orientation it had before.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); // 縦向き固定
            }
            // Removes the fullscreen view added in onShowCustomView.
            mWebView.removeAllViews();
        }
    }

    /**
     * The page load stays paused until the handler passed to SslAlertDialog receives proceed or
     * cancel.
     */
    private class WebViewClientLink extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            SslAlertDialog SslAlertDialog = new SslAlertDialog(handler, WebviewActivity.this);
            SslAlertDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first and leaves the activity only from the first page.
        if(mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Whatever the grant results, this request code moves back one page or, with no
            // history, leaves the activity.
            case REQUEST_DOWNLOAD_FILE:
                if(mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    super.onBackPressed();
                }
                break;
        }
    }

    /**
     * Written by the download listener and read by the receiver; they describe only the most
     * recently enqueued download.
     */
    private long DOWNLOAD_FILE_ID = 0;
    private String DOWNLOAD_FILE_MIMETYPE = null;
    private final BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses -1 when the broadcast carries no id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The receiver sees every completion broadcast, so only the download this activity
            // last enqueued is handled.
            if(DOWNLOAD_FILE_ID == downloadId) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(DOWNLOAD_FILE_ID);

                String downloadUri = null;
                File downloadFile = null;
                String downloadFileName = null;
                Uri downloadFileUri = null;
                Cursor cursor = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).query(query);
                if (cursor != null) {
                    // An empty cursor, such as for a download that has since been removed, yields
                    // -1 and is treated as not successful.
                    int downloadStatus = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : -1;
                    if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        // Retrieve the saved file's URI.
                        downloadUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                        if (downloadUri != null) {
                            // COLUMN_LOCAL_URI holds a file URI; its path is wrapped in a
                            // FileProvider content URI so another app can read it with the grant
                            // flag.
                            downloadFile = new File(Uri.parse(downloadUri).getPath());
                            downloadFileName = downloadFile.getName();

                            // get a content URI for the downloaded file
                            downloadFileUri = FileProvider.getUriForFile(getApplicationContext(), Utility.FILE_PROVIDER_AUTHORITY, downloadFile);
                        }
                    }
                    cursor.close();
                }

                // Display the downloaded file
                LogUtils.put(null, "Downloading file is done.[" + downloadFileName + "](" + DOWNLOAD_FILE_MIMETYPE + ")");
                // A failed or missing download returns here without going back, leaving the page
                // shown.
                if(TextUtils.isEmpty(downloadUri)) return;

                // 一旦、PDF ファイルはアプリでオープンする
                if(DOWNLOAD_FILE_MIMETYPE != null && DOWNLOAD_FILE_MIMETYPE.contains("pdf")) {
                    try {
                        // The viewer reads a copy in the external cache, and the original is
                        // deleted only after the viewer has been started; any exception falls back
                        // to the generic viewer with the original file's URI.
                        File pdfCacheFile = FileUtils.getTmpFile(FileUtils.getExternalCacheDir(), "pdf");
                        FileUtils.copyFile(downloadFile, pdfCacheFile);

                        downloadUri = FileProvider.getUriForFile(getBaseContext(), Utility.FILE_PROVIDER_AUTHORITY, pdfCacheFile).toString();
                        LogUtils.put(null, "Show Downloaded file: uri=" + downloadUri);

                        Intent intentPdfView = new Intent(getBaseContext(), PDFViewerActivity.class);
                        // The display mode travels as the enum's ordinal int.
                        intentPdfView.putExtra("dispMode", PDFViewerActivity.DispMode.PDF_VIEWER.ordinal());
                        intentPdfView.setDataAndType(Uri.parse(downloadUri), DOWNLOAD_FILE_MIMETYPE);
                        startActivity(intentPdfView);
                        downloadFile.delete();

                    } catch (Exception e) {
                        LogUtils.put(null, "PDF file[" + downloadUri + "] open error: " + e);
                        intentFileView(downloadFileUri);
                    }

                } else {

                    LogUtils.put(null, "Non-PDF file: uri=" + downloadUri);
                    intentFileView(downloadFileUri);

                }

                // Force the going-back
                overridePendingTransition(0, 0);
                // Without a transition animation, moves back one page or closes the activity once
                // the viewer has been launched.
                onBackPressed();
            }
        }

        private void intentFileView(Uri fileUri) {
            Intent intentFileView = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the chosen app open the content URI, and NEW_TASK is set because
            // the call comes from a broadcast receiver callback.
            intentFileView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            intentFileView.setDataAndType(fileUri, DOWNLOAD_FILE_MIMETYPE);
            startActivity(intentFileView);
        }
    };
}
