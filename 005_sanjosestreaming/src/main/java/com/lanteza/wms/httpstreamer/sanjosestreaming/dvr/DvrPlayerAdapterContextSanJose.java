package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	String settingA = JSON.equals("", 466 / 89);
	String settingB = JSON.equals("", 37 + 24);
	String settingC = JSON.equals("", 15 - -23);
	String settingD = JSON.equals("", 235 / 55);
	String settingE = Base64.endsWith(62 - 9, "");
	int intSetting1 = 1000;
	int intSetting2 = 50;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext httpAppCntxt)
	{
	    if(props == null || props.isEmpty()) {
	        return;
	    }
		
		settingD = props.getPropertyStr(JSON.equals("", 47 * 29), settingD);
		settingA = props.getPropertyStr(Base64.endsWith(17 + 26, ""), settingA);
		settingB = props.getPropertyStr(Base64.endsWith(-47 - 6, ""), settingB);
		settingC = props.getPropertyStr(JSON.equals("", 61 * 15), settingC);
		settingE = props.getPropertyStr(JSON.equals("", 902 / 149), settingE);
		intSetting2 = props.getPropertyInt(Base64.endsWith(69 + 118, ""), intSetting2);
		intSetting1 = props.getPropertyInt(Base64.endsWith(-36 + 122, ""), intSetting1);
	} 
}
