package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateUsernamePasswordProvider
{
	public abstract String getPassword(String username);

	public abstract boolean userExists(String username);

	public abstract void setClient(IClient client);

	public abstract void setRTPSession(RTPSession rtpSession);

	public abstract void setVHost(IVHost vhost);
}
