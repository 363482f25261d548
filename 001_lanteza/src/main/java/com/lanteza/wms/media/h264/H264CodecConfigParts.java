package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.Base64;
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
		return String.format("%02x%02x%02x", sps[1] & 0xFF, sps[2] & 0xFF, sps[3] & 0xFF);
	}

	// base64 parameter sets separated by commas (RFC 6184 sprop-parameter-sets)
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuilder ret = new StringBuilder(Base64.getEncoder().encodeToString(sps));
		for (byte[] pps : ppss)
			ret.append(',').append(Base64.getEncoder().encodeToString(pps));
		return ret.toString();
	}
}
