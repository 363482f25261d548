package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

// parameter sets of an AVCDecoderConfigurationRecord
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	// profile_idc, constraint flags and level_idc as six hex digits
	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return null;
		return BufferUtils.encodeHexString(sps, 1, 3);
	}

	// base64 parameter sets separated by commas (RFC 6184 sprop-parameter-sets)
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuilder ret = new StringBuilder(Base64.encodeBytes(sps));
		for (byte[] pps : ppss)
			ret.append(',').append(Base64.encodeBytes(pps));
		return ret.toString();
	}
}
