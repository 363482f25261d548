package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider
{
	public abstract void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);

	public abstract void setProperties(WMSProperties properties);

	public abstract void onBind(IVHost vhost, HostPort hostPort);

	public abstract void onUnbind(IVHost vhost, HostPort hostPort);
}
