/*
 * Listener contract with one callback, serialEvent, that receives PortEvent notifications.
 */
package com.ap3.comms.port.serial;

import com.ap3.comms.PortEvent;

import java.util.EventListener;


public interface BSerialPortEventListener extends EventListener{
	public void serialEvent(PortEvent event);
}
