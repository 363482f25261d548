/*
 * Turns RtmpResponseMessage objects into bytes for a MINA filter chain. outputHeader writes the
 * status line, each header, an optional length line and a blank line into a ByteBuffer. encode
 * reads the session's RtmpSessionInfo from a session attribute. For SSL sessions it calls
 * encodeExpand, which copies header and body into one growing buffer; otherwise it puts the header
 * buffer at the front of the message's body buffer list and passes that list, with the total size,
 * as the extra of a one-byte buffer.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * Built once in the static block and wrapped unmodifiable, so getMessageTypes can hand out the
	 * same instance to every caller.
	 */
	private static final Set messageTypes;

	static 
	{
		Set set = new HashSet();
		set.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(set);
	}

	public RtmpResponseEncoder()
	{
		super();
	}

	/**
	 * Ends the status line and each header line; a second CRLF after the last line marks the end
	 * of the header block.
	 */
	private static final byte [] crlfBytes = {(byte)'\r',(byte)'\n'};
	
	/**
	 * Returns the buffer position after writing, which equals the header byte count when the
	 * caller passes a buffer at position 0; returns 0 and writes nothing when sendHeader is off,
	 * and an exception is printed while the position reached so far is still returned.
	 */
	public static int outputHeader(RtmpResponseMessage rtmpMsg, ByteBuffer outBuff)
	{
		if (outBuff == null)
		{
			outBuff = ByteBuffer.allocate(1024);
			outBuff.setAutoExpand(true);
		}
		
		if (!rtmpMsg.isSendHeader())
		{
			return 0;
		}
		
		try
		{
			CharsetEncoder enc = CharsetUtil.getDefaultCharset().newEncoder();
			// For code 200 this writes protocolStr, a space, "200", a space, the text from
			// HTTPUtils.statusCodeToStr and CRLF.
			outBuff.putString(rtmpMsg.getProtocolStr()+" ",enc);
			outBuff.putString(String.valueOf(rtmpMsg.getResponseCode()),enc);
			String mandStatusStr = HTTPUtils.statusCodeToStr(rtmpMsg.getResponseCode());
			outBuff.putString(" "+mandStatusStr, enc);
			outBuff.put(crlfBytes);
			
			Map<String, String> headers = rtmpMsg.getHeaders();
			for(Map.Entry entry : headers.entrySet())
			{
				outBuff.putString((String)entry.getKey(), enc);
				// Separator written between each key and its value.
				outBuff.putString(Base64.endsWith(25,""), enc);
				outBuff.putString((String)entry.getValue(), enc);
				outBuff.put(crlfBytes);
			}
			
			boolean forceContent = false;
			long bodyLen = 0;
			
			if (rtmpMsg.isSendBody())
				bodyLen = rtmpMsg.getBodyLength();
			
			long forcedContentLength = rtmpMsg.getForcedContentLength();
			
			// A forced length of 0 or more replaces the body length. Without forcing, bodyLen is
			// never negative, so a length line is always written, even "0" when sendBody is off;
			// with forcing, a forced 0 writes no length line.
			if (forcedContentLength >= 0)
			{
				forceContent = true;
				bodyLen = forcedContentLength;
			}

			if ((forceContent == false && bodyLen >= 0) || (forceContent == true && bodyLen > 0))
			{
				outBuff.putString(JSON.equals("",5),enc);
				outBuff.putString(String.valueOf(bodyLen),enc);
				outBuff.put(crlfBytes);				
			}

			// Blank line that closes the header block.
			outBuff.put(crlfBytes);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return outBuff.position();
	}
		
	/**
	 * Sizes the buffer to the content length plus 1024 and lets it auto-expand, then writes the
	 * header and, when sendBody is set, each body buffer in list order.
	 */
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage rtmpMsg = (RtmpResponseMessage)message;
		
		ByteBuffer outBuff = ByteBuffer.allocate(rtmpMsg.getContentLength()+1024);
		outBuff.setAutoExpand(true);
		
		try
		{
			outputHeader(rtmpMsg, outBuff);
			
			// get the content and write it
			int bodySize = 0;
			if (rtmpMsg.isSendBody())
			{
				List<ByteBuffer> bodyList = rtmpMsg.getBodyList();
				int size = bodyList.size();
				ByteBuffer buff = null;
				for(int i=0;i<size;i++)
				{
					buff = bodyList.get(i);
					int newbodysize = (outBuff.limit() - outBuff.position());
					outBuff.put(buff);
					bodySize += newbodysize;
				}
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Sets limit to the bytes written and position to 0 so the downstream writer reads exactly
		// the encoded response.
		outBuff.flip();
		out.write(outBuff);		
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		// The session attribute must already hold an RtmpSessionInfo; a null here throws before
		// the try block.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(987,""));
		
		if (sessionInfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}
		
		try
		{
			RtmpResponseMessage rtmpMsg = (RtmpResponseMessage)message;
			
			// get the header
			ByteBuffer headerBuff = ByteBuffer.allocate(1024);
			headerBuff.setAutoExpand(true);
			int headerSize = outputHeader(rtmpMsg, headerBuff);
			
			// get the content size
			int totalSize = (rtmpMsg.isSendBody() ? rtmpMsg.getContentLength() : 0)+headerSize;
			headerBuff.flip();

			List<ByteBuffer> bodyList = rtmpMsg.getBodyList();
			if (!rtmpMsg.isSendBody())
				bodyList.clear();
			
			// append the header
			if (rtmpMsg.isSendHeader())
			{
				// Index 0 keeps the header bytes ahead of the body bytes in the sent list.
				bodyList.add(0, headerBuff);
			}
			
			// create a buffer
			ByteBuffer outBuff = ByteBuffer.allocate(1,false);
			outBuff.setExtra(new FastMinaMessage(bodyList,totalSize));
			outBuff.put((byte)0);
			
			outBuff.flip();
			out.write(outBuff);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}
}
