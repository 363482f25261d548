/*
 * Base for audio depacketizers, giving them sendPacket, which converts a packet's RTP timecode to
 * stream time through rtcpHandler and writes the packet to the track.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}

	/**
	 * Does not check isTimeSyncReady itself; any failure is logged and the packet is not written.
	 */
	protected void sendPacket(RTPTrack track, RTPPacket currentPkt, boolean isHeader)
	{
		try
		{
			int timescale = track.getTimescale();
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPkt.getTimecode(), timescale);
			if (debugLog)
				currentPkt.setDebugLog(true);
			currentPkt.write(track, adjTimecode, isHeader);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.endsWith(82-60, "")+e.toString());
			e.printStackTrace();
		}
	}

}
