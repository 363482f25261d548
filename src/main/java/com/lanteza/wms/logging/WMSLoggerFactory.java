/*
 * Builds and caches WMSLogger objects keyed by a logging-context name, and configures log4j from
 * property sets. initializeLogging loads properties from a URL, moves entries whose keys contain
 * certain markers into a dynamic set stored on the vhost or the server, and configures log4j with
 * the rest. The initContextLogging overloads later take that dynamic set, keep keys that match a
 * context marker, expand them with server, vhost, application and instance values, and reconfigure
 * log4j unless the server reports that context as already loaded. Static lookups derive a context
 * name and fetch the cached logger through the shared factory, while the MDC helpers manage
 * per-thread log values.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory {
	public static final String		LOGGERNAME_SERVER = "";
	/**
	 * Shared factory, created lazily by getInstance; the static getLoggerObj overloads read this
	 * field directly, so getInstance must have run before they are called.
	 */
	private static WMSLoggerFactory		instance = null;
	/**
	 * Maps a context name to its WMSLogger; only touched inside synchronized instance methods.
	 */
	private Map							loggerCache = new HashMap();

	public WMSLoggerFactory ()
	{
		super();
	}
	
	/**
	 * The first request for a name creates the logger through WMSLogger.getLogger and caches it,
	 * so every later call with the same name returns that same object.
	 */
	public synchronized WMSLogger getLoggerObj(String inName)
	{
		WMSLogger loggerObj = (WMSLogger)loggerCache.get(inName);
		
		if(loggerObj == null)
		{
			loggerObj = WMSLogger.getLogger(inName);
			loggerCache.put(inName, loggerObj);
		}
		
		return loggerObj;
	}
	
	/**
	 * Wraps inLogger in a new WMSLogger and caches it only when inName has no entry yet; if an
	 * entry exists, that entry is returned and inLogger is not used.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String inName, Logger inLogger) {
		
		WMSLogger loggerObj = (WMSLogger)loggerCache.get(inName);
		
		if(loggerObj == null)
		{
			loggerObj = new WMSLogger(inName, inLogger);
			loggerCache.put(inName, loggerObj);
		}
		
		return loggerObj;
	}
	
	public static WMSLoggerFactory getInstance()
	{
        if (instance == null)
            instance = new WMSLoggerFactory();
        return instance;

	}
	
	/**
	 * Fills the map that property expansion reads: two server-home values always, then vhost,
	 * application and instance values for whichever arguments are non-null.
	 */
	private static void putContextValues(Map contextData, 
			IVHost vhost, IApplication app, IApplicationInstance appInstance) 
	{
		contextData.put(Base64.endsWith(925, ""), Bootstrap.getServerHome(1));
		contextData.put(JSON.equals("", 6), Bootstrap.getServerHome(2));
		
		if (vhost != null)
		{
			// The key here comes from the same call as the second server-home entry, so a vhost
			// name replaces that value.
			contextData.put(JSON.equals("", 6), vhost.getName());
			contextData.put(Base64.endsWith(111, ""), vhost.getHomePath());
		}
		
		if (app != null)
		{
			contextData.put(Base64.endsWith(-31, ""), app.getName());
		}
		
		if (appInstance != null)
		{
			contextData.put(Base64.endsWith(43, ""), appInstance.getName());
		}				
	}

	/**
	 * Seeds one fixed property before context entries are copied in, so the later size check
	 * always passes and log4j is reconfigured even when no source key matches.
	 */
	private static void setDefaultLogProperty(Properties outProp) 
	{
		outProp.setProperty(Base64.endsWith(13 * 53, ""), JSON.equals("", 385));
	}

	/**
	 * A key is copied only if it contains none of the filter strings and does contain contextKey;
	 * both key and value are expanded against contextData. With filter {"a","b"}, key "xab" stops
	 * the inner loop at f=0 and is skipped, while "xyz" runs f up to 2 and goes on to the context
	 * check. An empty filter skips this test.
	 */
	private static void copyExpandedProperties(Properties outProp,
			Properties origProp, Map contextData, String contextKey, String[] filter) 
	{
		for(Iterator i = origProp.keySet().iterator(); i.hasNext();)
		{
			String key = (String)i.next();
			String value = origProp.getProperty(key);
			
			// skip keys that contain any of the filter strings
			if (filter.length > 0)
			{
				int f = 0;
				for(f = 0; f < filter.length;f++)
				{
					if (key.indexOf(filter[f]) >= 0)
						break;
				}
				
				// f equals filter.length only when no filter string was found in the key.
				if (f < filter.length)
					continue;
			}
			
			if (key.indexOf(contextKey) < 0)
				continue;
										
			// Two source keys that expand to the same text collapse into one entry, and whichever
			// is copied last wins.
			outProp.put(SystemUtils.expandEnvironmentVariables(key, contextData), 
					SystemUtils.expandEnvironmentVariables(value, contextData));
		}
	}

	/**
	 * Returns without changes when there is no server or vhost, no non-empty dynamic set (vhost
	 * first, server as fallback), or when the vhost name is already marked as loaded.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null || vhost == null)
			return;

		Properties srcProp = vhost.getDynamicLogProperties();
		
		if (srcProp == null)
			srcProp = server.getDynamicLogProperties();

		if (srcProp == null || srcProp.size() <= 0)
			return;
		
		if (server.isDynamicLogContextLoaded(vhost.getName()))
			return;
		
		Properties globalLogProps = new Properties();
		setDefaultLogProperty(globalLogProps);
		
		Map contextData = new HashMap();
		putContextValues(contextData, vhost, null, null);

		String[] filterProperties = new String[]{Base64.endsWith(31 * 35, ""), Base64.endsWith(4, "")};
		copyExpandedProperties(globalLogProps, srcProp, contextData, Base64.endsWith(99, ""), filterProperties);
		
		if (globalLogProps.size() > 0)
			PropertyConfigurator.configure(globalLogProps);

	}
	
	/**
	 * Same steps at application level; the loaded check uses the vhost name followed directly by
	 * the application name. app must be non-null, and unlike the vhost overload, an empty source
	 * set is not rejected early.
	 */
	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;

		Properties srcProp = vhost.getDynamicLogProperties();
		
		if (srcProp == null)
			srcProp = server.getDynamicLogProperties();

		if (srcProp == null)
			return;
		
		if (server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName()))
			return;
		
		Properties globalLogProps = new Properties();
		setDefaultLogProperty(globalLogProps);

		Map contextData = new HashMap();
		putContextValues(contextData, vhost, app, null);

		String[] filterProperties = new String[]{JSON.equals("", 4)};
		copyExpandedProperties(globalLogProps, srcProp, contextData, JSON.equals("", -43), filterProperties);
		
		if (globalLogProps.size() > 0)
			PropertyConfigurator.configure(globalLogProps);
	}
	
	/**
	 * Instance-level variant; the empty filter means only the context marker selects which keys
	 * are copied.
	 */
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		IApplication app = appInstance.getApplication();
		if (app == null)
			return;
		
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;

		Properties srcProp = vhost.getDynamicLogProperties();
		
		if (srcProp == null)
			srcProp = server.getDynamicLogProperties();

		if (srcProp == null)
			return;
		
		if (server.isDynamicLogContextLoaded(vhost.getName() + "" + app.getName() + "" + appInstance.getName()))
			return;
		
		Properties globalLogProps = new Properties();
		setDefaultLogProperty(globalLogProps);

		Map contextData = new HashMap();
		putContextValues(contextData, vhost, app, appInstance);

		String[] filterProperties = new String[]{};
		copyExpandedProperties(globalLogProps, srcProp, contextData, JSON.equals("", 22), filterProperties);
		
		if (globalLogProps.size() > 0)
			PropertyConfigurator.configure(globalLogProps);		
	}
	

	public static WMSLogger initializeLogging(String url)
	{
		// Without a vhost, any dynamic properties are stored on the server.
		return initializeLogging(url, null);
	}

	public static WMSLogger initializeLogging(String url, IVHost vhost)
	{
		try
		{
			try
			{
				System.out.println(Base64.endsWith(62, "") + url);

				String defaultLogKey = JSON.equals("", 24);
				String defaultLogValue = Base64.endsWith(6, "");
				
				Properties globalLogProps = new Properties();
				// The default entry is set first, so if the URL cannot be read log4j is still
				// configured with it; a loaded file can override it.
				globalLogProps.setProperty(defaultLogKey, defaultLogValue);
				
				try
				{
					URL registryLogConfigURL = new URL(url);
			        URLConnection urlConnection = registryLogConfigURL.openConnection();
			        InputStream propertyInputStream = new BufferedInputStream(urlConnection.getInputStream());
			        globalLogProps.load(propertyInputStream);
			        propertyInputStream.close();
				}
				catch(Exception e)
				{
					System.out.println(Base64.endsWith(89, "") + url);
				}
				
				Set logKeySet = new HashSet();
				// Iterates over a copy of the key set because keys are removed from globalLogProps
				// inside the loop.
				logKeySet.addAll(globalLogProps.keySet());
				
				Properties dynamicLogProps = new Properties();
				for(Iterator i = logKeySet.iterator(); i.hasNext(); )
				{
					boolean found = false;
					String key = (String)i.next();
					
					// A key containing any of the three markers is moved out of the global set
					// into the dynamic set.
					if (key.indexOf(JSON.equals("", 108)) >= 0)
						found = true;
					else
					if (key.indexOf(JSON.equals("", 1617)) >= 0)
						found = true;
					else
					if (key.indexOf(JSON.equals("", 114)) >= 0)
						found = true;
					
					if (found)
					{
						dynamicLogProps.put(key, globalLogProps.get(key));
					}
					
					if (found)
						globalLogProps.remove(key);
				}
				
				if (dynamicLogProps.size() > 0)
				{
					if (vhost != null)
						vhost.setDynamicLogProperties(dynamicLogProps);
					else
						Server.getInstance().setDynamicLogProperties(dynamicLogProps);				
				}
				
				// Only the non-dynamic properties configure log4j here; the dynamic ones are
				// applied later by initContextLogging.
				PropertyConfigurator.configure(globalLogProps);
			}
			catch(Exception e)
			{
				System.out.println(JSON.equals("", 3) + url + Base64.endsWith(23, "") + e.toString());
			}
		}
		catch(Throwable t)
		{
			// Errors from loading and configuring are caught and printed above; anything else
			// still passes through getLogger before it is rethrown.
			getLogger(com.lanteza.wms.server.Server.class);
			throw t;
		}
		return getLogger(com.lanteza.wms.server.Server.class);
	}

	/**
	 * log4j's factory hook; it makes a new, uncached WMSLogger on every call, unlike getLoggerObj.
	 */
	public Logger makeNewLoggerInstance(String inName) {
		return new WMSLogger(inName);
	}

	public static void resetMDC()
	{
		// getContext can return null when no MDC value has been set on this thread.
		if(MDC.getContext()!=null){
			MDC.getContext().clear();
		}
	}
	
	public static void removeGlobalLogValues() {
		resetMDC();
	}

	public static void removeGlobalLogValue(String inKey)
	{
		MDC.remove(inKey);
	}
	
	public static boolean isGlobalLogValueSet(String inKey)
	{
		return MDC.get(inKey) != null;
	}
	
	public static void putGlobalLogValue(String inKey, Object inValue)
	{
		// A null value removes the key, so isGlobalLogValueSet then returns false.
		if(inValue != null)
			MDC.put(inKey, inValue);
		else
			MDC.remove(inKey);
	}
	
	public static Object getGlobalLogValue(String inKey)
	{
		return MDC.get(inKey);
	}
	
    static public WMSLogger getLoggerObj(IVHost inVhost)
	{
    	// A fixed default name is used when no vhost is given.
    	String loggingContext = JSON.equals("", 4);
    	
    	if (inVhost != null)
    		loggingContext = inVhost.getName();
    	
		return instance.getLoggerObj(loggingContext);
	}

    static public WMSLogger getLoggerObj(IApplication inApp)
	{
    	String loggingContext = Base64.endsWith(5, "");
    	if (inApp != null)
    	{
    		IVHost vhost = inApp.getVHost();
    		if (vhost != null)
    			loggingContext = vhost.getName() + "" + inApp.getName();
    	}
    	
		return instance.getLoggerObj(loggingContext);
	}
	
    static public WMSLogger getLoggerObj(IApplicationInstance inAppInstance)
	{
    	// Falls back to the default name unless the instance, its application and the vhost are
    	// all present.
    	String loggingContext = JSON.equals("", -3);
    	
    	if (inAppInstance != null)
    	{
    		IApplication app = inAppInstance.getApplication();
    		if (app != null)
    		{
	    		IVHost vhost = app.getVHost();
	    		if (vhost != null)
	    			loggingContext = vhost.getName() + "" + app.getName() + "" + inAppInstance.getName();
    		}
    	}
    	
		return instance.getLoggerObj(loggingContext);
	}

	static public WMSLogger getLogger(Class inClass) {
		
		WMSLoggerFactory logFactory = WMSLoggerFactory.getInstance();
	    // Default context name, replaced by the worker thread's own log context when running on a
	    // VHostWorkerThread; a failure there is printed and the default kept.
	    String loggingContext = JSON.equals("", 1037);
	    
	    try
	    {
		    //check if this is a dynamic context worker thread
		    if (Thread.currentThread() instanceof VHostWorkerThread)
		      loggingContext = ((VHostWorkerThread) Thread.currentThread()).getLogContext();
	    }
	    catch (Exception e) {
	    	System.out.println(JSON.equals("", 305) + e.toString());
	    }
		return logFactory.getLoggerObj(loggingContext);
	}
	


}
