package com.lanteza.wms.livestreamrecord.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTTPLiveStreamRecordTest
{
	@Test
	public void htmlEncodeEscapesMarkup()
	{
		assertEquals("&lt;b&gt;a&amp;b&quot;&lt;/b&gt;", HTTPLiveStreamRecord.HTMLEncode("<b>a&b\"</b>"));
	}
}
