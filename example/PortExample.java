/*
 * Runs one printer session from the command line. It builds PortParameters from the arguments,
 * opens the port through the PortManager singleton, sends two status requests and a line of text,
 * then prints the reply bytes and any status data before closing and deleting the port. For USB it
 * first searches by vendor and product ID and uses the first device name found. For any type other
 * than Ethernet or USB, args[1] becomes the COM port number. Every call after createPort passes
 * PRINTER, except getStatusData.
 */
import com.ap3.comms.PortEventListener;
import com.ap3.comms.PortManager;
import com.ap3.comms.port.PortParameters;

/**
 * Example: what a point-of-sale service does with PortManager for a printer.
 * Arguments: Ethernet ip port | Serial device-path | Bluetooth device-path | USB vid pid
 */
public class PortExample {
	static final int PRINTER = 1;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: PortExample Ethernet ip port | Serial device-path | Bluetooth device-path | USB vid pid");
			return;
		}
		PortManager pm = PortManager.getInstance();
		PortParameters p = new PortParameters();
		p.setPortType(args[0]);
		p.setLogicalName("ExamplePrinter");
		if (args[0].equalsIgnoreCase("Ethernet")) {
			p.setIpAddress(args[1]);
			p.setTcpPort(Integer.parseInt(args[2]));
		} else if (args[0].equalsIgnoreCase("USB")) {
			String[] names = pm.searchUsbPort(args[1], args[2]);
			System.out.println("USB devices " + args[1] + ":" + args[2] + ": " + String.join(", ", names));
			if (names.length == 0)
				return;
			p.setUsbDeviceName(names[0]);
		} else {
			p.setComPortNumber(args[1]);
		}

		int id = pm.createPort(PRINTER, p);
		// Each event prints its port ID and status code: 0 means data received, 1 disconnected and
		// 2 connected, as PortEvent lists them.
		pm.addPortEventListener((PortEventListener) e -> System.out.println("event: port " + e.getPortID() + ", status " + e.getStatus()), PRINTER);
		if (!pm.openPort(id, 3000, PRINTER)) {
			System.out.println("The port did not open: " + p);
			pm.deletePort(id, PRINTER);
			return;
		}
		pm.write(id, new byte[] { 0x1D, 0x61, 0x01 }, PRINTER); // GS a: automatic status back
		pm.write(id, new byte[] { 0x10, 0x04, 0x01 }, PRINTER); // DLE EOT: real-time status
		pm.write(id, "Hello from ap3-comms\n", PRINTER);
		byte[] data = new byte[64];
		int n = pm.read(id, data, data.length, 2000, PRINTER);
		System.out.println("read():" + hex(data, n));
		byte[] status = pm.getStatusData(id);
		System.out.println("getStatusData():" + (status == null ? " none" : hex(status, status.length)));
		pm.closePort(id, PRINTER);
		pm.deletePort(id, PRINTER);
	}

	/**
	 * Prints the first length bytes as two-digit uppercase hex, each after a space, so {0x10,
	 * 0x04} with length 2 gives " 10 04". A length of zero or less gives an empty string.
	 */
	static String hex(byte[] data, int length) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++)
			s.append(String.format(" %02X", data[i]));
		return s.toString();
	}
}
