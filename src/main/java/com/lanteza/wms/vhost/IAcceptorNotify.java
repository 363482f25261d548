package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostport, Map properties);
	public void onAcceptorDestroy(HostPort hostport, Map properties);
}
