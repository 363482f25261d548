package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.WMSProperties;

public class MediaStreamTest
{
	@Test
	public void sendHandsTheCallbacksADataMessageOfItsEncoding()
	{
		MediaStream stream = new MediaStream()
		{
			public void publish()
			{
			}

			public void trim()
			{
			}
		};
		stream.init(new MediaStreamMap(null), 1, new WMSProperties());
		final List<String> calls = new ArrayList<String>();
		stream.registerCallback("onCue", (s, function, params) -> calls.add(function.getType() + " " + params.get(1).getValue()));

		stream.send("onCue", "a");
		stream.sendAMF3("onCue", "b");

		assertEquals(Arrays.asList("18 a", "15 b"), calls);
	}
}
