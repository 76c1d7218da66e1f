// Stand-in for Sun's Java Communications API (javax.comm), which Maven Central does not serve:
// only the members com.ap3.comms calls, handed on to jSerialComm (com.fazecast:jSerialComm).
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	public static final int DATA_AVAILABLE = 1;
	private final int eventType;

	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
