/*
 * Keeps one shared registry of port entries, each wrapping a ConnectionManager, so that several
 * device types can use one physical port. createPort reuses an entry whose PortParameters are
 * equal, or builds and registers a new one. deletePort, openPort and closePort keep per-entry
 * device-type tallies so that the underlying port is opened on first use and closed or deleted
 * only on last release. The I/O and status methods look an entry up by portID and pass the call to
 * its connection. Connection events come in through the inner class and are passed on to every
 * registered listener.
 */
package com.ap3.comms;

import com.ap3.comms.port.ConnectionEventListener;
import com.ap3.comms.port.ConnectionManager;
import com.ap3.comms.port.PortException;
import com.ap3.comms.port.PortParameters;
import com.ap3.comms.port.usb.IUsbPort;
import com.ap3.comms.port.usb.UsbPortImpl;
import com.ap3.comms.port.usb.javaxusb.JavaxUsbPort;
import com.ap3.jpos.prop.PropUtil;
import com.ap3.jpos.trace.ServiceTracer;
import com.ap3.jpos.util.BQueue;
import com.ap3.jpos.util.CommonUtility;

import java.util.EventListener;
import java.util.Vector;

import org.apache.commons.lang.SystemUtils;

public class PortManager {
	/**
	 * Single shared instance, built on the first getInstance call.
	 */
	private static PortManager mInstance = null; 
	/**
	 * Entries in creation order; every lookup scans this list from the front by portID.
	 */
	private BQueue<PortConfiguration> portList;
	private Vector<Object> portEventListenerList;
	/**
	 * Set true on Linux when the usb setting reads "open"; nothing here sets it back to false, so
	 * it stays true for later searches and checks.
	 */
	private boolean useJavaxUsb = false;
	

	public static PortManager getInstance() {
		if (mInstance == null) {
			mInstance = new PortManager();
		}
		return mInstance;
	}

	private PortManager() {
		portList = new BQueue<PortConfiguration>();
		portEventListenerList = new Vector<Object>();
	}
	
	/**
	 * On Linux with the "open" setting, a fresh JavaxUsbPort is used; otherwise the UsbPortImpl
	 * instance is used. With the javax backend, a null or empty result gets one retry after a 50
	 * ms sleep.
	 */
	public String[] searchUsbPort(String vid,String pid) {
		IUsbPort usb = null;
		if (SystemUtils.IS_OS_LINUX) {
			String jniType = PropUtil.getValueFromFile("comms", "usb", "open");
			if (jniType.equalsIgnoreCase("open")) {
				useJavaxUsb = true;
			}
		}
		
		if (useJavaxUsb) {
			usb = new JavaxUsbPort();
		} else {
			usb = UsbPortImpl.getInstance();
		}
		String[] ret = usb.searchUsbPort(vid,pid);
		if (useJavaxUsb && (ret == null || ret.length == 0)) {
			CommonUtility.Sleep(50);
			ret = usb.searchUsbPort(vid,pid);
		}
		return ret;
	}

	/**
	 * Picks the backend the same way as searchUsbPort, but retries once after 50 ms whenever it
	 * runs on Linux and the first check returns an empty string, whichever backend was used.
	 */
	public String checkUsbPort(String usbDeviceName, String vid, String pid) {
		IUsbPort usb = null;
		if (SystemUtils.IS_OS_LINUX) {
			String jniType = PropUtil.getValueFromFile("comms", "usb", "open");
			if (jniType.equalsIgnoreCase("open")) {
				useJavaxUsb = true;
			}
		}
		if (useJavaxUsb) {
			usb = new JavaxUsbPort();
		} else {
			usb = UsbPortImpl.getInstance();
		}
		String ret = usb.checkUsbPort(usbDeviceName,vid,pid);
		if (SystemUtils.IS_OS_LINUX && ret.equals("")) {
			CommonUtility.Sleep(50);
			ret = usb.checkUsbPort(usbDeviceName,vid,pid);
		}
		return ret;
	}

	/**
	 * Returns the ID of an existing entry with equal parameters after adding deviceType to its
	 * creator tally. For example, creating with 1 and then with 2 gives a tally of 3. If the
	 * connection's createPort returns 0, nothing is registered or traced and 0 is returned.
	 */
	public int createPort(int deviceType, PortParameters portParam) throws PortException {
		PortConfiguration portConfig;
		int idx = 0;

		// The loop condition only guards against an empty list; the index check at the bottom ends
		// the scan after the last entry.
		while (portList.getLength() > 0) {
			portConfig = portList.get(idx++);
			if (portParam.equals(portConfig.portParameter)) {
				portConfig.addPortCreateDeviceType(deviceType);
				return portConfig.portID;
			}
			if (idx == portList.getLength()) {
				break;
			}
		}
		PortConfiguration portConfiguration = new PortConfiguration();
		portConfiguration.portConn = new ConnectionManager();
		portConfiguration.portConn.setPortParameters(portParam);
		portConfiguration.portParameter = portParam;
		portConfiguration.portID = portConfiguration.portConn.createPort();
		if (portConfiguration.portID != 0) {
			ServiceTracer.getInstance().writeLog(portParam.getLogicalName(), this, portParam.toString());
			ServiceTracer.getInstance().addTracerInfo(portParam.getLogicalName(), portConfiguration.portID);
			portConfiguration.addPortCreateDeviceType(deviceType);
			portConfiguration.addListener();
			portList.addLast(portConfiguration);
		}
		return portConfiguration.portID;
	}

	/**
	 * Subtracts deviceType from the creator tally and tears the entry down only when the tally
	 * reaches 0. For example, with a tally of 3, deleting with 1 leaves 2 and keeps the port, and
	 * deleting with 2 then removes it. Returns true whenever the ID is found.
	 */
	public boolean deletePort(int portID, int deviceType) {
		PortConfiguration portConfiguration;
		int idx = 0;

		while (portList.getLength() > 0) {
			// idx is advanced after the match check here, so it still points at the matched entry
			// when pop removes it.
			portConfiguration = portList.get(idx);
			if (portConfiguration.portID == portID) {
				if (portConfiguration.getPortCreateDeviceType() > 0)
					portConfiguration.removePortCreateDeviceType(deviceType);

				if (portConfiguration.getPortCreateDeviceType() == 0) {
					portConfiguration.removeListener();
					portConfiguration.portConn.deletePort(portID);
					portList.pop(idx);
				}
				return true;
			}
			idx++;
			if (idx == portList.getLength()) {
				break;
			}
		}
		return false;
	}

	/**
	 * If any device type already has the port open, only the tally grows and the connection is not
	 * opened again. A PortException from the first open is printed and reported as false, and an
	 * unknown ID also gives false.
	 */
	public boolean openPort(int portID, int timeout, int deviceType) throws PortException {
		PortConfiguration portConfiguration;
		boolean ret;
		int idx = 0;

		while (portList.getLength() > 0) {
			portConfiguration = portList.get(idx++);
			if (portConfiguration.portID == portID) {
				int devType = portConfiguration.getPortOpenedDeviceType();
				if (devType > 0) {
					portConfiguration.addPortOpenedDeviceType(deviceType);
					return true;
				} else {
					ret = false;
					try {
						ret = portConfiguration.portConn.open(portID, timeout);
						if (ret) {
							portConfiguration.addPortOpenedDeviceType(deviceType);
						}
					} catch (PortException e) {
						e.printStackTrace();
					}

					return ret;

				}
			}
			if (idx == portList.getLength()) {
				break;
			}
		}
		return false;
	}

	/**
	 * Closes the connection only when at most one device type has it open; otherwise it only takes
	 * deviceType off the opened tally.
	 */
	public void closePort(int portID, int deviceType) {
		PortConfiguration portConfiguration;
		int idx = 0;

		while (portList.getLength() > 0) {
			portConfiguration = portList.get(idx++);
			if (portConfiguration.portID == portID) {
				int devType = portConfiguration.getPortOpenedDeviceType();
				// Counts the set bits among the low five bits of the tally; for example 0x05 gives
				// 1+0+1+0+0 = 2. Because the tally is built by addition, this count matches the
				// number of openers only while each one uses a different single-bit type.
				if ((((devType & 0x01) / 1) + ((devType & 0x02) / 2) + ((devType & 0x04) / 4) + ((devType & 0x08) / 8) + ((devType & 0x10) / 16)) > 1) {
					portConfiguration.removePortOpenedDeviceType(deviceType);
				} else {
					portConfiguration.portConn.close(portID);
					portConfiguration.removePortOpenedDeviceType(deviceType);
				}
				return;
			}
			if (idx == portList.getLength()) {
				break;
			}
		}
	}

	/**
	 * An unknown portID does nothing.
	 */
	public void clear(int portID, int deviceType) {
		PortConfiguration portConfiguration;
		int idx = 0;
		ConnectionManager portConn = null;

		while (portList.getLength() > 0) {
			portConfiguration = portList.get(idx++);
			if (portConfiguration.portID == portID) {
				portConn = portConfiguration.portConn;
				break;
			}
			if (idx == portList.getLength()) {
				break;
			}
		}
		if (portConn != null) {
			portConn.clear(portID);
		}
	}

	/**
	 * Writes with device type 0.
	 */
	public int write(int portID, byte[] buffer) throws PortException {
		return write(portID, buffer, 0);
	}

	public int write(int portID, String buffer, int deviceType) throws PortException {
		// String.getBytes encodes with the platform default charset.
		return write(portID, buffer.getBytes(), deviceType);
	}

	/**
	 * deviceType plays no part in the lookup; an unknown portID writes nothing and returns 0.
	 */
	public int write(int portID, byte[] buffer, int deviceType) throws PortException {
		PortConfiguration portConfiguration;
		int written = 0, idx = 0;
		ConnectionManager portConn = null;

		while (portList.getLength() > 0) {
			portConfiguration = portList.get(idx++);
			if (portConfiguration.portID == portID) {
				portConn = portConfiguration.portConn;
				break;
			}
			if (idx == portList.getLength()) {
				break;
			}
		}
		if (portConn != null) {
			written = portConn.writePort(portID, buffer);
		}
		return written;
	}

	/**
	 * Returns the connection's readPort result, or 0 when the portID is unknown.
	 */
	public int read(int portID, byte readBytes[], int len, int timeout, int deviceType) {
		PortConfiguration portConfiguration;
		int idx = 0;
		ConnectionManager portConn = null;

		while (portList.getLength() > 0) {
			portConfiguration = portList.get(idx++);
			if (portConfiguration.portID == portID) {
				portConn = portConfiguration.portConn;
				break;
			}
			if (idx == portList.getLength()) {
				break;
			}
		}
		if (portConn != null) {
			return portConn.readPort(portID, readBytes, len, timeout);
		}
		return 0;
	}

	/**
	 * Returns the connection's readPortAvailable count, or 0 when the portID is unknown.
	 */
	public int readAvailable(int portID, int deviceType) {
		PortConfiguration portConfiguration;
		int idx = 0;
		ConnectionManager portConn = null;

		while (portList.getLength() > 0) {
			portConfiguration = portList.get(idx++);
			if (portConfiguration.portID == portID) {
				portConn = portConfiguration.portConn;
				break;
			}
			if (idx == portList.getLength()) {
				break;
			}
		}
		if (portConn != null) {
			return portConn.readPortAvailable(portID);
		}
		return 0;
	}

	/**
	 * Reports the connection's IsCTS result, or false when the portID is unknown.
	 */
	public boolean isConnected(int portID, int deviceType) {
		PortConfiguration portConfiguration;
		boolean ret = false;
		int idx = 0;
		ConnectionManager portConn = null;

		while (portList.getLength() > 0) {
			portConfiguration = portList.get(idx++);
			if (portConfiguration.portID == portID) {
				portConn = portConfiguration.portConn;
				break;
			}
			if (idx == portList.getLength()) {
				break;
			}
		}
		if (portConn != null) {
			ret = portConn.IsCTS(portID);
		}
		return ret;
	}

	/**
	 * Passes the writing flag to the connection; an unknown portID is ignored.
	 */
	public void setWriting(int portID, int deviceType, boolean writing) {
		PortConfiguration portConfiguration;
		int idx = 0;
		ConnectionManager portConn = null;

		while (portList.getLength() > 0) {
			portConfiguration = portList.get(idx++);
			if (portConfiguration.portID == portID) {
				portConn = portConfiguration.portConn;
				break;
			}
			if (idx == portList.getLength()) {
				break;
			}
		}
		if (portConn != null) {
			portConn.setWriting(portID, writing);
		}
	}

	/**
	 * Returns null when the list is empty; otherwise returns the getAsbStatus result from the
	 * entry where the scan stopped.
	 */
	public byte[] getStatusData(int portID) {
		byte[] status = null;
		PortConfiguration portConfiguration = null;
		int idx = 0;

		while (portList.getLength() > 0) {
			portConfiguration = portList.get(idx++);
			if (portConfiguration.portID == portID) {
				break;
			}
			if (idx == portList.getLength()) {
				break;
			}
		}
		if (portConfiguration != null) {
			status = portConfiguration.portConn.getAsbStatus(portID);
		}
		return status;
	}

	/**
	 * deviceType is not stored, and adding the same listener twice registers it twice;
	 * firePortEvent calls each one as a PortEventListener.
	 */
	public void addPortEventListener(EventListener listener, int deviceType) {
		synchronized (portEventListenerList) {
			portEventListenerList.addElement(listener);
		}
	}

	/**
	 * removeElement drops only the first matching registration.
	 */
	public void removePortEventListener(EventListener listener, int deviceType) {
		synchronized (portEventListenerList) {
			portEventListenerList.removeElement(listener);
		}
	}

	/**
	 * Builds one PortEvent and delivers it to each listener in registration order while holding
	 * the list lock, so adding or removing a listener waits until delivery is done.
	 */
	private synchronized void firePortEvent(int portID, int status) {
		PortEvent e = new PortEvent(this, portID, status);
		synchronized (portEventListenerList) {
			for (int x = 0; x < portEventListenerList.size(); x++) {
				((PortEventListener) portEventListenerList.elementAt(x)).portEvent(e);
			}
		}
	}

	/**
	 * One entry per distinct PortParameters, holding its connection, its ID and two device-type
	 * tallies; as the connection's event listener it passes events up to the manager.
	 */
	class PortConfiguration implements ConnectionEventListener {
		/**
		 * Sum of the device types that currently have the port open; openPort and closePort treat
		 * 0 as closed.
		 */
		private int portOpenedDeviceType;
		/**
		 * Sum of the device types that created or reused this entry; deletePort removes the entry
		 * when it reaches 0.
		 */
		private int portCreateDeviceType;

		int portID;
		String Printer;
		String CashDrawer;
		String LineDisplay;
		String MSR;
		String SmartCardReader;
		String portName;
		boolean useLog;
		ConnectionManager portConn;
		PortParameters portParameter;

		public PortConfiguration() {
		}

		/**
		 * Called only after the connection returns a nonzero ID, so events carry a valid portID.
		 */
		public void addListener() {
			portConn.addPortEventListener(this);
			ServiceTracer.getInstance().writeDebug(portID, this, "Added PortMng Event Listener");
		}

		public void removeListener() {
			portConn.removePortEventListener();
			ServiceTracer.getInstance().writeDebug(portID, this, "Removed PortMng Event Listener");
		}

		/**
		 * Passes on the event's status, tagged with this entry's portID.
		 */
		public void portConnectionEvent(PortEvent e) {
			firePortEvent(portID, e.getStatus());
		}

		public int getPortCreateDeviceType() {
			return portCreateDeviceType;
		}

		/**
		 * No duplicate check: adding the same type twice counts it twice.
		 */
		public void addPortCreateDeviceType(int portCreateDeviceType) {
			ServiceTracer.getInstance().writeLog(portID, this,"addPortCreateDeviceType:" + portCreateDeviceType);
			this.portCreateDeviceType += portCreateDeviceType;
		}

		public void removePortCreateDeviceType(int portCreateDeviceType) {
			ServiceTracer.getInstance().writeLog(portID, this,"removePortCreateDeviceType:" + portCreateDeviceType);
			this.portCreateDeviceType -= portCreateDeviceType;
		}

		public int getPortOpenedDeviceType() {
			return portOpenedDeviceType;
		}

		public void addPortOpenedDeviceType(int portOpenedDeviceType) {
			ServiceTracer.getInstance().writeLog(portID, this,"addPortOpenedDeviceType:" + portOpenedDeviceType);
			this.portOpenedDeviceType += portOpenedDeviceType;
		}

		public void removePortOpenedDeviceType(int portOpenedDeviceType) {
			ServiceTracer.getInstance().writeLog(portID, this,"removePortOpenedDeviceType:" + portOpenedDeviceType);
			this.portOpenedDeviceType -= portOpenedDeviceType;
		}
	}
}
