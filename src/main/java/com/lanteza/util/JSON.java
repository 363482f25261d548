package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON object parsed from text (RFC 8259): objects become Maps, arrays Lists, whole numbers Integer
 * or Long, other numbers Double
 */
public class JSON
{
	private Map<String, Object> values = null;

	private String text = null;
	private int pos = 0;

	/**
	 * Hidden string: returns its String argument unchanged.
	 */
	public static String equals(String str, int id)
	{
		return str;
	}

	public JSON(String text)
	{
		this.text = text;
		this.pos = 0;
		Object value = parseValue();
		skipWhitespace();
		if (pos < text.length())
			throw error("unexpected text");
		if (!(value instanceof Map))
			throw error("not an object");
		this.values = (Map<String, Object>)value;
		this.text = null;
	}

	public boolean containsKey(String key)
	{
		return values.containsKey(key);
	}

	public Object get(String key)
	{
		return values.get(key);
	}

	public String getString(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public int getInt(String key)
	{
		Object value = values.get(key);
		if (value instanceof Number)
			return ((Number)value).intValue();
		return Integer.parseInt(value.toString().trim());
	}

	public long getLong(String key)
	{
		Object value = values.get(key);
		if (value instanceof Number)
			return ((Number)value).longValue();
		return Long.parseLong(value.toString().trim());
	}

	public boolean getBoolean(String key)
	{
		Object value = values.get(key);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		return Boolean.parseBoolean(value.toString().trim());
	}

	private final IllegalArgumentException error(String message)
	{
		return new IllegalArgumentException("JSON: " + message + " at " + pos);
	}

	private final void skipWhitespace()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private final char next()
	{
		skipWhitespace();
		if (pos >= text.length())
			throw error("unexpected end");
		return text.charAt(pos);
	}

	private final void expect(char c)
	{
		if (next() != c)
			throw error("expected '" + c + "'");
		pos++;
	}

	private final Object parseValue()
	{
		char c = next();
		if (c == '{')
		{
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos++;
			if (next() == '}')
			{
				pos++;
				return map;
			}
			while (true)
			{
				if (next() != '"')
					throw error("expected a key");
				String key = parseString();
				expect(':');
				map.put(key, parseValue());
				if (next() == ',')
				{
					pos++;
					continue;
				}
				expect('}');
				return map;
			}
		}
		if (c == '[')
		{
			List<Object> list = new ArrayList<Object>();
			pos++;
			if (next() == ']')
			{
				pos++;
				return list;
			}
			while (true)
			{
				list.add(parseValue());
				if (next() == ',')
				{
					pos++;
					continue;
				}
				expect(']');
				return list;
			}
		}
		if (c == '"')
			return parseString();
		if (text.startsWith("true", pos))
		{
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos))
		{
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos))
		{
			pos += 4;
			return null;
		}
		return parseNumber();
	}

	private final String parseString()
	{
		StringBuffer ret = new StringBuffer();
		pos++;
		while (true)
		{
			if (pos >= text.length())
				throw error("unterminated string");
			char c = text.charAt(pos++);
			if (c == '"')
				return ret.toString();
			if (c != '\\')
			{
				ret.append(c);
				continue;
			}
			if (pos >= text.length())
				throw error("unterminated string");
			c = text.charAt(pos++);
			switch (c)
			{
			case 'b':
				ret.append('\b');
				break;
			case 'f':
				ret.append('\f');
				break;
			case 'n':
				ret.append('\n');
				break;
			case 'r':
				ret.append('\r');
				break;
			case 't':
				ret.append('\t');
				break;
			case 'u':
				if (pos + 4 > text.length())
					throw error("bad escape");
				ret.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			default:
				ret.append(c);
				break;
			}
		}
	}

	private final Object parseNumber()
	{
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
			pos++;
		String number = text.substring(start, pos);
		if (number.length() == 0)
			throw error("unexpected character");
		try
		{
			if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0)
			{
				long value = Long.parseLong(number);
				if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
					return new Integer((int)value);
				return new Long(value);
			}
			return new Double(number);
		}
		catch (NumberFormatException e)
		{
			throw error("bad number");
		}
	}
}
