/*
 * Holds one port's settings as plain fields behind getters and setters. The defaults are TCP port
 * 9100, 9600 baud, 8 data bits, 1 stop bit, and parity and flow control 0. The two back-end names
 * are looked up in comms.properties rather than stored. Equality and hashing both rest on
 * toString, so they agree with each other and cover only the type, IP address, TCP port, COM port
 * and USB device name.
 */
package com.ap3.comms.port;

import com.ap3.jpos.prop.PropUtil;

// the settings a caller fills for one port; serial line values are javax.comm's SerialPort constants
public class PortParameters {
	private String portType;
	private String logicalName;
	private int printerModel;
	private boolean printStackTrace;

	private String ipAddress;
	/**
	 * Stays at 9100 unless setTcpPort is called, and it is printed in toString even for serial or
	 * USB ports.
	 */
	private int tcpPort = 9100;
	/**
	 * There is no separate setter for this field; setEthernetLocalPort sets it together with
	 * usingLocalPortRange.
	 */
	private int localPort;
	private boolean usingLocalPortRange;
	private int httpRetryCount = 3;
	private int httpConnInterval = 500;
	private int httpConnTimeout = 3000;

	private String comPortNumber;
	private int outputBufferSize;
	private int baudRate = 9600;
	private int dataBits = 8;
	private int stopBits = 1;
	private int parity = 0;
	private int flowControl = 0;

	private String usbDeviceName;

	public String getPortType() { return portType; }
	public void setPortType(String portType) { this.portType = portType; }

	/**
	 * The check ignores case, so "bluetooth" also matches; a null type gives false.
	 */
	public boolean isBluetooth() { return "Bluetooth".equalsIgnoreCase(portType); }

	public String getLogicalName() { return logicalName; }
	public void setLogicalName(String logicalName) { this.logicalName = logicalName; }

	public int getPrinterModel() { return printerModel; }
	public void setPrinterModel(int printerModel) { this.printerModel = printerModel; }

	public boolean isPrintStackTrace() { return printStackTrace; }
	public void setPrintStackTrace(boolean printStackTrace) { this.printStackTrace = printStackTrace; }

	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

	public int getTcpPort() { return tcpPort; }
	public void setTcpPort(int tcpPort) { this.tcpPort = tcpPort; }

	public int getLocalPort() { return localPort; }
	public boolean isUsingLocalPortRange() { return usingLocalPortRange; }
	public void setEthernetLocalPort(boolean usingRange, int port) {
		this.usingLocalPortRange = usingRange;
		this.localPort = port;
	}

	public int getHttpRetryCount() { return httpRetryCount; }
	public void setHttpRetryCount(int httpRetryCount) { this.httpRetryCount = httpRetryCount; }

	public int getHttpConnInterval() { return httpConnInterval; }
	public void setHttpConnInterval(int httpConnInterval) { this.httpConnInterval = httpConnInterval; }

	public int getHttpConnTimeout() { return httpConnTimeout; }
	public void setHttpConnTimeout(int httpConnTimeout) { this.httpConnTimeout = httpConnTimeout; }

	public String getComPortNumber() { return comPortNumber; }
	public void setComPortNumber(String comPortNumber) { this.comPortNumber = comPortNumber; }

	public int getOutputBufferSize() { return outputBufferSize; }
	public void setOutputBufferSize(int outputBufferSize) { this.outputBufferSize = outputBufferSize; }

	public int getBaudRate() { return baudRate; }
	public void setBaudRate(int baudRate) { this.baudRate = baudRate; }

	public int getDataBits() { return dataBits; }
	public void setDataBits(int dataBits) { this.dataBits = dataBits; }

	public int getStopBits() { return stopBits; }
	public void setStopBits(int stopBits) { this.stopBits = stopBits; }

	public int getParity() { return parity; }
	public void setParity(int parity) { this.parity = parity; }

	public int getFlowControl() { return flowControl; }
	public void setFlowControl(int flowControl) { this.flowControl = flowControl; }

	public String getUsbDeviceName() { return usbDeviceName; }
	public void setUsbDeviceName(String usbDeviceName) { this.usbDeviceName = usbDeviceName; }

	// back-ends: comms.properties keys "serial" and "usb"
	public String getSerialComm() { return PropUtil.getValueFromFile("comms", "serial", "open"); }
	/**
	 * Both methods reopen and parse comms.properties on every call; a missing file or key gives
	 * "open".
	 */
	public String getUsbComm() { return PropUtil.getValueFromFile("comms", "usb", "open"); }

	// equal when type and address are: one connection serves every device type on them
	@Override
	public boolean equals(Object o) {
		// Settings that toString leaves out do not affect equality, such as logical name, baud
		// rate or model. For example, two Serial parameters on the same COM port, one at 9600 baud
		// and one at 115200, are equal.
		return o instanceof PortParameters && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		// The fields are mutable, so changing the type or an address after the object has been
		// used as a hash key changes its hash.
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// This string is also the identity key, so adding a field here changes equals and
		// hashCode. A serial port prints as "PortParameters[type=Serial, ip=null:9100,
		// com=/dev/ttyS0, usb=null]".
		return "PortParameters[type=" + portType + ", ip=" + ipAddress + ":" + tcpPort + ", com=" + comPortNumber + ", usb=" + usbDeviceName + "]";
	}
}
