/*
 * Serves reads from an in-memory chunk of bufferSize bytes while the next chunk is fetched through
 * an IORequest, on the host's IOScheduler or inline without one. Only two arrays circulate: the
 * fetched chunk's array becomes the current buffer, and the old one goes back to the prefetch
 * chunk. read and write copy from the current chunk and load the chunk that holds the pointer when
 * it runs out. They then prefetch ahead or behind according to the direction, coordinating with
 * the fetch through the request's monitor and its state.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public static final int DEFAULT_BUFFERSIZE = 64 * 1024;
    public static final int DEFAULT_READAHEADTRIGGER = 32 * 1024;
    public static final int BUFFERPADDING = 0;
    
    private long filePointer = 0;
    private int bufferSize = DEFAULT_BUFFERSIZE;
    private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
    private int direction = 1;
    private IRandomAccessReader reader = null;
	private IMediaStream mediaStream = null;

	private long fileLength = 0;
    private IORequest request = null;
    private FileChunk prefetchChunk = null;
	private byte[] buffer = null;
	private int chunkLength = 0;
	/**
	 * -1 means no chunk has been loaded yet; read and write then wait for the chunk requested by
	 * open.
	 */
	private long chunkPos = -1;
	/**
	 * Set once prefetching has been handled for the current chunk, so no re-check happens until
	 * the next chunk is loaded or the direction changes.
	 */
	private boolean pendingPrefetch = false;
	private FileChunk requestedChunk = null;
	private FileChunk readyChunk = null;
	private IOScheduler ioScheduler = null;
	private boolean opened = false;
	
	public ScheduledRandomAccessReaderWrapper(IMediaStream mediaStream, IRandomAccessReader reader, int maxBufferSize, int readAheadTriggerSize)
	{
		this.reader = reader;
		this.mediaStream = mediaStream;
		this.fileLength = reader.length();
		this.request = new IORequest(this);

		// Without a media stream there is no scheduler, and every chunk request runs synchronously
		// on the calling thread.
		if (mediaStream != null)
			ioScheduler = mediaStream.getStreams().getVHost().getIOScheduler();

		bufferSize = maxBufferSize;
		readAheadTrigger = readAheadTriggerSize;
				
		prefetchChunk = new FileChunk(0, bufferSize);
		prefetchChunk.allocate();		
        buffer = new byte[bufferSize];
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, String root, String baseName, String extension) 
	{
	}

	@Override
	public void open() throws IOException 
	{
		opened = true;
		// Any request still in flight is waited for before the first chunk, at position 0, is
		// requested; opened is set first because executeIORequest does nothing while closed.
		awaitChunk(-1L);
        
        prefetchChunk.setPos(0);
        requestedChunk = prefetchChunk;
		if (ioScheduler != null)
			ioScheduler.execute(request);
		else
			request.run();
	}

	@Override
	public void close() 
	{
		synchronized(request)
		{
			// Only state 2 makes close wait on the request; in any other state the wrapper is
			// marked closed at once.
			if (request.getState() != 2)
			{
				opened = false;
				return;
			}
		}

		awaitChunk(-1L);

		synchronized(request)
		{
			opened = false;
		}

	}
	
	public void executeIORequest()
	{
		if (!opened)
			return;
		
		IRandomAccessReader reader = this.reader;
		if (reader == null)
			return;
		
		FileChunk prefetchChunk = requestedChunk;
		if (prefetchChunk == null)
			return;

		int read = 0;
		
		byte[] data = prefetchChunk.getBuffer();
		if (data != null)
		{
			int len = data.length;
			try
			{
				reader.seek(prefetchChunk.getPos());
				read = reader.read(data, 0, len);
				prefetchChunk.setLength(read);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.equals("", -14 - -6)+e.toString());
				e.printStackTrace(); 
			}
		}
		
		if (read > 0)
			readyChunk = prefetchChunk;
	}

	private final boolean awaitChunk(long pos)
	{
        // While the request has state 1 and a chunk is requested, only its position is moved and
        // true is returned, so no second request is issued. Otherwise false is returned, after
        // waiting on the request's monitor unless the state is 0; the client is touched and
        // counted as waiting for the duration.
        if (pos >= 0)
        {
    		synchronized(request)
    		{
    			if (request.getState() == 1 && requestedChunk != null)
    			{
    				requestedChunk.setPos(pos);
    				return true;
    			}
    		}
        }
        
        try
		{
			synchronized(request)
			{
				if (request.getState() == 0)
					return false;
				
				Client client = null;
				if (mediaStream != null)
					client = (Client)mediaStream.getClient();
				if (client != null)
				{
					client.touch();
					client.incWaitingForIOCount();
				}
				try
				{
					request.wait();
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.equals("", -27 - 27)+e.toString());
				}
				if (client != null)
				{
					client.touch();
					client.decWaitingForIOCount();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.equals("", 124 + 39)+e.toString());
		}
        
        return false;
	}
	
	private final boolean loadChunk(long filePtr, int len)
	{
		FileChunk loadedChunk = null;
		boolean retry = false;
		while(true)
		{
			awaitChunk(-1L);
	
			loadedChunk = readyChunk;
			if (loadedChunk != null)
			{
				long bufferPos = loadedChunk.getPos();
				int bufferLen = loadedChunk.getLength();
				// A ready chunk that does not contain filePtr is discarded; readyChunk is cleared
				// either way, so each fetched chunk is consumed at most once.
				if (filePtr < bufferPos || filePtr >= bufferPos + bufferLen)
					loadedChunk = null;
				readyChunk = null;
			}
			
			if (loadedChunk != null)
				break;
			
			// The loop fetches at most once more; if that chunk still misses filePtr, the load
			// fails.
			if (retry)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.endsWith(19 * 55, "")+reader.getMediaName()+JSON.equals("", 272 / 41)+filePtr+""+len);
				return false;
			}

			long startLoadChunkPos = filePtr;
			// Take bufferSize 65536 and chunkPos 0. For filePtr 70000 the fetch starts at the next
			// chunk, 65536. For filePtr 200000, which lies past that chunk, it starts at 200000,
			// and with fileLength 220000 it is then pulled back to 154464.
			if (filePtr < chunkPos)
			{
				startLoadChunkPos = chunkPos - bufferSize ;
				if (filePtr < startLoadChunkPos)
					startLoadChunkPos = filePtr;
			}
			else
			{
				startLoadChunkPos = chunkPos + bufferSize;
				if (filePtr >= startLoadChunkPos + bufferSize)
					startLoadChunkPos = filePtr;
			}
	
			if (startLoadChunkPos < 0)
				startLoadChunkPos = 0;
			if (startLoadChunkPos + bufferSize > fileLength)
        		startLoadChunkPos = fileLength - bufferSize;

			prefetchChunk.setPos(startLoadChunkPos);
			requestedChunk = prefetchChunk;
			if (ioScheduler != null)
				ioScheduler.execute(request);
			else
				request.run();

			retry = true;
		}
		
		chunkLength = loadedChunk.getLength();
		chunkPos = loadedChunk.getPos();
		// Swapping arrays hands the fetched data to the reading side and gives the old array to
		// the chunk for the next fetch, with no copy or allocation.
		byte[] cachedBuffer = buffer;
		buffer = loadedChunk.getBuffer();
		loadedChunk.setBuffer(cachedBuffer);

		pendingPrefetch = false;
        return true;
	}
	
	@Override
	public long getFilePointer()
	{
		return filePointer;
	}

	private final void prefetchIfNeeded(long filePtr)
	{
		boolean prefetch = false;
		long prefetchPos = -1L;
		if (this.direction == 1)
		{
			// With bufferSize 65536, readAheadTrigger 32768 and chunkPos 0, passing position 32768
			// prefetches the chunk at 65536. Any direction other than 1 prefetches the preceding
			// chunk while the pointer is within the first readAheadTrigger bytes.
			if (filePtr > chunkPos + readAheadTrigger)
			{
				prefetch = true;
				prefetchPos = chunkPos + bufferSize - BUFFERPADDING;
			}
        }
        else
        {
			if (filePtr < chunkPos + readAheadTrigger)
			{
				prefetch = true;
				prefetchPos = chunkPos - bufferSize + BUFFERPADDING;
			}
        }
		
		if (prefetch)
		{

			if (prefetchPos < 0)
				prefetchPos = 0;
			if (prefetchPos + bufferSize > fileLength)
				prefetchPos = fileLength - bufferSize;
			if (prefetchPos < 0)
				prefetchPos = 0;
			
			// When clamping lands on the current chunk nothing is fetched, but the prefetch is
			// still marked as handled.
			if (prefetchPos != chunkPos)
			{
				// A true result means the queued request was retargeted; otherwise any earlier
				// fetch has been waited for and a new request is issued.
				if (!awaitChunk(prefetchPos))
				{
					prefetchChunk.setPos(prefetchPos);
					requestedChunk = prefetchChunk;
					if (ioScheduler != null)
						ioScheduler.execute(request);
					else
						request.run();
				}
			}
			
			pendingPrefetch = true;
		}
		
	}
	
	@Override    
	public int getDirecton()
	{
        return direction;
    }
    
	@Override
    public void setDirecton(int direction)
    {
    	boolean directionChanged = (this.direction != direction);
    	this.direction = direction;
    	// A changed direction re-arms prefetching, so the chunk on the new side can be fetched
    	// right away.
    	if (directionChanged)
    		pendingPrefetch = false;
		if (!pendingPrefetch)
			prefetchIfNeeded(filePointer);
    }
	
	@Override
	public void seek(long pos) 
	{
		if (filePointer != pos)
			filePointer = pos;
	}

	@Override
	public int write(IFasterByteArrayOutputStream boas, int dst_offset, int length, int rtpSeqNum, int rtpStamp) 
	{
		// Returns -1 with no reader, an empty file, or the pointer at or past the end; a range
		// that runs past the end is cut short to fit.
		if (reader == null || fileLength <= 0 || filePointer >= fileLength)
			return -1;
		
		if (length == 0)
			return 0;

		if (filePointer + length > fileLength)
			length = (int) (fileLength - filePointer);

		int readFromLastChunk = 0;

		if (chunkPos < 0)
			awaitChunk(-1L);

		while (true)
		{
			if (chunkPos >= 0 && filePointer >= chunkPos && (filePointer + length) <= (chunkPos + chunkLength))
			{
				// The returned total adds up the stream's write results, while the pointer
				// advances by the requested length.
				readFromLastChunk += boas.write(buffer, (int) (filePointer - chunkPos), length, dst_offset, rtpSeqNum, rtpStamp);
				
				filePointer += length;
				dst_offset += length ;
				break;
			}
			else
			{
				if (filePointer >= chunkPos && (filePointer + 1) <= (chunkPos + chunkLength))
				{
					int limit = (int) (chunkLength - (filePointer - chunkPos));
					
					readFromLastChunk += boas.write(buffer, (int) (filePointer - chunkPos), limit, dst_offset, rtpSeqNum, rtpStamp);

					filePointer += limit;
					length -= limit ;
					dst_offset += limit ;
				}
				else
				{
					// If loading fails, -1 is returned only when nothing was copied; otherwise the
					// partial count is returned.
					if (loadChunk(filePointer, length))
					{
						continue;
					}
					else
					{
						if (readFromLastChunk == 0)
							readFromLastChunk = -1;
						break;
					}
				}
			}
		}
		
		if (!pendingPrefetch)
			prefetchIfNeeded(filePointer);

		return readFromLastChunk;
	}
	
	/**
	 * Read a sequence of bytes from this file into the given buffer.
	 * 
	 * @param b
	 *            the buffer into which the data is read
	 * @param off
	 *            the start offset of the data
	 * @param len
	 *            the number of bytes to read
	 * @return the total number of bytes read into the buffer, or -1 if there is
	 *         no more data because the end of file has been reached
	 */
	public int read(byte[] b, int off, int len)
	{
		if (reader == null || fileLength <= 0 || filePointer >= fileLength)
			return -1;
		
		if (len == 0)
			return 0;

		if (filePointer + len > fileLength)
			len = (int) (fileLength - filePointer);
		
		int bytesAvailable = len;

		int readFromLastChunk = 0;

		if (chunkPos < 0)
			awaitChunk(-1L);

		while (true)
		{
			if (chunkPos >= 0 && filePointer >= chunkPos && (filePointer + len) <= (chunkPos + chunkLength))
			{
				int limit = len - BUFFERPADDING ;
				if (limit < 0)
					limit = 0;
				System.arraycopy(buffer, (int) (filePointer - chunkPos), b, off, limit);
				filePointer += limit;
				readFromLastChunk += len;
				off += len ;
				break;
			}
			else
			{
				// Example: with chunkPos 65536, chunkLength 65536, filePointer 130000 and len
				// 2000, the range overruns the chunk. So 1072 bytes are copied here, len drops to
				// 928, and the next pass loads the chunk holding 131072.
				if (filePointer >= chunkPos && (filePointer + 1) <= (chunkPos + chunkLength))
				{
					int limit = (int) (chunkLength - (filePointer - chunkPos));
					System.arraycopy(buffer, (int) (filePointer - chunkPos), b, off, limit);
					filePointer += limit;
					len -= limit ;
					off += limit ;
					readFromLastChunk += limit;
				}
				else
				{
					if (loadChunk(filePointer, len))
					{
						continue;
					}
					else
					{
						if (readFromLastChunk == 0)
							readFromLastChunk = -1;
						break;
					}
				}
			}
		}
		
		if (!pendingPrefetch)
			prefetchIfNeeded(filePointer);

		return readFromLastChunk;
	}

	@Override
	public boolean exists()
	{
		return reader.exists();
	}

	@Override
	public String getBasePath()
	{
		return reader.getBasePath();
	}

	@Override
	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	@Override
	public String getMediaName()
	{
		return reader.getMediaName();
	}

	@Override
	public String getPath()
	{
		return reader.getPath();
	}

	@Override
	public boolean isOpen()
	{
		return reader.isOpen();
	}

	@Override
	public long length()
	{
		// Unlike fileLength, which is cached at construction and bounds read and write, this asks
		// the wrapped reader each time.
		return reader.length();
	}


	@Override
	public long lastModified()
	{
		return reader.lastModified();
	}



}
