/*
 * Gives every encryptor null-returning defaults for chunk, video NAL unit and audio frame
 * encryption, so subclasses override only the paths they support.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public abstract class CupertinoEncryptorBase implements ICupertinoEncryptor
{
	public byte[] encryptChunk(byte[] buffer, int offset, int length, boolean complete)
	{
		return null;
	}
	
	public byte[] encryptVideoNALUnit(byte[] buffer, int offset, int length)
	{
		return null;
	}
	
	public byte[] encryptAudioFrame(int timebase, byte[] buffer, int offset, int length, int pts)
	{
		return null;
	}
}
