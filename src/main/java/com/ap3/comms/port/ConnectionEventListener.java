/*
 * Callback contract for receiving port connection events as PortEvent objects.
 */
package com.ap3.comms.port;

import com.ap3.comms.PortEvent;

import java.util.EventListener;

public interface ConnectionEventListener extends EventListener{
	
	public void portConnectionEvent(PortEvent e);
}
