package com.lanteza.io;

/**
 * Target of a scheduled I/O request
 */
public interface IIOTarget
{
	public void executeIORequest();
}
