/*
 * Turns crontab-style text into CrontabEvent objects. parseFile opens an existing file and passes
 * it to readEvents, which calls parseString per line until end of file or the first empty line.
 * parseString builds six CrontabField objects, stores them at CrontabEvent's slot indexes, and
 * joins any extra parts into the target. Neither method sets handlers or starts events.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CrontabParser
{

	
	private static final Class<CrontabParser> logClass = CrontabParser.class;
	
	public static ArrayList<CrontabEvent> parseFile(String filePath)
	{
		return parseFile(filePath, false);
	}
	
	/**
	 * Returns null when the file does not exist or when any exception escapes. That includes a
	 * number format error from a malformed field in any line, which discards the whole file's
	 * result.
	 */
	public static ArrayList<CrontabEvent> parseFile(String filePath, boolean debug)
	{
		FileReader fileReader = null;
		ArrayList<CrontabEvent> events = null;
		
		//open the file:
		File file = new File(filePath);
		
		if (file.exists())
		{
			try
			{
				fileReader = new FileReader(file);
				events = readEvents(fileReader, debug);
				fileReader.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(29 + 83, "") + ex.toString());
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(39 * 5, "") + filePath);
		}
		
		return events;
	}
	
	public static CrontabEvent parseString(String value)
	{
		return parseString(value, false);
	}
	
	public static CrontabEvent parseString(String value, boolean debug)
	{
		CrontabEvent event = null;
		
		String inputStr = "";
		
		if (value.startsWith("") || value.length() <= 0)
			return event;
		
		event = new CrontabEvent();
		event.setDebug(debug);
		event.setEventStr(value);
		
		String[] parts = value.trim().split(Base64.endsWith(42 - -20, ""));
		
		
		CrontabField field = new CrontabField(debug);
		// A missing column is initialised with empty text, so that field matches every value.
		if (CrontabField.MINUTE_FIELD < parts.length)
			field.init(CrontabField.MINUTE_FIELD, parts[CrontabField.MINUTE_FIELD]);
		else
			field.init(CrontabField.MINUTE_FIELD, "");
		event.setField(CrontabField.MINUTE_FIELD, field);

		
		field = new CrontabField(debug);
		if (CrontabField.HOUR_FIELD < parts.length)
			field.init(CrontabField.HOUR_FIELD, parts[CrontabField.HOUR_FIELD]);
		else
			field.init(CrontabField.HOUR_FIELD, "");
		event.setField(CrontabField.HOUR_FIELD, field);

		
		field = new CrontabField(debug);
		if (CrontabField.DAY_FIELD < parts.length)
			field.init(CrontabField.DAY_FIELD, parts[CrontabField.DAY_FIELD]);
		else
			field.init(CrontabField.DAY_FIELD, "");
		event.setField(CrontabField.DAY_FIELD, field);

		
		
		field = new CrontabField(debug);
		if (CrontabField.MONTH_FIELD < parts.length)
			field.init(CrontabField.MONTH_FIELD, parts[CrontabField.MONTH_FIELD]);
		else
			field.init(CrontabField.MONTH_FIELD, "");
		event.setField(CrontabField.MONTH_FIELD, field);

		// the event stores weekday and year in its own slot order
		field = new CrontabField(debug);
		if (CrontabField.WEEKDAY_FIELD < parts.length)
			field.init(CrontabField.WEEKDAY_FIELD, parts[CrontabField.WEEKDAY_FIELD]);
		else
			field.init(CrontabField.WEEKDAY_FIELD, "");
		event.setField(CrontabEvent.WEEKDAY, field);

		field = new CrontabField(debug);
		if (CrontabField.YEAR_FIELD < parts.length)
			field.init(CrontabField.YEAR_FIELD, parts[CrontabField.YEAR_FIELD]);
		else
			field.init(CrontabField.YEAR_FIELD, "");
		event.setField(CrontabEvent.YEAR, field);
		

		
		// Parts after the sixth are concatenated in order, with nothing inserted between them, to
		// form the target. With six or fewer parts the target stays null.
		if (parts.length > CrontabField.MAX_FIELDS)
		{
			int index = CrontabField.MAX_FIELDS;
			for(int i = index; i < parts.length; i++)
				inputStr += parts[i];
			
			event.setTarget(inputStr);
			
		}
		
		// Produces output only when debug is on.
		event.dump();
		
		return event;
	}
	
	
	/**
	 * Reading stops at the first empty line, so anything after it is ignored; lines for which
	 * parseString returns null are skipped.
	 */
	private static ArrayList<CrontabEvent> readEvents(FileReader fileReader, boolean debug)
	{
		BufferedReader readBuffer = null;
		ArrayList<CrontabEvent> events = null;
		
		
		CrontabEvent event;
		String line;
		
		events = new ArrayList<CrontabEvent>();
		
		try
		{
			readBuffer = new BufferedReader(fileReader);
			
			line = "";
			event = null;
			
			while((line = readBuffer.readLine()) != null)
			{
				if (line.length() <= 0)
					break;
				
				event = CrontabParser.parseString(line, debug);
				
				if (event != null)
					events.add(event);
			}
		}
		catch(IOException ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(896 / 141, "") + ex.toString());
		}
		
		// Runs even after a read error, so the buffer is closed and the events read so far are
		// still returned.
		try
		{
			if (readBuffer != null)
			{
				readBuffer.close();
				readBuffer = null;
			}
		}
		catch(IOException ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(849 / 179, "") + ex.toString());
		}
		
		events.trimToSize();
		return events;
	}
}
