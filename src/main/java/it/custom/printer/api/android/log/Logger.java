/*
 * Every library message goes through these three static methods, which drop it unless the shared
 * flag is on, so callers need no check of their own.
 */
package it.custom.printer.api.android.log;

import android.util.Log;

/**
 * The library's log: silent until enabled, then written to android.util.Log.
 */
public class Logger
{
	private static final String TAG = "CustomAndroidAPI";
	/**
	 * Volatile so a setEnabled call on one thread takes effect at once for logging on any other
	 * thread.
	 */
	private static volatile boolean enabled = false;

	public static void setEnabled(boolean value)
	{
		enabled = value;
	}

	public static void log(String msg)
	{
		if (enabled) Log.d(TAG, msg);
	}

	public static void info(String msg)
	{
		if (enabled) Log.i(TAG, msg);
	}

	public static void logError(String msg)
	{
		if (enabled) Log.e(TAG, msg);
	}
}
