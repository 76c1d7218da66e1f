/*
 * Checks PortManager's USB lookup and a USB session against the device provided by the javax.usb
 * services set up for the tests. searchUsbPort returns the serial numbers of devices matching a
 * vendor and product ID. checkUsbPort returns the given name only when that device has matching
 * IDs, and an empty string otherwise.
 */
package com.ap3.comms;

import static org.junit.Assert.*;

import com.ap3.comms.port.PortParameters;

import javax.usb.UsbHostManager;

import org.junit.Test;

import standin.StandInUsbServices;

// the stand-in USB printer that stubs' javax.usb.properties selects: 1504:0006, serial number STANDIN0001
public class UsbPortTest {
	PortManager pm = PortManager.getInstance();

	@Test
	public void searchAndCheckFindTheDeviceByItsIDs() {
		assertArrayEquals(new String[] { "STANDIN0001" }, pm.searchUsbPort("1504", "0006"));
		assertEquals(0, pm.searchUsbPort("1504", "0007").length);
		assertEquals("STANDIN0001", pm.checkUsbPort("STANDIN0001", "1504", "0006"));
		assertEquals("", pm.checkUsbPort("STANDIN0001", "0519", "0006"));
		assertEquals("", pm.checkUsbPort("OTHER", "1504", "0006"));
	}

	@Test
	public void openFailsForADeviceNotAttached() throws Exception {
		PortParameters p = PortSession.params("USB");
		p.setUsbDeviceName("OTHER");
		PortSession.openFails(p);
	}

	@Test(timeout = 30000)
	public void usbSession() throws Exception {
		PortParameters p = PortSession.params("USB");
		p.setUsbDeviceName(pm.searchUsbPort("1504", "0006")[0]);
		// The printer that answers the session is the one held by the StandInUsbServices that
		// UsbHostManager returns.
		PortSession.run(p, ((StandInUsbServices) UsbHostManager.getUsbServices()).printer);
	}
}
