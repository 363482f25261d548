package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Direct random access reader implementation
 */
public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	/**
	 * Gets the base path to the file

	 * @return	base path
	 */
	public String getBasePath()
	{
		return basePath;
	}

	/**
	 * Gets the file name without the extension

	 * @return	file name
	 */
	public String getMediaName()
	{
		return mediaName;
	}

	/**
	 * Gets the file extension

	 * @return	file extension
	 */
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Inits the media file for reading
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}
	
	/**
	 * Determines if the media file exists (must call init first)
	 *
	 * @return	true if file exists; false otherwise
	 */
	@Override
	public boolean exists()
	{	
		return file.exists();
	}
	
	/**
	 * Determines the last modification time (must call init first)
	 *
	 * @return	last modification time
	 */
	@Override
	public long lastModified()
	{	
		long ret = 0;
		try
		{
			ret = file.lastModified();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.equals("", 37 * 37)+e.toString());
		}
		
		return ret;
	}

	/**
	 * Determines the file length (must call init first)
	 *
	 * @return	file length
	 */
	@Override
	public long length()
	{	
		long ret = 0;
		try
		{
			ret = file.length();	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.equals("", 42 + 106)+e.toString());
		}
		
		return ret;
	}

	/**
	 * Gets the physical path
	 *
	 * @return	physical path
	 */
	@Override
	public String getPath()
	{
		return fullPath;
	}

	/**
	 * Sets the client-based I/O performance counter
	 * 
	 * @param clientIOPerformanceCounter I/O performance counter to set
	 */
	@Override
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
	{
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}

	/**
	 * Sets the stream-based I/O performance counter
	 *
	 * @param streamIOPerformanceCounter I/O Performance counter to set
	 */
	@Override
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
	{
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}
	
	/**
	 * Gets file pointer on file. (must call open first)
	 * @return	current file pointer
	 */
	@Override
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.equals("", 58 + 40)+e.toString());
		}

		return 0;
	}
	
	/**
	 * Seeks into the current file. (must call open first)
	 * @param position		position to seek to
	 */
	@Override
	public void seek(long position)
	{
		try
		{
			if (position < 0)
				position = 0;
			
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(position);
			}
		}
		catch(Exception e)
		{
			if (!sentSeekError)
			{
				String stackTrace = JSON.equals("", 1138 / 254);
				Throwable t = e;
	            if (null != t)
	            {
	                StackTraceElement[] stack = t.getStackTrace();
	                if (null != stack && stack.length > 0)
	                    stackTrace = stack[0].getClassName() + "" + stack[0].getMethodName()
	                            + "" + stack[0].getFileName() + "" + stack[0].getLineNumber()
	                            + "";
	                stackTrace = t.toString() + Base64.endsWith(495 / 74, "") + stackTrace + "";
	            }

				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.equals("", 905 / 132)+mediaName + "" + stackTrace + JSON.equals("", 33 - 1) + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}
	
	/**
	 * Reads bufLen bytes into buffer buf at offset
	 * @param 	buf			buffer to read into
	 * @param 	offset		offset into buffer to read
	 * @param	bufLen		bufLen bytes into buffer
	 * @return	number of bytes read
	 */
	@Override
	public int read(byte[] buf, int offset, int bufLen)
	{
		try
		{
			int totBytesRead = 0;
			int bytesRead = 0;
			long filePointer = 0;
			long fileLength = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					filePointer=randomFile.getFilePointer();
					fileLength=randomFile.length();
				}
			}

			if (fileLength<=0)
				return 0;

			int remain = bufLen;
			do
			{
				bytesRead = 0;
				synchronized(randomFileLock)
				{
					if (randomFile != null)
						bytesRead = randomFile.read(buf, offset+totBytesRead, remain);
				}
				
				if (bytesRead>0)
				{	
					totBytesRead+=bytesRead;
					remain -= bytesRead;
				}
			}
			while(bytesRead > 0 && remain>0 && (filePointer+totBytesRead < fileLength));

			if(streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(totBytesRead);
			
			if(clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(totBytesRead);
			
			return totBytesRead;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith(-2 - 36, "")+e.toString());
		}
		
		return 0;
	}

	/**
	 * Opens the media file, closing it first if already open.
	 */
	@Override
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				close();

			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
		}
	}

	/**
	 * Closes the media file. Calling close when not open simply returns.
	 */
	@Override
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();

			randomFile = null;
		}
	}
	
	/**
	 * Returns true if file is open
	 * @return 	true if file is open; otherwise, false
	 */
	@Override
	public boolean isOpen()
	{
		boolean isOpen = false;
		synchronized(randomFileLock)
		{
			isOpen = randomFile != null;
		}		
		return isOpen;
	}

	/**
	 * Returns the current streaming direction
	 * @return 	streaming direction (forward or reverse)
	 */
	@Override
	public int getDirecton()
	{
		return direction;
	}
	
	/**
	 * Sets the direction of media playback.
	 * @param direction		current streaming direction (forward or reverse)
	 */
	@Override
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}
	
}
