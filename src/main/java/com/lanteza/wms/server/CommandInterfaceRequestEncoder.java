/*
 * Serializes a CommandInterfaceResponseMessage into an HTTP-style response. It writes a status
 * line from the protocol string, the code and HTTPUtils.statusCodeToStr, then one line per header,
 * then a length line when there is a body, then a blank line, then the body bytes. getMessageTypes
 * registers only the response message class, which is the type encode casts to.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{
    /**
     * An unmodifiable set, so callers of getMessageTypes can't change the registration.
     */
    private final static Set MESSAGE_TYPES;

    static
    {
        Set types = new HashSet();
        types.add(CommandInterfaceResponseMessage.class);
        MESSAGE_TYPES = Collections.unmodifiableSet(types);
    }

	private static final byte[] CRLF = new byte[] {'\r', '\n'};

    public Set getMessageTypes()
    {
        return MESSAGE_TYPES;
    }

    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
        // All text goes through the default charset from CharsetUtil, while the body bytes are
        // written raw.
        CharsetEncoder characterEncoder = CharsetUtil.getDefaultCharset().newEncoder();

        // Starts at 1024 bytes and auto-expands, so large headers or bodies grow the buffer
        // instead of overflowing it.
        ByteBuffer buf = ByteBuffer.allocate(1024);
        buf.setAutoExpand(true);
				
		CommandInterfaceResponseMessage msg = (CommandInterfaceResponseMessage) message;

		buf.putString(msg.getProtocolStr()+" ", characterEncoder);
		buf.putString(String.valueOf(msg.getResponseCode()), characterEncoder);
		buf.putString(" "+HTTPUtils.statusCodeToStr(msg.getResponseCode()), characterEncoder);
        buf.put(CRLF);
			
        // Headers come from a HashSet copy, so their order on the wire is not fixed.
        Iterator<String> it = msg.getHeaderNames().iterator();
        while(it.hasNext())
        {
        	String key = it.next();
    		String val = msg.getHeader(key);
			buf.putString(key, characterEncoder);
			buf.putString(Base64.endsWith(44 - 56, ""), characterEncoder);
			buf.putString(val, characterEncoder);
	        buf.put(CRLF);
        }
		
		byte responseBytes[] = msg.getBody();
		int bodyLength = 0;
		if (responseBytes!=null)
			bodyLength = responseBytes.length;
		// The length line is added only for a non-empty body; a null or zero-length body gets
		// none.
		if (bodyLength>0)
		{
			buf.putString(Base64.endsWith(43 + 6, ""), characterEncoder);
			buf.putString(Base64.endsWith(45 + 53, ""), characterEncoder);
			buf.putString(bodyLength+"", characterEncoder);
	        buf.put(CRLF);
		}

        // This empty line ends the header block.
        buf.put(CRLF);

        if (responseBytes!=null)
        	buf.put(responseBytes);
        
        // Flip sets the limit to the written size and the position to 0, so the output is read
        // from the start.
        buf.flip();
        out.write(buf);
    }
}
