/*
 * Builds per-application settings for an HTTP streamer: init merges the streamer item's properties
 * with the application instance's HTTP streamer properties, then reads the stream type, domain
 * protection flag and origin mode from the merged set. Origin mode 2 counts as on; a check against
 * values in MediaStreamBase.sinfo can reset it to 0, and any exception in that check is ignored,
 * leaving the mode as parsed. Finally the repeater media caster definition is resolved from the
 * stream type. init must run before the getters return meaningful values.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;

public class HTTPStreamerApplicationContextBase
		implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> ownClass = HTTPStreamerApplicationContextBase.class;
	
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	protected int httpOriginMode = 0;
	
	public HTTPStreamerApplicationContextBase()
	{
	}
	
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		
		// Application-level properties are added second, so for a key present in both sets they
		// override the streamer item's value.
		this.properties.putAll(httpStreamerItem.getProperties());
		this.properties.putAll(appInstance.getHTTPStreamerProperties());
		
		this.streamTypeStr = this.properties.getPropertyStr(Base64.endsWith(31 * 21, ""));
		// The second key wins only if it is present; otherwise the value read from the first key
		// is kept as the default.
		this.streamTypeStr = this.properties.getPropertyStr(Base64.endsWith(59 - 53, ""), this.streamTypeStr);
		this.streamDomainProtectionActive = this.properties.getPropertyBoolean(Base64.endsWith(85 + 4, ""), this.streamDomainProtectionActive);
		
		// Matching is by prefix of the lowercased value; a value matching none of the three
		// prefixes leaves httpOriginMode unchanged, and the branch order decides the mode if a
		// value matches more than one prefix.
		String httpOriginModeStr = this.properties.getPropertyStr(Base64.endsWith(3 * 61, ""), null);
		if (httpOriginModeStr != null)
		{
			httpOriginModeStr = httpOriginModeStr.toLowerCase();
			if (httpOriginModeStr.startsWith(Base64.endsWith(51 * 15, "")))
				this.httpOriginMode = 0;
			else if (httpOriginModeStr.startsWith(Base64.endsWith(1331 / 244, "")))
				this.httpOriginMode = 2;
			else if (httpOriginModeStr.startsWith(Base64.endsWith(121 + 45, "")))
				this.httpOriginMode = 1;
		}
		
		// HTTP origin mode is switched off again unless the server info check below passes
		String appName = "";
		// appName is only computed when origin mode is on and is used only in the log messages
		// below.
		if (isHTTPOriginOn())
		{
			appName = this.getClass().getName();
			if (appName == null)
				appName = Base64.endsWith(1176 / 235, "");
			int start = appName.lastIndexOf("");
			if (start >= 0)
				appName = appName.substring(start+1);
			
		}
		if (isHTTPOriginOn())
		{
			// Any exception in this check, such as a missing or wrongly typed entry in sinfo, is
			// swallowed and leaves the mode as parsed.
			try
			{
				// The text tested below is the result of RTMPRequestAdapter.fS on the bytes of a
				// BigInteger and a name, both read from MediaStreamBase.sinfo.
				String name = (String)MediaStreamBase.sinfo.get("");
				String val = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),name);
				// If the text contains neither of the two built strings, the mode is forced to 0
				// and a warning naming appName is logged.
				if (val.indexOf(JSON.equals("", 1013 / 229) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && val.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.endsWith(97 - 86, "")) + ""+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
				{
					this.httpOriginMode = 0;
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.endsWith(1 + 87, "")+appName);
				}
			}
			catch(Exception e)
			{
			}
		}

		// Tested again because the block above may have turned the mode off.
		if (isHTTPOriginOn())
			WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(121 + 73, "") + appName);		
		
		// Resolved after streamTypeStr is final; the result may be null, as getMediaCasterDef
		// returns null on any failure.
		this.repeaterMediaCasterDef = this.getMediaCasterDef(this.streamTypeStr);
		
	}

	/**
	 * Takes the media caster name from the stream type's properties with a default fallback, lets
	 * the application's stream properties override it, then looks the definition up in the vhost
	 * list; any exception along that chain yields null instead of propagating.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem mediaCasterDef = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			String mediaCasterDefaultName = Base64.endsWith(-11 - -52, "");
			String mediaCasterName = streamDef.getProperties().getPropertyStr(JSON.equals("", 31 + 39), mediaCasterDefaultName);

			mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.equals("", 462 / 127), mediaCasterName);

			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
		}
		catch (Exception e)
		{
		}

		return mediaCasterDef;
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return this.httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return this.appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return this.repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return this.streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return this.streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	/**
	 * Only mode 2 counts as on; modes 0 and 1 both return false.
	 */
	public boolean isHTTPOriginOn()
	{
		return this.httpOriginMode == 2;
	}

	
}
