package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// MPEG-TS stuffing bytes (0xFF) for the adaptation field of short transport packets
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[RTPPacketizerMPEGTS.TS_PACKETLEN];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
