/*
 * Stand-in for the RTP stack library (com.brasavik.rcs) that the app was built with and that
 * cannot be had: written from the app's callers, doing the real work.
 */
package com.brasavik.rcs.utils.logger;

import android.util.Log;

/** Logging of the RTP stack, through android.util.Log under the class name. */
public class Logger {
	private final String tag;

	private Logger(String tag) {
		int dot = tag.lastIndexOf('.');
		this.tag = (dot >= 0) ? tag.substring(dot + 1) : tag;
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public boolean isActivated() {
		return true;
	}

	public void debug(String msg) {
		Log.d(tag, msg);
	}

	public void error(String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
