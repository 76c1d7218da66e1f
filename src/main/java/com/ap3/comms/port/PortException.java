/*
 * Checked exception for port failures; JavaxUsbPort.write wraps its USB errors in one and keeps
 * the cause.
 */
package com.ap3.comms.port;

public class PortException extends Exception {
	private static final long serialVersionUID = 1L;

	public PortException() {
		super();
	}

	public PortException(String message, Throwable cause) {
		super(message, cause);
	}
}
