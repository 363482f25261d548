/*
 * Holds the codec fields shared by codec descriptions (content type, codec id and an optional
 * configuration byte array) and compares, hashes, copies and serializes them. serialize and
 * deserialize use one layout: a format version byte, then type and codec id as 4-byte integers,
 * then a 3-byte length and the config bytes. Each returns the offset just past its part, so a
 * subclass can continue from there. getSerializeSize gives the byte count of that layout, for
 * sizing a buffer before calling serialize.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.Arrays;

abstract public class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte codecConfig[] = null;

	public MediaCodecInfoBase()
	{
		super();
	}

	public boolean equals(MediaCodecInfoBase o)
	{
		if (o == null)
			return false;

		if (type == o.type && codecId == o.codecId && Arrays.equals(codecConfig, o.codecConfig))
			return true;
		return false;
	}

	@Override
	public int hashCode()
	{
		int hash = 17;
		hash = 31 * hash + type;
		hash = 31 * hash + codecId;
		// Hashes the config by content, matching the Arrays.equals test in equals, so equal
		// instances get equal hashes.
		hash = 31 * hash + Arrays.hashCode(codecConfig);
		return hash;
	}

	public void deepCopy(MediaCodecInfoBase o)
	{
		type = o.type;
		codecId = o.codecId;
		codecConfig = null;
		if (o.codecConfig != null)
		{
			// Copies into a fresh array, so later writes to the source's array do not reach this
			// instance.
			codecConfig = new byte[o.codecConfig.length];
			System.arraycopy(o.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return type == IVHost.CONTENTTYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return type == IVHost.CONTENTTYPE_VIDEO;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// One version byte, 4 bytes each for type and codec id, and a 3-byte length. A 10-byte
		// config gives 1 + 8 + 3 + 10 = 22.
		return 1 + 8 + 3 + (codecConfig != null ? codecConfig.length : 0);
	}

	public int serialize(byte[] data, int offset)
	{
		// serialization format version
		data[offset] = 2;
		offset++;
		BufferUtils.intToByteArray(type, data, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(codecId, data, offset, 4);
		offset += 4;
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, data, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, data, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, data, offset, 3);
			offset += 3;
		}
		return offset;
	}

	public int deserialize(byte[] data, int offset, int size)
	{
		// The version byte is stored but is not used by equals, hashCode or deepCopy.
		version = data[offset];
		offset++;
		type = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		codecId = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		int clen = BufferUtils.byteArrayToInt(data, offset, 3);
		offset += 3;
		if (clen > 0)
		{
			codecConfig = new byte[clen];
			System.arraycopy(data, offset, codecConfig, 0, clen);
			offset += clen;
		}
		return offset;
	}

	public String toCodecsStr()
	{
		return JSON.equals("vjnhh\u007fg", 3);
	}

}
