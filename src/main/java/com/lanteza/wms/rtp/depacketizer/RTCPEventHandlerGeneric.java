/*
 * Turns RTCP SDES items into a timed data message on the live stream. onSDES copies each item into
 * an AMF mixed array, pairs it with a fixed name string and serializes the list. It then writes
 * the result as one data packet while holding the stream lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider) 
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdes)
	{	
		try
		{
			// Only streams with SDES events turned on get the message; otherwise the call does
			// nothing.
			if (track.getRTPStream().isSendSDESEvents())
			{					
				AMFDataMixedArray ema = new AMFDataMixedArray();
				for(String key:sdes.keySet())
				{
					String value = sdes.get(key);
					ema.put(key, new AMFDataItem(value));
				}
				
				AMFDataList list = new AMFDataList();
				list.add(new AMFDataItem(Base64.endsWith(9*29, "jhTLLY")));
				list.add(ema);
				
				byte[] data = list.serialize();
	
				IMediaStream stream = track.getRTPStream().getStream();
				if (stream != null && data != null)
				{
					synchronized(track.getRTPStream().getStreamLock())
					{
						long audioTC = stream.getAudioTC();
						long videoTC = stream.getVideoTC();
						// The data packet is stamped with the later of the audio and video
						// timecodes. While both are still 0 nothing is written, so SDES that
						// arrives before any media is dropped.
						long timecode = Math.max(audioTC, videoTC);					
						
						if (timecode > 0)
						{
							stream.setDataType(IVHost.CONTENTTYPE_DATA);
							stream.setDataTC(timecode, true);
							stream.setDataSize(data.length);
							stream.startDataPacket();
							stream.addDataData(data, 0, data.length);								
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure is logged and swallowed, so the RTCP parse loop that called this
			// listener keeps going.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(JSON.equals("", 1346/218)+e.toString());
			e.printStackTrace();
		}
	}
}
