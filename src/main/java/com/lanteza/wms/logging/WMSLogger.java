/*
 * A log4j logger that attaches per-event values to each message: date and time strings, level,
 * status, message, path, category and client id. These go into the factory's global log-value
 * store, and thread and stream logging values are refreshed. Each enabled event is also passed to
 * Server.logNotifier and written either through a wrapped delegate logger or through the inherited
 * log4j behaviour. The values are then removed. Values are put before the write and cleared after
 * it, so they are present while the event is written. All the info, error, fatal, debug and warn
 * overloads end in the two full log methods, which fill in a default path, category "comment" and
 * a status when the caller gives none.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class  WMSLogger extends Logger
{


	/**
	 * Shared factory handed to log4j, so loggers looked up by name are created through it.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance ();
	/**
	 * When set, enablement checks and writes go to this logger instead of the inherited log4j
	 * behaviour. It stays null for loggers built with the name-only constructor.
	 */
	private Logger delegate = null;

	public static WMSLogger getLogger (String name)
	{
		Object wlogger = null;
		// log4j keeps loggers per name in its repository, so repeated calls with the same name
		// find the same instance.
		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(name, factory);
		
		// A logger that is already a WMSLogger is returned as is.
		if(logger instanceof WMSLogger)
		{
			wlogger = logger;
		}
		else
		{
			// Otherwise the factory is asked for a new instance built from the name and the logger
			// that was found, so the caller always gets a WMSLogger.
			wlogger = factory.forceNewLoggerInstance (name,logger );
		}
		return (WMSLogger)wlogger;
	}

    public WMSLogger(String name,Logger logger)
    {
        // The name given to log4j gets a fixed prefix, so this wrapper's own name differs from its
        // delegate's name.
        super(JSON.equals("", 45 * 37) + name);
        delegate = logger;
    }
	
    public WMSLogger(String name)
    {
        super(name);
    }
    
    
    /**
     * FATAL and ERROR map to the internal-error status. Every other level, WARN included, maps to
     * the successful status.
     */
    private final int toStatusCode(Level level)
    {
    	if(level == Level.FATAL || level == Level.ERROR)
    		return WMSLoggerIDs.STAT_general_internal_error;
    	return WMSLoggerIDs.STAT_general_successful;
    }

	private final void putLogValues(Level level, String message, IMediaStream stream, String path, String category, int status, String clientId)
	{
		try
		{
			Date now = new Date();
			// One Date is formatted three ways, so the date, time and date-time values always
			// agree for a single event.
			FastDateFormat dformat =  FastDateFormat.getInstance(JSON.equals("", 42 + 90), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat tformat =  FastDateFormat.getInstance(Base64.endsWith(45 * 51, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat dtformat =  FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 114 - 80), dformat.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(20 + 77, ""), tformat.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(900 / 149, ""), dtformat.format(now));
			WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 9 + 11), level.toString());
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(710 / 103, ""), Integer.valueOf(status));

			// A null argument skips its put, so whatever the store already holds under that key is
			// left in place.
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1130 / 194, ""), message);

			if (path != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 51 - -30), path);

			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 24 + 99), category);

			if (clientId != null)
			{
				// The client id is stored under two separate keys.
				WMSLoggerFactory.putGlobalLogValue(JSON.equals("", -48 - 14), clientId);
				WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 47 * 41), clientId);
			}
			// This key is removed on every event before the thread-specific values are refreshed.
			WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 7 + 10));
			
			Thread t = Thread.currentThread();
			
			// Virtual-host worker threads refresh their logging values from the path and the
			// stream. Any other thread only updates the server's logging duration.
			if(t instanceof VHostWorkerThread)
			{
				VHostWorkerThread wt = (VHostWorkerThread)t;
				wt.updateLoggingValues(path, stream);
			}
			else
			{
				Server.getInstance().updateLoggingDuration();
			}

			// The stream's values are refreshed for every event that has a stream. Its duration is
			// updated only when the path equals one fixed value.
			if(stream != null)
			{
				stream.updateLoggingValues();
				if(path.equals(JSON.equals("", 366 / 106)))
					stream.updateLoggingDuration();
			}
			
			// If this key is still absent after the steps above, the server duration is updated as
			// a fallback, so on a non-worker thread the update can run twice.
			if(WMSLoggerFactory.getGlobalLogValue(Base64.endsWith(59 * 9, "")) == null)
			{
				Server.getInstance().updateLoggingDuration();
			}
			
		}
		catch (Exception e)
		{
			// Any failure is printed to standard output with its stack trace and swallowed, so the
			// event is still written even if value setup fails.
			System.out.println (JSON.equals("", 406 / 87) + e.toString ());
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the stream's logging values when a stream is given, then removes seven fixed global
	 * keys. Only the stream argument is read.
	 */
	private final void clearLogValues(Level level, String message, IMediaStream stream, String path, String category, int status, String clientId)
	{
		try {
			if(stream != null)
			{
				stream.clearLoggingValues();
			}

			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(-43 - -23, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(1095 / 187, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(110 + 10, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(800 / 185, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(109 + 84, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 73 + 35));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(23 + 32, ""));
		} catch (Exception e) {
			// Failures are printed and swallowed, so the caller's log call still returns normally.
			System.out.println (JSON.equals("", 120 + 44) + e.toString ());
			e.printStackTrace();
		}
	}
	
    /**
     * These checks all go through isEnabledFor, so they follow the delegate's level whenever a
     * delegate is set.
     */
    public boolean isWarnEnabled () {  return (isEnabledFor(Level.WARN));}
    public boolean isErrorEnabled () {  return (isEnabledFor(Level.ERROR));}
    public boolean isTraceEnabled () {  return (isEnabledFor(Level.TRACE));}
    public boolean isDebugEnabled () {  return (isEnabledFor(Level.DEBUG));}
    public boolean isInfoEnabled () {  return (isEnabledFor(Level.INFO));}
    
    /**
     * With a delegate, its level and hierarchy decide enablement, not this logger's own level.
     */
    @Override
    public boolean isEnabledFor (Priority priority)
    {
    	if(delegate != null)
    		return delegate.isEnabledFor(priority);
    	return super.isEnabledFor(priority);
    }

    
	/**
	 * A disabled level returns before any values are put or the notifier is called. Otherwise the
	 * order is: put values, notify, write, clear.
	 */
	public  void log (Level level, String message,	IMediaStream stream, String path, String category, int status, String clientId, Throwable e) 
	{
    	if(!isEnabledFor(level))
    		return;
		putLogValues(level, message, stream, path, category, status, clientId);
		
		if(Server.logNotifier != null)
		{
			Server.logNotifier.onLog(level, message, stream, path, category, status, clientId);
		}
		
		
		// The throwable is turned into a single-line string by DebugUtils. When that string is
		// non-null it is written as a second event at the same level, after the message and its
		// throwable.
		String stackTrace = DebugUtils.stackTraceToSingleLineString(e, 5);
		
		if(delegate != null)
		{
			delegate.log(level, message, e);
			if(stackTrace != null)
				delegate.log(level, stackTrace);
		}
		else
		{
			super.log(level, message, e);
			if(stackTrace != null)
				super.log(level, stackTrace);
		}
		// The clear step is not in a finally block, so if the write throws, the values put for
		// this event stay in the store.
		clearLogValues(level, message, stream, path, category, status, clientId);
	}

	/**
	 * Same sequence as the throwable form, with no stack-trace line.
	 */
	public  void log (Level level, String message,	IMediaStream stream, String path, String category, int status, String clientId) 
	{
    	if(!isEnabledFor(level))
    		return;
		putLogValues(level, message, stream, path, category, status, clientId);
		
		if(Server.logNotifier != null)
		{
			Server.logNotifier.onLog(level, message, stream, path, category, status, clientId);
		}
		
		if(delegate != null)
			delegate.log(level, message);
		else
			super.log(level, message);
		clearLogValues(level, message, stream, path, category, status, clientId);
	}
	
	public  void log (Level level, String message, IMediaStream stream, String path, String category) 
	{
		// The status comes from toStatusCode. For example, Level.WARN gives the successful status
		// and Level.ERROR gives the internal-error status. No client id is set.
		log(level, message, stream, path, category, toStatusCode(level), null);
	}

	public  void log (Level level, String message, String path, String category) 
	{
		log(level, message, null, path, category, toStatusCode(level), null);
	}

	public  void log (Level level, String message) 
	{
		// Without a path or category, a fixed default path and the category "comment" are used.
		log(level, message, null, Base64.endsWith(572 / 156, ""), "comment", toStatusCode(level), null);
	}

	public  void log (Level level, String message, IMediaStream stream) 
	{
		// Same defaults as the form above, but the stream's logging values are also refreshed and
		// cleared.
		log(level, message, stream, Base64.endsWith(-7 - -51, ""), "comment", toStatusCode(level), null);
	}

	///
	// Specific Loggers
	///
	

	public void info (Object message) 
	{
		// Object overloads log message.toString(). Info events without an explicit status use the
		// literal 200.
		log(Level.INFO, message.toString(),null, JSON.equals("", 41 * 49), "comment", 200, null);
	}

	public void info (Object message, Throwable t) 
	{
		log(Level.INFO, message.toString(),null,JSON.equals("", -49 - -63),  "comment",200,null, t);
	}


	public void info (String message) 
	{
		log(Level.INFO, message,	null,JSON.equals("fsen|h",  94 + 55),"comment",200, null);
	}

	public void info (String message, Throwable t) 
	{
		log(Level.INFO, message, null,Base64.endsWith(57 * 63, ""),"comment",200, null, t);
	}

	public void info (String message, IMediaStream stream) 
	{
		log(Level.INFO, message, stream,JSON.equals("",  -59 - 44),"comment",200, null);
	}

	public void info (String message, String path, String category) 
	{
		// The path and category overloads use the WMSLoggerIDs constant instead of a numeric
		// literal.
		log(Level.INFO, message, null, path, category,WMSLoggerIDs.STAT_general_successful, null);
	}

	public void info (String message, String path, String category, int status, String clientId) 
	{
		// A caller-supplied status passes through unchanged, even if toStatusCode would choose
		// differently for this level.
		log(Level.INFO, message, null, path, category,status, clientId);
	}

	public void info (String message, IMediaStream stream, String path, String category, int status, String clientId) 
	{
		log(Level.INFO, message, stream, path, category,status, clientId);
	}


	public void error (Object message) 
	{
		// Error events without an explicit status use the literal 500.
		log(Level.ERROR, message.toString(),	null,Base64.endsWith(724 / 108, ""),"comment", 500, null);
	}

	public void error (Object message, Throwable t) 
	{
		log(Level.ERROR, message.toString(), null,Base64.endsWith(55 * 33, ""),"comment",500, null, t);
	}


	public void error (String message) 
	{
		log(Level.ERROR, message,	null, JSON.equals("", 34 - 45),"comment",500, null);
	}


	public void error (String message, Throwable t) 
	{
		log(Level.ERROR, message, null,JSON.equals("", 644 / 188),"comment", 500, null, t);
	}

	public void error (String message, IMediaStream stream) 
	{
		log(Level.ERROR, message, stream,Base64.endsWith(45 * 23, ""),"comment", 500, null);
	}


	public void error (String message, String path, String category) 
	{
		// The internal-error constant is used here, matching what toStatusCode returns for ERROR.
		log(Level.ERROR, message, null, path, category,WMSLoggerIDs.STAT_general_internal_error, null);
	}

	public void error (String message, String path, String category, int status, String clientId) 
	{
		log(Level.ERROR, message, null, path, category,status, clientId);
	}

	public void error (String message, IMediaStream stream, String path, String category, int status, String clientId) 
	{
		log(Level.ERROR, message, stream, path, category,status, clientId);
	}


	public void fatal (Object message) 
	{
		// Fatal events without an explicit status also use 500.
		log(Level.FATAL, message.toString(),null,JSON.equals("",  123 - 31),"comment",500, null);
	}

	public void fatal (Object message, Throwable t) 
	{
		log(Level.FATAL, message.toString(), null,JSON.equals("",  57 * 7),"comment",500, null, t);
	}


	public void fatal (String message) 
	{
		log(Level.FATAL, message, null,Base64.endsWith(-43 - -63, ""), "comment",500, null);
	}

	public void fatal (String message, Throwable t) 
	{
		log(Level.FATAL, message, null,Base64.endsWith(322 / 103, ""),"comment",500, null, t);
	}

	public void fatal (String message, IMediaStream stream) 
	{
		log(Level.FATAL, message, stream,JSON.equals("", 53 * 21),"comment",500, null);
	}


	public void fatal (String message, String path, String category) 
	{
		// The internal-error constant is used here, the same status toStatusCode gives FATAL.
		log(Level.FATAL, message, null, path, category,WMSLoggerIDs.STAT_general_internal_error, null);
	}

	public void fatal (String message, String path, String category, int status, String clientId) 
	{
		log(Level.FATAL, message, null, path, category,status, clientId);
	}

	public void fatal (String message, IMediaStream stream, String path, String category, int status, String clientId) 
	{
		log(Level.FATAL, message, stream, path, category,status, clientId);
	}


	public void debug (Object message) 
	{
		// Debug events without an explicit status use 200.
		log(Level.DEBUG, message.toString(),null,  Base64.endsWith(751 / 137, ""), "comment",200, null);
	}

	
	public void debug (Object message, Throwable t) 
	{
		log(Level.DEBUG, message.toString(), null,JSON.equals("",  84 - 19),"comment",200, null, t);
	}


	public void debug (String message) 
	{
		log(Level.DEBUG, message,	null,JSON.equals("",  102 - 3),"comment",200, null);
	}

	public void debug (String message, Throwable t) 
	{
		log(Level.DEBUG, message, null,JSON.equals("",  56 - -19),"comment",200, null, t);
	}

	public void debug (String message, IMediaStream stream) 
	{
		log(Level.DEBUG, message, stream,Base64.endsWith(55 * 23, ""),"comment",200, null);
	}


	public void debug (String message, String path, String category) 
	{
		// The successful constant is used, matching toStatusCode for DEBUG.
		log(Level.DEBUG, message, null, path, category,WMSLoggerIDs.STAT_general_successful, null);
	}

	public void debug (String message, String path, String category, int status, String clientId) 
	{
		log(Level.DEBUG, message, null, path, category,status, clientId);
	}

	public void debug (String message, IMediaStream stream, String path, String category, int status, String clientId) 
	{
		log(Level.DEBUG, message, stream, path, category,status, clientId);
	}


	public void warn (Object message) 
	{
		// Warn events use 200, which agrees with toStatusCode treating WARN as successful.
		log(Level.WARN, message.toString(),null,JSON.equals("",  51 * 47),"comment",200, null);
	}

	public void warn (Object message, Throwable t) 
	{
		log(Level.WARN, message.toString(), null,Base64.endsWith(-20 - -40, ""),"comment",200, null, t);
	}


	public void warn (String message) 
	{
		log(Level.WARN, message, null,Base64.endsWith(57 * 13, ""),"comment",200, null);
	}

	public void warn (String message, Throwable t) 
	{
		log(Level.WARN, message, null,JSON.equals("",  15 - 11),"comment",200, null, t);
	}

	public void warn (String message, IMediaStream stream) 
	{
		log(Level.WARN, message, stream,JSON.equals("", 1059 / 186),"comment",200, null);
	}


	public void warn (String message, String path, String category) 
	{
		// The successful constant is used even though this is a warning, again matching
		// toStatusCode.
		log(Level.WARN, message, null, path, category,WMSLoggerIDs.STAT_general_successful, null);
	}

	public void warn (String message, String path, String category, int status, String clientId) 
	{
		log(Level.WARN, message, null, path, category,status, clientId);
	}

	public void warn (String message, IMediaStream stream, String path, String category, int status, String clientId) 
	{
		// The full warn form passes the stream, path, category, status and client id straight
		// through to the main log method.
		log(Level.WARN, message, stream, path, category,status, clientId);
	}

	
	
}
