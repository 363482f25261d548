/*
 * Turns a DVR playlist request into a time window in DVR time. It starts from the default window
 * of one store or a list of stores, then narrows it with start and duration values from the
 * request's query map. The names of those query parameters, and whether each step is logged, come
 * from the DVR properties. Query values that fail to parse or fall outside the default window are
 * ignored, so each bound falls back to its default on its own.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {
	private static final Class<DvrStartDurationPlaylistRequestDelegate> loggerClass = DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	/**
	 * Reread from the properties on every applyDurationQuery call, with the previous value as the
	 * default. The field is shared by all calls on this delegate.
	 */
	private boolean logRequests = false;

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryMap) 
	{
		// Gets the default window for a single store, then narrows it with the query.
		DvrPlaylistRequest request = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore);
		
		return applyDurationQuery(httpStreamerContext, queryMap, request);
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerContext, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> queryMap) 
	{
		// The same as the single-store overload, but the default window is computed over the whole
		// list.
		DvrPlaylistRequest request = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStoreList);
		
		return applyDurationQuery(httpStreamerContext, queryMap, request);
	}
	
	private final DvrPlaylistRequest applyDurationQuery(IHTTPStreamerApplicationContext httpStreamerContext, Map<String, String> queryMap, DvrPlaylistRequest request) 
	{
		// A fresh request is filled so the default request is never changed. If the default is
		// null, this object is returned as constructed.
		DvrPlaylistRequest greyList = new DvrPlaylistRequest();
		
		if (request != null) {
			greyList.setPlaylistEnd(request.getPlaylistEnd());
			greyList.setPlaylistStart(request.getPlaylistStart());
		}
		
    	WMSProperties props = getDvrProperties(httpStreamerContext);

    	// The query keys are configurable, so the map is looked up by the names read from the
    	// properties.
    	String startQueryParam = props.getPropertyStr(Base64.endsWith(101 + 123, ""), "");
    	String durationQueryParam = props.getPropertyStr(JSON.equals("", 51 * 61), "");
    	
    	// set whether to log requests or not
    	logRequests = props.getPropertyBoolean(JSON.equals("", 46 - -39), logRequests);
		
		// An absent parameter gives null, and the matching step below is skipped.
		String startParam = queryMap.get(startQueryParam);
		String durationParam = queryMap.get(durationQueryParam);
    	
    	if (logRequests)
    	{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(776 / 144, ""), Base64.endsWith(-63 - 19, ""), startQueryParam, startParam, durationQueryParam, durationParam));
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(51 * 31, ""), Base64.endsWith(11 * 9, ""), request));
    	}
		
		// if base request is null, we cannot apply a duration query string
		if (request == null)
		{
			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(23 * 59, ""), JSON.equals("", -23 - -55)));
			
			return greyList;
		}
	
		// check for start query param
		if (startParam != null)
		{
			try
			{
				long startQuery = Long.parseLong(startParam);
				
				// The start is accepted only inside the default window. Example: with a default of
				// 1000 to 5000, start=3000 is kept, while start=500 is ignored. Start=6000 is also
				// ignored, but only if the request has a specified end; without one there is no
				// upper limit.
				if (startQuery < request.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(1428 / 214, ""), JSON.equals("", 53 * 61), startQuery, request.getPlaylistStart()));
				}
				else if (request.hasSpecifiedEnd() && startQuery > request.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.equals("", 1592 / 240), JSON.equals("", -61 - 48), startQuery, request.getPlaylistEnd()));
				}
				else
				{
					greyList.setPlaylistStart(startQuery);
				}
			}
			catch (Exception e) {
				// if we are unable to parse long from query string, do not assign a new start time and use the default start time instead.
			}
		}
		
		// check for duration query param
		if (durationParam != null)
		{
			try
			{
				long duration = Long.parseLong(durationParam);

				// check the duration from the current start of the request playlist
				long durationEnd = greyList.getPlaylistStart() + duration;
				
				// The end is measured from greyList's start, which is either the accepted query
				// start or the default start. Example: start 3000 with duration 1500 gives an end
				// of 4500, which is kept if it lies inside the window. A negative duration can
				// land before the default start and is then ignored.
				if (durationEnd < request.getPlaylistStart())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith(1113 / 194, ""), Base64.endsWith(1066 / 164, ""), durationEnd, request.getPlaylistStart()));
				}
				else if (request.hasSpecifiedEnd() && durationEnd > request.getPlaylistEnd())
				{
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.equals("", 506 / 82), Base64.endsWith(25 * 61, ""), durationEnd, request.getPlaylistEnd()));
				}
				else
				{
					greyList.setPlaylistEnd(durationEnd);
				}
			}
			catch (Exception e) {
				// if we are unable to parse long from query string, do not assign a new duration time and use the default duration time instead.
			}
		}

		if (logRequests)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith(-18 - -5, ""), JSON.equals("", 27 * 45), greyList));
		
		// Start and end are overridden independently, so either one may still hold its default.
		return greyList;
	}
}
