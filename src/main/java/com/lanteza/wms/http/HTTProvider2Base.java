/*
 * Base class for HTTP providers that decides which request paths a provider handles, derives the
 * path it serves, and runs optional authentication. On init it splits the requestFilters string
 * into QuickFilter objects; canHandle and getPath then test paths against that list in order.
 * onBind looks up an authentication handler for the configured method, and doHTTPAuthentication
 * later delegates to it. Since filters are built only in init, setRequestFilters must run before
 * init to take effect, and setAuthenticationMethod must run before onBind.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

abstract public class HTTProvider2Base implements IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Filled only by buildFilters during init; a later setRequestFilters call does not rebuild
	 * this list.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = Base64.endsWith(45 * 31, "");

	public void init()
	{
		buildFilters();
	}
	
	/**
	 * The match mode is fixed in the constructor from the pattern's shape, and operand is the
	 * pattern minus one character at the front (ends-with mode) or at the back (starts-with mode).
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String pattern = null;
		private String operand = null;
		private int mode = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals(""))
			{
				mode = FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				mode = FILTER_ENDSWITH;
				operand =  this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				mode = FILTER_STARTSWITH;
				operand =  this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				// An unrecognised pattern keeps FILTER_UNKNOWN, so matches always returns false
				// for it and stripMatch returns the input unchanged.
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.endsWith(814 / 237, "")+pattern);
			}
		}
		
		final boolean matches(String s)
		{
			boolean matchFound = false;
			
			// FILTER_REGEX and FILTER_UNKNOWN have no case here, so filters in those modes never
			// match.
			switch (mode)
			{
				case FILTER_STARTSWITH:
					matchFound = s.startsWith(operand);
					break;
				case FILTER_ENDSWITH:
					matchFound = s.endsWith(operand);
					break;	
				case FILTER_MATCHALL:
					matchFound = true;
					break;
			}

			return matchFound;
		}
		
		final String stripMatch(String s)
		{
			String result = s;
			
			switch (mode)
			{
				case FILTER_STARTSWITH:
					// Call only after matches returned true for s, or the substring can throw or
					// cut the wrong characters; for example, operand "abc" with s "abcdef" gives
					// "def".
					result = s.substring(operand.length());
					break;
				case FILTER_ENDSWITH:
					// For example, operand ".ext" with s "x.ext" gives "x".
					result = s.substring(0, s.length() - operand.length());
					break;	
				case FILTER_MATCHALL:
					result = s;
					break;				
			}

			return result;
		}
	}
	
	private final void buildFilters()
	{
		// A null filter string yields no filters. Each segment is trimmed and blank ones are
		// skipped, so doubled delimiters add nothing.
		if (requestFilters != null)
		{
			String[] filterList = requestFilters.split(Base64.endsWith(35 * 59, ""));
			for (int i = 0; i < filterList.length; i++)
			{
				String pattern = filterList[i].trim();
				if (pattern.length() > 0)
					filters.add(new QuickFilter(pattern));
			}
		}
	}
	
	@Override
	public boolean canHandle(String path)
	{
		// Cuts the path at the marker's first occurrence, if there is one, so only the part before
		// it is matched.
		int pos = path.indexOf("");
        if (pos >= 0)
            path = path.substring(0, pos);

        // Returns on the first matching filter; an empty filter list means the provider handles no
        // path.
        for (QuickFilter pattern : filters)
		{
			if (pattern.matches(path))
				return true;
		}
		return false;
	}

	@Override
	public String getPath(IHTTPRequest req, boolean useFilter)
	{
		// A missing header becomes an empty string, so the filters never receive null.
		String uri = req.getHeader(Base64.endsWith(33 * 63, ""));
		if (uri == null)
			uri = "";
		
		if (useFilter)
		{
			// Only the first matching filter strips the path, and filters are tried in the order
			// they appear in requestFilters.
			for (QuickFilter pattern : filters)
			{
				if (pattern.matches(uri))
				{
					uri = pattern.stripMatch(uri);
					break;
				}
			}
		}
		
		return uri;
	}
	
	@Override
	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}
	
	@Override
	public String getRequestFilters()
	{
		return requestFilters;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing properties, so keys absent from the argument keep their old
		// values.
		this.properties.putAll(properties);
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
    {
    	// The handler is kept only if it implements IAuthenticateHTTPProvider; otherwise the field
    	// keeps its previous value, which is null until a matching handler is found.
    	IAuthenticate authHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
    	if (authHandler instanceof IAuthenticateHTTPProvider)
    	{
    		authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authHandler;
    	}
    }
    
	@Override
    public void onUnbind(IVHost vhost, HostPort hostPort)
    {
    }
	
	@Override
	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	@Override
	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	@Override
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Without a handler, every request passes authentication.
		if (authenticateHTTPProviderHandler != null)
		{
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		}
		return true;
	}
}
