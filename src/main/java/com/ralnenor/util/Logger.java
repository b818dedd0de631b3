/*
 * Sends each log line to logcat under a fixed tag when ValvoNix logging is enabled, and to any
 * registered LoggingHandler regardless of that setting.
 */
package com.ralnenor.util;

import android.util.Log;

import com.ralnenor.interfaces.LoggingHandler;
import com.ralnenor.models.ValvoNix;

public final
class Logger {
	
	public static LoggingHandler loggingHandler;

	public static void setHandler( LoggingHandler handler ) {
		loggingHandler = handler;
	}

	public static void log( String logLine ) {
		if ( ValvoNix.getInstance().loggingEnabled )
			Log.d( "[valvonix_logging]", logLine );
		if ( loggingHandler != null ) {
			loggingHandler.Log( logLine );
		}
	}
}
