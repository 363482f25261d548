/*
 * Contract for stream encryptors: init, then chunk or per-sample encryption as the two flags
 * indicate, then close.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public interface ICupertinoEncryptor
{
	public void init(CupertinoEncInfo encInfo,int sequenceNumber,int mediaType);
	public void close();

	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();

	public byte[] encryptChunk(byte[] data,int offset,int len,boolean flush);
	public byte[] encryptVideoNALUnit(byte[] data,int offset,int len);
	public byte[] encryptAudioFrame(int audioCodec,byte[] data, int offset, int len,int gopOffset);
}
