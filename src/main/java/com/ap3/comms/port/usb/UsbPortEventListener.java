/*
 * Single-method callback contract for receiving USB port events as PortEvent objects.
 */
package com.ap3.comms.port.usb;

import com.ap3.comms.PortEvent;

import java.util.EventListener;

public interface UsbPortEventListener extends EventListener{

	public void usbEvent(PortEvent e);
	
}
