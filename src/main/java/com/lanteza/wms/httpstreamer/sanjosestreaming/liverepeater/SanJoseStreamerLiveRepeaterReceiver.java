/*
 * Rebuilds a live packetizer on a repeater edge from messages carried on the stream's video
 * channel. Video fragments are copied into a buffer until the declared message length is reached.
 * The buffer is then deserialized into a SanJoseRepeaterHolder, and its type selects a call on the
 * LiveStreamPacketizerSanJose looked up by stream name and packetizer name. Audio and data
 * fragments are only counted and their bytes are not kept. The first video fragment after init,
 * resetTimecodes or close replaces the packetizer with a fresh repeater-edge one, so init must run
 * before any add call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> loggerClass = SanJoseStreamerLiveRepeaterReceiver.class;
	private IMediaStream stream = null;
	/**
	 * Holds the message being assembled. It is null between messages and is allocated at the full
	 * message length by allocateVideoBuffer.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	/**
	 * Stays true until the first video fragment rebuilds the packetizer, and internalResetStream
	 * sets it again.
	 */
	private boolean initPending = true;

	public SanJoseStreamerLiveRepeaterReceiver()
	{
		super();
	}
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
        streamName = this.stream.getName();
        String streamNameMeta = MediaCasterItem.parseIdString(streamName).getName();
        // The id string is parsed to a plain name. If that name contains the string built here, it
        // is decoded as a URL-form name, and the raw stream name is kept when decoding returns
        // null.
        if (streamNameMeta.indexOf(JSON.equals("", 997 / 171)) >= 0)
        {
        	String streamNameTemp = LiveMediaStreamURL.decodeURLToStreamName(streamNameMeta);
        	if (streamNameTemp != null)
        		streamName = streamNameTemp;
        }
        else
        {
        	streamName = streamNameMeta;
        }
		
        // This name, paired with streamName, is the key for every packetizer lookup, removal and
        // creation below.
        packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
        // Used as the prefix of log lines: application name, instance name and resolved stream
        // name.
        return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	/**
	 * Drops any half-built message and arms initPending, so the next video fragment recreates the
	 * packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith(2 - -26, "") + getContextStr() + "" + packetizerName);
		videoBuffer = null;
		chunkCount = 0;
		initPending = true;
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.equals("", 164 / 49) + getContextStr() + "" + streamName + "" + packetizerName);
		// Removes the packetizer under the same name pair the receiver used to create it.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	private final void resetPacketizer()
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		MediaStreamMap streams = stream.getStreams();
		
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.equals("", -1 - -37) + getContextStr() + "" + streamName + "" + packetizerName);

		// Removal and the following lookup run under the map's packetizer lock, so the
		// repeater-edge flag is set on the returned instance before other callers holding that
		// lock can reach it.
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Returns the bytes still needed to complete the current message. For example, lengthNow 500
	 * with a level of 200 gives 300.
	 */
	public int getAudioMissing(int lengthNow)
	{
		return lengthNow - audioLevel;
	}
	
	public int getDataMissing(int lengthNow)
	{
		return lengthNow - dataLevel;
	}
	
	public int getVideoMissing(int lengthNow)
	{
		return lengthNow - videoLevel;
	}
	
	public void addAudioData(byte[] inBuffer, int inBufferSize, int length, int lengthNow, long pos)
	{
		// The audio payload is discarded and only the level advances. The level wraps to 0 once it
		// reaches lengthNow, so the next message starts fresh.
		audioLevel += length;
		
		if (audioLevel >= lengthNow)
			audioLevel = 0;
	}

	public void addDataData(byte[] inBuffer, int inBufferSize, int length, int lengthNow, long pos)
	{
		dataLevel += length;
		if (dataLevel >= lengthNow)
			dataLevel = 0;			
	}
	
	private final void allocateVideoBuffer(int bufferSize)
	{
		// Allocates only at the start of a message, so later fragments of the same message reuse
		// the buffer and keep their level.
		if (videoBuffer == null)
		{
			videoBuffer = new byte[bufferSize];
			videoLevel = 0;
		}
	}
	
	// repeater messages arrive as serialized SanJoseRepeaterHolder objects on the video channel
	public void addVideoData(byte[] inBuffer, int inBufferSize, int length, int lengthNow, long pos)
	{
		
		// The first fragment after init or reset rebuilds the packetizer before any message from
		// the stream is applied.
		if (initPending)
		{
			resetPacketizer();
			initPending = false;
		}
			
		allocateVideoBuffer(lengthNow);
		
		// A failed copy is logged, but the level still advances, so the message is still parsed
		// once the level reaches lengthNow.
		try
		{
			System.arraycopy(inBuffer, inBufferSize, videoBuffer, videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(819 / 119, "") + getContextStr() + "" + packetizerName + JSON.equals("", 41 - 32) + e.toString());
		}
		
		videoLevel += length;

		int rType = -1;
		try
		{
			// Parsing waits for a whole message. With lengthNow 1000 and fragments of 400, 400 and
			// 200, the level runs 400, 800, 1000, and only the third call deserializes.
			if (videoLevel >= lengthNow && videoBuffer != null)
			{
			    MediaStreamMap streams = stream.getStreams();
			    ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			    if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose streamPacketizer = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
					// Marks the packetizer as recently fed before the message is applied.
					streamPacketizer.touch(System.currentTimeMillis());

					// Deserializes the whole buffer. A null result leaves the packetizer
					// untouched.
					SanJoseRepeaterHolder repeaterHolder = SanJoseRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (repeaterHolder != null)
					{
						rType = repeaterHolder.getRepeaterType();
						
						switch(rType)
						{
						// Chunk start carries the chunk id, mode, codecs, timecode and encryption
						// data. TS-holder and metadata messages then add to that chunk until an
						// end-chunk message closes it.
						case SanJoseRepeaterHolder.REPEATER_STARTCHUNK:
							streamPacketizer.startChunkTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
							break;
						case SanJoseRepeaterHolder.REPEATER_ENDCHUNK:
							// chunkCount counts the TS-holder and metadata messages since the last
							// end-chunk.
							chunkCount = 0;
							streamPacketizer.endChunkTS(repeaterHolder.getTimecode());
							break;
						case SanJoseRepeaterHolder.REPEATER_TSHOLDER:
							chunkCount++;
							streamPacketizer.addToChunkTS(repeaterHolder.getHolder());
							break;
						case SanJoseRepeaterHolder.REPEATER_RESET:
							streamPacketizer.resetStream();
							break;
						case SanJoseRepeaterHolder.REPEATER_CODECINFOVIDEO:
							streamPacketizer.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
							break;
						case SanJoseRepeaterHolder.REPEATER_CODECINFOAUDIO:
							streamPacketizer.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
							break;
						case SanJoseRepeaterHolder.REPEATER_METADATA:
							chunkCount++;
							streamPacketizer.setMetaData(repeaterHolder.getHolder());
							break;
						case SanJoseRepeaterHolder.REPEATER_MSG:
							// One specific message string discards the packetizer and creates a
							// new repeater-edge one under the lock, the same way resetPacketizer
							// does.
							if (repeaterHolder.getRepeaterMessage().equals(Base64.endsWith(106 + 53, "")))
							{
								synchronized (streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName, packetizerName);
									ILiveStreamPacketizer liveStreamPacketizerRepeater = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									liveStreamPacketizerRepeater.setRepeaterEdge(true);
									LiveStreamPacketizerSanJose streamPacketizerRepeater = (LiveStreamPacketizerSanJose)liveStreamPacketizerRepeater;
								}
							}
							break;
						// Unknown types are logged and skipped, and the buffer is still released
						// below.
						default:
							WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 947 / 141) + rType + "" + getContextStr() + "" + this.packetizerName + "");
							break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 39 * 7) + rType + "" + getContextStr() + "" + this.packetizerName + JSON.equals("", -31 - 38) + e.toString());
		}
		
		// After a complete message, parsed or not, the buffer is released and the level cleared,
		// so the next fragment allocates afresh.
		if (videoLevel >= lengthNow)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}

}
