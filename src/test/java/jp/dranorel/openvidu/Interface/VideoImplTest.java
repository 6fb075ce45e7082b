/*
 * Checks that the asset page VideoImpl opens defines every JavaScript function VideoImpl invokes.
 * A WebView subclass records each URL passed to loadUrl instead of loading it. After a run of
 * VideoImpl calls, the function name in each recorded javascript: URL is looked up as a function
 * declaration in the page text.
 */
package jp.dranorel.openvidu.Interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class VideoImplTest {

    /** The page VideoImpl loads is in the assets and defines every function VideoImpl calls. */
    @Test
    public void pageDefinesEveryFunctionVideoImplCalls() throws Exception {
        final List<String> urls = new ArrayList<>();
        // Overriding loadUrl keeps the view from loading anything and leaves an ordered list of
        // what VideoImpl asked for.
        WebView view = new WebView(RuntimeEnvironment.getApplication()) {
            @Override
            public void loadUrl(String url) {
                urls.add(url);
            }
        };
        VideoImpl video = new VideoImpl(view);
        video.setLayout();
        video.changeUrlServer("https://video.example:4443");
        video.joinSession("Office12", "u1", false, true, true);
        video.onOffAudio();
        video.onOffVideo();
        video.setSizeVideo("50%");
        video.hiddenVideoDetail();
        video.acceptCall("u2");
        video.removeMyConnectionUI("u1");
        video.leaveSessionCreate();
        video.leaveSession();

        assertEquals("file:///android_asset/index.html", urls.get(0));
        String page;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // lookingAt anchors at the start, so only URLs that begin with javascript: and a name
        // followed by '(' count; the page URL is skipped.
        Pattern call = Pattern.compile("javascript:(\\w+)\\(");
        int calls = 0;
        for (String url : urls) {
            Matcher m = call.matcher(url);
            if (m.lookingAt()) {
                calls++;
                // On failure, the message is the function name the page lacks.
                assertTrue(m.group(1), page.contains("function " + m.group(1) + "("));
            }
        }
        // Exactly ten recorded URLs have to be calls, so a call that stops reaching loadUrl, or an
        // extra one, fails the test.
        assertEquals(10, calls);
    }
}
