/*
 * Forwards each level to android.util.Log under the given tag. String.valueOf turns a null message
 * into the text "null".
 */
package com.jalbelor.footmarkssdk.utils;

/**
 * The SDK's logger; it writes to the Android log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}
}
