/*
 * Holds the checks shared by every port type's test. run creates and opens a port, sends two
 * status requests and a line of text, and checks that the real-time status byte arrives as data,
 * the four-byte ASB arrives through getStatusData and the text reaches the printer, then closes
 * and deletes the port. openFails checks that a failed open is quick and leaves the port
 * removable. waitFor polls a condition.
 */
package com.ap3.comms;

import static org.junit.Assert.*;

import com.ap3.comms.port.PortParameters;

import java.util.function.BooleanSupplier;

import standin.StandInPrinter;

/** What a caller does through PortManager, against a stand-in printer. */
class PortSession {
	/**
	 * StandInPrinter answers GS a 1 with the four-byte ASB and DLE EOT 1 with one real-time status
	 * byte.
	 */
	static final byte[] GS_A = { 0x1D, 0x61, 0x01 }, DLE_EOT = { 0x10, 0x04, 0x01 };

	static PortParameters params(String type) {
		PortParameters p = new PortParameters();
		p.setPortType(type);
		p.setLogicalName("printer-" + type);
		return p;
	}

	static void run(PortParameters params, StandInPrinter printer) throws Exception {
		PortManager pm = PortManager.getInstance();
		int id = pm.createPort(1, params);
		assertNotEquals(0, id);
		assertTrue(pm.openPort(id, 5000, 1));
		pm.write(id, GS_A, 1);
		pm.write(id, DLE_EOT, 1);
		pm.write(id, "hello\n", 1);
		// The ASB is kept apart as status, so only the real-time byte counts as available data.
		waitFor(() -> pm.readAvailable(id, 1) == 1);
		byte[] data = new byte[8];
		assertEquals(1, pm.read(id, data, 8, 200, 1));
		assertEquals(StandInPrinter.REAL_TIME_STATUS, data[0]);
		assertArrayEquals(StandInPrinter.ASB, pm.getStatusData(id));
		assertNull(pm.getStatusData(id));
		waitFor(() -> new String(printer.printed()).contains("hello\n"));
		assertTrue(pm.isConnected(id, 1));
		pm.closePort(id, 1);
		assertFalse(pm.isConnected(id, 1));
		assertTrue(pm.deletePort(id, 1));
	}

	// openPort returns false within its timeout, and the port can still be closed and deleted
	static void openFails(PortParameters params) throws Exception {
		PortManager pm = PortManager.getInstance();
		int id = pm.createPort(1, params);
		long start = System.currentTimeMillis();
		assertFalse(pm.openPort(id, 1000, 1));
		// The 1000 ms open timeout plus 1500 ms of slack.
		assertTrue(System.currentTimeMillis() - start < 2500);
		assertFalse(pm.isConnected(id, 1));
		pm.closePort(id, 1);
		assertTrue(pm.deletePort(id, 1));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks the condition every 20 ms and fails the test once 10 s have passed.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}
}
