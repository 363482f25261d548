package com.lanteza.wms.dvr;

/**
 * Encryption information that is stored with the DVR chunks (Cupertino, PlayReady).
 */
public interface IDvrEncryptionInfo
{
	public int getEncryptionType();

	public int getSerializeSize();

	public byte[] serialize();
}
