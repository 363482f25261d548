package com.lanteza.util;

/**
 * Sample table held in memory
 */
public class FastLongDirect extends FastIntDirect implements IFastLongBuffer
{
	public void generateIndex()
	{
	}

	public long get(int index)
	{
		return get(index, 0);
	}
}
