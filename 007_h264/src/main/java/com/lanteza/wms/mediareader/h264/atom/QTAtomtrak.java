package com.lanteza.wms.mediareader.h264.atom;

public class QTAtomtrak extends QTAtom
{
	public QTAtomtrak(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomtrak(QTAtom from)
	{
		super(from);
	}
}
