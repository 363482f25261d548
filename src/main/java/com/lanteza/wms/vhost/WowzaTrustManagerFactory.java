package com.lanteza.wms.vhost;

import javax.net.ssl.TrustManager;

// The trust managers the host ports' SSL contexts use: none given, so SSLContext.init takes the platform's default ones.
public class WowzaTrustManagerFactory
{
	public static TrustManager[] trustManagers = null;
}
