/*
 * Encodes and decodes the 6-byte prefix shared by protocol messages: a 1-byte version, 3-byte
 * flags and a 2-byte message id. Subclasses call these methods first and then append their own
 * fields, chaining each step through the returned position.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class WOWZProtocolMsgBase
{
	public int version = 0;
	public int flags = 0;
	public int msgId = -1;
	
	public static final int SIZE = 6;
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.endsWith(-21-4, ""));
		sb.append(this.version);
		sb.append(Base64.endsWith(48-11, ""));
		sb.append(this.flags);
		sb.append(Base64.endsWith(32-11, ""));
		sb.append(this.msgId);
		sb.append("");
		return sb.toString();
	}
	
	public int serialize(byte[] buff, int offset)
	{
		int pos = offset;
		
		BufferUtils.intToByteArray(version, buff, pos, 1);
		pos++;
		
		BufferUtils.intToByteArray(flags, buff, pos, 3);
		pos += 3;
		
		BufferUtils.intToByteArray(msgId, buff, pos, 2);
		pos += 2;

		return pos;
	}
	
	public int deserialize(byte[] buff, int offset)
	{
		int pos = offset;
		
		version = BufferUtils.byteArrayToInt(buff, pos, 1);
		pos++;
		
		flags = BufferUtils.byteArrayToInt(buff, pos, 3); 
		pos += 3;
		
		msgId = BufferUtils.byteArrayToInt(buff, pos, 2);
		pos += 2;

		
		return pos;
	}
	
	/**
	 * Returns null when fewer than SIZE bytes are available. Otherwise it reads only the prefix,
	 * which is enough to dispatch on msgId.
	 */
	public static WOWZProtocolMsgBase parse(byte[] buff, int offset, int len)
	{
		if (len < WOWZProtocolMsgBase.SIZE)
			return null;
		
		WOWZProtocolMsgBase msg = new WOWZProtocolMsgBase();
		msg.deserialize(buff, offset);
		
		return msg;
	}
}
