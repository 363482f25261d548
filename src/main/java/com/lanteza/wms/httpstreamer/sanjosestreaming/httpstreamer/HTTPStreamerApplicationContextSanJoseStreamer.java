/*
 * Holds per-application settings for this HTTP streamer: whether fragment request errors are
 * debug-logged, and the cache-control values for playlist and media chunk responses. init calls
 * the base init and then overrides each field from the application properties, passing the field's
 * current value as the fallback. The setters allow later changes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean sanjoseDebugFragmentRequestErrors = false;

	/**
	 * Starting values, kept when init finds no matching property.
	 */
	private String cacheControlPlaylist = JSON.equals("", 7 * 59);
	private String cacheControlMediaChunk = JSON.equals("", 116 + 24);

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// Runs before the property reads, which use getProperties from the base class.
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties props = getProperties();
		
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(Base64.endsWith(31 - -32,""),sanjoseDebugFragmentRequestErrors);
		
		cacheControlPlaylist = props.getPropertyStr(Base64.endsWith(33 - 3,""),cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.endsWith(1005/208,""),cacheControlMediaChunk);
	}

	public HTTPStreamerApplicationContextSanJoseStreamer()
	{
		super();
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String httpViewerCacheControlPlaylist)
	{
		this.cacheControlPlaylist = httpViewerCacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String httpViewerCacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = httpViewerCacheControlMediaChunk;
	}
}
