/*
 * Manages one printer port connection and splits its incoming bytes into ordinary data and
 * four-byte status blocks. getPortInstance builds a SerialConnection (Serial or Bluetooth),
 * UsbConnection or EthernetConnection from the port type, and createPort makes it and both queues.
 * Callers then use open, read or write, and close. After a successful open, each data event from
 * the port runs dataParser, which unwraps BXL frames on models 200 and up; asbParser then puts
 * status blocks in statusQ and all other bytes in inputQ. Connect and disconnect events are passed
 * to the registered ConnectionEventListeners.
 */
package com.ap3.comms.port;

import com.ap3.comms.PortEvent;
import com.ap3.comms.port.ethernet.EthernetConnection;
import com.ap3.comms.port.ethernet.EthernetPortEventListener;
import com.ap3.comms.port.serial.BSerialPortEventListener;
import com.ap3.comms.port.serial.SerialConnection;
import com.ap3.comms.port.usb.UsbConnection;
import com.ap3.comms.port.usb.UsbPortEventListener;
import com.ap3.jpos.trace.ServiceTracer;
import com.ap3.jpos.util.BQueue;
import com.ap3.jpos.util.CommonUtility;

import java.util.Arrays;
import java.util.EventListener;
import java.util.Vector;

public class ConnectionManager {
	
	/**
	 * Null until createPort runs; dataParser returns early while it is null.
	 */
	private IPortConnection port;
	private PortParameters portParameter;
	/**
	 * Both queues are made in createPort, so every open, close, read or clear call needs
	 * createPort first.
	 */
	private BQueue<Byte> statusQ,inputQ;
	/**
	 * Holds only the last listener added, so removePortEventListener removes only that one and
	 * leaves any earlier ones in the list.
	 */
	private ConnectionEventListener listener;
	private Vector<Object> portConnEventListenerList;
	/**
	 * Id returned by the port's createPort; dataParser and the trace calls use it, while the
	 * public methods use the portID they are passed.
	 */
	private int portID;
	
	public ConnectionManager()
	{
		portConnEventListenerList = new Vector<Object>();
	}
	
	public void setPortParameters(PortParameters portParameter)
	{
		this.portParameter = portParameter;
	}
	
    /**
     * Factory method for port object It will create proper port object
     */
	private IPortConnection getPortInstance() throws PortException
	{
		IPortConnection port;
		String portName = portParameter.getPortType();
		
		// The type match ignores case, and Serial and Bluetooth both get a SerialConnection; any
		// other type throws PortException.
		if ( portName.equalsIgnoreCase("Serial") || portName.equalsIgnoreCase("Bluetooth"))
			port = new SerialConnection(portParameter.getSerialComm());
		else if ( portName.equalsIgnoreCase("USB"))
			port = new UsbConnection(portParameter.getUsbComm());
		else if ( portName.equalsIgnoreCase("Ethernet"))
			port = new EthernetConnection();
		else
			throw new PortException("not exist port type in createPortEventListener", null);
		
		return port;
	}
	
	private void firePortConnectionEvent(int portID, int status)
	{
        PortEvent e = new PortEvent(this, portID, status);
        Object[] listeners;
        // Listeners run while the list lock is held, so add or remove calls wait until every
        // listener has returned.
        synchronized ( portConnEventListenerList )
        {
        	listeners = portConnEventListenerList.toArray();
        	for ( int x=0; x<listeners.length; x++ )
        		((ConnectionEventListener)listeners[x]).portConnectionEvent(e);
        }
	}
	
	private EventListener createConnectionEventListener() throws PortException
	{
		String portName = portParameter.getPortType();
		EventListener listener=null;
		
		// Every known type gets the same inner listener class, so this check only rejects unknown
		// types.
		if ( portName.equalsIgnoreCase("Serial") || portName.equalsIgnoreCase("Bluetooth"))
			listener = new PortConnectionEventListener();
		else if ( portName.equalsIgnoreCase("USB"))
			listener = new PortConnectionEventListener();
		else if ( portName.equalsIgnoreCase("Ethernet"))
			listener = new PortConnectionEventListener();
		else
			throw new PortException("not exist port type in createPortEventListener", null);
		
		return listener;
	}
	
	public void addPortEventListener(EventListener listener)
	{
		// The cast throws ClassCastException when the argument is not a ConnectionEventListener,
		// and that happens before the list is changed.
		this.listener = (ConnectionEventListener)listener;
		synchronized ( portConnEventListenerList )
		{
			portConnEventListenerList.addElement(listener);
		}
		ServiceTracer.getInstance().writeDebug(portID, this, "Added PortMng Event Listener");
	}
	public void removePortEventListener()
	{
		synchronized ( portConnEventListenerList )
		{
			portConnEventListenerList.removeElement(listener);
		}
		listener = null;
		ServiceTracer.getInstance().writeDebug(portID, this, "Removed PortMng Event Listener");		
	}
	
	public int createPort() throws PortException
	{
		// Runs once: later calls return the first id and make no new queues or port.
		if(port == null)
		{
			statusQ = new BQueue<Byte>();
			inputQ = new BQueue<Byte>();
			port = getPortInstance();
			portID = port.createPort();
		}
		return portID;
	}
	
	public int deletePort(int portID)
	{
		return port.deletePort(portID);
	}
	
	public boolean open(int portID, int timeout) throws PortException
	{
		long startTime = System.currentTimeMillis();
		long checkTime=0;
		boolean isConnected=false;
		long addTimeout=0;
		
		// Bluetooth gets at least 10000 ms in total, e.g. timeout 3000 gives addTimeout 7000, so
		// the loop runs until 10000 ms have passed.
		if ( portParameter.isBluetooth() && timeout < 10000 )
			addTimeout = 10000 - timeout; 
			
		try
		{
			// Tries at least once even with timeout 0, then about every 100 ms. The elapsed time
			// is taken before the sleep, so the last try may start past the deadline. A timeout of
			// -1 retries until open succeeds.
			do{
					if(port.open( portParameter, portID )) {
						isConnected = true;
						break;
					}
					checkTime = System.currentTimeMillis() - startTime;
					CommonUtility.Sleep(100);
			}while ( timeout == -1 || ( timeout != -1 && (timeout + addTimeout) > checkTime ) );
		}catch ( PortException e )
		{
			isConnected = false;
		}
		
		if ( !isConnected )
		{
			ServiceTracer.getInstance().writeLog(portID, this, "timeout in open in ConnectionManager.");
			statusQ.clear();
			inputQ.clear();
			return false;
		}
		
		// The data listener is attached only after a successful open, so no bytes are parsed
		// before that.
		port.addPortEventListener(createConnectionEventListener());
		return true;
	}
	public void close(int portID)
	{
		// The listener is removed first so that no data event runs dataParser while the port is
		// closing. Clearing bxlRest stops a partial frame from being joined to the next session's
		// data.
		port.removePortEventListener();
		statusQ.clear();		
		port.close(portID);
		inputQ.clear();
		bxlRest = new byte[0];
	}
	public synchronized int writePort(int portID, byte[] buffer) throws PortException
	{
		int ret = 0;
		
		try
		{
			// Writes only when IsCTS is true; otherwise nothing is sent and 0 is returned.
			if ( port.IsCTS(portID) )
				ret = port.writePort(buffer,portID );

			return ret;
		}catch ( PortException e )
		{
			throw new PortException(e.getMessage()+ "in writePort of PortManager",e);
		}
	}

	/**
	 * Pops up to len bytes from inputQ into buffer, which must hold len bytes, and returns how
	 * many were copied. The timeout is checked only while the queue is empty, with polls every 10
	 * ms, so data that keeps arriving can run the read past it. With timeout 0 and an empty queue
	 * it returns 0 at once.
	 */
	public int readPort(int portID, byte[] buffer, int len, int timeout )
	{
		long dwStartTime = System.currentTimeMillis();
		int readAvailable, readed=len, idx=0;
		
		while ( readed > 0 )
		{
			readAvailable = inputQ.getLength();
			if ( readAvailable == 0 )
			{
				if ( System.currentTimeMillis() - dwStartTime  >= timeout )
					break;
				CommonUtility.Sleep(10);
				continue;
			}
			
			for (int i=0; i < readAvailable; i++)
			{
				buffer[idx++] = inputQ.pop().byteValue();
				
				if ( --readed == 0)
					break;
			}
		}
		return idx;
	}
	
	public synchronized int readPortAvailable(int portID)
	{
		return inputQ.getLength();
	}
	
	public synchronized void clear(int portID)
	{
		inputQ.clear();
		statusQ.clear();
	}
	public synchronized boolean IsCTS(int portID)
	{
		return port.IsCTS(portID);
	}
	public void setWriting(int portID, boolean writing)
	{
		port.setWriting(portID, writing);
	}
	
	private synchronized void addAsbStatus(int portID, byte[] data)
	{
		// Four or more unread bytes are dropped first, so only the newest block is kept. Both
		// callers pass four-byte arrays.
		if ( statusQ.getLength() >= 4 )
			statusQ.clear();
		for (int k=0; k < data.length; k++)
			statusQ.addLast(data[k]);
	}
	public synchronized byte[] getAsbStatus(int portID)
	{
		// Returns null until a full block is queued, then pops the four oldest bytes.
		if ( statusQ.getLength() < 4 )
			return null;
		byte[] temp = new byte[4];
        for ( int k=0; k < temp.length; k++ )
        	temp[k] = statusQ.pop().byteValue();
        return temp;
	}

	private boolean compareASB ( byte dbByte, int np )
	{
		// np is the position in the sequence; any value outside 0 to 3 returns false.
		switch ( np )
		{
			case 0:
				return CSBValidate.Is1stASB(dbByte);
			case 1:
				return CSBValidate.Is2stASB(dbByte);
			case 2:
				return CSBValidate.Is3stASB(dbByte);
			case 3:
				return CSBValidate.Is4stASB(dbByte);
		}
		
		return false;
	}
	
	private boolean compareInkASB( byte dbByte, int np )
	{
		switch ( np )
		{
			case 0:
				return CSBValidate.Is1stInkASB(dbByte);
			case 1:
				return CSBValidate.Is2stInkASB(dbByte);
			case 2:
				return CSBValidate.Is3stInkASB(dbByte);
			case 3:
				return CSBValidate.Is4stInkASB(dbByte);
		}
		return false;
	}
	
	/**
	 * This state lasts across calls, so a status sequence split between two reads can still be
	 * finished. dbASBTemp keeps the matched bytes of both kinds in arrival order.
	 */
	private byte[] dbAsBSave = new byte[4], dbAsBISave = new byte[4];
	private byte[] dbASBTemp = new byte[8];
	private int nAsbp=0, nRepeatCount=4, nAsbInkp=0, nASBTemp=0;
	private BQueue<Byte> tempQueue = new BQueue<Byte>();
	private byte[] bxlRest = new byte[0]; // a BXL frame that the last read split, joined to the next read
	
	public void dataParser()
	{
		try{
			if(port == null)
				return;

			int nReaded = 0;
			byte[] readedBuffer=null;

			// Reads exactly as many bytes as the port reports, with a 100 ms read timeout; a
			// PortException is printed and dropped.
			nReaded = port.readPortAvailable(portID);
			if ( nReaded == 0 )
				return;
			
			tempQueue.clear();
			if ( nReaded > 0 )
			{
				readedBuffer = new byte[nReaded];
				nReaded = port.readPort(readedBuffer, nReaded, 100, portID);
				
				// models from 200 on wrap their data in BXL frames
				if(portParameter.getPrinterModel() < 200) {
					asbParser(readedBuffer, nReaded);
				}else {
					bgateParser(readedBuffer, nReaded);
				}
			}
		}catch ( PortException e ){
			e.printStackTrace();
		}
	}
	
	private void bgateParser(byte[] readedBuffer, int nReaded) {
		int nBufp = 0;
		int nEnd = Math.min(nReaded, readedBuffer.length);
		// Leftover bytes from the last call go first, then the new bytes.
		byte[] joined = Arrays.copyOf(bxlRest, bxlRest.length + nEnd);
		System.arraycopy(readedBuffer, 0, joined, bxlRest.length, nEnd);
		readedBuffer = joined;
		nEnd = joined.length;

		// A frame needs six bytes to start: the four header bytes and a two-byte length.
		while( nEnd - nBufp >= 6 ){
			//check "BXL\n" header
			if(	readedBuffer [nBufp] == 0x42 &&
				readedBuffer [nBufp + 1] == 0x58 &&
				readedBuffer [nBufp + 2] == 0x4c &&
				readedBuffer [nBufp + 3] == 0x0a ) {
				nBufp += 4;
				
				//get len.
				int dataLen = 0;
				// The length is big-endian, e.g. bytes 0x01 0x02 give 258.
				dataLen += (readedBuffer [nBufp++] & 0xFF) * 256;
				dataLen += (readedBuffer [nBufp++] & 0xFF);
				
				if ( dataLen > nEnd - nBufp ) {
					// If the payload is not all here yet, the position moves back to the header so
					// the whole frame is kept in bxlRest for the next call.
					nBufp -= 6;
					break;
				}
			
				byte[] buffer = new byte[dataLen];
				System.arraycopy(readedBuffer, nBufp, buffer, 0, dataLen);
				nBufp += dataLen;
				
				asbParser(buffer, dataLen);
			}
			else {
				// Bytes that do not start a header are skipped one at a time and are not passed
				// on.
				nBufp++;
			}
		}
		bxlRest = Arrays.copyOfRange(readedBuffer, nBufp, nEnd);
	}
	private void asbParser(byte[] readedBuffer, int nReaded) {		
		int nBufp = 0;
		// Each byte is tested first as the next normal status byte at position nAsbp, then as the
		// next ink status byte at position nAsbInkp.
		while( nBufp < nReaded )
		{
			if ( compareASB(readedBuffer[nBufp], nAsbp ) )
			{
				dbAsBSave[nAsbp] = readedBuffer[nBufp];
				dbASBTemp[nASBTemp++] = readedBuffer[nBufp];
				nAsbp++;
				nBufp++;
			}
			else if ( compareInkASB(readedBuffer[nBufp], nAsbInkp ) ) // ink status
			{
				dbAsBISave[nAsbInkp] = readedBuffer[nBufp];
				dbASBTemp[nASBTemp++] = readedBuffer[nBufp];
				nAsbInkp++;
				nBufp++;
			}
			else
			{
				if ( nAsbp != 0 || nAsbInkp != 0 ) // invalid byte inside a status sequence: pass collected bytes on as data
				{
					for (int i=0; i<nASBTemp; i++)
						tempQueue.addLast(dbASBTemp[i]);
					nAsbp  = 0;
					nAsbInkp = 0;
					nASBTemp = 0;
					nRepeatCount = 4;
					// The position stays the same, so the byte that broke the sequence is tested
					// again from position 0.
					continue;
				}
				tempQueue.addLast(readedBuffer[nBufp]);
				nBufp++;
			}
			// A sequence that mixed both kinds is passed on as data. Example: a byte matches
			// normal position 0 (nAsbp 1, nASBTemp 1), then the next matches ink position 0
			// (nAsbInkp 1, nASBTemp 2); since 1 is not 2, both bytes go to tempQueue.
			if ( (nAsbp != 0 && nAsbp != nASBTemp) || (nAsbInkp != 0 && nAsbInkp != nASBTemp) )
			{
				for (int i=0; i<nASBTemp; i++)
					tempQueue.addLast(dbASBTemp[i]);
				nAsbp = 0;
				nAsbInkp = 0;
				nASBTemp = 0;
				nRepeatCount = 4;
			}
			
			// A complete sequence goes only to statusQ and never reaches inputQ.
			if ( nAsbp == 4 )  // input is ASB
			{
				addAsbStatus(portID, dbAsBSave);
				nAsbp = 0;
				nASBTemp = 0;
				nRepeatCount = 4;
			}
			if ( nAsbInkp == 4 )  // input is ASB
			{
				addAsbStatus(portID, dbAsBISave);
				nAsbInkp = 0;
				nASBTemp = 0;
				nRepeatCount = 4;
			}
		}
		// A partial sequence at the end of a buffer is kept for later calls. nRepeatCount goes 4,
		// 3, 2, 1, 0 on calls that end mid-sequence, and the next such call resets the position.
		if ( nAsbp != 0 )
		{
			if ( nRepeatCount == 0 )
			{
				nAsbp = 0;
				nRepeatCount = 4;
			}	
			else
				nRepeatCount--;
		}
		else if ( nAsbInkp != 0 )
		{
			if ( nRepeatCount == 0 )
			{
				nAsbInkp = 0;
				nRepeatCount = 4;
			}	
			else
				nRepeatCount--;
		}
		// Data reaches inputQ only after the whole buffer has been parsed.
		while ( !tempQueue.isEmpty() )
			inputQ.addLast(tempQueue.pop());
	}
	
	// event status: 0 = data available, 1 = disconnect, 2 = connect
	class PortConnectionEventListener implements UsbPortEventListener, BSerialPortEventListener, EthernetPortEventListener
	{
		private void fireConnect(int portId)
		{
			firePortConnectionEvent(portId, 2);
		}
		
		private void fireDisconnect(int portId)
		{
			firePortConnectionEvent(portId, 1);
		}
		
		@Override
		public void ethernetEvent(PortEvent e) {
			// All three handlers are the same: status 0 runs dataParser on the calling thread, and
			// other status values are ignored.
			switch(e.getStatus())
			{
				case 0:
					dataParser();
					break;
				case 1:
					ServiceTracer.getInstance().writeDebug(portID, this, "Device Disconnect in ethernetEventlistener");
					fireDisconnect(e.getPortID());
					break;
				case 2:
					ServiceTracer.getInstance().writeDebug(portID, this, "Device Connect in ethernetEventlistener");
					fireConnect(e.getPortID());
					break;
			}
		}

		@Override
		public void serialEvent(PortEvent e) {
			switch(e.getStatus())
			{
				case 0:
					dataParser();
					break;
				case 1:
					ServiceTracer.getInstance().writeDebug(portID, this, "Device Disconnect in serialEventlistener");
					fireDisconnect(e.getPortID());
					break;
				case 2:
					ServiceTracer.getInstance().writeDebug(portID, this, "Device Connect in serialEventlistener");
					fireConnect(e.getPortID());
					break;
			}		
		}

		@Override
		public void usbEvent(PortEvent e) {
			switch(e.getStatus())
			{
				case 0:
					dataParser();
					break;
				case 1:
					ServiceTracer.getInstance().writeDebug(portID, this, "Device Disconnect in usbEventlistener");
					fireDisconnect(e.getPortID());
					break;
				case 2:
					ServiceTracer.getInstance().writeDebug(portID, this, "Device Connect in usbEventlistener");
					fireConnect(e.getPortID());
					break;
			}		
		}
		
	}
}
