package com.lanteza.util;

/**
 * Counts the bytes and messages that go in and out (and are lost) and measures their rates per second
 */
public class IOPerformanceCounter implements Cloneable
{
	private static final long RATE_INTERVAL = 1000;

	private long messagesInBytes = 0;
	private long messagesInCount = 0;
	private long messagesOutBytes = 0;
	private long messagesOutCount = 0;
	private long messagesLossBytes = 0;
	private long messagesLossCount = 0;
	private long fileInBytes = 0;

	private long rateStart = System.currentTimeMillis();
	private long rateInBytes = 0;
	private long rateInCount = 0;
	private long rateOutBytes = 0;
	private long rateOutCount = 0;
	private double messagesInBytesRate = 0;
	private double messagesOutBytesRate = 0;
	private long messagesInCountRate = 0;
	private long messagesOutCountRate = 0;

	public synchronized IOPerformanceCounter clone()
	{
		try
		{
			return (IOPerformanceCounter)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds what current counted since last (all of current when last is null)
	 */
	public synchronized void addDifference(IOPerformanceCounter current, IOPerformanceCounter last)
	{
		if (current == null)
			return;
		long inBytes = current.messagesInBytes - (last == null ? 0 : last.messagesInBytes);
		long inCount = current.messagesInCount - (last == null ? 0 : last.messagesInCount);
		long outBytes = current.messagesOutBytes - (last == null ? 0 : last.messagesOutBytes);
		long outCount = current.messagesOutCount - (last == null ? 0 : last.messagesOutCount);
		messagesLossBytes += current.messagesLossBytes - (last == null ? 0 : last.messagesLossBytes);
		messagesLossCount += current.messagesLossCount - (last == null ? 0 : last.messagesLossCount);
		fileInBytes += current.fileInBytes - (last == null ? 0 : last.fileInBytes);
		incrementMessagesIn(inBytes, inCount);
		incrementMessagesOut(outBytes, outCount);
	}

	private final void updateRates()
	{
		long now = System.currentTimeMillis();
		long elapsed = now - rateStart;
		if (elapsed < RATE_INTERVAL)
			return;
		messagesInBytesRate = (double)rateInBytes * 1000.0 / (double)elapsed;
		messagesOutBytesRate = (double)rateOutBytes * 1000.0 / (double)elapsed;
		messagesInCountRate = rateInCount * 1000 / elapsed;
		messagesOutCountRate = rateOutCount * 1000 / elapsed;
		rateInBytes = rateInCount = rateOutBytes = rateOutCount = 0;
		rateStart = now;
	}

	public long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		updateRates();
		messagesInBytes += bytes;
		messagesInCount += count;
		rateInBytes += bytes;
		rateInCount += count;
		return messagesInBytes;
	}

	public long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		updateRates();
		messagesOutBytes += bytes;
		messagesOutCount += count;
		rateOutBytes += bytes;
		rateOutCount += count;
		return messagesOutBytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossBytes += bytes;
		messagesLossCount += count;
		return messagesLossBytes;
	}

	public synchronized long incrementFileIn(long bytes)
	{
		fileInBytes += bytes;
		return fileInBytes;
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public synchronized double getMessagesInBytesRate()
	{
		updateRates();
		return messagesInBytesRate;
	}

	public synchronized double getMessagesOutBytesRate()
	{
		updateRates();
		return messagesOutBytesRate;
	}

	public synchronized long getMessagesInCountRate()
	{
		updateRates();
		return messagesInCountRate;
	}

	public synchronized long getMessagesOutCountRate()
	{
		updateRates();
		return messagesOutCountRate;
	}
}
