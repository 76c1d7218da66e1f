package com.ap3.comms;

import com.ap3.comms.port.PortParameters;

import java.io.File;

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
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + HOST_END, "pty,raw,echo=0,link=" + PRINTER_END).inheritIO().start();
		PortJob.waitFor(() -> new File(HOST_END).exists() && new File(PRINTER_END).exists());
		printer.serial(PRINTER_END);
	}

	@AfterClass
	public static void stop() throws Exception {
		printer.stop();
		socat.destroy();
	}

	static PortParameters serial(String type) {
		PortParameters p = PortJob.params(type);
		p.setComPortNumber(HOST_END);
		return p;
	}

	@Test
	public void serialJob() throws Exception {
		PortJob.run(serial("Serial"), printer);
	}

	@Test
	public void openFailsWhereNoDeviceIs() throws Exception {
		PortParameters p = serial("Serial");
		p.setComPortNumber("/tmp/ap3-comms-none");
		PortJob.openFails(p);
	}

	@Test
	public void bluetoothJob() throws Exception {
		PortJob.run(serial("Bluetooth"), printer);
	}
}
