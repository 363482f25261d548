package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Direct text file writer implementation
 */
public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
	
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	protected boolean append = false;

	/**
	 * Inits the media file for writing
	 * @param appInstance	application instance
	 * @param stream		media stream
	 * @param basePath		base path
	 * @param mediaName		media name
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}
	
	/**
	 * Opens the media file, closing it first if already open.
	 */
	@Override
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				close();

			fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	/**
	 * Byte writes are ignored by this writer
	 */
	@Override
	public void write(byte[] buf, int offset, int bufLen)
	{
	}

	/**
	 * Writes all chars of buf
	 */
	@Override
	public void write(char[] buf) throws IOException
	{
		write(buf, 0, buf.length);
	}

	/**
	 * Writes len chars of buf starting at offset
	 */
	@Override
	public void write(char[] buf, int offset, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(buf, offset, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(15 + 25, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the whole string
	 */
	@Override
	public void write(String str) throws IOException
	{
		write(str, 0, str.length());
	}

	/**
	 * Writes len chars of str starting at off
	 */
	@Override
	public void write(String str, int off, int len) throws IOException
	{
		try
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
					fileWriter.write(str, off, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 93 + 60)+e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Closes the media file. Calling close when not open simply returns.
	 */
	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileWriter != null)
				fileWriter.close();
			
			fileWriter = null;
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
		synchronized(fileLock)
		{
			isOpen = fileWriter != null;
		}		
		return isOpen;
	}
	
	/**
	 * Used to get append text to file on open
	 * @return true if file will append on open; else returns false
	 */
	@Override
	public boolean isAppend()
	{
		return append;
	}

	/**
	 * Used to set append text to file on open
	 * @param append - true if you intend to append; false to create a new file
	 */
	@Override
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	/**
	 * Gets the base path to the file

	 * @return	base path
	 */
	public String getBasePath()
	{
		return basePath;
	}

	/**
	 * Gets the file name

	 * @return	file name
	 */
	public String getMediaName()
	{
		return mediaName;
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(71 + 54, "")+e.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(566 / 127, "")+e.toString());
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
	
}
