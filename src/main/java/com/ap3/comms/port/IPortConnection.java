/*
 * Port operations keyed by an integer portID; createPort and deletePort return ints, while open,
 * writePort and the read calls may throw PortException.
 */
package com.ap3.comms.port;

import java.util.EventListener;

public interface IPortConnection {

	public boolean open(PortParameters portParameter, int portID) throws PortException;
	
	public int writePort(byte[] writeByte, int portID) throws PortException;
	
	public int readPort(byte[] buffer, int len, int timeout, int portID) throws PortException;
	
	public int readPortAvailable(int portID) throws PortException;
	
	public void addPortEventListener(EventListener listener);

	/**
	 * Unlike addPortEventListener, this takes no listener argument.
	 */
	public void removePortEventListener();
	
	public void close(int portID);
	
	public boolean IsCTS(int portID);
	
	public int createPort();
	
	public int deletePort(int portID);

	public void setWriting(int portID, boolean writing);
}
