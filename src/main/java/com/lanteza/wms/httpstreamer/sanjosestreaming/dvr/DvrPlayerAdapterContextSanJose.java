/*
 * Holds DVR player settings for one application as fields with built-in defaults. The constructor
 * lets a property set replace them, passing each field's current value as the fallback for its
 * key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	String streamType = JSON.equals("", 466 / 89);
	String liveMediaPrefix = JSON.equals("", 37 + 24);
	String dvrMediaPrefix = JSON.equals("", 15 - -23);
	String manifestVersion = JSON.equals("", 235 / 55);
	String deliveryType = Base64.endsWith(62 - 9, "");
	int timeScale = 1000;
	int fragmentDurationTolerance = 50;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext httpAppCntxt)
	{
	    // A null or empty property set returns early, so every field keeps the default it was
	    // given when declared.
	    if(props == null || props.isEmpty()) {
	        return;
	    }
		
		manifestVersion = props.getPropertyStr(JSON.equals("", 47 * 29), manifestVersion);
		streamType = props.getPropertyStr(Base64.endsWith(17 + 26, ""), streamType);
		liveMediaPrefix = props.getPropertyStr(Base64.endsWith(-47 - 6, ""), liveMediaPrefix);
		dvrMediaPrefix = props.getPropertyStr(JSON.equals("", 61 * 15), dvrMediaPrefix);
		deliveryType = props.getPropertyStr(JSON.equals("", 902 / 149), deliveryType);
		// Integer settings go through getPropertyInt, so a null or empty property set leaves the
		// tolerance at 50 and the time scale at 1000.
		fragmentDurationTolerance = props.getPropertyInt(Base64.endsWith(69 + 118, ""), fragmentDurationTolerance);
		timeScale = props.getPropertyInt(Base64.endsWith(-36 + 122, ""), timeScale);
	} 
}
