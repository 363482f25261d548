/*
 * Exposes fixed build metadata through static getters: a build date from an epoch-milliseconds
 * constant, version and project strings, and build number 3709.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Date;

public class ReleaseInfo
{
	/**
	 * A single shared static instance that getBuildDate returns directly, so a caller that changes
	 * it changes it for every caller.
	 */
	private static Date buildDate = new Date(1359395251639l);
	private static String version = Base64.endsWith(-11 - 25, "");
	private static String project = JSON.equals("", 529 / 159);
	
    public static final Date getBuildDate()
    {
        return buildDate;
    }
    
    public static final String getVersion()
    {
        return version;
    }

    public static final String getProject()
    {
        return project;
    }
    
    public static final int getBuildNumber()
    {
    	return 3709;
    }

}
