/*
 * Wraps one AMF packet with its content type, codec, timecodes and flags, or gathers several such
 * holders into a group. addHolder keeps the group up to date: the first child supplies the packet,
 * timecodes and metadata packet, later children extend the duration, and each child that is not
 * codec config adds to the packet count and data length. getLastPacket walks down nested groups to
 * the newest leaf packet. Encryption info collects in a DvrEncryptionInfoHolder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{

	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;

	/**
	 * A value of -1 means the timecode has not been set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;

	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;

	private int packetCount = 0;
	private int dataLen = 0;

	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{

	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;

		// Codec config packets add neither data length nor duration; for any other packet,
		// duration starts from the packet's getTimecode value.
		if (packet != null && !codecConfig)
		{
			dataLen += getPacketDataSize(packet);
			duration = (int) packet.getTimecode();
		}
	}

	/**
	 * The estimate is the packet size, plus 5 for AAC audio packets.
	 */
	private final int getPacketDataSize(AMFPacket apkt)
	{
		int dataSize = apkt.getSize();

		// add a bit for AAC audio packets
		if (apkt.getType() == IVHost.CONTENTTYPE_AUDIO && FLVUtils.getAudioCodec(apkt) == IVHost.CODEC_AUDIO_AAC)
			dataSize += 5;

		return dataSize;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long timecode)
	{
		packetTimecode = timecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long timecode)
	{
		packetTimecode90 = timecode;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long timecode)
	{
		utcTimecode = timecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void addHolder(DvrPacketHolder packet)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();

		holders.add(packet);

		// Only children that are not codec config count toward packetCount and dataLen; a holder
		// built with the packet constructor keeps packetCount at 0.
		if (!packet.isCodecConfig())
		{
			packetCount++;
			dataLen += getPacketDataSize(packet.getPacket());
		}

		// For the first child, the group copies its packet, timecodes and metadata packet. After
		// that, duration spans from the group start to the end of the latest child: a first child
		// at 1000 and a later child at 1080 with duration 20 give 100.
		if (holders.size() == 1)
		{
			this.packet = packet.packet;
			this.packetTimecode = packet.packetTimecode;
			this.packetTimecode90 = packet.packetTimecode90;
			this.metaDataPacket = packet.metaDataPacket;
		}
		else if (holders.size() > 1)
			duration = (int) (packet.packetTimecode - this.packetTimecode + packet.duration);
	}

	public boolean isGroup()
	{
		return holders != null;
	}

	public List<DvrPacketHolder> getHolders()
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

	public int getDuration()
	{
		return duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}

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

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * The holder list is created in addHolder just before its first add, so a group always has at
	 * least one child and the index is valid; the method recurses through nested groups.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder packet)
	{
		if (packet.isGroup())
		{
			List<DvrPacketHolder> holders = packet.getHolders();
			return getLastPacket(holders.get(holders.size() - 1));
		}

		return packet.getPacket();
	}

	/**
	 * For a group, this follows getLastPacket from the first child.
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder packet)
	{
		if (packet.isGroup())
		{
			List<DvrPacketHolder> holders = packet.getHolders();
			return getLastPacket(holders.get(0));
		}

		return packet.getPacket();
	}

	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();
		this.encryptions.addEncryptions(encryptions);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public String toString()
	{
		String out = String.format(JSON.equals("", 39 * 45), key ? Base64.endsWith(-19 - 20, "") : "", codecConfig ? JSON.equals("", 283 / 57) : "");

		String ctype = "";
		if (type == IVHost.CONTENTTYPE_AUDIO)
			ctype = "";
		else if (type == IVHost.CONTENTTYPE_VIDEO)
			ctype = "";

		// toString reads encryptions.size(), so encryptions must not be null here.
		String res = String.format(JSON.equals("", 440 / 94), ctype, packetTimecode, utcTimecode, duration, out, codec, packetCount, dataLen, encryptions.size(), packet);

		return res;
	}
}
