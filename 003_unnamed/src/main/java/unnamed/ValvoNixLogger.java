package unnamed;

import android.util.Log;

import com.ralnenor.interfaces.LoggingHandler;
import com.ralnenor.models.ValvoNix;

public final
class ValvoNixLogger {
	
	public static LoggingHandler loggingHandler;

	/**
	 * Writes to logcat only when logging is enabled, but always forwards to the handler when one
	 * is set.
	 */
	public static void log( String logLine ) {
		if ( ValvoNix.getInstance().loggingEnabled )
			Log.d( "[valvonix_logging]", logLine );
		if ( loggingHandler != null ) {
			loggingHandler.Log( logLine );
		}
	}
}
