/*
 * Holds two settings for a DVR chunk streaming application context: a flag for debugging fragment
 * request errors and a cache-control string. init reads both from the context properties after
 * super.init has run. The setters can change them afterwards.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	private String	cacheControl = JSON.equals("", 118 + 63);

	public HTTPStreamerApplicationContextDvrChunkStreamer()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance applicationInstancesInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(applicationInstancesInstance,httpStreamerItem);
				
		// Each lookup falls back to the current field value, so a missing property keeps the
		// default set at construction.
		dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(JSON.equals("", 37 * 37), dvrChunkDebugFragmentRequestErrors);
		cacheControl = getProperties().getPropertyStr(Base64.endsWith(534 / 152, ""), cacheControl);
	}

	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}
	
	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
}
