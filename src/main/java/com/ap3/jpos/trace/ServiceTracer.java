/*
 * Lazily created singleton that maps port IDs to logical names and begins each log line with
 * "[name] SimpleClassName: ". Callers register a port with addTracerInfo; lines for a port ID that
 * was never registered show "[null]". Errors that come with an exception also pass it to the
 * logger as the record's throwable.
 */
package com.ap3.jpos.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

// trace lines through java.util.logging (logger "com.ap3"); debug lines are logged at FINE
public class ServiceTracer {
	private static ServiceTracer mInstance;
	private Logger logger = Logger.getLogger("com.ap3");
	private Map<Integer, String> logicalNames = new ConcurrentHashMap<Integer, String>();

	public static synchronized ServiceTracer getInstance() {
		if (mInstance == null)
			mInstance = new ServiceTracer();
		return mInstance;
	}

	public void addTracerInfo(String logicalName, int portID) {
		// A null name is skipped because ConcurrentHashMap rejects null values; a later name for
		// the same ID replaces the earlier one.
		if (logicalName != null)
			logicalNames.put(portID, logicalName);
	}

	public void writeLog(String logicalName, Object source, String message) {
		log(Level.INFO, logicalName, source, message, null);
	}

	public void writeLog(int portID, Object source, String message) {
		log(Level.INFO, logicalNames.get(portID), source, message, null);
	}

	public void writeDebug(int portID, Object source, String message) {
		log(Level.FINE, logicalNames.get(portID), source, message, null);
	}

	public void writeError(int portID, Object source, int code, Exception e) {
		log(Level.SEVERE, logicalNames.get(portID), source, "error " + code + ": " + e, e);
	}

	public void writeError(int portID, Object source, String message) {
		log(Level.SEVERE, logicalNames.get(portID), source, message, null);
	}

	boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	void log(Level level, String logicalName, Object source, String message, Throwable t) {
		// The level is checked first so the message isn't built when that level is off; source
		// must not be null.
		if (isLoggable(level))
			logger.log(level, "[" + logicalName + "] " + source.getClass().getSimpleName() + ": " + message, t);
	}
}
