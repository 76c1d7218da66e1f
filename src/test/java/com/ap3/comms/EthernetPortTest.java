/*
 * Exercises PortManager's Ethernet ports against a StandInPrinter on a loopback address at TCP
 * port 9100, started once for the class. Tests that make the device vanish start their own printer
 * on another loopback address, so the shared one keeps running. The cases cover a full session,
 * one connection shared by device types 1 and 2, loss and return heard by a listener, failing
 * opens and unknown port types, and status bytes separated from data.
 */
package com.ap3.comms;

import static org.junit.Assert.*;

import com.ap3.comms.port.PortException;
import com.ap3.comms.port.PortParameters;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInPrinter;

public class EthernetPortTest {
	static final String IP = "127.0.0.2";
	static StandInPrinter printer = new StandInPrinter();
	PortManager pm = PortManager.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		printer.listen(IP, 9100);
	}

	@AfterClass
	public static void stop() throws Exception {
		printer.stop();
	}

	static PortParameters ethernet(String ip) {
		PortParameters p = PortSession.params("Ethernet");
		p.setIpAddress(ip);
		p.setTcpPort(9100);
		return p;
	}

	@Test
	public void ethernetSession() throws Exception {
		PortSession.run(ethernet(IP), printer);
	}

	@Test
	public void deviceTypesShareOneConnectionUntilTheLastCloses() throws Exception {
		int id = pm.createPort(1, ethernet(IP));
		// The same parameters under device type 2 give back type 1's id, so both share one
		// connection.
		assertEquals(id, pm.createPort(2, ethernet(IP)));
		assertTrue(pm.openPort(id, 3000, 1));
		assertTrue(pm.openPort(id, 3000, 2));
		// Closing for type 1 leaves the connection up for type 2; only the last close drops it.
		pm.closePort(id, 1);
		assertTrue(pm.isConnected(id, 2));
		pm.closePort(id, 2);
		assertFalse(pm.isConnected(id, 2));
		assertTrue(pm.deletePort(id, 1));
		assertTrue(pm.deletePort(id, 2));
		// Each device type's delete succeeds once, so a repeated delete for type 2 returns false.
		assertFalse(pm.deletePort(id, 2));
	}

	@Test
	public void listenerHearsDisconnectAndReconnect() throws Exception {
		StandInPrinter other = new StandInPrinter();
		other.listen("127.0.0.4", 9100);
		PortParameters p = ethernet("127.0.0.4");
		p.setHttpRetryCount(1);
		p.setHttpConnInterval(100);
		int id = pm.createPort(1, p);
		BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
		PortEventListener listener = e -> {
			if (e.getPortID() == id)
				events.add(e.getStatus());
		};
		pm.addPortEventListener(listener, 1);
		try {
			assertTrue(pm.openPort(id, 3000, 1));
			other.stop();
			assertEquals(Integer.valueOf(1), events.poll(10, TimeUnit.SECONDS));
			assertFalse(pm.isConnected(id, 1));
			other.listen("127.0.0.4", 9100);
			Integer status;
			// Skips any further status-1 notices while the device is away. The first other status,
			// or null after 10 s of silence, must be 2.
			while ((status = events.poll(10, TimeUnit.SECONDS)) != null && status == 1)
				;
			assertEquals(Integer.valueOf(2), status);
			assertTrue(pm.isConnected(id, 1));
		} finally {
			pm.removePortEventListener(listener, 1);
			pm.closePort(id, 1);
			pm.deletePort(id, 1);
			other.stop();
		}
	}

	@Test
	public void openWhereNothingListensFailsWithinItsTimeout() throws Exception {
		PortSession.openFails(ethernet("127.0.0.9"));
	}

	@Test(expected = PortException.class)
	public void unknownPortTypeThrows() throws Exception {
		pm.createPort(1, PortSession.params("Parallel"));
	}

	// ASB and ink ASB go to the status, the newest status is the one kept, an invalid byte inside a status
	// sequence passes the sequence on as data, and from model 200 on the printer's bytes come in BXL frames,
	// which a read may split (here the test frames and splits them itself)
	@Test
	public void statusIsSplitFromData() throws Exception {
		for (int model : new int[] { 0, 200 }) {
			PortParameters p = ethernet(IP);
			p.setPrinterModel(model);
			// The printer frames its DLE EOT reply for model 200, so the one-byte read below also
			// covers unframing.
			printer.model = model;
			int id = pm.createPort(1, p);
			assertTrue(pm.openPort(id, 3000, 1));
			pm.write(id, PortSession.DLE_EOT, 1);
			byte[] data = new byte[8];
			assertEquals(1, pm.read(id, data, 1, 3000, 1));
			// Set back to 0 so printer.send does not wrap again the bytes this test frames itself.
			printer.model = 0;
			byte[] bytes = { 0x35, 0x40, 0x40, 0x00, 0x14, 0x00, 0x00, 0x0F, 'A', 0x14, 0x00, 0x41 };
			// Prepends "BXL\n" and a two-byte length 0, 12, making an 18-byte frame.
			if (model >= 200)
				bytes = ByteBuffer.allocate(6 + bytes.length).put(new byte[] { 'B', 'X', 'L', '\n', 0, (byte) bytes.length }).put(bytes).array();
			// The pieces 0-3, 3-10 and 10-end, sent 300 ms apart, split the input mid-sequence.
			// For model 0 the first piece ends inside the first four bytes, and for model 200
			// inside the frame header.
			for (int[] piece : new int[][] { { 0, 3 }, { 3, 10 }, { 10, bytes.length } }) {
				printer.send(Arrays.copyOfRange(bytes, piece[0], piece[1]));
				Thread.sleep(300);
			}
			assertEquals(4, pm.read(id, data, 4, 3000, 1));
			// The data is 'A' followed by the sequence 0x14 0x00 0x41, passed on as data. The four
			// bytes 0x14 0x00 0x00 0x0F equal ASB and are kept as status.
			assertArrayEquals(new byte[] { 'A', 0x14, 0x00, 0x41 }, Arrays.copyOf(data, 4));
			assertArrayEquals(StandInPrinter.ASB, pm.getStatusData(id));
			// The status is handed out once, so a second call returns null.
			assertNull(pm.getStatusData(id));
			pm.closePort(id, 1);
			pm.deletePort(id, 1);
		}
	}
}
