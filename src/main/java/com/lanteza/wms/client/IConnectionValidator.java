package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public abstract boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key);
}
