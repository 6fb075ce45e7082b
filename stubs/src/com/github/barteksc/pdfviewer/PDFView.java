/*
 * Stand-in for a PDF viewer view (a renderer, not served): load() takes the file and the options and
 * shows a plain white page; the page count is counted from the file's page objects. No page content
 * is drawn.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");
    private File mFile;
    private int mPageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    void load(Configurator c) {
        mFile = c.mFile;
        mPageCount = 0;
        try {
            Matcher m = PAGE.matcher(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.ISO_8859_1));
            while (m.find()) {
                mPageCount++;
            }
        } catch (IOException e) {
            mPageCount = 0;
        }
        setBackgroundColor(mPageCount > 0 ? Color.WHITE : Color.LTGRAY);
    }

    public class Configurator {
        private final File mFile;

        Configurator(File file) {
            mFile = file;
        }

        /**
         * Each option setter in this stub ignores its argument and only returns the builder,
         * unlike the library, where swipe, paging, double tap, default page, password and scroll
         * handle apply to the load.
         */
        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator password(String password) {
            return this;
        }

        public Configurator scrollHandle(Object handle) {
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
