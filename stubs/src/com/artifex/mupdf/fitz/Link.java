// Stand-in for MuPDF's com.artifex.mupdf.fitz.Link: an area of a page and where it leads.
package com.artifex.mupdf.fitz;

public class Link {
    public Rect bounds;
    public String uri;
}
