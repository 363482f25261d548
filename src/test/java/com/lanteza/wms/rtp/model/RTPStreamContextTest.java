package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.JSON;

import org.junit.Test;

public class RTPStreamContextTest
{
	@Test
	public void numericManagedDeliverySettingsAreReadFromJSON()
	{
		RTPStreamContext context = new RTPStreamContext();
		context.loadSettings(new JSON("{\"\": 250}"));	// the setting names are hidden strings (empty here)
		assertEquals(250, context.udpManagedDeliveryDelay.get(-1).intValue());
		assertEquals(250, context.udpManagedDeliveryCount.get(-1).intValue());
	}
}
