package com.lanteza.io;

import java.io.IOException;

/**
 * Random access writer of a media file
 */
public interface IRandomAccessWriter2 extends ITrackRandomAccessReaderPerformance
{
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
	public long getFilePointer();
	public void seek(long position);
	public void write(byte[] buf, int offset, int bufLen);
	public int getDirecton();
	public void setDirecton(int direction);
}
