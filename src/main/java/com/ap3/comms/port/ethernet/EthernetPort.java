/*
 * Wraps one TCP client socket and its two streams. open connects to the address and port in the
 * parameters, optionally binding a local port first. After that, read, readAvailable and write
 * move bytes until close releases the streams and the socket. The portID argument only appears in
 * trace calls. Connection failures are traced and returned as false, but bind failures are
 * rethrown.
 */
package com.ap3.comms.port.ethernet;

import com.ap3.comms.port.PortParameters;
import com.ap3.jpos.trace.ServiceTracer;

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

public class EthernetPort
{
	private Socket soc;
	private InputStream is;
	private OutputStream os;

	private boolean writing;

	private String localIP = "";
	
	private boolean isPrintStackTrace = false;
	
	public boolean isConnected()
	{
		if (soc != null)
		{
			// isClosed is checked because Socket.isConnected stays true after the socket has been
			// closed.
			if (soc.isConnected() && !soc.isClosed())	return true;
			else										return false;
		}
		else return false;
	}
	
	public String getLocalIPAddress()
	{
		return this.localIP;
	}
	
	public boolean open(PortParameters portParameter, int portID) throws BindException
	{
		ServiceTracer.getInstance().writeDebug(portID, this, "ipAddress :" + portParameter.getIpAddress() + ", port : " + portParameter.getTcpPort());
		
		this.isPrintStackTrace = portParameter.isPrintStackTrace();
		
		try
		{
			SocketAddress remoteSocAddress = new InetSocketAddress(portParameter.getIpAddress(), portParameter.getTcpPort());
			
			soc = new Socket();
			// Address reuse only takes effect when it is set before bind, so it comes ahead of the
			// optional bind below.
			soc.setReuseAddress(true);

			if (portParameter.isUsingLocalPortRange()) 
			{
				ServiceTracer.getInstance().writeDebug(portID, this, "localport : " + portParameter.getLocalPort());
				// The single-argument InetSocketAddress binds the wildcard address on the given
				// local port.
				SocketAddress localSocAddress = new InetSocketAddress(portParameter.getLocalPort());
				soc.bind(localSocAddress);
			}
			
			// If no connection is made within 500 ms, a SocketTimeoutException is thrown; as an
			// IOException it reaches the last catch and makes open return false.
			soc.connect(remoteSocAddress, 500);
			
			os = soc.getOutputStream();
			is = soc.getInputStream();
			soc.setKeepAlive(true);
			soc.setSoLinger(true, 1);
			// A read now blocks at most 1000 ms, and read below turns the resulting timeout into
			// 0.
			soc.setSoTimeout(1000);
			
			this.localIP = soc.getLocalAddress().getHostAddress();

			return true;
		}
		catch (ConnectException ce)
		{
			ServiceTracer.getInstance().writeDebug(portID, this, "ConnectException in EthernetSocket: " + ce.getMessage());
			
			if (this.isPrintStackTrace) ServiceTracer.getInstance().writeError(portID, this, 0, ce);
			
			return false;
		}
		catch (UnknownHostException e)
		{
			ServiceTracer.getInstance().writeDebug(portID, this, "ConnectException in EthernetSocket: " + e.getMessage());
			
			if (this.isPrintStackTrace) ServiceTracer.getInstance().writeError(portID, this, 0, e);
			
			return false;
		}
		catch (BindException be)
		{
			// Clearing soc makes isConnected report false and lets close skip the socket.
			ServiceTracer.getInstance().writeDebug(portID, this, "BindException in EthernetSocket: " + be.getMessage());
			
			if (this.isPrintStackTrace) ServiceTracer.getInstance().writeError(portID, this, 0, be);
			
			soc = null;
			throw be;
		}
		catch (IOException e)
		{
			ServiceTracer.getInstance().writeDebug(portID, this, "ConnectException in EthernetSocket: " + e.getMessage());
			
			if (this.isPrintStackTrace) ServiceTracer.getInstance().writeError(portID, this, 0, e);
			
			return false;
		}
	}

	public boolean close(int portID)
	{
		ServiceTracer.getInstance().writeDebug(portID, this, "close in EhternetSocket");

		try
		{
			// Each resource is closed in its own try, so one failure does not stop the others from
			// being closed.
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
			if (soc != null) {soc.close(); soc = null;}
		}
		catch (IOException e){}
		
		this.localIP = "";

		return true;
	}

	public int write(byte[] buffer, int start, int bufferLength, int portID) throws SocketException
	{
		if (os != null)
		{
			try
			{
				os.write(buffer, start, bufferLength);
				os.flush();

				// OutputStream.write either writes every byte or throws, so the full length is
				// reported.
				return bufferLength;
			}
			catch (SocketException se)
			{
				//throw that exception to the caller.
				throw se;
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
				return 0;
			}
		}
		else return 0;
	}

	public int read(byte[] buffer, int len, int portID)
	{
		if (is != null)
		{
			try
			{
				// A value of -1 means the stream has ended, while 0 can mean either a timeout or
				// an error.
				return is.read(buffer, 0, len);
			}
			catch (IOException ie)
			{
				return 0;
			}
		}
		else return 0;
	}

	public int readAvailable(int portID)
	{
		if (is != null)
		{
			try
			{
				// available is only an estimate of the bytes that can be read without blocking.
				return is.available();
			}
			catch (IOException ie)
			{
				return 0;
			}
		}
		else return 0;
	}

	public boolean isWriting()
	{
		return this.writing;
	}

	public void setWriting(int portID, boolean writing)
	{
		this.writing = writing;
	}
}
