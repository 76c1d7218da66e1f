/*
 * Single-method EventListener contract through which implementers receive PortEvent objects.
 */
package com.ap3.comms;

import java.util.EventListener;

public interface PortEventListener extends EventListener {
	public void portEvent(PortEvent e);
}
