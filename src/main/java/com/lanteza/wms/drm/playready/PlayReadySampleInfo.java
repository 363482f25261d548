package com.lanteza.wms.drm.playready;

public class PlayReadySampleInfo
{
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
