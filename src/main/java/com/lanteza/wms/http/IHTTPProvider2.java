package com.lanteza.wms.http;

import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public abstract void init();

	public abstract boolean canHandle(String path);

	public abstract String getPath(IHTTPRequest req, boolean useFilter);

	public abstract void setRequestFilters(String requestFilters);

	public abstract String getRequestFilters();

	public abstract void setAuthenticationMethod(String authenticationMethod);

	public abstract String getAuthenticationMethod();

	public abstract boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
}
