/*
 * Parses one column of a crontab-style expression into a sorted list of allowed integers, then
 * answers membership tests. init must run first. It loads locale short names, marks empty input as
 * matching everything, and swaps month or weekday names for numbers. It then expands each element
 * into values: a whole-range step, a ranged step, or a single number. Months are stored shifted
 * down by one and weekdays up by one. set, incrememnt, get, reset and clear share cursor and
 * fixedValue to walk these values in order, with -1 meaning no position.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField
{
	private static final Class<CrontabField> logClass = CrontabField.class;
	
	private static final String[] fieldNames = new String[] { Base64.endsWith(573 / 143, ""), Base64.endsWith(15 * 39, ""),
			Base64.endsWith(44 - 51, ""), Base64.endsWith(21 + 106, ""),
			Base64.endsWith(18 - 33, ""), Base64.endsWith(81 - 69, "") };
	
	/**
	 * Column positions used by init and the parser; weekday and year differ from CrontabEvent's
	 * slot numbers.
	 */
	public static final int MINUTE_FIELD = 0;
	public static final int HOUR_FIELD = 1;
	public static final int DAY_FIELD = 2;
	public static final int MONTH_FIELD = 3;
	public static final int WEEKDAY_FIELD = 4;
	public static final int YEAR_FIELD = 5;
	public static final int MAX_FIELDS = 6;
	
	
	private static final int[] maxValues = new int[] {};
	private static final int[] defaultValues = new int[] {};
	private String[] shortMonths = null;
	private String[] shortWeekdays = null;
	
	private String expression;
	private boolean allValues = false;
	private int fieldIndex; //0-5
	/**
	 * Index into values for restricted fields, mirrors fixedValue for allValues fields, and -1
	 * means exhausted or cleared.
	 */
	private int cursor = 0;
	private int fixedValue = -1;
	/**
	 * Stays null for fields that match everything, so every use sits in a non-allValues branch.
	 */
	private ArrayList<Integer> values = null;

	private boolean debug = false;
	
	
	public CrontabField(boolean debug)
	{
		this.debug = debug;
	}
	
	public void init(int fieldIndex, String value)
	{
		loadNames();
		this.fieldIndex = fieldIndex;
		
		// Null or empty input matches every value and leaves values null.
		if (value == null || value.length() <= 0)
		{
			allValues = true;
			expression = "";
			return;
		}
		
		expression = value;
		log(JSON.equals("", 72 + 28) + value);

		if (expression.equals(""))
		{
			allValues = true;
			return;
		}
		
		values = new ArrayList<Integer>();
		
		// names are replaced in the working copy only, the expression keeps the original text
		if (fieldIndex == MONTH_FIELD)
			value = replaceMonthNames(expression);
		else if (fieldIndex == WEEKDAY_FIELD)
			value = replaceWeekdayNames(expression);
		
		String stepStr = "";
		
		String[] parts = value.split("");

		int step = 0;
		String itemStr = null;
		int[] itemVals = null;
		int index;
		for(int i = 0; i < parts.length; i++)
		{
			step = 0;
			itemStr = parts[i];
			
			// Text after a slash is the step and text before it is the item, so "10-20/5" gives
			// item "10-20" and step 5. Non-numeric text makes Integer.valueOf throw out of init.
			if ((index = parts[i].indexOf('/')) > -1)
			{
				stepStr = parts[i].substring(index + 1);
				step = Integer.valueOf(stepStr);
				itemStr = parts[i].substring(0, index);
			}
			
			
			if (itemStr.contentEquals("") && step != 0)
			{
				// Fills the field's whole range at the step, for example minute step 15 gives 0,
				// 15, 30, 45.
				itemVals = rangeValues(fieldIndex, step);
				for(int j = 0; j < itemVals.length; j++)
					values.add(itemVals[j]);
			}
			else if (isRange(itemStr))
			{
				itemVals = parseRange(itemStr, step);
				if (itemVals != null)
				{
					for(int j = 0; j < itemVals.length; j++)
						values.add(itemVals[j]);
				}
			}
			else
			{
				// A single number gets the same shift as ranges: month "3" is stored as 2, and
				// weekday "0" as 1.
				int item = Integer.valueOf(itemStr);
				
				if (this.fieldIndex == MONTH_FIELD)
					item--;
				else if (this.fieldIndex == WEEKDAY_FIELD)
					item++;
				
				values.add(item);
			}
		}
		
		// Ascending order lets set take the first value at or above its argument; duplicates are
		// kept.
		values.trimToSize();
		Collections.sort(values);
	}
	
	public boolean isAllValues()
	{
		return allValues;
	}
	
	/**
	 * A linear scan over values; allValues fields accept anything.
	 */
	public boolean isMatch(int value)
	{
		boolean result = false;
		
		if (!allValues)
		{
			Object temp;
			int val;
			Iterator iterator = values.listIterator();
			while(iterator.hasNext())
			{
				temp = iterator.next();
				val = (Integer)temp;
				if (val == value)
				{
					result = true;
					break;
				}
			}
		}
		else
		{
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Returns the smallest stored value at or above the argument and points cursor at it, or -1 if
	 * there is none. With values 0,15,30,45, set(20) gives 30 with cursor 2, and set(50) gives -1.
	 * Once cursor is -1, set returns -1 without scanning until reset or get restores it. allValues
	 * fields return the argument itself.
	 */
	public int set(int value)
	{
		log(JSON.equals("", 21 - 25) + fieldNames[fieldIndex]);
		int result = -1;
		
		if (this.cursor == -1)
		{
			result = -1;
		}
		else if (!allValues)
		{
			this.cursor = -1;
			for(int i = 0; i < values.size(); i++)
			{
				int val = values.get(i);
				if (val >= value)
				{
					result = val;
					this.cursor = i;
					break;
				}
			}
		}
		else
		{
			result = value;
			this.fixedValue = value;
			this.cursor = 0;
		}
		
		log(Base64.endsWith(-59 - 2, "") + value + JSON.equals("", 15 - -7) + result);
		return result;
	}
	
	
	
	/**
	 * Returns the new cursor, not a value; call get for the value. For restricted fields, moving
	 * past the last value sets -1.
	 */
	public int incrememnt()
	{
		log(Base64.endsWith(22 + 44, "") + fieldNames[fieldIndex]);
		
		if (allValues)
		{
			fixedValue++;
			
			if (fixedValue > maxValues[fieldIndex])
				this.cursor = -1;
			else
				this.cursor = fixedValue;
		}
		else
		{
			this.cursor++;
			if (cursor >= values.size())
				this.cursor = -1;
		}
		
		log(JSON.equals("", 29 * 29) + this.cursor);
		
		return this.cursor;
	}
	
	
	/**
	 * Same as defaultValue: the first allowed value, with cursor rewound to 0.
	 */
	public int reset()
	{
		log(JSON.equals("", 15 * 21) + fieldNames[fieldIndex]);
		return defaultValue();
		
	}
	
	/**
	 * After this, set returns -1 until reset or get rewinds the cursor.
	 */
	public void clear()
	{
		log(Base64.endsWith(393 / 87, "") + fieldNames[fieldIndex]);
		this.cursor = -1;
	}
	
	/**
	 * A cleared or exhausted cursor makes get return the default value, and as a side effect it
	 * also rewinds cursor to 0.
	 */
	public int get()
	{
		int result = -1;
		
		if (this.cursor == -1)
		{
			result = defaultValue();
		}
		else if (allValues)
		{
			result = this.fixedValue;
		}
		else
		{
			result = values.get(this.cursor);
		}
		
		return result;
	}
	
	
	public void dump()
	{
		if (this.debug)
		{
			String str = fieldNames[this.fieldIndex] + Base64.endsWith(51 * 49, "");
			
			if (allValues)
			{
				str += "";
			}
			else
			{
				Object temp;
				
				Iterator iterator = values.listIterator();
				while(iterator.hasNext())
				{
					temp = iterator.next();
					str +=  ((Integer)temp).intValue() + "";
				}
			}
			
			WMSLoggerFactory.getLogger(logClass).info(str);
		}
	}
	
	/**
	 * Lower-cases the text and replaces each default-locale short month name with its 1-based
	 * number, which init later shifts down by one.
	 */
	private final String replaceMonthNames(String value)
	{
		String v = value.toLowerCase();
		
		for(int i = 0; i < 12; i++)
			v = v.replace(shortMonths[i], Integer.toString(i + 1));
		
		return v;
	}
	
	/**
	 * Short weekday names sit at Calendar indexes Sunday=1..Saturday=7 and become 0..6 here. init
	 * then adds one, so Sunday ends up as 1, matching isMatch's mapping in CrontabEvent.
	 */
	private final String replaceWeekdayNames(String value)
	{
		String v = value.toLowerCase();
		
		for(int i = 1; i <= 7; i++)
			v = v.replace(shortWeekdays[i], Integer.toString(i - 1));
		
		return v;
	}
	
	/**
	 * The dash must be neither first nor last, so a text like "-5" is not treated as a range.
	 */
	private final boolean isRange(String value)
	{
		int index = value.indexOf('-');
		
		if (index > 0 && index < value.length() - 1)
			return true;
		else
			return false;
	}
	
	private final int[] parseRange(String value, int stepSize)
	{
		int[] result = null;
		
		int index = value.indexOf('-');
		
		if (index > 0 && index < value.length() - 1)
		{
			int startVal = Integer.valueOf(value.substring(0, index));
			int stopVal = Integer.valueOf(value.substring(index + 1));
			
			if (this.fieldIndex == MONTH_FIELD)
			{
				startVal--;
				stopVal--;
			}
			else if (this.fieldIndex == WEEKDAY_FIELD)
			{
				startVal++;
				stopVal++;
			}
			
			if (stepSize == 0)
				stepSize = 1;
			
			// Holds 1 + (stop-start)/step entries, so the stop value is included only when a step
			// lands on it: "10-21/5" gives 10, 15, 20.
			result = new int[1 + (( stopVal - startVal) / stepSize)];
			for(int i = 0; i < result.length; i++)
				result[i] = startVal + (i * stepSize);
		}
		
		return result;
	}
	
	/**
	 * Bounds are fixed per field; the year runs from the current year to ten years on. Example:
	 * hour step 6 gives 0, 6, 12, 18. init calls this only with a non-zero step.
	 */
	private final int[] rangeValues(int fieldIndex, int stepSize)
	{
		int[] values = null;
		boolean success = true;
		int min = 0;
		int max = 0;
		
		switch(fieldIndex)
		{
			case MINUTE_FIELD:
				min = 0;
				max = 59;
				break;
			case HOUR_FIELD:
				min = 0;
				max = 23;
				break;
			case DAY_FIELD:
				min = 1;
				max = 31;
				break;
			case MONTH_FIELD:
				min = 0;
				max = 11;
				break;
			case WEEKDAY_FIELD:
				min = 1;
				max = 7;
				break;
			case YEAR_FIELD:
				min = Calendar.getInstance().get(Calendar.YEAR);
				max = min + 10;
				break;
				
			default:
				success = false;
				break;
		}
		
		if (success)
		{
			values = new int[1 + (( max - min) / stepSize)];
			for(int i = 0; i < values.length; i++)
				values[i] = min + (i * stepSize);
		}
		
		return values;
	}

	
	/**
	 * Restricted fields yield their smallest value. An allValues year yields the current year.
	 * Every path resets cursor to 0.
	 */
	private final int defaultValue()
	{
		int result = -1;
		
		if (allValues)
		{
			if (fieldIndex == YEAR_FIELD)
				result = Calendar.getInstance().get(Calendar.YEAR);
			else
				result = defaultValues[this.fieldIndex];
		}
		else
		{
			result = values.get(0);
		}
		
		this.cursor = 0;
		
		return result;
	}
	
	/**
	 * Uses the default locale and lower-cases names so replacement works against the lower-cased
	 * input.
	 */
	private final void loadNames()
	{
		shortMonths = new DateFormatSymbols().getShortMonths();
		for(int i=0; i < 12; i ++)
			shortMonths[i] = shortMonths[i].toLowerCase();
		
		// weekday names are at indexes 1..7
		shortWeekdays = new DateFormatSymbols().getShortWeekdays();
		for(int i=0; i <= 7; i++)
			shortWeekdays[i] = shortWeekdays[i].toLowerCase();
	}
	 
	/**
	 * Writes only when the field's debug flag is on.
	 */
	private final void log(String value)
	{
		if (this.debug)
			WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 71 - 70) + value);
	}
	
}
