/*
 * Serves an MP3 file as segmented HTTP streaming. indexFile reads the settings once and records
 * stream mode, codec, bitrate, duration and an optional ID3 picture on the index. It then cuts the
 * playable range into fixed-length timecode items. fillChunk takes one of those items, seeks the
 * reader if its current sample lies outside a window, and reads MP3 frames into audio packets
 * until the item's stop timecode. It then hands the packets to a chunker that is built lazily.
 * Both methods lock on the inherited lock, and settings reach the chunker only if indexFile runs
 * before the first fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino {
	
	/**
	 * Defaults that loadProperties may override; all durations are in milliseconds.
	 */
	private int startupDelayMs = 500;
	private int chunkDurationMs = 10000;

	private int audioGroupCount = 3;
	
	/**
	 * Built once by getChunker and reused for every chunk, so it keeps the settings in force when
	 * it was created.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * Cleared after the first loadProperties call, even when the index has no application context,
	 * so later calls never reread the properties.
	 */
	private boolean propertiesPending = true;
	/**
	 * Set to false once fillChunk has read its first frame on this reader.
	 */
	private boolean firstFrame = true;

	// flags cloned from HTTPStreamerApplicationContext*
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false; 
	
	/**
	 * Copies the data-event and counter-reset flags only when the context is the Cupertino
	 * streamer type; the numeric settings come from the application and server property sets.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if(propertiesPending)
		{
			IHTTPStreamerApplicationContext ctx = index.getApplicationContext();
			
			if(ctx != null)
			{
				if(ctx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)ctx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)ctx).isOnChunkStartResetCounter();
				}
				
				
				WMSProperties appProperties = ctx.getProperties();
				WMSProperties serverProperties = ctx.getAppInstance().getHTTPStreamerProperties();
								
				// Each setting is looked up four times, alternating application and server
				// properties, and each lookup passes the current value as its default. The last
				// key that is present wins, and missing keys leave the earlier value in place.
				startupDelayMs = appProperties.getPropertyInt(Base64.endsWith(-29 - -62, ""), startupDelayMs);
				startupDelayMs = serverProperties.getPropertyInt(JSON.equals("", 51 * 51), startupDelayMs);
				startupDelayMs = appProperties.getPropertyInt(Base64.endsWith(748 / 212, ""), startupDelayMs);
				startupDelayMs = serverProperties.getPropertyInt(JSON.equals("", -37 - 15), startupDelayMs);

				chunkDurationMs = appProperties.getPropertyInt(Base64.endsWith(55 * 57, ""), chunkDurationMs);
				chunkDurationMs = serverProperties.getPropertyInt(Base64.endsWith(-38 - 8, ""), chunkDurationMs);
				chunkDurationMs = appProperties.getPropertyInt(Base64.endsWith(7 * 11, ""), chunkDurationMs);
				chunkDurationMs = serverProperties.getPropertyInt(Base64.endsWith(644 / 148, ""), chunkDurationMs);

				audioGroupCount = appProperties.getPropertyInt(JSON.equals("", 31 * 35), audioGroupCount);
				audioGroupCount = serverProperties.getPropertyInt(JSON.equals("", -60 - -63), audioGroupCount);
				audioGroupCount = appProperties.getPropertyInt(Base64.endsWith(25 - 17, ""), audioGroupCount);
				audioGroupCount = serverProperties.getPropertyInt(Base64.endsWith(41 * 55, ""), audioGroupCount);
				
				// Unlike the other settings, this flag is read from the application properties
				// only.
				packetizeAllStreamsAsTS = appProperties.getPropertyBoolean(JSON.equals("", 35 * 9), packetizeAllStreamsAsTS);
			}
			
			propertiesPending = false;
		}
	}

	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadProperties(index);
		
		synchronized(lock)
		{
			try
			{
				// TS mode replaces MP3 mode when packetizeAllStreamsAsTS is set; fillChunk makes
				// the same choice for each chunk.
				int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
				if (packetizeAllStreamsAsTS)
					streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
				index.setStreamMode(streamMode);
				index.setAudioCodec(IVHost.CODEC_AUDIO_MP3);			    		
			    			    
			    // Picks one picture. A lone picture is used whatever its key; otherwise key 16 is
			    // tried, then key 3, and then the first value the map yields.
			    if (attachedPictures.size() > 0)
			    {
			    	ID3V2FrameAttachedPicture pict = null;
			    	
			    	// a single attached picture is used whatever its type
			    	if (attachedPictures.size() == 1 && pict == null)
			    	{
			    		Iterator<ID3V2FrameAttachedPicture> iter = attachedPictures.values().iterator();
			    		if (iter.hasNext())
			    			pict = iter.next();
			    	}
			    	
			    	if (pict == null)
			    		pict = attachedPictures.get(new Integer(16));
	
			    	if (pict == null)
			    		pict = attachedPictures.get(new Integer(3));
			    	
					if (pict == null)
			    	{
			    		Iterator<ID3V2FrameAttachedPicture> iter = attachedPictures.values().iterator();
			    		if (iter.hasNext())
			    			pict = iter.next();
			    	}
			
			    	if (pict != null)
			    	{
			    		ID3Frames id3Frames = index.getID3FramesHeader();
			    		if(id3Frames != null)
			    		{
			    			int frameDataLength = pict.getSize();
			    			// Pictures of 262144 bytes or more are left out of the ID3 header, and
			    			// a warning with their size is logged instead.
			    			if (frameDataLength < 262144)
			    				id3Frames.putFrame(pict);
			    			else
			    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith(-58 - -55, "")+stream.getContextStr()+JSON.equals("", 9 * 57) + frameDataLength);
						}
			    	}
			    }        
			    
				// Bitrate is bytes times eight over seconds. For example, 1,000,000 bytes over
				// 250000 ms gives 8,000,000 / 250 = 32000; it is skipped when either value is zero
				// or less.
				double streamDuration = (double)duration / 1000.0;
				if (streamDuration > 0 && streamSize > 0)
					index.setAudioBitrate((int)Math.round((streamSize*8) / streamDuration)); 
			
				index.setDuration(streamDuration);

				MediaCodecInfoAudio audioInfo = index.getCodecInfoAudio();
				audioInfo.setAudioChannels(channels);
				audioInfo.setAudioSampleFrequency(frequency);
				audioInfo.setAudioSamplesPerFrame(samplesPerFrame);
				audioInfo.setCodecId(IVHost.CODEC_AUDIO_MP3);
				audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));
			
				// The codecs string is used only in the log lines below; an object type other than
				// 34 is logged as a warning.
				String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioInfo, 1);
				
				if(audioInfo.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.equals("", 596 / 173)+stream.getContextStr()+Base64.endsWith(-23 - 34, "")+codecs+Base64.endsWith(35 * 59, "")+audioInfo.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(687 / 150, "")+stream.getContextStr()+JSON.equals("", -62 - 16)+codecs+JSON.equals("", 318 / 68)+audioInfo.toString());
	
				// A positive play start becomes the first offset. A positive play duration caps
				// the stop at start plus duration, never past the file's duration.
				long profileDuration = index.getPlayStart();
				long profiledSkip = index.getPlayDuration();

				long startSkip = 0L;
				if(profileDuration > 0)
					startSkip = profileDuration;

				long streamStop = this.duration;
				if(profiledSkip > 0)
					streamStop = Math.min(this.duration, profileDuration + profiledSkip);
				
				int indexer = 0;
				long startOffset = startSkip;
				long endOffset = streamStop;
				
				// Emits items of chunkDurationMs, with a shorter last one. For example, range 0 to
				// 25000 with 10000 gives items 1 to 3: 0–10000, 10000–20000 and 20000–25000. A
				// start at or past the stop adds no items.
				while (true)
				{
					long chunkDuration = this.chunkDurationMs;
					if (startOffset + chunkDuration > endOffset)
						chunkDuration = endOffset - startOffset;
					if (chunkDuration <= 0)
						break;
					
					// The video sample bounds are set to -1 because this stream carries only
					// audio.
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					
					indexer++;
					indexItem.setIndex(indexer);
					indexItem.setStartTimecode(startOffset);
					indexItem.setStopTimecode(startOffset + chunkDuration);
					indexItem.setStartVideoSample(-1L);
					indexItem.setLastVideoSample(-1L);
					
					index.addIndexItem(indexItem);
		
					startOffset += chunkDuration;
		
					if (startOffset >= endOffset)
						break;
				}
				
				// File length and duration in seconds are registered under the stream name only
				// when a session is attached.
				IHTTPStreamerSession streamSession = index.getHttpStreamerSession();
				if (streamSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), this.length, (double)this.duration / 1000.0);
					streamSession.putFileInfo(index.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				// Any failure is only logged, and index items added before it stay on the index.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.endsWith(3 * 55, "") + e.toString());
			}
		}
	}
	
	/**
	 * Creates the chunker on first use from the current field values; later changes to these
	 * fields do not reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			
			chunker.setAudioGroupCount(audioGroupCount);
			
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
		}
		
		return chunker;
	}
	
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer ctx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean populateID3Data, ID3Frames id3Frames, ID3Frames id3FramesHeader, ICupertinoEncryptor chunkEncryptor)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker mp3Chunker = getChunker();
	
				// The chunk's start and duration come straight from the index item, before any
				// frame is read.
				long firstTC = indexItem.getStartTimecode();
				long lastTC = indexItem.getStopTimecode();
	
				chunk.setStartTimecode(firstTC);
	
				chunk.setDuration(lastTC - firstTC);
				
				int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
				if (packetizeAllStreamsAsTS)
					streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
				chunk.setStreamMode(streamMode);
				
				long cTC = this.sample2TC(currentSample);
			    long s9 = this.sample290(currentSample);
			    
				// Seeks only when the reader sits before the chunk start, or half a chunk or more
				// past it. For example, with firstTC 20000 and 10000 ms chunks, positions 20000 to
				// 24999 read on without seeking. Back-to-back chunks therefore continue where the
				// previous read stopped.
				if (cTC < firstTC || cTC >= (firstTC + (chunkDurationMs / 2)))
				{	
				    // On a null result the reader keeps its current position and timecodes.
				    PlaylistSeekResult psr = this.seek(firstTC, 3);
				    if (psr != null)
				    {
				    	this.setStreamPosition(psr.getStreamPos());
				    	cTC = this.sample2TC(currentSample);
				    	s9 = this.sample290(currentSample);
				    }
				}
				
			    List<CupertinoPacketHolder> chunkFrames = new ArrayList<CupertinoPacketHolder>();
				// A frame size of zero or less ends the chunk early; the error is logged only once
				// per reader, through bitrateErrorSent.
				while ((h = bitstream.readFrame()) != null)
				{
			    	if (bitstream.framesize <= 0)
			    	{
				    	if (!bitrateErrorSent)
				    	{ 
				    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.equals("", 49 * 57) + bitstream.framesize + Base64.endsWith(267 / 50, ""));
				    		bitrateErrorSent = true;
				    	}
				    	
				    	break;
			    	}
			    	
			    	// room for the packet header byte and the sync header in front of the frame
			    	int frameBufferLength = bitstream.framesize + 5;
			    	
			        if (frameBufferLength > 0)
			        {
						if (this.firstFrame)
						{
							int aot = MP3Utils.layerToObjectType(h.layer());
							String info = JSON.equals("", 85 + 64) + aot;
	
							this.firstFrame = false;
						}
						
						AMFPacket pkt = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, frameBufferLength);
											
						// Each packet is stamped with the timecode of its first sample, and its
						// sample290 value is paired with it in the holder.
						pkt.setAbsTimecode(cTC);
						
						chunkFrames.add(new CupertinoPacketHolder(pkt, s9));
						
						byte[] b = pkt.getData();
						int pos = 0;
	
						h.getSyncHeader(syncHeader);
	
						// Packet data is laid out as one packet header byte, then the frame's sync
						// header, then the raw frame bytes.
						b[pos++] = packetHeader[0];
						
						System.arraycopy(syncHeader, 0, b, pos, syncHeader.length);
						pos += syncHeader.length;
	
						System.arraycopy(bitstream.frame_bytes, 0, b, pos, bitstream.framesize);
						pos += bitstream.framesize;
			        }
									
			        // Releases the frame and advances by one frame's samples, so the next packet's
			        // timecode follows on.
			        bitstream.closeFrame();
			        
			        currentSample += samplesPerFrame;
			        
			        cTC = this.sample2TC(currentSample);
		    		s9 = this.sample290(currentSample);
			        
			        // The test runs after advancing, so the frame that crosses lastTC is still
			        // included, and the next chunk starts right after it.
			        if (cTC >= lastTC)
	                	break;
				}

				// The collected frames go to the chunker with an unknown video codec and MP3
				// audio, along with the ID3 and encryption arguments passed in.
				mp3Chunker.fillChunk(ctx, index, indexItem, populateID3Data, chunk, chunkFrames, IVHost.CODEC_VIDEO_UNKNOWN, IVHost.CODEC_AUDIO_MP3, id3Frames, id3FramesHeader, chunkEncryptor);
			}
			catch (Exception e)
			{
				// On failure the chunk keeps the timing and mode already set, and no frames are
				// handed to the chunker.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.equals("", 98 - 80) + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	 public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	 /**
	  * Has no effect on a chunker that already exists.
	  */
	 public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	 }

	
}
