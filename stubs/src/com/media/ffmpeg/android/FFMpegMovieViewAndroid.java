/*
 * Stand-in for the native FFmpeg video player (com.media.ffmpeg) that cannot be had: a plain
 * renderer stand-in that lets the app's code run; it decodes and shows nothing.
 */
package com.media.ffmpeg.android;

import android.content.Context;
import android.view.View;

import java.io.IOException;

/** The view the video would be drawn in; getVideo() is 1 once a stream path is set. */
public class FFMpegMovieViewAndroid extends View {
	private String path;

	public FFMpegMovieViewAndroid(Context context) {
		super(context);
	}

	public void setVideoPath(String path) throws IllegalArgumentException, IllegalStateException, IOException {
		if (path == null || path.isEmpty())
			throw new IllegalArgumentException("no video path");
		this.path = path;
	}

	public int getVideo() {
		return (path != null) ? 1 : 0;
	}
}
