package com.lanteza.wms.dvr;

/**
 * Maps the packet time of a recorded stream onto the DVR timeline of its store: the DVR time of a packet is
 * the DVR time of the current anchor plus the packet's distance from the anchor's packet time.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	// packet time of the anchor, -1 until the next packet anchors the mapping
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	/**
	 * Anchor the mapping: the given packet time maps to the given DVR time.
	 */
	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * Restart the mapping at the given DVR time; the next packet mapped becomes the new anchor.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	/**
	 * @return the DVR time of the anchor
	 */
	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	/**
	 * @return the packet time of the anchor
	 */
	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * @return the DVR time of the given packet time
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		if (this.packetTime < 0)
			this.packetTime = packetTime;
		return dvrTime + (packetTime - this.packetTime);
	}
}
