// Stand-in for Sun's Java Communications API (javax.comm), which Maven Central does not serve:
// only the members com.ap3.comms calls, handed on to jSerialComm (com.fazecast:jSerialComm).
package javax.comm;

import java.io.File;

public class CommPortIdentifier {
	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
		if (portName == null || !new File(portName).exists())
			throw new NoSuchPortException();
		return new CommPortIdentifier(portName);
	}

	public SerialPort open(String appName, int timeout) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		if (!port.openPort())
			throw new PortInUseException();
		return new SerialPort(port);
	}
}
