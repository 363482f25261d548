/*
 * Fetches byte ranges and header metadata from an HTTP server over one reusable raw socket.
 * readDirect and head build a request in the shared msgBuf, then make up to maxRetries attempts,
 * reconnecting whenever the socket is closed. Each attempt goes through sendRequest, which writes
 * the bytes and reads until parseHeader has filled a SendResult and the declared body has arrived.
 * Every public call bumps uses and closes the socket once maxUsesBeforeReconnect is reached, so
 * the next call reconnects. The socket, msgBuf, reqPath, debugPrefix and debugInfo are shared
 * per-instance state with no synchronization.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader {
	
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;
	
	/**
	 * Bytes reserved for the response header in the receive buffer, on top of the expected body
	 * size.
	 */
	public static final int MAXHEADERSIZE = 4 * 1024;
	/**
	 * Growth step used by sendRequest when the buffer fills after the header has been parsed.
	 */
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Default read and connect timeout in milliseconds (6000).
	 */
	public static final int TIMEOUT = 1000 * 6;
	public static final int SENDBUFFERSIZE = 8 * 1000;
	public static final int RECEIVEBUFFERSIZE = 65 * 1000;
	public static final String CRLF = "\r\n";
	
	protected String host = null;
	protected int  port = 80;
    protected String reqPath = null;
    /**
     * connect always dials proxyHost/proxyPort; the constructor sets them to host/port, so without
     * setProxyAddress the connection is direct, while request lines still name host and port.
     */
    protected String proxyHost = null;
    protected int  proxyPort = 80;
    
    protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Reused by getHeadCommand and getGetCommand, which clear it first; callers convert it to
	 * bytes right away, before the next build overwrites it.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	
	/**
	 * When non-null, parseHeader appends each header line with debugPrefix, and readDirect prints
	 * the list on failure and then always resets it to null.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	/**
	 * When true, getRequestPath prefixes the path with host and port instead of sending it
	 * unchanged.
	 */
	protected boolean requestFullURL = false;
	
    protected String[] parseDateFormats = null;
	
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;

	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		
		// Both formats use the system default time zone and locale; parseDateFormats holds the
		// single pattern that parseHeader passes to DateUtils.parseDate.
		dateFormat = FastDateFormat.getInstance(JSON.equals("",29 * 41),  SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	    parseDateFormats = new String[1];
	    parseDateFormats[0] = Base64.endsWith(63,"");
	}

	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Errors from closing are ignored, and socket is always nulled, so isOpen reports false
	 * afterwards even if close failed.
	 */
	public void close()
	{
		try {
			if (socket != null)
			{
				socket.close();
			}
		}catch(Exception e) {
		}
		socket =  null;
	}
	
	/**
	 * Failures never throw: they leave socket null, so callers must check isOpen. Timeouts and
	 * buffer sizes are read here, so setter changes apply only from the next connect.
	 */
	public void connect()
	{
		if (socket != null)
			close();
		
		try {
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(this.readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		} catch (Exception se) {
			close();
		}
	}
	
	protected void reconnect()
	{
		connect();
	}
	
	public boolean isOpen()
	{
		return (socket != null);
	}
	
	/**
	 * Scans the bytes read so far for the first CRLFCRLF. If it is found, headerLength becomes its
	 * index plus 4 (a terminator at i=120 gives 124), and the status and known keys are copied
	 * into result. If it is not found, result is left untouched so sendRequest can call again
	 * after more bytes arrive.
	 */
	protected void parseHeader(SendResult result, byte[] buffer, int offset, int length, boolean headOp)
	{
		
		try
		{
			for(int i=0;i<length;i++)
			{
				// The i + 3 < length test keeps the four-byte look-ahead within the bytes actually
				// received.
				if (buffer[i + offset] == '\r' && (i + 3 < length) && (buffer[i + offset] == '\r' && buffer[i + offset + 1] == '\n') && 
					(buffer[i + offset + 2] == '\r' && buffer[i + offset + 3] == '\n'))
				{
					result.gotHeader = true;
					result.headerLength = i + 4;
					String header = new String(buffer, offset, (int)(result.headerLength));
					
					// remove cr/lf at the front								
					do
					{
						String tmp = header.substring(0,1);
						if (tmp.equals("\n") || tmp.equals("\r"))
							header = header.substring(1);
						else
							break;
					} while (header.length() != 0);

					// Line endings are normalized to \n before splitting; the empty entries this
					// creates are skipped below.
					header = header.replace(Base64.endsWith(737 / 212,""), "\n").replace("\r","\n");
					String[] parts = header.split("\n");					
					for(int p=0;p<parts.length;p++)
					{
						if (parts[p].length() == 0)
							continue;
						
						if (debugInfo != null)
						{
							String tmp = debugPrefix + parts[p];
							debugInfo.add(tmp);
						}
						
						// The first line is the status line, and its second space-separated token
						// is the code, e.g. "HTTP/1.1 206 Partial" gives 206; if it fails to
						// parse, status keeps its default of 500.
						if (p == 0)
						{
							String[] statusParts = parts[p].split(" ");
							if (statusParts.length > 1)
							{
								try
								{
									result.status = Integer.parseInt(statusParts[1]);
								}catch(Exception e) {
								}
							}
						}
						else
						{
							int idx = parts[p].indexOf("");
							if (idx >= 0)
							{
								String key = parts[p].substring(0, idx).trim();              
								String value = parts[p].substring(idx + 1).trim();
								if (key.equalsIgnoreCase(Base64.endsWith(61 - -10,"")))
								{
									try
									{
										// A value that does not parse leaves contentLength at 0,
										// which readDirect then rejects unless size is 0.
										result.contentLength = Long.parseLong(value);
									}catch(Exception e) {}
								}
								else if (key.equalsIgnoreCase(Base64.endsWith(48 - 34,"")))
								{
									try
									{
										result.lastModified = DateUtils.parseDate(value, this.parseDateFormats);
									}catch(Exception e) {}
								}
								else if (key.equalsIgnoreCase(JSON.equals("",40 - -59)))
								{
									value = value.trim();
									if (value.startsWith(JSON.equals("",842 / 169)))
										value = value.substring(Base64.endsWith(27 * 31,"").length());

									// The value is cut at one separator and split at another into
									// start and stop; contentRangeFound is set only when both
									// numbers parse, otherwise readDirect skips its range check.
									String[] rangeParts = value.split(Base64.endsWith(601 / 96,""))[0].split(Base64.endsWith(37 - -61,""));
									try
									{
										result.contentRangeStart = Long.parseLong(rangeParts[0]);
										result.contentRangeStop = Long.parseLong(rangeParts[1]);
										result.contentRangeFound = true;
									}catch(Exception e) {}
								}
								
							}
						}
					}
					// Stops at the first terminator, so body bytes that contain CRLFCRLF are never
					// parsed as header.
					break;
				}
			}
		}catch(Exception e) {
			// On an exception, whatever fields were already set stay in result.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(43 + 2,"") + this.getConextPath() + Base64.endsWith(528 / 106,"") + e.toString());
		}
	}
			
    public HTTPByteReaderResult read(String path, long requestStart, int count)
    {
    	this.reqPath = path;
		return readDirect(path, requestStart, count);
    }
	    
    protected String getRequestPath(String reqPath, String host, int port)
    {
    	if (requestFullURL)
    		reqPath = JSON.equals("",4 - 58) + host + "" + port + (reqPath.startsWith("")?reqPath:""+reqPath);
    	return reqPath;
    }
    
    /**
     * Builds a host, port and last-path string that appears only in log messages; an empty path is
     * used when reqPath is unset.
     */
    protected String getConextPath()
    {
    	String reqPath = "";
    	if (this.reqPath != null)
    		reqPath = this.reqPath;
    	return JSON.equals("",59 * 27) + host + "" + port + (reqPath.startsWith("")?reqPath:""+reqPath);
    }
    
	/**
	 * Rebuilds msgBuf for head: a request line, a line carrying host and port, a user-agent line
	 * only when userAgent is set, then fixed trailing lines.
	 */
	protected void getHeadCommand(String reqPath)
	{
		msgBuf.setLength(0);
		msgBuf.append(JSON.equals("",29 + 56) + getRequestPath(reqPath, host, port) + Base64.endsWith(-26 - -50,"") + Base64.endsWith(36 + 109,""));
		msgBuf.append(Base64.endsWith(74 + 39,"") + host + "" + port + JSON.equals("",13 * 17));
		if (userAgent != null)
			msgBuf.append(Base64.endsWith(345 / 69,"") + userAgent + JSON.equals("",769 / 162));
		msgBuf.append(Base64.endsWith(1468 / 240,""));
		msgBuf.append(JSON.equals("",20 + 78));
		msgBuf.append(JSON.equals("",51 * 53));
	}
	
    
	/**
	 * Returns status, content length and last-modified milliseconds (0 when absent), indexed by
	 * the HEADINDEX constants, or null when no attempt got a response. The status is not checked,
	 * so an error response still yields an array. An attempt whose reconnect fails uses up a retry
	 * without sending anything.
	 */
	public long[] head(String path)
	{        
    	this.reqPath = path;
		byte[] request = null;
        long[] headerInfo = null;

		getHeadCommand(path);
        request =  msgBuf.toString().getBytes();

        for(int i=0;i<maxRetries;i++)
        {
	        if (!isOpen())
	        	reconnect();
	        if (isOpen())
	        {
		    	SendResult result = sendRequest(request,true);
		    	if (result != null)
		    	{
		        	headerInfo = new long[3];
		        	headerInfo[HEADINDEX_STATUS] = result.status;
		        	headerInfo[HEADINDEX_CONTENTLENGTH] = result.contentLength;
					headerInfo[HEADINDEX_LASTMODIFIED] = result.lastModified!=null?result.lastModified.getTime():0;
	        		break;
		    	}
	        }
        }
    	// Counted once per call, whatever the number of attempts or the outcome.
    	uses++;
    	if (uses >= maxUsesBeforeReconnect)
    	{
    		uses = 0;
    		this.close();
    	}
        return headerInfo;
	}

	/**
	 * The range is inclusive: start 1000 and size 500 request bytes 1000 to 1499.
	 */
	protected void getGetCommand(String reqPath, long start, int size)
	{
		long expectedRangeStart = start;
		long expectedRangeStop = start+size-1;
		msgBuf.setLength(0);
		
		msgBuf.append(Base64.endsWith(343 / 88,"") + getRequestPath(reqPath, host, port) + Base64.endsWith(-57 - 21,"") + JSON.equals("",1321 / 193));
		msgBuf.append(JSON.equals("",19 * 5) + host + "" + port + JSON.equals("",388 / 86));
		if (userAgent != null)
			msgBuf.append(Base64.endsWith(23 * 17,"") + userAgent + JSON.equals("",11 * 43));
		msgBuf.append(JSON.equals("",81 + 117) + expectedRangeStart + "" + expectedRangeStop + Base64.endsWith(217 / 53,""));
		msgBuf.append(Base64.endsWith(1207 / 189,""));
		msgBuf.append(Base64.endsWith(33 * 15,""));
		msgBuf.append(Base64.endsWith(13 * 35,""));
	}
			
    /**
     * Accepts only a 2xx response whose content length equals size exactly, so a short range near
     * the end of the resource is retried and ends as null. The returned buffer still starts with
     * the header, and the body lies at headerLength up to headerLength + contentLength.
     */
    public HTTPByteReaderResult readDirect(String path, long start, int size)
    {
    	this.reqPath = path;
		HTTPByteReaderResult data = null;
		byte[] request = null;
		getGetCommand(path, start, size);
		request =  msgBuf.toString().getBytes();
		       
		long expectedRangeStart = start;
		long expectedRangeStop = start+size-1;
        for(int i=0;i<maxRetries;i++)
        {
        	// Tags debug lines with the attempt number.
        	this.debugPrefix = JSON.equals("",-60 - 61)+i+JSON.equals("",199 / 48);
	        if (!isOpen())
	        	reconnect();
	        if (isOpen())
	        {
		    	// Passing size as maxContentSize sizes the buffer to MAXHEADERSIZE + size and
		    	// bounds how far it may grow.
		    	SendResult result = sendRequest(request,size,false);
		    	if (result != null && 
		    			result.buffer != null &&
		    			result.status >= 200 && result.status < 300 &&
		    			result.contentLength == size)
		    	{
		    		// make sure we have the correct responses, otherwise retry
		    		if (result.contentRangeFound)
		    		{
		    			if (result.contentRangeStart != expectedRangeStart)
		    			{
				        	WMSLoggerFactory.getLogger(HTTPByteReader.class).debug(JSON.equals("",107 + 96)+result.contentRangeStart+""+expectedRangeStart);
		    				// A range mismatch moves on to the next attempt without closing the
		    				// socket.
		    				continue;
		    			}

		    			if (result.contentRangeStop != expectedRangeStop)
		    			{
				        	WMSLoggerFactory.getLogger(HTTPByteReader.class).debug(JSON.equals("",588 / 154)+result.contentRangeStop+""+expectedRangeStop);
		    				continue;
		    			}
		    		}
		        	data = new HTTPByteReaderResult();
		        	data.buffer = result.buffer;
		        	data.contentLength = result.contentLength;
		        	data.headerLength = result.headerLength;
		        	break;
		    	}
		    	
	        }
        }
    	if (data == null)
    		dumpDebug();
        debugInfo = null;
    		
    	uses++;
    	if (uses >= maxUsesBeforeReconnect)
    	{
    		uses = 0;
    		this.close();
    	}
        return data;
    }

    /**
     * Writes the collected header lines to standard output.
     */
    protected void dumpDebug()
    {
    	if (debugInfo == null)
    		return;
    	
    	Iterator<String> it = debugInfo.iterator();
    	while(it.hasNext())
    	{
        	System.out.println(it.next());
    	}
    }
    
    /**
     * With maxContentSize 0 the buffer holds only MAXHEADERSIZE bytes, enough for a header-only
     * reply.
     */
    public SendResult sendRequest(byte[] request, boolean headOp) 
	{
		return sendRequest(request, 0, headOp);
	}

	/**
	 * Returns null and closes the socket when there is no socket, the streams can't be obtained,
	 * the stream ends early or an exception occurs. A result is returned once the header and its
	 * declared body are buffered, or once the header alone is in for headOp.
	 */
	public SendResult sendRequest(byte[] request, int maxContentSize, boolean headOp) 
	{
		
		if (socket == null)
			return null;
		
		InputStream in = null;
		OutputStream out = null;
		
		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}catch(Exception e) {
			return null;                
		}
		
		if (out == null || in == null)
			return null;
		
		SendResult result = new SendResult();
		// For example, size 500 allocates 4596 bytes.
		result.buffer = new byte[MAXHEADERSIZE+maxContentSize];
		
		try
		{
			out.write(request);
			
			int offset
				,remaining,readSize;
	
			offset = 0;
			
			do
			{
				remaining = result.buffer.length-offset;
				// A full buffer is fatal if the header is still incomplete or the declared body
				// exceeds maxContentSize; otherwise it grows by BUFFERINCSIZE and copies what was
				// read.
				if (remaining <= 0)
				{
					if (!result.gotHeader || result.contentLength > maxContentSize)
					{
						result = null;
						break;
					}
					byte[] newBuffer = new byte[result.buffer.length+BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, newBuffer, 0, result.buffer.length);
					result.buffer = newBuffer;
					remaining = result.buffer.length-offset;
				}
				// Blocks for up to readTimeout; a timeout throws and is handled by the catch
				// below.
				readSize = in.read(result.buffer, offset, remaining);
	            if (readSize == -1)
	            {
	            	result = null;
	            	break;
	            }
				offset += readSize;
				
				// parseHeader rescans from offset 0 after each read until the terminator shows up.
				if (!result.gotHeader)
					parseHeader(result, result.buffer, 0, offset, headOp);
				if (result.gotHeader)
				{
					// Stops once headerLength + contentLength bytes are present; a header-only
					// request stops right after the header.
					if (offset >= result.size() || headOp)
					{
						break;
					}
				}
			}while(true);
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.equals("",57 - 22) + this.getConextPath() + Base64.endsWith(31 + 122,"") + e.toString());
			result = null;
		}
		// After a failure the socket is dropped, so the next attempt reconnects instead of reading
		// leftover bytes from a broken exchange.
		if (result == null)
			close();
		else if (!result.keepAlive)
			close();
		
		return result;
	} 

	public int getMaxUsesBeforeReconnect() {
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect) {
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL() {
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL) {
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Holds one response's parse state and its bytes; status defaults to 500, so a response
	 * without a readable status line fails readDirect's 2xx test.
	 */
	protected class SendResult
	{
		public long contentLength = 0,headerLength = 0,contentRead =0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false, gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		
		public SendResult()
		{
		}
		
		/**
		 * Total bytes the complete response takes in buffer, header included.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Positions in the array returned by head; HEADINDEX_SIZE matches its length of 3.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;
};
