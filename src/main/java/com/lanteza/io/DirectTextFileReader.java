package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Direct text file reader implementation
 */
public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;

	/**
	 * Inits the media file for reading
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
			if (fileReader != null)
				close();

			fileReader = new FileReader(file);
		}
	}

	/**
	 * Reads up to length chars into cbuf at offset
	 */
	@Override
	public int read(char[] cbuf, int offset, int length) throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader == null)
				return 0;
		
			return fileReader.read(cbuf, offset, length);
		}
	}

	/**
	 * Returns true if file is ready to be read
	 */
	@Override
	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader == null)
				return false;
			
			return fileReader.ready();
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
			if (fileReader != null)
				fileReader.close();
			
			fileReader = null;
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
			isOpen = fileReader != null;
		}		
		return isOpen;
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(77 + 102, "")+e.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 109 + 38)+e.toString());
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
