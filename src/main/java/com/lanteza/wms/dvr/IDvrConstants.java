package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	/**
	 * The time scales in which DVR times can be given: the DVR timeline itself, the packet time of the stream
	 * and the UTC time at which the stream was recorded.
	 */
	public enum DvrTimeScale
	{
		DVR_TIME,
		PACKET_TIME,
		UTC_TIME
	}
}
