/*
 * Shared base for video depacketizers, centred on sendPacket, which writes a finished frame to the
 * track. Each frame's timecode is converted through RTCP time sync, and frames that arrive before
 * sync are dropped after the missing-RTCP warning check. For H.264, when the subclass reports no
 * codec config, sendPacket tries to build one from the SPS/PPS found in the packet and stores it
 * on the track. H.264 frames are held back until some config is known. On the first frame that
 * gets through, codec config from getCodecConfig is written ahead of it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first frame that passes the sync and codec checks, whether or not any
	 * codec config bytes were written.
	 */
	protected boolean isFirstPacket = true;
	
	public RTPDePacketizerVideoBase()
	{
		super();
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}
	
	/**
	 * Subclass hook. The default false means H.264 streams depend on SPS/PPS found in the packets.
	 */
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		return false;
	}

	/**
	 * Subclass hook. The default null means no codec config is written ahead of the first H.264
	 * frame.
	 */
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}

	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean isExtraData)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();
			
			boolean isCodecConfig = isCodecConfig(rtpTrack);
            boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
            // Only H.264 packets are examined for SPS/PPS; all other codecs skip this step.
            if (packet.getCodec() == IVHost.CODEC_VIDEO_H264 && !isCodecConfig)
            {
            	RTPPacketCodecConfigInfo rtpPacketCodecConfigInfo = packet.getH264CodecConfigInfo(rtpTrack);
            	if (rtpPacketCodecConfigInfo != null)
            	{
            		byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
            		byte[] codecConfigData = RTPUtils.formatH264CodecConfig(rtpPacketCodecConfigInfo.sps, rtpPacketCodecConfigInfo.ppss, profileLevelIdBytes);
            		rtpTrack.setCodecConfig(codecConfigData);
    				isCodecConfig = true;
            	}
            }
            
			if (!isTimeSyncReady)
			{
				checkRTCPMissingWarning();
			}
			else if (isTimeSyncReady)
			{
				// An H.264 frame with no known codec config is dropped and not kept for later.
				if (packet.getCodec() != IVHost.CODEC_VIDEO_H264 || isCodecConfig)
				{
	            	long newTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
	
					if (this.isFirstPacket)
					{
						if (packet.getCodec() == IVHost.CODEC_VIDEO_H264)
						{
	    					byte[] codecConfigBytes = getCodecConfig(rtpTrack); 
	    					if (this.debugLog)
	    					{
	    						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.endsWith(33 - 26, "") + (codecConfigBytes == null ? JSON.equals("", 10 + 40) : DebugUtils.formatBytes(codecConfigBytes)));
	    					}
	
	    					if (codecConfigBytes != null)
	    					{
	        					// The config is written with the same converted timecode as the
	        					// frame that follows it.
	        					RTPUtils.writeCodecConfig(rtpTrack, newTimecode, codecConfigBytes);
	    					}
						}
						
						this.isFirstPacket = false;
					}
	
	            	if (this.debugLog)
	            		packet.setDebugLog(true);
					
					packet.write(rtpTrack, newTimecode, isExtraData);			
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged and the frame is lost; isFirstPacket stays unchanged if the
			// failure happened before it was cleared.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.endsWith(23 + 20, "") + ex.toString());
			ex.printStackTrace();
		}
	}
}
