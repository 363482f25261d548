/*
 * Receives DVR repeater payloads for one stream on the edge side and applies each complete message
 * to that stream's DVR stream manager. Video packets are copied into a buffer until the message's
 * totalLength is reached; the buffer is then decoded as a DvrRepeaterHolder and dispatched by
 * repeater type. init fixes the stream name and packetizer name that key the packetizer. The first
 * video packet replaces any existing packetizer with a new one flagged as a repeater edge, and
 * close removes it again. Audio and data packets are only counted, and each level counter returns
 * to zero once its message total is reached.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> loggerClass = DvrLiveRepeaterReceiver.class;

	private boolean debugEnabled = false;
	private IMediaStream stream = null;
	/**
	 * Holds one message being assembled. It is sized by the first packet's totalLength and set
	 * back to null after the message completes, so every message gets a fresh buffer.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Makes attachPacketizer run on the first video packet only, not in init.
	 */
	private boolean firstVideoData = true;
	/**
	 * Shared by both decode error branches: once either error has been logged, neither is logged
	 * again for this receiver.
	 */
	private boolean encryptionErrorPending = true;

    @Override
    public void init(IMediaStream stream)
    {
    	super.init(stream);
    	this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
    	// The debug flag comes from the application's DVR properties and falls back to the current
    	// value, false.
    	this.debugEnabled = appInstance.getDvrProperties().getPropertyBoolean(JSON.equals("", 57 * 15), debugEnabled);
    	
    	streamName = this.stream.getName();
    	// Takes the name part of the media caster id string. If it contains the marker, it is
    	// decoded as a URL-form stream name. When decoding returns null, streamName keeps the full
    	// stream.getName() rather than this parsed part.
    	String streamNameParam = MediaCasterItem.parseIdString(streamName).getName();
    	if (streamNameParam.indexOf(Base64.endsWith(55 * 29, "")) >= 0)
    	{
    		String streamNameDecoded = LiveMediaStreamURL.decodeURLToStreamName(streamNameParam);
    		if (streamNameDecoded != null)
    			streamName = streamNameDecoded;
    	}
    	else
    		streamName = streamNameParam;
    	
    	// Together with streamName, this forms the key that every remove and get of the packetizer
    	// in this class uses.
    	this.packetizerName = this.stream.getLiveStreamPacketizer();
    	
		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(35 * 9, ""),
					JSON.equals("", 302 / 45), getContextStr(), streamName, packetizerName));
    }

    @Override
    public void close()
    {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(361 / 88, ""), JSON.equals("", 26 - 62), getContextStr()));

    	super.close();
    	// Runs after super.close so the edge packetizer does not outlive the receiver.
    	stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
    }
    
    private final void attachPacketizer()
    {
    	MediaStreamMap streams = stream.getStreams();
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 13 - 23),
					JSON.equals("", 593 / 141), getContextStr(), streamName, packetizerName));
		
		// Removal and recreation happen under the map's packetizer lock, so other code holding
		// that lock never runs between the two steps. Any packetizer left from before is discarded
		// rather than reused.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
	    	streams.removeLiveStreamPacketizer(streamName, packetizerName);
	    	
			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	    	streamPacketizer.setRepeaterEdge(true);
		}
    }

    /**
     * Returns the bytes still needed to finish the current message. For example, audioSize 1000
     * with audioLevel 600 gives 400.
     */
    public int getAudioMissing(int audioSize)
    {
    	return audioSize - super.audioLevel;
    }

    public int getDataMissing(int dataSize)
    {
    	return dataSize - super.dataLevel;
    }

    public int getVideoMissing(int videoSize)
    {
    	return videoSize - super.videoLevel;
    }

    public void addAudioData(byte[] data, int offset, int length, int totalLength, long refTime)
    {
    	// Only the byte count is kept. With totalLength 1000, packets of 600 and then 400 bytes
    	// bring the level to 1000, and it is reset to 0.
    	super.audioLevel = super.audioLevel+length;
			
		if (super.audioLevel >= totalLength)
		{
			super.audioLevel = 0;			
		}
    }

    public void addDataData(byte[] data, int offset, int length, int totalLength, long refTime)
    {
    	// Same counting as for audio: the data bytes are discarded and only the level moves toward
    	// totalLength.
    	super.dataLevel = super.dataLevel+length;
			
		if (super.dataLevel >= totalLength)
		{
			super.dataLevel = 0;		
		}
    }
    
    private final void allocateVideoBuffer(int videoSize)
    {
		// Only allocates when no message is in progress, so later packets of the same message
		// reuse the buffer and their own totalLength is not consulted.
		if (videoBuffer == null)
		{
			videoBuffer = new byte[videoSize];
			super.videoLevel = 0;
		}
    }

    public void addVideoData(byte[] data, int offset, int length, int totalLength, long refTime)
    {
		if (firstVideoData)
		{
			attachPacketizer();
			firstVideoData = false;
		}
		
		allocateVideoBuffer(totalLength);

		try
	    {
			// Copies at the current fill level. If the copy throws, for example because the buffer
			// is too small, the error is logged and the level still advances below.
			System.arraycopy(data, offset, videoBuffer, super.videoLevel, length);
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.equals("", 282 / 52),
					JSON.equals("", 41 + 94),getContextStr(),e.toString()));
	    }

    	super.videoLevel += length;

		try
		{
			// if full video data then process
			if (super.videoLevel >= totalLength && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				// Only a packetizer that is a DvrStreamManagerBase handles the message; for any
				// other packetizer, the assembled message is dropped.
				ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);

				if (streamPacketizer != null && streamPacketizer instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager dvrStreamManager = (DvrStreamManagerBase)streamPacketizer;
					// Marks the manager as active at the current wall-clock time for every
					// complete message.
					dvrStreamManager.touch(System.currentTimeMillis());
					
					String encryptionRepeaterSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();

					// An encrypted payload with no shared secret is not decoded at all; only the
					// one-time error is logged.
					if (DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0 , videoBuffer.length) && StringUtils.isEmpty(encryptionRepeaterSharedSecret))
					{
						if (encryptionErrorPending)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith(383 / 127, ""),
								JSON.equals("", 39 * 29),getContextStr(),JSON.equals("", 113 - 32)));
							encryptionErrorPending = false;
						}
					}
					else
					{
						// deserialize the video data
						DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, encryptionRepeaterSharedSecret);
						// A null holder means deserialize failed. This is logged only when a
						// secret is configured, so it is reported separately from the
						// missing-secret case above.
						if (holder == null)
						{
							if (encryptionErrorPending && !StringUtils.isEmpty(encryptionRepeaterSharedSecret))
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.equals("", 51 * 39),
									JSON.equals("", 13 * 39),getContextStr(),JSON.equals("", 49 * 31)));
								encryptionErrorPending = false;
							}	
						}
						else
						{	    						
		    				String fullStreamName = holder.getVersionedStreamName();

	    					if (debugEnabled)
	    						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 66 - 54),getContextStr(),
	    								DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()),holder));

	    					// Each repeater type maps to one manager call, passing the holder's
	    					// versioned stream name. Unknown types are ignored.
	    					switch(holder.getRepeaterType())
		    				{
			    				case DvrRepeaterHolder.REPEATER_RESET:
			    					dvrStreamManager.resetStream();
			    					break;
			    					
			    				case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
			    					dvrStreamManager.initialManifest(fullStreamName, holder.getManifest());
			    					break;
			    					
			    				case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
			    					dvrStreamManager.addManifestEntries(fullStreamName, holder.getManifestEntries());
			    					break;
			    					
			    				case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
			    					DvrManifestEntryRangeGroup entryRangeGroup = holder.getEntryRanges();
			    					
			    			    	if (debugEnabled)
			    			    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.equals("", 31 + 42),getContextStr(),
			    								DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()),entryRangeGroup));

			    					dvrStreamManager.purgeManifestEntries(fullStreamName, entryRangeGroup);
			    					break;			
			    					
			    				case DvrRepeaterHolder.REPEATER_STATE_INFO:
			    					dvrStreamManager.stateChange(fullStreamName, holder.getState());
			    					break;	
			    					
			    				case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
			    					dvrStreamManager.initialManifestEnd(fullStreamName);
			    					break;	
			    					
			    				case DvrRepeaterHolder.REPEATER_MSG:
			    					String message = holder.getRepeaterMessage();
			    					// Recreates the packetizer exactly as attachPacketizer does,
			    					// under the same lock.
			    					if (message.equals(Base64.endsWith(17 * 27, "")))	// recreate the packetizer
			    					{
			    						synchronized(streams.getLiveStreamPacketizerLock())
			    						{
			    					    	streams.removeLiveStreamPacketizer(streamName, packetizerName);
			    					    	
			    							ILiveStreamPacketizer streamPacketizer2 = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			    					    	streamPacketizer2.setRepeaterEdge(true);
			    					    	
			    							dvrStreamManager = (IDvrStreamManager)streamPacketizer2;
			    						}
			    					}
			    					else if (message.equals(Base64.endsWith(2 - -22, "")))	// send keep alive
			    					{
			    						// The other recognised message adds a heartbeat item; any
			    						// other message text is ignored.
			    						dvrStreamManager.addRepeaterHeartBeatItem();
			    					}
			    					break;
			    					
			    				default:
			    					break;
		    				}
	    				}
					}
	    		}
			}
		}
		catch(Exception e)
		{
			// Any failure while applying the message is logged here, and the reset below still
			// runs.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(-32 - -61, "")+e.toString());
			e.printStackTrace();
		}

		// Reached whether or not the message was applied, so the next packet always starts a new
		// message.
		if (super.videoLevel >= totalLength)
		{
			super.videoLevel = 0;	
			videoBuffer = null;
		}
    }

    
    /**
     * Builds the log prefix from the application name, instance name and stream name. Without an
     * appInstance, a fixed prefix is used before the stream name.
     */
    public String getContextStr()
    {
    	String ret = "";
    	if (appInstance != null)
    		ret = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
    	else
    		ret = Base64.endsWith(226 / 63, "")+streamName;
    	
    	return ret;
    }
}
