package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public abstract OutputStream getOutputStream();

	public abstract void setHeader(String name, String value);

	public abstract void removeHeader(String name);

	public abstract void setResponseCode(int code);

	public abstract int getHeaderSize();
}
