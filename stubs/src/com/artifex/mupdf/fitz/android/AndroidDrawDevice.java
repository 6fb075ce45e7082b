// Stand-in for MuPDF's com.artifex.mupdf.fitz.android.AndroidDrawDevice: computes the page
// transform and draws a blank page of the right size (white with a grey frame and the page
// number); it does not render the PDF's contents.
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;

public class AndroidDrawDevice {

    public static Matrix fitPage(Page page, int width, int height) {
        Rect b = page.getBounds();
        float pw = b.x1 - b.x0;
        float ph = b.y1 - b.y0;
        return new Matrix(Math.min(width / pw, height / ph));
    }

    public static Matrix fitPageWidth(Page page, int width) {
        Rect b = page.getBounds();
        return new Matrix(width / (b.x1 - b.x0));
    }

    public static Bitmap drawPage(Page page, Matrix ctm) {
        Rect b = page.getBounds().transform(ctm);
        int w = Math.max(1, Math.round(b.x1 - b.x0));
        int h = Math.max(1, Math.round(b.y1 - b.y0));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, w - 1, h - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(Math.max(12, h / 20f));
        canvas.drawText(String.valueOf(page.getNumber() + 1), w / 2f, h / 2f, paint);
        return bitmap;
    }
}
