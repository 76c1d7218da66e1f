/*
 * Finds USB devices by walking the javax.usb hub tree recursively and names each device by its
 * serial-number string, so open looks the device up again by that name. Opening claims the first
 * interface of the active configuration and opens one bulk OUT pipe and one bulk IN pipe. write
 * and read then submit synchronously on those pipes, and close aborts, closes and releases them.
 * One instance holds one open device at a time, because open calls close first. The portID
 * arguments serve only to label trace lines, and IDs come from a static counter that all instances
 * share.
 */
package com.ap3.comms.port.usb.javaxusb;

import com.ap3.comms.port.PortException;
import com.ap3.comms.port.PortParameters;
import com.ap3.comms.port.usb.IUsbPort;
import com.ap3.jpos.trace.ServiceTracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbPipe;

/**
 * USB port over javax.usb: at run time, the implementation that javax.usb.properties names
 * (usb4java-javax on Linux). A device's name is its serial-number string.
 */
public class JavaxUsbPort implements IUsbPort {
	/**
	 * The first createPort call returns 30001.
	 */
	private static int defaultUsbPortID = 30000;

	private String usbDeviceName;
	private UsbInterface usbInterface;
	private UsbPipe outPipe;
	private UsbPipe inPipe;

	public String[] searchUsbPort(String vid, String pid) {
		List<String> names = new ArrayList<String>();
		for (UsbDevice device : findDevices(vid, pid))
			names.add(getDeviceName(device));
		return names.toArray(new String[names.size()]);
	}

	public String checkUsbPort(String usbDeviceName, String vid, String pid) {
		// Returns usbDeviceName itself when an attached device with these IDs carries that name;
		// otherwise it returns an empty string.
		return Arrays.asList(searchUsbPort(vid, pid)).contains(usbDeviceName) ? usbDeviceName : "";
	}

	public boolean open(PortParameters portParameter, int portID) {
		// Closing first drops any interface and pipes left over from an earlier open on this
		// instance.
		close(portID);
		usbDeviceName = portParameter.getUsbDeviceName();
		UsbDevice device = findDevice(usbDeviceName);
		if (device == null) {
			ServiceTracer.getInstance().writeDebug(portID, this, "failed to open in JavaxUsbPort: no device " + usbDeviceName);
			return false;
		}
		try {
			// Only the first interface is used. If the configuration has none, get(0) throws, and
			// the catch below returns false.
			usbInterface = (UsbInterface) device.getActiveUsbConfiguration().getUsbInterfaces().get(0);
			usbInterface.claim();
			for (Object o : usbInterface.getUsbEndpoints()) {
				UsbEndpoint endpoint = (UsbEndpoint) o;
				// Endpoints that are not bulk are skipped. If there are several bulk endpoints in
				// one direction, the last one wins.
				if (endpoint.getType() != UsbConst.ENDPOINT_TYPE_BULK)
					continue;
				if (endpoint.getDirection() == UsbConst.ENDPOINT_DIRECTION_OUT)
					outPipe = endpoint.getUsbPipe();
				else
					inPipe = endpoint.getUsbPipe();
			}
			// If the interface lacks a bulk endpoint in either direction, that pipe is null and
			// this call throws. The catch then closes everything and returns false.
			outPipe.open();
			inPipe.open();
			ServiceTracer.getInstance().writeDebug(portID, this, "open in JavaxUsbPort");
			return true;
		} catch (Exception e) {
			ServiceTracer.getInstance().writeError(portID, this, 0, e);
			close(portID);
			return false;
		}
	}

	public boolean close(int portID) {
		// The result tells whether open got as far as picking an interface. Every step below
		// swallows its errors, so a device that has vanished still ends with all fields null.
		boolean opened = usbInterface != null;
		closePipe(outPipe);
		closePipe(inPipe);
		try {
			if (usbInterface != null)
				usbInterface.release();
		} catch (Exception e) {
			// the device is gone
		}
		outPipe = null;
		inPipe = null;
		usbInterface = null;
		return opened;
	}

	public int write(byte[] buffer, int start, int bufferLength, int portID) throws PortException {
		try {
			// Sends the slice from start up to start + bufferLength; with start 2 and bufferLength
			// 3 it sends buffer[2] to buffer[4]. If the port is not open, the resulting exception
			// is thrown as a PortException.
			return outPipe.syncSubmit(Arrays.copyOfRange(buffer, start, start + bufferLength));
		} catch (Exception e) {
			throw new PortException("USB write failed", e);
		}
	}

	// blocks until the device sends; readHalt aborts it
	public int read(byte[] buffer, int portID) {
		try {
			// Any failure gives 0, including an abort by readHalt or a port that is not open, so 0
			// alone can't tell a failure from an empty read.
			return inPipe.syncSubmit(buffer);
		} catch (Exception e) {
			return 0;
		}
	}

	public void readHalt() {
		try {
			inPipe.abortAllSubmissions();
		} catch (Exception e) {
			// not open
		}
	}

	public boolean isConnected(int portID) {
		// Rescans the whole bus on every call; the port counts as connected only while it is open
		// here and the named device is still attached.
		return inPipe != null && findDevice(usbDeviceName) != null;
	}

	public int createPort() {
		return ++defaultUsbPortID;
	}

	public int deletePort(int portID) {
		// Does nothing and always returns 0.
		return 0;
	}

	private void closePipe(UsbPipe pipe) {
		try {
			if (pipe != null && pipe.isOpen()) {
				// Pending submissions are aborted first, so a read blocked on this pipe returns
				// before the pipe is closed.
				pipe.abortAllSubmissions();
				pipe.close();
			}
		} catch (Exception e) {
			// the device is gone
		}
	}

	private UsbDevice findDevice(String name) {
		// A null name matches nothing. If two devices share a serial number, the first one found
		// in the walk wins.
		for (UsbDevice device : findDevices(null, null))
			if (name != null && name.equals(getDeviceName(device)))
				return device;
		return null;
	}

	// the attached devices with that vendor and product ID (hex strings), or all of them when vid is null
	private List<UsbDevice> findDevices(String vid, String pid) {
		List<UsbDevice> found = new ArrayList<UsbDevice>();
		try {
			// A UsbException from getting the services is traced under port ID 0 and gives an
			// empty list.
			addDevices(UsbHostManager.getUsbServices().getRootUsbHub(), vid, pid, found);
		} catch (UsbException e) {
			ServiceTracer.getInstance().writeError(0, this, 0, e);
		}
		return found;
	}

	private void addDevices(UsbHub hub, String vid, String pid, List<UsbDevice> found) {
		for (Object o : hub.getAttachedUsbDevices()) {
			UsbDevice device = (UsbDevice) o;
			if (device.isUsbHub()) {
				addDevices((UsbHub) device, vid, pid, found);
				continue;
			}
			UsbDeviceDescriptor descriptor = device.getUsbDeviceDescriptor();
			// idVendor and idProduct are shorts, so they are masked to 16 bits; vid "FFFF" parses
			// to 65535, and (short) -1 & 0xFFFF is also 65535. Whenever vid is given, pid must be
			// given too.
			if (vid == null || ((descriptor.idVendor() & 0xFFFF) == Integer.parseInt(vid, 16) && (descriptor.idProduct() & 0xFFFF) == Integer.parseInt(pid, 16)))
				found.add(device);
		}
	}

	private String getDeviceName(UsbDevice device) {
		try {
			// Any exception gives null, so such a device appears as null in searchUsbPort and
			// findDevice can never open it.
			return device.getSerialNumberString();
		} catch (Exception e) {
			return null;
		}
	}
}
