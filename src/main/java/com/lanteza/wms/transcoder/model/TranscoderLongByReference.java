package com.lanteza.wms.transcoder.model;

/**
 * A long that the native transcoder session sets
 */
public class TranscoderLongByReference
{
	public long value = 0L;
}
