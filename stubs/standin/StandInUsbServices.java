/*
 * Bytes submitted on the OUT pipe go straight to StandInPrinter.receive, and the printer's replies
 * collect in toHost. A submit on the IN pipe waits on that buffer, takes as many bytes as fit and
 * keeps the rest for the next read.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.usb.UsbAbortException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesListener;

/**
 * Stand-in for a USB device (no USB hardware here): javax.usb services whose root hub holds one printer,
 * with bulk OUT and IN pipes that feed a StandInPrinter. Its vendor ID, product ID (hex) and serial number
 * come from javax.usb.properties: standin.usb.vendorId, standin.usb.productId, standin.usb.serialNumber.
 * Only the members JavaxUsbPort calls answer; the others return null.
 */
public class StandInUsbServices implements UsbServices {
	public final StandInPrinter printer = new StandInPrinter();
	private final UsbHub rootHub;
	private boolean aborted;
	private final ByteArrayOutputStream toHost = new ByteArrayOutputStream() {
		@Override
		public synchronized void write(byte[] b, int off, int len) {
			super.write(b, off, len);
			notifyAll();
		}
	};

	public StandInUsbServices() throws UsbException {
		Properties p = UsbHostManager.getProperties();
		printer.out = toHost;
		UsbPipe out = proxy(UsbPipe.class, "isOpen", true, "syncSubmit", (Member) a -> {
			byte[] data = (byte[]) a[0];
			printer.receive(data, data.length);
			return data.length;
		});
		UsbPipe in = proxy(UsbPipe.class, "isOpen", true, "syncSubmit", (Member) a -> readToHost((byte[]) a[0]),
				"open", (Member) a -> abort(false), "abortAllSubmissions", (Member) a -> abort(true));
		UsbEndpoint outEndpoint = proxy(UsbEndpoint.class, "getType", UsbConst.ENDPOINT_TYPE_BULK, "getDirection", UsbConst.ENDPOINT_DIRECTION_OUT, "getUsbPipe", out);
		UsbEndpoint inEndpoint = proxy(UsbEndpoint.class, "getType", UsbConst.ENDPOINT_TYPE_BULK, "getDirection", UsbConst.ENDPOINT_DIRECTION_IN, "getUsbPipe", in);
		UsbInterface usbInterface = proxy(UsbInterface.class, "getUsbEndpoints", Arrays.asList(outEndpoint, inEndpoint));
		UsbConfiguration configuration = proxy(UsbConfiguration.class, "getUsbInterfaces", Arrays.asList(usbInterface));
		UsbDeviceDescriptor descriptor = proxy(UsbDeviceDescriptor.class,
				"idVendor", (short) Integer.parseInt(p.getProperty("standin.usb.vendorId", "1504"), 16),
				"idProduct", (short) Integer.parseInt(p.getProperty("standin.usb.productId", "0006"), 16));
		UsbDevice device = proxy(UsbDevice.class, "isUsbHub", false, "getUsbDeviceDescriptor", descriptor,
				"getSerialNumberString", p.getProperty("standin.usb.serialNumber", "STANDIN0001"), "getActiveUsbConfiguration", configuration);
		rootHub = proxy(UsbHub.class, "isUsbHub", true, "getAttachedUsbDevices", Arrays.asList(device));
	}

	public UsbHub getRootUsbHub() {
		return rootHub;
	}

	/**
	 * Listeners are ignored here, so attach and detach events are never sent; a javax.usb
	 * implementation reports devices as they are plugged in and removed.
	 */
	public void addUsbServicesListener(UsbServicesListener listener) {
	}

	public void removeUsbServicesListener(UsbServicesListener listener) {
	}

	public String getApiVersion() {
		return "1.0.2";
	}

	public String getImpVersion() {
		return "stand-in";
	}

	public String getImpDescription() {
		return "stand-in USB printer";
	}

	// the IN pipe: blocks until the printer sends, or until abortAllSubmissions
	private int readToHost(byte[] buffer) throws UsbException, InterruptedException {
		synchronized (toHost) {
			while (toHost.size() == 0 && !aborted)
				toHost.wait();
			if (aborted) {
				aborted = false;
				throw new UsbAbortException();
			}
			byte[] data = toHost.toByteArray();
			int n = Math.min(data.length, buffer.length);
			System.arraycopy(data, 0, buffer, 0, n);
			toHost.reset();
			toHost.write(data, n, data.length - n);
			return n;
		}
	}

	private Object abort(boolean abort) {
		synchronized (toHost) {
			aborted = abort;
			toHost.notifyAll();
		}
		return null;
	}

	interface Member {
		Object call(Object[] args) throws Exception;
	}

	// an interface whose named members return the value given, or call it when it is a Member
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Object... members) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i < members.length; i += 2)
			values.put((String) members[i], members[i + 1]);
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object value = values.get(method.getName());
			return value instanceof Member ? ((Member) value).call(args) : value;
		});
	}
}
