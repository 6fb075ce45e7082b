/*
 * Builds an AlertDialog whose only view is a WebView. The WebView loads either a URL or a raw
 * resource, which is read fully into a UTF-8 string and loaded as HTML. The Builder only records
 * settings through chained setters; all of them are applied in create(), which may be called more
 * than once, each time giving a new WebView and dialog. The URL and the raw file exclude each
 * other because each setter clears the other; with neither set, the WebView stays blank.
 */
package jp.dranorel.sipua.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An AlertDialog that shows a web page (by URL) or an HTML file from res/raw, e.g. the privacy
 * policy and the terms of service.
 */
public class WebviewDialog {

    public static class Builder {
        private final Context mContext;
        /**
         * Resource ids use 0 as "not set": create() skips the title, raw file or negative button
         * whose id is still 0.
         */
        private int mTitleId = 0;
        private String mUrl = null;
        private int mRawFileId = 0;
        private int mNegativeTextId = 0;
        private DialogInterface.OnClickListener mNegativeListener = null;
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder setLoadUrl(String url) {
            mUrl = url;
            mRawFileId = 0;
            return this;
        }

        public Builder setLoadRawFileId(int rawFileId) {
            mRawFileId = rawFileId;
            mUrl = null;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeTextId = textId;
            mNegativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public AlertDialog create() {
            WebView webView = new WebView(mContext);
            // A plain WebViewClient makes links clicked inside the page load in this WebView
            // rather than being handed to another app.
            webView.setWebViewClient(new WebViewClient());
            if (mUrl != null) {
                webView.loadUrl(mUrl);
            } else if (mRawFileId != 0) {
                // With a null base URL the page's base is about:blank, so relative links and
                // assets in the raw HTML do not resolve; a read failure gives an empty page.
                webView.loadDataWithBaseURL(null, readRawFile(mRawFileId), "text/html", "utf-8", null);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                    .setView(webView)
                    .setCancelable(mCancelable);
            if (mTitleId != 0) {
                builder.setTitle(mTitleId);
            }
            if (mNegativeTextId != 0) {
                builder.setNegativeButton(mNegativeTextId, mNegativeListener);
            }
            return builder.create();
        }

        /**
         * Copies the whole resource in 4096-byte chunks and decodes only at the end, so a
         * multibyte UTF-8 character split across two chunks still decodes correctly; an
         * IOException while reading or closing gives an empty string.
         */
        private String readRawFile(int rawFileId) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = mContext.getResources().openRawResource(rawFileId)) {
                byte[] buf = new byte[4096];
                int len;
                // read returns -1 at end of stream; 0 also stops the loop, and read(byte[])
                // returns that only for a zero-length buffer.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                return "";
            }
            return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
