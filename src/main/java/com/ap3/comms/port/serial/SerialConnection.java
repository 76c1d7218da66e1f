/*
 * Adapts a serial port to the port-connection interface by choosing one of three backends at
 * construction. Received bytes from any backend go into one shared byte queue, which readPort
 * drains. On the native backend a daemon reader thread polls the port every 100 ms, tracks
 * connection changes and fires data, disconnect and connect events to the registered listeners. On
 * the two driver backends a callback listener does that work, and a helper thread reopens
 * Bluetooth links after a disconnect. createPort sets the portID field that the reader, the
 * callbacks and the trace messages use, and close undoes what open started.
 */
package com.ap3.comms.port.serial;

import com.ap3.comms.PortEvent;
import com.ap3.comms.port.IPortConnection;
import com.ap3.comms.port.PortException;
import com.ap3.comms.port.PortParameters;
import com.ap3.comms.port.serial.javaxcomm.IbmCommSerialPort;
import com.ap3.comms.port.serial.javaxcomm.JNICommSerialPortEventListener;
import com.ap3.comms.port.serial.javaxcomm.JavaxCommSerialPort;
import com.ap3.jpos.trace.BinaryTracer;
import com.ap3.jpos.trace.ServiceTracer;
import com.ap3.jpos.util.BQueue;
import com.ap3.jpos.util.CommonUtility;

import java.util.EventListener;
import java.util.Vector;

import org.apache.commons.lang.SystemUtils;

public class SerialConnection implements IPortConnection {
	private ISerialPort serialPort;
	private PortParameters serialParameter;

	/**
	 * On Linux this value is pushed into the port parameters on every open: 50 for either driver
	 * backend and 64 for the native one.
	 */
	private int outputBufferSize;
	/**
	 * Milliseconds writePort sleeps after each write: 80 for the Sun driver, 0 for IBM and 50 for
	 * native.
	 */
	private int flowcontrolDelayTime;

	/**
	 * Holds only the most recently added listener, which is the one removePortEventListener
	 * removes.
	 */
	private BSerialPortEventListener listener;
	private Vector<Object> serialPortEventListenerList;
	private int portID;
	private Thread readingThread;
	private SerialReadThread readingThreadRunner;
	
	private boolean useJavaxComm=false;
	private boolean useIbmComm=false;
	private CommSerialListener commSerialListener;
	
	/**
	 * Filled by the reader thread or the driver callback and emptied by readPort, so bytes wait
	 * here between the two sides.
	 */
	private BQueue<Byte> serialBuffer;
	
	private BinaryTracer binTracer;
	
	/**
	 * Created only when a Bluetooth port reports a disconnect through a driver backend, and joined
	 * by close.
	 */
	private BluetoothReconnectThreadRunnable btReconnectRunnable;
	private Thread btReconnectThread;

	public SerialConnection() {
		this("open");
	}
	/**
	 * On Linux, "ibm" or "open" selects a driver backend only if its driver class can be loaded;
	 * "internal", any other string, a missing class or a non-Linux system leaves both flags false
	 * and falls through to the native singleton. For example, "open" without the Sun driver gives
	 * outputBufferSize 64 and a 50 ms delay.
	 */
	public SerialConnection(String jniType) {
		
		if(SystemUtils.IS_OS_LINUX){
			if(jniType.equalsIgnoreCase("internal")){
				useJavaxComm=false;
			}else{
				if(jniType.equalsIgnoreCase("ibm")){
					String IbmClassName="com.ibm.comm.NSCommDriver";
					try {
						Class.forName(IbmClassName);
						useIbmComm=true;
					} catch (ClassNotFoundException e1) {
						ServiceTracer.getInstance().writeError(portID, this, "com.ibm.comm.NSCommDriver:"+portID);
					}
				}
				if(jniType.equalsIgnoreCase("open")){
					String SunClassName="com.sun.comm.LinuxDriver";
					try {
						Class.forName(SunClassName);
						useJavaxComm=true;
					} catch (ClassNotFoundException e) {
						ServiceTracer.getInstance().writeError(portID, this, "not exist com.sun.comm.LinuxDriver:"+portID);
					}		
				}				
			}
		}else{
			useJavaxComm=false;
		}

		if(useJavaxComm){
			ServiceTracer.getInstance().writeDebug(portID, this, "useJavaxComm in SerialConnection:"+portID);
			outputBufferSize=50;
			flowcontrolDelayTime=80;
			commSerialListener=null;
			
			serialPort = new JavaxCommSerialPort();			
		}else if(useIbmComm){
			ServiceTracer.getInstance().writeDebug(portID, this, "useIbmComm in SerialConnection:"+portID);
			outputBufferSize=50;
			flowcontrolDelayTime=0;
			commSerialListener=null;
			
			serialPort = new IbmCommSerialPort();
		}else{
			outputBufferSize = 64;
			flowcontrolDelayTime = 50;
			serialPort = SerialPortImpl.getInstance();
		}
		
		serialPortEventListenerList = new Vector<Object>();
		
		serialBuffer = new BQueue<Byte>();
	}

	/**
	 * Builds one PortEvent and passes it to each listener in order, holding the list lock so add
	 * and remove wait until delivery ends; each entry is cast to BSerialPortEventListener.
	 */
	private void fireSerialEvent(int status) {
		PortEvent e = new PortEvent(this, portID, status);
		synchronized (serialPortEventListenerList) {
			for (int x = 0; x < serialPortEventListenerList.size(); x++)
				((BSerialPortEventListener) serialPortEventListenerList.elementAt(x)).serialEvent(e);
		}
	}


	
	/**
	 * The argument must be a BSerialPortEventListener, or the cast throws ClassCastException
	 * before anything is added.
	 */
	public void addPortEventListener(EventListener listener) {
		ServiceTracer.getInstance().writeDebug(portID,this, "Add Serial Port Event Listener");
		this.listener = (BSerialPortEventListener)listener;
		synchronized(serialPortEventListenerList){
			serialPortEventListenerList.addElement(listener);
		}	
	}

	public void removePortEventListener() {
		ServiceTracer.getInstance().writeDebug(portID,this, "Removed Serial Port Event Listener");
		synchronized(serialPortEventListenerList){
			serialPortEventListenerList.removeElement(listener);
		}
		listener = null;
	}

	/**
	 * Stores the parameters for later reopening and opens the port. Only on success does it clear
	 * the queue, attach the backend's reader and start binary tracing. The return value is the
	 * connection check, made even if the open failed.
	 */
	public boolean open(PortParameters portParameter, int portID) {
		ServiceTracer.getInstance().writeDebug(portID,this,"open in SerialConnection");

		this.serialParameter = portParameter;

		if (SystemUtils.IS_OS_LINUX) {
			serialParameter.setOutputBufferSize(outputBufferSize);
		}

		ServiceTracer.getInstance().writeDebug(portID,this,"Serial Port OutputBufferSize : " + serialParameter.getOutputBufferSize());


		if (serialPort.open(serialParameter, portID)) {
			serialBuffer.clear();
			if(useJavaxComm){
				commSerialListener = new CommSerialListener();
				((JavaxCommSerialPort) serialPort).addJNICommSerialEventListener(commSerialListener);		
			}else if(useIbmComm){
				commSerialListener = new CommSerialListener();
				((IbmCommSerialPort) serialPort).addJNICommSerialEventListener(commSerialListener);		
			}else{
				// Native backend only: a daemon thread polls the port, so it does not keep the JVM
				// alive.
				this.readingThreadRunner = new SerialReadThread();
				this.readingThread = new Thread(readingThreadRunner);
				this.readingThread.setDaemon(true);
				this.readingThread.start();
			}
			
			binTracer = new BinaryTracer(portParameter.getLogicalName(), ServiceTracer.getInstance());
			binTracer.startBinaryTracer();
		}

		return IsCTS(portID);
	}

	/**
	 * Stops the reader or detaches the driver listener, waits for any Bluetooth reconnect thread,
	 * then closes the port. If open never attached a reader, it returns before closing the port or
	 * stopping the tracer.
	 */
	public void close(int portID) {
		ServiceTracer.getInstance().writeDebug(portID,this, "close in SerialConnection");
		if(!useJavaxComm && !useIbmComm){
			if (readingThreadRunner == null)
				return;
	
			readingThreadRunner.halt();
			
			try {
				readingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	
			this.readingThreadRunner = null;
			this.readingThread = null;
		}else{
			if (commSerialListener == null)
				return;

			if (serialParameter.isBluetooth()) {
				if (btReconnectRunnable != null)
					btReconnectRunnable.halt();
				
				try {
					if (btReconnectThread != null)
						btReconnectThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if(useJavaxComm){
				((JavaxCommSerialPort) serialPort).removeJNICommSerialEventListener();
			}else{
				((IbmCommSerialPort) serialPort).removeJNICommSerialEventListener();
			}
			
			commSerialListener=null;
		}
		
		serialPort.close(portID);
		
		binTracer.stopBinaryTracer();

		
		// Pause after closing, 1 s, or 4 s in total for Bluetooth, before the caller can reopen.
		CommonUtility.Sleep(1000);
		
		if (serialParameter.isBluetooth()) {
			CommonUtility.Sleep(3000);
		}
		
	}

	/**
	 * Writes the whole buffer, traces only the bytes actually written, then sleeps the backend's
	 * delay to pace output.
	 */
	public int writePort(byte[] buffer, int portID) throws PortException {
		int writtenBytes = serialPort.write(buffer, 0, buffer.length, portID);
		binTracer.write(buffer, writtenBytes);
		CommonUtility.Sleep(flowcontrolDelayTime);
		return writtenBytes;
	}

	/**
	 * Polls the queue until len bytes are copied or timeout ms pass, and returns the count copied.
	 * Example: len 4 with 2 bytes queued sleeps 30 ms, copies 2, then rechecks every 10 ms. A
	 * timeout of 0 or less returns 0 without copying.
	 */
	public int readPort(byte[] buffer, int len, int timeout, int portID) throws PortException {
		int idx = 0;
		long dwStartTime = System.currentTimeMillis();
		
		if(serialBuffer.getLength()<len) {
			CommonUtility.Sleep(30);
		}

		while ((System.currentTimeMillis() - dwStartTime) < timeout) {

			// Stops at len, so bytes beyond the request stay queued for the next call.
			while(serialBuffer.getLength()>0) {
				buffer[idx++] = serialBuffer.pop();
				if (idx==len)
					break;
			}
	
			if (idx==len) {
				return idx;
			}
			
			CommonUtility.Sleep(10);
		}

		return idx;
	}

	public int readPortAvailable(int portID) {
		return serialBuffer.getLength();
	}
	
	/**
	 * An IllegalStateException from the backend counts as not connected.
	 */
	public boolean IsCTS(int portID) {
		try {
			return serialPort.isConnected(portID);
		} catch (IllegalStateException ise) {
			return false;
		}
	}

	public int createPort() {
		this.portID = serialPort.createPort();
		return portID;
	}

	public int deletePort(int portID) {
		return serialPort.deletePort(portID);
	}

	public void setWriting(int portID, boolean writing) {

	}

	// Event status codes: 0 = data received, 1 = disconnected, 2 = connected
	class SerialReadThread implements Runnable {
		private boolean running;
		/**
		 * Starts false, so the first connected pass fires status 2 once.
		 */
		private boolean connState = false;
		public SerialReadThread() {
			super();
			this.running = true;
			serialBuffer.clear();
		}

		public void halt() {
			running = false;
		}

		/**
		 * Each pass sleeps 100 ms and checks the link. On a Bluetooth port it tries one reopen
		 * when the link is down. It fires 1 or 2 only when connState changes, then reads up to 512
		 * bytes into the queue and fires 0 if any arrived. A pass that just reported a disconnect
		 * skips the read.
		 */
		public void run() {
			ServiceTracer.getInstance().writeDebug(portID,this, "SerialReadThread start in SerialConnection");
			byte[] buffer = new byte[512];
			int readed = 0;
			
			while (running) {
				CommonUtility.Sleep(100);
				
				if (!IsCTS(portID)){
					if (serialParameter.isBluetooth()) { 
						openSerial(0, portID);
					}
					
					if(!IsCTS(portID)){
						if (connState) {
							connState = false;
							fireSerialEvent(1);
							continue;
						}
					} else if (!connState) {
						connState = true;
						fireSerialEvent(2);
					}
				} else {
					if (!connState){
						connState = true;
						fireSerialEvent(2);
					}
				}
				
				readed = serialPort.read(buffer, portID);

				if (readed > 0) {
					for (int i = 0; i < readed; i++) {
						serialBuffer.addLast(buffer[i]);
					}

					fireSerialEvent(0);
				}
			}
		}
	}
	
	/**
	 * Runs on the driver's event thread: 0 moves available bytes into the queue, 1 and 2 are
	 * forwarded to listeners.
	 */
	class CommSerialListener implements JNICommSerialPortEventListener{
		public CommSerialListener() {
		}
		
		public void serialEvent(PortEvent e) {
			switch(e.getStatus()){
				case 0:
					// Sizes the buffer to the count the driver reports as available.
					int readed = serialPort.readAvailable(portID);
					byte[] buffer = new byte[readed];
					readed = serialPort.read(buffer, readed);
					
					if (readed > 0) {
						for (int i = 0; i < readed; i++) {
							serialBuffer.addLast(buffer[i]);
						}
						fireSerialEvent(0);
					}
					break;
				// With no break, status 1 falls through to the case below and is forwarded after
				// any Bluetooth reconnect thread starts.
				case 1:
					if (serialParameter.isBluetooth()) {
						btReconnectRunnable = new BluetoothReconnectThreadRunnable();
						btReconnectThread = new Thread(btReconnectRunnable); 
						btReconnectThread.start();
					}
				case 2:
					fireSerialEvent(e.getStatus());
					break;
			}
		}
	}
	
	/**
	 * Only called on the driver backends, so the cast is to the Sun port when useJavaxComm is set
	 * and to the IBM port otherwise.
	 */
	private boolean openBluetooth() {
		ServiceTracer.getInstance().writeDebug(portID, this, "bluetoothOpen in SerialConnection");
		boolean ret = false;
		
		if(useJavaxComm){
			ret = ((JavaxCommSerialPort)serialPort).openBluetooth(serialParameter, portID);
		}else{
			ret = ((IbmCommSerialPort)serialPort).openBluetooth(serialParameter, portID);
		}
		
		return ret;
	}
	
	/**
	 * Waits 3 s before and 5 s after closing the Bluetooth link.
	 */
	private void closeBluetooth(int portID) {
		ServiceTracer.getInstance().writeDebug(portID, this, "closeBluetooth in SerialConnection");

		CommonUtility.Sleep(3000);
		if(useJavaxComm){
			((JavaxCommSerialPort)serialPort).closeBluetooth(portID);
		}else{
			((IbmCommSerialPort)serialPort).closeBluetooth(portID);
		}
		CommonUtility.Sleep(5000);
	}	
	
	class BluetoothReconnectThreadRunnable implements Runnable {
		private boolean running;
		
		public BluetoothReconnectThreadRunnable(){
			super();
			running = true;
		}

		public void halt() {
			running = false;
		}
		
		/**
		 * Closes the link, then retries opening every 3 s until it succeeds or halt is called.
		 * After the loop ends it waits 2.5 s and fires connected twice, 1 s apart.
		 */
		public void run() {
			closeBluetooth(portID);

			while (true) {
				if (!running)
					break;

				if (openBluetooth())
					break;

				ServiceTracer.getInstance().writeLog(portID, this, "retry open the bluetooth in comm serial.");
				CommonUtility.Sleep(3000);
			}
			CommonUtility.Sleep(2500);

			ServiceTracer.getInstance().writeLog(portID, this, "success to retry-open the bluetooth in comm serial.");			
			fireSerialEvent(2);
			CommonUtility.Sleep(1000);
			fireSerialEvent(2);
		}
	}
	
	/**
	 * Reopens with the parameters saved by open; the reader thread calls it when a Bluetooth link
	 * drops. The result is the connection check, not the open result.
	 */
	public boolean openSerial(int timeout, int portID) {
		ServiceTracer.getInstance().writeDebug(portID,this,"open in SerialConnection");

		if (SystemUtils.IS_OS_LINUX) {
			serialParameter.setOutputBufferSize(outputBufferSize);
		}

		ServiceTracer.getInstance().writeDebug(portID,this,"Serial Port OutputBufferSize : " + serialParameter.getOutputBufferSize());


		serialPort.open(serialParameter, portID);

		return IsCTS(portID);
	}			
	
}
