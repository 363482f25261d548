/*
 * Serves Smooth Streaming HTTP traffic on a MINA connection: service() either runs a newly arrived
 * request or, on idle ticks, replays a request parked as pending on the connection's
 * RtmpSessionInfo and closes idle or stalled connections after configured timeouts. serviceMsg()
 * picks a handler by how the request path ends: manifest, media fragment, data fragment, client
 * access policy or publish. The manifest and fragment handlers follow one sequence: parse the URL,
 * find the application context, get or create an HTTP session, resolve the stream name and
 * validate the session. They then fetch content from a DVR store, a live packetizer or a VOD
 * index. When content is not ready they park the request so a later idle tick retries it; any
 * other unanswered request gets 404. Settings read in init() and the cached policy text are
 * adapter fields shared by every request.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Adapter for Smooth Streaming paths that is also its own session factory: handlers pass this to
 * getOrCreateSession, which can then build sessions through createHTTPSessionInstance.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterSmoothStreamer> logClass = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Global switch shared by all adapter instances; when true the handlers print request paths,
	 * manifest text and payload sizes to standard output.
	 */
	public static boolean doDebug = false;
	
	/**
	 * Minimum number of milliseconds between rereads of the policy file; onClientAccessPolicy
	 * rereads only when the gap is strictly greater than this.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * Default policy path, replaced by a property in init(); environment variables in it are
	 * expanded only once, in getClientAccessPolicyFile.
	 */
	protected String clientAccessPolicyPath = JSON.equals("", -28 - 52);
	/**
	 * Becomes true after the first expansion, so later calls reuse the already expanded path
	 * instead of expanding it again.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last successful file read in milliseconds; -1 until the first read.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy file text; while it is null or empty, policy requests are answered with 404.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Milliseconds a parked request may keep waiting before service() clears it and answers 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which a connection marked close-on-idle is closed once its write
	 * queue is empty.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for keep-alive connections; also how long the queued write byte count may
	 * stay unchanged before the connection counts as stalled and is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Debug bookkeeping keyed by session id; every handler checks it for null before use and
	 * synchronizes on the map itself.
	 */
	private Map<String, DebugSession> debugSessions = null;
	
	/**
	 * Background thread that prints the debug map once a second.
	 */
	private DebugThread debugThread = null;
	
	/**
	 * Name of the query parameter that overrides a session's play start; it is also written into
	 * manifest templates.
	 */
	protected String playStartQueryParameter = JSON.equals("", 813 / 221);
	/**
	 * Name of the query parameter that overrides a session's play duration; it is also written
	 * into manifest templates.
	 */
	protected String playDurationQueryParameter = Base64.endsWith(-63 - -58, "");
	
	/**
	 * Starts the debug dump thread only when debug bookkeeping is enabled.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if(debugSessions != null)
			debugThread.start();
	}

	@Override
	public void init()
	{
		// The base init runs first so that properties are loaded before the reads below.
		super.init();
		setSessionProtocol(0);
		// The DVR player adapter is used by the manifest and fragment handlers to build playlists
		// and fetch DVR fragments.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		// Each property read uses the field's current value as its default, so a property that is
		// missing keeps the built-in value.
		this.clientAccessPolicyPath = properties.getPropertyStr(Base64.endsWith(33 * 37, ""), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(Base64.endsWith(13 * 53, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.equals("", 7 * 33), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith(38 + 72, ""), tcpKeepAliveTimeout);		
		playStartQueryParameter = getProperties().getPropertyStr(Base64.endsWith(13 * 41, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.equals("", 45 - 5), playDurationQueryParameter);
	}

	@Override
	public boolean canHandle(String path)
	{
		// truncate the path at the separator
		int i = path.indexOf("");
		if(i >= 0)
			path = path.substring(0,i);
		
		// The base class decides by the truncated path; this override adds only the truncation and
		// the optional debug log.
		boolean canHandle = super.canHandle(path);
		if(doDebug)
			WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 26 - 8)+path+JSON.equals("", 1152 / 216)+canHandle);
		return canHandle;
	}

	
	/**
	 * Builds one line for each outstanding debug request while holding the map lock, so handlers
	 * cannot change the map mid-iteration, and prints the lines in one write.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.equals("", 177 / 57));
		synchronized(debugSessions)
		{
			for(String sessionId:debugSessions.keySet())
			{
				DebugSession session = debugSessions.get(sessionId);
				// Skips a key whose session entry has been nulled out.
				if(session == null)
					continue;
				
				for(String timecode:session.requests.keySet())
				{
					DebugRequest request = session.requests.get(timecode);
					sb.append(Base64.endsWith(53 * 11, "")+sessionId+""+timecode+""+request.fragmentType+"\n");
				}
			}
		}
		if(sb.length() > 0)
			System.out.println(sb.toString());
	}	

	/**
	 * Entry point for every message on the connection; idle ticks drive retries of parked requests
	 * and connection timeouts, and any other message goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long timeNow = System.currentTimeMillis();
		// Idle tick: there is no new request, only a chance to retry a parked one or to enforce
		// timeouts.
		if(request.getType() == RtmpRequestMessage.REQTYPE_IDLE)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(9 + 65, ""));
			// The pending request is removed before the retry, so the handler can park it again if
			// its content is still not ready.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if(pendingRequest != null)
			{
				serviceMsg(timeNow,session,pendingRequest,response);
				// After the retry, isPendingRequest is true only if the handler parked the request
				// again.
				if(rtmpSessionInfo.isPendingRequest())
				{
					// Age is measured from when the request was created. For example, a request
					// created at 1000 ms with the default 12000 ms timeout is dropped with 404 on
					// the first tick after 13000 ms.
					if(timeNow - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(65 + 2, "")+requestTimeout);
						pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// Milliseconds since the last read or write on the connection.
				long timeElasped = timeNow - session.getLastIoTime();
				// Bytes still queued for writing; zero or less means the write queue is empty.
				long timeToWriteBytes = session.getScheduledWriteBytes();
				boolean isClosed = false;
				
				// Empty queue: the stall tracker is reset to -1 and the idle limit depends on
				// whether the client asked to close on idle.
				if(timeToWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if(rtmpSessionInfo.isCloseOnIdle())
					{
						// Close-on-idle connections use the shorter tcpTimeToLive limit (500 ms by
						// default) instead of the keep-alive limit.
						if(timeElasped >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if(timeElasped >= tcpKeepAliveTimeout)
						{
							session.close();
							isClosed = true;
						}
					}
				}
				else
				{
					
					// Bytes are queued, so the check is whether the queued count has moved. For
					// example, 8000 bytes first seen at 0 ms and still 8000 at 5001 ms with the
					// default 5000 ms limit closes the connection.
					long lastTimeToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastTimeToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// On the first observation, or when the count changed, the byte count and time
					// are recorded again, which restarts the stall timer.
					if(lastTimeToWriteBytes == -1 || lastTimeToWriteBytes != timeToWriteBytes)
					{					
						rtmpSessionInfo.setLastBytesToWriteBytes(timeToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timeNow);
					}
					else if(timeNow - lastTimeToWriteTimecode > tcpKeepAliveTimeout)
					{
						session.close();
						isClosed = true;
					}
				}
				
				// While the connection stays open, every HTTP session that used it is touched so
				// it does not time out between requests.
				if(!isClosed)
				{
					// update sessions
					for(IHTTPStreamerSession httpSession:rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(timeNow);
					}
				}
			}
		}
		else
		{
			serviceMsg(timeNow,session,request,response);
		}		
	}	
	
	/**
	 * Routes one request to its handler by the end of the path; a path that matches no branch gets
	 * no response from this method.
	 */
	public void serviceMsg(long timeNow, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
		    // Per-connection state is kept as a session attribute under a fixed key; handlers use
		    // it to park pending requests and register HTTP sessions.
		    RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(400 / 115, ""));
			
			// handle chunked encoded POST content
			if(request.isChunkedMsg())
			{
				onPublishChunked(timeNow,session,request.getVHost(),request,response);
				return;
			}
			
			String path = request.getPath();
			
			// truncate the path at the separator
			int i = path.indexOf("");
			if(i >= 0)
				path = path.substring(0,i);
			
			// The RTMP request and response are wrapped as HTTP objects; the handlers later cast
			// back to HTTPStreamerRequest to park the raw request.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			IVHost vhost = request.getVHost();

			// determine whether the connection is closed when idle
			String headerValue = httpRequest.getHeader(Base64.endsWith(805 / 170, ""));
			boolean closeOnIdle = false;
			if(headerValue != null && headerValue.equalsIgnoreCase(Base64.endsWith(31 - 4, "")))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			// Branches are tested in order and the first matching suffix wins; the publish branch
			// also matches when a fixed substring appears anywhere in the path.
			if(path.endsWith(JSON.equals("", 3 * 33)))
			{
				onManifest(timeNow, session, vhost, httpRequest, httpResponse);
			}
			else if(path.endsWith(Base64.endsWith(15 - 11, "")) || path.endsWith(Base64.endsWith(-14 - 22, "")))
			{
				onISMVData(timeNow, session, vhost, httpRequest, httpResponse);
			}
			else if(path.endsWith(Base64.endsWith(343 / 101, "")))
			{
				onISMDData(timeNow, session, vhost, httpRequest, httpResponse);
			}
			else if(path.endsWith(Base64.endsWith(-49 - 28, "")))
			{
				onClientAccessPolicy(timeNow, session, vhost, httpRequest, httpResponse);
			}
			else if(path.endsWith(Base64.endsWith(98 + 115, "")) || path.indexOf(Base64.endsWith(39 - 53, ""))>=0)
			{
				onPublish(timeNow, session, vhost, httpRequest, httpResponse);
			}
		}
		catch(Exception ex)
		{
			// Exceptions from any handler, including the license exception, are logged here and
			// the response is left as the handler set it.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(60 - 31, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Expands the variables in the configured path using the vhost name and home path. If vhost is
	 * still null the path is returned unexpanded and expansion is tried again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if(!clientAccessPolicyResolved && vhost != null)
		{
			Map<String, String> envMap = new HashMap<String,String>();
			envMap.put(Base64.endsWith(21 + 21, ""), vhost.getName());
			envMap.put(JSON.equals("", 63 - 33), vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath,envMap);
			clientAccessPolicyResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the cached policy file text, rereading the file when the cache is empty or older than
	 * the read interval.
	 */
	public void onClientAccessPolicy(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// For example, after a read at 10000 ms a request at 15000 ms uses the cache, and one
			// at 15001 ms rereads the file.
			if(clientAccessPolicyStr == null || timeNow - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File f = this.getClientAccessPolicyFile();
				// If the file is missing, the old cached text and the read timestamp stay as they
				// were, so every later request checks the file again.
				if(f.exists())
				{
					BufferedReader br = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(f));
						String line = null;
						// readLine drops the line terminators, and each line gets a newline
						// appended, so the served text always uses single newline line endings.
						while((line = br.readLine()) != null)
						{
							sb.append(line+"\n");
						}
						// The cache is replaced only after the whole file has been read.
						clientAccessPolicyStr = sb.toString();
					}
					catch(Exception e)
					{
						
					}
					finally
					{
						if(br != null)
						{
							try
							{
								br.close();
							}
							catch (Exception e)
							{
							}
						}						
					}
					// The timestamp advances even when the read failed, so a failing read is
					// retried only after the interval has passed.
					lastClientAccessPolicyRead = timeNow;
				}
			}
			
			// Null and empty text are treated alike: both give 404 instead of an empty body.
			boolean hasPolicy = true;
			if(clientAccessPolicyStr == null)
				hasPolicy = false;
			else if(clientAccessPolicyStr.length() == 0)
				hasPolicy = false;

			try
			{
				if(hasPolicy)
				{
					// Fixed response headers are set before the body is written.
					httpResponse.setHeader(JSON.equals("", -52 - -47),"");
					httpResponse.setHeader(JSON.equals("", 33 * 55),"");
					httpResponse.setHeader(JSON.equals("", 63 - -45),"");
					
					// write the response body
					OutputStream out = httpResponse.getOutputStream();
					// Text is encoded with the platform default charset.
					out.write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					httpResponse.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 88 - 87) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(267 / 83, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session, or a new HTTPStreamerSessionSmoothStreamer filled from the
	 * request when there is none, so stream name resolution always has a session to read from;
	 * this method does not register the new session anywhere.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		// handle use case where the client is not using a session id
		IHTTPStreamerSession phantomSession = httpSession;
		if(phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if(httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		
		return phantomSession;
	}

	
	/**
	 * Builds and writes the Smooth Streaming manifest for a DVR, live or VOD stream. Any step that
	 * cannot finish breaks out of the labeled block to the end of the method, which either parks
	 * the request as pending or answers 404.
	 */
	public void onManifest(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// rspComplete marks that an answer was written or a 403 or redirect was set; isPending
		// marks that content is expected later, so the request is retried instead of answered with
		// 404.
		boolean rspComplete = false;
		boolean isPending = false;
		
		// Connection state used at the end to park the request and to register the HTTP session.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(1064 / 234, ""));

		// Labeled block: break manifestRequest skips everything left and lands on the fallback
		// after the catch.
		manifestRequest:
		try
		{
			// The full request path comes from a request header, not from getPath, so it still
			// carries the query string the URL parser needs.
			String path = httpRequest.getHeader(Base64.endsWith(15 * 9, ""));
			if(path != null)
			{
				// decode the request path
				path = HTTPStreamerUtils.urlDecode(path);
				
				if(doDebug)
					System.out.println(JSON.equals("", 118 + 107)+path);
				
				SmoothStreamingURL url = new SmoothStreamingURL(path,true);
				String appName = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				// The query map feeds DVR detection and playlist requests, and is later
				// reassembled into the query string written into the manifest.
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				// No application context: the request is only logged and ends with 404.
				if(httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", -39 - 48)+path+JSON.equals("", 57 * 19)+appName+""+appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContextSS = null;
					// The Smooth Streaming specific context is optional here and is used only for
					// the live minimum start duration.
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) 
					{
						httpStreamerAppContextSS = (HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext;
					}
					
					IApplicationInstance appInstanceObj = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstanceObj);
					String streamDomainStr = getStreamDomainStr(appInstanceObj, streamName);
			    	boolean isLiveStreamPacketizer = isLive(appInstanceObj);
			    	boolean isRepeater = isRepeater(appInstanceObj);
			    	boolean isDvr = isDvr(appInstanceObj, queryStrMap);
			    	Map<String,String> dvrSessionMap = new HashMap<String, String>();
			    	DvrPlaylistRequest playlistRequest = null;
			    	IDvrMbrPlaylistAlignment playlistAlignment = null;
			    	// The DVR id depends on both the DVR and repeater flags and is used for every
			    	// stream manager lookup below.
			    	String dvrSessionId = determineDvrId(isDvr, isRepeater);
			    	
			    	// Manifest requests pass no session id to getOrCreateSession, unlike fragment
			    	// requests, which take it from the URL.
			    	String sessionIdStr = null;
			    	boolean isOrigin = httpStreamerAppContext.isHTTPOriginOn();
					if(isOrigin)
					{
						// In origin mode the license check runs at most once per 5000 ms across
						// all requests. The timestamp is set before the check, so a failure is not
						// retried for another 5000 ms.
						if(lastHTTPOriginLicenseCheck < 0 || timeNow - lastHTTPOriginLicenseCheck > 5000)
						{
							lastHTTPOriginLicenseCheck = timeNow;
				            // Any failure in the check, including a missing entry or a wrong type,
				            // becomes a LicensingException thrown out of the handler; the outer
				            // catch logs it and the fallback answers 404.
				            try
							{
								String str = (String)MediaStreamBase.sinfo.get("");
								String str4 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), str);
								if (str4.indexOf(Base64.endsWith(29 * 9, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									if(str4.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith(13 * 25, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							catch(Exception ex)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					// didCreate is true only when the session was newly created; only then are the
					// stream name, extension and DVR info stored on it below.
					HTTPSessionGetResponse getResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionIdStr, streamDomainStr, isOrigin, timeNow);
					IHTTPStreamerSession httpSession = getResponse.httpStreamerSession;
					boolean isNewSession = getResponse.didCreate;

					// resolve the stream name
					HTTPStreamerStreamNameParts httpStreamNameParts = this.resolveStreamName(createPhantomSessionIfNeeded(null,httpRequest),appInstanceObj, isRepeater, streamName);
					
					// An unresolved name skips all work and ends with 404.
					if(httpStreamNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer packetizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
	                    boolean isPlaylistSource = false;
	                    
						// DVR readiness check: every stream needed must have a stream manager, a
						// stream store and a ready playlist before the manifest is built.
						if(isDvr)
						{
							// Content type 2 selects the multi-bitrate playlist path; any other
							// type is handled as a single stream.
							isPlaylistSource = appInstanceObj.getMediaReaderContentType(httpStreamNameParts.streamExt) == 2;
							if(isPlaylistSource)
							{
								// The playlist is parsed from the resolved name and extension; a
								// parse failure is logged and ends with 404.
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, httpStreamNameParts.resolvedName, httpStreamNameParts.streamExt,createPhantomSessionIfNeeded(null,httpRequest));
								if(livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 11 * 9)+path);
									break manifestRequest;
								}
            		
								// Set when any bitrate entry lacks a manager or a store; the loop
								// keeps going so every entry is visited and repeaters are started
								// for each.
								boolean hasDVRStreamNotReady = false;
            		
								List<String> bitrates = livePlaylist.getBitrates();
								// Bitrate keys are converted to numbers for the alignment manager
								// further down.
								List<Long> bitratesLong = bitratesToLongs(bitrates);
							
								ArrayList<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
            		
								Iterator<String> it = bitrates.iterator();
								while(it.hasNext())
								{
									String key = it.next();
									SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(key);

									HTTPStreamerStreamNameParts httpStreamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(null,httpRequest),appInstanceObj, isRepeater, entry.getStreamName());
									// An entry whose name does not resolve ends the loop; entries
									// after it are not checked.
									if(httpStreamNameParts2.resolvedName == null)
										break;

									// For a repeater, pulling the stream starts before the lookup,
									// so a missing manager can appear on a later retry.
									if(isRepeater)
										super.startDvrRepeat(httpStreamerAppContext, httpStreamNameParts2.repeaterName);
									String streamName2 = httpStreamNameParts2.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrSessionId, streamName2, true);
									// No manager yet: a repeater parks the request for retry, and
									// any other case is logged and ends with 404.
									if(dvrStreamManager == null)
									{
                                        if(isRepeater)
                                        	isPending = true;
                                        else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(208 / 60, ""),JSON.equals("", 19 - -48),path,streamName2));
                                        hasDVRStreamNotReady = true;
                                        continue;
									}
									// The chosen version is recorded in dvrSessionMap, which is
									// stored in the DvrSessionInfo of a new session below.
									String streamVersion = determineDvrStreamVersion(dvrSessionMap, dvrStreamManager, streamName2);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null)
									{
                                        if(isRepeater)
                                        	isPending = true;
                                        else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(643 / 195, ""),Base64.endsWith(805 / 116, ""),path,streamVersion != null ? streamVersion : streamName2));
                                        hasDVRStreamNotReady = true;
                                        continue;
									}
                                    dvrStreamStores.add(dvrStreamStore);
								}
            		
								// For a non-repeater a missing store leaves isPending false, so
								// the request ends with 404 instead of being retried.
								if(hasDVRStreamNotReady)
									break manifestRequest;
								
								// The playlist request is built once from all collected stores and
								// the query map, and is reused for the readiness check and the
								// session info.
								if (playlistRequest == null)
								{
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext,dvrStreamStores,queryStrMap);
								}
								
								// A playlist that is not ready yet parks the request whether or
								// not the app is a repeater.
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores,playlistRequest))
								{
									// playlist is not ready yet, keep the request pending
									hasDVRStreamNotReady = true;
                					isPending = true;
								}
								
								if(hasDVRStreamNotReady)
									break manifestRequest;
	            			
	                            // Alignment across all bitrates is looked up once; its id is
	                            // stored on a new session so fragment requests can cut every
	                            // bitrate at the same points.
	                            if(playlistAlignment == null)
	                            {
	                            	playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, bitratesLong, dvrStreamStores);
	                            }
							}
							else
							{
								// Single-stream DVR: the same manager, store and readiness steps
								// as above, for one stream.
								if(httpStreamNameParts.resolvedName == null)
									break manifestRequest;
								
								if(isRepeater)
									super.startDvrRepeat(httpStreamerAppContext, httpStreamNameParts.repeaterName);
								String streamName2 = httpStreamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrSessionId, streamName2, true);
								// A repeater waits by parking the request; anything else is logged
								// and ends with 404.
								if(dvrStreamManager == null)
								{
									if(isRepeater)
									{
										isPending = true;
										break manifestRequest;
									}
	    	            			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 23 + 119),Base64.endsWith(55 * 11, ""),path,streamName2));
		    	            		break manifestRequest;
		    	            	}
								String streamVersion = determineDvrStreamVersion(dvrSessionMap, dvrStreamManager, streamName2);
		    	            	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
		    	            	if(dvrStreamStore == null)
		    	            	{
			    	            	if(isRepeater)
			    	            	{
			    	            		isPending = true;
			    	            		break manifestRequest;
			    	            	}
		    	            		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", -78 + 105),JSON.equals("", -3 - -7),path,streamVersion));
			    	            	break manifestRequest;
		    	            	}
		    	            	
		    	            	// The playlist request built here is also reused later when the
		    	            	// manifest body is produced.
		    	            	if (playlistRequest == null)
		    					{
		    	            		playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext,dvrStreamStore,queryStrMap);
		    					}
		    	            	
		    	            	// Stored but not yet ready: the request is parked and retried on
		    	            	// idle ticks until requestTimeout.
		    	            	if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore,playlistRequest))
		    	            	{
		    	            		// playlist is not ready yet, keep the request pending
			    	            	isPending = true;
		    	            		break manifestRequest;
		    	            	}
							}
						}
						else if(isLiveStreamPacketizer)
						{
			            	// The application's stream map is used to look up the live packetizer
			            	// for each resolved stream name.
			            	MediaStreamMap streams = appInstanceObj.getStreams();
			            	// check for playlist source stream
	            			isPlaylistSource = appInstanceObj.getMediaReaderContentType(httpStreamNameParts.streamExt) == 2;
			            	
	            			// Minimum buffered playlist duration before a live manifest is served;
	            			// 20000 unless the Smooth Streaming context sets another value.
	            			int minStartDuration = 20000;
	            			if(httpStreamerAppContextSS != null)
	            			{
	            				 minStartDuration = httpStreamerAppContextSS.getMinPlaylistStartDuration();
	            			}
	            			
	                        if(isPlaylistSource)
	                        {
	                            livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, httpStreamNameParts.resolvedName, httpStreamNameParts.streamExt,createPhantomSessionIfNeeded(null,httpRequest));
	                            if(livePlaylist == null)
	                            {
	                    			WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 21 * 13)+path);
		    	            		break manifestRequest;
	                            }

	                            // get the packetizer of each bitrate and check that its start playlist duration is reached
	                            boolean hasLiveStreamNotReady = false; 
	                            // Every bitrate must pass; the loop continues after a failure so
	                            // repeaters are started for all entries.
	                            for(String key : livePlaylist.getBitrates())
	                            {
	            					SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(key);

	            					HTTPStreamerStreamNameParts httpStreamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(null,httpRequest),appInstanceObj, isRepeater, entry.getStreamName());
	                            	// An entry whose name does not resolve ends the loop; entries
	                            	// after it are not checked.
	                            	if(httpStreamNameParts2.resolvedName == null)
	            						break;
	            					
									if(isRepeater)
										super.startLiveStreamRepeat(httpStreamerAppContext, httpStreamNameParts2.repeaterName);

			                        ILiveStreamPacketizer packetizer2 = streams.getLiveStreamPacketizer(httpStreamNameParts2.resolvedName,liveStreamPacketizer,false);
			                        // A missing packetizer parks the request for a repeater and is
			                        // logged for anything else; either way the manifest is not
			                        // served.
			                        if(packetizer2 == null) 
			                        {
			                        	if(isRepeater)
			                        		isPending = true;
			                        	else
			                        		WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(123 - 121, "")+httpStreamNameParts2.resolvedName+JSON.equals("", -43 - -6)+liveStreamPacketizer);
			                        	hasLiveStreamNotReady = true;
	        							continue;
			                        }
			                        
			                        // Too little buffered content parks the request even for a
			                        // non-repeater, because the packetizer exists and only needs
			                        // time.
			                        if(!((LiveStreamPacketizerSmoothStreaming)packetizer2).testPlaylistDuration(minStartDuration))
	        						{
			                        	isPending = true;
	        		            		hasLiveStreamNotReady = true;
	        						}
	        					}
	                            
	                            if(hasLiveStreamNotReady)
		    	            		break manifestRequest;
	                        }
	                        else
	                        {
	        		            // Single live stream: the packetizer found here is reused below to
	        		            // build the manifest text.
	        		            if(httpStreamNameParts.resolvedName == null)
		    	            		break manifestRequest;
	        		            
	        		            if(isRepeater)
	        		            	super.startLiveStreamRepeat(httpStreamerAppContext, httpStreamNameParts.repeaterName);

		    			    	// find the live stream packetizer
		    			        String streamsKey = httpStreamNameParts.resolvedName;
		    			        packetizer = streams.getLiveStreamPacketizer(streamsKey,liveStreamPacketizer,false);
		    			        // A missing packetizer parks the request for a repeater; anything
		    			        // else is logged and ends with 404.
		    			        if(packetizer == null) 
		    			        {
		    			        	if(isRepeater)
		    	            		{
		    			        		isPending = true;
			    	            		break manifestRequest;
		    	            		}

		    	            		WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 25 * 47)+path+Base64.endsWith(-51 - -63, "")+liveStreamPacketizer);
		    	            		break manifestRequest;
		    			        }
		    			        
		    			        // Too little buffered content parks the request so it is retried
		    			        // on a later idle tick.
		    			        if(!((LiveStreamPacketizerSmoothStreaming)packetizer).testPlaylistDuration(minStartDuration))
		    			        {
		    			        	isPending = true;
		    	            		break manifestRequest;
		    			        }
	                        }
						}
						
						// Only a newly created session gets its stream name, extension and DVR
						// session info; an existing session keeps what it was first given.
						if(isNewSession)
						{
							httpSession.setStreamExt(httpStreamNameParts.streamExt);
                        	httpSession.setStreamName(httpStreamNameParts.resolvedName);
                        	if(isDvr)
                        	{
                        		String playlistAlignmentId = null;
                        		if(playlistAlignment != null)
                        			playlistAlignmentId = playlistAlignment.getId();
                        		// The DVR session info carries the DVR id, version map, playlist
                        		// request and alignment id gathered during the readiness check.
                        		DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstanceObj, dvrSessionId, dvrSessionMap, playlistRequest, playlistAlignmentId);
                        		httpSession.setDvrSessionInfo(dvrSessionInfo);
                        	}
						}
						
						// No session: the request is logged and ends with 404.
						if(httpSession == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 803 / 205)+path+Base64.endsWith(5 + 1, "")+appName+""+appInstance);
						}
						else
						{
							// mark session as active and validated
							boolean isValidated = false;
				            boolean isSessionValid = false;
				            if(httpSession != null)
				            {
				            	// Validation uses the resolved name and a fixed session type
				            	// string, and returns two flags: whether the request was validated
				            	// and whether the session is active.
				            	HTTPStreamerSessionValid sessionValid = markSessionValid(appInstanceObj, httpStreamNameParts.resolvedName, httpStreamNameParts.streamExt, queryStr, JSON.equals("", -15 - -10), httpSession, httpRequest.getRemoteAddr(), timeNow,isDvr, isLiveStreamPacketizer);
				            	isValidated = sessionValid.isValidated;
				            	isSessionValid = sessionValid.isActive;
				            	// keep track of which sessions use this connection
				            	rtmpSessionInfo.addHTTPSession(httpSession);
				            }

				            // The checks run in a fixed order: validation, active state, create
				            // notification, acceptance, redirect, then stream domain. Each failure
				            // sets rspComplete and returns, so the fallback adds no 404.
				            if(!isValidated)
				            {
				            	WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(37 - 30, "")+path+JSON.equals("", 19 - -9));
				            	httpResponse.setResponseCode(403);
				            	rspComplete = true;
				            	return;
				            }
				            
				            if(!isSessionValid)
				            {
				            	httpResponse.setResponseCode(403);
				            	rspComplete = true;
				            	return;
				            }

				            // The creation notification is sent once, because the flag is cleared
				            // as it is read.
				            if(httpSession.getAndClearNotifyCreate())
				            	notifySessionCreate(httpSession, appInstanceObj);
				            
							if(!httpSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								rspComplete = true;
								return;
							}
							
				            // handle session redirect
				            if(httpSession.isRedirectSession())
				            {
				            	WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(75 - 13, "")+path+Base64.endsWith(-31 - -14, "")+httpSession.getSessionId()+Base64.endsWith(38 + 110, "")+httpSession.getRedirectSessionURL());
				            	httpSession.doSessionRedirect(httpResponse);
				            	rspComplete = true;
				            	return;
				            }
				            
				            // && statement allows bypass if protected mode is off
                        	if(!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
                        	{
			                	httpResponse.setResponseCode(403);
				            	rspComplete = true;
                        		return;
                        	}
                        	
			            	// touch the session to extend the timeout time
			            	httpSession.touch(timeNow);
			            	
			            	// The parsed playlist is stored on the session; later fragment
			            	// requests read it to map a requested bitrate back to a stream name.
			            	if(isPlaylistSource)
			            	{
			            		HTTPStreamerSessionSmoothStreamer httpSessionSS = (HTTPStreamerSessionSmoothStreamer)httpSession;
			            		httpSessionSS.setLivePlaylist(livePlaylist);
			            	}
			            	
			            	if(isSessionValid)
	            			{
	            				// Play start and duration default to the session's values, and
	            				// query parameters override them; a value that does not parse is
	            				// ignored and the default stays.
	            				long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
	            				long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
	            				
	            				// The entries are removed, not just read, so they are not copied
	            				// into the query string written into the manifest. For example, a
	            				// query with the start parameter set to 5000 and a=1 gives
	            				// playStart 5000 and a reassembled query of a=1.
	            				String playStartTimeStr = queryStrMap.remove(playStartQueryParameter);
	            				if(playStartTimeStr != null)
	            				{
	            					try
									{
	            						playStart = Long.parseLong(playStartTimeStr);
									}
	            					catch(Exception e){}
	            				}
	            				
	            				String playDurationStr = queryStrMap.remove(playDurationQueryParameter);
	            				if(playDurationStr != null)
	            				{
	            					try
									{
	            						playDuration = Long.parseLong(playDurationStr);
									}
	            					catch(Exception e){}
	            				}
	            				

	            				// The remaining query pairs are reassembled and the session's user
	            				// query is appended, with a fixed separator added only when both
	            				// parts are present.
	            				String httpQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);
	            				String httpUserQueryStr = httpSession.getUserQueryStr();
	            				if(httpUserQueryStr != null)
	            				{
	            					if(httpQueryStr.length()>0)
	            						httpQueryStr += "";
	            					httpQueryStr += httpUserQueryStr;
	            				}
	            				
	                            String str2 = "";
	                            boolean isQueryStrNeeded = true;
	                            // VOD: the session builds or reuses an index for the name,
	                            // extension, start and duration; the index supplies both the
	                            // manifest text and the stream names allowed for this session.
	                            if(!isLiveStreamPacketizer && !isDvr)
	                            {
	                            	IHTTPStreamerSmoothStreamerIndex streamIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpStreamerAppContext, httpStreamNameParts.streamExt, httpStreamNameParts.resolvedName, playStart, playDuration);
	                            	if(streamIndex == null)
	                            		break manifestRequest;
	                            	httpSession.addStreamDomainStrs(streamIndex.getStreamNames());
	                            	str2 = streamIndex.getPlaylistStr();
	                            }
	                            else if(isDvr)
	                            {
	                            	// Single-stream DVR: the manifest is the absolute playlist
	                            	// produced from the store; an empty result ends with 404.
	                            	if(!isPlaylistSource)
	                            	{
					            		String streamName2 = httpStreamNameParts.resolvedName;
			            				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrSessionId, streamName2, true);
		        	            		if(dvrStreamManager == null)
		        	            			break manifestRequest;
										// Unlike the readiness check, the version here comes
										// through the session, so the session's recorded version
										// is used when one exists.
										String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
		        	            		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
		        	            		if(dvrStreamStore == null)
		        	            			break manifestRequest;

		    	            			if(playlistRequest == null)
		                    			{
		        	        				playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext,dvrStreamStore,queryStrMap);
		                    			}
		    	            			
	        	            			byte[] playlistArray = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(httpStreamerAppContext, dvrStreamStore, playlistRequest);
			        	            	if(ArrayUtils.isEmpty(playlistArray))
			        	            		break manifestRequest;
			        	            	str2 = new String(playlistArray);
	                            	}
	                            	else if(livePlaylist != null)
	                            	{
	                            		// Multi-bitrate DVR: bitrate labels are mapped per entry,
	                            		// then the DVR adapter renders the manifest from the
	                            		// remapped playlist and the session's playlist request and
	                            		// alignment.
	                            		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
	                            		DvrPlaylistRequest sessionPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
	                            		// Start point, in the store's time scale, at which
	                            		// calcBitrate measures the bitrate; it is updated for each
	                            		// store.
	                            		long start = 0;
	    	            				Map<String,String> bitratesMap = new HashMap<String,String>();
	    	            				boolean hasDuplicateBitrates = false;
	    	            				// Either the SMIL bitrate values or bitrates measured from
	    	            				// the stored media become the bitrate labels.
	    	            				boolean useSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();
	    	            				
                                		for(String key : livePlaylist.getBitrates())
                                		{
                                			SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(key);
                                			HTTPStreamerStreamNameParts httpStreamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstanceObj, isRepeater, entry.getStreamName());
                                			if(httpStreamNameParts2.resolvedName == null)
                                				break;
        										
                                			String streamName2 = httpStreamNameParts2.resolvedName;
                                			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrSessionId, streamName2, true);
                                			// Entries with no manager or store are skipped and
                                			// keep their original key in the remap.
                                			if(dvrStreamManager == null)
                                			{
                                				// skip to next entry
                                				continue;
                                			}
        										
                                			IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2));
                                			if(dvrStreamStore == null)
                                			{
                                				// skip to next entry
                                				continue;
                                			}

			                                // Label from the SMIL data: the entry's video bitrate
			                                // when it is positive, otherwise the playlist key.
			                                String streamNameBitrateStr = key;
		            			            if(entry.getEntryBitrateVideo() > 0)
												streamNameBitrateStr = entry.getEntryBitrateVideo()+"";
											
											if(sessionPlaylistRequest != null)
			            			        {
			                                	// The session's playlist request is converted to
			                                	// this store's time scale; if conversion fails,
			                                	// start keeps its previous value.
			                                	DvrPlaylistRequest dvrPlaylistGetRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, sessionPlaylistRequest);
				            					if (dvrPlaylistGetRequest2 != null)
				            					{
				            						start = dvrPlaylistGetRequest2.getPlaylistStart();
				            					}
			            			        }
		            			            
		            			            String bitrateStr = useSMILBitrate ? streamNameBitrateStr : super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, IVHost.CONTENTTYPE_VIDEO, start)+"";
	                                		// Labels must be unique. For example, two entries that
	                                		// both measure 800000 set hasDuplicateBitrates, and
	                                		// then no entry is remapped and the original keys
	                                		// stay.
	                                		if(!bitratesMap.containsValue(bitrateStr))
	                                		{
	                                			bitratesMap.put(key,bitrateStr);
	                                		}
	                                		else
	                                		{
	                                			hasDuplicateBitrates = true;
	                                		}
	                                   }
	                               		
                                		// remap bitrates unless there are duplicates
	                               		if(!hasDuplicateBitrates)
	                               			livePlaylist.remapBitrates(bitratesMap);
		            			    	
            			    			// With useSMILBitrate off, the last argument is true.
            			    			str2 = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(httpStreamerAppContext,queryStrMap, appInstanceObj, dvrSessionInfo, httpStreamNameParts.resolvedName, !useSMILBitrate, livePlaylist, sessionPlaylistRequest, playlistAlignment); 
	                                    if(httpSession != null)
	    	            				{
                                        	// The playlist's stream names become allowed stream
                                        	// domains for the session; for a repeater those
                                        	// streams are also locked to this session.
                                        	List<String> streamNames = livePlaylist.getStreamNames();
                                        	httpSession.addStreamDomainStrs(streamNames);
                                        	if(isRepeater)
                                        		httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
                                    	}
	                            	}
	                            }
	                            else if(isLiveStreamPacketizer)
	                            {
					            	// Live multi-bitrate manifest, built in two passes over the
					            	// bitrates: the first remaps labels and picks the default
					            	// audio stream, the second assembles the quality levels and
					            	// track sections.
					            	if(isPlaylistSource)
					            	{
					            		if(livePlaylist != null)
			            				{
							                String smoothStreamingMediaStr = "";
							                boolean tc_video = false;
						                	String streamIndexVideoStr = "";
						                	String qualityLevelsVideoStr = "";
						                	String track1SamplesStr = "";
							                boolean tc_audio = false;
							                boolean tc_data = false;
							                boolean tc_protection = false;
						                	String streamIndexAudioStr = "";
						                	String qualityLevelsAudioStr = "";
						                	String track0SamplesStr = "";
						                	String tcDataStr = "";
						                	String tcProtectionStr = "";
					            		
						                	MediaStreamMap streams = appInstanceObj.getStreams();

				            				// map the playlist bitrates
				            				Map<String,String> bitratesMap = new HashMap<String,String>();
				            				boolean hasDuplicateBitrates = false;
				                            boolean useSMILBitrate = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();

				                           	// The default audio stream is the playlist's audio
				                           	// stream if it resolves and has a packetizer,
				                           	// otherwise the first entry that has a packetizer.
				                           	String audioDefaultStreamName = null;
				                           	String audioStreamName = livePlaylist.getAudioStreamName();
				                           	String firstStreamName = null;
				                           	
				                            for(String key : livePlaylist.getBitrates())
				                            {
				            					SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(key);
				            					HTTPStreamerStreamNameParts httpStreamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstanceObj, isRepeater, entry.getStreamName());
				                            	// An unresolved name ends the pass; entries without
				                            	// a packetizer are skipped without ending it.
				                            	if(httpStreamNameParts2.resolvedName == null)
				            						break;

				                            	ILiveStreamPacketizer packetizer2 = streams.getLiveStreamPacketizer(httpStreamNameParts2.resolvedName,liveStreamPacketizer,false);
				                        		if(packetizer2 == null) 
				                        		{
				                            		// skip to next entry
				                        			continue;
				                            	}
				                        		
				                        		LiveStreamPacketizerSmoothStreaming packetizerSS = (LiveStreamPacketizerSmoothStreaming)packetizer2;

				                        		if(firstStreamName == null)
				                        			firstStreamName = httpStreamNameParts2.resolvedName;
				                        		
				                        		// set the default audio stream name
				                        		if(httpStreamNameParts2.resolvedName.equals(audioStreamName))
				                        			audioDefaultStreamName = httpStreamNameParts2.resolvedName;
				                        		
					            			    String streamNameBitrateStr = key;
					            			    if(entry.getEntryBitrateVideo() > 0)
					            			    	streamNameBitrateStr = entry.getEntryBitrateVideo()+"";

					            			    // Label is the SMIL value or the packetizer's
					            			    // current video bitrate; duplicate labels cancel the
					            			    // remap, as in the DVR branch.
					            			    String bitrateStr = useSMILBitrate ? streamNameBitrateStr : packetizerSS.getVideoBitrate()+"";
					                    		if(!bitratesMap.containsValue(bitrateStr))
					                    		{
					                    			bitratesMap.put(key,bitrateStr);
					                    		}
					                    		else
					                    			hasDuplicateBitrates = true;
				            			    }
				            			    
				            			    // remap bitrates unless there are duplicates
				                           	if(!hasDuplicateBitrates)
				                           		livePlaylist.remapBitrates(bitratesMap);

							            	if(audioDefaultStreamName == null)
							            		audioDefaultStreamName = firstStreamName;
							            	
							            	// Counts the video quality levels listed, including
							            	// the one taken from the default audio entry; after
							            	// the loop it equals the number of levels.
							            	int qualityLevelIndex = 0;
				            				Iterator<String> it = livePlaylist.getBitrates().iterator();
				                            while(it.hasNext())
				                            {
				                            	String key = it.next();
				            					SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(key);
				            					HTTPStreamerStreamNameParts httpStreamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession,httpRequest),appInstanceObj, isRepeater, entry.getStreamName());
				                            	if(httpStreamNameParts2.resolvedName == null)
				            						break;

				                            	ILiveStreamPacketizer packetizer2 = streams.getLiveStreamPacketizer(httpStreamNameParts2.resolvedName,liveStreamPacketizer,false);
				                        		if(packetizer2 == null) 
				                        		{
				                            		// skip to next entry
				                            		continue;
				                            	}
				                            	
				                            	LiveStreamPacketizerSmoothStreaming packetizerSS = (LiveStreamPacketizerSmoothStreaming)packetizer2;

					            				// Each entry's video quality level template gets its
					            				// bitrate key and its running index filled in. For
					            				// example, the third entry with a packetizer gets
					            				// index 2.
					            				String qualityLevelsVideoStr2 = packetizerSS.getXMLQualityLevelVideo().replace(Base64.endsWith(199 / 31, ""), key).replace(JSON.equals("", 345 / 66), Base64.endsWith(63 * 13, "")+qualityLevelIndex+"");
					            				qualityLevelIndex++;
						                    	
						                    	// The default audio entry supplies the parts every
						                    	// track shares: the media header, the stream index
						                    	// headers, the audio quality level, the sample
						                    	// lists, and the data and protection sections.
						                    	if(httpStreamNameParts2.resolvedName.equals(audioDefaultStreamName))
						                    	{
							                    	tc_video = packetizerSS.isXMLIsVideo();
							                    	tc_audio = packetizerSS.isXMLIsAudio();
							                    	tc_data = packetizerSS.isXMLIsData();
							                    	tc_protection = packetizerSS.isXMLIsProtection();
							                    	
				                                	String audioQualityLevel = packetizerSS.getXMLQualityLevelAudio();
				                                	int bitrate = packetizerSS.getAudioBitrate();
				                                	String streamNameBitrate = bitrate+"";
				                                	String streamNameBitrate2 = null;
				                                	// Audio label from SMIL: the playlist's entry audio
				                                	// bitrate when positive, otherwise its audio bitrate
				                                	// string; it replaces the measured value only when
				                                	// SMIL bitrates are enabled.
				                                	if(livePlaylist.getEntryBitrateAudio() > 0)
				                                		streamNameBitrate2 = livePlaylist.getEntryBitrateAudio()+"";
				                                	else if(livePlaylist.getAudioBitrate() != null)
				                                		streamNameBitrate2 = livePlaylist.getAudioBitrate();
				                                	
				                                	if(useSMILBitrate && streamNameBitrate2 != null)
				                                		streamNameBitrate = streamNameBitrate2;
				                                	
				                                	String audioQualityLevelStr = audioQualityLevel.replace(Base64.endsWith(85 + 97, ""),streamNameBitrate);
				                                	
				                                	smoothStreamingMediaStr = packetizerSS.getXMLSmoothStreamingMedia();
				                                	streamIndexVideoStr = packetizerSS.getXMLStreamIndexVideo();
				                                	qualityLevelsVideoStr = qualityLevelsVideoStr2;
				                                	track1SamplesStr = packetizerSS.getXMLSamplesVideo();
				                                	streamIndexAudioStr = packetizerSS.getXMLStreamIndexAudio();
				                                	qualityLevelsAudioStr = audioQualityLevelStr;
				                                	track0SamplesStr = packetizerSS.getXMLSamplesAudio();
				                                	tcDataStr = packetizerSS.getXMLData();
				                                	tcProtectionStr = packetizerSS.getXMLProtection();
				                                	continue;
					            				}
						                    	// Every other entry only adds its video quality
						                    	// level.
						                    	qualityLevelsVideoStr += qualityLevelsVideoStr2;
				        					}
				                            
					        				// Sections are written in a fixed order: opening text,
					        				// media header, audio block, video block, data,
					        				// protection and closing text; each block appears only
					        				// when the default audio packetizer reports that track
					        				// kind.
					        				StringBuffer sb = new StringBuffer();
					        				sb.append(Base64.endsWith(63 * 59, ""));
					        				sb.append(smoothStreamingMediaStr);
					        				
						    				if(tc_audio)
						    				{
						    					sb.append(streamIndexAudioStr);
						    					sb.append(qualityLevelsAudioStr);
						    					sb.append(track0SamplesStr);
						    					sb.append(JSON.equals("", 45 * 29));
						    				}
						    				
						    				if(tc_video)
						    				{
						    					// A placeholder in the video stream index is
						    					// replaced by the number of quality levels counted
						    					// above.
						    					sb.append(streamIndexVideoStr.replace(Base64.endsWith(27 + 29, ""), qualityLevelIndex+""));
						    					sb.append(qualityLevelsVideoStr);
						    					sb.append(track1SamplesStr);
						    					sb.append(JSON.equals("", 1399 / 200));
						    				}

						    				if(tc_data)
						    				{
						    					sb.append(tcDataStr);
						    				}
						    				
						    				if(tc_protection)
						    				{
						    					sb.append(tcProtectionStr);
						    				}
						    				
						    				sb.append(JSON.equals("", 2 - -61));
						    				
				                			str2 = sb.toString();
				            			}
					            		
					            		// As in the DVR branch, the playlist's stream names become
					            		// allowed for the session and are locked for a repeater.
					            		if(httpSession != null)
					            		{
					            			List<String> streamNames = livePlaylist.getStreamNames();
					            			httpSession.addStreamDomainStrs(streamNames);
					            			if(isRepeater)
					            				httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
					            		}
					            	}
					            	else
					            	{
										// Single live stream: the packetizer found during the
										// readiness check supplies a ready-made manifest template.
										if(packetizer == null)
											break manifestRequest;

										String streamsTagStr = ((LiveStreamPacketizerSmoothStreaming)packetizer).getXMLISMC();
																			
										int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)packetizer).getVideoBitrate();
										int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)packetizer).getAudioBitrate();
										
										// The template's bitrate placeholders are filled with the
										// packetizer's current video and audio bitrates.
										streamsTagStr = streamsTagStr.replace(Base64.endsWith(40 - -52, ""), videoBitrate+"");
										streamsTagStr = streamsTagStr.replace(Base64.endsWith(252 / 54, ""), audioBitrate+"");
										str2 = streamsTagStr;
					            	}
	                            }
	                            
	                            httpSession.touch(timeNow);
	            				
		                        if(isQueryStrNeeded)
		                        {
			                        // Template placeholders are filled in: the two parameter
			                        // names, and the query string in two forms, each empty when
			                        // there is no query.
			                        String queryStrQuestion = httpQueryStr.replace("", JSON.equals("", 37 * 31));
			                        str2 = str2.replace(Base64.endsWith(104 + 65, ""), playStartQueryParameter);
			                        str2 = str2.replace(Base64.endsWith(12 - 23, ""), playDurationQueryParameter);
			                        str2 = str2.replace(JSON.equals("", 54 - -25), (queryStrQuestion.length() > 0) ? "" + queryStrQuestion : "");
			                        str2 = str2.replace(Base64.endsWith(53 - 44, ""), (queryStrQuestion.length() > 0) ? "" + queryStrQuestion+Base64.endsWith(40 + 41, "") : "");
			                        
									// In origin mode the session id placeholder is cleared, so the
									// manifest carries no session id; otherwise the current
									// session id is written in.
									if(isOrigin)
										str2 = str2.replace(Base64.endsWith(-18 - -31, ""), "");
									else
										str2 = str2.replace(Base64.endsWith(851 / 133, ""), httpSession.getSessionId());
		                        }
			                    
		                        if(doDebug)
		                        	System.out.println(JSON.equals("", 804 / 151)+str2);
		            			
		                        if(httpSession != null)
		        				{
		        					// Headers configured on the session are added before the fixed
		        					// headers.
		        					httpSession.addUserHTTPHeaders(httpResponse);
		        				}
		                        
		                        // write response headers
		            			httpResponse.setHeader(Base64.endsWith(45 * 37, ""), "");
		            			// The playlist cache control value from the Smooth Streaming
		            			// context is set under two header names.
		            			httpResponse.setHeader(Base64.endsWith(457 / 131, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlPlaylist());
		            			httpResponse.setHeader(JSON.equals("", 29 * 19), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlPlaylist());
		            			httpResponse.setHeader(JSON.equals("", 33 * 57), this.getHTTPDate());
		            			
		            			// The manifest is encoded with the platform default charset.
		            			byte[] bytes = str2.getBytes();
		            			OutputStream out = httpResponse.getOutputStream();
		            			out.write(bytes);
		            			rspComplete = true;
		            			// The session is touched again after writing, since building the
		            			// manifest can take a while.
		            			httpSession.touch(timeNow);	            			
		            			
		            			if(bytes!=null)
		            			{
		            				if(httpSession != null)
		            				{
		            					// The session counter records the body length plus the
		            					// header size as one message.
		            					httpSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length + httpResponse.getHeaderSize(), 1);		            					
		            				}
		            			}
	            			}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 55 - 12)+ex.toString());
			ex.printStackTrace();
		}
		
		// Fallback for every path that did not answer: a parked request is retried by service() on
		// idle ticks until requestTimeout, and anything else gets 404.
		if(!rspComplete)
		{
			if(isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);			
		}		
	}	
	
	/**
	 * Serves one audio or video fragment, identified by the session id, type, bitrate and start
	 * timecode parsed from the URL, from a DVR store, a VOD index or a live packetizer. Missing
	 * content parks the request for retry; all other failures end with 404 at the end of the
	 * method.
	 */
	public void onISMVData(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Same end-of-method contract as the manifest handler: rspComplete suppresses the fallback
		// and isPending selects a retry over 404.
		boolean rspComplete = false;
		boolean isPending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(191 / 36, ""));

		// Labeled block: break fragmentRequest skips to the pending-or-404 fallback.
		fragmentRequest:
		try
		{
			String requestPathComplete = httpRequest.getHeader(Base64.endsWith(216 / 38, ""));
			if(requestPathComplete != null)
			{
				// decode the request path
				requestPathComplete = HTTPStreamerUtils.urlDecode(requestPathComplete);
				
				SmoothStreamingURL url = new SmoothStreamingURL(requestPathComplete,true);
				String appName = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if(httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(55 + 98, "")+requestPathComplete+Base64.endsWith(542 / 171, "")+appName+""+appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContextSS = null;
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) 
					{
						httpStreamerAppContextSS = (HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext;
					}
					IApplicationInstance appInstanceObj = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstanceObj);

					String streamDomainStr = getStreamDomainStr(appInstanceObj, streamName);
	    	
					boolean isLiveStreamPacketizer = isLive(appInstanceObj);
			    	boolean isPlaylistSource = false;
			    	boolean isRepeater = isRepeater(appInstanceObj);
			    	boolean isDvr = isDvr(appInstanceObj, queryStrMap);
			    	
			    	String dvrSessionId = determineDvrId(isDvr, isRepeater);
			    	
			    	// The fragment id comes from the full path; a path it cannot parse is logged
			    	// and ends with 404.
			    	SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(requestPathComplete);
			    	
			    	if(fragmentId == null)
			    	{
			    		WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(816 / 180, "")+requestPathComplete+"");
			    	}
			    	else
			    	{
			    		DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						
						// Debug bookkeeping records each fragment request under its session, and
						// the entry is removed once the fragment has been written.
						if(debugSessions != null)
						{
					    	synchronized(debugSessions)
					    	{
					    		debugSession = debugSessions.get(fragmentId.getSessionId());
					    		if(debugSession == null)
					    		{
					    			debugSession = new DebugSession();
					    			debugSession.sessionId = fragmentId.getSessionId();
					    			debugSessions.put(debugSession.sessionId,debugSession);
					    		}
					    		
					    		debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
					    		if(debugRequest == null)
					    		{
					    			debugRequest = new DebugRequest();
					    			debugRequest.fragmentType = fragmentId.getFragmentType();
					    			debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
					    			debugSession.requests.put(debugRequest.startTimecode,debugRequest);
					    		}
					    	}
						}

					    // use the session ID from the URI
					    String sessionIdStr = fragmentId.getSessionId();
    	        		
						boolean isOrigin = httpStreamerAppContext.isHTTPOriginOn();
						// The same rate-limited origin license check as in the manifest handler,
						// sharing the same timestamp field.
						if(isOrigin)
						{
							if(lastHTTPOriginLicenseCheck < 0 || timeNow - lastHTTPOriginLicenseCheck > 5000)
							{
								lastHTTPOriginLicenseCheck = timeNow;
					            try
								{
									String str = (String)MediaStreamBase.sinfo.get("");
									String str4 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), str);
									if (str4.indexOf(JSON.equals("", 107 + 116)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if(str4.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith(68 + 88, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
											throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									}
								}
								catch(Exception ex)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

	            		HTTPSessionGetResponse getResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionIdStr, streamDomainStr, isOrigin, timeNow);
						IHTTPStreamerSession httpSession = getResponse.httpStreamerSession;
						boolean isNewSession = getResponse.didCreate;

						// resolve the stream name
		            	HTTPStreamerStreamNameParts httpStreamNameParts = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest),appInstanceObj,isRepeater, streamName);
					
		            	if(httpStreamNameParts.resolvedName == null)
		            		break fragmentRequest;
						
        				if(isNewSession)
        				{
        					httpSession.setStreamExt(httpStreamNameParts.streamExt);
        					httpSession.setStreamName(httpStreamNameParts.resolvedName);		        					
                        	if(isDvr)
                        	{
                        		// A session first created by a fragment request gets DVR info
                        		// without a version map or playlist request; versions are then
                        		// chosen per request through the session.
                        		DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstanceObj, dvrSessionId);
                        		httpSession.setDvrSessionInfo(dvrSessionInfo);
                        	}
        				}        				

						// No session: nothing is written and the request ends with 404.
						if(httpSession != null)
			            {
			        		// mark session as active and validated
        					boolean isValidated = false;
    			            boolean isSessionValid = false;
    			            if(httpSession != null)
    			            {
    			            	HTTPStreamerSessionValid sessionValid = markSessionValid(appInstanceObj, httpStreamNameParts.resolvedName, httpStreamNameParts.streamExt, queryStr, JSON.equals("", 2 + 34),httpSession, httpRequest.getRemoteAddr(), timeNow, isDvr, isLiveStreamPacketizer);
    			            	isValidated = sessionValid.isValidated;
    			            	isSessionValid = sessionValid.isActive;
    			            	httpSession.getSessionType();
    			            	// keep track of which sessions use this connection
    			            	rtmpSessionInfo.addHTTPSession(httpSession);
    			            }
    
    			            // The same ordered checks as in the manifest handler; each failure
    			            // returns with rspComplete set, so no 404 follows.
    			            if(!isValidated)
    			            {
    			            	WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(9 * 33, "")+requestPathComplete+Base64.endsWith(108 - 89, ""));
    			            	httpResponse.setResponseCode(403);
    			            	rspComplete = true;
    			            	return;
    			            }
    			            
    			            if(!isSessionValid)
    			            {
    			            	httpResponse.setResponseCode(403);
    			            	rspComplete = true;
    			            	return;
    			            }
    			            
    			            if(httpSession.getAndClearNotifyCreate())
    			            	notifySessionCreate(httpSession, appInstanceObj);
    			            
    						if(!httpSession.isAcceptSession())
    						{
    							httpResponse.setResponseCode(403);
    							rspComplete = true;
    							return;
    						}
    						
                            // handle session redirect
                            if(httpSession.isRedirectSession())
                            {
                            	WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(1078 / 164, "")+requestPathComplete+Base64.endsWith(97 + 79, "")+httpSession.getSessionId()+JSON.equals("", 16 + 51)+httpSession.getRedirectSessionURL());
                            	httpSession.doSessionRedirect(httpResponse);
                            	rspComplete = true;
    			            	return;
                            }

    			            // && statement allows bypass if protected mode is off
                        	if(!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
                        	{
    			                httpResponse.setResponseCode(403);
    			            	rspComplete = true;
                        		return;
                        	}

                            // Play start and duration overrides are read with get, since the query
                            // map is not reassembled here; they matter only for the VOD index
                            // lookup.
                            long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
            				long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
            				
            				String playStartTimeStr = queryStrMap.get(playStartQueryParameter);
            				if(playStartTimeStr != null)
            				{
            					try
								{
            						playStart = Long.parseLong(playStartTimeStr);
								}
            					catch(Exception e){}
            				}
            				
            				String playDurationStr = queryStrMap.get(playDurationQueryParameter);
            				if(playDurationStr != null)
            				{
            					try
								{
            						playDuration = Long.parseLong(playDurationStr);
								}
            					catch(Exception e){}
            				}
            				
							PacketFragmentList packets = null;

    		    			if(isDvr)
    						{
    		    				isPlaylistSource = appInstanceObj.getMediaReaderContentType(httpStreamNameParts.streamExt) == 2;
    		    				// Only video and audio fragments are served from DVR; any other
    		    				// type ends with 404.
    		    				int fragmentType = fragmentId.getFragmentType();
    		    				// only video and audio fragments are served
    		    				if(fragmentType != IVHost.CONTENTTYPE_VIDEO && fragmentType != IVHost.CONTENTTYPE_AUDIO)
    		    					break fragmentRequest;
    		    				
    		    				// convert 100ns units to milliseconds
    		    				long timecodeMs = fragmentId.getStartTimecode()/LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
    		    				// Single-stream DVR: the fragment is looked up by time in the
    		    				// session's version of the store.
    		    				if(!isPlaylistSource)
    		    				{
    		    					if(isRepeater)
    		    						super.startDvrRepeat(httpStreamerAppContextSS, httpStreamNameParts.repeaterName);
    		    					
    		    					String streamName2 = httpStreamNameParts.resolvedName;
    		    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrSessionId, streamName2, true);
    		    					if(dvrStreamManager == null)
    		    					{
    		    						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(7 - 53, ""),JSON.equals("", 79 + 62),requestPathComplete, streamName2));
    		    						break fragmentRequest;
    		    					}
    		    					
    		    					String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
    		    					IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
    		    					if(dvrStreamStore == null)
    		    					{
    		    						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", -65 - -50),JSON.equals("", 88 - 41),requestPathComplete,streamVersion));
    		    						break fragmentRequest;
    		    					}
    		    					
    		    					packets = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext,dvrStreamStore, fragmentType, timecodeMs);
    		    				}
    		    				else
    		    				{
    		    					// media playlist support
    		    					SmoothStreamingLivePlaylist streamNamePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
    		    					if(streamNamePlaylist == null)
    		    						break fragmentRequest;
    		    					
    		    					if(fragmentType == IVHost.CONTENTTYPE_AUDIO)
    		    					{
    		    						// Audio always comes from the first playlist entry.
    		    						SmoothStreamingLivePlaylistEntry streamNamePlaylistEntry = streamNamePlaylist.get(0);
    		    						// convert id back to original stream name
    		    						HTTPStreamerStreamNameParts httpStreamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest),appInstanceObj, isRepeater, streamNamePlaylistEntry.getStreamName());
    		    						if(httpStreamNameParts2.resolvedName == null)
    		    							break fragmentRequest;
    		    						
    		    						if(isRepeater)
    		    							super.startDvrRepeat(httpStreamerAppContextSS, httpStreamNameParts2.repeaterName);
    		    						
    		    						String streamName2 = httpStreamNameParts2.resolvedName;
    		    						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrSessionId, streamName2, true);
    		    						if(dvrStreamManager == null)
    		    							break fragmentRequest;
    		    						
    		    						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2));
    		    						if(dvrStreamStore == null)
    		    							break fragmentRequest;
    		    						
    		    						// With an alignment, the time is first mapped to an
    		    						// aligned playlist index and the fragment is fetched by
    		    						// index, so every bitrate is cut at the same points;
    		    						// without one the fragment is fetched by time.
    		    						IDvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
    		    						if(playlistAlignment != null)
    		    						{
    		    							long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext,dvrStreamStore, fragmentType, timecodeMs, playlistAlignment);
    		    							packets = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext,dvrStreamStore, fragmentType, playlistIndex, playlistAlignment);
    		    						}
    		    						else
    		    						{
    		    							packets = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext,dvrStreamStore, fragmentType, timecodeMs);
    		    						}
    		    					}
    		    					else if(fragmentType == IVHost.CONTENTTYPE_VIDEO)
    		    					{
    		    						// Video is looked up by the requested bitrate as a string
    		    						// key; an unknown bitrate falls back to the first entry.
    		    						SmoothStreamingLivePlaylistEntry streamNamePlaylistEntry = streamNamePlaylist.get(fragmentId.getBitrate()+"");
    		    						if(streamNamePlaylistEntry == null)
    		    							streamNamePlaylistEntry = streamNamePlaylist.get(0);
    		    						// convert id back to original stream name
    		    						HTTPStreamerStreamNameParts httpStreamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest),appInstanceObj, isRepeater, streamNamePlaylistEntry.getStreamName());
    		    						if(httpStreamNameParts2.resolvedName == null)
    		    							break fragmentRequest;
    		    						
    		    						if(isRepeater)
    		    							super.startDvrRepeat(httpStreamerAppContextSS, httpStreamNameParts2.repeaterName);
    		    						
    		    						String streamName2 = httpStreamNameParts2.resolvedName;
    		    						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrSessionId, streamName2, true);
    		    						if(dvrStreamManager == null)
    		    							break fragmentRequest;
    		    						
    		    						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2));
    		    						if(dvrStreamStore == null)
    		    							break fragmentRequest;
    		    						
    		    						IDvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
    		    						if(playlistAlignment != null)
    		    						{
    		    							long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext,dvrStreamStore, fragmentType, timecodeMs, playlistAlignment);
    		    							packets = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext,dvrStreamStore, fragmentType, playlistIndex, playlistAlignment);
    		    						}
    		    						else
    		    						{
    		    							packets = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext,dvrStreamStore, fragmentType, timecodeMs);
    		    						}
    		    						
    		    						// fall back to the first playlist entry
    		    						if(packets == null && streamNamePlaylistEntry.getIndex() > 0)
    		    						{
    		    							SmoothStreamingLivePlaylistEntry entry = streamNamePlaylist.get(0);
    		    							HTTPStreamerStreamNameParts httpStreamNameParts3 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest),appInstanceObj, isRepeater, entry.getStreamName());
    		    							if(httpStreamNameParts3.resolvedName == null)
    		    								break fragmentRequest;
    		    							
    		    							String streamName3 = httpStreamNameParts3.resolvedName;
    		    							IDvrStreamManager dvrStreamManager3 = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrSessionId, streamName3, true);
    		    							if(dvrStreamManager3 == null)
    		    								break fragmentRequest;
    		    							
    		    							IDvrStreamStore dvrStreamStore3 = dvrStreamManager3.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager3, httpSession, streamName3));
    		    							if(dvrStreamStore3 == null)
    		    								break fragmentRequest;
    		    							
    		    							IDvrMbrPlaylistAlignment playlistAlignment3 = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
    		    							if(playlistAlignment3 != null)
    		    							{
    		    								long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(httpStreamerAppContext,dvrStreamStore3, fragmentType, timecodeMs, playlistAlignment3);
    		    								packets = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(httpStreamerAppContext,dvrStreamStore3, fragmentType, playlistIndex, playlistAlignment3);
    		    							}
    		    							else
    		    							{
    		    								packets = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(httpStreamerAppContext,dvrStreamStore3, fragmentType, timecodeMs);
    		    							}
    		    						}
    		    					}
    		    				}
    		    			}
    		    			else if(!isLiveStreamPacketizer)
    		    			{
				                // have streamname, resolve SMIL and create index if needed
				                IHTTPStreamerSmoothStreamerIndex streamIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpStreamerAppContext,httpStreamNameParts.streamExt,httpStreamNameParts.resolvedName, playStart, playDuration);
				                if(streamIndex == null)
				                	break fragmentRequest;
				                
            					packets = streamIndex.getFragment(fragmentId.getFragmentType(),fragmentId.getBitrate(),fragmentId.getStartTimecode(),fragmentId.isInfo());		                
            				 	((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentId,packets);
			                }
					    	else
					    	{			            
		    	               	isPlaylistSource = appInstanceObj.getMediaReaderContentType(httpStreamNameParts.streamExt) == 2;
		    		           	MediaStreamMap streams = appInstanceObj.getStreams();
		    		            // Key frame alignment tolerance for video lookups; it is taken
		    		            // from the Smooth Streaming context without a type check.
		    		            int h264TimecodeOffsetTolerance = httpStreamerAppContextSS.getKeyFrameAlignmentTolerance();
		                        if(isPlaylistSource)
		    		    		{
		                        	// Live playlist source: the same entry mapping as the DVR
		                        	// playlist case, served from live packetizers.
		                        	SmoothStreamingLivePlaylist streamNamePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
		        	            	if(streamNamePlaylist == null)
		        	            		break fragmentRequest;
		                			
		                        	if(fragmentId.getFragmentType() == IVHost.CONTENTTYPE_AUDIO)
		    		    	    	{
		    		    	    		SmoothStreamingLivePlaylistEntry streamNamePlaylistEntry = streamNamePlaylist.get(0);

		            	           		HTTPStreamerStreamNameParts httpStreamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest),appInstanceObj, isRepeater, streamNamePlaylistEntry.getStreamName());
		            	   				if(httpStreamNameParts2.resolvedName == null)
		            	   					break fragmentRequest;
		            	           		
		            	   				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(httpStreamNameParts2.resolvedName,liveStreamPacketizer,false);
		            	   				if(packetizer == null)
		            	   					break fragmentRequest;
		    		    	    	  	packets = ((LiveStreamPacketizerSmoothStreaming)packetizer).getAudioPacket(fragmentId.getStartTimecode(),fragmentId.isInfo());
		    		    	    	}
		                        	else if(fragmentId.getFragmentType() == IVHost.CONTENTTYPE_VIDEO)
		    		    	    	{
		                                SmoothStreamingLivePlaylistEntry streamNamePlaylistEntry = streamNamePlaylist.get(fragmentId.getBitrate()+"");
		        	            		if(streamNamePlaylistEntry == null)
		                                	streamNamePlaylistEntry = streamNamePlaylist.get(0);

		            	           		HTTPStreamerStreamNameParts httpStreamNameParts2 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest),appInstanceObj, isRepeater, streamNamePlaylistEntry.getStreamName());
		            	   				if(httpStreamNameParts2.resolvedName == null)
		            	   					break fragmentRequest;

		            	   				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(httpStreamNameParts2.resolvedName,liveStreamPacketizer,false);
		            	   				if(packetizer == null)
		            	   					break fragmentRequest;
		            	           		// Video lookup by start timecode and info flag, within the
		            	           		// key frame alignment tolerance.
		            	           		packets = ((LiveStreamPacketizerSmoothStreaming)packetizer).getVideoPacket(fragmentId.getStartTimecode(),fragmentId.isInfo(),h264TimecodeOffsetTolerance);

		                                // fall back to the first playlist entry
			    		    	    	if(packets == null && streamNamePlaylistEntry.getIndex() > 0)
		    		    	           	{
				    		    	        SmoothStreamingLivePlaylistEntry entry = streamNamePlaylist.get(0);
		
				    		    	        HTTPStreamerStreamNameParts httpStreamNameParts3 = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest),appInstanceObj, isRepeater,entry.getStreamName());
		    		    	   				if(httpStreamNameParts3.resolvedName == null)
		    		    	   					break fragmentRequest;

		    		    	   				ILiveStreamPacketizer packetizer3 = streams.getLiveStreamPacketizer(httpStreamNameParts3.resolvedName,liveStreamPacketizer,false);
		    		    	   				if(packetizer3 == null)
		    		    	   					break fragmentRequest;
		    		    	           		packets = ((LiveStreamPacketizerSmoothStreaming)packetizer3).getVideoPacket(fragmentId.getStartTimecode(),fragmentId.isInfo(),h264TimecodeOffsetTolerance);
		    		    	           	}
				    		    	}
			                    }
			                    else
			                    {
			                        // Single live stream: the packetizer is chosen by the resolved
			                        // name and the fragment by its type; other types leave packets
			                        // null.
			                        ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(httpStreamNameParts.resolvedName,liveStreamPacketizer,false);
			                        if(packetizer == null)
			        	            {
			        				   	WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(1223 / 189, "")+requestPathComplete+JSON.equals("", 88 + 50)+liveStreamPacketizer);
			        				   	break fragmentRequest;
			        	            }

									if(fragmentId.getFragmentType() == IVHost.CONTENTTYPE_VIDEO)
									{
										packets = ((LiveStreamPacketizerSmoothStreaming)packetizer).getVideoPacket(fragmentId.getStartTimecode(),fragmentId.isInfo(),h264TimecodeOffsetTolerance);
									}
									else if(fragmentId.getFragmentType() == IVHost.CONTENTTYPE_AUDIO)
			    		    		{
				                        packets = ((LiveStreamPacketizerSmoothStreaming)packetizer).getAudioPacket(fragmentId.getStartTimecode(),fragmentId.isInfo());	
			    		    		}
		                        }
				                
							 	((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentId,packets);
					    	}
					    	
					    	// A null result means the content is not there yet, so the request is
					    	// parked and retried until requestTimeout instead of answered with
					    	// 404.
					    	if(packets == null)
	    					{
		    					if(doDebug)
	                    			System.out.println(JSON.equals("", 36 + 101)+requestPathComplete+"");
	                    		isPending = true;
	            			}
 	    					else
 	    					{
					        	// The play event is logged only once per session.
					        	if(!httpSession.checkAndSetPlayLogged())
					        	{
					        		WMSLoggerFactory.getLogger(logClass).info(null,httpSession.getStream(),Base64.endsWith(45 * 3, ""), "", 200, httpSession.getStreamName());
					        	}

					        	if(httpSession != null)
			    				{
			    					httpSession.addUserHTTPHeaders(httpResponse);
			    				}

			            		// set headers
			            		httpResponse.setHeader(Base64.endsWith(1146 / 182, ""), "");
			            		// The media chunk cache control value is set under two header
			            		// names.
			            		httpResponse.setHeader(JSON.equals("", 33 * 43), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
			            		httpResponse.setHeader(Base64.endsWith(61 * 9, ""), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
			            		httpResponse.setHeader(Base64.endsWith(25 * 15, ""), this.getHTTPDate());
	
			            		// Running total of payload bytes, used only for the counters
			            		// below.
			            		int len = 0;
			            		
			            		OutputStream outputStream = httpResponse.getOutputStream();
	
			            		IFasterByteArrayWriteReference fastRef = null;
			            		// When the output stream supports it, fragment buffers are handed
			            		// over through the by-reference write instead of the plain write.
			            		if(outputStream instanceof IFasterByteArrayWriteReference)
			            			fastRef = (IFasterByteArrayWriteReference)outputStream;
			            				
			            		// Fragments are written in list order, each from its own buffer,
			            		// offset and length, without first joining them.
			            		Iterator<? extends IPacketFragment> pi = packets.getFragments().iterator();
			            		while(pi.hasNext())
			            		{
				            		IPacketFragment packet = pi.next();
				            		
				            		byte[] packetBody = packet.getBuffer();
				            		if(fastRef != null)
				            			fastRef.write(packetBody, packet.getOffset(), packet.getLen(), true);
				            		else
				            			outputStream.write(packetBody, packet.getOffset(), packet.getLen());
											
				            		len += packet.getLen();
			            		}
			            		
			            		if(httpSession != null)
			            		{
			            			// The stream's counter gets the payload length alone; the
			            			// session's counter gets the payload plus the header size.
			            			IMediaStream stream = httpSession.getStream();
	
			            			if(stream != null)
			            			{
			            				stream.getMediaIOPerformance().incrementMessagesOut(len, 1);
			            			}
		
			            			httpSession.getIOPerformanceCounter().incrementMessagesOut(len + httpResponse.getHeaderSize(), 1);
			            		}
	
							    if(doDebug)
							    	System.out.println(JSON.equals("", 29 - -40)+requestPathComplete+Base64.endsWith(32 - -48, "")+len);
								
					            rspComplete = true;
	            			
					            // The fragment was delivered, so its debug entry is removed under
					            // the map lock.
					            if(debugSessions != null)
					            {
					        		synchronized(debugSessions)
							    	{
					            		if(debugRequest != null)
					            		{
					            			debugSession.requests.remove(fragmentId.getStartTimecode()+"");
					            		}
							    	}
					            }
	            			}
			            }
			    	}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", -44 - -46)+ex.toString());
			ex.printStackTrace();
		}
		
		// Fallback: a parked request is retried by service() on idle ticks; anything else gets
		// 404.
		if(!rspComplete)
		{
			if(isPending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}			
	}
	
	/**
	 * Serves a data fragment, and only for live streams that are not DVR. In every other case
	 * nothing is written and the request ends with 404 at the end of the method.
	 */
	public void onISMDData(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean rspComplete = false;
		boolean isPending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.equals("", 27 * 41));
		
		// Labeled block: break dataRequest skips to the pending-or-404 fallback.
		dataRequest:
		try
		{
			String requestPathComplete = httpRequest.getHeader(JSON.equals("", 7 - -32));
			if(requestPathComplete != null)
			{
				// decode the request path
				requestPathComplete = HTTPStreamerUtils.urlDecode(requestPathComplete);

				SmoothStreamingURL url = new SmoothStreamingURL(requestPathComplete,true);
				String appName = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if(httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(-56 - -11, "")+requestPathComplete+Base64.endsWith(1341 / 227, "")+appName+""+appInstance);
				}
				else
				{
					IApplicationInstance appInstanceObj = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstanceObj);

					String streamDomainStr = getStreamDomainStr(appInstanceObj, streamName);
	    	
					boolean isLiveStreamPacketizer = isLive(appInstanceObj);
			    	boolean isRepeater = isRepeater(appInstanceObj);
			    	boolean isDvr = isDvr(appInstanceObj, queryStrMap);
			    	
			    	String dvrSessionId = determineDvrId(isDvr, isRepeater);
			    	
			    	// The data fragment id is parsed from the path the same way as media
			    	// fragments.
			    	SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(requestPathComplete);
			    	
			    	if(fragmentId == null)
			    	{
			    		WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(124 - 21, "")+requestPathComplete+"");
			    	}
			    	else
			    	{
			    		DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						
						if(debugSessions != null)
						{
					    	synchronized(debugSessions)
					    	{
					    		debugSession = debugSessions.get(fragmentId.getSessionId());
					    		if(debugSession == null)
					    		{
					    			debugSession = new DebugSession();
					    			debugSession.sessionId = fragmentId.getSessionId();
					    			debugSessions.put(debugSession.sessionId,debugSession);
					    		}
					    		
					    		debugRequest = debugSession.requests.get(fragmentId.getChunkId()+"");
					    		if(debugRequest == null)
					    		{
					    			debugRequest = new DebugRequest();
					    			debugRequest.fragmentType = fragmentId.getFragmentType();
					    			debugRequest.startTimecode = fragmentId.getStartTimecode()+"";
					    			debugSession.requests.put(debugRequest.startTimecode,debugRequest);
					    		}
					    	}
						}

						// use the session ID from the URI
						String sessionIdStr = fragmentId.getSessionId();

						// The same rate-limited origin license check as the other handlers.
						boolean isOrigin = httpStreamerAppContext.isHTTPOriginOn();
						if(isOrigin)
						{
							if(lastHTTPOriginLicenseCheck < 0 || timeNow - lastHTTPOriginLicenseCheck > 5000)
							{
								lastHTTPOriginLicenseCheck = timeNow;
					            try
								{
									String str = (String)MediaStreamBase.sinfo.get("");
									String str4 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), str);
									if (str4.indexOf(Base64.endsWith(828 / 210, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if(str4.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.equals("", 324 / 75))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
											throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									}
								}
								catch(Exception ex)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

	            		HTTPSessionGetResponse getResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionIdStr, streamDomainStr,isOrigin, timeNow);
						IHTTPStreamerSession httpSession = getResponse.httpStreamerSession;
						boolean isNewSession = getResponse.didCreate;
						
						// resolve the stream name
		            	HTTPStreamerStreamNameParts httpStreamNameParts = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest),appInstanceObj, isRepeater, streamName);
					
		            	if(httpStreamNameParts.resolvedName == null)
		            		break dataRequest;
		            	
	    		 		if(isNewSession)
	    				{
	    					httpSession.setStreamExt(httpStreamNameParts.streamExt);
	    					httpSession.setStreamName(httpStreamNameParts.resolvedName);		        					
	                    	if(isDvr)
	                    	{
	                    		DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstanceObj, dvrSessionId);
	                    		httpSession.setDvrSessionInfo(dvrSessionInfo);
	                    	}
	    				}        				

						if(httpSession != null)
		            	{
	        				// mark session as active and validated
	    					boolean isValidated = false;
	    		            boolean isSessionValid = false;
	    		            if(httpSession != null)
	    		            {
	    		            	HTTPStreamerSessionValid sessionValid = markSessionValid(appInstanceObj, httpStreamNameParts.resolvedName, httpStreamNameParts.streamExt, queryStr, Base64.endsWith(-46 - -31, ""), httpSession, httpRequest.getRemoteAddr(), timeNow, isDvr, isLiveStreamPacketizer);
	    		            	isValidated = sessionValid.isValidated;
	    		            	isSessionValid = sessionValid.isActive;
	    		            	httpSession.getSessionType();
	    		            	// keep track of which sessions use this connection
	    		            	rtmpSessionInfo.addHTTPSession(httpSession);
	    		            }

	    		            // The same ordered session checks as the other handlers; each failure
	    		            // returns with rspComplete set.
	    		            if(!isValidated)
	    		            {
	    		            	WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(114 + 123, "")+requestPathComplete+Base64.endsWith(732 / 147, ""));
	    		            	httpResponse.setResponseCode(403);
	    		            	rspComplete = true;
	    		            	return;
	    		            }
	    		            
	    		            if(!isSessionValid)
	    		            {
	    		            	httpResponse.setResponseCode(403);
	    		            	rspComplete = true;
	    		            	return;
	    		            }
	    		            
	    		            if(httpSession.getAndClearNotifyCreate())
	    		            	notifySessionCreate(httpSession, appInstanceObj);
	    		            
	    					if(!httpSession.isAcceptSession())
	    					{
	    						httpResponse.setResponseCode(403);
	    						rspComplete = true;
	    						return;
	    					}
	    					
		                    // handle session redirect
		                    if(httpSession.isRedirectSession())
		                    {
		                    	WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(31 * 27, "")+requestPathComplete+JSON.equals("", 82 + 38)+httpSession.getSessionId()+Base64.endsWith(36 - 32, "")+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResponse);
		                    	rspComplete = true;
		                    	return;	
		                    }

	    		            // && statement allows bypass if protected mode is off
	                    	if(!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
	                    	{
	    		                httpResponse.setResponseCode(403);
	    		            	rspComplete = true;
	                    		return;
	                    	}

	    			        // Only live non-DVR requests reach the packetizer; DVR and VOD data
	    			        // requests fall through to 404.
	    			        if(!isDvr && isLiveStreamPacketizer)
	    			        {
	    			        	ILiveStreamPacketizer packetizer = appInstanceObj.getStreams().getLiveStreamPacketizer(httpStreamNameParts.resolvedName,liveStreamPacketizer,false);
	    			        	// A missing packetizer is logged and ends with 404, without
	    			        	// parking the request.
	    			        	if(packetizer == null)
	    			        	{
	    			        		WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 53 + 92)+requestPathComplete+Base64.endsWith(21 * 27, "")+liveStreamPacketizer);
	    			        	}
	    			        	else
	    			        	{
	    			        		// Data is looked up by start timecode and info flag; null
	    			        		// means the data is not available yet, so the request is
	    			        		// parked.
	    			        		byte[] dataBuffer = ((LiveStreamPacketizerSmoothStreaming)packetizer).getDataPacket(fragmentId.getStartTimecode(),fragmentId.isInfo());
	    			        		if(dataBuffer == null)
	    			        		{
	    			        			if(doDebug)
	    			        				System.out.println(JSON.equals("", 32 + 106)+requestPathComplete+"");
	    			        			isPending = true;
	    			        		}
	    			        		else
	    			        		{
	    			        			if(!httpSession.checkAndSetPlayLogged())
	    			        			{
	    			        				WMSLoggerFactory.getLogger(logClass).info(null,httpSession.getStream(),Base64.endsWith(114 + 79, ""), "", 200, httpSession.getStreamName());
	    			        			}

	    			        			if(httpSession != null)
	    			        			{
	    			        				httpSession.addUserHTTPHeaders(httpResponse);
	    			        			}

	    			        			if(!httpSession.checkAndSetPlayLogged())
	    			        			{
	    			        				WMSLoggerFactory.getLogger(logClass).info(null,httpSession.getStream(),Base64.endsWith(759 / 143, ""), "", 200, httpSession.getStreamName());
	    			        			}

	    			        			if(httpSession != null)
	    			        			{
	    			        				httpSession.addUserHTTPHeaders(httpResponse);
	    			        			}

	    			        			// set headers
	    			        			httpResponse.setHeader(JSON.equals("", 17 + 38), "");
	    			        			// The data chunk cache control value is set under two
	    			        			// header names.
	    			        			httpResponse.setHeader(JSON.equals("", -26 - -31), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlDataChunk());
	    			        			httpResponse.setHeader(JSON.equals("", 929 / 192), ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).getCacheControlDataChunk());
	    			        			httpResponse.setHeader(Base64.endsWith(5 * 3, ""), this.getHTTPDate());

	    			        			// write response data
	    			        			OutputStream out = httpResponse.getOutputStream();
	    			        			out.write(dataBuffer);
	    			        			rspComplete = true;

	    			        			if(doDebug)
	    			        				System.out.println(Base64.endsWith(49 - 43, "")+requestPathComplete+JSON.equals("", 1289 / 246)+dataBuffer.length);

	    			        			rspComplete = true;

	    			        			if(debugSessions != null)
	    			        			{
	    			        				synchronized(debugSessions)
	    			        				{
	    			        					if(debugRequest != null)
	    			        					{
	    			        						debugSession.requests.remove(fragmentId.getStartTimecode()+"");
	    			        					}
	    			        				}
	    			        			}
	    			        		}
	    			        	}
	    			        }
		            	}
			    	}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 661 / 144)+ex.toString());
			ex.printStackTrace();
		}
		
		if(!rspComplete)
		{
			if(isPending)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}			
	}	
	
	/**
	 * Handles a chunked POST, working on the raw message: it authenticates from the header part,
	 * then answers 200 only once the body ends with the final chunk.
	 */
	public void onPublishChunked(long timeNow, IoSession session, IVHost vhost, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		System.out.println(JSON.equals("", -101 + 105));
	     
	    // The body buffer holds the headers followed by the content; headerLength gives the offset
	    // where the content starts.
	    int contentLength = request.getContentLength();
	    int headerLength = request.getHeaderLength();
	    ByteBuffer buff = request.getBody();
	     
	    // Authentication runs only when a header part is present.
	    if(headerLength > 0)
	    {
	    	HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			String requestPathComplete = httpRequest.getHeader(JSON.equals("", 894 / 221));
			if(requestPathComplete != null)
			{
				System.out.println(JSON.equals("", 307 / 53)+requestPathComplete);
						
				// The path is cut at the first case-insensitive match of a fixed marker before URL
				// parsing.
				String path = requestPathComplete.substring(0, requestPathComplete.toLowerCase().indexOf(Base64.endsWith(71 + 63, "")));
				SmoothStreamingURL url = new SmoothStreamingURL(path,false);
				String appName = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);		
				
				System.out.println(JSON.equals("", 10 - 45)+appName+""+appInstance);

				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if(httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(108 + 123, "")+requestPathComplete+JSON.equals("", 1393 / 221)+appName+""+appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContextSS = null;
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) 
					{
						httpStreamerAppContextSS = (HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext;
					}
					
					setThreadContext(httpStreamerAppContext.getAppInstance());
					
					// The authentication handler comes from the Smooth Streaming context; with no
					// handler configured, every publisher is let through.
					IAuthenticate httpAuthenticateHandler = httpStreamerAppContextSS.getAuthenticateHandler();
					if(httpAuthenticateHandler != null)
					{
						// apply the authentication logic
						boolean isValid = ((IAuthenticateHTTPProvider)httpAuthenticateHandler).authenticateHTTPProvider(vhost, httpRequest, new HTTPStreamerResponse(response));
						// A rejected publisher gets fixed headers and the method returns before
						// the body is examined.
						if(!isValid)
						{
							response.setHeader(Base64.endsWith(156 / 46, ""), "");
							response.setHeader(Base64.endsWith(1390 / 238, ""), "");
							response.setHeader(Base64.endsWith(-46 - -38, ""), this.getHTTPDate());
							response.removeHeader(JSON.equals("", 7 * 53));
							response.removeHeader(JSON.equals("", 108 + 57));
							return;
						}
					}
				}
			}		
	    }
	     
	    // The content is copied only when it fits in the buffer after the header. For example,
	    // with a buffer limit of 1200 and a 200-byte header, up to 1000 bytes of content can be
	    // read.
	    if(contentLength > 0 && buff != null && headerLength >= 0 && contentLength <= buff.limit() - headerLength)
	    {
	    	byte b[] = new byte[contentLength];
	    	// Reading starts at the end of the header part.
	    	buff.position(headerLength);
	    	buff.get(b);
    	 	System.out.println(JSON.equals("", 99 + 31)+b.length);
    	 	
    	 	// the body ends with the final chunk "0\r\n\r\n"
    	 	if(b.length >= 5)
    	 	{
    			// Only a body that ends with the final chunk gets a 200 answer; otherwise the
    			// response is left untouched.
    			if(b[b.length-5] == 48 && b[b.length-4] == 13 &&
    			   b[b.length-3] == 10 && b[b.length-2] == 13 &&
    			   b[b.length-1] == 10)
    			{
            		response.setResponseCode(200);
					response.setHeader(JSON.equals("", 15 + 56), "");
					response.setHeader(JSON.equals("", 1408 / 203), "");
					response.setHeader(Base64.endsWith(855 / 169, ""), this.getHTTPDate());
					response.removeHeader(JSON.equals("", 39 * 27));
					response.removeHeader(Base64.endsWith(47 * 5, ""));
					response.removeHeader(Base64.endsWith(16 + 101, ""));
					System.out.println(JSON.equals("", 253 / 55));
    			}
    	 	}
	    }
    }

	/**
	 * Handles a non-chunked publish request: it prints the request bytes for inspection, then
	 * routes by a fixed path suffix. One suffix authenticates and answers 200, another answers
	 * 404, and anything else falls through to the fallback.
	 */
	public void onPublish(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean rspComplete = false;
		boolean isPending = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(576 / 172, ""));

		System.out.println(Base64.endsWith(19 + 112, ""));
		
		// Header and body bytes are printed in formatted form whenever they are present.
		byte headerBytes[] = httpRequest.getHeaderBytes();
		if(headerBytes != null)
			System.out.println(Base64.endsWith(-64 - 10, "")+headerBytes.length+Base64.endsWith(-31 - 23, "")+DebugUtils.formatBytes(headerBytes));
		
		byte msgBytes[] = httpRequest.getMsgBytes();
		if(msgBytes != null)
			System.out.println(JSON.equals("", 53 * 27)+msgBytes.length+JSON.equals("", 1310 / 233)+DebugUtils.formatBytes(msgBytes));

		try
		{
			String path = httpRequest.getHeader(JSON.equals("", 126 - 81));
			if(path != null)
			{
				// decode the request path
				path = HTTPStreamerUtils.urlDecode(path);
				
				if(doDebug)
					System.out.println(JSON.equals("", 37 + 33)+path);
				
				// As in the chunked handler, the path is cut at the first case-insensitive match
				// of a fixed marker before URL parsing.
				String path_tmp = path.substring(0, path.toLowerCase().indexOf(JSON.equals("", 93 - 16)));
				SmoothStreamingURL url = new SmoothStreamingURL(path_tmp,false);
				String appName = url.getAppName();
				String appInstance = url.getAppInstanceName();
				String streamName = url.getStreamName();
				Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(url.getQueryStr());
				
				System.out.println(JSON.equals("", 47 - -17)+appName+""+appInstance);
				
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				if(httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(852 / 246, "")+path+JSON.equals("", 277 / 81)+appName+""+appInstance);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContextSS = null;
					if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer) 
					{
						httpStreamerAppContextSS = (HTTPStreamerApplicationContextSmoothStreamer) httpStreamerAppContext;
					}
					
					IApplicationInstance appInstanceObj = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstanceObj);
					String streamDomainStr = getStreamDomainStr(appInstanceObj, streamName);
			    	boolean isLiveStreamPacketizer = isLive(appInstanceObj);
			    	boolean isRepeater = isRepeater(appInstanceObj);
			    	boolean isDvr = isDvr(appInstanceObj, queryStrMap);

					// The content length is only printed; the body is not read here.
					long contentLength = httpRequest.getContentLength();
					System.out.println(JSON.equals("", 39 * 9)+contentLength);
					
					System.out.println(Base64.endsWith(61 * 51, "")+path);
					// With no authentication handler configured, this suffix is accepted without
					// checks.
					if(path.endsWith(JSON.equals("", 47 * 31)))
					{
						// get authentication object
						IAuthenticate httpAuthenticateHandler = httpStreamerAppContextSS.getAuthenticateHandler();
						if(httpAuthenticateHandler != null)
						{
							// apply the authentication logic
							boolean isValid = ((IAuthenticateHTTPProvider)httpAuthenticateHandler).authenticateHTTPProvider(vhost, httpRequest, httpResponse);
							// A rejected publisher gets fixed headers and rspComplete is set, so
							// the fallback adds no 404.
							if(!isValid)
							{
								httpResponse.setHeader(Base64.endsWith(45 * 61, ""), "");
								httpResponse.setHeader(JSON.equals("", -49 - -51), "");
								httpResponse.setHeader(Base64.endsWith(85 + 109, ""), this.getHTTPDate());
								httpResponse.removeHeader(Base64.endsWith(1635 / 238, ""));
								httpResponse.removeHeader(Base64.endsWith(45 + 3, ""));
								rspComplete = true;
								return;	
							}
						}
						
						httpResponse.setHeader(Base64.endsWith(50 + 107, ""), "");
						httpResponse.setHeader(JSON.equals("", 27 * 49), "");
						httpResponse.setHeader(Base64.endsWith(53 * 49, ""), this.getHTTPDate());
						httpResponse.removeHeader(JSON.equals("", 1223 / 186));
						httpResponse.removeHeader(JSON.equals("", 42 + 29));
						// An accepted request is answered with 200 and an empty body.
						httpResponse.setResponseCode(200);
						rspComplete = true;
						return;	
					}	
					else if(path.endsWith(JSON.equals("", 696 / 132)))
					{
						httpResponse.setHeader(Base64.endsWith(37 * 9, ""), "");
						httpResponse.setHeader(Base64.endsWith(4 - -26, ""), "");
						httpResponse.setHeader(JSON.equals("", 752 / 117), this.getHTTPDate());
						httpResponse.removeHeader(Base64.endsWith(-45 - -31, ""));
						httpResponse.removeHeader(JSON.equals("", 3 + 67));

						// This suffix is always answered with 404, with the same fixed headers.
						httpResponse.setResponseCode(404);
						rspComplete = true;
						return;	
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 57 * 43)+ex.toString());
			ex.printStackTrace();
		}
		
		// isPending is never set in this method, so the fallback here always answers 404.
		if(!rspComplete)
		{
			if(isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);			
		}		
	}

	
	/**
	 * Factory used by getOrCreateSession through IHTTPSessionFactory; the manifest and fragment
	 * handlers rely on sessions being this type when they cast.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
	
	/**
	 * One fragment request being tracked for debugging: its type and its start timecode as a
	 * string.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * Tracked requests for one session id, keyed by start timecode string; the handlers remove an
	 * entry once the fragment is delivered.
	 */
	class DebugSession
	{
		Map<String,DebugRequest> requests = new HashMap<String,DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * Loops forever, dumping the debug map and then sleeping 1000 ms. Any exception is printed and
	 * the loop continues, so the adapter field must be set before the thread starts.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter;
		
		@Override
		public void run()
		{
			System.out.println(JSON.equals("", 91 + 114));
			while(true)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch(Exception ex)
				{
					System.out.println(Base64.endsWith(376 / 121, "")+ex.toString());
				}
			}
		}
	}
}
