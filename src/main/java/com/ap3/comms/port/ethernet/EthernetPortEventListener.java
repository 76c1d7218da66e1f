/*
 * Listener callback that receives a PortEvent through ethernetEvent for ethernet port
 * notifications.
 */
package com.ap3.comms.port.ethernet;

import com.ap3.comms.PortEvent;

import java.util.EventListener;

public interface EthernetPortEventListener extends EventListener
{
	public void ethernetEvent(PortEvent e);
}
