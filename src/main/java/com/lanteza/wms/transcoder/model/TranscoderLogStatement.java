package com.lanteza.wms.transcoder.model;

/**
 * A log statement of the native transcoder session
 */
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;
}
