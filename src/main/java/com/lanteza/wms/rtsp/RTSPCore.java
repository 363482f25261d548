/*
 * Handles each RTSP request method for an RTPSession: every public method runs the session's
 * matching on-hook, acts on the session's RTPStream, and usually appends one RTSPResponseMessage
 * to the response list. Each call builds its own RTPRequestStatus; a hook that invalidates the
 * session turns it into 403, and in describe, announce and setup any failed status shuts the
 * session down and marks the responses as closing. Streams come from openStream, either bare or
 * decoded from an announced session description, and are then reused through the session by later
 * requests; announce without a session instead parks the stream in the RTP context, where setup
 * looks it up by URL id. Mode 1 drives the describe and play path, mode 2 the announce and record
 * path. Each public method catches its own exceptions and logs them as a warning.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Every method is static and works only on the session, request and response list passed in, so
 * the class itself holds no per-request state.
 */
public class RTSPCore
{
	public static final String	HEADER_SESSION				= "";
	public static final String	HEADER_CONTEXT				= "";
	public static final String	HEADER_PUBLIC				= "";
	public static final String	HEADER_USERAGENT			= "";
	public static final String	HEADER_TRANSPORT			= "";

	/**
	 * Builds the RTPStream for a request and registers it with the session. With no session
	 * description the stream starts empty; otherwise RTPUtils.decodeStreamInfo builds it from that
	 * text, as announce does with the request body. An exception is logged and the stream built so
	 * far is returned, which is null if the failure came before construction, so callers can get a
	 * null or a half-initialised stream. An alias that resolves to null sets 404 and invalidates
	 * the session instead of creating the stream.
	 */
	private static RTPStream openStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses, int mode, String sessionDescripton, boolean anySessionId)
	{
		RTPStream rtpStream=null;
		try
		{
			// anySessionId is passed straight to the URL parser; setup passes true and the other
			// callers pass false.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request,anySessionId);
			String rtpUrlStr = rtpUrl.getUrlId();
			RTPContext rtpContext = request.getVHost().getRTPContext();
			if (sessionDescripton == null)
				rtpStream = new RTPStream(rtpContext, rtpUrlStr);
			else
				rtpStream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(),rtpContext, rtpUrlStr, sessionDescripton);
			// The client's IP from the WMS session becomes the stream's out host.
			String requestIP = request.getWMSSessionInfo().getIpAddress();
			
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);

			rtpStream.setOutHost(requestIP);
			// The stream is added to the session before its names are filled in, so the session
			// holds it even when alias resolution fails below.
			rtpSession.addRTSPStream(rtpStream);

			// A host already decoded from the session description is kept; only a missing one is
			// taken from the URL.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());

			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			String queryStr = rtpUrl.getQueryStr();
			String name = rtpUrl.getStreamName();

			String streamName = name;
			String streamExt = JSON.equals("", 128 / 37);
			IApplicationInstance appInstance = rtpSession.getAppInstance();
			// Aliases are resolved through the concrete ApplicationInstance, so the session's
			// instance must be that class; otherwise the cast throws and the catch below returns
			// the partly set stream.
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,rtpSession);
			// A null name gives status 404 and an invalid session, which describe, announce and
			// setup then turn into a shutdown.
			if (streamName == null)
			{
				RTSPStatics.setStatus(status,404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// The result holds the bare stream name at index 0 and its extension at index 1.
				String[] streamNameParts=ModuleUtils.decodeStreamExtension(streamName,streamExt);
				streamName=streamNameParts[0];
				String streamNameExt=streamNameParts[1];
				
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamNameExt);
				rtpStream.setStreamQueryStr(queryStr);
				
				// createStream runs last, after every name, extension and query field is set, and
				// reports its outcome through status.
				rtpStream.createStream(status);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.equals("", 158 / 40) + e.toString());
			e.printStackTrace();
		}
		return rtpStream;
	}
	
	/**
	 * Passes a one-element list holding only this stream's name to lockRepeaterStreams; describe
	 * and the mode-1 branch of setup call it before rtpStream.describe.
	 */
	private static void lockStream(RTPStream rtpStream)
	{
		List<String> streamNames=new ArrayList<String>();
		streamNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNames);
	}
	
	/**
	 * Produces the session description for a player: it reuses or opens a mode-1 stream, lets the
	 * hook veto or redirect, locks the stream and asks it for SDP, then answers with status,
	 * dates, session id and the SDP as body. If the source is not ready the request is only
	 * flagged as deferred and no response is queued in this pass.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			String sdpStr = null;
			boolean isDefer = false;

			IApplicationInstance appInstance=null;
			
			// Read up front because both the redirect log and the echoed header further down use
			// it; it may be null.
			String describeHeader = request.getHeader(JSON.equals("", 72 + 27));
	
			// A stream left on the session by an earlier request is reused; otherwise a mode-1
			// stream is opened, and openStream also adds it to the session.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if(rtpStream == null)
				rtpStream = openStream(status, rtpSession, request, responses, 1,null,false);

			// The labelled block lets the invalid-session case break straight to the status
			// handling below, skipping the lock and describe steps.
			handleDescribe:
			{
				if (rtpSession != null)
				{
					rtpSession.onDescribe(request, responses);

					if(!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status,403);
						break handleDescribe;
					}
					// A redirect set by the onDescribe hook is answered here with its own code, an
					// optional message and an optional header carrying the redirect URL, after
					// which the method returns, so none of the status, defer or SDP handling below
					// runs.
					if (rtpSession.isRedirectSession())
					{
						RTSPStatics.setStatus(status,rtpSession.getRedirectSessionCode());
						RTSPResponseMessage response = new RTSPResponseMessage();
						response.setResponseCode(status.getResponseCode());
						String responseMessage = rtpSession.getRedirectSessionMessage();
						if (responseMessage != null)
							response.setResponseMessage(responseMessage);
						response.setCSeq(request.getCSeq());
						response.setHeader(Base64.endsWith(125 - 9, ""), "");

						String redirectURL = rtpSession.getRedirectSessionURL();
						if (redirectURL != null)
							response.setHeader(Base64.endsWith(35 * 27, ""), redirectURL);
						if (rtpSession != null)
							response.setSession(rtpSession.getSessionId());
						responses.addMessage(response);
						WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.equals("", 89 + 55) + describeHeader + JSON.equals("", 790 / 185) + responseMessage + "" + rtpSession.getRedirectSessionCode() + JSON.equals("", 106 - 80) + redirectURL);
						return;
					}
				}

				// The stream is locked before its application instance is read and before describe
				// builds the SDP.
				lockStream(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				// No application instance means 403 and an invalid session; the status check below
				// then shuts the session down.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith(69 - 23, "") + rtpStream.getAppName() + JSON.equals("", 17 * 5));
					RTSPStatics.setStatus(status,403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);
		
					// SDP is built once the published source is ready, or regardless of readiness
					// when the request reports its last deferral; in every other case isDefer is
					// set instead.
					if (request.isLastDefer() || rtpStream.isPublishStreamReady())
					{
						sdpStr = rtpStream.describe(rtpSession,status);
						if (sdpStr != null && rtpSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith(40 + 94, "") + sdpStr);
					}
					else
						isDefer = true;
				}
			}
			
			// A failed status from openStream, the hook or describe invalidates and shuts down the
			// session and marks the response list as closing; sdpStr is cleared so the error reply
			// carries no body.
			if (!status.isGood())
			{
		    	rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
		    	
				responses.setIsDidClose(true);
				sdpStr = null;
			}
			
			if(isDefer)
				request.setDefer(true);
			else
			{
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setResponseCode(status.getResponseCode());
				response.setResponseMessage(status.getResponseMessage());
				response.setCSeq(request.getCSeq());
				response.setHeader(Base64.endsWith(348 / 60, ""), "");
				
				// One timestamp, formatted in the system default time zone and locale, fills two
				// headers.
				Date now = new Date();
		        FastDateFormat format=FastDateFormat.getInstance(JSON.equals("", 27 * 39),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
				String nowStr = format.format(now);
		        response.setHeader(Base64.endsWith(72 + 78, ""), nowStr);
		        response.setHeader(JSON.equals("", 15 * 15), nowStr);
		        response.setHeader(Base64.endsWith(101 + 107, ""),"");

		        String trimmedHeader=null;
		        // The request header is echoed back only when it contains the marker; otherwise
		        // trimmedHeader stays null and that response header is left out.
		        if(describeHeader != null && describeHeader.indexOf(Base64.endsWith(35 + 58, ""))>=0)
		        {
		        	trimmedHeader=describeHeader.trim();
		        	
		        	int dpos = trimmedHeader.indexOf("");
		        	if(dpos >= 0)
		        		trimmedHeader = trimmedHeader.substring(0, dpos);
		        	if(!trimmedHeader.endsWith(""))
		        		trimmedHeader+="";
		        }
		        if(trimmedHeader != null)
					response.setHeader(JSON.equals("", 59 + 108), trimmedHeader); 
		        if (rtpSession != null)
		        	response.setSession(rtpSession.getSessionId());
		        if(sdpStr != null)
		        {
		        	try
		        	{
		    	        // The SDP becomes the body via String.getBytes(), which uses the platform
		    	        // default charset; a write failure is only logged and the response is
		    	        // still queued.
		    	        response.getOutputStream().write(sdpStr.getBytes());
		        	}
		        	catch(Exception e)
		        	{
		        		WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.equals("", -43 - 8) + e.toString());
		        	}
		        }
		        responses.addMessage(response);
		        
				// An access entry with code 200 and the session id is logged only for a
				// still-valid session; the session's logging values are refreshed before the entry
				// and cleared after it.
				if(rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.equals("", 100 - 21), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(416 / 119, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes a publisher's session description from the request body, opens a mode-2 stream from it
	 * and runs announce on that stream. A response with the current status is always queued,
	 * including the 403 case where the hook invalidated the session.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			IApplicationInstance appInstance=null;
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onAnnounce(request, responses);

				if(!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status,403);
				}
			}

			if(rtpSession == null || rtpSession.isSessionValid())
			{
				RTPContext rtpContext = request.getVHost().getRTPContext();
				
				// A null body makes openStream create a bare stream instead of decoding one.
				String sessionDescription = request.getBodyAsString();
				if(sessionDescription!=null)
				{
					if (rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.equals("", 101 + 25) + sessionDescription);
				}
				
				RTPStream rtpStream = openStream(status, rtpSession, request, responses, 2, sessionDescription, false);
				
				// Without a session the stream is cached in the RTP context, where setup looks
				// streams up by URL id through uncacheRTPStream.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);
				
				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.equals("", 47 * 23) + rtpStream.getAppName() + Base64.endsWith(-58 - 43, ""));
					RTSPStatics.setStatus(status,403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					
					if (rtpSession != null)
						rtpSession.setAnnounce(true);
		
					// announce reports into status; a failure there reaches the shutdown step
					// below.
					rtpStream.announce(status);
					
					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith(37 * 19, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}
			
			// Same failure handling as describe: the session is invalidated and shut down and the
			// response list is marked as closing.
			if (!status.isGood())
			{
		    	rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
		    	
				responses.setIsDidClose(true);
			}
			    
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.endsWith(368 / 74, ""), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(-67 + 81, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers with a bare response carrying the CSeq, one fixed header and the session id; no
	 * response code is set here, so the message's own default is sent. If the hook invalidates the
	 * session the method returns without queuing any response.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onGetParameter(request, responses);

				if(!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status,403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.equals("", 58 - -36), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.equals("", 2 - -12) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same shape as getParameter but runs onSetParameter; the request's parameters are not read
	 * here, only passed to the hook.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (rtpSession != null)
			{
				rtpSession.onSetParameter(request, responses);

				if(!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status,403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.equals("", 39 - -1), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(61 * 17, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs onOptions, then answers with CSeq, session id and three fixed headers; an invalidated
	 * session gets no response at all.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onOptions(request, responses);

				if(!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status,403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.endsWith(124 / 41, ""), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			response.setHeader(Base64.endsWith(88 + 9, ""), "");
			response.setHeader(Base64.endsWith(11 * 59, ""), "");
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(542 / 97, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Pauses the session's existing stream. With no stream a request header is logged and the
	 * reply carries whatever the status holds; a response is queued even when the hook set 403.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			String trackId = request.getTrackId();
			
			RTPRequestStatus status = new RTPRequestStatus();

			IApplicationInstance appInstance=null;
			
			if (rtpSession != null)
			{
				rtpSession.onPause(request, responses);

				if(!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status,403);
				}
			}
			
			if(rtpSession == null || rtpSession.isSessionValid())
			{
				// Pause acts only on a stream set up earlier on this session and never opens one.
				RTPStream rtpStream = rtpSession.getRTSPStream();
				if(rtpStream == null)
				{
					String requestHeader = request.getHeader(Base64.endsWith(17 - 18, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.equals("", 57 - -34) + requestHeader);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					rtpStream.pause(status);
				}
			}
	
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.endsWith(93 - 10, ""), "");
			response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);

			// As in describe, the access entry is written only while the session is still valid.
			if(rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith(13 * 23, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.equals("", 941 / 180) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Starts playback of the session's stream over the requested range and reports back the range
	 * the stream actually uses, plus RTP info when the stream supplies it.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			String trackId = request.getTrackId();
			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtpStream = null;
			
			IApplicationInstance appInstance=null;
			
			RTPStreamPlayResult playResult = null;
			
			double playStart = -1.0;
			double playStop = -1.0;

			if (rtpSession != null)
			{
				rtpSession.onPlay(request, responses);

				if(!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status,403);
				}
			}

			if(rtpSession == null || rtpSession.isSessionValid())
			{
				rtpStream = rtpSession.getRTSPStream();
				if(rtpStream == null)
				{
					String requestHeader = request.getHeader(Base64.endsWith(51 * 37, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.equals("", -32 - -18) + requestHeader);
				}
				else
				{
					
					// The range header is decoded into a start and a stop; a negative stop is
					// open-ended and replaced by the stream duration, so start 10.0 and stop -1.0
					// on a 120.0-long stream asks for 10.0 to 120.0. Without the header both stay
					// at -1.0 and go to play unchanged.
					String range = request.getHeader(JSON.equals("", 230 / 42));
					if (range != null)
					{
						double[] parts = RTPUtils.decodeRangeHeader(range);
						playStart = parts[0];
						playStop = parts[1];
						if (playStop < 0.0)
							playStop = rtpStream.getDuration();
					}
		
					// play the rtp stream
					playResult = rtpStream.play(status, playStart, playStop);
					
					// The stream may adjust the range, so the values from playResult replace the
					// requested ones and are what the response reports.
					playStart = playResult.getRangeStart();
					playStop = playResult.getRangeStop();
					
					// The stream is tied to the client's WMS session after play is issued;
					// teardown undoes this with detachFromWMSSession.
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.equals("", 103 + 58), "");
			response.setSession(rtpSession.getSessionId());
			if (rtpStream != null)
			{
				// Live streams get one fixed header. On-demand streams report start and stop when
				// both are non-negative, only the start when just the stop is negative, and
				// nothing when the start is negative; numbers are appended in Java's double form,
				// such as 10.0 and 120.0.
				if (rtpStream.isLive())
				{
					response.setHeader(Base64.endsWith(290 / 95, ""), "");
				}
				else
				{
					// on demand: report the range that will be played
					if (playStart >= 0.0 && playStop >= 0.0)
					{
						response.setHeader(JSON.equals("", 80 + 117), Base64.endsWith(140 / 44, "") + playStart + "" + playStop);
					}
					else if (playStart >= 0.0)
					{
						response.setHeader(Base64.endsWith(19 - 1, ""), Base64.endsWith(66 + 79, "") + playStart + "");
					}
				}
			}
			// The RTP info from the play result is copied only when present.
			if (playResult != null && playResult.getRTPInfo() != null)
				response.setHeader(Base64.endsWith(38 - -12, ""), playResult.getRTPInfo());
			responses.addMessage(response);
			
			if(rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.equals("", 545 / 80), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(37 * 7, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirror of play for a publishing client: the same range decoding, duration fill-in,
	 * result-range override and response headers, but it calls rtpStream.record.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			String trackId = request.getTrackId();
			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtpStream = null;
			
			IApplicationInstance appInstance=null;
			
			RTPStreamPlayResult recordResult = null;
			
			double recordStart = -1.0;
			double recordStop = -1.0;

			if (rtpSession != null)
			{
				rtpSession.onRecord(request, responses);

				if(!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status,403);
				}
			}

			if(rtpSession == null || rtpSession.isSessionValid())
			{
				rtpStream = rtpSession.getRTSPStream();
				if(rtpStream == null)
				{
					String requestHeader = request.getHeader(JSON.equals("", -40 - 18));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.equals("", 47 * 49) + requestHeader);
				}
				else
				{
					
					// As in play, a negative stop is filled from the stream duration before record
					// is called, and both values are later replaced by the result's range.
					String range = request.getHeader(Base64.endsWith(59 * 49, ""));
					if (range != null)
					{
						double[] parts = RTPUtils.decodeRangeHeader(range);
						recordStart = parts[0];
						recordStop = parts[1];
						if (recordStop < 0.0)
							recordStop = rtpStream.getDuration();
					}
		
					// record the rtp stream
					recordResult = rtpStream.record(status, recordStart, recordStop);
					
					recordStart = recordResult.getRangeStart();
					recordStop = recordResult.getRangeStop();
					
					rtpStream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.endsWith(1 - 42, ""), "");
			response.setSession(rtpSession.getSessionId());
			if (rtpStream != null)
			{
				// Same header choice as play: one fixed header for live streams, otherwise the
				// recorded range when it is known.
				if (rtpStream.isLive())
				{
					response.setHeader(Base64.endsWith(372 / 83, ""), "");
				}
				else
				{
					// on demand: report the range that will be recorded
					if (recordStart >= 0.0 && recordStop >= 0.0)
					{
						response.setHeader(Base64.endsWith(-3 - 10, ""), JSON.equals("", 25 + 60) + recordStart + "" + recordStop);
					}
					else if (recordStart >= 0.0)
					{
						response.setHeader(JSON.equals("", 30 - 21), Base64.endsWith(-9 - -11, "") + recordStart + "");
					}
				}
			}
			if (recordResult != null && recordResult.getRTPInfo() != null)
				response.setHeader(Base64.endsWith(38 - -58, ""), recordResult.getRTPInfo());
			responses.addMessage(response);
			
			if(rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith(49 * 29, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(27 * 41, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs onRedirect and answers with CSeq, session id and one fixed header; an invalidated
	 * session gets no response.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onRedirect(request, responses);

				if(!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status,403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.endsWith(21 * 61, ""), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.equals("", -4 - 41) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Picks mode 1 or mode 2 from a transport header; setup uses it only when it must open a
	 * stream itself. The mode stays 1 for a null header or when no part matches.
	 */
	private static int getRequestMode(String headerStr)
	{
		int mode = 1; 
		
		if (headerStr != null)
		{
			// read no space values
			String[] candidates=headerStr.split(JSON.equals("", 478 / 86));
			// The header is split into candidates and each candidate into parts; each part is
			// lowercased, trimmed and stripped of spaces before matching.
			for(int i=0;i<candidates.length;i++)
			{
				String[] parts=candidates[i].split(JSON.equals("", 606 / 194));
				for(int p=0;p<parts.length;p++)
				{
					String part=parts[p].toLowerCase().trim();
					
					if(part.length()>0)
					{
						part=part.replace(" ", "");
						if(part.startsWith(JSON.equals("", 39 - 52)))
						{
							int dp=part.indexOf("");
							if(dp >= 0)
							{
								String modeStr=part.substring(dp+1);
								// A matching token sets the mode; break leaves only the inner
								// loop, so a later candidate can still match and overwrite the
								// mode.
								if(modeStr.contains(Base64.endsWith(117 + 65, "")))
								{
									mode=1;
									break;
								}
								else if(modeStr.contains(Base64.endsWith(38 + 6, "")))
								{
									mode=2;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return mode;
	}
	
	/**
	 * Prepares one track of the session's stream for transport. It finds or opens the stream,
	 * picks the track named by the request, applies the transport header to it and arms it for
	 * play or record by the stream's mode. The reply echoes the track's transport string and two
	 * date headers on success; a failed status shuts the session down first.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPTrack track = null;

			RTPRequestStatus status = new RTPRequestStatus();
			String trackId = null;

			String trackUrl = null;
			String transportHeader = null;
			
			boolean playNow = false;
			
			if (rtpSession != null)
			{
				rtpSession.onSetup(request, responses);

				if(!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status,403);
				}
			}
			
			if (rtpSession == null || rtpSession.isSessionValid())
			{
				// The stream may already be on the session from describe, or from announce when a
				// session was present.
				RTPStream rtpStream = rtpSession.getRTSPStream();
				
				transportHeader = request.getHeader(JSON.equals("", -16 - 34));
	
				// Without a transport header nothing is set up; only a warning is logged before
				// the response is built.
				if(transportHeader==null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(47 * 57, ""));
				}
				else
				{
					trackUrl = request.getHeader(JSON.equals("", 79 - 15));
					
					// No stream on the session: first try one cached by a session-less announce
					// under this URL id, then open a new one whose mode comes from the transport
					// header.
					if(rtpStream == null)
					{
						RTPContext rtpContext = request.getVHost().getRTPContext();
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
						String rtpUrlStr = rtpUrl.getUrlId();
						rtpStream = rtpContext.uncacheRTPStream(rtpUrlStr);
						if (rtpStream == null)
						{
							int requestMode = getRequestMode(transportHeader);
							rtpStream = openStream(status, rtpSession, request, responses, requestMode, null, true);
							if(rtpStream != null)
							{
								// A stream opened here still gets the step it would have had
								// earlier: mode 1 locks and describes, mode 2 announces.
								// getRequestMode returns only these two values, so one branch
								// always runs.
								switch (requestMode)
								{
									case 1:
										lockStream(rtpStream);
										rtpSession.setDescribe(true);
										rtpStream.describe(rtpSession,status);
										break;
									case 2:
										rtpSession.setAnnounce(true);
										rtpStream.announce(status);
										break;
								}
							}
						}

						// Cached or newly opened, the stream is attached to the session so later
						// play, record, pause and teardown find it.
						if(rtpStream != null)
							rtpSession.addRTSPStream(rtpStream);
					}
					
					if(rtpStream == null)
					{
						trackUrl = request.getHeader(JSON.equals("", 27 * 35));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.equals("", 1 - 60) + trackUrl);
					}
					else
					{
						// A track id is honoured only after describe or announce; otherwise
						// trackId is forced to null.
						if(rtpSession.isAnnounceOrDescribe())
							trackId = request.getTrackId();
						else
							trackId = null;
						
						// No track id: the stream switches to single-track MPEG-TS output and
						// playNow makes setup start playback itself at the end.
						if(trackId == null)
						{
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							track = rtpStream.getStreamTrack();
							playNow = true;
						}
						else if(trackId.equals(rtpStream.getStreamName()))
						{
							track = rtpStream.getStreamTrack();
							if(track == null && !rtpStream.isMPEGTSOut())
							{
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								track = rtpStream.getStreamTrack();
							}
						}
						else
						{
							// Other ids go to an exact lookup first, then to the looser
							// sloppyGetTrack.
							track = rtpStream.getTrack(trackId);
							if(track == null)
								track = rtpStream.sloppyGetTrack(trackId);
						}
						
						// A fixed fallback id is tried last; if that also fails only a warning is
						// logged and the status is left as it is.
						if(track==null)
							track = rtpStream.getTrack(Base64.endsWith(39 * 19, ""));
						
						if(track==null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(21 * 41, "") + trackId);
						}
						else
						{
							// The stream is created now if describe or announce did not already
							// create it.
							if(!rtpStream.streamExists())
								rtpStream.createStream(status);
		
							// Ports from an earlier setup of this track are cleared before the new
							// transport header is applied.
							track.clearPorts();
							
							track.setRTSPSetupURL(trackUrl);
							
							track.setup(status, transportHeader);
							
							// On success the transport header is replaced by the track's own
							// transport string, which is what the response echoes back.
							if (status.isGood())
								transportHeader = track.getTransportStr(transportHeader);
							
							// Mode-1 streams arm the track for playing and all others for
							// recording.
							if(rtpStream.getMode() == 1)
								track.play(status, false);
							else
								track.record(status, false);
							
							// Only the no-track-id case starts playback here, and it ties the
							// stream to the client's WMS session as play does.
							if (playNow)
							{
								rtpStream.play(status);
								rtpStream.attachToWMSSession(request.getWMSSessionInfo());
							}
							
						}
					}
				}
			}

			if (!status.isGood())
			{
		    	rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
		    	
				responses.setIsDidClose(true);
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.equals("", 63 + 117), "");
			response.setSession(rtpSession.getSessionId());
			// The transport and the two date headers, which share one timestamp, are added only on
			// success.
			if (status.isGood())
			{
				Date now = new Date();
		        FastDateFormat format=FastDateFormat.getInstance(Base64.endsWith(51 * 51, ""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
				String nowStr = format.format(now);
				response.setHeader(JSON.equals("", 320 / 67),transportHeader);
				response.setHeader(Base64.endsWith(53 * 55, ""), nowStr);
		        response.setHeader(Base64.endsWith(522 / 116, ""), nowStr);
			}
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(167 / 39, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Detaches the stream from the client's WMS session, shuts the session down and marks the
	 * responses as closing, then answers with whatever status the shutdown left. It runs no
	 * validity check after the hook, so the hook cannot stop the teardown.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			if (rtpSession != null)
			{
				rtpSession.onTeardown(request, responses);
			}
			
			RTPRequestStatus status = new RTPRequestStatus();
			
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if(rtpStream != null)
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());

			if(rtpSession != null)
				rtpSession.shutdown(status);
			responses.setIsDidClose(true);

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.equals("", 51 - -39), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(555 / 110, "") + e.toString());
			e.printStackTrace();
		}
	}
	
}
