/*
 * Frames HTTP-style requests for a MINA demultiplexing codec. decodable asks readHeaderLengths
 * where the header block ends and how long the body is, and reports OK only once the buffer holds
 * both. decode then calls parseRequest, which repeats that scan, consumes the header and body
 * bytes, and fills a CommandInterfaceRequestMessage. readHeaderLengths always restores the buffer
 * position, so both the lookahead in decodable and the first step of parseRequest leave the data
 * in place for the consuming read.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Each cap is 2 MiB. decodable uses their sum, and parseRequest skips any body longer than
	 * CONTENTLENTH_MAX.
	 */
	public static final int HEADERLENGTH_MAX = 2 * 1024 * 1024;
	public static final int CONTENTLENTH_MAX = 2 * 1024 * 1024;

	public CommandInterfaceRequestDecoder()
	{
	}

    public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
    {
        // Defaults to NEED_DATA so that a partial header or body makes MINA keep buffering and ask
        // again.
        MessageDecoderResult result = MessageDecoderResult.NEED_DATA;

        // The check uses the limit, not the remaining bytes, so it compares the buffer's total
        // extent against 4 MiB (2 MiB + 2 MiB), and oversize input is refused before any scanning.
        if (in.limit() > (HEADERLENGTH_MAX + CONTENTLENTH_MAX))
            result = MessageDecoderResult.NOT_OK;
        else if (hasCompleteMessage(session, in))
            result = MessageDecoderResult.OK;

        return result;
    }

    /**
     * Read the Request Line and Headers up to and including the "\r\n\r\n" that terminates the headers
     * @param session
     * @param in
     * @return int[] (0) headerLength  (1) contentLength
     */
    private final int[] readHeaderLengths(IoSession session, ByteBuffer in)
    {
		int l = 0;
		int contentLength = 0;
		int headerLength = 0;
		
    	int limit = in.limit();
    	// The position is saved here and restored in finally, so this method only peeks and
    	// callers see the buffer exactly as it was passed in.
    	int posSave = in.position();
    	
    	try
    	{
			for(int i=posSave;i<limit;i++)
			{
				if (in.get(i) != '\r')
					continue;
				
				// The terminator is the first CRLFCRLF at or after the position, and headerLength
				// counts from the position through the terminator. For example, position 0 and
				// "GET / X\r\n\r\n" gives i = 7 and headerLength 7 + 4 - 0 = 11.
				if (i+3<limit && (in.get(i) == '\r' && in.get(i+1) == '\n' && in.get(i+2) == '\r' && in.get(i+3) == '\n'))
				{
					headerLength = i+4-posSave;
					
					byte b[] = new byte[headerLength];
					// This relative read starts at the saved position and moves it; finally puts
					// the position back.
					in.get(b);
					
					String t = new String(b);
					
					// Strips leading CR and LF bytes so that the request line becomes the first
					// element after splitting.
					while(t.length() > 0)
					{
			    		String tc = t.substring(0,1);
			    		if (tc.equals("\n") || tc.equals("\r"))
			    		{
			    			t = t.substring(1);
			    			if (t.length() == 0) 
			    				break;
			    		}
			    		else
			    		{
			    			break;
			    		}
					}
					
					// Line breaks are normalized to LF before splitting, and the blank lines this
					// produces are skipped below.
					t = t.replace(Base64.endsWith(-25 - 1, ""), "\n");
					t = t.replace("\r", "\n");
	
					String[] lines = t.split("\n");
					for (l=0;l<lines.length;l++)
					{
						if (lines[l].length() == 0)
							continue;
						
						if (l==0)
						{
							String[] requestLine = lines[l].split(" ");
						}
						else
						{
							// Header lines are split on the separator constant, and lines that
							// don't yield exactly two parts are ignored.
							String[] kvPair = lines[l].split(Base64.endsWith(-20 - 58, ""));
							if (kvPair.length != 2)
								continue;
							
							if (kvPair[0].equalsIgnoreCase(Base64.endsWith(17 * 51, "")))
							{
								// A negative declared length is clamped to 0. A non-numeric value
								// throws and is logged in the catch, but headerLength is already
								// set by then, so the lengths are still returned with
								// contentLength as it stood before the failing line.
								contentLength = Integer.parseInt(kvPair[1]);
								if (contentLength < 0)
									contentLength = 0;
							}
						}
					}
					// Only the first terminator found is processed.
					break;
				}
			}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(JSON.equals("", 35 * 7) + e.toString());
    	}
    	finally
    	{
			in.position(posSave);
    	}
		
		// null means there is no complete header block yet, and both callers treat it as a need
		// for more data.
		int[] retRLC = null;
		if (headerLength>0)
		{
			retRLC = new int[2];
			retRLC[0] = headerLength;
			retRLC[1] = contentLength;
		}
		
		return retRLC;
    }
    
	private final boolean hasCompleteMessage(IoSession session, ByteBuffer in)
	{
		boolean result = false;

		int retRLC[] = readHeaderLengths(session, in);
		if (retRLC != null)
		{
			int headerLength = retRLC[0];
			int contentLength = retRLC[1];

			int limit = in.limit();
			// Long arithmetic keeps a huge content length from overflowing int. Example: with
			// position 0, headerLength 11 and contentLength 5, the message is complete once the
			// limit reaches 16.
			result = headerLength>0 && (long)limit >= (long)in.position()+(long)headerLength+(long)contentLength;
		}
		
		return result;
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		// OK after writing one message, or NEED_DATA when parseRequest found no header terminator.
		MessageDecoderResult result = OK;
		
		CommandInterfaceRequestMessage message = new CommandInterfaceRequestMessage();
	
		boolean parsed = parseRequest(session, in, message);
	
		if (parsed)
			out.write(message);
		else
			result = NEED_DATA;
		
		return result;
	}
	
	private final boolean parseRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage message)
	{
		boolean parsed = false;
		
		// Same scan as in decodable, run again because no result is carried over; it leaves the
		// position at the start of the request.
		int retRLC[] = readHeaderLengths(session, in);
		if (retRLC != null)
		{
			int headerLength = retRLC[0];
			int contentLength = retRLC[1];
			
			if (headerLength>0)
			{
				// Stores the value clamped by readHeaderLengths. The header loop below may
				// reassign the local variable but not this field.
				message.setContentLength(contentLength);
				
				try
				{
					byte b[] = new byte[headerLength];
					// Unlike the read in readHeaderLengths, this one is not undone: the header
					// bytes are consumed here.
					in.get(b);
					
					String t = new String(b);
					
					while(t.length() > 0)
					{
			    		String tc = t.substring(0,1);
			    		if (tc.equals("\n") || tc.equals("\r"))
			    		{
			    			t = t.substring(1);
			    			if (t.length() == 0) 
			    				break;
			    		}
			    		else
			    		{
			    			break;
			    		}
					}
					
					t = t.replace(JSON.equals("", 9 * 39), "\n");
					t = t.replace("\r", "\n");
	
					String method = "";
					String path = "";
					// Default protocol, used when the request line has fewer than three
					// space-separated tokens.
					String protocolStr = Base64.endsWith(-6 - 4, "");
	
					String[] lines = t.split("\n");
					for (int l=0;l<lines.length;l++)
					{
						if (lines[l].length() == 0)
							continue;
						
						// Leading breaks were stripped, so the request line is always at index 0
						// and the other lines are headers.
						if (l==0)
						{
							String[] requestLine = lines[l].split(" ");
							if (requestLine.length>0)
								method = requestLine[0].trim();
							if (requestLine.length>1)
								path = requestLine[1].trim();
							if (requestLine.length>2)
								protocolStr = requestLine[2].trim();
							
							message.setMethod(method);
							message.setPath(path);
							message.setProtocolStr(protocolStr);
						}
						else
						{
							// Every two-part line is stored trimmed through setHeader. The length
							// header also resets the local contentLength, parsed from the
							// untrimmed value and not clamped.
							String[] kvPair = lines[l].split(Base64.endsWith(95 - 51, ""));
							if (kvPair.length != 2)
								continue;
							
							if (kvPair[0].equalsIgnoreCase(JSON.equals("", 49 - 12)))
								contentLength = Integer.parseInt(kvPair[1]);
							
							message.setHeader(kvPair[0].trim(),kvPair[1].trim());
						}
					}

					// the body follows the headers
					if (contentLength>0)
					{
						// An oversize body is logged and not read, so its bytes stay in the buffer
						// and the message has no body.
						if (contentLength > CONTENTLENTH_MAX)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.endsWith(67 - 62, "")+contentLength+Base64.endsWith(28 + 101, "")+CONTENTLENTH_MAX);
						}
						else
						{
							byte[] body = new byte[contentLength];
							// Consumes contentLength bytes directly after the header block.
							in.get(body);
							message.setBody(body);
						}
					}
				}
				catch(Exception e)
				{
					// Any parse or read failure is logged and swallowed. The message is still
					// decoded and reported as parsed, with whatever fields had been set.
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.endsWith(621 / 135, "") + e.toString());
				}
				
				// Derives query parameters from the path set above.
				message.decodeMessage();
				
				parsed = true;
			}
		}

		return parsed;
	}
}
