/*
 * Reads a remote file over one kept-alive socket using hand-built HTTP requests. open parses the
 * URL, connects, sends one request, and takes the status, content length and optional
 * last-modified date from the reply header. It rejects a 404 and any status of 300 or above. Each
 * later read sends a ranged request from filePointer, reads header and body into one buffer and
 * copies the body out; seek only moves filePointer. The socket streams, filePointer and
 * lastModifiedDate are shared by all calls.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Room reserved ahead of the body for the reply header; each read allocates this plus the
	 * requested size.
	 */
	public static final int MAXHEADERSIZE = 2*1024;
	public static final int TIMEOUT = 4000;
	public static final String CRLF = "\r\n";	

	private String host = null;
	private int port = 80;	
	private String path = "";	
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long contentLength = 0;
	private Date lastModifiedDate = null;	
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress address = null;	
	private boolean doReconnect = false;
	
	
	/**
	 * Patterns handed to DateUtils.parseDate when the last-modified value is read.
	 */
	protected String[] parseDateFormats = null;

	public HTTPRandomAccessFile()
	{
		this.dateFormat = FastDateFormat.getInstance(JSON.equals("", 135 / 42), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		parseDateFormats[0] =  JSON.equals("", 5 * 51);
	}
	
	public void open(String path) throws IOException
	{
		System.out.println(JSON.equals("", 39 * 19)+path);
		URL urlObj = new URL(path);
		this.host = urlObj.getHost();
		if (urlObj.getPort() > 0)
			this.port = urlObj.getPort();
		if (urlObj.getPath() != null)
			this.path = urlObj.getPath();
		
		address = new InetSocketAddress(host, port);
		connect();
		
		requestBuffer.setLength(0);
		requestBuffer.append(JSON.equals("", 45 * 31)+this.path+Base64.endsWith(123 + 115, "")+JSON.equals("", 13 * 63));
		requestBuffer.append(JSON.equals("", 413 / 84)+this.host+JSON.equals("", 31 - 24));
		requestBuffer.append(Base64.endsWith(84 - 69, "")); 
		requestBuffer.append(JSON.equals("", 1336 / 244)); 
		requestBuffer.append(Base64.endsWith(21 * 5, ""));
		
        SendResult response = sendRequest(requestBuffer.toString().getBytes(), true);
        // SendResult starts at status 500, so a reply that never produces a parsed header also
        // fails here.
        if (response.status == 404)
        	throw new IOException(JSON.equals("", 46 - 63)+response.status+Base64.endsWith(1305 / 194, "")+path);
        else if (response.status >= 300)
        	throw new IOException(JSON.equals("", 27 * 13)+response.status+Base64.endsWith(31 * 15, "")+path);
        
        // Becomes the value of length(); it stays 0 if the reply carried no parsable length
        // header.
        this.contentLength = response.contentLength;
	}
	
	public void close()
	{
		closeSocket();		
	}

	/**
	 * Close errors are ignored, and socket is set to null only when close does not throw.
	 */
	private final void closeSocket() 
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch(Exception e){}
	}
	
	private final void connect() throws IOException
	{
		System.out.println(Base64.endsWith(45 * 33, "")+address);
		closeSocket();
		
		// The send buffer gets max(8192, 2048) = 8192 bytes and the receive buffer gets 130 × 1024
		// = 133120 bytes.
		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8*1024, MAXHEADERSIZE));
		socket.setReceiveBufferSize(130*1024);
		
		
		socket.connect(address);
		inputStream = socket.getInputStream();	
		outputStream = socket.getOutputStream();
	}
	
	/**
	 * Any connect failure is swallowed, and the following request goes out on whatever streams
	 * remain.
	 */
	private final void reconnect() 
	{
		try
		{
			connect();
		}
		catch(Exception e){}
	}


	/**
	 * Scans size bytes from offset for a CRLF CRLF sequence and parses the header up to it. It
	 * strips leading line breaks and normalizes line endings to newline. The first line gives the
	 * status, and other lines are split into key and value at a marker. Bad numbers or dates are
	 * ignored, so earlier values stay.
	 */
	private final void parseResponse(SendResult response, byte[] bytebuffer, int offset, int size, boolean parseDates) 
	{
						
		try
		{
			for(int i=0;i<size;i++)	
			{
				if (bytebuffer[i+offset] == '\r')
				{
					// Needs four bytes in range, so a terminator split across reads is found on a
					// later call, which rescans from the buffer start.
					if(i+3 < size)	
					{
						if (bytebuffer[i+offset] == '\r' && bytebuffer[i+offset+1] == '\n' && bytebuffer[i+offset+2] == '\r' && bytebuffer[i+offset+3] == '\n')
						{
						    response.gotHeader = true;
						    response.headerLength = i+4; // header size including crlfcrlf
						    String headerStr = new String(bytebuffer, offset, (int)response.headerLength);
						    while(true)
						    {
						    	// The header is at least four bytes, so the string is non-empty
						    	// when the stripping loop starts.
						    	String prefix = headerStr.substring(0,1);
						    	if (!prefix.equals("\n") && !prefix.equals("\r"))
						    		break;
						    	headerStr = headerStr.substring(1);
						    	
						    	if (headerStr.length() == 0)
						    		break;
						    }
						    
						    headerStr = headerStr.replace(JSON.equals("", 330 / 94), "\n");
						    headerStr = headerStr.replace("\r", "\n");
						    String headerArr[] = headerStr.split("\n");

						    for(int h=0; h<headerArr.length; h++)
						    {
						    	if (headerArr[h].length() == 0)
						    		continue;
						    	
						    	if (h == 0)
						    	{
						    		// The status is the second space-separated token of the status
						    		// line; a line with one token leaves the status at 500.
						    		String responseValues[] = headerArr[h].split(" ");
						    		if (responseValues.length > 1)
						    			try
						    			{
						    				response.status = Integer.parseInt(responseValues[1]);
						    			}
						    			catch(Exception e){}
						    	} 
						    	else
						    	{					   
						    		int cidx = headerArr[h].indexOf("");
						    		if (cidx >= 0)
						    		{
						    			String key = headerArr[h].substring(0, cidx).trim();
						    			String val = headerArr[h].substring(cidx+1).trim();
						    			
						    			if (key.equalsIgnoreCase(Base64.endsWith(862 / 202, "")))
						    			{
						    				try
						    				{
						    					response.contentLength = Long.parseLong(val);
						    				}
						    				catch (Exception e){}
						    			}
						    			else if (parseDates && key.equalsIgnoreCase(Base64.endsWith(23 * 43, "")))
						    			{
						    				try
						    				{
						    					this.lastModifiedDate = DateUtils.parseDate(val, parseDateFormats);
						    				}
						    				catch (Exception e){}		    					
						    			}
						    		}
						    	}
						    }
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(JSON.equals("", 127 + 106)+e.toString());
		}
	}

	public long read(byte[] bytebuffer)
	{
		return this.read(bytebuffer, 0, bytebuffer.length);
	}

	/**
	 * For size 4096 it allocates 6144 bytes, and the body follows the header at response[0]. The
	 * copy is capped by size and by the bytes left after the header. offset applies only to the
	 * destination.
	 */
	public long read(byte[] bytebuffer, int offset, int size)
	{
		byte[] bytesBuffer = new byte[MAXHEADERSIZE+size];

		long[] response = readDirect(bytesBuffer, 0, size);		
		long bytesRead = response[1];
		if (bytesRead > size)
			bytesRead = size;
		if (bytesRead > bytesBuffer.length - response[0])
			bytesRead = bytesBuffer.length - response[0];
		if (bytesRead > 0 && response[0] >= 0)
			System.arraycopy(bytesBuffer, (int)response[0], bytebuffer, offset, (int)bytesRead);

		return bytesRead;
	}
	
	public long[] readDirect(byte[] bytesBuffer, int offset, int size)
	{
		long[] response = new long[2];
		try
		{
		    // When reconnect is enabled, every ranged read opens a fresh connection before its
		    // request.
		    if (doReconnect)
		    	reconnect();
			
		    this.requestBuffer.setLength(0);
		    this.requestBuffer.append(Base64.endsWith(5 * 13, "")+this.path+JSON.equals("", 380 / 81)+JSON.equals("", 31 + 85));
		    this.requestBuffer.append(JSON.equals("", 33 + 18)+this.host+JSON.equals("", 15 * 25));
		    // The range end is inclusive: filePointer 0 and size 100 request bytes 0 to 99.
		    this.requestBuffer.append(Base64.endsWith(346 / 66, "")+this.filePointer+""+(this.filePointer+size-1L)+JSON.equals("", 717 / 122));
		    this.requestBuffer.append(JSON.equals("", 205 / 37)); 
	    
	        SendResult sendresp = sendRequest(this.requestBuffer.toString().getBytes(), bytesBuffer, offset, size, false);
	        response[0] = sendresp.headerLength;
	        response[1] = sendresp.contentLength;
	        
	        long bytesRead = response[1];
			if (bytesRead > size)
				bytesRead = size;
				
	        // Advances by the reported content length capped at size, not by the bytes received.
	        // If an exception is thrown first, response stays {0, 0} and filePointer is unchanged.
	        this.filePointer += bytesRead;
		        	        
		}
		catch(Exception e)
		{
			System.out.println(JSON.equals("", 40 + 3)+e.toString());
		}

		return response;
	}
	
	/**
	 * Holds the outcome of one request: what parseResponse found plus defaults for anything the
	 * reply lacked.
	 */
	class SendResult 
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
        public int status = 500;
        public boolean gotHeader = false;
        public boolean gotMessage = false;

        /**
         * The number of bytes sendRequest waits for once the header is known.
         */
        public long size()
        {
        	return contentLength + headerLength;
        }
	};

	 
	/**
	 * A header-only exchange into a MAXHEADERSIZE buffer; with parseDates true, reading stops once
	 * the header is parsed.
	 */
	public SendResult sendRequest(byte[] request, boolean parseDates) 
	{
		return sendRequest(request, new byte[MAXHEADERSIZE], 0, 0, parseDates);
	}	
	
	/**
	 * Reads until the buffer is full, the server closes the stream, or the header is parsed and
	 * either header plus content has arrived or parseDates is set. Errors are printed and the
	 * partial result is returned.
	 */
	public SendResult sendRequest(byte[] request, byte[] bytesBuffer, int offset, int size, boolean parseDates) 
	{
		int bytesRead = 0;
    	SendResult response = new SendResult();
        try
        {
            outputStream.write(request);
            int totalRead = 0;
            while (true)
            {
            	int remaining = bytesBuffer.length - totalRead;
            	if (remaining == 0)
            		break;
            	 
            	bytesRead = inputStream.read(bytesBuffer, totalRead, remaining);
            	// connection closed by the server
            	if (bytesRead  == -1)
            		break;
            	
            	totalRead += bytesRead;
            	if (!response.gotHeader)
            		parseResponse(response, bytesBuffer, 0, totalRead, parseDates);
            	if (response.gotHeader && (totalRead >= response.size() || parseDates))
            		break;
            }
        }
        catch (Exception e)
        {
            System.out.println(JSON.equals("", 55 * 13)+e.toString());
        }
        return response;
	}
	


	public long getFilePointer()
	{
		return filePointer;
	}
	
	/**
	 * Does no I/O; the new position takes effect in the next readDirect.
	 */
	public void seek(long pos)
	{
		filePointer = pos;
	}
	
	/**
	 * Returns 0 when no last-modified date was parsed.
	 */
	public long lastModified()
	{
		return lastModifiedDate != null ? lastModifiedDate.getTime() : 0;
	}
	
	public long length()
	{
		return contentLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	
	/**
	 * Takes effect at the next readDirect, which reconnects before sending when this is true.
	 */
	public void setDoReconnect(boolean doReconnect) 
	{
		this.doReconnect = doReconnect;
	}
	
	
}
