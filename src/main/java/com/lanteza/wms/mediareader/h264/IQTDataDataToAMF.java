package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrack, byte[] data, int dataOffset, int dataSize);
}
