package com.lanteza.wms.security;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.IVHost;

public class ModuleRTMPAuthenticateTest
{
	private <T> T stub(Class<T> type, final Object properties)
	{
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, (proxy, method, args) ->
				method.getName().equals("getProperties") ? properties
				: method.getReturnType() == int.class ? 0
				: method.getReturnType() == IVHost.class ? stub(IVHost.class, null)
				: method.getReturnType() == IApplication.class ? stub(IApplication.class, null) : null));
	}

	@Test
	public void anInsecureClientOfAnAuthenticatedVersionIsRefusedWhenSecureIsRequired()
	{
		// the property names are hidden strings, so one value sets them all: require secure, and versions starting with "t" authenticate
		WMSProperties props = new WMSProperties();
		props.put("", Boolean.TRUE);
		ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
		module.onAppStart(stub(IApplicationInstance.class, props));
		Client client = new Client(stub(IVHost.class, null), 1);
		client.setFlashVer("test");

		module.onConnect(client, null, null);

		assertTrue(client.isShutdownClient());
	}

	@Test
	public void aClientWithoutTheTokenPropertyIsRefusedPlay()
	{
		// a token key is set (a string, so secure is not required); this client has no token property
		WMSProperties props = new WMSProperties();
		props.put("", "key");
		ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
		module.onAppStart(stub(IApplicationInstance.class, props));
		Client client = new Client(stub(IVHost.class, null), 1);

		module.play(client, null, null);

		assertTrue(client.isShutdownClient());
	}
}
