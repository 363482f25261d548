package com.lanteza.wms.mediareader.h264.atom;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public long mediaTime = 0;
	public double mediaRate = 1.0;
}
