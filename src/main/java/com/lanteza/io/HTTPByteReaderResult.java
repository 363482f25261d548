package com.lanteza.io;

/**
 * Response of an HTTP byte range request: the whole response (header and content) in buffer
 */
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;
}
