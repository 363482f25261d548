package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	boolean allowCaching = false;
	boolean forceLivePlaylist = false;
	boolean forceNonLivePlaylist = false;
	public boolean useGzip = false;
	public int gzipThreshold = 4 * 1000;

	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext httpAppContext)
	{
		if(props == null || props.isEmpty())
			return;

		allowCaching = props.getPropertyBoolean("dvrCupertinoAllowCaching", allowCaching);
		forceLivePlaylist = props.getPropertyBoolean("dvrCupertinoForceLivePlaylist", forceLivePlaylist);
		forceNonLivePlaylist = props.getPropertyBoolean("dvrCupertinoForceNonLivePlaylist", forceNonLivePlaylist);
		useGzip = props.getPropertyBoolean("dvrCupertinoUseGzip", useGzip);
		gzipThreshold = props.getPropertyInt("dvrCupertinoGzipThreshold", gzipThreshold);
	}
}
