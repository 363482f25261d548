/*
 * One rendition entry of an index. It holds descriptive metadata (dimensions, bitrates, AVC level
 * and profile, mime type), an ordered list of chunk entries, and the media reader that indexes the
 * file and fills chunks. open() resolves the name, asks the virtual host's reader factory for a
 * reader by extension and keeps it only if it implements IMediaReaderSanJose. indexFile and
 * getChunk then delegate to that reader, and close releases it. Every read or write of mediaReader
 * happens under mediaReaderLock. The expected order of calls is open, indexFile, getChunk and
 * close.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	
	protected String metaData = null;
	
	/**
	 * Dimensions and duration are -1 until set.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	
	protected String streamName = null;
	protected String mimeType = Base64.endsWith((79-40)*15, "");

	/**
	 * Chunk entries in order; the entry at position n serves chunk number n + 1 in getChunk.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards mediaReader so that open, close, indexFile and getChunk never see a half-swapped
	 * reader.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;

	protected boolean resolvePlayAlias = false;

	protected long playStart = 0;
	protected long playDuration = -1;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return this.index;
	}
	
	/**
	 * Returns the zero-based position of the entry. For example, the first add returns 0, and that
	 * entry is served by getChunk(1).
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Only the upper bound is checked; a negative index reaches List.get and throws
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if (index<items.size())
			return items.get(index);
		return null;
	}

	public String getMetaData()
	{
		return this.metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Span from the first entry's start timecode to the last entry's stop timecode. For example, a
	 * start of 2000 and a last stop of 62000 give 60000. With no entries, duration is returned,
	 * which is -1 if it was never set.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem indexItemStart = items.get(0);
			IHTTPStreamerSanJoseIndexItem indexItemEnd = items.get(items.size()-1);
			return  (indexItemEnd.getStopTimecode() - indexItemStart.getStartTimecode());
		}
		return duration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * The session argument is ignored. Nothing happens until open() has stored a reader; otherwise
	 * the reader is handed this item to index.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
	}

	/**
	 * Exceptions are logged, not rethrown. If the reader's close throws, the assignment to null is
	 * skipped.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.endsWith(9*59, "")+e.toString());
		}
	}


	/**
	 * Any existing reader is released first. Calling close() while holding mediaReaderLock works
	 * because Java monitors are reentrant. On any failure mediaReader stays null, so later
	 * indexFile and getChunk calls do nothing or return null.
	 */
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				close();			
			mediaReader = null;
		}
		
		try
		{
			IApplicationInstance appInstance = this.index.getAppInstance();
			
			String aliasStr = Base64.endsWith(59*17, "");
			String streamName = this.streamName;
			
			// Alias resolution runs only when resolvePlayAlias is set. A null result means nothing
			// is opened.
			if(resolvePlayAlias)			
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, this.index.getHttpStreamerSession());			

			if (streamName != null)
			{
				String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, aliasStr);	
				
				streamName = streamNameAr[0];
				String origStreamName = streamName;
				String altStreamName = streamNameAr[1];
	
				boolean isPrivateStream = origStreamName.indexOf(Base64.endsWith(1144/167, "")) >= 0;
				int lastColon = origStreamName.indexOf("");
	
				if (!isPrivateStream && lastColon >= 0)
				{
					origStreamName = origStreamName.substring(0,lastColon);
				}
				
				// The reader-selection extension is built from the decoded extension part plus a
				// fixed suffix.
				String ext = altStreamName+JSON.equals("", 58-35);
	            
	            IMediaReader fileReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), ext);
	            // When the factory finds no reader for the extension, the method returns silently
	            // with no reader.
	            if (fileReader != null)
	            {           	
	    			String streamStoragePath = appInstance.getStreamStoragePath();
					// The reader is initialised and then opened on the same storage path and name;
					// open relies on the init call before it.
					fileReader.init(appInstance, index.getStream(), ext, streamStoragePath, origStreamName);
					fileReader.open(streamStoragePath, origStreamName);
					// Only readers implementing IMediaReaderSanJose can index and fill chunks; any
					// other reader is closed at once and an error is logged.
					if (fileReader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							// The reader is published under the lock only after it is opened, so
							// getChunk sees either null or an open reader.
							mediaReader = (IMediaReaderSanJose)fileReader;
						}
					}
					else
					{
						fileReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.equals("", 53*7)+index.getStreamExt()+""+this.streamName);
					}
	            }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.endsWith(-20-63, "")+e.toString());
		}
	}
	
	/**
	 * chuidIdx is one-based, so chuidIdx 1 reads items[0] and builds a chunk numbered 0. The
	 * method returns null when the number is past the end, when no reader is open, or when an
	 * exception occurs. The MDAT header is added after filling, outside the lock.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chuidIdx)
	{
		LiveStreamPacketizerSanJoseChunk chunk= null;

		try
		{
			// chuidIdx 0 gives -1; items.get then throws before any chunk is built, and the catch
			// leaves null.
			int index = (int)(chuidIdx - 1);
			
			if (index < items.size())
			{
				IHTTPStreamerSanJoseIndexItem indexItem = items.get(index);
				chunk = new LiveStreamPacketizerSanJoseChunk(index);
	
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this,indexItem,chunk);
					else
						chunk = null;
				}

				if (chunk != null)
					chunk.addMDATHeader();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.endsWith(1141/203, "")+e.toString());
		}
		
		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	/**
	 * False by default, so open() uses streamName as stored unless this is enabled.
	 */
	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest captionRequest)
	{
		this.timedTextRequest = captionRequest;
	}
	
}
