package com.lanteza.wms.mediareader.h264.atom;

public class QTMediaContainer extends QTAtom
{
	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
}
