/*
 * Event object that carries the ID of the port it concerns and a status code, along with the
 * source that EventObject keeps.
 */
package com.ap3.comms;

import java.util.EventObject;

// status: 0 = data received, 1 = disconnected, 2 = connected
public class PortEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private int portID;
	private int status;

	public PortEvent(Object source, int portID, int status) {
		super(source);
		this.portID = portID;
		this.status = status;
	}

	public int getPortID() {
		return portID;
	}

	public int getStatus() {
		return status;
	}
}
