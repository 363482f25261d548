package com.lanteza.util;

import java.io.IOException;

/**
 * Output stream that can take a buffer by reference instead of copying it
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * Writes len bytes of buf; with byReference the stream keeps buf itself, so the caller must not change it afterwards
	 */
	public void write(byte[] buf, int offset, int len, boolean byReference) throws IOException;
}
