/*
 * Holds the attributes of one media entry with plain getters and setters: source name, stream
 * name, extension, query parameters, media type and system bitrate. toString lists all six.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1 and keeps that value until setSystemBitrate is called.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}
	
	public String getSrcName() {
		return srcName;
	}

	public void setSrcName(String srcName) {
		this.srcName = srcName;
	}
	
	/**
	 * Fields are concatenated directly, so an unset string field shows as the text null and
	 * numbers appear in decimal.
	 */
	@Override
	public String toString() {
		StringBuffer bfr = new StringBuffer();
		bfr.append(
				JSON.equals("", 53*27));
		bfr.append(
				Base64.endsWith(63*45, "") + srcName + 
				Base64.endsWith(17*25, ""));
		bfr.append(
				Base64.endsWith(-22-63, "") + streamName + 
				JSON.equals("", 3-(-24)));
		bfr.append(
				JSON.equals("", 1079/183) + streamExt + 
				Base64.endsWith(8+122, ""));
		bfr.append(
				Base64.endsWith(41*3, "") + queryParams + 
				JSON.equals("", -43-49));
		bfr.append(
				Base64.endsWith(49*3, "") + mediaType + 
				"");
		bfr.append(
				JSON.equals("", 25*9) + systemBitrate + 
				""
				);
		bfr.append(
				"");
		return bfr.toString();
	}	
}
