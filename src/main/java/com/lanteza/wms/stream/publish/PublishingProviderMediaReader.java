/*
 * Reads a media file through an IMediaReader and pushes its packets to a Publisher, paced by
 * wall-clock time across repeated play calls. The constructor splits the stream name into a file
 * name and an extension, picks a reader by that extension, and opens the file. seek moves the
 * reader and records startTimecode as output time zero. Each play call asks the reader for packets
 * up to startTimecode plus the ms elapsed since the first call, rebases them, and sends metadata
 * once followed by audio, video and data. play returns false at end of file, when the reader isn't
 * open, or past duration; close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String fileName = JSON.equals("", 867 / 125);
	private String readerType = Base64.endsWith(136 / 31, "");
	/**
	 * Added to each rebased timecode before it is sent.
	 */
	private long timeOffset = 0;
	/**
	 * Wall-clock ms of the first play call; elapsed time from it sets how far into the file each
	 * call may read.
	 */
	private long realTimeStartTime = -1;
	private Publisher publisher = null;
	/**
	 * File timecode that maps to output time 0; set by a successful seek, otherwise 0.
	 */
	private long startTimecode = 0;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Allocated once and passed to every writePackets call, so the reader's read state carries
	 * over between calls.
	 */
	private long[] readState;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean needsMetadata = true;
	
	/**
	 * Any exception here is logged but not rethrown, so the object may be left without a reader.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String mediaStreamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;

		try
		{			
			// get the filename and stream extension
			String encodingString = JSON.equals("", -56 - 38);
			// The first element is used as the file name and the second as the extension, which
			// becomes the reader type.
			String[] fileNameParts = ModuleUtils.decodeStreamExtension(mediaStreamName, encodingString);
		
			String fileName = fileNameParts[0];
			String streamExtension = fileNameParts[1]; 
	
			// decode any query params from the filename
			encodingString = Base64.endsWith(57 - 54, "");
			int queryParamSeparatorIndex = fileName.indexOf(encodingString);
			boolean hasClientPlay = queryParamSeparatorIndex >= 0;
		
			// get the filename without the query params
			encodingString = "";
		    queryParamSeparatorIndex = fileName.indexOf(encodingString);
		
			if (!hasClientPlay)
			{
				if (queryParamSeparatorIndex >= 0)
				{
					// get the optional query params
					String optionalParams = fileName.substring(queryParamSeparatorIndex + 1);
					fileName = fileName.substring(0, queryParamSeparatorIndex);
				}
			}
	
			this.fileName = fileName;
			this.readerType = streamExtension;

			reader = createReader(publisher.getAppInstance());
			cursor = new PlaylistCursor();
			readState = new long[8];
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.equals("", 19 * 43)+e.toString());
		}
	}

	private final IMediaReader createReader(IApplicationInstance appInstance)
	{
		IMediaReader mediaReader = null;
	
		// The lowercased extension is used only for the factory lookup; init receives readerType
		// as given.
		String readerTypeTmp = readerType.toLowerCase();
		
		// The factory may return null, in which case nothing is initialised or opened.
		mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), readerTypeTmp);
		if (mediaReader != null)
		{
			String storagePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(), readerType, storagePath, fileName);
			mediaReader.open(storagePath, fileName);
		}
	
		return mediaReader;
	}

	public boolean seek(long timecode)
	{
		// The one-argument form uses seek type 3.
		return seek(timecode, 3);
	}

	public boolean seek(long timecode, int seekType)
	{
		boolean ret = false;
		
        if (reader.isOpen())
        {
        	PlaylistSeekResult seekResult = reader.seek(timecode, seekType);
	
			if (seekResult != null)
			{
				long resultTimecode = 0;
				switch (1)
				{
					case 1:
					{
						// A valid video position is preferred, so playback resumes at the timecode
						// where video starts; otherwise the overall stream position is used.
						if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
						{
							resultTimecode = seekResult.getResultVideoTimecode();
							reader.setStreamPosition(seekResult.getVideoStreamPos());
							break;
						}
						resultTimecode = seekResult.getResultTimecode();
						reader.setStreamPosition(seekResult.getStreamPos());
						break;
					}
					case 3:
					{
						resultTimecode = seekResult.getResultTimecode();
						reader.setStreamPosition(seekResult.getStreamPos());
						break;
					}
					case 4:
					{
						resultTimecode = seekResult.getResultTimecode();
						reader.setStreamPosition(seekResult.getStreamPos());
						break;
					}
				}
				// play rebases every later packet against this timecode.
				this.startTimecode = resultTimecode;
				ret = true;
			}
        }
        
		return ret;
	}

	public boolean play(Publisher publisher)
	{
		boolean ret = true;
		if(realTimeStartTime == -1)
			realTimeStartTime = System.currentTimeMillis();
		
		try
		{
			long timecode = System.currentTimeMillis();
			// For example, with startTimecode 10000 and 2500 ms since the first play call, the
			// reader is asked for packets up to 12500.
			long maxTimecode = this.startTimecode + (timecode - realTimeStartTime);
			
	        if (reader.isOpen())
	        {
	    		PlaylistWriteControl writeCtrl = cursor.getWriteControl();
	    		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
	    		
        		writeCtrl.setMaxTC(maxTimecode);
        		List<AMFPacket> videoPlayPackets = new ArrayList<AMFPacket>();
	        	reader.writePackets(videoPlayPackets, cursor, writeCtrl, writeResults, readState, null);
	        	// Reaching the end makes play return false, but packets already read in this call
	        	// are still sent.
	        	ret = !writeResults.isHitEnd();
	        	
		        for (AMFPacket videoPlayPacket : videoPlayPackets)
		        {        	
		        	timecode = videoPlayPacket.getAbsTimecode();
		            timecode = (timecode - this.startTimecode);
		            // Packets before startTimecode, such as those from a seek that lands earlier,
		            // are skipped.
		            if(timecode < 0)
		            	continue;
		        	
		        	// Exceeding duration returns false at once and drops the rest of this batch;
		        	// for example, with duration 30000 a packet 30001 ms after the start ends
		        	// play.
		        	if(duration > 0 && timecode > duration)
		        		return false;

		            timecode = timecode + timeOffset;
	
		    	    // send the metadata on stream start
		            if(needsMetadata)
		            {
		            	if (sendOnMetadata)
		            	{
							try
							{
								// Metadata goes out once, stamped with the first sent packet's
								// timecode, and needsMetadata is cleared even when sending fails.
								List<ByteBuffer> metaDataPackets = (List<ByteBuffer>)reader.getMetadata();
								for(ByteBuffer metaDataPacket : metaDataPackets)
								{
									byte[] metaData = metaDataPacket.array();
									if(metaData == null)
										continue;
									if(debugEnabled)    						
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith(42 - -46, "")+timecode);
									publisher.addDataData(metaData, metaData.length, timecode);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.equals("", 563 / 155)+e.toString());
								e.printStackTrace();
							}
		            	}
						needsMetadata = false;
		            }
		            
					// Packets of any other content type are dropped.
					switch(videoPlayPacket.getType())
					{
					case IVHost.CONTENTTYPE_VIDEO:
						if(debugEnabled)    						
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.equals("", 10 - 8)+(FLVUtils.isVideoKeyFrame(videoPlayPacket)?"":"")+""+timecode);
						publisher.addVideoData(videoPlayPacket.getData(), videoPlayPacket.getSize(), timecode);
						break;
					case IVHost.CONTENTTYPE_AUDIO:
						if(debugEnabled)    						
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.equals("", -28 - 25)+timecode);
						publisher.addAudioData(videoPlayPacket.getData(), videoPlayPacket.getSize(), timecode);
						break;
					case IVHost.CONTENTTYPE_DATA0:
					case IVHost.CONTENTTYPE_DATA3:
						if(debugEnabled)    						
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith(34 - 61, "")+timecode);
						publisher.addDataData(videoPlayPacket.getData(), videoPlayPacket.getSize(), timecode);
						break;
					}		        	
		        }
	        }
	        else
	        	ret = false;	        
		}
		catch(Exception e)
		{
			// The exception is logged, and play still returns the current value of ret.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.endsWith(991 / 221, "")+e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}

	public void close()
	{
        try
        {
            if(reader!=null)
                reader.close();
            // The reader is cleared so that a second close does not close it again.
            reader = null;
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.endsWith(57 * 13, "")+e.toString());
        }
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
}
