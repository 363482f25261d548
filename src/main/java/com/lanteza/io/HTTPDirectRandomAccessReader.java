/*
 * Exposes a remote file as a random-access media source over HTTP. init builds the URL from the
 * stream name, an optional prefix property and sometimes the extension. It then sends one HEAD
 * request and records the status, length and modification time. open checks those values, and each
 * read fetches the requested span through the same HTTPByteReader, advancing the inherited
 * position.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	private int port = 80;	
	private String host = null;
	private String path = null;
	private boolean opened = false;
	
	/**
	 * These defaults remain when the HEAD returns nothing: status stays 200 but length stays -1,
	 * so open still rejects the source.
	 */
	private long httpStatus = 200L;
	private long fileLength = -1L;
	private long lastModifiedTime = -1L;

	public HTTPDirectRandomAccessReader()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String path, String name, String extension)
	{
		super.init(appInstance, stream, path, name, extension);
		
		WMSProperties mediaProperties = appInstance.getMediaReaderProperties();
		if (mediaProperties != null)
		{
			this.urlPrefix = mediaProperties.getPropertyStr(Base64.endsWith(19 * 39, ""), urlPrefix);
			if (this.urlPrefix != null && this.urlPrefix.length() <= 0)
				this.urlPrefix = null;
		}
					
		// The extension is added when the first marker is absent, or when it comes before the last
		// occurrence of the second marker.
		int qidx = name.lastIndexOf("");
		int idx = name.lastIndexOf("");
		boolean useExt = false;
		if (idx < 0)
			useExt = true;
		else if (qidx >= 0)
		{
			if (idx < qidx)
				useExt = true;
		}		
		if (useExt)
			name = name+""+extension;
		
		this.url = name;
		// With no prefix configured, the name must already be a full URL for the parse below to
		// succeed.
		if (this.urlPrefix != null)
			this.url = this.urlPrefix + "" + name;
		
		try
		{
			URL urlObj = new URL(this.url);
			if (urlObj != null)
			{
		    	this.host = urlObj.getHost();
		    	if (urlObj.getPort() != -1)
		    		this.port = urlObj.getPort();
		    	
		    	this.path = urlObj.getPath();
		    	
		    	// The query is kept on the path so the remote server receives it on every request.
		    	if (urlObj.getQuery() != null)
		    		this.path += ""+ urlObj.getQuery();
	    	
		    	// An exception from the URL parse or the HEAD is logged, leaving byteReader or the
		    	// stats at their defaults.
		    	byteReader = new HTTPByteReader(this.host, this.port);
		    	if (byteReader != null)
		    	{
		    		long[] stats = byteReader.head(this.path);
		    		if (stats != null)
		    		{
		    			httpStatus = stats[0];
		    			fileLength = stats[1];
		    			lastModifiedTime = stats[2];
		    		}
		    	}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(JSON.equals("", 61 * 51)+e.toString());
		}

	}
	
	@Override
	public void open() throws IOException 
	{
		// Checks run in order: missing reader, then 404, then a 2xx with a positive length. Any
		// other status throws with the status in the message.
		if (byteReader == null)
		{
			throw new IOException(Base64.endsWith(-8 - -34, "")+url);
		}
		else if (httpStatus == 404L)
		{
			throw new IOException(Base64.endsWith(-53 - -32, "")+url);
		}
		else if (httpStatus >= 200L && httpStatus < 300L)
		{
			if (fileLength <= 0)
				throw new IOException(Base64.endsWith(5 + 18, "")+fileLength+Base64.endsWith(63 * 19, "")+url);
			opened = true;
			return;
		}
		throw new IOException(Base64.endsWith(123 + 109, "")+httpStatus+Base64.endsWith(17 * 19, "")+url);
	}

	@Override
	public boolean isOpen()
	{
		return opened;
	}
	
	@Override
	public void close() throws IOException 
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	@Override
	public boolean exists()
	{
		if (httpStatus >= 200L && httpStatus < 300L)
			return true;
		return false;
	}
	
	@Override
	public long lastModified() {
		return lastModifiedTime;
	}

	@Override
	public long length()
	{
		return fileLength;
	}

	@Override
	public int read(byte[] buf, int off, int len) 
	{
		int bytesRead = 0;
		
		if (!opened || byteReader == null)
			return bytesRead;
		
		// Clamps the request to the end of the file: fileLength 1000, pos 900 and len 200 give len
		// 100. At or past the end, len is zero or negative and nothing is fetched.
		if (pos + len > fileLength)
		{
			len = (int)(fileLength - pos);
		}
								
		if (len > 0)
		{
			HTTPByteReaderResult ret = byteReader.read(path, pos, len);
			if (ret != null && ret.buffer != null)
			{
				long headerLength = ret.headerLength;
				// The copy is the smallest of the body length, the request, the bytes after the
				// header and the room left in buf.
				long copyLength = Math.min(ret.contentLength, (long)len);
				copyLength = Math.min(copyLength, (long)ret.buffer.length - headerLength);
				copyLength = Math.min(copyLength, (long)buf.length - (long)off);
				if (copyLength > 0 && headerLength >= 0)
				{
					System.arraycopy(ret.buffer, (int)headerLength, buf, off, (int)copyLength);
					// pos moves only by the bytes actually copied, so a short reply leaves the
					// next read starting at the right place.
					pos += (int)copyLength;
					bytesRead += (int)copyLength;
				}
			}
		}
		
		return bytesRead;
	}	
}
