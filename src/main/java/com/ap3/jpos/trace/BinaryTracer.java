/*
 * Stays off until startBinaryTracer is called. After that, write logs the first length bytes as
 * one hex line through the given ServiceTracer at FINE level, and skips the formatting when that
 * level is disabled.
 */
package com.ap3.jpos.trace;

import java.util.logging.Level;

// while started, traces the bytes sent, in hex, at debug level
public class BinaryTracer {
	private String logicalName;
	private ServiceTracer tracer;
	private boolean started;

	public BinaryTracer(String logicalName, ServiceTracer tracer) {
		this.logicalName = logicalName;
		this.tracer = tracer;
	}

	public void startBinaryTracer() {
		started = true;
	}

	public void stopBinaryTracer() {
		started = false;
	}

	public void write(byte[] data, int length) {
		if (!started || !tracer.isLoggable(Level.FINE))
			return;
		StringBuilder hex = new StringBuilder("sent " + length + " bytes:");
		// Bytes {0x1B, 0x40} with length 2 give "sent 2 bytes: 1B 40".
		for (int i = 0; i < length; i++)
			hex.append(String.format(" %02X", data[i]));
		tracer.log(Level.FINE, logicalName, this, hex.toString(), null);
	}
}
