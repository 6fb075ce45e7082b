// Stand-in for MuPDF's com.artifex.mupdf.fitz.Quad (a search hit area); the stand-in finds none.
package com.artifex.mupdf.fitz;

public class Quad {
}
