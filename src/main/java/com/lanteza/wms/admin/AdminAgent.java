/*
 * Gives the server its JMX presence. At construction it registers the server, its I/O and
 * connection counters, its thread pools and a notifier MBean, then adds vhost listeners. start()
 * can open an RMI registry and a JMX connector server configured from JMXRemoteConfig, and
 * shutdown() unregisters the components and stops both. Everything goes through the
 * commons-modeler Registry singleton's MBeanServer, so the static attribute readers see the same
 * beans that this class registers.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent 
{
	public static final String AGENT_DOMAINNAME = "";
	
	/**
	 * Set by start(), including when the config passed in is null.
	 */
	private JMXRemoteConfig jmxConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	/**
	 * Created and started by startJMXConnector; stopJMXConnector stops it and sets it back to
	 * null, so a second stop does nothing.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Stays null when registry creation fails, which makes stopJMXConnector skip the unexport.
	 */
	private Registry rmiRegistry = null;
	
	private final String getDomainName()
	{
		return Base64.endsWith(748 / 116, "");
	}
	
	/**
	 * With no server, registerMBeans skips every server component but still adds the vhost
	 * listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	/**
	 * Only this constructor supplies a vhost list, so only it gets an item listener added.
	 */
	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		
		registerMBeans();
	}
	
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	
	/**
	 * Any failure gives null: a malformed name, a missing bean or attribute, or another exception.
	 * A null result therefore does not tell an absent attribute apart from a null-valued one.
	 */
	public static Object getMBeanValue(String objectName, String attrKey)
	{
		Object result = null;
		try
		{
			ObjectName o = new ObjectName(objectName);
			result = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(o, attrKey);
		} catch (Exception ex) {}
		return result;
	}

	/**
	 * A non-String attribute makes the cast throw ClassCastException, which is caught, so the
	 * default is returned.
	 */
	public static String getMBeanValueStr(String objectName, String attrKey, String defvalue)
	{
		String result = defvalue;
		try
		{
			ObjectName o = new ObjectName(objectName);
			result = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(o, attrKey);
		} catch (Exception ex) {}
		return result;
	}
	
	/**
	 * Returns true only when the registry hands back a non-null MBeanServer; any exception gives
	 * false.
	 */
	public static boolean isMBeanServerRunning()
	{
		try 
		{
			 return (org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null);
		}
		catch(Exception ex) {}
		return false;
	}

	/**
	 * The cast needs a Long. An Integer attribute of 5 throws ClassCastException and yields
	 * defvalue, not 5. A null attribute fails on unboxing and also yields defvalue.
	 */
	public static long getMBeanValueLong(String objectName, String attrKey, long defvalue)
	{
		long result = defvalue;
		try
		{
			ObjectName o = new ObjectName(objectName);
			result = (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(o, attrKey);
		} catch (Exception ex) {}
		return result;
	}

	/**
	 * As with the long reader, only an Integer attribute is returned; any other type or null gives
	 * defvalue.
	 */
	public static int getMBeanValueInteger(String objectName, String attrKey, int defvalue)
	{
		int result = defvalue;
		try
		{
			ObjectName o = new ObjectName(objectName);
			result = (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(o, attrKey);
		} catch (Exception ex) {}
		return result;
	}

	/**
	 * Only a Double attribute is returned; a Float or null attribute gives defvalue.
	 */
	public static double getMBeanValueDouble(String objectName, String attrKey, double defvalue)
	{
		double result = defvalue;
		try
		{
			ObjectName o = new ObjectName(objectName);
			result = (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(o, attrKey);
		} catch (Exception ex) {}
		return result;
	}
	
	/**
	 * Only a Float attribute is returned; a Double or null attribute gives defvalue.
	 */
	public static float getMBeanValueFloat(String objectName, String attrKey, float defvalue)
	{
		float result = defvalue;
		try
		{
			ObjectName o = new ObjectName(objectName);
			result = (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(o, attrKey);
		} catch (Exception ex) {}
		return result;
	}
	
	/**
	 * All server registrations share one try block, so the first failure skips the rest, including
	 * the notifier. The listener setup after the catch runs either way.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String domainName = getDomainName();

				//
				// register MBeans for IServer
				//

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, domainName + JSON.equals("", 62-47), server.getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domainName + Base64.endsWith(151 / 32, ""), server.getIoPerformanceCounter().getClass().getName());
				// Each indexed counter is registered under its own suffix. shutdown removes names
				// from its own list, so a counter added here needs a matching unregister call
				// there.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), domainName + JSON.equals("", 426 / 128), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), domainName + Base64.endsWith(20 + 123, ""), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), domainName + Base64.endsWith(53 * 45, ""), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), domainName + Base64.endsWith(63 * 21, ""), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), domainName + Base64.endsWith(13 * 11, ""), server.getIoPerformanceCounter(3).getClass().getName());
				// Connection counters follow the same pattern as the I/O counters: the aggregate
				// first, then indices 0, 1, 2, 4, 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domainName + JSON.equals("", 21 * 59), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), domainName + JSON.equals("", 53 * 49), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), domainName + JSON.equals("", -35 - -11), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), domainName + JSON.equals("", 25 * 57), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), domainName + JSON.equals("", -5 - 13), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), domainName + JSON.equals("", 11 * 51), server.getConnectionCounter(3).getClass().getName());
	
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domainName + JSON.equals("", 115 + 88), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domainName + Base64.endsWith(600 / 119, ""), server.getTransportThreadPool().getClass().getName());
	
				// register a MBean for sending notifications for the IServer
				AdminServerNotifier serverNotifier = AdminServerNotifier.getInstance();
				MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
				// The notifier goes straight to the MBeanServer as a standard MBean rather than
				// through registerComponent, and shutdown removes it the same way, through an
				// ObjectName.
				mbs.registerMBean(serverNotifier, new ObjectName(getDomainName() + Base64.endsWith(61 * 41, "")));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(19 - 46, "") + e.toString());
		}
		
		// The vhost listener is added even when there is no server or a registration above failed.
		AdminVHostListener vhostlistener = new AdminVHostListener(this);
		VHostSingleton.addVHostListener(vhostlistener);
		
		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}
	
	public void start(JMXRemoteConfig config)
	{
		this.jmxConfig = config;

		// A null config leaves the connector off, and so does a config that is not enabled
		// (checked inside startJMXConnector).
		if (config != null)
			startJMXConnector(config);
	}
	
	private final void startJMXConnector(JMXRemoteConfig config)
	{
		boolean jmxEnabled = config.isEnabled();
		int connectionPort = config.getRmiConnectionPort();
		int registryPort = config.getRmiRegistryPort();
		String bindAddress = config.getIpAddress();
		String externalAddress = config.getRmiServerHostName();
		String passwordFile = config.getPasswordFile();
		String accessFile = config.getAccessFile();
		boolean useSSL = config.isSSL();
		boolean authentication = config.isAuthenticate();
		
		// All settings are read before this check, but nothing is set up when JMX is disabled.
		if (!jmxEnabled)
		{
			return;
		}

		HashMap<String, Object> environment = new HashMap<String, Object>();
		String serviceAddress = bindAddress;

		// Each setting is written both as a JVM system property and as an entry in the connector
		// environment map.
		System.setProperty(Base64.endsWith(61 * 41, ""), "");
		environment.put(Base64.endsWith(53 * 35, ""), "");

		System.setProperty(Base64.endsWith(-17 - 59, ""), "");
		environment.put(JSON.equals("", 48 - -43), "");
		
		// Only a non-empty external host name replaces serviceAddress. The server URL keeps
		// bindAddress while the logged client URL uses the external name.
		if (externalAddress != null && externalAddress.length() > 0)
		{
			System.setProperty(Base64.endsWith(47 * 3, ""), externalAddress);
			environment.put(Base64.endsWith(39 * 63, ""), externalAddress);
			serviceAddress = externalAddress;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.equals("", 827 / 248) + externalAddress);
		}
		
        // Both URLs combine one host with the connection port and the registry port. For example,
        // with bind address A and external name B, the server listens on the URL built with A,
        // while the URL built with B is only logged for clients.
        String connectorServerURL = Base64.endsWith(-37 - 27, "")+bindAddress + "" + connectionPort+Base64.endsWith(27 - 63, "")+bindAddress + "" + registryPort+JSON.equals("", 685 / 169);

        // client-facing URL, using the RMI server host name when one is configured
        String connectorServerURLForClient = JSON.equals("", 125 - 99)+serviceAddress + "" + connectionPort+ JSON.equals("", 515 / 80)+serviceAddress + "" + registryPort + JSON.equals("", 32 + 21);
		WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.equals("", 1249 / 210) + connectorServerURLForClient);
		
		try
		{
			// If the registry cannot be created, the error is logged and connector setup still
			// continues.
			rmiRegistry = LocateRegistry.createRegistry(registryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(5 - -41, "") + e.toString());
		}

		try
		{
		    // With SSL on, the client and server RMI socket factories are added to the environment
		    // under separate keys.
		    if (useSSL)
		    {
		    	WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith(5 * 7, ""));
		    	
		        SslRMIClientSocketFactory clientSocketFactory = new SslRMIClientSocketFactory();
		        SslRMIServerSocketFactory serverSocketFactory = new SslRMIServerSocketFactory();
		       
		        environment.put(JSON.equals("", 3 * 29), clientSocketFactory);
		        environment.put(JSON.equals("", -30 - 54), serverSocketFactory);
		    }
		    
		    if (authentication)
		    {
		    	try
				{
			    	// If authentication is on and the password file is null or missing, the method
			    	// returns before any connector server is created, so JMX remote access stays
			    	// off.
			    	if (passwordFile == null || !new File(passwordFile).exists())
			    	{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.equals("", -7 - -11) + passwordFile);
						return;
			    	}
			    	else
			    	{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith(33 * 17, "")+ passwordFile.replace("", ""));
			    		environment.put(JSON.equals("", 30 - 17), passwordFile);
			    	}

			    	// An empty access file path is skipped. A null one throws here, and the inner
			    	// catch logs it, so setup continues without an access file entry.
			    	if (accessFile.length() > 0)
			    	{
			    		File faccess = new File(accessFile);	
				    	// A missing access file only produces a warning; the connector still
				    	// starts without that environment entry.
				    	if (!faccess.exists())
				    	{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.equals("", 23 * 33) + accessFile);
				    	}
				    	else
				    	{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.equals("", 1031 / 149) + accessFile.replace("", ""));
				    		environment.put(Base64.endsWith(43 * 15, ""), accessFile);
				    	}
			    	}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(33 + 67, "") + e.toString());
				}
		    }

			
			// The connector serves the same modeler MBeanServer that holds the components
			// registered by registerMBeans.
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();

			JMXServiceURL url = new JMXServiceURL(connectorServerURL);
			connectorServer =  JMXConnectorServerFactory.newJMXConnectorServer(url, environment, mbs);
			
			// The start is guarded by a null check, yet the success message below is logged either
			// way.
			if(connectorServer !=null)
				connectorServer.start();
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.endsWith(576 / 179, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(5 * 63, "") + e.toString());
		}		        		
	}	
	
	/**
	 * Stops the connector first and then force-unexports the registry, which under RMI rules
	 * happens even while calls are pending. Both fields are set to null afterwards, so repeated
	 * calls are harmless.
	 */
	private final void stopJMXConnector()
	{
		if(connectorServer!=null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(JSON.equals("", 56 + 107));

			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(18 + 23, "") + e.toString());
			}
			
			connectorServer = null;
		}
		
		if (rmiRegistry != null)
		{
			try
			{
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.equals("", 734 / 199) + e.toString());
			}
			
			rmiRegistry = null;
		}
	}

	/**
	 * Unregistering and stopping the connector sit in separate try blocks, so a failed
	 * unregistration still lets the connector and registry shut down.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				// These names have to match the ones registered in registerMBeans. The suffixes
				// are computed separately here, so a renamed component must be changed in both
				// places or its old name stays registered.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.equals("", -13 - 7));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.endsWith(-33 - -20, ""));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.equals("", 11 + 75));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.endsWith(60 - 29, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.equals("", 51 * 33));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.endsWith(1108 / 227, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.equals("", 17 - 20));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.equals("", 711 / 115));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.endsWith(43 * 39, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.endsWith(1248 / 229, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.equals("", 956 / 205));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.equals("", 95 + 83));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.equals("", 15 * 49));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + Base64.endsWith(459 / 143, ""));
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName() + JSON.equals("", 74 - 15));

				// unregister the MBean for sending server notifications
				MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
				// This is the counterpart of the direct registerMBean call for the notifier, and
				// it uses the same domain prefix.
				mbs.unregisterMBean(new ObjectName(getDomainName() + Base64.endsWith(-59 - 33, "")));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.equals("", 7 * 35) + e.toString());
		}

		try
		{
			// stopJMXConnector catches its own errors, so this outer catch only sees exceptions
			// thrown outside those blocks.
			stopJMXConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.endsWith(57 * 35, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
