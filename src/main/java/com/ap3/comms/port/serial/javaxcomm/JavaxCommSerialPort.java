/*
 * Adapts one javax.comm serial port to ISerialPort. open acquires the named port, applies the
 * PortParameters settings and registers this object for data-available notices, which become
 * status-0 PortEvents for the single JNICommSerialPortEventListener. A failing read or available()
 * marks the device lost, stops the notices and reports it. A later open closes the port that is
 * still held, reopens it and reports the device back. The Bluetooth methods take the same paths,
 * and the portID arguments serve only tracing and events.
 */
package com.ap3.comms.port.serial.javaxcomm;

import com.ap3.comms.PortEvent;
import com.ap3.comms.port.PortParameters;
import com.ap3.comms.port.serial.ISerialPort;
import com.ap3.jpos.trace.ServiceTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

/**
 * Serial port (and Bluetooth SPP link, e.g. /dev/rfcomm0) over the Java Communications API (javax.comm).
 * Event status: 0 = data available, 1 = device lost (reading fails), 2 = device back.
 */
public class JavaxCommSerialPort implements ISerialPort, SerialPortEventListener {
	/**
	 * Shared by every instance, and createPort pre-increments it, so the first id handed out is
	 * 20001, then 20002.
	 */
	private static int defaultSerialPortID = 20000;

	private SerialPort serialPort;
	private InputStream is;
	private OutputStream os;
	/**
	 * Only one listener is kept, so adding a listener replaces the previous one.
	 */
	private JNICommSerialPortEventListener listener;
	private boolean connected;
	/**
	 * Set by lost() and cleared only by a successful open. While it is true, the next open closes
	 * the old port first and, if it succeeds, fires status 2.
	 */
	private boolean lost;
	private int portID;

	public boolean open(PortParameters portParameter, int portID) {
		this.portID = portID;
		if (lost)
			close(portID); // the lost device's port is still owned
		try {
			// The port path is looked up and opened with the logical name as owner, waiting up to
			// 2000 ms if another owner holds it.
			serialPort = (SerialPort) CommPortIdentifier.getPortIdentifier(portParameter.getComPortNumber()).open(portParameter.getLogicalName(), 2000);
			serialPort.setSerialPortParams(portParameter.getBaudRate(), portParameter.getDataBits(), portParameter.getStopBits(), portParameter.getParity());
			serialPort.setFlowControlMode(portParameter.getFlowControl());
			serialPort.setOutputBufferSize(portParameter.getOutputBufferSize());
			is = serialPort.getInputStream();
			os = serialPort.getOutputStream();
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);
		} catch (Exception e) {
			ServiceTracer.getInstance().writeDebug(portID, this, portParameter.getComPortNumber() + " Open is failed: " + e);
			// Releases whatever was opened so far, leaving serialPort null and connected false.
			// lost is left unchanged, so a later successful open still reports the device back.
			close(portID);
			return false;
		}
		connected = true;
		if (lost) {
			lost = false;
			firePortEvent(2);
		}
		return true;
	}

	public boolean openBluetooth(PortParameters portParameter, int portID) {
		return open(portParameter, portID);
	}

	public boolean close(int portID) {
		connected = false;
		if (serialPort == null)
			return false;
		serialPort.removeEventListener();
		serialPort.close();
		serialPort = null;
		return true;
	}

	public void closeBluetooth(int portID) {
		close(portID);
	}

	public int write(byte[] buffer, int start, int bufferLength, int portID) {
		try {
			os.write(buffer, start, bufferLength);
			os.flush();
			// The full requested length is reported once the bytes are flushed. There is no
			// partial count, because any IOException yields 0.
			return bufferLength;
		} catch (IOException e) {
			ServiceTracer.getInstance().writeError(portID, this, 0, e);
			return 0;
		}
	}

	public int read(byte[] buffer, int portID) {
		try {
			// Fills at most the whole buffer; an IOException is taken as the device being gone
			// rather than passed up.
			return is.read(buffer, 0, buffer.length);
		} catch (IOException e) {
			lost();
			return 0;
		}
	}

	public int readAvailable(int portID) {
		try {
			return is.available();
		} catch (IOException e) {
			lost();
			return 0;
		}
	}

	// the device went away: told once, and no more notices until open() brings it back
	private void lost() {
		if (!connected)
			return;
		connected = false;
		lost = true;
		serialPort.notifyOnDataAvailable(false);
		firePortEvent(1);
	}

	public boolean isConnected(int portID) {
		return connected;
	}

	public int createPort() {
		return ++defaultSerialPortID;
	}

	public int deletePort(int portID) {
		// No per-id state to release; the result is always 0.
		return 0;
	}

	public void addJNICommSerialEventListener(JNICommSerialPortEventListener listener) {
		this.listener = listener;
	}

	public void removeJNICommSerialEventListener() {
		this.listener = null;
	}

	public void serialEvent(SerialPortEvent event) {
		// Other event types are dropped; only data-available notices reach the listener, as status
		// 0.
		if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE)
			firePortEvent(0);
	}

	private void firePortEvent(int status) {
		// The field is read once, so a concurrent removeJNICommSerialEventListener between the
		// null check and the call cannot cause a NullPointerException.
		JNICommSerialPortEventListener l = listener;
		if (l != null)
			l.serialEvent(new PortEvent(this, portID, status));
	}
}
