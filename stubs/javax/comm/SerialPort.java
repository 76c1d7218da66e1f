// Stand-in for Sun's Java Communications API (javax.comm), which Maven Central does not serve:
// only the members com.ap3.comms calls, handed on to jSerialComm (com.fazecast:jSerialComm).
package javax.comm;

import com.fazecast.jSerialComm.SerialPortDataListener;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private final com.fazecast.jSerialComm.SerialPort port;
	private SerialPortEventListener listener;
	private int outputBufferSize;
	private volatile boolean gone;

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
	}

	// javax.comm's values: STOPBITS_1 = 1, STOPBITS_2 = 2, STOPBITS_1_5 = 3; PARITY_NONE..SPACE = 0..4 as jSerialComm's
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		int stop = stopBits == 2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
				: stopBits == 3 ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS : com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
		if (!port.setComPortParameters(baudRate, dataBits, stop, parity))
			throw new UnsupportedCommOperationException();
	}

	// javax.comm's values: FLOWCONTROL_RTSCTS_IN = 1, RTSCTS_OUT = 2, XONXOFF_IN = 4, XONXOFF_OUT = 8
	public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
		int flow = 0;
		if ((flowcontrol & 1) != 0)
			flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
		if ((flowcontrol & 2) != 0)
			flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
		if ((flowcontrol & 4) != 0)
			flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
		if ((flowcontrol & 8) != 0)
			flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		if (!port.setFlowControl(flow))
			throw new UnsupportedCommOperationException();
	}

	// writes go to the device in pieces of at most this size (0: whole)
	public void setOutputBufferSize(int size) {
		outputBufferSize = size;
	}

	// as a driver's: once the device is gone, available() and read() fail
	public InputStream getInputStream() throws IOException {
		return new FilterInputStream(port.getInputStreamWithSuppressedTimeoutExceptions()) {
			@Override
			public int available() throws IOException {
				if (gone)
					throw new IOException("the device is gone");
				return in.available();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (gone)
					throw new IOException("the device is gone");
				return in.read(b, off, len);
			}
		};
	}

	public OutputStream getOutputStream() throws IOException {
		return new FilterOutputStream(port.getOutputStream()) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				for (int n; len > 0; off += n, len -= n) {
					n = outputBufferSize > 0 ? Math.min(len, outputBufferSize) : len;
					out.write(b, off, n);
				}
			}
		};
	}

	public void addEventListener(SerialPortEventListener listener) {
		this.listener = listener;
	}

	public void removeEventListener() {
		port.removeDataListener();
		listener = null;
	}

	public void notifyOnDataAvailable(boolean enable) {
		if (!enable) {
			port.removeDataListener();
			return;
		}
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE | com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
			}

			// a lost device is told as data available, which then fails to be read
			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
				if (event.getEventType() == com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_PORT_DISCONNECTED)
					gone = true;
				SerialPortEventListener l = listener;
				if (l != null)
					l.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
			}
		});
	}

	public void close() {
		port.closePort();
	}
}
