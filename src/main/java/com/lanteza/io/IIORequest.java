package com.lanteza.io;

/**
 * I/O request run by the IOScheduler: state 0 idle, 1 queued, 2 running
 */
public interface IIORequest
{
	public void setState(int state);
}
