// Stand-in for Sun's Java Communications API (javax.comm), which Maven Central does not serve:
// only the members com.ap3.comms calls, handed on to jSerialComm (com.fazecast:jSerialComm).
package javax.comm;

public class PortInUseException extends Exception {
	private static final long serialVersionUID = 1L;
}
