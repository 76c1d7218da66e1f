/*
 * Contract for a USB port: open, write, read and close by port id, a halt for reads, and lookup of
 * attached devices by vendor and product IDs through searchUsbPort and checkUsbPort.
 */
package com.ap3.comms.port.usb;

import com.ap3.comms.port.PortException;
import com.ap3.comms.port.PortParameters;

public interface IUsbPort {
	public boolean open(PortParameters portParameter, int portID);

	public boolean close(int portID);

	public int write(byte[] buffer, int start, int bufferLength, int portID) throws PortException;

	public int read(byte[] buffer, int portID);

	public boolean isConnected(int portID);

	public String checkUsbPort(String usbDeviceName, String vid, String pid);

	public String[] searchUsbPort(String vid, String pid);

	public int createPort();

	public int deletePort(int portID);

	public void readHalt();
}
