package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a receipt printer (a device, not rebuilt here). To GS a n (1D 61 n) it answers a 4-byte
 * automatic status back, to DLE EOT n (10 04 n) one real-time status byte; other bytes are print data.
 * Set to a model from 200 on, it wraps what it sends in BXL frames ("BXL\n", 2-byte length, data).
 * It serves Ethernet (the data port, and HTTP "200 OK" on port 80 of the same address), a serial device
 * path (one end of a socat pty pair), or the pipes of the stand-in USB device (StandInUsbServices).
 *
 * Run: StandInPrinter ip port [model]  |  StandInPrinter serial device-path [model]
 */
public class StandInPrinter {
	public static final byte[] ASB = { 0x14, 0x00, 0x00, 0x0F };
	public static final byte REAL_TIME_STATUS = 0x12;

	public volatile int model;
	volatile OutputStream out;
	private PrintStream log;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final ByteArrayOutputStream command = new ByteArrayOutputStream();
	private final List<Closeable> opened = new CopyOnWriteArrayList<Closeable>();

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: StandInPrinter ip port [model] | StandInPrinter serial device-path [model]");
			return;
		}
		StandInPrinter printer = new StandInPrinter();
		printer.log = System.out;
		printer.model = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		if (args[0].equals("serial"))
			printer.serial(args[1]);
		else
			printer.listen(args[0], Integer.parseInt(args[1]));
		System.out.println("stand-in printer ready on " + args[0] + " " + args[1]);
		Thread.sleep(Long.MAX_VALUE);
	}

	/** Ethernet: the data port, and HTTP on port 80, of ip. */
	public void listen(String ip, int port) throws IOException {
		InetAddress address = InetAddress.getByName(ip);
		final ServerSocket data = new ServerSocket(port, 50, address);
		final ServerSocket http = new ServerSocket(80, 50, address);
		opened.add(data);
		opened.add(http);
		thread(() -> {
			while (true) {
				Socket s = data.accept();
				opened.add(s);
				out = s.getOutputStream();
				thread(() -> pump(s.getInputStream()));
			}
		});
		thread(() -> {
			while (true) {
				Socket s = http.accept();
				thread(() -> {
					try (Socket c = s) {
						c.getInputStream().read(new byte[1024]);
						c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
						while (c.getInputStream().read() != -1)
							; // the client closes
					}
				});
			}
		});
	}

	/** Serial: a device path, e.g. one end of a socat pty pair. */
	public void serial(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		out = new FileOutputStream(path);
		opened.add(in);
		opened.add(out);
		thread(() -> pump(in));
	}

	/** The printer goes away: every port and connection closes. */
	public void stop() throws IOException {
		out = null;
		for (Closeable c : opened)
			c.close();
		opened.clear();
	}

	/** Print data received so far. */
	public synchronized byte[] printed() {
		return printed.toByteArray();
	}

	/** Takes what the host sent. */
	public synchronized void receive(byte[] data, int length) throws IOException {
		if (log != null)
			log.println("received:" + hex(data, length));
		for (int i = 0; i < length; i++) {
			command.write(data[i]);
			byte[] c = command.toByteArray();
			boolean gs = starts(c, 0x1D, 0x61), dle = starts(c, 0x10, 0x04);
			if ((gs || dle) && c.length == 3) {
				send(gs ? ASB : new byte[] { REAL_TIME_STATUS });
				command.reset();
			} else if (!gs && !dle) {
				printed.write(c, 0, c.length);
				command.reset();
			}
		}
	}

	/** Sends bytes to the host, in a BXL frame for models from 200 on. */
	public synchronized void send(byte[] data) throws IOException {
		OutputStream o = out;
		if (o == null)
			return;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		if (model >= 200)
			frame.write(new byte[] { 'B', 'X', 'L', '\n', (byte) (data.length >> 8), (byte) data.length });
		frame.write(data);
		o.write(frame.toByteArray());
		o.flush();
	}

	private static boolean starts(byte[] c, int first, int second) {
		return c[0] == first && (c.length < 2 || c[1] == second);
	}

	static String hex(byte[] data, int length) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++)
			s.append(String.format(" %02X", data[i]));
		return s.toString();
	}

	private void pump(InputStream in) throws IOException {
		byte[] buffer = new byte[512];
		for (int n; (n = in.read(buffer)) > 0;)
			receive(buffer, n);
	}

	interface Job {
		void run() throws IOException;
	}

	private static void thread(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (IOException e) {
				// closed: the connection or the printer went away
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
