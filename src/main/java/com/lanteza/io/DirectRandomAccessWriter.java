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
 * Writes to a local disk file
 */
public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;
	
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
	 * Inits the media file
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(1214 / 175, "")+e.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(-65 - -12, "")+e.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 63 * 25)+e.toString());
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
				String stackTrace = Base64.endsWith(81 - 59, "");
				Throwable t = e;
	            if (null != t)
	            {
	                StackTraceElement[] stack = t.getStackTrace();
	                if (null != stack && stack.length > 0)
	                    stackTrace = stack[0].getClassName() + "" + stack[0].getMethodName()
	                            + "" + stack[0].getFileName() + "" + stack[0].getLineNumber()
	                            + "";
	                stackTrace = t.toString() + Base64.endsWith(9 + 82, "") + stackTrace + "";
	            }

				WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(111 / 33, "")+mediaName + "" + stackTrace + Base64.endsWith(55 * 27, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}
	
	@Override
	public void write(byte[] buf, int offset, int bufLen)
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(buf, offset, bufLen);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 65 + 39)+e.toString());
		}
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

			randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.endsWith(108 + 100, ""));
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
