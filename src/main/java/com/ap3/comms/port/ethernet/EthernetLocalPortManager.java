/*
 * Hands out local TCP port numbers, either from a configured range that keeps one in-use flag per
 * port, or as a random number when the range is off. A single lazily created instance reads the
 * "comms" properties once. getCurrentPort marks a port as taken and releaseLocalPort clears it, so
 * each range port stays taken until it is released.
 */
package com.ap3.comms.port.ethernet;

import com.ap3.jpos.prop.PropUtil;

public class EthernetLocalPortManager
{
	private static EthernetLocalPortManager mInstance;
	
	private int tcpPortStart;
	private int tcpPortEnd;
	
	private boolean[] usingPort;
	
	private int currentIndex;
	
	private boolean setLocalTcpPortRange = Boolean.parseBoolean(PropUtil.getValueFromFile("comms", "setLocalTcpPortRange", "false"));
	
	public static EthernetLocalPortManager getInstance()
	{
		if (mInstance == null)
			mInstance = new EthernetLocalPortManager();
		
		return mInstance;
	}
	
	private EthernetLocalPortManager()
	{
		if (setLocalTcpPortRange)
		{
			tcpPortStart = Integer.parseInt(PropUtil.getValueFromFile("comms", "localTcpStart", "10000"));
			tcpPortEnd = Integer.parseInt(PropUtil.getValueFromFile("comms", "localTcpEnd", "50000"));

			// With the defaults of 10000 and 50000 this holds 40001 flags, and index i stands for
			// port tcpPortStart + i.
			usingPort = new boolean[tcpPortEnd - tcpPortStart + 1];
		}
	}

	public synchronized int getCurrentPort()
	{
		if (setLocalTcpPortRange)
		{
			// The lowest free index wins, so a released port is handed out again before higher
			// ones.
			for (int i = 0; i < this.usingPort.length; i++)
				if (!this.usingPort[i])
				{
					this.usingPort[i] = true;
					this.currentIndex = i;
	
					break;
				}
		
			return this.tcpPortStart + this.currentIndex;
		}
		else
		{
			// Math.random() is in [0, 1), so the result falls between 10000 and 19999; no flags
			// are kept, so nothing needs releasing.
			return (int)(Math.random() * 10000 + 10000);
		}
	}
	
	public synchronized void releaseLocalPort(int portNumber)
	{
		if (setLocalTcpPortRange)
		{
			// For example, port 10005 with a start of 10000 clears index 5, so the port must lie
			// inside the range.
			this.usingPort[portNumber - this.tcpPortStart] = false;
		}
	}
	
	public boolean isUsingLocalPortRange()
	{
		return this.setLocalTcpPortRange;
	}
}
