/*
 * Describes one packetizer choice by content type, codec id and class name, and creates configured
 * instances on request. getInstance loads the class by name and builds an instance with its
 * no-argument constructor. It then applies an optional payload type from the application's RTP
 * properties and calls init.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.vhost.IVHost;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}
	
	/**
	 * Returns null if the class cannot be loaded, constructed or cast. If setSDPTypeId or init
	 * throws, the instance already created is still returned. Errors are logged, not rethrown.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		 try
		 {
    		Class<?> packetizerClass = Class.forName(this.className);
    		if (packetizerClass != null)
    		{
    			Object instance = packetizerClass.newInstance();
    			packetizer = (IRTPPacketizer)instance;
    			
    			String propPrefix = Base64.endsWith(4 - 37, "");
    			JSON.equals("", 52 + 84);
    			
    			String codecIdStr;
    			
    			// Audio and video each use their own property prefix and codec naming. Any other
    			// content type keeps the initial prefix and uses stream codec naming.
    			switch(this.contentType)
    			{
    				case IVHost.CONTENTTYPE_AUDIO:
    					propPrefix = JSON.equals("", 13 * 5);
    					codecIdStr = FLVUtils.audioCodecToString(this.codecId);
    					break;
    				case IVHost.CONTENTTYPE_VIDEO:
    					propPrefix = Base64.endsWith(21 * 7, "");
    					codecIdStr = FLVUtils.videoCodecToString(this.codecId);
    					break;
    				default:		
    					codecIdStr = FLVUtils.streamCodecToString(this.codecId);
    					break;
    			}
    			
    			String propName = propPrefix+codecIdStr+JSON.equals("", 48 - 46);
                // The lookup defaults to -1, and only a positive value overrides the packetizer's
                // payload type, so 0 or a missing property leaves it unchanged.
                int pt = appInstance.getRTPProperties().getPropertyInt(propName, -1);				
                if (pt > 0)
                	packetizer.setSDPTypeId(pt);
                packetizer.init(appInstance, rtpSession);
    		}
		 }
		 catch(Exception e)
		 {
			 WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(JSON.equals("", 8 + 110) + e.toString());
		 }
		 return packetizer;
	}

	public int getCodecId()
	{
		return this.codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	public int getContentType()
	{
		return this.contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

}
