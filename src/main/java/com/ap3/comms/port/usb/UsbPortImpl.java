/*
 * Passes IUsbPort calls to one shared UsbNative object and adds a few checks. open refuses on
 * macOS, write turns some zero-byte results into PortException, and the USB lookups upper-case
 * their strings first. getInstance creates the single instance, and every UsbConnection that does
 * not use the javax-usb backend shares it, with ports told apart by portID.
 */
package com.ap3.comms.port.usb;

import com.ap3.comms.port.PortException;
import com.ap3.comms.port.PortParameters;
import com.ap3.jpos.trace.ServiceTracer;

import org.apache.commons.lang.SystemUtils;

/**
 * 
 * コモンポートのUSBネイティブの処理をしているクラスです。
 * 
 */
public class UsbPortImpl implements IUsbPort
{
	private static UsbPortImpl mInstance;
    private UsbNative iUsbNative;
    
    public static UsbPortImpl getInstance()
    {
        // Created on the first call and reused afterwards.
        if(mInstance == null)
            mInstance = new UsbPortImpl();
        return mInstance;
    }
    
    private UsbPortImpl()
    {
    	iUsbNative = new UsbNative();
    }
    
    /* (非 Javadoc)
     * @see com.ap3.comms.port.usb.IUsbPort#open(com.ap3.comms.port.PortParameters, int)
     */
    public boolean open(PortParameters portParameter, int portID) {

    	if (iUsbNative == null)
    		return false;
    	
    	boolean openResult = false;
    	
    	// On macOS, false is returned without calling native code.
    	if(SystemUtils.IS_OS_MAC_OSX == true || SystemUtils.IS_OS_MAC == true) {
    		return openResult;
    	}
    
		openResult = iUsbNative.open(portParameter.getUsbDeviceName(), portID);
		if (openResult) {
			ServiceTracer.getInstance().writeDebug(portID, this, "open in USBPort");
		} else {
			ServiceTracer.getInstance().writeDebug(portID, this, "failed to open in USBPort");
		}
		return openResult;
    
    }
    
    /* (非 Javadoc)
     * @see com.ap3.comms.port.usb.IUsbPort#close(int)
     */
    public boolean close(int portID) {

    	return iUsbNative.close(portID);

    }
    
    /* (非 Javadoc)
     * @see com.ap3.comms.port.usb.IUsbPort#write(byte[], int, int, int)
     */
    public int write(byte[] buffer, int start, int bufferLength, int portID) throws PortException {
    	int written = iUsbNative.write(buffer, start, bufferLength, portID);
    	
        // A zero count throws only when the native error code is neither 0 nor 997; in those two
        // cases the caller gets 0 and no exception.
        if(written == 0){
        	int errorCode = iUsbNative.getErrorCode(portID);

        	if(errorCode != 0 && errorCode != 997){
        		//エラーなし(0)とIO_PENDING(997)以外の場合
            	throw new PortException();
        	}
        }
        
        return written;
    }

    public int read(byte[] buffer, int portID)
    {

        
    	return iUsbNative.read(buffer, portID);


    }
    
    public int readAvailable(int portID)
    {
    	return iUsbNative.readAvailable(portID);
    }

    /* (非 Javadoc)
     * @see com.ap3.comms.port.usb.IUsbPort#isConnected(int)
     */
    public boolean isConnected(int portID){
    	return iUsbNative.isConnected(portID);
    }
    
    /* (非 Javadoc)
     * @see com.ap3.comms.port.usb.IUsbPort#checkUsbPort(java.lang.String, java.lang.String, java.lang.String)
     */
    public String checkUsbPort(String usbDeviceName,String vid,String pid){

    	// Upper-cases all three strings before the native lookup, so a null argument throws
    	// NullPointerException here.
    	return iUsbNative.checkUsbPort(usbDeviceName.toUpperCase(),vid.toUpperCase(),pid.toUpperCase());
    }
    
    /* (非 Javadoc)
     * @see com.ap3.comms.port.usb.IUsbPort#searchUsbPort(java.lang.String, java.lang.String)
     */
    public String[] searchUsbPort(String vid,String pid){
    	
    	return iUsbNative.searchUsbPort(vid.toUpperCase(),pid.toUpperCase());
    }

    /* (非 Javadoc)
     * @see com.ap3.comms.port.usb.IUsbPort#createPort()
     */
    public int createPort(){
    	return iUsbNative.createPort();
    }
    
    /* (非 Javadoc)
     * @see com.ap3.comms.port.usb.IUsbPort#deletePort(int)
     */
    public int deletePort(int portID){
    	return iUsbNative.deletePort(portID);
    }
    
	/**
	 * Does nothing; UsbConnection calls readHalt only when using the javax-usb backend.
	 */
	@Override
	public void readHalt() {}
}
