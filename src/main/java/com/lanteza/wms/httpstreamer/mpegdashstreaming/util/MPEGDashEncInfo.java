package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

public class MPEGDashEncInfo
{
	private byte[] encKeyBytes = null;

	public boolean isValid()
	{
		return encKeyBytes != null;
	}
}
