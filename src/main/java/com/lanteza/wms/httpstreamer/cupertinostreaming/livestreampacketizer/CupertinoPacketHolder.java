/*
 * Wraps one AMF packet, or a group of child holders, with the type, codec, key, flush and timing
 * details used when building Cupertino chunks. A single holder stores its packet with timecode and
 * timecode90 as given. addHolder turns a holder into a group: the first child supplies the group's
 * packet and timecodes, and each later child sets duration as the gap from that first timecode.
 * dataLen is a running byte total in which AAC audio packets count 5 extra bytes and codec config
 * packets are left out.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	/**
	 * Stays null until the first addHolder call; isGroup tests only this.
	 */
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	/**
	 * -1 until setSample is called.
	 */
	private long sample = -1;

	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	
	public CupertinoPacketHolder()
	{
	}

	public CupertinoPacketHolder(AMFPacket inPacket, long inTC90)
	{
		this.packet = inPacket;
		this.timecode90 = inTC90;
		// This constructor counts the packet's length without checking for codec config, unlike
		// the next one.
		if (this.packet != null)
			dataLen += computeDataLen(inPacket);
	}

	public CupertinoPacketHolder(AMFPacket inPacket, int type, int codec, boolean isCodecConfig, long inTimecode, long inTC90)
	{
		this.packet = inPacket;
		this.type = type;
		this.codec = codec;
		this.codecConfig = isCodecConfig;
		this.timecode = inTimecode;
		this.timecode90 = inTC90;

		// Codec config packets are stored but add nothing to dataLen.
		if (this.packet != null && !isCodecConfig)
			dataLen += computeDataLen(inPacket);
	}

	/**
	 * Needs a non-null packet; e.g. an AAC audio packet of size 200 gives 205, any other packet
	 * its size.
	 */
	private final int computeDataLen(AMFPacket inPacket)
	{
		int dataLen = inPacket.getSize();
		if (inPacket.getType() == IVHost.CONTENTTYPE_AUDIO && FLVUtils.getAudioCodec(inPacket) == IVHost.CODEC_AUDIO_AAC)
			dataLen += 5; // AAC audio packets count 5 extra bytes

		return dataLen;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public long getTimecode90()
	{
		return this.timecode90;
	}

	public void addHolder(CupertinoPacketHolder inHolder)
	{
		if (this.holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();

		holders.add(inHolder);

		// Codec config children are kept in the list but not counted in packetCount or dataLen.
		if (!inHolder.isCodecConfig())
		{
			this.packetCount++;
			dataLen += computeDataLen(inHolder.getPacket());
		}

		// E.g. a first child at timecode 1000 sets the group's timecode, and a later child at 3000
		// sets duration to 2000; duration uses the newest child's timecode, cast to int.
		if (holders.size() == 1)
		{
			packet = inHolder.packet;
			timecode = inHolder.timecode;
			timecode90 = inHolder.timecode90;
		}
		else if (holders.size() > 1)
			duration = (int) (inHolder.timecode - timecode);
	}

	public boolean isGroup()
	{
		return this.holders != null;
	}

	public int getDuration()
	{
		return this.duration;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return this.dataLen;
	}

	/**
	 * Replaces the running total built by the constructors and addHolder.
	 */
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.equals("", 72 + 105), type, codec, codecConfig, key, this.timecode, this.timecode90, this.duration, this.packetCount, this.forceFlush, dataLen);
	}

	public long getSample()
	{
		return this.sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
