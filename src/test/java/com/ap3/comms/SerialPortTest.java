/*
 * Runs the shared PortSession checks over serial and Bluetooth port types through a socat pty
 * pair, with the StandInPrinter on the far end. It also checks how a lost device is reported. The
 * class-wide pair is started once. The lost-device test makes its own pairs, so ending them leaves
 * the shared pair in place.
 */
package com.ap3.comms;

import static org.junit.Assert.*;

import com.ap3.comms.port.PortParameters;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInPrinter;

// a serial line: a socat pty pair, the port on one end and the stand-in printer on the other
public class SerialPortTest {
	static final String HOST_END = "/tmp/ap3-comms-ttyA", PRINTER_END = "/tmp/ap3-comms-ttyB";
	static Process socat;
	static StandInPrinter printer = new StandInPrinter();

	@BeforeClass
	public static void start() throws Exception {
		socat = pair(HOST_END, PRINTER_END);
		printer.serial(PRINTER_END);
	}

	static Process pair(String a, String b) throws Exception {
		// raw,echo=0 keeps each pty from altering or echoing bytes, and link= gives each end a
		// fixed path.
		Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).inheritIO().start();
		// socat creates the links asynchronously, so the ends cannot be opened until both paths
		// exist.
		PortSession.waitFor(() -> new File(a).exists() && new File(b).exists());
		return p;
	}

	@AfterClass
	public static void stop() throws Exception {
		printer.stop();
		socat.destroy();
	}

	static PortParameters serial(String type) {
		PortParameters p = PortSession.params(type);
		p.setComPortNumber(HOST_END);
		return p;
	}

	@Test
	public void serialSession() throws Exception {
		PortSession.run(serial("Serial"), printer);
	}

	@Test
	public void openFailsWhereNoDeviceIs() throws Exception {
		PortParameters p = serial("Serial");
		// Nothing exists at this path, so the open has to fail.
		p.setComPortNumber("/tmp/ap3-comms-none");
		PortSession.openFails(p);
	}

	@Test
	public void bluetoothSession() throws Exception {
		// The same pty as the Serial session, opened under the Bluetooth port type.
		PortSession.run(serial("Bluetooth"), printer);
	}

	// the devices go away (socat ends): each port's listener hears 1; Bluetooth's reconnect thread reopens its port once the device is back
	@Test
	public void lostDeviceIsReportedAndBluetoothReopens() throws Exception {
		String[] ends = { "/tmp/ap3-comms-ttyC", "/tmp/ap3-comms-ttyD", "/tmp/ap3-comms-ttyE", "/tmp/ap3-comms-ttyF" };
		Process serialDevice = pair(ends[0], ends[1]), bluetoothDevice = pair(ends[2], ends[3]);
		PortParameters sp = serial("Serial"), bp = serial("Bluetooth");
		sp.setComPortNumber(ends[0]);
		bp.setComPortNumber(ends[2]);
		PortManager pm = PortManager.getInstance();
		int s = pm.createPort(1, sp), b = pm.createPort(1, bp);
		BlockingQueue<Integer> serialEvents = new LinkedBlockingQueue<Integer>(), bluetoothEvents = new LinkedBlockingQueue<Integer>();
		PortEventListener listener = e -> {
			if (e.getPortID() == s || e.getPortID() == b)
				(e.getPortID() == s ? serialEvents : bluetoothEvents).add(e.getStatus());
		};
		pm.addPortEventListener(listener, 1);
		try {
			assertTrue(pm.openPort(s, 3000, 1));
			assertTrue(pm.openPort(b, 3000, 1));
			// Ending socat removes both pty ends, which each open port has to report as status 1.
			serialDevice.destroy();
			bluetoothDevice.destroy();
			assertEquals(Integer.valueOf(1), serialEvents.poll(10, TimeUnit.SECONDS));
			assertEquals(Integer.valueOf(1), bluetoothEvents.poll(10, TimeUnit.SECONDS));
			assertFalse(pm.isConnected(s, 1));
			assertFalse(pm.isConnected(b, 1));
			// pair only waits for the paths to exist, so the old links must be gone first or pair
			// would return before the new pair is ready.
			bluetoothDevice.waitFor();
			bluetoothDevice = pair(ends[2], ends[3]);
			// Status 2 comes only once the Bluetooth port has been reopened on the new pair; the
			// serial port is not expected to come back.
			assertEquals(Integer.valueOf(2), bluetoothEvents.poll(20, TimeUnit.SECONDS));
			assertTrue(pm.isConnected(b, 1));
		} finally {
			pm.removePortEventListener(listener, 1);
			for (int id : new int[] { s, b }) {
				pm.closePort(id, 1);
				pm.deletePort(id, 1);
			}
			// destroy has no effect on a process that has already ended, so calling it again here
			// is harmless.
			serialDevice.destroy();
			bluetoothDevice.destroy();
		}
	}
}
