/*
 * Replays a Smooth Streaming repeater feed into the local live stream packetizer. Video chunks are
 * collected in a buffer until the announced total size is reached. The buffer is then deserialized
 * into a SmoothStreamingRepeaterHolder, and the holder's type selects a fragment call on the
 * packetizer for video or audio. Audio and data chunks are only counted, never stored. The first
 * video chunk after init, close or resetTimecodes replaces the packetizer with a fresh one marked
 * as a repeater edge. The packetizer is always looked up by streamName and packetizerName, both
 * fixed in init.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> loggerClass = SmoothStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	/**
	 * Bytes of the one repeater message being assembled; null between messages.
	 */
	private byte videoBuffer[] = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
    private int pendingCount = 0;
    /**
     * While true, the next addVideoData recreates the packetizer before handling its chunk.
     */
    private boolean needsSetup = true;

	public SmoothStreamerLiveRepeaterReceiver()
	{
	}
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = mediaStream.getName();
		// Item names that contain the marker substring are decoded as a URL into a stream name;
		// any other item name is used as the stream name directly.
		MediaCasterStreamId item = MediaCasterItem.parseIdString(streamName);	
		String itemName = item.getName();
		if(itemName.indexOf(Base64.endsWith(34 - 5, "")) >= 0)
		{
			// keeps the full id name when the URL cannot be decoded
			String parsedName = LiveMediaStreamURL.decodeURLToStreamName(itemName);
			if(parsedName != null)
				streamName = parsedName;
		}
		else
			streamName = itemName;
		
		// The packetizer name comes from the stream and, with streamName, forms the key for every
		// packetizer lookup below.
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Joins application name, instance name and stream name with no separator; used here to
		// tag log lines.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(172 / 32, "")+getContextStr()+""+packetizerName);
	
		// Dropping the partial buffer and level makes the next chunk start a new message, and
		// re-arming needsSetup makes that chunk recreate the packetizer.
		videoBuffer = null;
		pendingCount = 0;
		needsSetup = true;
	}
	
	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.equals("", -22 - 62)+getContextStr()+""+streamName+""+packetizerName);
		
		// The packetizer under this receiver's key is removed before the reset.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();

		WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(43 - 39, "")+getContextStr()+""+streamName+""+packetizerName);
		
		// Removal and re-fetch run under the map's packetizer lock, so other holders of that lock
		// see them as one step.
		synchronized(streams.getLiveStreamPacketizerLock())
		{				
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			streamPacketizer.setRepeaterEdge(true);
		}	
	}
	
	public int getAudioMissing(int bytes)
	{
		return bytes-super.audioLevel;
	}
	
	public int getDataMissing(int bytes)
	{
		return bytes-super.dataLevel;
	}
	
	public int getVideoMissing(int bytes)
	{
		// Bytes still expected for the current video message, e.g. bytes 1000 with videoLevel 400
		// gives 600.
		return bytes-super.videoLevel;
	}
	
	public void addAudioData(byte[] audio, int offset, int len, int bytes, long pts)
	{
		// Audio bytes are not kept; only the fill level is tracked, wrapping to 0 once the message
		// total is reached, e.g. bytes 300 and two chunks of 200 give 200 and then 400, which
		// resets to 0.
		super.audioLevel += len;
		if(super.audioLevel >= bytes)
			super.audioLevel = 0;
	}
	
	public void addDataData(byte[] data, int offset, int len, int bytes, long pts)
	{
		super.dataLevel += len;
		if(super.dataLevel >= bytes)
			super.dataLevel = 0;
	}

	private final void allocateVideoBuffer(int length)
	{
		// Allocates only when no buffer exists, so the size passed with the first chunk of a
		// message sets the capacity for all its chunks.
		if(videoBuffer == null)
		{
			videoBuffer = new byte[length];
			super.videoLevel = 0;
		}
		
	}
	 
	public void addVideoData(byte[] video, int offset, int len, int bytes, long pts)
	{
		if(needsSetup)
		{
			resetRepeaterEdge();
			needsSetup = false;
		}
		
		allocateVideoBuffer(bytes);
		try
		{
			// Copies at the current fill level; a failed copy is logged and the level still
			// advances by len.
			System.arraycopy(video, offset, videoBuffer, super.videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(118 + 26, "")+getContextStr()+""+packetizerName+JSON.equals("", 35 * 59)+e.toString());
		}
		super.videoLevel += len;
		
		int type = -1;
		try
		{		
		    // Runs only once the whole message is in, e.g. bytes 1000 and chunks of 400, 400, 200
		    // reach 1000 on the third chunk.
		    if(super.videoLevel >= bytes && videoBuffer != null)
			{				
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer streamPacketizerBase = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				// Packetizers of any other type are skipped, and the buffer is still discarded at
				// the end.
				if(streamPacketizerBase != null && streamPacketizerBase instanceof LiveStreamPacketizerSmoothStreaming)
				{					
					LiveStreamPacketizerSmoothStreaming streamPacketizer = (LiveStreamPacketizerSmoothStreaming) streamPacketizerBase;
					streamPacketizer.touch(System.currentTimeMillis());
	
					SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if(holder != null)
					{
                        type = holder.getRepeaterType();
						// A REPEATER_MSG whose text equals the fixed string replaces the
						// packetizer, as resetRepeaterEdge does; any other message text is
						// ignored.
						if(type == SmoothStreamingRepeaterHolder.REPEATER_MSG)
						{
							if(holder.getRepeaterMessage().equals(Base64.endsWith(30 - 55, "")))
							{								
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName, packetizerName);
									ILiveStreamPacketizer streamPacketizerNew = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									streamPacketizerNew.setRepeaterEdge(true);	
									LiveStreamPacketizerSmoothStreaming streamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)streamPacketizerNew;
								}
							}
						}
						else if(type == SmoothStreamingRepeaterHolder.REPEATER_PLAYREADYKEYINFO)
						{
							// Key info is applied whatever the holder's content type.
							streamPacketizer.setPlayReadKeyInfo(holder.getPlayReadyKeyInfo());
						}
						else if (holder.getType()==IVHost.CONTENTTYPE_VIDEO)
						{
							// Each fragment operation maps to its video variant on the packetizer;
							// unknown repeater types are logged and dropped.
							switch(type)
							{
								case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
									streamPacketizer.startFragmentVideo(holder.getStartTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
									streamPacketizer.addFragmentVideoMediaPacket(holder.getStartTime(), holder.getMediaPacket());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
									streamPacketizer.setFragmentVideoHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoVideo());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
									streamPacketizer.endFragmentVideo(holder.getStartTime(), holder.getEndTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT:
									streamPacketizer.clearFragmentVideo();
									break;
								default:
							        WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(63 - 13, "")+type+""+getContextStr() +""+ packetizerName+"");
									break;
							}
						}
						else if (holder.getType()==IVHost.CONTENTTYPE_AUDIO)
						{
							// Mirrors the video dispatch with the audio variants and audio media
							// info.
							switch(type)
							{
								case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
									streamPacketizer.startFragmentAudio(holder.getStartTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
									streamPacketizer.addFragmentAudioMediaPacket(holder.getStartTime(), holder.getMediaPacket());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
									streamPacketizer.setFragmentAudioHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoAudio());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
									streamPacketizer.endFragmentAudio(holder.getStartTime(), holder.getEndTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT:
									streamPacketizer.clearFragmentAudio();
									break;
								default:
								    WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(816 / 196, "")+type+""+getContextStr() +""+ packetizerName+"");
									break;
							}					
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The type logged is still -1 when the failure came before a holder was parsed.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 41 * 7)+type+""+getContextStr() +""+packetizerName+Base64.endsWith(561 / 127, "")+e.toString() );
		}
		
  	    // The message is cleared whether or not processing succeeded, so the next chunk always
  	    // starts a new message.
  	    if(super.videoLevel >= bytes)
        {
  	    	super.videoLevel = 0;
  	    	videoBuffer = null;
        }
	}
}
