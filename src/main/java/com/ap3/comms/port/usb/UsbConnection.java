/*
 * Adapts a USB device to the common port interface. The constructor picks one of two backends.
 * open starts a daemon reader thread that polls the link, reopens it when it is down, copies
 * received bytes into a shared queue and fires status events to registered listeners. readPort and
 * readPortAvailable consume that queue, and close stops the thread before closing the port. Call
 * createPort first, because the reader thread and events use the id it stores, and call open
 * before reading, because usbBuffer exists only once open has built the reader.
 */
package com.ap3.comms.port.usb;

import com.ap3.comms.PortEvent;
import com.ap3.comms.port.IPortConnection;
import com.ap3.comms.port.PortException;
import com.ap3.comms.port.PortParameters;
import com.ap3.comms.port.usb.javaxusb.JavaxUsbPort;
import com.ap3.jpos.trace.BinaryTracer;
import com.ap3.jpos.trace.ServiceTracer;
import com.ap3.jpos.util.BQueue;
import com.ap3.jpos.util.CommonUtility;

import java.util.EventListener;
import java.util.Vector;

import org.apache.commons.lang.SystemUtils;

/**
 * 
 * コモンポートのUSB接続を処理しているクラスです。
 * 
 */
public class UsbConnection implements IPortConnection{

	/**
	 * Chosen once in the constructor; every port operation in this class goes through it.
	 */
	private IUsbPort usbPort;
	private PortParameters usbParameter;
	/**
	 * Holds only the most recently added listener, so removePortEventListener removes just that
	 * one from the list.
	 */
	private UsbPortEventListener listener;
	private Vector<Object> usbPortEventListenerList;
	private Thread readingThread;
	private UsbReadThread readingThreadRunner;
	/**
	 * Filled by the reader thread and drained by readPort; each new UsbReadThread replaces it, so
	 * bytes left over from an earlier session are dropped on reopen.
	 */
	private BQueue<Byte> usbBuffer;
	/**
	 * Set only by createPort; the reader thread and fired events use this value, not the portID
	 * argument given to open.
	 */
	private int portID;
	private BinaryTracer binTracer;
	
	private boolean useJavaxUsb;
	
	public UsbConnection(){
		this("open");
	}
	
	public UsbConnection(String jniType){
		// The javax-usb backend is used only on Linux with type "open" (any case), which the
		// no-arg constructor passes; any other OS or type shares the native singleton.
		if ((SystemUtils.IS_OS_LINUX == true) && (jniType.equalsIgnoreCase("open"))) {
			useJavaxUsb = true;
		} else {
			useJavaxUsb = false;
		}		
		if (useJavaxUsb == true) {
			ServiceTracer.getInstance().writeDebug(portID, this, "useJavaxUsb in USBConnection:"+portID);	
			usbPort = new JavaxUsbPort();
		} else {
			usbPort = UsbPortImpl.getInstance();
		}

        //Initialize the listeners
		usbPortEventListenerList = new Vector<Object>();
	}

	/**
	 * Builds one event and calls each listener synchronously on the caller's thread, normally the
	 * reader thread; the list lock stops other threads adding or removing listeners mid-dispatch.
	 */
	private void fireUsbEvent(int status) {

		PortEvent e = new PortEvent(this, portID, status);

		synchronized (usbPortEventListenerList) {
			for (int x = 0; x < usbPortEventListenerList.size(); x++) {
				((UsbPortEventListener) usbPortEventListenerList
						.elementAt(x)).usbEvent(e);
			}
		}
	}

	/* (非 Javadoc)
	 * @see com.ap3.comms.port.IPortConnection#addPortEventListener(java.util.EventListener)
	 */
	@Override
	public void addPortEventListener(EventListener listener) {
		ServiceTracer.getInstance().writeDebug(portID, this, "Added USB Port Event Listener:"+portID);
		this.listener = (UsbPortEventListener) listener;
		synchronized (usbPortEventListenerList) {
			usbPortEventListenerList.addElement(listener);
		}
	}

	/* (非 Javadoc)
	 * @see com.ap3.comms.port.IPortConnection#removePortEventListener()
	 */
	@Override
	public void removePortEventListener() {
		ServiceTracer.getInstance().writeDebug(portID, this, "Removed USB Port Event Listener:"+portID);
		synchronized (usbPortEventListenerList) {
			usbPortEventListenerList.removeElement(listener);
		}
		listener = null;
	}

	/* (非 Javadoc)
	 * @see com.ap3.comms.port.IPortConnection#open(com.ap3.comms.port.PortParameters, int)
	 */
	@Override
	public boolean open(PortParameters portParameter, int portID){

		ServiceTracer.getInstance().writeDebug(portID, this, "open in USBConnection:"+portID);
		this.usbParameter		=	portParameter;
		// The reader starts only if the backend opened; on failure no thread or tracer is created,
		// so a later close returns at once.
		if(usbPort.open(usbParameter, portID)){

			readingThreadRunner = new UsbReadThread();
			readingThread		= new Thread(readingThreadRunner);
			// Daemon, so a connection that is never closed does not keep the JVM alive.
			readingThread.setDaemon(true);
			readingThread.start();
		}else{
			return false;
		}

		binTracer = new BinaryTracer(portParameter.getLogicalName(), ServiceTracer.getInstance());
		binTracer.startBinaryTracer();

		return true;

	}

	/* (非 Javadoc)
	 * @see com.ap3.comms.port.IPortConnection#close(int)
	 */
	@Override
	public void close(int portID) {
		ServiceTracer.getInstance().writeDebug(portID, this, "close in UsbConnection:"+portID);
		if(readingThreadRunner == null){
			return;
		}

		// halt only clears the loop flag; the thread ends after its current sleep or read returns.
		readingThreadRunner.halt();

		// With javax-usb, poll up to three times at 100 ms (about 300 ms) for the reader to end,
		// then ask the backend to abort its read so the join below can finish; the native backend
		// joins directly.
		for (int waitCount = 0; this.useJavaxUsb && waitCount < 3; waitCount++) {
			CommonUtility.Sleep(100);
			if (!readingThread.isAlive()) {
				break;
			}
		}
		if(this.useJavaxUsb && readingThread.isAlive()){
			readingThreadRunner.readHalt();
		}
		
		try {
			// join has no timeout, so close waits until run returns.
			readingThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		readingThreadRunner = null;
		readingThread		= null;

		// The port closes only after the reader has stopped, so run never reads from a closed
		// port.
		usbPort.close(portID);
		binTracer.stopBinaryTracer();

	}

	/* (非 Javadoc)
	 * @see com.ap3.comms.port.IPortConnection#writePort(byte[], int)
	 */
	@Override
	public int writePort(byte[] buffer,int portID) throws PortException{
		int sentSize;

		// Sends the whole array from offset 0; the tracer logs only the sentSize bytes the backend
		// reports.
		sentSize = usbPort.write(buffer,0,buffer.length, portID);

		binTracer.write(buffer, sentSize);

		return sentSize;
	}

	/**
	 * Pops up to len bytes from the queue, retrying every 10 ms until len is reached or timeout ms
	 * pass, and returns the count gathered. Example: len 4, timeout 100, two bytes queued and none
	 * arriving gives 2 after about 100 ms. With timeout 0 or less the loop never runs and 0 is
	 * returned.
	 */
	public int readPort(byte[] buffer, int len, int timeout ,int portID){

		long dwStartTime = System.currentTimeMillis();

		// One extra 30 ms wait up front when too few bytes are queued, giving the reader thread
		// time to add more.
		if(usbBuffer.getLength() < len){
			CommonUtility.Sleep(30);
		}

		int idx = 0;
		while(System.currentTimeMillis() - dwStartTime < timeout){

			while(usbBuffer.getLength() > 0){
				buffer[idx++] = usbBuffer.pop();

				if(idx == len){
					break;
				}
			}

			if(idx == len){
				break;
			}else{
				CommonUtility.Sleep(10);
				continue;
			}
		}

		return idx;
	}

	/* (非 Javadoc)
	 * @see com.ap3.comms.port.IPortConnection#readPortAvailable(int)
	 */
	@Override
	public int readPortAvailable(int portID){
		return usbBuffer.getLength();
	}

	/* (非 Javadoc)
	 * @see com.ap3.comms.port.IPortConnection#IsCTS(int)
	 */
	@Override
	public boolean IsCTS(int portID) {
		// Reports the backend's connection state; no CTS line is read.
		return usbPort.isConnected(portID);
	}

	/* (非 Javadoc)
	 * @see com.ap3.comms.port.IPortConnection#setWriting(int, boolean)
	 */
	@Override
	public void setWriting(int portID, boolean writing) {
		//ソフトウェア的なflowがこのクラスにはないので何もしない。
	}

	/* (非 Javadoc)
	 * @see com.ap3.comms.port.IPortConnection#createPort()
	 */
	public int createPort(){
		// The id is also stored for the reader thread and events.
		portID = usbPort.createPort();
		return portID;
	}
	
	/* (非 Javadoc)
	 * @see com.ap3.comms.port.IPortConnection#deletePort(int)
	 */
	public int deletePort(int portID){
		return usbPort.deletePort(portID);
	}


	class UsbReadThread implements Runnable{

		private boolean running;
		private boolean connState;

		public UsbReadThread(){

			running				= true;
			connState			= false;
			// Building a reader replaces the outer queue, which is why readPort needs open to have
			// run.
			usbBuffer			= new BQueue<Byte>();
		}

		public void halt(){
			running=false;
		}
		
		public void readHalt() {
			if (useJavaxUsb == true) {				
				usbPort.readHalt();
			}
		}

		@Override
		public void run() {

			// At most 512 bytes are taken per poll; larger bursts arrive over later polls.
			byte[] buffer = new byte[512];
			int readed;

			while(running){

				CommonUtility.Sleep(100);

				// When disconnected, one reopen is tried. connState makes event 1 fire only on a
				// connected-to-disconnected change and event 2 only on the reverse, so listeners
				// see each change once.
				if(!IsCTS(portID)){
					openUSB(0,portID);
					
					if(!IsCTS(portID)){
						if(connState){
							connState = false;
							//切断
							fireUsbEvent(1);							
						}
						// Backs off 500 ms before the next reopen attempt.
						CommonUtility.Sleep(500);
						continue;
					}else{
						if(!connState){
							connState = true;
							//接続
							fireUsbEvent(2);							
						}
					}
				}else{
					if(!connState){
						connState = true;
						//接続
						fireUsbEvent(2);						
					}
				}

				CommonUtility.Sleep(100);
				readed = usbPort.read(buffer,portID);
				if(readed > 0){
					for(int i = 0 ; i < readed; i++){
						usbBuffer.addLast(buffer[i]);
						// Clears each slot after copying.
						buffer[i] = 0;
					}

					//受信データあり
					fireUsbEvent(0);
				}
			}
		}
	}

	/**
	 * Reopens with the parameters saved by open; the timeout argument is not used.
	 */
	public boolean openUSB(int timeout,int portID){
		ServiceTracer.getInstance().writeDebug(portID, this, "openUSB in USBConnection:"+portID);
		return usbPort.open(usbParameter, portID);
	}
}
