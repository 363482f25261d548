package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticate
{
	public abstract void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem);

	public abstract void init(IVHost vhost, AuthenticationItem authenticationItem);
}
