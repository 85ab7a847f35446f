package com.calvirio.apps.quranandroid5.utils;

/**
 * The app's logging, on android.util.Log.
 */
public class Log {

	public static void w(String tag, String message) {
		android.util.Log.w(tag, message);
	}

}
