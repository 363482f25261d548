package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Properties hold the text of the configuration files and the values that modules and AMF calls set.
public class WMSPropertiesTest
{
	@Test
	public void typedLookupsReadTextNumbersAndFallBackToTheDefault()
	{
		WMSProperties properties = new WMSProperties();
		properties.setProperty("text", " 42 ");
		properties.setProperty("number", Double.valueOf(7.9));
		properties.setProperty("flag", "TRUE");
		properties.setProperty("bad", "4x");

		assertEquals(42, properties.getPropertyInt("text", -1));
		assertEquals(42L, properties.getPropertyLong("text", -1));
		assertEquals(42.0, properties.getPropertyDouble("text", -1), 0);
		assertEquals(7, properties.getPropertyInt("number", -1));
		assertEquals(7.9, properties.getPropertyDouble("number", -1), 0);
		assertTrue(properties.getPropertyBoolean("flag", false));
		assertFalse(properties.getPropertyBoolean("bad", true));
		assertEquals(-1, properties.getPropertyInt("bad", -1));
		assertEquals(-1, properties.getPropertyInt("missing", -1));
		assertTrue(properties.getPropertyBoolean("missing", true));
		assertEquals("7.9", properties.getPropertyStr("number"));
		assertEquals("none", properties.getPropertyStr("missing", "none"));
	}
}
