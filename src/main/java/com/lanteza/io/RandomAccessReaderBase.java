package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;

/**
 * Base of readers that keep their own read position
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected long pos = 0;
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Path of the media: base path, name and extension
	 */
	public String getPath()
	{
		return new File(basePath, mediaName + "." + mediaExtension).getPath();
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long position)
	{
		pos = position < 0 ? 0 : position;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}
}
