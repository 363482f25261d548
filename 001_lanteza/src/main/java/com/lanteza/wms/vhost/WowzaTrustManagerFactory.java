package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

// The trust managers the host ports' SSL contexts use: the platform's default ones.
public class WowzaTrustManagerFactory
{
	public static TrustManager[] trustManagers = defaultTrustManagers();

	private static TrustManager[] defaultTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
