/*
 * Drives a video-call web page inside an Android WebView from Java: each method builds a
 * javascript: URL and passes it to loadUrl, so the page's own script functions do the work. These
 * script calls reach only functions defined in the currently loaded page, and setLayout is the
 * method that loads the bundled index.html. One shared instance is handed out by getInstance and
 * cleared by leaveSession, so the next getInstance wraps whichever WebView it is then given.
 */
package jp.dranorel.openvidu.Interface;

import android.util.Log;
import android.webkit.WebView;

public class VideoImpl implements VideoInterface {
    /**
     * Shared instance; once it is set, getInstance ignores its argument, so a later call with a
     * different WebView still gets the wrapper around the first one.
     */
    public static VideoImpl videoImpl;

    private WebView mWebView;

    public VideoImpl(WebView mWebView) {
        this.mWebView = mWebView;
    }

    public static VideoImpl getInstance(WebView mWebView) {
        if (videoImpl == null){
            videoImpl = new VideoImpl(mWebView);
        }
        return videoImpl;
    }

    @Override
    public void joinSession(String sessionId, String token, boolean audio, boolean video, boolean isUserCallGroup) {
        // Arguments are spliced straight into the script text: sessionId and token inside single
        // quotes, audio and video as bare true/false, and isUserCallGroup quoted, e.g.
        // ("s1","t",true,false,true) gives javascript:joinSession('s1','t',true,false,'true').
        mWebView.loadUrl("javascript:joinSession('" + sessionId + "','" + token + "',"+audio+","+video+",'"+isUserCallGroup+"')");
    }

    @Override
    public void leaveSession() {
        mWebView.loadUrl("javascript:leaveSession()");
        // After the page is told to leave, cache and history are wiped and the view switches to
        // about:blank, so the call page stops running.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.loadUrl("about:blank");
        mWebView.stopLoading();
        // Clearing the shared field makes the next getInstance build a new wrapper.
        VideoImpl.videoImpl = null;
    }

    @Override
    public void onOffAudio() {
        mWebView.loadUrl("javascript:onOffAudio()");
    }

    @Override
    public void onOffVideo() {
        mWebView.loadUrl("javascript:onOffVideo()");
    }

    @Override
    public void setLayout() {
        mWebView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    public void removeMyConnectionUI(String id) {
        Log.v("removeMyConnectionUI","run removeMyConnectionUI");
        mWebView.loadUrl("javascript:removeMyUserData('" + id + "')");
    }

    @Override
    public void hiddenVideoDetail() {
        mWebView.loadUrl("javascript:hiddenVideoDetail()");
    }

    @Override
    public void setSizeVideo(String size) {
        mWebView.loadUrl("javascript:setSizeVideo('" + size + "')");
    }

    @Override
    public void acceptCall(String userId) {
        // The Java name acceptCall maps to the page function accessCall.
        mWebView.loadUrl("javascript:accessCall('" + userId + "')");
    }

    @Override
    public void leaveSessionCreate() {
        // Same teardown as leaveSession, except that it calls leaveSessionCreate, skips
        // stopLoading and keeps the shared instance.
        mWebView.loadUrl("javascript:leaveSessionCreate()");
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.loadUrl("about:blank");
    }

    @Override
    public void changeUrlServer(String urlServer) {
        mWebView.loadUrl("javascript:changeUrlServer('" + urlServer + "')");
    }
}
