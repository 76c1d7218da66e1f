/*
 * Java side of the native USB library: the static initializer loads a library whose name includes
 * the JVM bit string, and each method calls into it by port id.
 */
package com.ap3.comms.port.usb;

import com.ap3.jpos.util.CommonUtility;

public class UsbNative {

    /* our jni name */
	private static final String JNI_NAME = "ap3" + CommonUtility.getJavaBitsString() + "usb";

    static {
        try {
        	// A load failure is only printed, so the class still loads and each native call then
        	// throws UnsatisfiedLinkError.
        	System.loadLibrary(JNI_NAME);
        } catch(UnsatisfiedLinkError ule) {
        ule.printStackTrace();
        }
    }	
	
	
	public native boolean open(String deviceName, int portID);
	public native boolean close(int portID);
	public native int write(byte[] buffer, int start, int bufferLength, int portID);
	public native int read(byte[] buffer, int portID);
	public native int readAvailable(int portID);
	public native boolean isConnected(int portID);
	public native int getErrorCode(int portID);
	
	public native int createPort();
	public native int deletePort(int portID);

	public native String checkUsbPort(String usbDeviceName,String usbVendorId,String usbProductId);
	public native String[] searchUsbPort(String usbVendorId,String usbProductId);	
}
