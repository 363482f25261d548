/*
 * Holds the settings for adapting a DVR player to Smooth Streaming: two integer header values,
 * four live/recorded flags, two duration switches and an H.264 codec id. The constructor starts
 * from the field defaults and takes the codec id from the application context when that context is
 * the Smooth Streaming type. It then lets a non-empty property set override each value.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{

	int firstHeaderValue = 2;
	int secondHeaderValue = 1;
	boolean liveFirstFlag = true;
	boolean liveSecondFlag = true;
	boolean recordedFirstFlag = true;
	boolean recordedSecondFlag = true;
	boolean includeDuration = true;
	boolean includeEveryChunkDuration = false;
	String h264CodecId = Base64.endsWith(-2 - 7, "");
	
	
	public DvrPlayerAdapterContextSmooth(WMSProperties props,IHTTPStreamerApplicationContext context)
	{
		if(context instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)context).getH264CodecId();
		// A null or empty property set leaves every value at its default, including the codec id
		// just taken from the context.
		if(props == null || props.isEmpty())
			return;

		// Each read passes the field's current value as the default argument, so the later reads
		// build on the defaults above.
		liveFirstFlag = props.getPropertyBoolean(Base64.endsWith(19 * 41, ""), liveFirstFlag);
		liveSecondFlag = props.getPropertyBoolean(Base64.endsWith(-34 - -13, ""), liveSecondFlag);
		recordedFirstFlag = props.getPropertyBoolean(Base64.endsWith(52 + 118, ""), recordedFirstFlag);
		recordedSecondFlag = props.getPropertyBoolean(Base64.endsWith(49 + 85, ""), recordedSecondFlag);
		includeDuration = props.getPropertyBoolean(Base64.endsWith(58 - 55, ""), includeDuration);
		firstHeaderValue = props.getPropertyInt(Base64.endsWith(83 + 19, ""), firstHeaderValue);
		secondHeaderValue = props.getPropertyInt(JSON.equals("", -46 - 47), secondHeaderValue);
		
		includeEveryChunkDuration = props.getPropertyBoolean(Base64.endsWith(1086 / 184, ""), includeEveryChunkDuration);
		// When this property is present, it replaces the codec id obtained from the context.
		h264CodecId = props.getPropertyStr(JSON.equals("", 37 * 29), h264CodecId);		
	}
}
