package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Adjusts the timecode held inside a data packet (such as onCuePoint) as FLVUtils.writePackets writes it
 */
public interface IFLVWriterAdjustTimecode
{
	/**
	 * Returns the adjusted packet, or null to write the packet unchanged
	 */
	public ByteBuffer adjustDataTimecode(ByteBuffer data, byte type, long timecode);
}
