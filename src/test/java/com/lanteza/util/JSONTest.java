package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * JSON stream name aliases as the media casters read them (new JSON(alias), then values by key)
 */
public class JSONTest
{
	@Test
	public void readsAnAlias()
	{
		JSON json = new JSON(" {\"host\" : \"origin\", \"port\":1935, \"secure\":false, \"name\":\"a\\\"b\\u00e9\\n\","
				+ " \"ratio\":-0.5, \"start\":12345678901, \"count\":\"42\", \"items\":[1, {\"a\":null}, []], \"empty\":{}} ");
		assertEquals("origin", json.getString("host"));
		assertEquals(1935, json.getInt("port"));
		assertFalse(json.getBoolean("secure"));
		assertEquals("a\"b\u00e9\n", json.getString("name"));
		assertEquals(-0.5, ((Double)json.get("ratio")).doubleValue(), 0);
		assertEquals(12345678901L, json.getLong("start"));
		assertEquals(42, json.getInt("count"));
		List<?> items = (List<?>)json.get("items");
		assertEquals(Integer.valueOf(1), items.get(0));
		Map<?, ?> inner = (Map<?, ?>)items.get(1);
		assertTrue(inner.containsKey("a"));
		assertNull(inner.get("a"));
		assertTrue(((List<?>)items.get(2)).isEmpty());
		assertTrue(((Map<?, ?>)json.get("empty")).isEmpty());
		assertFalse(json.containsKey("missing"));
	}

	@Test
	public void refusesWhatIsNotOneObject()
	{
		String[] bad = {"[1]", "{\"a\":1} x", "{\"a\":\"open", "{\"a\" 1}", "{\"a\":1,}", "{a:1}", ""};
		for (String text : bad)
		{
			try
			{
				new JSON(text);
				fail("accepted " + text);
			}
			catch (IllegalArgumentException e)
			{
			}
		}
	}
}
