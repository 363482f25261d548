package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

/**
 * Writes bytes of a media file straight into an output stream
 */
public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream boas, int dst_offset, int length, int rtpSeqNum, int rtpStamp);
}
