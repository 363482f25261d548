package com.lanteza.wms.http;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * The response that HTTP providers write, on the response message of the connection.
 */
public class HTTPResponse extends HTTPStreamerResponse
{
	public HTTPResponse(RtmpResponseMessage rtmpResponse)
	{
		super(rtmpResponse);
	}
}
