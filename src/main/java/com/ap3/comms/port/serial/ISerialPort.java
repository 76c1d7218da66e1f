/*
 * Contract for serial back-ends. Every call takes the port ID, and write sends bufferLength bytes
 * starting at start; no method declares a checked exception.
 */
package com.ap3.comms.port.serial;

import com.ap3.comms.port.PortParameters;

public interface ISerialPort {
	public boolean open(PortParameters portParameter, int portID);

	public boolean close(int portID);

	public int write(byte[] buffer, int start, int bufferLength, int portID);

	public int read(byte[] buffer, int portID);

	public int readAvailable(int portID);

	public boolean isConnected(int portID);

	public int createPort();

	public int deletePort(int portID);
}
