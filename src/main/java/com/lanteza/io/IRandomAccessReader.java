package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access reader of a media file
 */
public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
	public String getBasePath();
	public String getMediaName();
	public String getMediaExtension();
	public long getFilePointer();
	public void seek(long position);
	public int read(byte[] buf, int offset, int bufLen);
	public int getDirecton();
	public void setDirecton(int direction);
}
