// Stand-in for MuPDF's com.artifex.mupdf.fitz.Page: a page's number and size, no links.
package com.artifex.mupdf.fitz;

public class Page {

    private final int mNumber;
    private final Rect mBounds;

    Page(int number, float width, float height) {
        mNumber = number;
        mBounds = new Rect(0, 0, width, height);
    }

    public int getNumber() {
        return mNumber;
    }

    public Rect getBounds() {
        return new Rect(mBounds.x0, mBounds.y0, mBounds.x1, mBounds.y1);
    }

    public Link[] getLinks() {
        return new Link[0];
    }
}
