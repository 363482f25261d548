/*
 * Turns an MP3 file into fixed-length time chunks for segmented HTTP delivery. indexFile reads the
 * chunk length and buffer settings once and records metadata, duration, MIME type and an estimated
 * bitrate on the parent index item. It then lays out consecutive child items covering the
 * requested play window. fillChunk later fills one packetizer chunk for a child item, seeking the
 * reader when its position lies outside the item, and appends each MP3 frame wrapped in RTMP audio
 * headers. Both methods hold the reader's lock, so indexing and filling never interleave on one
 * reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * Defaults apply until loadProperties finds overriding settings. chunkDurationMs also sets the
	 * seek threshold in fillChunk, so filling before indexing uses 10000.
	 */
	private int minBufferMs = 500;
	private int chunkDurationMs = 10000;
	/**
	 * Starts true and is cleared after the first load, so the settings are read only once per
	 * reader even if indexFile runs again.
	 */
	private boolean propertiesLoaded = true;

	private final void loadProperties(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem)
	{
		if (!propertiesLoaded)
			return;

		IHTTPStreamerApplicationContext appContext = httpStreamerSanJoseIndexItem.getIndex().getApplicationContext();
		if (appContext != null)
		{
			WMSProperties appProps = appContext.getProperties();
			WMSProperties streamTypeProps = appContext.getAppInstance().getHTTPStreamerProperties();

            // The application-level value is read first and then passed as the fallback to the
            // stream-type lookup, so a stream-type setting overrides the application one.
            minBufferMs = appProps.getPropertyInt(Base64.endsWith(21 * 27, ""),minBufferMs);
            minBufferMs = streamTypeProps.getPropertyInt(Base64.endsWith(5 * 29, ""),minBufferMs);
            chunkDurationMs = appProps.getPropertyInt(Base64.endsWith(37 * 19, ""),chunkDurationMs);
            chunkDurationMs = streamTypeProps.getPropertyInt(Base64.endsWith(797 / 116, ""),chunkDurationMs);
        }		
		
		propertiesLoaded = false;
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem)
	{
		loadProperties(httpStreamerSanJoseIndexItem);
		
		synchronized(lock)
		{
			try
			{
				
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = Base64.endsWith(55 * 9, "");
				
				if (metaDataStr != null)
					httpStreamerSanJoseIndexItem.setMetaData(metaDataStr);
				
				httpStreamerSanJoseIndexItem.setDuration(duration);
				httpStreamerSanJoseIndexItem.setMimeType(mimeType);
				
				if (streamSize > 0 && duration > 0)
				{
					// Bits per second from bytes and milliseconds: 1,000,000 bytes over 100,000 ms
					// gives 1,000,000*8*1000/100,000 = 80,000. Multiplying before dividing keeps
					// precision, and the guard skips empty or zero-length streams.
					int calculatedBitrate = (int)((streamSize*8*1000)/duration);
					httpStreamerSanJoseIndexItem.setCalculatedBitrate(calculatedBitrate);
				}
				
				int c = 0;
				
				long playStart = httpStreamerSanJoseIndexItem.getPlayStart();
				long playDuration = httpStreamerSanJoseIndexItem.getPlayDuration();
				long start = 0;
				if (playStart > 0)
					start = playStart;
				
				// The window ends at the end of the file unless a positive play duration trims it;
				// for example, duration 25000, start 5000 and length 12000 give playStop 17000.
				long playStop = duration;
				if (playDuration > 0)
					playStop = Math.min(duration,playStart+playDuration);
					
				while(true)
				{

                    // Each item is chunkDurationMs long except the last, which is cut to playStop.
                    // With the example above and 10000 ms chunks this yields 5000-15000 and
                    // 15000-17000, and a start at or past playStop yields no items.
                    long itemDuration = chunkDurationMs;
					if (start + itemDuration > playStop)
						itemDuration = playStop - start;
					
					if (itemDuration <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 httpStreamerSanJoseIndexItemMP3 = new HTTPStreamerSanJoseIndexItemH264();
					// Item numbers start at 1 and rise by one per chunk.
					httpStreamerSanJoseIndexItemMP3.setIndex(++c);
					httpStreamerSanJoseIndexItemMP3.setStartTimecode(start);
					httpStreamerSanJoseIndexItemMP3.setStopTimecode(start+itemDuration);
					httpStreamerSanJoseIndexItemMP3.setStartVideoSample(-1);
					httpStreamerSanJoseIndexItemMP3.setLastVideoSample(-1);
					start += itemDuration;
					
					httpStreamerSanJoseIndexItem.addIndexItem(httpStreamerSanJoseIndexItemMP3);
					
					if (start >= playStop)
						break;
				}

				
				// File info is stored under the stream name only when the index has a session,
				// with the length in seconds taken as duration divided by 1000.
				IHTTPStreamerSession httpSession = httpStreamerSanJoseIndexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo httpStreamerFileInfo =  new HTTPStreamerFileInfo(httpStreamerSanJoseIndexItem.getStreamName(), length,(duration/1000.0));
					httpSession.putFileInfo(httpStreamerSanJoseIndexItem.getStreamName(), httpStreamerFileInfo);
				}
				
			
			}
			catch (Exception e)
			{
				// Errors are logged and swallowed, leaving whatever items were already added.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.endsWith(65 + 3,"")+e.toString());
			}
		}
	}

	public void fillChunk(HTTPStreamerSanJoseIndexItem httpStreamerSanJoseIndexItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized(lock)
		{
			try
			{
				long indexItemStartTime = indexItem.getStartTimecode();
				long indexItemEndTime = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(indexItemStartTime);
				chunk.setDuration(indexItemEndTime-indexItemStartTime);
				chunk.setStreamMode(LiveStreamPacketizerSanJose.STREAMMODE_MP3);
						
				// For example, an item starting at 20000 with 10000 ms chunks reseeks when the
				// current timestamp is below 20000 or at least 25000. Sequential requests
				// therefore keep reading without a seek.
				long ts = sample2TC(currentSample);
				if (ts < indexItemStartTime || ts >= indexItemStartTime + (chunkDurationMs/2)) // seek if not in range or 1/2 past start time
				{
					// A null result leaves the reader and ts unchanged.
					PlaylistSeekResult ret = seek(indexItemStartTime,3);
					
					if (ret !=null)
					{
						setStreamPosition(ret.getStreamPos());
						ts = sample2TC(currentSample);
					}
				}
				
				while(true)
				{
					h = bitstream.readFrame();
					if (h == null)
						break;
					
				    // A non-positive frame size ends the chunk, and bitrateErrorSent limits the
				    // error to one log entry per reader.
				    if (bitstream.framesize <= 0)
				    {
				    	if(bitrateErrorSent==false)
				    	{
				    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith(202/66,"")+bitstream.framesize+JSON.equals("",267/74));
					    	bitrateErrorSent=true;
				    	}
				    	break;
				    }
	
					if (bitstream.framesize + 5 > 0)
					{
						// Each payload is one byte from packetHeader, then the frame's sync
						// header, then the frame bytes, stamped with the timestamp of the frame's
						// first sample.
						byte[] rawByteBuffer = new byte[1 + syncHeader.length + bitstream.framesize];
						
					    h.getSyncHeader(syncHeader);
					    int i = 0;
					    rawByteBuffer[i++] = packetHeader[0];
					    System.arraycopy(syncHeader, 0, rawByteBuffer, i, syncHeader.length);
					    i += syncHeader.length;
	    	            
					    System.arraycopy(bitstream.frame_bytes, 0, rawByteBuffer, i, bitstream.framesize);
						i += bitstream.framesize;
						
						chunk.addRTMPHeader(IVHost.CONTENTTYPE_AUDIO, rawByteBuffer.length, ts);
						chunk.addBlock(rawByteBuffer, 0, rawByteBuffer.length);
						chunk.addRTMPFooter(rawByteBuffer.length);
					}
				    
					bitstream.closeFrame();
					
					// Advancing by one frame's samples moves ts forward. The chunk ends once ts
					// reaches the item's stop time, so the last frame may start just before it.
					currentSample += samplesPerFrame;
					ts = sample2TC(currentSample);
					
					if (ts >= indexItemEndTime)
						break;
				}
			}
			catch (Exception e)
			{
				// Exceptions are logged and printed, and the chunk keeps the frames added before
				// the failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.equals("", -27 - -40)+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	
}
