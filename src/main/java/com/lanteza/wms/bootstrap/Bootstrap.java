package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

/**
 * Starts the server. The server home (system property com.lanteza.wms.ServerHome, by default the folder
 * server-home in the working folder) holds conf/ with the server's configuration files; both the
 * application home (1) and the configuration home (2) are that folder. A configuration server can be named
 * with the system property com.lanteza.wms.ConfigURL.
 */
public class Bootstrap
{
	public static final String PROPERTY_SERVERHOME = "com.lanteza.wms.ServerHome";
	public static final String PROPERTY_CONFIGURL = "com.lanteza.wms.ConfigURL";

	public static void main(String[] args)
	{
		Server.getInstance().start();
	}

	public static String getServerHome(int homeType)
	{
		return new File(System.getProperty(PROPERTY_SERVERHOME, "server-home")).getAbsolutePath();
	}

	public static String getConfigURL()
	{
		return System.getProperty(PROPERTY_CONFIGURL);
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getVHostsXMLURL()
	{
		return new File(getServerHome(2) + File.separatorChar + "conf" + File.separatorChar + "VHosts.xml").toURI().toString();
	}

	public static String getNativeLibPath()
	{
		return getServerHome(1) + File.separatorChar + "lib-native" + File.separatorChar;
	}

	public static String getNativeOS()
	{
		return System.getProperty("os.name");
	}
}
