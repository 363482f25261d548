package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int portStart = 0;
	private int portEnd = 0;

	public DatagramPortRange(int portStart, int portEnd)
	{
		this.portStart = portStart;
		this.portEnd = portEnd;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= portStart && port <= portEnd;
	}
}
