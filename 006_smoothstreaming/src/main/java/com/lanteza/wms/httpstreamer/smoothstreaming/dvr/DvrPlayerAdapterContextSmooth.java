package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{

	int fragmentCount = 2;
	int chunkCount = 1;
	boolean allowSeek = true;
	boolean allowPause = true;
	boolean allowRewind = true;
	boolean allowFastForward = true;
	boolean allowLivePlayback = true;
	boolean forceAudioOnly = false;
	String h264CodecId = Base64.endsWith(-2 - 7, "");
	
	
	public DvrPlayerAdapterContextSmooth(WMSProperties props,IHTTPStreamerApplicationContext context)
	{
		if(context instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)context).getH264CodecId();
		if(props == null || props.isEmpty())
			return;

		allowSeek = props.getPropertyBoolean(Base64.endsWith(19 * 41, ""), allowSeek);
		allowPause = props.getPropertyBoolean(Base64.endsWith(-34 - -13, ""), allowPause);
		allowRewind = props.getPropertyBoolean(Base64.endsWith(52 + 118, ""), allowRewind);
		allowFastForward = props.getPropertyBoolean(Base64.endsWith(49 + 85, ""), allowFastForward);
		allowLivePlayback = props.getPropertyBoolean(Base64.endsWith(58 - 55, ""), allowLivePlayback);
		fragmentCount = props.getPropertyInt(Base64.endsWith(83 + 19, ""), fragmentCount);
		chunkCount = props.getPropertyInt(JSON.equals("", -46 - 47), chunkCount);
		
		forceAudioOnly = props.getPropertyBoolean(Base64.endsWith(1086 / 184, ""), forceAudioOnly);
		h264CodecId = props.getPropertyStr(JSON.equals("", 37 * 29), h264CodecId);		
	}
}
