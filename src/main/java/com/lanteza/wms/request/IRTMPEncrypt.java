package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public abstract void encrypt(byte[] data, int offset, int len);
}
