/*
 * Turns running totals held in WMSLoggerFactory's global log values into increments for each call.
 * onLog removes five global values, then handles one of two categories. For that category it reads
 * the current byte counts and duration, finds the previous reading under a key built from a
 * prefix, the client id and, for streams, the stream source, and stores the differences back as
 * global values. The first reading for a key gives zero increments, and a closing event drops the
 * key so a later reading starts a new baseline. Any exception in onLog is caught and ignored.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";
	
	/**
	 * Holds the last reading for each client key; an entry is removed only on the closing client
	 * event.
	 */
	Map<String, ClientLogInfo> clientInfos = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamInfos = new HashMap<String, StreamLogInfo>();
	
	public LogNotifyCalculateIncremental()
	{
	}
	
	@SuppressWarnings({ "deprecation" })
	public void onLog(Level level, String source, IMediaStream stream, String category, String event, int contentId, String arg)
	{
		try
		{
			// These are removed before the category check, so for an event matching neither branch
			// they stay absent.
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(252/43, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(28- -59, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.equals("", 7*45));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(45*51, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith(1290/200, ""));
			
			if (category.equals(Base64.endsWith(57+59, "")))
			{
				String prefix = (String)WMSLoggerFactory.getGlobalLogValue(JSON.equals("", 829/242));
				// Assumes an Integer id, Long byte counts and a Double duration; a missing value
				// or another type throws, the catch ends the call, and no increments are stored.
				String clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith(35*25, ""))).toString();
				String clientKey = prefix + "" + clientId;
	
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith(6+87, ""));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith(38+89, ""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.equals("", -39-46));
				
				ClientLogInfo clientLogInfo = clientInfos.get(clientKey);
				
				long cs_bytes_inc = 0l;
				long sc_bytes_inc = 0l;
				double x_duration_inc = 0;
				
				// The first reading becomes the baseline and publishes increments of zero.
				if (clientLogInfo == null)
				{
					clientLogInfo = new ClientLogInfo(cs_bytes, sc_bytes, x_duration);
					clientInfos.put(clientKey, clientLogInfo);
				}
				else
				{
					// Example: a stored 1000 and a current 1500 give 500, and 1500 becomes the new
					// baseline.
					cs_bytes_inc = clientLogInfo.setCSBytes(cs_bytes);
					sc_bytes_inc = clientLogInfo.setSCBytes(sc_bytes);
					x_duration_inc = clientLogInfo.setDuration(x_duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 47*37), new Long(cs_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(1226/192, ""), new Long(sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith(59*41, ""), new Double(x_duration_inc));
				
				// Increments are still published for the closing event before the entry is
				// dropped.
				if (event.equals(Base64.endsWith(433/92, "")))
				{
					clientInfos.remove(clientKey);
				}
			}
			else if (category.equals(JSON.equals("", 27- -25)))
			{
				String prefix = (String)WMSLoggerFactory.getGlobalLogValue(JSON.equals("", 1163/220));
				// Unlike the client branch, a missing prefix, client id or stream falls back to a
				// default key part instead of throwing.
				if (prefix == null)
					prefix = JSON.equals("", 9-36);
				String clientId = JSON.equals("", -41-63);
				if (WMSLoggerFactory.getGlobalLogValue(Base64.endsWith(115+34, "")) != null)
					clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith(1366/221, ""))).toString();
				String streamName = Base64.endsWith(55*49, "");
				if (stream != null)
					streamName = stream.getSrc() + "";
				String streamKey = prefix + "" + clientId + "" +streamName;

				long cs_bytes_stream = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.equals("", 341/105));
				long sc_bytes_stream = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.endsWith(63-55, ""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.equals("", 3- -45));
				
				StreamLogInfo streamLogInfo = streamInfos.get(streamKey);
				
				long cs_bytes_stream_inc = 0l;
				long sc_bytes_stream_inc = 0l;
				double x_duration_inc = 0;
				
				if (streamLogInfo == null)
				{
					streamLogInfo = new StreamLogInfo(cs_bytes_stream, sc_bytes_stream, x_duration);
					streamInfos.put(streamKey, streamLogInfo);
				}
				else
				{
					cs_bytes_stream_inc = streamLogInfo.setStreamCSBytes(cs_bytes_stream);
					sc_bytes_stream_inc = streamLogInfo.setStreamSCBytes(sc_bytes_stream);
					x_duration_inc = streamLogInfo.setDuration(x_duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 57*63), new Long(cs_bytes_stream_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 118/35), new Long(sc_bytes_stream_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 1055/190), new Double(x_duration_inc));
	
				if (event.equals(JSON.equals("", 23*53)))
				{
					streamInfos.remove(streamKey);
				}
			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	class ClientLogInfo
	{
		long cs_bytes = 0l;
		long sc_bytes = 0l;
		double x_duration = 0;
		public ClientLogInfo(long cs_bytes, long sc_bytes, double x_duration)
		{
			this.cs_bytes = cs_bytes;
			this.sc_bytes = sc_bytes;
			this.x_duration = x_duration;
		}
		/**
		 * Returns the current reading minus the stored one and keeps the current reading. A drop,
		 * such as 800 after 1000, gives 0 and makes 800 the new baseline.
		 */
		public long setCSBytes(long cs_bytes)
		{
			long cs_bytes_inc = 0l;
			cs_bytes_inc = cs_bytes - this.cs_bytes;
			this.cs_bytes = cs_bytes;
			if (cs_bytes_inc < 0)
				cs_bytes_inc = 0l;
			return cs_bytes_inc;
		}
		public long setSCBytes(long sc_bytes)
		{
			long sc_bytes_inc = 0l;
			sc_bytes_inc = sc_bytes - this.sc_bytes;
			this.sc_bytes = sc_bytes;
			if (sc_bytes_inc < 0)
				sc_bytes_inc = 0l;
			return sc_bytes_inc;
		}
		public double setDuration(double x_duration)
		{
			double x_duration_inc = 0l;
			x_duration_inc = x_duration - this.x_duration;
			this.x_duration = x_duration;
			if (x_duration_inc < 0)
				x_duration_inc = 0l;
			// Rounds to three decimals: 2.5 after 1.2344 gives 1.2656, then 1265.6 rounds to 1266,
			// which gives 1.266.
			x_duration_inc = Math.round(x_duration_inc * 1000.0) / 1000.0;
			return x_duration_inc;
		}
	}

	/**
	 * Same arithmetic as ClientLogInfo, kept separately per stream key.
	 */
	class StreamLogInfo
	{
		long cs_bytes = 0l;
		long sc_bytes = 0l;
		double x_duration = 0;
		public StreamLogInfo(long cs_bytes, long sc_bytes, double x_duration)
		{
			this.cs_bytes = cs_bytes;
			this.sc_bytes = sc_bytes;
			this.x_duration = x_duration;
		}
		public long setStreamCSBytes(long cs_bytes)
		{
			long cs_bytes_inc = 0l;
			cs_bytes_inc = cs_bytes - this.cs_bytes;
			this.cs_bytes = cs_bytes;
			if (cs_bytes_inc < 0)
				cs_bytes_inc = 0;
			return cs_bytes_inc;
		}
		public long setStreamSCBytes(long sc_bytes)
		{
			long sc_bytes_inc = 0l;
			sc_bytes_inc = sc_bytes - this.sc_bytes;
			this.sc_bytes = sc_bytes;
			if (sc_bytes_inc < 0)
				sc_bytes_inc = 0;
			return sc_bytes_inc;
		}
		public double setDuration(double x_duration)
		{
			double x_duration_inc = 0l;
			x_duration_inc = x_duration - this.x_duration;
			this.x_duration = x_duration;
			if (x_duration_inc < 0)
				x_duration_inc = 0l;
			// Rounded to three decimals like ClientLogInfo.setDuration, after a negative
			// difference has been clamped to zero.
			x_duration_inc = Math.round(x_duration_inc * 1000.0) / 1000.0;
			return x_duration_inc;
		}
	}
}
