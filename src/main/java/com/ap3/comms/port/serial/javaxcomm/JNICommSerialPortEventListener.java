/*
 * Callback through which serial port events arrive as PortEvent objects.
 */
package com.ap3.comms.port.serial.javaxcomm;

import com.ap3.comms.PortEvent;

import java.util.EventListener;

public interface JNICommSerialPortEventListener extends EventListener {
	public void serialEvent(PortEvent e);
}
