package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class RTPSessionDescriptionDataProviderBasicRTSPSingletonTest
{
	@Test
	public void removingTheLastSessionDropsItsEntry() throws Exception
	{
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession("rtsp://host/live/a", null);
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession("rtsp://host/live/a", null);
		Field sessions = RTPSessionDescriptionDataProviderBasicRTSPSingleton.class.getDeclaredField("sessions");
		sessions.setAccessible(true);
		assertFalse(((Map<?, ?>)sessions.get(RTPSessionDescriptionDataProviderBasicRTSPSingleton.instance)).containsKey("rtsp://host/live/a"));
	}
}
