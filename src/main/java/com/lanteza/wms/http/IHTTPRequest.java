package com.lanteza.wms.http;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public abstract void parseBodyForParams(boolean doUrlDecode);

	public abstract String getHeader(String key);

	public abstract Set<String> getHeaderNames();

	public abstract Map<String, String> getHeaderMap();

	public abstract String getMethod();

	public abstract String getQueryString();

	public abstract int getContentLength();

	public abstract String getParameter(String key);

	public abstract Set<String> getParameterNames();

	public abstract String[] getParameterValues(String key);

	public abstract Map<String, List<String>> getParameterMap();

	public abstract int getServerPort();

	public abstract String getRemoteAddr();

	public abstract byte[] getHeaderBytes();

	public abstract byte[] getMsgBytes();
}
