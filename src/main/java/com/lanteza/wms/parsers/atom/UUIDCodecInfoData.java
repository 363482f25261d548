/*
 * Couples a type number and a codec number, both -1 by default, with an IMediaCodecInfo that may
 * be null; toString formats all three.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type = -1;
	public int codec = -1;
	public IMediaCodecInfo codecInfo = null;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}

	public String toString()
	{
		return String.format(Base64.endsWith(17 * 37, ""), type, codec, codecInfo);
	}
}
