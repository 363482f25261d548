package com.lanteza.util;

/**
 * Extends an n-bit counter that rolls over (an RTP sequence number or timestamp, an MPEG-TS clock)
 * into an ever growing long
 */
public class RolloverLong
{
	private long range = 0;
	private long mask = 0;
	private long high = 0;
	private long last = 0;
	private long value = 0;
	private boolean initialized = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
		this.mask = range - 1;
	}

	/**
	 * Sets the counter's n-bit value; a jump back by more than half the range is a rollover,
	 * a jump forward by more than half the range is a late value from before the last rollover
	 */
	public synchronized void set(long rawValue)
	{
		rawValue &= mask;
		if (!initialized)
		{
			initialized = true;
			last = rawValue;
			value = high + rawValue;
			return;
		}

		long diff = rawValue - last;
		if (diff < -(range >> 1))
		{
			high += range;
			last = rawValue;
			value = high + rawValue;
		}
		else if (diff > (range >> 1))
		{
			value = high - range + rawValue;
		}
		else
		{
			last = rawValue;
			value = high + rawValue;
		}
	}

	/**
	 * Sets the extended value itself
	 */
	public synchronized void setAbs(long absValue)
	{
		initialized = true;
		high = absValue & ~mask;
		last = absValue & mask;
		value = absValue;
	}

	/**
	 * Sets the bits above the counter's n bits
	 */
	public synchronized void setHighBits(long highBits)
	{
		high = highBits & ~mask;
		value = high + last;
	}

	public synchronized long get()
	{
		return value;
	}
}
