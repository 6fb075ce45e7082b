/*
 * Hosts a main WebView and a secondary "new window" WebView in one fragment, loading a raw HTML
 * resource, a plain URL or a URL with a POST body taken from the fragment arguments. The
 * ClientMode stored in those arguments decides which chrome client the main view gets: progress
 * only, fullscreen video through a separate frame, or file upload through camera and content
 * pickers. Back presses walk the secondary view's history, then the main view's, then a host
 * listener, and only then go to the activity. WebView state is saved into bundles in onPause and
 * restored in onCreateView, while onDestroyView destroys and nulls both views, so code that
 * touches the views must run between those callbacks.
 */
package jp.dranorel.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.alrinor.Utility;
import jp.alrinor.ui.BaseFragment;
import jp.dranorel.FileUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.CameraActivity;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.dialog.SslAlertDialog;

import org.json.JSONException;

public class WebViewFragment extends BaseFragment{

    //=========================================================================
    // Constants
    //=========================================================================
    public class MimeType {
        /**
         * Used as the default upload type and as the picker type whenever several types are
         * requested at once.
         */
        public static final String ANY = "*/*";
        public static final String IMAGE = "image/*";
        public static final String MOVIE = "video/*";
    }
    /**
     * Keys read by SendPhotoImgWebChromeClient from the argument Bundle; callers supply them
     * through the four-argument newInstance.
     */
    public static final String EXTRA_USE_STANDARD_CAMERA = "useStandardCamera";
    public static final String EXTRA_CAMERA_FACE_ID = "cameraFaceId";
    public static final String EXTRA_UPLOAD_FILE_WITH_CAMERA = "uploadFileWithCamera";
    public static final String EXTRA_UPLOAD_FILE_IN_MOBILE = "uploadFileInMobile";
    public static final String EXTRA_UPLOAD_FILE_TYPE = "uploadFileType";
    /**
     * Stored in the arguments by name() and read back with valueOf, so the constant names are the
     * stored values.
     */
    public enum ClientMode{
        DEFAULT,
        VIDEO_FULLSUCREEN,
        UPLOAD_FILES
    }

    //ﾊﾟﾗﾒｰﾀ
    private static final String EXTRA_URL = "url";
    /**
     * No newInstance overload writes this key, so it reaches onCreateView only when the caller
     * puts it into the args Bundle.
     */
    private static final String EXTRA_RAWID = "rawId";
    private static final String EXTRA_CLIENT_MODE = "clientMode";
    //ﾎﾟｽﾄﾃﾞｰﾀ
    private static final String EXTRA_POST_PARAMS = "params";
    //ﾘｸｴｽﾄID
    private static final int REQUEST_DOWNLOAD_FILE = 1;
    /**
     * Passed to PermissionUtils for the camera permission; onRequestPermissionsResult has no case
     * for it.
     */
    private static final int REQUEST_USE_CAMERA = 2;

    //=========================================================================
    // Members
    //=========================================================================
    private AlertDialog mDialog = null;
    private WebView mWvMainWindow;
    /**
     * Secondary view shown over the main one for pages the main view opens as new windows.
     */
    private WebView mWvNewWindow;
    private View mRlMainWindow;
    private View mRlNewWindow;
    /**
     * Container that receives the fullscreen video view; hidden except while a custom view is
     * shown.
     */
    private FrameLayout mFlFullScreenFrame;
    private ProgressBar mPbMainWindow;
    private ProgressBar mPbNewWindow;

    /**
     * Kept as a field so the main view's chrome client is reachable through the base type,
     * including the setSelectCameraFlg hook.
     */
    private MotWebChromeClient mMainWebChromeClient;
    private OnBackPressedCallback mBackPressCallback = null;

    /**
     * Filled in onPause and used in onCreateView; these bundles outlive the views, so history
     * survives view recreation within one fragment instance.
     */
    private Bundle mMainWindowState;
    private Bundle mNewWindowState;
    /**
     * Set in onCreate only when the host activity implements the interface; otherwise back at the
     * top page goes to the activity.
     */
    private WebViewFragmentListener mWebViewFragmentListener = null;

    public interface WebViewFragmentListener {
        void backFromWebViewTopPage();
    }

    public static WebViewFragment newInstance(String url) {
        return newInstance(url, ClientMode.DEFAULT);
    }

    public static WebViewFragment newInstance(String url, ClientMode clientMode) {
        return newInstance(url, null, clientMode);
    }

    public static WebViewFragment newInstance(String url, String postParams, ClientMode clientMode) {
        return newInstance(url, postParams, clientMode, null);
    }

    /**
     * The given Bundle is modified in place and becomes the arguments, so extra upload options
     * placed in it beforehand sit next to URL, POST body and mode. A null postParams means a GET
     * load.
     */
    public static WebViewFragment newInstance(String url, String postParams, ClientMode clientMode,
                                              Bundle args) {
        WebViewFragment fragment = new WebViewFragment();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(EXTRA_URL, url);
        args.putString(EXTRA_POST_PARAMS, postParams);
        args.putString(EXTRA_CLIENT_MODE, clientMode.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back order: secondary window history, closing the secondary window, main history, the
        // host listener, then the activity.
        mBackPressCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mRlNewWindow != null && mRlNewWindow.getVisibility() == View.VISIBLE) {
                    if (mWvNewWindow.canGoBack()) {
                        mWvNewWindow.goBack();
                    } else {
                        mRlNewWindow.setVisibility(View.GONE);
                    }
                } else if (mWvMainWindow != null && mWvMainWindow.canGoBack()) {
                    mWvMainWindow.goBack();
                } else if (mWebViewFragmentListener != null) {
                    mWebViewFragmentListener.backFromWebViewTopPage();
                } else {
                    // 次に来たOnBackPressedCallbackへ委譲
                    mBackPressCallback.setEnabled(false);
                    getActivity().onBackPressed();
                }
            }
        };
        // Tied to this fragment's lifecycle, so it only receives presses while the fragment is
        // started; onDestroy also removes it.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, mBackPressCallback);

        if (getActivity() instanceof WebViewFragmentListener) {
            mWebViewFragmentListener = (WebViewFragmentListener) getActivity();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        mRlMainWindow = rootView.findViewById(R.id.rlMainWindow);
        mRlNewWindow = rootView.findViewById(R.id.rlNewWindow);
        mFlFullScreenFrame = (FrameLayout) rootView.findViewById(R.id.fullScreenFrame);
        mWvMainWindow = (WebView) rootView.findViewById(R.id.wvMainWindow);
        mWvNewWindow = (WebView) rootView.findViewById(R.id.wvNewWindow);
        mPbMainWindow = (ProgressBar) rootView.findViewById(R.id.pbMainWindow);
        mPbNewWindow = (ProgressBar) rootView.findViewById(R.id.pbNewWindow);

        String url = null;
        String postParams = null;
        // Zero means no raw resource; getInt also returns 0 when the key is missing.
        int rawId = 0;
        ClientMode clientMode = ClientMode.DEFAULT;
        final Bundle bundle = getArguments();
        if(bundle != null){
            url = bundle.getString(EXTRA_URL);
            postParams = bundle.getString(EXTRA_POST_PARAMS);
            rawId = bundle.getInt(EXTRA_RAWID);
            // valueOf throws for a null or unknown name; the exception is swallowed and DEFAULT
            // stays in effect.
            try {
                clientMode = ClientMode.valueOf(bundle.getString(EXTRA_CLIENT_MODE));
            } catch (Exception e) {
            }
        }

        // Must run before any load so clients and settings are in place for the first request.
        initViews(clientMode);

        // Only set after an earlier onPause, e.g. when the view is rebuilt from the back stack.
        if(mMainWindowState != null){
            mWvMainWindow.restoreState(mMainWindowState);
        }
        if(mNewWindowState != null){
            mWvNewWindow.restoreState(mNewWindowState);
        }
        // A restored URL skips the initial load, so returning to the fragment does not reload.
        // Otherwise the raw resource wins, then POST when a body exists, then GET; e.g. url set
        // with postParams "a=1" posts the bytes of "a=1".
        if (TextUtils.isEmpty(mWvMainWindow.getUrl())) {
            if (rawId > 0) {
                loadRawFile(rawId);
            } else if (!TextUtils.isEmpty(url)) {
                if (!TextUtils.isEmpty(postParams)) {
                    mWvMainWindow.postUrl(url, postParams.getBytes());
                } else {
                    mWvMainWindow.loadUrl(url);
                }
            }
        }
        return rootView;
    }

    /**
     * Both views get the link-handling client, but JavaScript, multiple windows and the
     * mode-specific settings are applied to the main view only.
     */
    private void initViews(ClientMode clientMode) {
        mWvMainWindow.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWvNewWindow.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWvMainWindow.setWebViewClient(new WebViewClientLink(mWvMainWindow));
        mWvNewWindow.setWebViewClient(new WebViewClientLink(mWvNewWindow));

        if (PackageUtils.isPackageType(PackageUtils.PackageType.MY_SEMINAR)) {
            // For the MY_SEMINAR package type, a long press on an image link opens the share/save
            // dialog.
            mWvMainWindow.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The hit-test extra holds the URL of the element under the press, or null
                    // when there is none.
                    String url = ((WebView) v).getHitTestResult().getExtra();
                    if (!TextUtils.isEmpty(url) && (url.endsWith("jpg")
                            || url.endsWith("jpeg") || url.endsWith("png")
                            || url.endsWith("gif"))) {
                        String fileExtension = null;
                        int extensionStart = url.lastIndexOf(".");
                        if (extensionStart > 0) {
                            fileExtension = url.substring(extensionStart + 1).toLowerCase();
                            if (fileExtension.equals("jpg")) fileExtension = "jpeg";
                        }
                        String type = "image/";
                        type += TextUtils.isEmpty(fileExtension) ? "*" : fileExtension;
                        showImageSelectedDialog(url, type);
                    }
                    // Returning false leaves the long press unconsumed, so the WebView's own
                    // handling still runs.
                    return false;
                }
            });
        }
        WebSettings webSettings = mWvMainWindow.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Needed so window.open and target=_blank links reach onCreateWindow in
        // MotWebChromeClient.
        webSettings.setSupportMultipleWindows(true);
        // Cached content is used even when stale; onStop clears the cache of both views.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        switch (clientMode) {
            case VIDEO_FULLSUCREEN:
                // Lets media start without a tap in fullscreen video mode.
                webSettings.setMediaPlaybackRequiresUserGesture(false);
                mMainWebChromeClient = new FullscreenVideoWebChromeClient(mPbMainWindow);
                break;
            case UPLOAD_FILES:
                // Upload mode needs file and content access so picked content URIs can be read by
                // the page.
                webSettings.setAllowFileAccess(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setAllowContentAccess(true);
                // The arguments carry the upload options read in the client constructor.
                mMainWebChromeClient = new SendPhotoImgWebChromeClient(getArguments(), mPbMainWindow);
                break;
            default:
                mMainWebChromeClient = new MotWebChromeClient(mPbMainWindow);
                break;
        }
        mWvMainWindow.setWebChromeClient(mMainWebChromeClient);
        // The secondary view always gets the plain client, so fullscreen video and file choosing
        // work only in the main view.
        mWvNewWindow.setWebChromeClient(new MotWebChromeClient(mPbNewWindow));
        webSettings = mWvNewWindow.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        mWvMainWindow.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // On Q and lower the write-storage permission is checked first; when
                // checkPermissions returns false the download is dropped, and the
                // REQUEST_DOWNLOAD_FILE result handler navigates back rather than restarting it.
                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q) {
                    String[] permissions = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    };
                    if(!checkPermissions(permissions, R.string.permission_rationale_storage_download_webview_files, REQUEST_DOWNLOAD_FILE)) return;
                }
                int index = url.lastIndexOf("/");
                String filename = index >= 0 ? url.substring(index + 1) : url;
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // DownloadManager writes into the public Downloads directory and shows a
                // notification when done.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }
        });
    }

    /*==================================================================================================================================*
     * ﾛｰｶﾙﾌｧｲﾙ表示処理
     *==================================================================================================================================*/
    public void loadRawFile(int rawId) {
        // Reads the resource line by line, appending "\n" after each, then loads the text as HTML
        // with no base URL; read errors only print a stack trace and load nothing.
        InputStream is = null;
        BufferedReader reader = null;
        try {
            is = getActivity().getResources().openRawResource(rawId);
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder content = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            mWvMainWindow.loadDataWithBaseURL(null, content.toString(), "text/html", "UTF-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the reader and then the raw stream, ignoring close errors so the finally
            // block cannot throw.
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /*==================================================================================================================================*
     * Lifecycle
     *==================================================================================================================================*/
    @Override
    public void onPause() {
        // Fresh bundles each pause, so state from an earlier pause is never merged with the
        // current one.
        super.onPause();
        mMainWindowState = new Bundle();
        mNewWindowState = new Bundle();
        // Runs before onStop clears history, so the saved bundles still hold the back stack that
        // is restored later.
        mWvMainWindow.saveState(mMainWindowState);
        mWvNewWindow.saveState(mNewWindowState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Null checks cover the time after onDestroyView has destroyed the views.
        if (mWvMainWindow != null) {
            mWvMainWindow.clearCache(true);
            mWvMainWindow.clearHistory();
        }
        if (mWvNewWindow != null) {
            mWvNewWindow.clearCache(true);
            mWvNewWindow.clearHistory();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clients are detached before destroy so no late callbacks reach this fragment; nulling
        // the fields is what the null checks in onStop and the back callback rely on.
        if(mWvMainWindow != null) {
            mWvMainWindow.stopLoading();
            mWvMainWindow.setWebViewClient(null);
            mWvMainWindow.setWebChromeClient(null);
            mWvMainWindow.destroy();
            mWvMainWindow = null;
        }
        if(mWvNewWindow != null) {
            mWvNewWindow.stopLoading();
            mWvNewWindow.setWebViewClient(null);
            mWvNewWindow.setWebChromeClient(null);
            mWvNewWindow.destroy();
            mWvNewWindow = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBackPressCallback != null) {
            // Detaches the callback from the activity's dispatcher when the fragment is finally
            // destroyed.
            mBackPressCallback.remove();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment must not take back presses; showing it again also re-enables a
        // callback that delegated to the activity earlier.
        mBackPressCallback.setEnabled(!hidden);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Runs whether the permission was granted or not: the main view goes back one page, or
            // the activity gets a back press.
            case REQUEST_DOWNLOAD_FILE:
                if (mWvMainWindow.canGoBack()) {
                    mWvMainWindow.goBack();
                } else {
                    getActivity().onBackPressed();
                }
                break;
        }
    }

    /**
     * 画像が選択された時の動作ﾀﾞｲｱﾛｸﾞ
     *
     * @param imageUrl 画像のURL
     * @param mimeType 画像MimeType
     */
    private void showImageSelectedDialog(final String imageUrl, final String mimeType) {
        // Item 0 downloads to the external cache and shares the file; any other item downloads
        // into the download directory, and item 1 reports the save result.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setItems(R.array.webview_selectImage_options,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    final File dir;
                    if (which == 0) {
                        dir = FileUtils.getExternalCacheDir();
                    } else {
                        dir = FileUtils.getExternalDownloadDir("");
                    }
                    final File outputFile = FileUtils.getTmpFile(dir, mimeType.substring(6));
                    fileDownloadAsync(which, imageUrl, outputFile, mimeType, new ResultListener<File>() {
                        @Override
                        public void onResultsSucceded(File file) {
                            // resId stays 0 when no toast is wanted, as after a share, where the
                            // chooser itself is the feedback.
                            int resId = 0;
                            if (file != null && file.exists()) {
                                if (which == 0) {
                                    // The share goes out as a FileProvider content URI, with read
                                    // permission granted to the receiver and the same URI set as
                                    // ClipData so the grant covers it.
                                    final Uri shareUri = FileProvider.getUriForFile(getActivity(), Utility.FILE_PROVIDER_AUTHORITY, file);
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType(mimeType);
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                    sendIntent.addFlags(0x00400000 + Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    sendIntent.setClipData(ClipData.newUri(DranoRelApp.getInstance().getContentResolver(), null, shareUri));
                                    startActivity(Intent.createChooser(sendIntent, file.getName()));
                                } else if (which == 1) {
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.TITLE, file.getName());
                                    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                                    values.put(MediaStore.Images.Media.SIZE, file.length());
                                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                                    // Inserts a MediaStore image row with title, type, size and
                                    // capture time taken from the downloaded file.
                                    getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    resId = R.string.webview_selectImage_save_success;
                                }
                            } else {
                                if (which == 0) {
                                    resId = R.string.webview_selectImage_share_failed;
                                    // A failed share deletes the leftover file; a failed save
                                    // leaves it in place.
                                    if (file != null) {
                                        file.delete();
                                    }
                                } else if (which == 1) {
                                    resId = R.string.webview_selectImage_save_failed;
                                }
                            }
                            if (resId > 0) {
                                DranoRelApp.showToast(resId, Toast.LENGTH_SHORT);
                            }
                        }
                        @Override
                        public void onResultsFail(Exception e) {
                            // Download errors are only logged; the user sees no toast for them.
                            LogUtils.put(null, "downloading file[" + imageUrl + "] error: " + e);
                        }
                    }, getActivity(), true);
                }
            }).setNegativeButton(R.string.cmd_close, null);
        // Replaces any dialog still showing, so at most one stays on screen.
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
        mDialog = builder.show();
    }

    /**
     * Streams the URL into outputFile on a MotAsyncTask and hands the file to the listener; the
     * listener's callbacks receive the task's result.
     */
    private void fileDownloadAsync(int which, String url, File outputFile, String mimeType, ResultListener<File> listener, Context context, boolean showProgressBar) {
        new MotAsyncTask<File>(new Command<File>() {
            @Override
            public File execute() throws JSONException, IOException {
                InputStream inputStream = new URL(url).openConnection().getInputStream();
                FileOutputStream outputStream = new FileOutputStream(outputFile);
                // FileUtils.copyFile receives both streams; exceptions from execute are declared
                // so the task can report them.
                FileUtils.copyFile(inputStream, outputStream);
                return outputFile;
            }
        }, listener, context, showProgressBar).execute();
    }

    /**
     * Handles SSL errors with a dialog and captures custom-scheme links before the WebView would
     * load them.
     */
    private class WebViewClientLink extends WebViewClient {
        private WebView mWebView;

        public WebViewClientLink(WebView webViewList) {
            this.mWebView = webViewList;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The pending load waits on the handler, which goes to SslAlertDialog; nothing is
            // decided here.
            new SslAlertDialog(handler, getActivity()).show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            String scheme = null;
            String urlScheme = null;
            String host = null;
            // Only MY_SEMINAR gets a custom scheme; for other package types scheme stays null and
            // every URL takes the default path.
            switch (PackageUtils.getPackageType()) {
                case MY_SEMINAR:
                    scheme = "smnr";
                    break;
            }
            final Uri uri = request.getUrl();
            if (uri != null) {
                host = uri.getHost();
            }
            if (uri != null) {
                urlScheme = uri.getScheme();
            }
            if (!TextUtils.isEmpty(scheme) && scheme.equals(urlScheme) && !TextUtils.isEmpty(host)) {
                switch (PackageUtils.getPackageType()) {
                    case MY_SEMINAR:
                        AppFunctionMenu.AppFunctionMenuListener appFunctionMenuListener = null;
                        // Menu switching needs the host activity to implement the menu listener;
                        // otherwise the link is swallowed with no effect.
                        if (getActivity() instanceof AppFunctionMenu.AppFunctionMenuListener) {
                            appFunctionMenuListener = (AppFunctionMenu.AppFunctionMenuListener) getActivity();
                        }
                        if (appFunctionMenuListener != null) {
                            switch (host) {
                                case "showSeminar":
                                    appFunctionMenuListener.onMenuSelected(AppFunctionMenu.MiriNor.SEMINAR);
                                    break;
                                case "showNotice":
                                    appFunctionMenuListener.onMenuSelected(AppFunctionMenu.MiriNor.NOTICE);
                                    break;
                            }
                        }
                        break;
                }
                // Returning true stops the WebView from loading any matching URL, even an unknown
                // host.
                return true;
            }
            // Other URLs fall through to the default, which lets the WebView load them itself.
            return super.shouldOverrideUrlLoading(webView, request);
        }
    }

    /**
     * Moves the page's fullscreen video view into mFlFullScreenFrame, hides both windows
     * meanwhile, and restores the main window when fullscreen ends.
     */
    private class FullscreenVideoWebChromeClient extends MotWebChromeClient {
        private View videoView = null;
        private CustomViewCallback mCallback = null;

        public FullscreenVideoWebChromeClient(ProgressBar progressBar) {
            super(progressBar);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while a video is shown is refused at once through its own callback.
            if (videoView != null) {
                callback.onCustomViewHidden();
                return;
            }
            ((FrameLayout)view).getChildAt(0).setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        if (mCallback != null) {
                            mCallback.onCustomViewHidden();
                        }
                        return true;
                    }
                    return false;
                }
            });
            videoView = view;
            mFlFullScreenFrame.addView(videoView);
            mFlFullScreenFrame.setVisibility(View.VISIBLE);
            mFlFullScreenFrame.bringToFront();
            if(mRlMainWindow != null){
                mRlMainWindow.setVisibility(View.GONE);
            }
            if(mRlNewWindow != null){
                mRlNewWindow.setVisibility(View.GONE);
            }
            // Stored last; the key listener checks for null because it can fire before this
            // assignment.
            mCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            mFlFullScreenFrame.removeView(videoView);
            mFlFullScreenFrame.setVisibility(View.GONE);
            // Only the main window is shown again; the secondary window stays hidden after
            // fullscreen ends.
            if(mRlMainWindow != null){
                mRlMainWindow.setVisibility(View.VISIBLE);
            }
            videoView = null;
            mCallback = null;
        }
    }

    /**
     * Answers the page's file input: builds camera and content-picker intents from the upload
     * options, launches them, and returns the picked URIs to the WebView.
     */
    private class SendPhotoImgWebChromeClient extends MotWebChromeClient {
        /**
         * Registered while the client is built in initViews, which runs from onCreateView.
         */
        private ActivityResultLauncher<Intent> selectUploadImageResult;

        /**
         * Pending WebView callback; it must receive exactly one value, so it is nulled after each
         * reply and cancelled with null when a new chooser replaces it.
         */
        private ValueCallback<Uri[]> mFilePathCallback;
        /**
         * Content URI string of the camera output file, used when the camera returns no data
         * Intent.
         */
        private String mCameraPhotoPath;
        private boolean mSelectCamera;
        private boolean mSelectInMobile;
        private boolean mUseStandardCamera;
        private int mCameraFacingId;
        private String mMimeType;
        private String mPageUrl;

        public SendPhotoImgWebChromeClient(Bundle bundle, ProgressBar progressBar) {
            super(progressBar);
            mSelectCamera = true;
            mSelectInMobile = true;
            mUseStandardCamera = true;
            // Defaults apply when no Bundle is given; each option is then overridden only when its
            // key is present.
            mCameraFacingId = 1;
            mMimeType = MimeType.ANY;
            if (bundle != null) {
                mSelectCamera = bundle.getBoolean(EXTRA_UPLOAD_FILE_WITH_CAMERA, mSelectCamera);
                mSelectInMobile = bundle.getBoolean(EXTRA_UPLOAD_FILE_IN_MOBILE, mSelectInMobile);
                mUseStandardCamera = bundle.getBoolean(EXTRA_USE_STANDARD_CAMERA, mUseStandardCamera);
                mCameraFacingId = bundle.getInt(EXTRA_CAMERA_FACE_ID, mCameraFacingId);
                mMimeType = bundle.getString(EXTRA_UPLOAD_FILE_TYPE, mMimeType);
                // Initial page URL; it is the reference origin for onPermissionRequest, not the
                // page loaded now.
                mPageUrl = bundle.getString(EXTRA_URL);
            }
            selectUploadImageResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    // Results: cancel gives null; OK with no Intent gives the camera file; a data
                    // string gives one URI; ClipData gives one URI per item, e.g. three picked
                    // files give an array of three; neither gives the camera file.
                    if (mFilePathCallback != null) {
                        Uri[] results = null;
                        if (activityResult.getResultCode() == Activity.RESULT_OK) {
                            Intent intent = activityResult.getData();
                            if (intent == null) {
                                if (mCameraPhotoPath != null) {
                                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                                }
                            } else {
                                String dataString = intent.getDataString();
                                if (!TextUtils.isEmpty(dataString)) {
                                    results = new Uri[]{Uri.parse(dataString)};
                                } else {
                                    ClipData clipData = intent.getClipData();
                                    if (clipData == null) {
                                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                                    } else {
                                        results = new Uri[clipData.getItemCount()];
                                        for (int i = 0; i < clipData.getItemCount(); i++) {
                                            ClipData.Item item = clipData.getItemAt(i);
                                            results[i] = item.getUri();
                                        }
                                    }
                                }
                            }
                        }
                        // A null array reports cancellation to the page.
                        mFilePathCallback.onReceiveValue(results);
                        mFilePathCallback = null;
                    }
                }
            });
        }

        @Override
        public void setSelectCameraFlg(boolean selectCamera) {
            mSelectCamera = selectCamera;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            showFileChooser(filePathCallback, fileChooserParams);
            // Returning true commits this client to answering filePathCallback, which
            // showFileChooser always does, directly or through the launcher.
            return true;
        }

        private void showFileChooser(ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Cancels an unanswered earlier request so the page is not left waiting.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            mCameraPhotoPath = null;
            Intent mPhotoIntent = null;
            if (mSelectCamera) {
                if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    String[] permissions = new String[]{
                            Manifest.permission.CAMERA,
                    };
                    // The inverse of the in-mobile option goes to PermissionUtils as is.
                    boolean isNoSupportedReason = !mSelectInMobile;
                    Pair<Boolean, AlertDialog> result = PermissionUtils.checkAndRequestPermissions(WebViewFragment.this, permissions, R.string.permission_rationale_upload_image_with_camera, REQUEST_USE_CAMERA, isNoSupportedReason);
                    boolean success = result.first;
                    if (success) {
                        // Prefers the system camera writing to a FileProvider URI; when no app
                        // resolves the intent or the file cannot be made, falls back to the in-app
                        // CameraActivity.
                        if (mUseStandardCamera) {
                            mPhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            mPhotoIntent.putExtra("android.intent.extras.CAMERA_FACING", mCameraFacingId);
                            try {
                                Uri uri = createCameraImageFile();
                                mPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                mCameraPhotoPath = uri.toString();
                                if (!DranoRelApp.existsIntentReceiver(mPhotoIntent)) {
                                    mPhotoIntent = null;
                                }
                            } catch (IOException ex) {
                                LogUtils.put(null, "get cameraPhoto path error: " + ex);
                                mPhotoIntent = null;
                            }
                        }
                        if (mPhotoIntent == null) {
                            mPhotoIntent = new Intent(getActivity(), CameraActivity.class);
                            mPhotoIntent.putExtra("android.intent.extras.CAMERA_FACING", mCameraFacingId);
                        }
                    } else {
                        // Denied with a dialog returned: show it and cancel this upload. Denied
                        // without a dialog: continue with no camera intent.
                        if (result.second != null) {
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            mDialog = result.second;
                            mDialog.show();
                            mFilePathCallback.onReceiveValue(null);
                            mFilePathCallback = null;
                            return;
                        }
                    }
                } else {
                    LogUtils.put(null, "This device has no CAMERA feature.");
                }
            }

            Intent mGetIntent = null;
            if (mSelectInMobile) {
                mGetIntent = new Intent(Intent.ACTION_GET_CONTENT);
                mGetIntent.addCategory(Intent.CATEGORY_OPENABLE);
                String[] mimeTypes = mMimeType.split(",\\s?");
                if(mimeTypes.length > 1) {
                    mGetIntent.setType(MimeType.ANY);
                    mGetIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                } else {
                    mGetIntent.setType(mMimeType);
                }
                mGetIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            // Only one source gives that intent alone; both give a chooser built from the page's
            // accept params with camera and picker added as initial intents.
            Intent chooserIntent = null;
            if (mPhotoIntent == null) {
                chooserIntent = mGetIntent;
            } else {
                if (mGetIntent != null) {
                    Intent[] initIntent = new Intent[]{mPhotoIntent, mGetIntent};
                    chooserIntent = fileChooserParams.createIntent();
                    chooserIntent = Intent.createChooser(chooserIntent, getString(R.string.dlg_ttl_webview_select_upload_file));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initIntent);
                } else {
                    chooserIntent = mPhotoIntent;
                }
            }
            if(chooserIntent != null){
                selectUploadImageResult.launch(chooserIntent);
            } else {
                // No intent at all: the message reflects which sources were enabled, e.g. camera
                // only on a device without a camera gives the camera failure text.
                int errorResId = mSelectCamera ? (mSelectInMobile ? R.string.msg_webview_selectfile_width_both_failed : R.string.msg_webview_selectfile_with_camera_failed) : R.string.msg_webview_selectfile_in_mobile_failed;
                DranoRelApp.showToast(errorResId, Toast.LENGTH_LONG);
            }
        }

        private Uri createCameraImageFile() throws IOException {
            FragmentActivity activity = getActivity();
            // A temporary jpg in the DCIM folder of the external data directory, exposed as a
            // content URI so the camera app can write it.
            File imageFile = FileUtils.getTmpFile(FileUtils.getExternalDataDir(Environment.DIRECTORY_DCIM), "jpg");
            return FileProvider.getUriForFile(activity, Utility.FILE_PROVIDER_AUTHORITY, imageFile);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Grants every requested resource only when the request comes from the initial page's
            // origin; all others are denied.
            if (isPageOrigin(request.getOrigin())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        private boolean isPageOrigin(Uri origin) {
            if (origin == null || TextUtils.isEmpty(mPageUrl)) {
                return false;
            }
            // Scheme and host compare case-insensitively; getPort gives -1 when no port is
            // written, so both sides must omit the port or give the same one.
            Uri page = Uri.parse(mPageUrl);
            String scheme = page.getScheme();
            String host = page.getHost();
            return scheme != null && scheme.equalsIgnoreCase(origin.getScheme())
                    && host != null && host.equalsIgnoreCase(origin.getHost())
                    && page.getPort() == origin.getPort();
        }
    }

    /**
     * Base chrome client: drives a progress bar and opens new-window requests in the secondary
     * view.
     */
    private class MotWebChromeClient extends WebChromeClient {
        private ProgressBar mProgressBar;

        public MotWebChromeClient(ProgressBar progressBar) {
            this.mProgressBar = progressBar;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Takes the link under the last touch rather than using resultMsg, clears the
            // secondary history so back can close the panel, loads the link there and shows it;
            // the default super result reports that no window was created.
            String url = view.getHitTestResult().getExtra();
            if (!TextUtils.isEmpty(url)) {
                mWvNewWindow.clearHistory();
                mWvNewWindow.loadUrl(url);
                mRlNewWindow.setVisibility(View.VISIBLE);
            }
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Shown while loading below 100 and hidden at 100.
            if (newProgress < 100) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * No-op here; only SendPhotoImgWebChromeClient uses the flag.
         */
        public void setSelectCameraFlg(boolean selectCamera) {
        }
    }
}
