/*
 * Adapts a TCP socket wrapper (EthernetPort) to the IPortConnection interface and keeps it
 * connected in the background. open reserves a local port through the shared
 * EthernetLocalPortManager, opens the socket and starts a daemon reader thread. Each cycle, that
 * thread checks the device with an HTTP GET on port 80, reopens the socket after a drop and copies
 * received bytes into a shared queue that readPort drains. The flags isOpenPort, isAlive and
 * isRetryConnect are written by both the caller's thread and the reader thread. Listeners get
 * status 0 for data, 1 for a lost link and 2 for a reconnect.
 */
package com.ap3.comms.port.ethernet;

import com.ap3.comms.PortEvent;
import com.ap3.comms.port.IPortConnection;
import com.ap3.comms.port.PortException;
import com.ap3.comms.port.PortParameters;
import com.ap3.jpos.trace.BinaryTracer;
import com.ap3.jpos.trace.ServiceTracer;
import com.ap3.jpos.util.BQueue;
import com.ap3.jpos.util.CommonUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.EventListener;
import java.util.Vector;

public class EthernetConnection implements IPortConnection
{
	/**
	 * Shared by every instance; createPort pre-increments it, so the first ID handed out is 40001.
	 */
	private static int defaultEthernetPortID = 40000;

	private EthernetPort ethernetSocket;

	private PortParameters ethernetParameter;

	/**
	 * Only this most recently added listener is removed by removePortEventListener.
	 */
	private EthernetPortEventListener listener;

	private Vector<Object> ethernetPortEventListenerList;

	private Thread readingThread;

	private EthernetSocketReadThread readingThreadRunner;

	private int portID;
	private BinaryTracer binTracer;

	private EthernetLocalPortManager localPortManager; 

	private boolean isOpenPort;

	/**
	 * Result of the latest HTTP check by the reader thread; IsCTS reports it.
	 */
	private boolean isAlive				= false;

	/**
	 * Set after a drop so that the reader thread reopens the data socket once a check succeeds
	 * again.
	 */
	private boolean isRetryConnect		= false;

	private boolean isPrintStackTrace;

	/**
	 * Created by each new reader thread, filled by it and drained by readPort.
	 */
	private BQueue<Byte> ethernetBuffer;

	public EthernetConnection()
	{
		ethernetSocket = new EthernetPort();

		ethernetPortEventListenerList = new Vector<Object>();
		
		localPortManager = EthernetLocalPortManager.getInstance();

		isOpenPort = false;
		
		isPrintStackTrace = false;
	}

	/**
	 * Listeners run on the calling thread while the list lock is held, so a slow listener delays
	 * the reader thread.
	 */
	private void fireEthernetEvent(int status)
	{
		PortEvent e = new PortEvent(this, this.portID, status);

		synchronized (ethernetPortEventListenerList)
		{
			for (int x = 0; x < ethernetPortEventListenerList.size(); x++) ((EthernetPortEventListener) ethernetPortEventListenerList.elementAt(x)).ethernetEvent(e);
		}
	}
	
	public void addPortEventListener(EventListener listener)
	{
		ServiceTracer.getInstance().writeDebug(this.portID, this, "Add Ethernet Event Listener");

		// The cast throws ClassCastException unless the listener is an EthernetPortEventListener.
		this.listener = (EthernetPortEventListener) listener;

		synchronized (ethernetPortEventListenerList)
		{
			ethernetPortEventListenerList.addElement(listener);
		}
	}

	public void removePortEventListener()
	{
		ServiceTracer.getInstance().writeDebug(this.portID, this, "Removed Ethernet Event Listener");
		
		synchronized (ethernetPortEventListenerList)
		{
			ethernetPortEventListenerList.removeElement(this.listener);
		}

		this.listener = null;
	}

	/**
	 * Returns IsCTS rather than the open result, so by then the reader thread may already have
	 * replaced isAlive with its first check.
	 */
	public boolean open(PortParameters portParameter, int portID)
	{
		ServiceTracer.getInstance().writeDebug(portID, this, "open in EthernetConnection");

		this.ethernetParameter = portParameter;
		
		this.isPrintStackTrace = this.ethernetParameter.isPrintStackTrace();

		boolean ret = openSocket(portID);
		
		if (ret)
		{
			isOpenPort = true;
			isAlive = true;
			isRetryConnect = false;
			// A new reader thread replaces ethernetBuffer, so bytes queued in an earlier session
			// are dropped.
			readingThreadRunner = new EthernetSocketReadThread();
			readingThread = new Thread(readingThreadRunner);
			// Daemon, so an unclosed connection does not keep the JVM running.
			readingThread.setDaemon(true);
			readingThread.start();

			binTracer = new BinaryTracer(portParameter.getLogicalName(), ServiceTracer.getInstance());
			binTracer.startBinaryTracer();
		}
		else
		{
			// Frees the local port that openSocket reserved for this failed attempt.
			localPortManager.releaseLocalPort(this.ethernetParameter.getLocalPort());
		}

		if (ethernetSocket != null && IsCTS(portID))	return true;
		else											return false;
	}

	public void close(int portID)
	{
		ServiceTracer.getInstance().writeDebug(portID, this, "close in EthernetConnection:" + portID);

		isOpenPort = false;
		isAlive = false;
		isRetryConnect = false;

		// Nothing was started if open never succeeded.
		if (this.readingThreadRunner == null) return;
		
		this.readingThreadRunner.halt();

		try
		{
			// The join can last through a whole check cycle, up to the HTTP retry count times the
			// connect interval plus timeouts.
			readingThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		this.readingThreadRunner = null;
		this.readingThread = null;
		isAlive = false; // a connection check that ended during the join set it again

		this.ethernetSocket.close(portID);
		localPortManager.releaseLocalPort(this.ethernetParameter.getLocalPort());
		
		binTracer.stopBinaryTracer();

		CommonUtility.Sleep(100);
	}

	/**
	 * Returns 0 without writing while the port is closed; a SocketException tears the link down,
	 * marks it for reconnect, fires status 1 and rethrows as PortException.
	 */
	public int writePort(byte[] buffer, int portID) throws PortException
	{
		if (!isOpenPort)	return 0;

		int writeLength = 0;
		
		try
		{
			writeLength = ethernetSocket.write(buffer, 0, buffer.length, portID);
		}
		catch (SocketException e)
		{
			isRetryConnect = true;
			isAlive = false;
			
			this.ethernetSocket.close(portID);
			
			this.localPortManager.releaseLocalPort(this.ethernetParameter.getLocalPort());

			fireEthernetEvent(1);
			
			e.printStackTrace();
			
			throw new PortException();
		}
		
		// Only the count actually written is traced.
		binTracer.write(buffer, writeLength);

		return writeLength;
	}

	/**
	 * Polls the queue until len bytes are collected or timeout ms pass; e.g. len 10, timeout 100
	 * and 4 queued bytes returns 4 after about 100 ms, and a timeout of 0 returns 0.
	 */
	public int readPort(byte[] buffer, int len, int timeout, int portID)	throws PortException
	{
		if (!isOpenPort) return 0;

		long dwStartTime = System.currentTimeMillis();
		
		int idx = 0;

		//Reading Data...
		
		if (ethernetBuffer.getLength() < len) CommonUtility.Sleep(30);

		while ((System.currentTimeMillis() - dwStartTime) < timeout)
		{
			while (ethernetBuffer.getLength() > 0)
			{
				buffer[idx++] = ethernetBuffer.pop();

				// Stops at len even when more bytes are queued, leaving them for the next call.
				if (idx == len) break;
			}

			if (idx == len)
			{
				return idx;
			}

			CommonUtility.Sleep(10);
		}

		return idx;
	}

	/**
	 * Counts bytes queued by the reader thread and not yet taken by readPort.
	 */
	public int readPortAvailable(int portID) throws PortException
	{
		return ethernetBuffer.getLength();
	}

	public boolean IsCTS(int portID)
	{
		// portID is ignored; the answer is the last connection check.
		return isAlive;
	}

	public int createPort()
	{
		// Also becomes this instance's ID for events and traces.
		portID = ++defaultEthernetPortID;
		return portID;
	}

	public int deletePort(int portID)
	{
		return 0;
	}

	public void setWriting(int portID, boolean writing)
	{
		this.ethernetSocket.setWriting(portID, writing);
	}
	
	/**
	 * Retries for as long as binding fails; each attempt stores the manager's current local port
	 * in the parameters before opening.
	 */
	public boolean openSocket(int portID)
	{
		ServiceTracer.getInstance().writeDebug(portID, this, "openSocket in EthernetConnection:" + portID);
		
		boolean ret = false;
		boolean retry = false;
		
		do
		{
			try
			{
				retry = false;
				this.ethernetParameter.setEthernetLocalPort(
						this.localPortManager.isUsingLocalPortRange(), 
						this.localPortManager.getCurrentPort());
				ret = ethernetSocket.open(this.ethernetParameter, portID);
				if (!ret)	
				{
					// A plain failure releases the port, unlike a BindException.
					this.localPortManager.releaseLocalPort(this.ethernetParameter.getLocalPort());
				}
			} 
			catch (BindException e)
			{
				//the port stays marked as used, so the next attempt gets another one.
				retry = true;
			}
		}
		while (retry);
		
		return ret;
	}

/////////////////////////////////////////////////////////////////////////
// Class: EthernetSocketReadThread Runnable Class that monitors the
// connection and stores the received data in the buffer
/////////////////////////////////////////////////////////////////////////
	class EthernetSocketReadThread implements Runnable
	{
		private boolean	running;
		/**
		 * Idle cycles with no data received while no write is in progress; at 20 a one-byte write
		 * tests the socket.
		 */
		private int		writeNullCount = 0;
		
		Socket pingSoc;
		/**
		 * Local port of the last successful check, reused to bind the next one; -1 means none.
		 */
		int checkConnLocalPort = -1;

		public EthernetSocketReadThread()
		{
			running = true;

			ethernetBuffer = new BQueue<Byte>();
			checkConnLocalPort = -1;
		}

		public void halt()
		{
			running = false;
		}

		/**
		 * Each cycle makes up to retry count plus one checks; e.g. with a retry count of 3, four
		 * failures close the socket, fire status 1 and wait 500 ms.
		 */
		public void run()
		{
			byte[] buffer = null;
			int readed = 0;
			
			int checkRetryCount = 0;

			while (running)
			{
				checkRetryCount = 0;
				
				do
				{
					isAlive = checkConn();
					if (!isAlive && checkRetryCount < ethernetParameter.getHttpRetryCount())
					{
						CommonUtility.Sleep(ethernetParameter.getHttpConnInterval());
						checkRetryCount++;
						ServiceTracer.getInstance().writeDebug(portID, this, "retry" + checkRetryCount + " checkConn" );
					}
				}
				while (!isAlive && checkRetryCount < ethernetParameter.getHttpRetryCount());

				// Status 1 is fired on every cycle in which all checks fail, not only the first.
				if (!isAlive)
				{
					isOpenPort = false;					
					ethernetSocket.close(portID);					
					localPortManager.releaseLocalPort(ethernetParameter.getLocalPort());					
					fireEthernetEvent(1);
					isRetryConnect = true;
					CommonUtility.Sleep(500);
					continue;
				}

				// If reopening fails, the next cycle checks and tries again after 100 ms.
				if (isAlive && isRetryConnect)
				{					
					if (!openSocket(portID))
					{
						CommonUtility.Sleep(100);
						continue;
					}

					isOpenPort = true;
					isRetryConnect = false;
					isAlive = true;

					fireEthernetEvent(2);
				}

				if (isOpenPort && isAlive)
				{
					// halt may have been called during the check.
					if (!running)
					{
						break;
					}

					// Reads only the count reported available, so the array may be empty.
					readed = ethernetSocket.readAvailable(portID);

					buffer = new byte[readed];
					readed = ethernetSocket.read(buffer, readed, portID);

					if (readed > 0)
					{
						for (int i = 0; i < readed; i++)
							ethernetBuffer.addLast(buffer[i]);
						// Fired after the bytes are queued, so a listener can read them at once.
						fireEthernetEvent(0);
					}
					else if (!ethernetSocket.isWriting())
					{
						writeNullCount++;
						if (writeNullCount == 20)
						{
							try
							{
								// A single zero byte; a SocketException here is treated as a
								// dropped link.
								ethernetSocket.write(new byte[1], 0, 1, portID);
								writeNullCount = 0;
							}
							catch (SocketException e)
							{
								isOpenPort = false;
								
								ethernetSocket.close(portID);
								
								localPortManager.releaseLocalPort(ethernetParameter.getLocalPort());
								fireEthernetEvent(1);
								isRetryConnect = true;
								
								if (isPrintStackTrace)
								{
									ServiceTracer.getInstance().writeError(portID, this, 0, e);
								}
								
								// Skips the 100 ms pause so the next cycle starts checking at
								// once.
								continue;
							}
						}
					}

				}

				CommonUtility.Sleep(100);
			}
		}
		
		/**
		 * Opens a fresh TCP connection to port 80 of the device, sends a GET and counts the link
		 * as alive only if the first read contains "200" or "401" anywhere in its up to 1024
		 * bytes.
		 */
		private boolean checkConn()
		{
			String CRLF = "\r\n";
			String data = null;
			
			pingSoc = new Socket();
			
			OutputStream os = null;
			InputStream is = null;
			
			try
			{
				// Set before binding so that a recently closed local port can be bound again.
				pingSoc.setReuseAddress(true);
				SocketAddress remoteSocAddress = new InetSocketAddress(ethernetParameter.getIpAddress(), 80);
				
				if (checkConnLocalPort > 0)
				{
					SocketAddress localSocAddress = new InetSocketAddress(checkConnLocalPort);
					
					try
					{
						pingSoc.bind(localSocAddress);
					}
					catch (IOException ie)
					{
						// The rethrown exception reaches the catches below; a BindException there
						// clears the remembered port.
						CommonUtility.Sleep(ethernetParameter.getHttpConnTimeout()); //wait before rethrowing
						throw ie;
					}
				}
				else if (ethernetParameter.isUsingLocalPortRange()) 
				{
					ServiceTracer.getInstance().writeDebug(
							portID, this, "localport : " + ethernetParameter.getLocalPort());
					// Binds to the local port currently stored in the parameters.
					SocketAddress localSocAddress = new InetSocketAddress(ethernetParameter.getLocalPort());
					pingSoc.bind(localSocAddress);
				}
				
				pingSoc.connect(remoteSocAddress, ethernetParameter.getHttpConnTimeout());
				
				os = pingSoc.getOutputStream();
				is = pingSoc.getInputStream();
				
				pingSoc.setKeepAlive(true);
				// A linger time of 0 makes close reset the connection instead of leaving the local
				// port in TIME_WAIT.
				pingSoc.setSoLinger(true, 0);
				// A read that exceeds this timeout throws SocketTimeoutException, which the
				// IOException catch turns into false.
				pingSoc.setSoTimeout(ethernetParameter.getHttpConnTimeout());
				
				checkConnLocalPort = pingSoc.getLocalPort();
				
				data = "GET / HTTP/1.1" + CRLF + 
						"User-Agent: Mozilla/5.0" + CRLF + 
						"Host: " + ethernetParameter.getIpAddress() + CRLF +
						"Accept: text/html, " + 
						"image/gif, image/jpeg, *; q=.2, */*; q=.2" + CRLF +
						"Connection: keep-alive" + CRLF + CRLF;
				os.write(data.getBytes());
				os.flush();
				
				byte[] readed=new byte[1024];
				// One read only; a reply split across packets may be missed.
				is.read(readed, 0, 1024);
				String temp = new String(readed);
				if (temp.contains("200") || temp.contains("401"))
				{
					return true;
				}
				else
				{
					return false;
				}
				
			}
			catch (ConnectException ce)
			{
				// A refused connection clears the remembered port so that the next check binds
				// afresh.
				checkConnLocalPort = -1;
				ServiceTracer.getInstance().writeDebug(portID, this, "ConnectException in checkConn: " + ce.getMessage());
				
				if (isPrintStackTrace) ServiceTracer.getInstance().writeError(portID, this, 0, ce);
				
				return false;
			}
			catch (UnknownHostException e)
			{
				ServiceTracer.getInstance().writeDebug(portID, this, "UnknownHostException in checkConn: " + e.getMessage());
				
				if (isPrintStackTrace) ServiceTracer.getInstance().writeError(portID, this, 0, e);
				
				return false;
			}
			catch (BindException be)
			{
				checkConnLocalPort = -1;
				ServiceTracer.getInstance().writeDebug(portID, this, "BindException in checkConn: " + be.getMessage());
				
				if (isPrintStackTrace) ServiceTracer.getInstance().writeError(portID, this, 0, be);
				
				return false;
			}
			catch (IOException e)
			{
				ServiceTracer.getInstance().writeDebug(portID, this, "IOException in checkConn: " + e.getMessage());
				
				if (isPrintStackTrace) ServiceTracer.getInstance().writeError(portID, this, 0, e);
				
				return false;
			}
			finally
			{
				try
				{
					if (os != null) {os.close(); os = null;}
				}
				catch (IOException e){}

				try
				{
					if (is != null) {is.close(); is = null;}
				}
				catch (IOException e){}

				try
				{
					// Every check closes its socket, whatever the outcome.
					if (pingSoc != null) {pingSoc.close(); pingSoc = null;}
				}
				catch (IOException e){}
			}

		}
	}

}
