/*
 * Carries one media packet through the packetizer together with the facts needed to place it.
 * These are type, codec, timecode, whether it is codec configuration or a key frame, an optional
 * metadata packet and codec info. dataLen counts payload bytes: the constructor seeds it with the
 * packet size unless the packet is codec configuration, and setDataLen can overwrite it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private long timecode = 0;
	/**
	 * duration and packetCount read as 0 here, since no method in this class assigns them.
	 */
	private int duration = 0;
    private int codec = 0;
    private int type = 0;
    private boolean codecConfig = false;
    private boolean key = false;
    private int packetCount = 0;
    private boolean forceFlush = false;
    private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
    	
	public SanJosePacketHolder()
	{
	}
	
	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		
		// Config packets count as zero payload. For example, a 2048-byte non-config packet starts
		// with dataLen 2048, while a config packet of any size starts with 0.
		if (packet != null && !codecConfig)
			dataLen += packet.getSize();
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long value)
	{
		timecode = value;
	}
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int value)
	{
		codec = value;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int value)
	{
		type = value;
	}
	
	public boolean isCodecConfig()
	{
		return codecConfig;
	}
	
	public void setCodecConfig(boolean value)
	{
		codecConfig = value;
	}
	
	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean value)
	{
		key = value;
	}
	
	public boolean isForceFlush()
	{
		return forceFlush;
	}
	
	public void setForceFlush(boolean value)
	{
		forceFlush = value;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int value)
	{
		dataLen = value;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}
	
	public void setCodecInfo(IMediaCodecInfo value)
	{
		codecInfo = value;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}
	
	public void setMetaDataPacket(AMFPacket value)
	{
		metaDataPacket = value;
	}
	
	@Override
	public String toString()
	{
		// Formats type, codec, the config flag rendered as one of two strings, timecode and
		// dataLen.
		return String.format(JSON.equals("", 41 - 51), type, codec, codecConfig?Base64.endsWith(-7 + 14, ""):Base64.endsWith(41 * 45, ""), timecode, dataLen);
	}

}
