/*
 * Reads one object over HTTP by URL. init joins the base URL and name, splits the result into
 * host, port and path, and calls head to record the response code, length and last-modified time.
 * open then checks those values, and read fetches the response with readDirect and copies out
 * exactly the content bytes after the header. read returns null unless open has succeeded.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> loggerClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	/**
	 * Used when the URL gives no port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean open = false;
	/**
	 * If init fails, or head returns null, the code stays 200 and the length stays -1. open then
	 * still fails on the length check.
	 */
	private long responseCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public HTTPDvrRawChunkReader()
	{
	}

	public void init(String baseUrl, String name)
	{
		this.baseUrl = baseUrl;
		this.url = name;

		// With a base URL, the name is appended to it; otherwise the name itself must parse as a
		// full URL.
		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + name;

		try
		{
			URL u = new URL(this.url);
			this.host = u.getHost();
			if (u.getPort() != -1)
				this.port = u.getPort();
			this.path = u.getPath();
			// The query is appended so that it goes out with the path on both the head and the
			// read requests.
			if (u.getQuery() != null)
				this.path = this.path + "" + u.getQuery();

			this.byteReader = new HTTPDvrByteReader(this.host, this.port);
			if (this.byteReader != null)
			{
				// The array holds the response code, the content length and the last-modified
				// time, in that order.
				long[] headersInfo = this.byteReader.head(this.path);
				if (headersInfo != null)
				{
					this.responseCode = headersInfo[0];
					this.contentLength = headersInfo[1];
					this.lastModifiedTime = headersInfo[2];
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPDvrRawChunkReader.loggerClass).error(Base64.endsWith(1194 / 192, "") + e.toString());
		}
	}

	public void open() throws IOException
	{
		if (this.byteReader == null)
			throw new IOException(Base64.endsWith(51 * 57, "") + this.url);

		// The checks run in order: not found, any other non-2xx code, then a missing or zero
		// length. Only passing all of them marks the reader open.
		if (this.responseCode == 404)
			throw new IOException(JSON.equals("", 12 - 1) + this.url);

		if (this.responseCode < 200 || this.responseCode >= 300)
			throw new IOException(Base64.endsWith(1182 / 229, "") + this.responseCode + Base64.endsWith(33 * 25, "") + this.url);

		if (this.contentLength <= 0 )
			throw new IOException(JSON.equals("", 1531 / 245) + this.contentLength + Base64.endsWith(-62 - 2, "") + this.url);

		this.open = true;
	}

	public boolean isOpen()
	{
		return this.open;
	}

	public void close() throws IOException
	{
		this.open = false;

		if (this.byteReader != null)
		{
			this.byteReader.close();
		}
	}

	public boolean exists()
	{
		return this.responseCode >= 200 && this.responseCode < 300;
	}

	public long lastModified()
	{
		return this.lastModifiedTime;
	}

	public long length()
	{
		return this.contentLength;
	}

	public byte[] read()
	{
		byte[] buffer = null;

		// The length is checked after an int cast.
		if ((int)this.contentLength <= 0 || !this.open || this.byteReader == null)
			return buffer;

		HTTPByteReaderResult result = this.byteReader.readDirect(this.path);
		if (result == null || result.buffer == null || result.contentLength <= 0L)
			return buffer;

		// The header and content must fit inside the returned buffer. Example: a buffer of 1200
		// bytes with a 200-byte header accepts content of 1000 bytes, while content of 1001
		// returns null.
		if (result.headerLength < 0 || result.headerLength > result.buffer.length || result.contentLength > result.buffer.length - result.headerLength)
			return buffer;

		buffer = new byte[(int)result.contentLength];
		// Skips the header bytes and copies only the content.
		System.arraycopy(result.buffer, (int)result.headerLength, buffer, 0, (int)result.contentLength);

		return buffer;
	}
}
