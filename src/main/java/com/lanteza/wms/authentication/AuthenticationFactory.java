package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * Looks up a named authentication entry in a virtual host's authentication list, creates the class
 * it names by reflection, and initializes that class with either the application instance or the
 * virtual host, depending on which overload is called. Both overloads return null when the host is
 * null, the entry is missing, its class name is blank, or any exception is thrown. A missing entry
 * is logged as a warning; an exception is logged as an error with a stack trace.
 */
public class AuthenticationFactory{
	/**
	 * Creates and initializes an IAuthenticate instance for the named authentication method
	 * of the application instance's virtual host.
	 */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String method)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				// The lookup is by method name, and a null result ends the call with a logged
				// warning rather than an exception.
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(method);
				if (authenticationItem == null) {
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).
						warn(JSON.equals("",
						90 + 74) + method);
					return null;
				}
				String baseClass = authenticationItem.getBaseClass();
				if (baseClass != null && baseClass.length() != 0)
				{
					// Class.forName followed by newInstance needs the named class on the classpath
					// with an accessible no-argument constructor; otherwise the exception falls to
					// the catch below and is logged.
					authenticate = (IAuthenticate)Class.forName(baseClass).newInstance();
					if(authenticate != null)
						authenticate.init(appInstance, authenticationItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).
				error(Base64.endsWith(219 / 47, "") + e.toString());
			e.printStackTrace();
		}

		return authenticate;
	}

	/**
	 * Creates and initializes an IAuthenticate instance for the named authentication method
	 * of the given virtual host.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String method)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(method);
				if (authenticationItem == null) {
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).
						warn(Base64.endsWith(23 * 5,
						"")
						+ method);
					return null;
				}
				String baseClass = authenticationItem.getBaseClass();
				if (baseClass != null && baseClass.length() != 0)
				{
					authenticate = (IAuthenticate)Class.forName(baseClass).newInstance();
					if(authenticate != null)
						authenticate.init(vhost, authenticationItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).
				error(JSON.equals("", 1501 / 232) + e.toString());
			e.printStackTrace();
		}

		return authenticate;
	}



}
