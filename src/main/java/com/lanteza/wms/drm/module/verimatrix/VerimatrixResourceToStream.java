package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream
{
	public String streamName = null;
	public long resourceId = -1;
	public long positionCount = -1;
	public int streamIndex = -1;
	public int keyRotateInterval = -1;
	public int liveChunksPerKey = 0;
	public int vodChunksPerKey = 0;
}
