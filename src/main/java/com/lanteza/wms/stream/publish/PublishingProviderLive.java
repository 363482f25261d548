/*
 * Forwards packets from a named live stream in the publisher's application instance to that
 * Publisher, one batch per polled play call. The constructor seeds the read position from the
 * newest buffered packet. The first play call then picks a start point: either the newest packet
 * plus the stream's last keyframe, or an earlier keyframe found up to startOnPreviousBufferTime
 * back. Each later call sends every buffered packet whose sequence number is newer than lastSeq.
 * sendPacket rebases timecodes to the start point, adds timeOffset, and sends metadata once and
 * each codec config once ahead of the media. play returns false once duration has elapsed or the
 * stream is gone (when stopIfStreamMissing is set); seek always fails.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/*!
	Supports streaming packets from a live Wowza stream to a brodcaster
*/

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
    /**
     * Added to every outgoing timecode after it has been rebased to the start point.
     */
    private long timeOffset = 0;
    private String streamName = null;
    private boolean needsStart = true;
    /**
     * Sequence number of the last packet handed to the publisher; play uses the gap between it and
     * the newest sequence number to count new packets.
     */
    private long lastSeq = -1;
    /**
     * Absolute timecode treated as output time zero; sendPacket drops any packet stamped earlier
     * than this.
     */
    private long lastTimecode = -1;
    /**
     * Wall-clock ms of the first play call that found buffered packets, unless already set through
     * setRealTimeStartTime.
     */
    private long realTimeStartTime = -1;
    /**
     * While true, video packets are skipped until a keyframe arrives, but audio and data still
     * pass; it is set again when packets newer than lastSeq have already left the buffer.
     */
    private boolean waitingForKeyFrame = true;
    private boolean debugEnabled = false;

    /**
     * Cleared after the first video or audio packet so each codec config packet is sent at most
     * once.
     */
    private boolean needsVideoConfig = true;
    private boolean needsAudioConfig = true;

	/**
	 * Play time limit in ms, measured from the first play call; 0 or less means no limit.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long playStartTime = -1L;
	private boolean needsMetadata = true;
    private boolean startOnPreviousKeyFrame = false;			// start on a keyframe found in the buffer
    private long startOnPreviousBufferTime = 4100;				// buffer time (ms) to search back for that keyframe
    /**
     * Ms of buffered video between the chosen start keyframe and the newest packet; once set, play
     * holds back that much of the buffer's tail on every call.
     */
    private long keyFrameLeadTime = 0;
    private boolean stopIfStreamMissing = true;					// stop play if the stream has disconnected
    
    /**
     * If the stream is missing or its buffer is empty, this returns early, so lastSeq and
     * lastTimecode stay -1 and debugEnabled stays false.
     */
    public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
    {
    	this.timeOffset = timeOffset;
    	this.streamName = streamName;
    	
        IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
        if(stream == null)
            return;
    
        List<AMFPacket> videoPlayPackets = stream.getPlayPackets();
        if(videoPlayPackets.size() == 0)
            return;
        
        // These values are replaced on the first play call, which always resets the start point.
        AMFPacket pp = videoPlayPackets.get(videoPlayPackets.size()-1);
        lastSeq = pp.getSeq();
        lastTimecode = pp.getAbsTimecode();

        debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
    }
    
    public void close()
    {
    }

    public boolean play(Publisher publisher)
    {
    	MediaStreamMap streams = publisher.getAppInstance().getStreams();
    	
		long now = System.currentTimeMillis();
		if(playStartTime < 0)
			playStartTime = now;
		// For example, with duration 60000 the first call made 60 s or more after playStartTime
		// ends play without sending anything.
		if(duration > 0 && now - playStartTime >= duration)
			playing = false;
		else
		{
	        IMediaStream stream = streams.getStream(streamName);
	        if(stream == null)
	        {
	        	// With stopIfStreamMissing false, play keeps returning true and waits for the
	        	// stream to reappear.
	        	if(stopIfStreamMissing)
	        		playing = false;
	        }
	        else
	        {	        
		        List<AMFPacket> videoPlayPackets = stream.getPlayPackets();
		        if(videoPlayPackets.size() > 0)
		        {
		            if(realTimeStartTime < 0)
		                realTimeStartTime = now;
		
		            AMFPacket packet = null;
		
		            // The default start is the newest buffered packet, preceded by the stream's
		            // last keyframe.
		            if(needsStart)
		            {
		            	AMFPacket videoPlayPacket = videoPlayPackets.get(videoPlayPackets.size()-1);
		                AMFPacket lastKeyFrame = stream.getLastKeyFrame();
		                
		                if(startOnPreviousKeyFrame)
		                {
		                	long totalVideoMS = 0;
		                	long lastTimecode2 = -1L;
		                	long firstKeyFrameStart = 0;

		                	// look backwards through buffer until we hit a keyframe
		                	for(int i=videoPlayPackets.size()-1; i>=0; i--)
		                	{
		                		packet = videoPlayPackets.get(i);
		                		if(packet != null && packet.getType() == IVHost.CONTENTTYPE_VIDEO)
		                		{
		                			long packetTimecode = packet.getAbsTimecode();
		                			
		                			// Each gap between successive video packets is clamped: a
		                			// negative gap counts as 0 and one over 1500 ms counts as 33
		                			// ms, so a timestamp jump cannot end the search early.
		                			if(lastTimecode2 >= 0)
		                			{
		                				long diff = lastTimecode2-packetTimecode;
		                				
			                			// hmmmm. something went wrong
			                			if(diff < 0L)
			                				diff = 0L;
			                			else if(diff > 1500L)			// default to 30fps
			                				diff = 33L;
			                			
			                			totalVideoMS = totalVideoMS + diff;
		
			                			// don't go past the max time
			                			if(totalVideoMS >= startOnPreviousBufferTime)
			                				break;
		                			}
		                			
		                			lastTimecode2 = packetTimecode;
		                			
		                			// this is a keyframe packet
		                			if(FLVUtils.isVideoKeyFrame(packet))
		                			{
		                				// FOUND KEY FRAME
		                				videoPlayPacket = packet;
		                				// The keyframe will go out through the normal send loop,
		                				// so it must not also be injected as lastKeyFrame.
		                				lastKeyFrame = null;
		                				firstKeyFrameStart = packetTimecode;
		                				keyFrameLeadTime = firstKeyFrameStart;
		                				
		                				// total up the lead time from the keyframe to the end
		                				long lastTimecode3 = firstKeyFrameStart;
		                				// Sums the clamped gaps between video packets from the
		                				// keyframe to the newest packet.
		                				for(int j=i+1; j<videoPlayPackets.size(); j++)
		                				{
		                					packet = videoPlayPackets.get(j);
		                					if(packet != null && packet.getType() == IVHost.CONTENTTYPE_VIDEO)
		                					{
					                			packetTimecode = packet.getAbsTimecode();
		                						long diff2 = packetTimecode-lastTimecode3;
				                				
					                			// hmmmm. something went wrong
					                			if(diff2 < 0L)
					                				diff2 = 0L;
					                			else if(diff2 > 1500L)			// default to 30fps
					                				diff2 = 33L;
					                			
					                			keyFrameLeadTime = keyFrameLeadTime + diff2; 
					                			lastTimecode3 = packetTimecode;
		                					}
		                				}

		                				// compute the difference between the last keyframe and all the remaining packets
		                				keyFrameLeadTime = keyFrameLeadTime-firstKeyFrameStart;
		                				break;
		                			}

		                		}
		                	}
		                }
		                
		                if(videoPlayPacket != null)
		                {
		                	// start at -1 here so that first packet sent can be timecode 0
		                    lastSeq = videoPlayPacket.getSeq()-1;
		                    lastTimecode = videoPlayPacket.getAbsTimecode();
		                }
		
		                if(lastKeyFrame != null)
		                {
				            // A null packet at lastTimecode becomes an empty audio packet at
				            // output time 0, which also triggers the one-time metadata. The
				            // keyframe is then sent stamped at that same time 0.
				            sendPacket(stream, publisher, null, lastTimecode);
		                    sendPacket(stream, publisher, lastKeyFrame, lastTimecode);
		                }
		
		                needsStart = false;
		            }
		            
		            packet = videoPlayPackets.get(videoPlayPackets.size()-1);
		            if(packet.getSeq() != lastSeq)
		            {
		            	WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.equals("", 63 - -49)+videoPlayPackets.size()+""+packet.getSeq()+""+lastSeq);
		
		                // This assumes sequence numbers are contiguous. For example, with 100
		                // buffered packets, newest seq 550 and lastSeq 540, startIdx is 90 and
		                // indices 90-99 (seq 541-550) are sent. A gap larger than the buffer goes
		                // negative, which means packets were lost.
		                int startIdx = (int)(videoPlayPackets.size() - (packet.getSeq() - lastSeq));
		                if(startIdx < 0)
		                {
		                    waitingForKeyFrame = true;
		                    startIdx = 0;
		                }
		
		                // hold back the last keyFrameLeadTime ms of video
		                int scanLimit = videoPlayPackets.size();
		                // Walks back from the newest video packet summing clamped gaps and lowers
		                // scanLimit until the total reaches keyFrameLeadTime-1. With a lead of 66
		                // and video every 33 ms, only the newest video packet and anything after
		                // it are held back. Held-back packets keep lastSeq behind, so a later call
		                // sends them.
		                if(keyFrameLeadTime > 0)
		                {
		                	long lastCT = -1;
		                	long lastKeyFrameStart = 0;
		                	for(int i=videoPlayPackets.size()-1; i>=0; i--)
		                	{
		                		packet = videoPlayPackets.get(i);
		                		if(packet != null && packet.getType() == IVHost.CONTENTTYPE_VIDEO)
		                		{
		                			long packetTimecode = packet.getAbsTimecode();
		                			if(lastCT >= 0)
		                			{
		                				long diff = lastCT-packetTimecode;
			                			
			                			// hmmmm. something went wrong
			                			if(diff < 0L)
			                				diff = 0L;
			                			else if(diff > 1500L)			// default to 30fps
			                				diff = 33L;

			                			lastKeyFrameStart = lastKeyFrameStart + diff; 
			                			
			                			if(lastKeyFrameStart >= keyFrameLeadTime-1)
			                				break;
			                			scanLimit = i+1;
		                			}
		                			lastCT = packetTimecode;
		                		}
		                	}
		                	
		                }
		                
		                for(int i=startIdx; i<scanLimit; i++)
		                {
		                    packet = videoPlayPackets.get(i);
		                    
		                    // allow audio to leak before next keyframe
		                    if(waitingForKeyFrame && packet.getType() == IVHost.CONTENTTYPE_VIDEO)
		                    {
		                    	// got a new keyframe
		                    	if(FLVUtils.isVideoKeyFrame(packet))
		                    		waitingForKeyFrame = false;
		                    	else
		                    		continue;
		                    }
		                    
		                    // send the next packet
		                    sendPacket(stream, publisher, packet, -1L);
		                    // Skipped video packets don't advance lastSeq, so skipped packets at
		                    // the end of the buffer are checked again on the next call.
		                    lastSeq = packet.getSeq();
		                }
		            }
		        }
	        }
		}
        
		return playing;
    }
    
    /**
     * A negative packetTimecode means the packet's own timecode is used. For example, with
     * lastTimecode 5000, a packet at 5040 and timeOffset 1000, the packet is sent at 1040; a
     * packet at 4990 is dropped.
     */
    private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long packetTimecode)
    {
		// a negative packetTimecode means use the packet's own timecode
		long timecode = (packetTimecode < 0 ? packet.getAbsTimecode() : packetTimecode) - lastTimecode;
		if(timecode < 0)
			return;
        timecode = timecode + timeOffset;

    	// send the metadata on stream start
        if(needsMetadata)
        {
        	// sendOnMetadata comes from PublishingProviderBase; when it is false, metadata is
        	// skipped but still marked as done.
        	if(sendOnMetadata)
        	{
				try
				{

					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if(metaDataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataPackets, packetTimecode);
						for(AMFPacket metaDataPacket : metaDataPackets)
						{
						    if(metaDataPacket != null && metaDataPacket.getSize() > 0)
						    {
								byte[] metaData = metaDataPacket.getData();
								if(metaData == null)
									continue;
								if(debugEnabled)
									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith(63 * 7, "")+timecode);
								publisher.addDataData(metaData, metaData.length, timecode);
						    }
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.endsWith(37 * 9, "")+e.toString());
					e.printStackTrace();
				}
        	}
			// Cleared even after an exception, so metadata is attempted only on the first packet
			// that passes the timecode check.
			needsMetadata = false;
        }
        
    	if(packet == null)
    	{
    		if(debugEnabled)
    			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(878 / 126, "")+timecode+Base64.endsWith(330 / 59, ""));
			// A zero-length audio packet stands for the null packet and carries only a timecode.
			publisher.addAudioData(new byte[0], 0, timecode);
    	}
    	else
    	{
			switch(packet.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					if(debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.equals("", 22 + 83)+timecode+""+packet.getSeq());
					if(needsAudioConfig)
					{
					    // The config is looked up at the packet's own timecode and sent with the
					    // same output timecode just before the packet. The flag is cleared even if
					    // no config was found.
					    AMFPacket audioPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					    if(audioPacket != null)
					    	publisher.addAudioData(audioPacket.getData(), audioPacket.getSize(), timecode);
					    //block audio config packets from being sent again
					    needsAudioConfig = false;
					}
					publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					if(debugEnabled)    						
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith(35 - -44, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+timecode+""+packet.getSeq());
					if(needsVideoConfig)
					{
					    AMFPacket videoPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					    if(videoPacket != null)
					    	publisher.addVideoData(videoPacket.getData(), videoPacket.getSize(), timecode);
					    //block video config packets from being sent again
					    needsVideoConfig = false;
					}
					publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
					break;
				// Both data content types go to the publisher unchanged; any other packet type is
				// silently dropped.
				case IVHost.CONTENTTYPE_DATA3:
				case IVHost.CONTENTTYPE_DATA0:
					if(debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.equals("", 5 * 33)+timecode+""+packet.getSeq());
					publisher.addDataData(packet.getData(), packet.getSize(), timecode);
					break;
			}
    	}
    }

	/**
	 * A live source cannot be repositioned, so both seek forms always report failure.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}

	public boolean seek(long timecode, int seekType)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}
	
	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	/**
	 * The value is compared in play against summed video gaps in ms.
	 */
	public void setStartOnPreviousBufferTime(long startOnPreviousBufferSeconds)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferSeconds;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}
}
