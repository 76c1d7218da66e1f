/*
 * Wraps the native serial calls in one process-wide instance whose methods are all synchronized,
 * so calls from every port go through a single lock. getInstance creates that instance on first
 * use, and each call otherwise passes straight through to the native layer.
 */
package com.ap3.comms.port.serial;

import com.ap3.comms.port.PortParameters;
import com.ap3.jpos.trace.ServiceTracer;

public class SerialPortImpl implements ISerialPort {
	private static SerialPortImpl mInstance;
	private SerialNative iSerialNative;

	/**
	 * Creates the instance on first call and returns that same object afterwards.
	 */
	public static SerialPortImpl getInstance() {
		if (mInstance == null)
			mInstance = new SerialPortImpl();
		return mInstance;
	}

	private SerialPortImpl() {
		iSerialNative = new SerialNative();
	}

	/**
	 * Returns false without a native call if no native object exists, and logs the COM port number
	 * when the native open fails.
	 */
	public synchronized boolean open(PortParameters portParameter, int portID) {
		if (iSerialNative == null)
			return false;

		if (iSerialNative.open(portParameter, portID)) {
			ServiceTracer.getInstance().writeDebug(portID,this, "open in SerialPort");
			return true;
		}

		ServiceTracer.getInstance().writeDebug(portID,this, portParameter.getComPortNumber()+" Open is failed");

		return false;
	}

	public synchronized boolean close(int portID) {
		return iSerialNative.close(portID);
	}

	public synchronized int write(byte[] buffer, int start, int bufferLength, int portID) {
		return iSerialNative.write(buffer, start, bufferLength, portID);
	}

	public synchronized int read(byte[] buffer, int portID) {
		return iSerialNative.read(buffer, portID);
	}

	public synchronized int readAvailable(int portID) {
		return iSerialNative.readAvailable(portID);
	}

	public synchronized boolean isConnected(int portID) {
		return iSerialNative.isConnected(portID);
	}

	public synchronized int createPort() {
		return iSerialNative.createPort();
	}

	public synchronized int deletePort(int portID) {
		return iSerialNative.deletePort(portID);
	}
}
