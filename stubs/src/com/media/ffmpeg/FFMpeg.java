/*
 * Stand-in for the native FFmpeg video player (com.media.ffmpeg) that cannot be had: a plain
 * renderer stand-in that lets the app's code run; it decodes and shows nothing.
 */
package com.media.ffmpeg;

import android.content.Context;

import com.media.ffmpeg.android.FFMpegMovieViewAndroid;

/** Entry to the player: checks the stream address and gives the view that shows it. */
public class FFMpeg {

	public FFMpeg() throws FFMpegException {
	}

	/**
	 * Takes "remote address:remote port:local port"; 1 when it has that form, 0 otherwise.
	 */
	public int setNAT(String url) {
		if (url == null)
			return 0;
		String[] parts = url.split(":");
		if (parts.length != 3 || parts[0].isEmpty())
			return 0;
		try {
			Integer.parseInt(parts[1]);
			Integer.parseInt(parts[2]);
		} catch (NumberFormatException e) {
			return 0;
		}
		return 1;
	}

	public FFMpegMovieViewAndroid getMovieView(Context context) {
		return new FFMpegMovieViewAndroid(context);
	}
}
