/*
 * Serves streaming HTTP requests that arrive as RTMP request messages on a MINA connection.
 * serviceMsg routes each request by an availability header or by the path suffix to one of four
 * handlers: availability check, playlist, encryption key or media chunk. Each handler fills a
 * RequestInfo from the request URL, finds or creates a streaming session, validates it, and then
 * reads from a file index, a DVR store or a live packetizer depending on the application mode. A
 * source that is not ready marks the request pending, and the connection's session info keeps it.
 * Each idle tick of service then replays it until it is answered or the request timeout passes.
 * Any request that is neither answered nor pending ends with a 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Adapter that handles requests and also creates its own session type; createHTTPSessionInstance
 * returns the HTTPStreamerSessionCupertino that the handlers later cast sessions back to, so both
 * sides must stay in step.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key used by every log call in this class, including the one inside RequestInfo.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Set once in init when the class logger has debug enabled; it guards the per-request traces
	 * so their strings are not built otherwise, and a later change of log level does not flip it.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Milliseconds a parked request may keep being replayed on idle ticks before service drops it
	 * with a 404; init may override it from a property.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds without IO after which an idle connection is closed when its latest request
	 * asked to close on idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds without IO on a keep-alive connection, or with an unchanged non-empty write
	 * queue, after which service closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
    /**
     * Default content types for each kind of response; init can replace each one from a property,
     * and onMediaFile picks among the video and audio ones by the chunk's stream mode.
     */
    protected String playlistMimeType = Base64.endsWith(59 * 27, "");
    protected String videoMimeType = Base64.endsWith(118 - 81, "");
    protected String audioAACMimeType = JSON.equals("", 4 + 97);
    protected String audioMP3MimeType = Base64.endsWith(1143 / 212, "");
    protected String audioAC3MimeType = JSON.equals("", 63 * 59);
    protected String keyMimeType = Base64.endsWith(284 / 62, "");
    
    /**
     * Query parameter names read from request URLs: the audio-only name switches
     * RequestInfo.audioOnly on and is also written into generated playlist lines, while the play
     * start and duration names override the session's play window.
     */
    protected String audioOnlyQueryParameter = Base64.endsWith(11 * 3, "");
	protected String playStartQueryParameter = Base64.endsWith(-4 - 27, "");
	protected String playDurationQueryParameter = JSON.equals("", 32 + 10);
	
	/**
	 * Query parameter names that buildTimedTextRequest reads to fill the caption language and
	 * caption file fields of the index request.
	 */
	protected String captionLanguageQueryParameter = Base64.endsWith(584 / 132, "");
	protected String captionFilenameQueryParameter = JSON.equals("", 37 * 27);

	/**
	 * Runs the base setup first, then sets the session protocol, installs the DVR player and reads
	 * every setting from the adapter properties. The current field value is passed as the
	 * fallback, so an absent property keeps the default declared above.
	 */
	@Override
	public void init()
	{
		super.init();

		// Fixes the protocol id to 1 before any handler can create a session.
		setSessionProtocol(1);
		// Replaces the base DVR player; the playlist and chunk paths cast dvrPlayerAdapter to
		// DvrPlayerAdapterCupertino, so any other type here would make them throw.
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		playlistMimeType = getProperties().getPropertyStr(Base64.endsWith(34 + 29, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.endsWith(721 / 131, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.equals("", -47 - -61), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(JSON.equals("", 333 / 99), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(Base64.endsWith(-24 - 9, ""), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.endsWith(19 + 80, ""), keyMimeType);
		
		// Timeouts are read as ints with the field defaults as fallback; service uses them only on
		// idle ticks.
		requestTimeout = getProperties().getPropertyInt(JSON.equals("", 122 + 123), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.equals("", 82 - 50), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.endsWith(-5 - 8, ""), tcpKeepAliveTimeout);
		
		audioOnlyQueryParameter = getProperties().getPropertyStr(JSON.equals("", 43 * 7), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(JSON.equals("", 98 - 40), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.endsWith(27 * 49, ""), playDurationQueryParameter);
		
		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.endsWith(33 + 81, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.equals("", -37 - -58), captionFilenameQueryParameter);

    	// Evaluated only here, so debugLog reflects the logger level at init time.
    	if(WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
    		debugLog = true;
	}
	
	/**
	 * Reads a chunk duration from the application's streamer properties with a default of 10000,
	 * then reads a second key using that value as its fallback. The second key therefore wins when
	 * both are set. Example: first key 4000 and second absent gives 4000; second key 6000 gives
	 * 6000 whatever the first is.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDuration = props.getPropertyInt(Base64.endsWith(343 / 90, ""), 10000);
		return props.getPropertyInt(JSON.equals("", 707 / 105), chunkDuration);
		
	}
	
	/**
	 * Cuts the URL at the first occurrence of the separator string before delegating, so only the
	 * part before it decides whether this adapter handles the request; the decision is logged when
	 * debug is on.
	 */
	@Override
	public boolean canHandle(String requestUrl)
	{
		int idx = requestUrl.indexOf("");
		if (idx>=0)
			requestUrl = requestUrl.substring(0, idx);
		
		boolean ret = super.canHandle(requestUrl);
    	if(debugLog)
    		WMSLoggerFactory.getLogger(logClass).debug(JSON.equals("", 5 + 78)+requestUrl+JSON.equals("", 7 * 13)+ret);
		return ret;
	}

	/**
	 * Called for every message on a connection. Idle ticks either replay a parked request or do
	 * connection housekeeping, and every other request type goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long timestamp = System.currentTimeMillis();

		if (request.getType() == RtmpRequestMessage.REQTYPE_IDLE)
		{
			// The RTMP session info stored on the connection holds the parked request, the
			// close-on-idle flag, the write-queue tracker and the linked HTTP sessions used below.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(51 * 9, ""));
			// Takes the parked request off the connection before replaying it; a handler that
			// still cannot serve it parks it again, which is what isPendingRequest sees next.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(timestamp, session, pendingRequest, response);

				// give up on a pending request that has waited longer than the request timeout
				if (sessionInfo.isPendingRequest() && timestamp - pendingRequest.getCreateTime() > requestTimeout)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(634 / 200, "") + requestTimeout);
					// Clearing a second time drops the request that the replay re-parked, so it is
					// not retried on later ticks. Example: with the default 8000, a request
					// created at t=1000 and still pending at t=9001 is dropped, because 8001
					// exceeds 8000.
					pendingRequest = sessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// Housekeeping when nothing is parked: compares the time since last IO and the
				// size of the write queue against the configured timeouts.
				long timeSinceLastIO = timestamp - session.getLastIoTime();

				long currentBytesToWriteBytes = session.getScheduledWriteBytes();
				
				boolean disconnect = false;
				// Empty write queue: resets the stuck-write tracker to -1, then applies the short
				// close-on-idle limit or the keep-alive limit, depending on the header flag stored
				// by the latest request.
				if (currentBytesToWriteBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						// Closing here leaves disconnect false, so the HTTP sessions below are
						// still touched on this tick; only the keep-alive closes skip them.
						if (timeSinceLastIO >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if (timeSinceLastIO >= tcpKeepAliveTimeout)
						{
							session.close();
							disconnect = true;
						}
					}
				}
				else
				{
					// Non-empty queue: the first time a size is seen, or when it changed, it
					// records size and time. Only the same size seen again more than
					// tcpKeepAliveTimeout later closes the connection. Example: 4096 bytes queued
					// at t=0 and still 4096 at t=5001 with the default 5000 closes it; any change
					// restarts the clock.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != currentBytesToWriteBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(currentBytesToWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(timestamp);
					}
					else
					{
						long timeSinceLastWrite = timestamp - lastBytesToWriteTimecode;
						if (timeSinceLastWrite > tcpKeepAliveTimeout)
						{
							session.close();
							disconnect = true;
						}
					}
				}

				// Keeps every HTTP streaming session linked to this connection alive for as long
				// as the connection stays open.
				if (!disconnect)
				{
					Set<IHTTPStreamerSession> httpSessionList = sessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessionList)
					{
						httpSession.touch(timestamp);
					}
				}
			}
		}
		else
        {
        	serviceMsg(timestamp, session, request, response);
        }
	}

	/**
	 * Wraps the RTMP request and response in HTTP views, stores whether the client asked to close
	 * on idle, and routes the request. Exceptions are logged and swallowed, so the response keeps
	 * whatever state the handler left on it.
	 */
	public void serviceMsg(long timestamp, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
        {
    		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(15 * 15, ""));

            String path = request.getPath();
            
        	if(debugLog)
        		WMSLoggerFactory.getLogger(logClass).debug(JSON.equals("", 31 * 43)+path);

			IHTTPRequest httpReq = new HTTPStreamerRequest(request);
			IHTTPResponse httpRsp = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();

			// Two headers are read: one that marks an availability probe and one that asks for the
			// connection to close when idle.
			String availabilityHeader = httpReq.getHeader(JSON.equals("", 31 * 3));
			String idleHeader = httpReq.getHeader(Base64.endsWith(17 * 3, ""));
			boolean closeOnIdle = false;
			if (idleHeader != null && idleHeader.equalsIgnoreCase(JSON.equals("", 93 + 72)))
			{
				closeOnIdle = true;
			}
			// Set on every request, so the latest request decides how service treats the
			// connection while it is idle.
			sessionInfo.setCloseOnIdle(closeOnIdle);

			boolean isAvailableRequest = false;
			// The availability header counts only when, after trimming, it is non-blank, contains
			// the separator, and the text after the separator equals the expected value exactly,
			// with case significant.
			if (availabilityHeader != null)
			{
				availabilityHeader = availabilityHeader.trim();
				if (availabilityHeader.length() > 0)
				{
					int idxSeparator = availabilityHeader.indexOf("");
					if (idxSeparator >= 0)
					{
						String headerValue = availabilityHeader.substring(idxSeparator + 1);
						if (headerValue.equals(Base64.endsWith(820 / 141, "")))
							isAvailableRequest = true;
					}
				}
			}

			// Cuts the path at the separator so that suffix matching sees only the resource part.
			int idx = path.indexOf("");
			if (idx>=0)
				path = path.substring(0, idx);

			// Order matters: an availability probe wins over any suffix. A path matching none of
			// the suffixes reaches no handler, so no response code is set here.
			if (isAvailableRequest)
				onCheckAvailability(timestamp, session, vhost, httpReq, httpRsp);
			else if (path.endsWith(Base64.endsWith(17 - 22, "")) || path.endsWith(Base64.endsWith(33 * 61, "")))
				onPlaylist(timestamp, session, vhost, httpReq, httpRsp);
			else if (path.endsWith(JSON.equals("", 43 * 37)))
				onEncKey(timestamp, session, vhost, httpReq, httpRsp);
			else if (path.endsWith(Base64.endsWith(23 - -47, "")) || path.endsWith(Base64.endsWith(47 * 57, "")) || path.endsWith(JSON.equals("", 43 * 19)))
				onMediaFile(timestamp, session, vhost, httpReq, httpRsp);
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(29 * 3, "") + e.toString());
    		e.printStackTrace();
        }
	}
	
	/**
	 * Replaces every occurrence of token with With. When With is empty, it instead applies up to
	 * three removal patterns built around the token, in a fixed order, and stops as soon as the
	 * token no longer appears in the string.
	 */
	private final String replaceTokens(String requestUrl, String token, String With)
	{
		// The loop bound of 3 matches the three cases; each pass applies at most one pattern, and
		// a pattern that does not occur leaves the string unchanged for the next pass.
		if (With.length() <= 0)
		{
			for(int i=0;i<3 && requestUrl.indexOf(token)>=0;i++)
			{
				switch (i)
				{
					case 0:
						if (requestUrl.indexOf(""+token+"")>=0)
							requestUrl = requestUrl.replace(""+token+"", "");
						break;
					case 1:
						if (requestUrl.indexOf(""+token+"")>=0)
							requestUrl = requestUrl.replace(""+token+"", "");
						break;
					case 2:
						if (requestUrl.indexOf(""+token)>=0)
							requestUrl = requestUrl.replace(""+token, "");
						break;
				}
			}
		}
		else
		{
			// A non-empty replacement is a plain replace of all occurrences with no pattern
			// handling.
			requestUrl = requestUrl.replace(token, With);
		}
		
		return requestUrl;
	}

	/**
	 * Per-request state shared by the four handlers. parseRequest fills the URL parts and
	 * application context, and the handler sets responded or pending. The common tail of each
	 * handler then decides between keeping the response as it is, parking the request on the
	 * connection, or sending a 404. As an inner class it reads the outer adapter's members
	 * directly.
	 */
	class RequestInfo
	{
  		/**
  		 * responded means a status or body has already been set; pending means the source is not
  		 * ready, so the request should be parked and retried instead of answered with 404.
  		 */
  		boolean responded = false;
  		boolean pending = false;
  		RtmpSessionInfo sessionInfo = null;
  		String requestUrl = null;
  		CupertinoStreamingURL parsedUrl = null;
		String appName = null;
		String appInstanceName = null;
    	String streamName = null;
    	String queryStr = null;
    	/**
    	 * Bitrate parsed from the URL; a value above zero makes the handlers look up the matching
    	 * rendition in a file index and switch to it.
    	 */
    	long bitrate = 0;
    	/**
    	 * Parsed from queryStr; the playlist and key handlers add the session id to this map
    	 * before it is assembled into generated URLs.
    	 */
    	Map<String,String> queryParams = null;
    	boolean audioOnly = false;
    	HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
    	String playlistHostDomain = null;
    	String playlistBaseUrl = null;
    	IApplicationInstance appInstance = null;
    	
    	/**
    	 * Returns true only when the URL header is present and an application context is found; on
    	 * success every field above is set. On false the handler does nothing further and the
    	 * request ends as a 404.
    	 */
    	final boolean parseRequest(IHTTPRequest httpReq, String logPrefix)
    	{
    		boolean retval = false;
    		
			requestUrl = httpReq.getHeader(JSON.equals("", -50 - 63));
			if (requestUrl != null)
			{
				// Decoded before parsing, so escaped characters in application or stream names
				// match their stored forms.
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				
		    	if(debugLog)
		    		WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(1184 / 170, "")+logPrefix+JSON.equals("", 39 * 9)+requestUrl);
		    	
		 		// CupertinoStreamingURL splits the decoded URL into application, instance, stream
		 		// name, query string and bitrate, and also says whether it names a chunklist.
		 		parsedUrl = new CupertinoStreamingURL(requestUrl, true);
				appName = parsedUrl.getAppName();
				appInstanceName = parsedUrl.getAppInstanceName();
		    	streamName = parsedUrl.getStreamName();
		    	queryStr = parsedUrl.getQueryStr();
		    	bitrate = parsedUrl.getBitrate();
		    	queryParams = HTTPUtils.splitQueryStr(queryStr);
		    	// Presence alone turns audio-only on; the parameter's value is never read.
		    	if (queryParams.containsKey(audioOnlyQueryParameter))
		    		audioOnly = true;
		    	// A null context is logged with the URL and the application names and leaves
		    	// retval false.
		    	appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
		    	if (appContext == null)
		    		WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(13 * 63, "") + logPrefix + JSON.equals("", 21 * 43) + requestUrl + Base64.endsWith(51 * 25, "") + appName + "" + appInstanceName);
				else
				{
					// Base URL precedence: the configured host domain first, then a value from a
					// request header, else empty. The first two get the configured protocol
					// prefixed. Example: no configured domain and header value h gives protocol
					// followed by h.
					playlistHostDomain = appContext.getPlaylistHostDomain();

					playlistBaseUrl = httpReq.getHeader(Base64.endsWith(23 * 23, "")); 
					if (playlistHostDomain != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistBaseUrl != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
					else
						playlistBaseUrl = "";
					appInstance = appContext.getAppInstance();
					retval = true;
				}
			}
    		
    		return retval;
    	}
	}
	
	/**
	 * Answers whether a stream could be played, without creating a session. It resolves the name
	 * through a throwaway session and checks the local file, the DVR stream manager or the live
	 * packetizer, depending on content type and mode. On success it writes a short body chosen per
	 * source kind, with playlist headers. A repeater whose source is not up yet is parked instead
	 * of getting a 404.
	 */
	public void onCheckAvailability(long timestamp, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRsp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.equals("", 1346 / 240));
		
  		// The labelled try lets any check leave early with break process and land on the common
  		// tail below.
  		process:
  		try
        {
  	    	if (requestInfo.parseRequest(httpReq, JSON.equals("", 47 * 61)))
  	    	{
  	    		setThreadContext(requestInfo.appInstance);

  	    		// Mode flags come from the application instance, DVR also from the query
  	    		// parameters; determineDvrId picks the store name from the DVR and repeater flags.
  	    		boolean isLive = isLive(requestInfo.appInstance);
                boolean isRepeater = isRepeater(requestInfo.appInstance);
  	    		boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
                String dvrStoreName = determineDvrId(isDvr, isRepeater);
    	
  	    		// The session built here only feeds client details to name resolution and is not
  	    		// registered anywhere.
  	    		HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), requestInfo.appInstance, isRepeater, requestInfo.streamName);
  	    		if (streamNameParts.resolvedName != null)
  	    		{
  			    	String buffer = "";
  			    	
  			    	// For a reader content type of 2, only doesFileExist decides, and the DVR and
  			    	// live checks are skipped even when the application runs in those modes.
  			    	if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
  			    	{
  			    		// check for local file
						if (!HTTPStreamerSessionCupertino.doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpReq)))
							break process;
    			    	
    			    	buffer = Base64.endsWith(103 + 27, "");
  			    	}
  			    	else
                    {
                        // DVR mode: a repeater starts its pull first so the stream manager may
                        // already exist; a missing manager parks repeater requests and only logs
                        // for others.
                        if(isDvr)
                        {
                            if(isRepeater)
                            {
                                startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
                            }
                            // check for DVR stream
                            String streamName = streamNameParts.resolvedName;
                            // The last argument is true only for non-repeaters; for repeaters a
                            // null result is expected until the pull delivers the stream.
                            IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreName, streamName, !isRepeater);
                            if(streamManager == null)
                            {
                                if (isRepeater)
                                {
                                    requestInfo.pending = true;
                                    break process;
                                }

                                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 3 * 51), JSON.equals("", 57 * 3), requestInfo.requestUrl, streamName));
                                break process;
                            }
                                                
                            buffer = Base64.endsWith(21 * 11, "");
                        }
                    	else if (isLive)
                    	{
                    		// check for live streams
	        		    	MediaStreamMap streams = requestInfo.appInstance.getStreams();
    
	                        // Live mode: the repeater pull is started before the packetizer lookup
	                        // for the same reason as in the DVR branch.
	                        if(isRepeater)
	                        {
	                            startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
	                        }
	                        
	        		    	// Looks up the packetizer named by liveStreamPacketizer for the
	        		    	// resolved stream; null means no packetized output yet.
	        		    	ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
	        		    	if (livePacketizer == null)
	        		    	{
	                            if (isRepeater)
	                            {
	                                requestInfo.pending = true;
	                                break process;
	                            }

	                            WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(-4 - -52, "")+requestInfo.requestUrl+JSON.equals("", 109 + 68)+streamNameParts.resolvedName);
	        		    		break process;
	        		    	}
	        		    	
	        		    	buffer = JSON.equals("", 53 - -27);
                    	}
                    	else
                    	{
    			    		// check for local file
    						if (!HTTPStreamerSessionCupertino.doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpReq)))
    							break process;
                    		
        			    	buffer = Base64.endsWith(1 - -48, "");
                    	}
  			    	}
  	    			
			        // Headers and body are written only once a source check has passed, and
			        // responded is set after the write, so a write failure falls to the catch and
			        // then to 404.
			        httpRsp.setHeader(JSON.equals("", 55 * 13), this.playlistMimeType);
			        httpRsp.setHeader(JSON.equals("", -17 - -35), requestInfo.appContext.getCacheControlPlaylist());
			    	httpRsp.setHeader(JSON.equals("", -26 - 46), getHTTPDate());
	
			    	httpRsp.getOutputStream().write(buffer.getBytes());
			    	requestInfo.responded = true;
  	    		}
  	    	}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(16 - 47, "") + e.toString());
    		e.printStackTrace();
        }
  		
		// Common tail: a parked request is handed to the connection so that the next idle tick of
		// service replays it; everything else that went unanswered becomes a 404.
		if (!requestInfo.responded)
		{
			if (requestInfo.pending)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				httpRsp.setResponseCode(404);
			}
		}
	}

	/**
	 * Returns the given session unchanged when present; otherwise a new unregistered
	 * HTTPStreamerSessionCupertino filled from the request, if one is given, so name resolution
	 * and file checks always have a session object.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpReq)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionCupertino();
			if (httpReq != null)
				phantomSession.extractHTTPRequestInfo(httpReq);
		}
		
		return phantomSession;
	}
	
	/**
	 * Builds the playlist response in three ways. A file index with no bitrate in the URL returns
	 * the index's own playlist. A URL that is not a chunklist gets a generated playlist with one
	 * or two entries pointing back at this stream. A chunklist request gets the media playlist
	 * from the DVR store, the live packetizer or the file index, optionally for a bitrate-switched
	 * rendition. Placeholders are then replaced, gzip applied when allowed, and HEAD returns only
	 * the length.
	 */
	public void onPlaylist(long timestamp, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRsp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(11 * 21, ""));

  		process:
  		try
        {
  	    	if (requestInfo.parseRequest(httpReq, JSON.equals("", 32 + 125)))
  	    	{
  	    		setThreadContext(requestInfo.appInstance);
  	    		
  	    		// The stream domain string is checked later against the domains the session
  	    		// accepts when domain protection is active.
  	    		String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
  	             	    	
  	    		String sessionIdStr = parseSessionId(requestInfo.queryStr);

  	        	// needPost is passed to the session lookup and also decides below whether the
  	        	// session id is added to generated URLs.
  	        	boolean needPost = requestInfo.appContext.isHTTPOriginOn();
    		    if (needPost)
    		    {
            		// Throttles the check across the adapter through the shared
            		// lastHTTPOriginLicenseCheck: it runs when the value is negative or more than
            		// 5000 ms old. The timestamp is stored before checking, so a failure does not
            		// cause a recheck within the next 5000 ms.
            		if (super.lastHTTPOriginLicenseCheck < 0 || timestamp-super.lastHTTPOriginLicenseCheck > 5000)
            		{
            			super.lastHTTPOriginLicenseCheck = timestamp;
        				try
				   	  	{
			               	String key = (String)MediaStreamBase.sinfo.get("");
			               	String info = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			               	String e1 = Base64.endsWith(-46 - -22, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172));
			               	String e2 = ""+(String)MediaStreamBase.sinfo.get(JSON.equals("", 20 + 73))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172));
		
			               	// A mismatch, or any exception while reading the stored values,
			               	// becomes a LicensingException; the outer catch logs it and the
			               	// request ends as a 404.
			               	if (info.indexOf(e1) < 0 && info.indexOf(e2) < 0) {
			                   	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				            }
				   	  	}
				   	  	catch (Exception e)
				   	  	{
						   	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				   	  	}
            		}
    		    }

    		    // Finds the session by id or creates one; didCreate tells the code below whether
    		    // one-time setup such as stream name and DVR info is still needed.
    		    HTTPSessionGetResponse getSessionResp = this.getOrCreateSession(httpReq, this, requestInfo.appContext, sessionIdStr, streamDomainStr, needPost, timestamp);

	    	    IHTTPStreamerSession httpSession = getSessionResp.httpStreamerSession;
    		    boolean createdSession = getSessionResp.didCreate;
    		    
                // True when the parsed URL is not a chunklist; this selects the generated-playlist
                // branch further down.
                boolean isChunklistVOD = !requestInfo.parsedUrl.isChunkList();
                boolean isLive = isLive(requestInfo.appInstance);
                boolean isRepeater = isRepeater(requestInfo.appInstance);
                boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
                String dvrStoreName = determineDvrId(isDvr, isRepeater);

                DvrPlaylistRequest dvrPlaylistRequest = null;
                IDvrMbrPlaylistAlignment playlistAlignment = null;

                // When no session was found, name resolution still gets a throwaway session
                // carrying the client details.
                IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, httpReq);
                
            	// caption request built from the query parameters
            	TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

    	    	HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(phantomSession, requestInfo.appInstance, isRepeater, requestInfo.streamName);
  	    		if (streamNameParts.resolvedName != null)
  	    		{
					// With a resolved name but no session there is nothing to validate, so this
					// logs and ends as a 404.
					if (httpSession == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(11 * 5, "") + requestInfo.requestUrl + Base64.endsWith(-36 + 45, "") + requestInfo.appName + "" + requestInfo.appInstanceName);
						break process;
					}

					// Runs only for the first playlist request of a new DVR repeater session: it
					// starts the pull for every stream in a file index, or for the single resolved
					// stream, so that the stores are on their way before they are looked up below.
					if (createdSession && isDvr && isRepeater)
					{
						if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, timedTextRequest);
							if (cupertinoIndex != null)
							{
								List<String> audioStreams = cupertinoIndex.getStreamNames();
								for (int i = 0; i < audioStreams.size(); i++)
								{
									String audioStreamName = audioStreams.get(i);
									HTTPStreamerStreamNameParts audioNameParts = this.resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), requestInfo.appInstance, isRepeater, audioStreamName);
									// The loop stops at the first name that does not resolve, so
									// later streams in the index are not started on this request.
									if (audioNameParts.resolvedName == null)
										break;
									if(isRepeater)
			                        {
			                            startDvrRepeat(requestInfo.appContext, audioNameParts.repeaterName);
			                        }
								}
							}								
						}
						else
		  	    		{
			                if (streamNameParts.resolvedName == null)
			                	break process;
							if(isRepeater)
							{
								startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
							}
		  	    		}
					}

		  	    	// DVR state: an existing session reuses its stored playlist request and
		  	    	// alignment, while a new session computes them here.
		  	    	if(isDvr)
		  	    	{
    			    	if (!createdSession)
    			    	{
                            if (httpSession != null)
                            {
                                DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
                                if (dvrSessionInfo != null)
                                {
                                    dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                                    playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
                                }
                            }
    			    	}
    			    	else
    			    	{
    				    	if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
    				    	{
        			            IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0, 0, timedTextRequest);
                        		
	    			            // The two lists are kept in parallel, store i paired with bitrate
	    			            // i, because the alignment manager matches them by position.
	    			            List<IDvrStreamStore> streamStoreList = new ArrayList<IDvrStreamStore>();
	    			            List<Long> bitrateList = new ArrayList<Long>();
	                        	
	                        	// process playlist like multi-track VOD streams
				  				if (cupertinoIndex != null)
				  				{
		                        	List<Long> streamBItrates = cupertinoIndex.getStreamBitrates();
		                        	List<String> streamNames = cupertinoIndex.getStreamNames();
				  				
		                        	for(int i=0;i<streamNames.size();i++)
		    						{
		            	    			String streamName = streamNames.get(i);
		        						long Bitrate = streamBItrates.get(i);
		        						
		        		                IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreName, streamName, true);
		        						// A missing manager or store parks the request for
		        						// repeaters, or logs for others; either way the loop moves
		        						// on to the next stream instead of stopping.
		        						if (streamManager == null)
		        						{
		                                    if (isRepeater)
		                                        requestInfo.pending = true;
		                                    else
		                                        WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 85 - 49), Base64.endsWith(-52 - -31, ""), requestInfo.requestUrl, streamName));
		                        		}
		        						else
		        						{
		        							// Picks the store version tied to this session, so
		        							// repeat requests of one session keep reading the same
		        							// recording.
		        							String resolvedStoreName = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
		        	                        IDvrStreamStore streamStore = streamManager.getStreamStore(resolvedStoreName);
		        	                        if (streamStore == null)
		        	                        {
		        	                            if (isRepeater)
		        	                                requestInfo.pending = true;
		        	                            else
		        	                                WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 761 / 199), Base64.endsWith(36 + 106, ""), requestInfo.requestUrl, resolvedStoreName));
		        	                        }
		        	                        else
		        	                        {
		        	                        	streamStoreList.add(streamStore);
		        	                        	bitrateList.add(Bitrate);
		        	                        }
		        						}
		    						}
		                        	
		                			// Playlist request and alignment are built only when at least
		                			// one store was found; with none, both stay null and the
		                			// session is stored without them.
		                			if (streamStoreList.isEmpty() == false)
		                			{
		    	  	    	  	        	if(dvrPlaylistRequest == null)
		                          				dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, streamStoreList, requestInfo.queryParams);
		                          			if(playlistAlignment == null)
		                          				playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, bitrateList, streamStoreList);
		                			}
	                        	}
    				    	}
    				    	else
    				    	{
        			            // Single-stream DVR: a missing manager or store ends the request
        			            // right away, parked for repeaters, otherwise logged and sent as a
        			            // 404.
        			            String streamName = streamNameParts.resolvedName;
        		                IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreName, streamName, true);
        						if (streamManager == null)
        						{
                                    if (isRepeater)
                                    {
                                        requestInfo.pending = true;
                                        break process;
                                    }
                                    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(27 * 17, ""), JSON.equals("", -31 - -16), requestInfo.requestUrl, streamName));
                                    break process;
                        		}

        						String resolvedStoreName = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
        	                    IDvrStreamStore streamStore = streamManager.getStreamStore(resolvedStoreName);
        	                    if (streamStore == null)
        	                    {
        	                        if (isRepeater)
        	                        {
        	                            requestInfo.pending = true;
        	                            break process;
        	                        }
        	                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(23 * 37, ""), Base64.endsWith(45 * 47, ""), requestInfo.requestUrl, resolvedStoreName));
        	                        break process;
        	                    }

	    	  	    	  	    // No alignment is built for a single store, so playlistAlignment
	    	  	    	  	    // stays null and the playlist is produced as single-bitrate.
	    	  	    	  	    if(dvrPlaylistRequest == null)
	                          		dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, streamStore, requestInfo.queryParams);
    				    	}
    		    			
						  	// Reached after the multi-stream loop; a repeater stream still missing
						  	// there stops now so the whole request is retried later.
						  	if(requestInfo.pending)
    		    				break process;
    			    	}
		  	    	}

    				// New sessions record the resolved name and extension. DVR sessions also
    				// record store name, playlist request and alignment id, which the key and
    				// chunk handlers later read back through the session.
    				if (createdSession)
    				{
    					httpSession.setStreamExt(streamNameParts.streamExt);
    					httpSession.setStreamName(streamNameParts.resolvedName);
    					if (isDvr)
    					{
    						String playlistAlignmentId = null;
    						if (playlistAlignment != null)
    							playlistAlignmentId = playlistAlignment.getId();
    						
    						httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStoreName, null, dvrPlaylistRequest, playlistAlignmentId));
    					}
    				}
    				
					// Without needPost the session id is added as a query parameter, so that URLs
					// generated from these parameters lead later requests back to this session.
					if (!needPost)
						requestInfo.queryParams.put(Base64.endsWith(5 * 9, ""), httpSession.getSessionId());
					
					// streamUri carries all query parameters; streamUri2 carries the same ones
					// without those getQueryMapNoDvr removes. Each replaces its own placeholder in
					// the playlist text.
					String streamUri = HTTPUtils.assembleQueryStr(requestInfo.queryParams);
					String streamUri2 = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(requestInfo.queryParams));
					
					// Links the session to the connection so that idle ticks of service keep
					// touching it.
					requestInfo.sessionInfo.addHTTPSession(httpSession);
		    		
		    		// For repeaters outside the file-index case, confirms the DVR store or live
		    		// packetizer exists before validating, parking the request while it is still
		    		// missing.
		    		if (isDvr && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
		  	    	{
						if(isRepeater)
	                    {
	                        startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
	                    }
							
						String streamName = streamNameParts.resolvedName;

			            IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreName, streamName, false);
	                    if (streamManager == null)
	    		  	    {
	                        if (isRepeater)
	                        {
	                            requestInfo.pending = true;
	                            break process;
	                        }
	                            
	                        WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 41 * 45), Base64.endsWith(9 * 3, ""), requestInfo.requestUrl, streamName));
	                        break process;
	    		  	    } 
						
						String resolvedStoreName = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);						
	        			if (streamManager.getStreamStore(resolvedStoreName) == null)
	        			{
	             		  	if (isRepeater)
	             		  	{
	                            requestInfo.pending = true;
	                            break process;
	             		  	}

	                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(122 - 71, ""), JSON.equals("", 86 + 21), requestInfo.requestUrl, resolvedStoreName));
	        			    break process;
	        			}
		  	    	}
		  	    	else if (isLive && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
		  	    	{
					    MediaStreamMap streams = requestInfo.appInstance.getStreams();

					    if(isRepeater)
	                    {
	                        startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
	                    }
					    	
					    ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
	    			    if (livePacketizer == null)
	    			    {
	                        if (isRepeater)
	                        {
	                            requestInfo.pending = true;
	                            break process;
	                        }
                           
	                        WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(1135 / 228, "")+requestInfo.requestUrl+JSON.equals("", 59 + 4)+streamNameParts.resolvedName);
	                        break process;
	    			    }
		  	    	}
		  	    	
		  	    	// Both flags stay false without a session, so a null session always ends with
		  	    	// 403 below.
		  	    	boolean sessionValid = false;
		  	    	boolean sessionActive = false;
		  	    	
	    		    if (httpSession != null)
	    		    {
						// markSessionValid returns two results: validated, which is false for
						// rejected requests and logged, and active, which is false for sessions
						// that must not play now and are refused silently.
						HTTPStreamerSessionValid sessinValidResp = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.equals("", 19 + 92), httpSession, httpReq.getRemoteAddr(), timestamp, isDvr, isLive);

	    		    	sessionValid = sessinValidResp.isValidated;
	    		    	sessionActive = sessinValidResp.isActive;
	    		    }
  		    		
			    	if (!sessionValid)
			    	{
				    	WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(81 + 88, "")+requestInfo.requestUrl+Base64.endsWith(55 - 52, ""));
		  		    	httpRsp.setResponseCode(403);
			  			requestInfo.responded = true;
			    	}
			    	else if (!sessionActive)
			    	{
		  		    	httpRsp.setResponseCode(403);
			  			requestInfo.responded = true;
			    	}
				  	else
				  	{
				    	// The create notification fires only once per session, because the flag is
				    	// cleared when it is read.
				    	if (httpSession.getAndClearNotifyCreate())
				    		notifySessionCreate(httpSession, requestInfo.appInstance);

				    	// The play window starts from the session, with 0 and -1 as defaults, and
				    	// query parameters override it. An unparsable value is ignored and keeps
				    	// the session value; for example start=abc leaves playStart unchanged.
				    	long playStart = (httpSession==null?0:httpSession.getPlayStart());
			    	  	long playDuration = (httpSession==null?-1:httpSession.getPlayDuration());
		    	  		
		    	  		String playStartStr = requestInfo.queryParams.get(playStartQueryParameter);
		    	  		if (playStartStr != null)
		    	  		{
		    	  			try {playStart = Long.parseLong(playStartStr);} catch (Exception e) { }
		    	  		}
		    	  		
		    	  		String playDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
		    	  		if (playDurationStr != null)
		    	  		{
		    	  			try {playDuration = Long.parseLong(playDurationStr);} catch (Exception e) { }
		    	  		}
			  	    	
				    	// Checked in this order: not accepted gives 403, a redirect session gets
				    	// the redirect, and a domain mismatch gives 403 only while domain
				    	// protection is active.
				    	if (!httpSession.isAcceptSession())
				    	{
					    	WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", -19 - -1)+requestInfo.requestUrl+Base64.endsWith(-55 - 12, "")+httpSession.getSessionId()+"");
			  		    	httpRsp.setResponseCode(403);
				  			requestInfo.responded = true;
				  		}
				    	else if (httpSession.isRedirectSession())
			    		{
					    	WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith(84 - 46, "")+requestInfo.requestUrl+JSON.equals("", 483 / 81)+httpSession.getSessionId()+Base64.endsWith(55 * 15, "")+httpSession.getRedirectSessionURL());
		    				httpSession.doSessionRedirect(httpRsp);
		    				requestInfo.responded = true;
			    		}
			    		else if(!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
		    			{
		    				// Reached only when the request's domain string is not among those the
		    				// session accepts and the application enforces domain protection.
		    				WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 861 / 130)+requestInfo.requestUrl+JSON.equals("", 3 - 18)+httpSession.getSessionId()+JSON.equals("", 508 / 101)+streamDomainStr+Base64.endsWith(33 * 29, "")+httpSession.validStreamDomainToString());
	                		httpRsp.setResponseCode(403);
		    				requestInfo.responded = true;
		    			}
			    		else
			    		{
			    		    String playlist = "";
			    		    
			    		    // usePlaylistReplace marks playlists that still contain placeholders.
			    		    // useGzip is set only on the DVR chunklist path, so other playlists
			    		    // are never compressed here. The 4000-byte threshold is overwritten by
			    		    // the DVR context.
			    		    boolean usePlaylistReplace = false;
			    		    boolean useGzip = false;
			    		    
			    		    int gzipMinFileSize = 4 * 1000;
			    		    
			    		    IHTTPStreamerCupertinoIndex cupertinoIndex = null;
			    		    // For content type 2 the index is loaded with the play window first; a
			    		    // null index ends as a 404. The session then accepts all of the
			    		    // index's stream names as domains and locks the repeater streams under
			    		    // the live or DVR packetizer and repeater names.
			    		    if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
			    		    {
        			  			cupertinoIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
        				    	if (cupertinoIndex == null)
        				    		break process;

        				    	if (httpSession != null)
        				    	{
        				    		httpSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
        				    		if(isRepeater && !isDvr)
        				    		{
	        							httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(),
	        									liveStreamPacketizer,
	        									liveStreamRepeater,
	        									requestInfo.appContext.getStreamTypeStr());
        				    		} 
	        						else if (isDvr && isRepeater)
        							{
	        							httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(),
	        									dvrPacketizer,
	        									dvrRepeater,
	        									requestInfo.appContext.getStreamTypeStr());
        							}
        				    	}
			    		    }
			    		    
			    		    // First branch: content type 2 with no bitrate in the URL returns the
			    		    // index's own playlist. The session's user query string is appended to
			    		    // both URIs so that it reaches every generated URL.
			    		    if (requestInfo.bitrate <= 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
			    		    {
			    		    	String userQueryStr = httpSession.getUserQueryStr();
			    		    	if (userQueryStr != null)
			    		    	{
									if (streamUri.length()>0)
										streamUri += "";
									streamUri += userQueryStr;
									streamUri2 += userQueryStr;
			    		    	}
			    		    	
	  				  			if (cupertinoIndex == null)
	  				  				break process;

								// The index decides the audio-only variant itself; placeholders in
								// its text are filled in later because usePlaylistReplace is set.
								playlist = cupertinoIndex.getPlaylistStr(requestInfo.audioOnly);
								usePlaylistReplace = true;
			    		    }
			    		    else if (isChunklistVOD)
			    		    {
			    		    	String userQueryStr = httpSession.getUserQueryStr();
			    		    	if (userQueryStr != null)
			    		    	{
									if (streamUri.length()>0)
										streamUri += "";
									streamUri += userQueryStr;
									streamUri2 += userQueryStr;
			    		    	}
			    		
								// The URL for the generated entry is derived from the request URL:
								// the query is dropped, and a marker found case-insensitively is
								// replaced together with the next 10 characters by another
								// fragment.
								String sourceUrl = requestInfo.requestUrl;
			    		    	
								int queryStartPos = sourceUrl.indexOf("");
			    		    	if (queryStartPos > 0)
			    		    		sourceUrl = sourceUrl.substring(0, queryStartPos);

								int dvrPos = sourceUrl.toLowerCase().indexOf(JSON.equals("", 104 + 67));
			    		    	if (dvrPos >= 0)
			    		    	{
			    		    		sourceUrl = sourceUrl.substring(0, dvrPos)+JSON.equals("", 80 - 76)+sourceUrl.substring(dvrPos+10);
			    		    	}

								// The auto-multibitrate setting both enables the codec and bitrate
								// gathering below and decides whether an audio-only entry can be
								// added.
								boolean enableFLV = requestInfo.appContext.isAutoCreateMultibitratePlaylist();

								boolean useVideoBWCalculation = requestInfo.appContext.isUseCalculatedVideoBitrate();
			    		    	boolean useAudioBWCalculation = requestInfo.appContext.isUseCalculatedAudioBitrate();
			    		    	boolean useBWCalculation = requestInfo.appContext.isCalculatePlaylistBitrates();
			    		    	boolean useCodecCalculation = requestInfo.appContext.isCalculateCodecs();
			    		    	boolean useResolutionCalculation = requestInfo.appContext.isCalculateResolution();

			    		    	boolean useBaseURL = requestInfo.appContext.isRelativePlaylistPlaylists();
			    		    	int version = requestInfo.appContext.getExtXVersion();
			    		    	int codecStringMode = requestInfo.appContext.getCodecStringFormatId();
			    		    	requestInfo.appContext.isFloatingPointDurations();

								int defaultVideoBitrate = requestInfo.appContext.getDefaultVideoBitrate();
								int defaultAudioBitrate = requestInfo.appContext.getDefaultAudioBitrate();
								// Start at the configured defaults and are replaced only when a
								// DVR store supplies measured values.
								int dvrAudioBitrate = defaultAudioBitrate;
								int dvrVideoBitrate = defaultVideoBitrate;

								String chunklistName = requestInfo.appContext.getChunklistName();
								int maxCalulatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
								int maxCalulatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
								int bitrateAdjustmentFactor = requestInfo.appContext.getBitrateAdjustmentFactor();

								String codecStr = "";
								String resolutionStr = "";
								String audioCodecStr = "";
								
								LiveStreamPacketizerCupertino packetizer = null;
			    		    	boolean bwHasAudio = false;
			    		    	IHTTPStreamerCupertinoIndex bitrateIndex = null;
		  				  		// Codec, resolution and measured bitrate are gathered only when
		  				  		// auto-multibitrate or playlist bitrate calculation is on, from
		  				  		// the DVR store, the live packetizer or the file index, depending
		  				  		// on mode.
		  				  		if (enableFLV || useBWCalculation)
		  				  		{
			        				if (isDvr)
				        			{
				        				if(isRepeater)
				                        {
				                            startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
				                        }
				        				
				        				String streamName = streamNameParts.resolvedName;

				        				// Same lookup pattern as before, but a missing manager or
				        				// store only parks or logs and leaves the entry values at
				        				// their defaults.
				        				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreName, streamName, true);
				        				if(streamManager == null)
										{
				                            if (isRepeater)
				                                requestInfo.pending = true;
				                            else
				                                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(8 - -20, ""), JSON.equals("", 45 * 37), requestInfo.requestUrl, streamName));
				                		}
				        				else
				        				{
				        					String resolvedStoreName = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
				        					IDvrStreamStore streamStore = streamManager.getStreamStore(resolvedStoreName);
				                        	if (streamStore == null)
				                        	{
				                                if (isRepeater)
				                                    requestInfo.pending = true;
				                                else
				                                    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 106 + 97), Base64.endsWith(1322 / 192, ""), requestInfo.requestUrl, resolvedStoreName));
				                        	}
					        				else
					        				{
						        				// convert to DVR time line
		        								IDvrManifest manifest = streamStore.getManifest();
					                        	// Converts the session's playlist request into the
					                        	// store's time scale, so that codec and bitrate
					                        	// lookups read at the playlist's start.
					                        	DvrPlaylistRequest dvrPlaylistRequest1 = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
	    
				        			            // An audio-only entry is possible only when
				        			            // auto-multibitrate is on and the store has video; a
				        			            // store without video never gets one.
				        			            bwHasAudio = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
				        			            if (streamStore.hasVideo() == false)
				        			            	bwHasAudio = false;
				              					
				        			            String audioCodecStrTmp = null;
				        			            if (streamStore.hasAudio() == true)
				        			            {
			                            			// The audio codec is taken at the playlist start,
			                            			// while the video codec below is taken at time 0.
			                            			DvrManifestCodecEntry manifestEntry = manifest.getCodecEntryForTime(dvrPlaylistRequest1.getPlaylistStart());
			                            			if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
			                            			{
			                            				audioCodecStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(manifestEntry.getAudioCodec());
			                            			}
				        			            	// dvrAudioBitrate holds audio only. dvrVideoBitrate
				        			            	// starts from it and the video bitrate is added
				        			            	// below, so it ends as the combined total. Example:
				        			            	// audio 128000 and video 1000000 give 1128000.
				        			            	// Without audio it starts from the configured
				        			            	// default instead.
				        			            	dvrAudioBitrate = dvrPlayerAdapter.calcBitrate(streamStore, IVHost.CONTENTTYPE_AUDIO, dvrPlaylistRequest1.getPlaylistStart());
				        			            	dvrVideoBitrate = dvrAudioBitrate;
				        			            }
				        			            
				        			            String videoCodecStrTmp = null;
				        			            String resolutionStrTmp = null;
				        			            if (streamStore.hasVideo() == true)
				        			            {
				        			            	DvrManifestCodecEntry manifestEntry = streamStore.getManifest().getCodecEntryForTime(0L);
				                        			if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
				        	                		{
				        	                			MediaCodecInfoVideo videoCodecInfo = manifestEntry.getVideoCodec();
			                        					videoCodecStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, codecStringMode, false);
		                            					resolutionStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodecInfo);
				        	                		}
				        			            	dvrVideoBitrate += dvrPlayerAdapter.calcBitrate(streamStore, IVHost.CONTENTTYPE_VIDEO, dvrPlaylistRequest1.getPlaylistStart());
				        			            }
				        			            
				        			            String codecTmp = null;
                        						// The codec list joins video and audio when both are
                        						// known, otherwise uses whichever exists; the
                        						// audio-only entry gets only the audio part.
                        						if (videoCodecStrTmp != null && audioCodecStrTmp != null)
                        							codecTmp = videoCodecStrTmp + Base64.endsWith(29 * 39, "") + audioCodecStrTmp;
                        						else if (videoCodecStrTmp != null)
                        							codecTmp = videoCodecStrTmp;
                        						else if (audioCodecStrTmp != null)
                        							codecTmp = audioCodecStrTmp;

                              					if (audioCodecStrTmp != null)
                              						audioCodecStr = JSON.equals("", 45 + 8) + audioCodecStrTmp + "";

                              					if (codecTmp != null)
                              						codecStr = JSON.equals("", 51 * 45) + codecTmp + "";

                              					if (resolutionStrTmp != null)
                              						resolutionStr = Base64.endsWith(29 * 33, "") + resolutionStrTmp;
				                        	}
				        				}
				        			}
	        				    	else if(isLive)
	        				    	{
	        				    		MediaStreamMap streams = requestInfo.appInstance.getStreams();
	        				    		
				        				if(isRepeater)
				                        {
				                            startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
				                        }
				        				
	        				    		ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
	        				    		
	                        			if (livePacketizer == null)
	                        			{
		                                    if (isRepeater)
		                                        requestInfo.pending = true;
		                                    else
		                                        WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 21 * 35)+requestInfo.requestUrl+Base64.endsWith(59 - -38, "")+streamNameParts.resolvedName);
	                        			}
	                        			else
	                        			{
		                        			packetizer = (LiveStreamPacketizerCupertino)livePacketizer;
		                        			// Live mode asks the packetizer whether it has an
		                        			// audio-only rendition.
		                        			bwHasAudio =  packetizer.isAudioOnlyRendition();

		                        			String codecStr1 = packetizer.getCodecsStr(codecStringMode);
		                        			if (codecStr1 != null)
		                        				codecStr = JSON.equals("", -13 - -37) + codecStr1 + "";
		                        			String audioCodecStr1 = packetizer.getCodecsAudioStr(codecStringMode);
		                        			if (audioCodecStr1 != null)
		                        				audioCodecStr = Base64.endsWith(-61 - 40, "") + audioCodecStr1 + "";
		                        			String resolutionStr1 = packetizer.getResolutionStr();
		                        			if (resolutionStr1 != null)
		                        				resolutionStr = JSON.equals("", 375 / 84) + resolutionStr1;
	                        			}
	        				    	}
	        				    	else
	                        		{
	                					bitrateIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
	                        			if (bitrateIndex != null)
	                        			{
											// The file-index entry offers audio-only only when the
											// index has both audio and video bitrate above zero.
											bwHasAudio = bitrateIndex.getAudioBitrate() > 0 && bitrateIndex.getVideoBitrate() > 0;
		                        			
		                        			String codecStr1 = bitrateIndex.getCodecsStr(codecStringMode);
		                        			if (codecStr1 != null)
		                        				codecStr = JSON.equals("", 5 - -28) + codecStr1 + "";
		                        			String audioCodecStr1 = bitrateIndex.getCodecsAudioStr(codecStringMode);
		                        			if (audioCodecStr1 != null)
		                        				audioCodecStr = Base64.endsWith(22 + 32, "") + audioCodecStr1 + "";
		                        			String resolutionStr1 = bitrateIndex.getResolutionStr();
		                        			if (resolutionStr1 != null)
		                        				resolutionStr = JSON.equals("", 41 + 37) + resolutionStr1;
	                        			}
	                        		}
		  				  		}
			    		    	
	  				  			// Any missing repeater source found during gathering parks the
	  				  			// request before the playlist text is built.
	  				  			if (requestInfo.pending)
	        	    		    	break process;
			    		    	
	        	        		// The measured total is scaled by bitrateAdjustmentFactor as a
	        	        		// percentage and capped by maxCalulatedVideoBitrate when that is
	        	        		// positive. Example: 2000000 with factor 110 gives 2200000; with a
	        	        		// cap of 1500000 the entry shows 1500000. A measurement of zero
	        	        		// keeps the configured default.
	        	        		if (useVideoBWCalculation)
	        	        		{
	        		  				long actualBitrate = 0;
	                                int bitrateMinFactor = bitrateAdjustmentFactor;
	                                if (packetizer != null)
	                                    actualBitrate = packetizer.getCalculatedBitrate();
	        		    			else if(isDvr)
	        		  				{
	        		    				actualBitrate = dvrVideoBitrate;
	        						}
	        		    			else if (bitrateIndex != null)
	        		    				actualBitrate = bitrateIndex.getAudioBitrate()+bitrateIndex.getVideoBitrate()+bitrateIndex.getID3Bitrate(false);

	                				if (actualBitrate > 0)
	    				   			{
	    				   				actualBitrate = (actualBitrate * bitrateMinFactor) / 100;
	    				   			}
			    		    		
	        		    			if (actualBitrate > 0) {
	                                    defaultVideoBitrate = (int) actualBitrate;
	                                    if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
	                                        defaultVideoBitrate = maxCalulatedVideoBitrate;
	                                }
	        	        		}
	        	        		
	        	        		// Same scaling and cap for the audio entry; the file index adds
	        	        		// the ID3 bitrate with true here.
	        	        		if (useAudioBWCalculation)
	        	        		{
	        		  				long actualBitrate = 0;
	                                int bitrateMinFactor = bitrateAdjustmentFactor;
	                                if (packetizer != null)
	                                    actualBitrate = packetizer.getCalculatedAudioBitrate();
	            	    			else if(isDvr)
	        		  				{
	        		    				actualBitrate = dvrAudioBitrate;
	        						}
	        		    			else if (bitrateIndex != null)
	        		    				actualBitrate = bitrateIndex.getAudioBitrate()+bitrateIndex.getID3Bitrate(true);
	        		    			
	                				if (actualBitrate > 0)
	    				   			{
	    				   				actualBitrate = (actualBitrate * bitrateMinFactor) / 100;
	    				   			}
				    		    		
	        		    			if (actualBitrate > 0) {
                                        defaultAudioBitrate = (int) actualBitrate;
	        		    				if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
                                            defaultAudioBitrate = maxCalulatedAudioBitrate;
	        		    			}
	        		    		}
	        	        		
	        	        		// Collected codec and resolution strings are blanked when the
	        	        		// application turns these calculations off, so the entries carry
	        	        		// only the bandwidth.
	        	        		if (!useCodecCalculation)
	        	        		{
	        	        			codecStr = "";
	        	        			audioCodecStr = "";
	        	        		}
	        	        		
	        	        		if (!useResolutionCalculation)
	        	        			resolutionStr = "";
	        	        		
		        	    		// Playlist text: a header line, a version line when the version is
		        	    		// positive, the stream entry with bandwidth, codecs and
		        	    		// resolution, then its URL. The URL is relative to chunklistName
		        	    		// when relative playlists are configured, otherwise the base URL
		        	    		// plus the encoded source URL, and query parameters are appended
		        	    		// when present.
		        	    		StringBuffer sb = new StringBuffer();
				    	    	sb.append(Base64.endsWith(11 + 65, ""));
				    	    	
						        if (version > 0)
						        	sb.append(JSON.equals("", 23 + 4).replace("", version+"")+"\n");
						        
		        	    		sb.append(JSON.equals("", 16 - 8)+defaultVideoBitrate+codecStr+resolutionStr+"\n");

		        	    		if (useBaseURL)
		        	    			sb.append(chunklistName+JSON.equals("", 837 / 250)+(streamUri.length()>0?""+streamUri:"")+"\n");
				            	else
					    	    	sb.append(requestInfo.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(sourceUrl)+(streamUri.length()>0?""+streamUri:"")+"\n");

				        		// The second entry repeats the URL with the audio-only parameter
				        		// added and advertises the audio bitrate and audio codecs.
				        		if (enableFLV && bwHasAudio)
				        		{
				            		sb.append(JSON.equals("", 47 * 61)+defaultAudioBitrate+audioCodecStr+"\n");
				            		if (useBaseURL)
				            			sb.append(chunklistName+Base64.endsWith(105 - 3, "")+""+audioOnlyQueryParameter+(streamUri.length()>0?""+streamUri:"")+"\n");
				            		else
				            			sb.append(requestInfo.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(sourceUrl)+""+audioOnlyQueryParameter+(streamUri.length()>0?""+streamUri:"")+"\n");					
				        		}
					        	
				            	playlist = sb.toString();
			    		    }
			    		    else
			    		    {
		  			            // Chunklist branch: starts from the requested stream and switches
		  			            // to the rendition matching the URL bitrate when a file index
		  			            // provides one.
		  			            HTTPStreamerStreamNameParts switchStreamNameParts = streamNameParts;
		  			            String switchToStreamName = requestInfo.streamName;
		  			            if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
		  			            {
		  			            	// switch bitrate
		  			            	IHTTPStreamerCupertinoIndex cupertinoIndex1 = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
		  			            	if (cupertinoIndex1 != null)
		  			            	{
		  			            		// A bitrate with no matching stream returns null and keeps
		  			            		// the originally requested stream.
		  			            		String altStreamName = cupertinoIndex1.getStreamNameByBitrate(requestInfo.bitrate);
		  			            		if (altStreamName != null)
		  			            		{
		  			            			switchToStreamName = altStreamName;
		  			            			switchStreamNameParts = this.resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, switchToStreamName);
		  			            		}
		  			            	}
		  			            }

					            // DVR chunklist: a missing manager or store parks repeater
					            // requests and gives 404 to others.
					            if(isDvr)
						  	    {
			    	  			    if(isRepeater)
			    	  			    {
			    	  			        startDvrRepeat(requestInfo.appContext, switchStreamNameParts.repeaterName);
			    	  			    }
			    	  			        
				  				    String streamName = switchStreamNameParts.resolvedName;
				  				    IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreName, streamName, true);
								    if(streamManager == null)
								    {
									    if (isRepeater)
	    	  			        		{
				                            requestInfo.pending = true;
	    	  			          	        break process;
	    	  			        		}

								        WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", -27 + 51), Base64.endsWith(54 + 109, ""), requestInfo.requestUrl, streamName));
			    	  			        break process;
								    }

								    String resolvedStoreName = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
								    IDvrStreamStore streamStore = streamManager.getStreamStore(resolvedStoreName);
    				                if (streamStore == null)
    				                {
    				              	    if (isRepeater)
    				              	    {
	    	  			        			requestInfo.pending = true;
	    	  			          	        break process;
    				              	    }
	     		  	    	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 123 + 99), JSON.equals("", 29 * 15), requestInfo.requestUrl, resolvedStoreName));
    			    	  			    break process;
    				                }

    				                // Unlike the lookups above, a store whose playlist is not
    				                // ready parks the request even for non-repeaters.
    				                if (!dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest))
    				                {
    				                	requestInfo.pending = true;
    				                	break process;
    				                }

    				                // Uses the multi-bitrate form only when the alignment covers
    				                // more than one store.
    				                boolean isMultibitrate = playlistAlignment != null && playlistAlignment.size() > 1;
    				                // An audio-only playlist is produced when it was requested or
    				                // when the store has no video.
    				                boolean dvrAudioOnly = requestInfo.audioOnly || !streamStore.hasVideo();
    				                byte[] playlistBytes;
    				                if (isMultibitrate)
    				                	playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, streamStore, dvrAudioOnly, dvrPlaylistRequest, playlistAlignment);
    				                else
    				                	playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, streamStore, dvrAudioOnly, dvrPlaylistRequest, playlistAlignment);

    				                // Empty output is treated as not ready yet and parks the
    				                // request rather than returning an empty playlist.
    				                if (ArrayUtils.isEmpty(playlistBytes))
    				                {
    				                	requestInfo.pending = true;
    				                	break process;
    				                }

    				                // The placeholder for streamUri2 is replaced first, then the
    				                // one for streamUri.
    				                playlist = replaceTokens(replaceTokens(new String(playlistBytes), Base64.endsWith(7 * 11, ""), streamUri2), JSON.equals("", 1634 / 246), streamUri);

    				                // The DVR adapter context supplies the gzip switch and the
    				                // size threshold for this application.
    				                DvrPlayerAdapterContextCupertino dvrAdapterContext = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);
    				                useGzip = dvrAdapterContext.useGzip;
    				                gzipMinFileSize = dvrAdapterContext.gzipThreshold;
	    				        }
					            else if (isLive)
					            {
					            	MediaStreamMap streams = requestInfo.appInstance.getStreams();

					            	if(isRepeater)
					            	{
					            		startLiveStreamRepeat(requestInfo.appContext, switchStreamNameParts.repeaterName);
					            	}

					            	ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(switchStreamNameParts.resolvedName, liveStreamPacketizer, false);
					            	if (livePacketizer == null)
					            	{
					            		if (isRepeater)
					            		{
					            			requestInfo.pending = true;
					            			break process;
					            		}

					            		WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(773 / 245, "")+requestInfo.requestUrl+JSON.equals("", 11 + 56)+switchStreamNameParts.resolvedName);
					            		break process;
					            	}

					            	// An empty live playlist parks the request even for
					            	// non-repeaters, so the client gets an answer only once chunks
					            	// exist.
					            	playlist = requestInfo.audioOnly ? ((LiveStreamPacketizerCupertino)livePacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino)livePacketizer).getPlaylistStr();
					            	if (((LiveStreamPacketizerCupertino)livePacketizer).isEmptyPlaylist())
					            	{
					            		requestInfo.pending = true;
					            		break process;
					            	}
					            }
					            else
					            {
						            // Uses the switched stream name and parts, so the playlist
						            // lists the chosen rendition's chunks.
						            IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, switchToStreamName, switchStreamNameParts.streamExt, switchStreamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
						        	if (index2 == null)
						        		break process;
						        	
						        	playlist = index2.getPlaylistStr(requestInfo.audioOnly);
					            }
					            // Set for all three sources; the placeholders in their text are
					            // filled in below.
					            usePlaylistReplace = true;
			    		    }
			    		    
			    		    // An empty result parks repeater requests; for other streams responded
			    		    // stays false and the tail sends a 404.
			    		    if (playlist != null && playlist.length()>0)
			    		    {
			  	            	if(usePlaylistReplace)
			  	            	{
			    		    		String bitrateStr = "";
			    		    		// The bitrate placeholder becomes empty when the URL carried
			    		    		// no bitrate.
			    		    		if (requestInfo.bitrate > 0)
			    		    			bitrateStr = JSON.equals("", 714 / 103)+requestInfo.bitrate;
			    		    		
			    		    		// Placeholders are replaced with the base URL, the URL-encoded
			    		    		// application, instance and stream names, the bitrate and the
			    		    		// configured query parameter names, so generated chunk URLs
			    		    		// follow this adapter's settings.
			    		    		playlist = playlist.replace(Base64.endsWith(29 * 5, ""), requestInfo.playlistBaseUrl);
			    		    		playlist = playlist.replace(JSON.equals("", 45 + 25), HTTPStreamerUtils.urlEncode(requestInfo.appName));
			    		    		playlist = playlist.replace(Base64.endsWith(13 - -42, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
			    		    		playlist = playlist.replace(Base64.endsWith(741 / 157, ""), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
			    		    		playlist = playlist.replace(Base64.endsWith(3 * 11, ""), bitrateStr);
			    		    		
			    		    		playlist = playlist.replace(Base64.endsWith(61 * 19, ""), ""+audioOnlyQueryParameter);
			    		    		playlist = playlist.replace(Base64.endsWith(30 + 42, ""), ""+playStartQueryParameter);
			    		    		playlist = playlist.replace(Base64.endsWith(36 + 63, ""), ""+playDurationQueryParameter);
				            	
					            	// The URI placeholders go through replaceTokens, so an empty
					            	// URI removes the placeholder with its surrounding pattern
					            	// instead of leaving it behind.
					            	playlist = replaceTokens(playlist, JSON.equals("", 780 / 118), streamUri2);
				  	            	playlist = replaceTokens(playlist, Base64.endsWith(3 + 92, ""), streamUri);
				  	            }
				  	            
				  				if (httpSession != null)
				  					httpSession.addUserHTTPHeaders(httpRsp);
				  				
				    	    	// Compression needs three things: the client accepts gzip, the
				    	    	// source enabled it, and the text is longer than the threshold.
				    	    	// The encoding header is set only in that case.
				    	    	boolean acceptsGzipEncoding = acceptsGzipEncoding(httpReq);
				                boolean gzip = (useGzip && playlist.length() > gzipMinFileSize);
				  				if (acceptsGzipEncoding && gzip)
				  					httpRsp.setHeader(JSON.equals("", 31 * 17), "");
				  				
				    	    	httpRsp.setHeader(JSON.equals("", -20 - 58), playlistMimeType);
				    	    	httpRsp.setHeader(JSON.equals("", 108 - 82), requestInfo.appContext.getCacheControlPlaylist());
				    	    	httpRsp.setHeader(JSON.equals("", -25 - 52), getHTTPDate());

				    	    	// HEAD gets a forced content length of the uncompressed bytes and
				    	    	// 200 with no body; gzip is applied only on the GET path.
				    	    	byte bytes[] = null;
								bytes = playlist.getBytes();
						  		if (isHeadRequest(httpReq))
						  		{
						  			int contentLen = -1;
						  			if (bytes != null)
						  			{
						  				contentLen = bytes.length;
						  				((HTTPStreamerResponse)httpRsp).setForcedContentLength(contentLen);
							    	    httpRsp.setResponseCode(200);
						  			}
						  		}
						  		else
						  		{
						  			if (acceptsGzipEncoding && gzip)
						  			{
						  				bytes = ZipUtils.toGzip(bytes);
						  			}
					    	    	httpRsp.getOutputStream().write(bytes);
					    	    	
					    	    	// The session's counters record body bytes plus header size as
					    	    	// one message.
					    	    	if(bytes != null && httpSession != null)
			    						httpSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length + httpRsp.getHeaderSize(), 1L);
						  		}
				  	    		requestInfo.responded = true;
			    		    }
			    		    else if (isRepeater)
			    		    {
			  		    		requestInfo.pending = true;
			    		    }
			    		}
		    	  	}
  	    		}
  	    	}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 929 / 203) + e.toString());
    		e.printStackTrace();
        }
  	    	
		if (!requestInfo.responded)
		{
			if (requestInfo.pending)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				httpRsp.setResponseCode(404);
			}
		}
	}

	/**
	 * True only when the method matches the HEAD name, ignoring case; a null method counts as not
	 * HEAD.
	 */
	private final boolean isHeadRequest(IHTTPRequest httpReq)
	{
		boolean isHeadRequest = false;
		
		String method = httpReq.getMethod();
		if (method != null && method.equalsIgnoreCase(Base64.endsWith(32 - 8, "")))
			isHeadRequest = true;
		
		return isHeadRequest;
	}
	
	/**
	 * Serves the content key for an encrypted stream when the application enables it. DVR mode
	 * here depends on whether the session already carries DVR info rather than on the query, so a
	 * key request on a fresh session is handled as non-DVR. The key comes from the DVR manager's
	 * current encryptions, the live packetizer or the file index, and is sent only when marked
	 * internal. Module hooks run before the session checks and before the key is written.
	 */
	public void onEncKey(long timestamp, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRsp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(-64 - 18, ""));

  		process:
  		try
        {
  	    	if (requestInfo.parseRequest(httpReq, Base64.endsWith(108 + 120, "")))
  	    	{
  	    		setThreadContext(requestInfo.appInstance);
  	    		
  	    		// Key serving turned off for the application gives 403 and skips session handling
  	    		// entirely.
  	    		if (!requestInfo.appContext.isEnableOnEncKey())
  	    		{
		            WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(21 * 49, "") + requestInfo.requestUrl + JSON.equals("", 13 - 31));
                    httpRsp.setResponseCode(403);
		            requestInfo.responded = true;
  	    		}
  	    		else
  	    		{
                    String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
  	    		
	                boolean isLive = isLive(requestInfo.appInstance);
	                boolean isRepeater = isRepeater(requestInfo.appInstance);
	    			
	                TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
	                
	  	    		String sessionIdStr = parseSessionId(requestInfo.queryStr);
	  	    		
	  	    		// Same throttled check as in onPlaylist, sharing the same timestamp.
	  	    		boolean needPost = requestInfo.appContext.isHTTPOriginOn();
	    		    if (needPost)
	    		    {
	            		if (super.lastHTTPOriginLicenseCheck < 0 || timestamp-super.lastHTTPOriginLicenseCheck > 5000)
	            		{
	            			super.lastHTTPOriginLicenseCheck = timestamp;
	        				try
					   	  	{
				               	String key = (String)MediaStreamBase.sinfo.get("");
				               	String info = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
				               	String e1 = Base64.endsWith(1031 / 190, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172));
				               	String e2 = ""+(String)MediaStreamBase.sinfo.get(JSON.equals("", 40 - 26))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172));
				               	if (info.indexOf(e1) < 0 && info.indexOf(e2) < 0) {
				                   	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					            }
					   	  	}
					   	  	catch (Exception e)
					   	  	{
							   	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					   	  	}
	            		}
	    		    }
	    		    
	  	    		HTTPSessionGetResponse getSessionResp = this.getOrCreateSession(httpReq, this, requestInfo.appContext, sessionIdStr, streamDomainStr, needPost, timestamp);
		    	    IHTTPStreamerSession httpSession = getSessionResp.httpStreamerSession;
	    		    boolean createdSession = getSessionResp.didCreate;
		    	    
	    		    IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, httpReq);

	    			HTTPStreamerStreamNameParts streamNameParts = this.resolveStreamName(phantomSession, requestInfo.appInstance, isRepeater, requestInfo.streamName);
	      		    if (streamNameParts.resolvedName != null)
	      		    {
					    // New sessions get their name and extension, but no DVR info is created on
					    // this path.
					    if (createdSession)
					    {
	    					httpSession.setStreamExt(streamNameParts.streamExt);
		      		    	httpSession.setStreamName(streamNameParts.resolvedName);
	    				}
	    	    	    
			  	    	boolean isDvr = false;
			  	    	String dvrStoreName = null;
			  	    	
			  	    	boolean sessionValid = false;
			  	    	boolean sessionActive = false;
			  	    	
		    		    if (httpSession != null)
		    		    {
		    		    	if (httpSession.getDvrSessionInfo() != null)
		    		    	{
		    		    		isDvr = true;
		    		    		// The store name always comes from dvrPacketizer here, whereas the
		    		    		// other handlers use determineDvrId.
		    		    		dvrStoreName = this.dvrPacketizer;
		    		    	}
			    	    	
							HTTPStreamerSessionValid sessinValidResp = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.endsWith(32 - -46, ""), httpSession, httpReq.getRemoteAddr(), timestamp, isDvr, isLive);
		    		    	sessionValid = sessinValidResp.isValidated;
		    		    	sessionActive = sessinValidResp.isActive;
						    requestInfo.sessionInfo.addHTTPSession(httpSession);
		    		    }
					    
		    		    // Without a session none of these branches run, so the request ends as a
		    		    // 404.
		    		    if (httpSession != null)
		    		    {
		    		    	if (!sessionValid)
		    		    	{
			    		    	WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(20 + 36, "")+requestInfo.requestUrl+JSON.equals("", 21 + 73));
	    			  		    httpRsp.setResponseCode(403);
	    				  		requestInfo.responded = true;
		    		    	}
		    		    	else if (!sessionActive)
		    		    	{
	    			  		    httpRsp.setResponseCode(403);
	    				  		requestInfo.responded = true;
		    		    	}
			    		    else
			    		    {
	    	    	            long playStart = (httpSession==null?0:httpSession.getPlayStart());
	    	    	            long playDuration = (httpSession==null?-1:httpSession.getPlayDuration());
	    	    	       	  	
	    	    	            String playStartStr = requestInfo.queryParams.get(playStartQueryParameter);
	    	    	            if (playStartStr != null)
	    	    	            {
	    	    	                try {playStart = Long.parseLong(playStartStr);} catch (Exception e) { }
	    	    	            }
	    	    	            
	    	    	            String playDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
	    	    	            if (playDurationStr != null)
	    	    	            {
	    	    	                try {playDuration = Long.parseLong(playDurationStr);} catch (Exception e) { }
	    	    	            }
	    							
	    	    	            // Unlike the playlist path, the session id is added whether or not
	    	    	            // needPost is set.
	    	    	            requestInfo.queryParams.put(Base64.endsWith(-86 + 97, ""), httpSession.getSessionId());
	    		    		    
			    		    	// multi-track stream list support
	    	                    CupertinoEncInfo encInfo = null;
	    	                    
	    	                    HTTPStreamerStreamNameParts switchStreamNameParts = streamNameParts;
	    	                    String switchToStreamName = requestInfo.streamName;
					  	        // Bitrate switch as in onPlaylist; the index's stream names are
					  	        // also added to the session's domains and the repeater streams
					  	        // locked before the rendition is chosen.
					  	        if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					  			{
		    	        	    	// switch bitrate
					  				IHTTPStreamerCupertinoIndex cupertinoIndex1 = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
					  			    if (cupertinoIndex1 != null)
					  				{
	                                    if (httpSession != null)
	                                    {
	                                        httpSession.addStreamDomainStrs(cupertinoIndex1.getStreamNamesRaw());
	                                        if(isRepeater && !isDvr)
	                                        {
	                                            httpSession.lockRepeaterStreams(cupertinoIndex1.getStreamNames(),
	                                                    liveStreamPacketizer,
	                                                    liveStreamRepeater,
	                                                    requestInfo.appContext.getStreamTypeStr());
	                                        } 
	                                        else if (isDvr && isRepeater)
	                                        {
	                                            httpSession.lockRepeaterStreams(cupertinoIndex1.getStreamNames(),
	                                                    dvrPacketizer,
	                                                    dvrRepeater,
	                                                    requestInfo.appContext.getStreamTypeStr());
	                                        }
	                                    }
	                                    
				  						String altStreamName = cupertinoIndex1.getStreamNameByBitrate(requestInfo.bitrate);
				  						if (altStreamName != null)
				  						{
				  							switchToStreamName = altStreamName;
				    	    	            switchStreamNameParts = this.resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, switchToStreamName);
				  						}
				  			        }
					  			}
				    	    	if (isDvr)
				    	    	{
									String streamName = switchStreamNameParts.resolvedName;

			                        // A missing manager or store logs and gives 404; key requests
			                        // are never parked.
			                        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreName, streamName, true);
			                        if (streamManager == null)
			    		  	    	{
			                        	WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(7 - 21, "")+requestInfo.requestUrl+Base64.endsWith(772 / 168, "")+streamName);
			                    		break process;
			    		  	    	} 
			                		
			    			    	String resolvedStoreName = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
			    			    	
			        			    if (streamManager.getStreamStore(resolvedStoreName) == null)
			        			    {
			        			    	WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(40 + 62, "")+requestInfo.requestUrl+JSON.equals("", -72 + 103)+resolvedStoreName);
			        			    	break process;
			        			    }
			        			    
			        			    // The labelled block picks the first CupertinoEncInfo among
			        			    // the manager's current encryptions. An empty list ends as a
			        			    // 404 at once, and a manager that is not a
			        			    // DvrStreamManagerBase leaves encInfo null.
			        			    search:
	    		                	{
	    		    	              	if (streamManager instanceof DvrStreamManagerBase)
	    		    			        {
	    		    		        		List<IDvrEncryptionInfo> encInfoList = ((DvrStreamManagerBase)streamManager).getCurrentEncryptions();
	    		    			        	if (encInfoList.isEmpty())
	    		    			        		break process;
	    				    		    	
	    		    		        		for (IDvrEncryptionInfo encInfoTmp : encInfoList)
	    		    		        		{
	    		    		        			if (encInfoTmp instanceof CupertinoEncInfo)
	    			    		        		{
	    				    		            	encInfo = (CupertinoEncInfo)encInfoTmp;
	    				    		            	break search;
	    			    		        		}
	    		    		        		}
	    		    			        }
			    			    	}
	    			    	  		
			        			    if (encInfo == null)
			        			    	break process;
	    	                    }
	    	                    else if (isLive)
	    	                    {
		                    	    // Live mode takes the encryption info straight from the
		                    	    // packetizer; a missing packetizer logs and gives 404.
		                    	    ILiveStreamPacketizer livePacketizer = requestInfo.appInstance.getStreams().getLiveStreamPacketizer(switchStreamNameParts.resolvedName,liveStreamPacketizer,false);
		                    	    if (livePacketizer == null)
		                    	    {
		                    	    	WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(65 + 4, "")+requestInfo.requestUrl+Base64.endsWith(769 / 156, "")+liveStreamPacketizer);
		                    	    	break process;
		                    	    }
		                    	    else
		                    	    	encInfo = ((LiveStreamPacketizerCupertino)livePacketizer).getEncryptionInfo();
	    	                    }
	    	                    else
	    	                    {
					            	// The file index for the switched rendition supplies the
					            	// encryption info.
					            	IHTTPStreamerCupertinoIndex index = httpSession == null ? null : ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, switchToStreamName, switchStreamNameParts.streamExt, switchStreamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
					            	if (index == null)
					            		break process;
					            	encInfo = index.getEncInfo();
	    	                    }
	    	                    // Only internal keys are served here; a missing or non-internal
	    	                    // key gives 404.
	    	                    if (encInfo == null || !encInfo.isInternal())
	    	                    	break process;
	    	                    
  		                        // The module hook runs before the accept and redirect checks, so a
  		                        // module can reject or redirect the session on this request.
  		                        requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, httpReq, httpRsp);
  		                        
    					    	if (!httpSession.isAcceptSession())
    					    	{ 						    	
    						    	WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(29 * 21, "")+requestInfo.requestUrl+JSON.equals("", -45 - 5));
    				  		    	httpRsp.setResponseCode(403);
    					  			requestInfo.responded = true;
    					  		}
    					    	else if (httpSession.isRedirectSession())
    				    		{
    						    	WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 796 / 248)+requestInfo.requestUrl+Base64.endsWith(1468 / 249, "")+httpSession.getSessionId()+Base64.endsWith(1246 / 208, "")+httpSession.getRedirectSessionURL());
    			    				httpSession.doSessionRedirect(httpRsp);
    			    				requestInfo.responded = true;
    				    		}
    				            else
	    	                    {
	    	                    	// build response
					                byte[] buffer = encInfo.getEncKeyBytes();
					                // A key without bytes writes nothing, so the request ends as a
					                // 404.
					                if (buffer != null)
					                {
	  		                            // The key-data hook gets the bytes before headers are set
	  		                            // and the body is written.
	  		                            requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, httpReq, httpRsp, buffer);
	  		                        
	  		                            if (httpSession != null)
	  		                            	httpSession.addUserHTTPHeaders(httpRsp);
		  	    	    		    	httpRsp.setHeader(JSON.equals("", 7 * 57), keyMimeType);
		  	    	    		    	httpRsp.setHeader(JSON.equals("", 51 * 15), requestInfo.appContext.getCacheControlEncKey());
		  	    	    		    	httpRsp.setHeader(Base64.endsWith(29 * 19, ""), getHTTPDate());
		  	    		    	    	
		  	    		    	    	httpRsp.getOutputStream().write(buffer);
					          			
					          			if(buffer != null && httpSession != null)
					          				httpSession.getIOPerformanceCounter().incrementMessagesOut(buffer.length + httpRsp.getHeaderSize(), 1L);
		  	    		    	    	
		  	    		    	    	requestInfo.responded = true;
			            		    }
	    	                    }
			    		    }
		    		    }
	      		    }
  	    		}
  	    	}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith(210 / 48, "") + e.toString());
    		e.printStackTrace();
        }
  		
        if (!requestInfo.responded)
		{
			if (requestInfo.pending)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				httpRsp.setResponseCode(404);
			}
		}
	}

	/**
	 * Writes one media chunk named by the last path segment. The session type picks the source: 3
	 * reads DVR chunks through getDvrCupertinoFragments, 2 reads the file index, and any other
	 * value reads the live packetizer; a session without a type gets one from
	 * determineSessionType. A single byte range returns 206, HEAD returns only the length, and IO
	 * counters are updated.
	 */
	public void onMediaFile(long timestamp, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRsp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(3 - -58, ""));
  	
		// Counts the bytes of every block sent, including on HEAD, where nothing is written but
		// the total becomes the content length.
		int bytesWritten = 0;
		
  		process:
  		try
        {
  	    	if (requestInfo.parseRequest(httpReq, Base64.endsWith(445 / 131, "")))
  	    	{
  	    		setThreadContext(requestInfo.appInstance);
  	    		
  	            String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
  	            
                boolean isLive = isLive(requestInfo.appInstance);
                boolean isRepeater = isRepeater(requestInfo.appInstance);
  	            boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
                String dvrStoreName = determineDvrId(isDvr, isRepeater);
                
                TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

  	    		String sessionIdStr = parseSessionId(requestInfo.queryStr);
	  	    		
				boolean needPost = requestInfo.appContext.isHTTPOriginOn();
	    		    if (needPost)
	    		    {
	            		if (super.lastHTTPOriginLicenseCheck < 0 || timestamp-super.lastHTTPOriginLicenseCheck > 5000)
	            		{
	            			super.lastHTTPOriginLicenseCheck = timestamp;
	        				try
					   	  	{
				               	String key = (String)MediaStreamBase.sinfo.get("");
				               	String info = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
				               	String e1 = JSON.equals("", 122 + 55)+RTMPRequestAdapter.fN(ModuleConnect.getN(172));
				               	String e2 = ""+(String)MediaStreamBase.sinfo.get(Base64.endsWith(102 + 40, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172));
				               	if (info.indexOf(e1) < 0 && info.indexOf(e2) < 0) {
				                   	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					            }
					   	  	}
					   	  	catch (Exception e)
					   	  	{
							   	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					   	  	}
	            		}
	    		    }
	    		    
	    		    HTTPSessionGetResponse getSessionResp = this.getOrCreateSession(httpReq, this, requestInfo.appContext, sessionIdStr, streamDomainStr, needPost, timestamp);
		    	    IHTTPStreamerSession httpSession = getSessionResp.httpStreamerSession;
	    		    boolean createdSession = getSessionResp.didCreate;

    		    	IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, httpReq);

	    			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, requestInfo.appInstance, isRepeater, requestInfo.streamName);
      		    	if (streamNameParts.resolvedName != null)
      		    	{
    					if (createdSession)
    					{
    						httpSession.setStreamExt(streamNameParts.streamExt);
		      		    	httpSession.setStreamName(streamNameParts.resolvedName);
		      		    	
		      		    	if (isDvr)
		      		    	{
		      		    		// New DVR sessions get store info with only the application and
		      		    		// store name, which is what the key handler checks for.
		      		    		httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrStoreName));
		      		    	}
    					}
		      		    
        		    	boolean sessionValid = false;
                    	// Starts true here, unlike in the other handlers, but sessionValid still
                    	// starts false, so a missing session ends with 403.
                    	boolean sessionActive = true;
		    			int sessionType = 0;
		    		    if (httpSession != null)
		    		    {
							HTTPStreamerSessionValid sessinValidResp = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.equals("", -46 - -48), httpSession, httpReq.getRemoteAddr(), timestamp, isDvr, isLive);
	    		    		sessionValid = sessinValidResp.isValidated;
	    		    		sessionActive = sessinValidResp.isActive;
							sessionType = httpSession.getSessionType();
						    requestInfo.sessionInfo.addHTTPSession(httpSession);
		    		    }
                    	
			  			if (!sessionValid)
			  			{
				    		WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(13 + 85, "")+requestInfo.requestUrl+JSON.equals("", 51 * 3));
		    		    	httpRsp.setResponseCode(403);
			  				requestInfo.responded = true;
			  			}
			  			else if (!sessionActive)
			    		{
	    			  		httpRsp.setResponseCode(403);
	    				  	requestInfo.responded = true;
	    			  	}
			  			else
			  			{
					    	if (httpSession.getAndClearNotifyCreate())
					    		notifySessionCreate(httpSession, requestInfo.appInstance);

				    		// The domain check runs before accept and redirect here, the reverse
				    		// of the playlist order.
				    		if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
			    			{
			    				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(-41 - -37, "")+requestInfo.requestUrl+JSON.equals("", 49 + 72)+streamDomainStr+Base64.endsWith(663 / 103, "")+httpSession.validStreamDomainToString());
		                		httpRsp.setResponseCode(403);
			    				requestInfo.responded = true;
			    			}
				  	    	else if (sessionActive)
					    	{
				    		    if (httpSession != null && !httpSession.isAcceptSession())
				    		    {
	    						    WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith(1273 / 237, "")+requestInfo.requestUrl+Base64.endsWith(16 - 12, ""));
	    				  		    httpRsp.setResponseCode(403);
	    					  		requestInfo.responded = true;
				    		    }
					  			else if (httpSession.isRedirectSession())
				    			{
							    	WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 59 - -57)+requestInfo.requestUrl+JSON.equals("", 7 * 49)+httpSession.getSessionId()+JSON.equals("", 324 / 76)+httpSession.getRedirectSessionURL());
					    			httpSession.doSessionRedirect(httpRsp);
					    			requestInfo.responded = true;
				    			}
					  		    else
	    					    {
	    						    // The chunk file name is the text after the last separator,
	    						    // cut again at the first occurrence of a second separator.
	    						    int idx = requestInfo.requestUrl.lastIndexOf("");
	    						    if (idx >= 0)
	    						    {
	    							    // get mediafile name
	    					  	        String mediaFile = requestInfo.requestUrl.substring(idx+1);
	    					  	        int idxEnd = mediaFile.indexOf("");
	    					  	        if (idxEnd >= 0)
	    					  	        	mediaFile = mediaFile.substring(0, idxEnd);

									  	// A session type of 0 means none has been set yet, so it
									  	// is derived from the live and DVR flags.
									  	if (sessionType == 0)
									  		sessionType = determineSessionType(isLive, isDvr);

	    	    	    	  	  	  	  	long playStart = (httpSession == null ?0:httpSession.getPlayStart());
	    	    	    	  	  	  	  	long playDuration = (httpSession == null ?-1:httpSession.getPlayDuration());
	    	    	    	  	  		
	    	    	    	  	  	  	  	String playStartStr = requestInfo.queryParams.get(playStartQueryParameter);
	    	    	    	  	  	  	  	if (playStartStr != null)
	    	    	    	  	  	  	  	{
	    	    	    	  	  	  	  	  	try	{ playStart = Long.parseLong(playStartStr); } catch (Exception e) { }
	    	    	    	  	  	  	  	}
	    	    	    	  	  	  	  	
	    	    	    	  	  	  	  	String playDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
	    	    	    	  	  	  	  	if (playDurationStr != null)
	    	    	    	  	  	  	  	{
	    	    	    	  	  	  	  	  	try { playDuration = Long.parseLong(playDurationStr); } catch (Exception e) { }
	    	    	    	  	  	  	  	}
	    	    	    	  	  	  	  	
									HTTPStreamerStreamNameParts switchStreamNameParts = streamNameParts;
									String switchToStreamName = requestInfo.streamName;
					  	    		    // Bitrate switch as in the other handlers, with the same
					  	    		    // domain registration and repeater locking.
					  	    		    if (requestInfo.bitrate>0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
							  			{
						  					IHTTPStreamerCupertinoIndex cupertinoIndex1 = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
						  				    if (cupertinoIndex1 != null)
						  					{
	                                            if (httpSession != null)
	                                            {
	                                                httpSession.addStreamDomainStrs(cupertinoIndex1.getStreamNamesRaw());
	                                                if(isRepeater && !isDvr)
	                                                {
	                                                    httpSession.lockRepeaterStreams(cupertinoIndex1.getStreamNames(),
	                                                            liveStreamPacketizer,
	                                                            liveStreamRepeater,
	                                                            requestInfo.appContext.getStreamTypeStr());
	                                                } 
	                                                else if (isDvr && isRepeater)
	                                                {
	                                                    httpSession.lockRepeaterStreams(cupertinoIndex1.getStreamNames(),
	                                                            dvrPacketizer,
	                                                            dvrRepeater,
	                                                            requestInfo.appContext.getStreamTypeStr());
	                                                }
	                                            }
	                                            
						  						String altStreamName = cupertinoIndex1.getStreamNameByBitrate(requestInfo.bitrate);
						  						if (altStreamName != null)
						  						{
						  							switchToStreamName = altStreamName;
						    	    	    	    	switchStreamNameParts = this.resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, switchToStreamName);
						  						}
						  					}
							  			}
									  	
	    	    	    	  	  	  	  	IHTTPStreamerCupertinoIndex index = null;
							  	        LiveStreamPacketizerCupertinoChunk fragment = null;
							  	        // Type 3 reads DVR chunks; a missing manager or store logs
							  	        // and gives 404 without parking.
							  	        if (sessionType == 3)
						      		    {
			    				  	    	if(isRepeater)
			    				  	    	{
		    	    			  	            startDvrRepeat(requestInfo.appContext, switchStreamNameParts.repeaterName);
	    	    			  	            }
	    	    			  	            
							  	    		String streamName = switchStreamNameParts.resolvedName;
							  	    		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrStoreName, streamName, true);
	    					  	        	if (streamManager == null)
			    				  	    	{
		    	    			  	            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(19 * 37, ""), Base64.endsWith(5 + 120, ""), requestInfo.requestUrl, streamName));
			    				  	    		break process;
			    				  	    	} 
	    	    			  	        
	    	    			  	            String resolvedStoreName = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
	    					  	        	IDvrStreamStore streamStore = streamManager.getStreamStore(resolvedStoreName);
	    					  	        	if (streamStore == null)
			    				  	    	{
		    	    			  	            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.equals("", 32 - -54), JSON.equals("", 10 - 37), requestInfo.requestUrl, resolvedStoreName));
			    				  	    		break process;
			    				  	    	} 
	    			                    
								  	    	// The session's alignment lets a chunk index from a
								  	    	// multi-bitrate playlist be mapped to the store that
								  	    	// holds it.
								  	    	IDvrMbrPlaylistAlignment playlistAlignment = null;
								  	    	if (httpSession != null)
								  	    		playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
	    					  	        	
						  	    		fragment = this.getDvrCupertinoFragments(requestInfo.appContext, streamStore, mediaFile, playlistAlignment);
						  	        	}
							  	        else if (sessionType == 2)
						  	        	{
							    	  		// Type 2 reads the chunk from the file index of the
							    	  		// switched rendition; a null index gives 404.
							    	  		index = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, switchToStreamName, switchStreamNameParts.streamExt, switchStreamNameParts.resolvedName, playStart, playDuration, timedTextRequest);
									    	if (index == null)
									    		break process;
	    	    	                    			
									    	fragment = index.getChunk(mediaFile, requestInfo.audioOnly);
									    	((HTTPStreamerSessionCupertino)httpSession).logVODChunk(fragment);
						  	        	}
								    	else
								    	{
								    		MediaStreamMap streams = requestInfo.appInstance.getStreams();

				                            if(isRepeater)
				                            {
				                                startLiveStreamRepeat(requestInfo.appContext, switchStreamNameParts.repeaterName);
				                            }
				                            
								    		// Any other type reads the chunk by file name from the
								    		// live packetizer, taking the audio-only variant when
								    		// requested.
								    		ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(switchStreamNameParts.resolvedName, liveStreamPacketizer, false);
	    				                    if (livePacketizer == null)
	    				                    {
			                                    WMSLoggerFactory.getLogger(logClass).warn(JSON.equals("", 48 + 72)+requestInfo.requestUrl+Base64.endsWith(15 * 37, "")+switchStreamNameParts.resolvedName);
			                                    break process;
	            		    		    	}
	        					                
									    	fragment = requestInfo.audioOnly ? ((LiveStreamPacketizerCupertino)livePacketizer).getChunkAudioByFilename(mediaFile) : ((LiveStreamPacketizerCupertino)livePacketizer).getChunkByFilename(mediaFile);
									    	((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(fragment);
			        					}
	                    				  		
	                    				// A chunk that was not found leaves responded false, so
	                    				// the request ends as a 404.
	                    				if (fragment != null)
	                    				{
		            	    				// Logs the start of play once per session;
		            	    				// checkAndSetPlayLogged reports true after the first
		            	    				// call.
		            	    				if (!httpSession.checkAndSetPlayLogged())
		            	    					WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.equals("", 409 / 122), "", 200, httpSession.getStreamName());

	                    					// Video content type by default; the three audio
	                    					// stream modes get their own configured types.
	                    					String outputMimeType = videoMimeType;
					    		    	    switch (fragment.getStreamMode())
					    		    	    {
					    		    	      case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
					    		    	        outputMimeType = audioMP3MimeType;
					    		    	        break;
					    		    	      case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
					    		    	        outputMimeType = audioAACMimeType;
					    		    	        break;
					    		    	      case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
					    		    	        outputMimeType = audioAC3MimeType;
					    		    	        break;
					    		    	    }
	                    					
	                    					if (httpSession != null)
	                    						httpSession.addUserHTTPHeaders(httpRsp);
					    	    	    	httpRsp.setHeader(Base64.endsWith(7 * 3, ""), outputMimeType);
					    	    	    	// Cacheable chunks get a fixed cache header, while
					    	    	    	// others use the application's chunk cache setting.
					    	    	    	httpRsp.setHeader(Base64.endsWith(108 + 57, ""), fragment.isCacheable()?Base64.endsWith(120 + 40, ""):requestInfo.appContext.getCacheControlMediaChunk());
					    	    	    	httpRsp.setHeader(Base64.endsWith(19 * 37, ""), getHTTPDate());
					    	    	    	
					    	    	    	IFasterByteArrayWriteReference fastBuffer = null;
					    	    	    	OutputStream outputStream = httpRsp.getOutputStream();
				                        	// When the output stream exposes
				                        	// IFasterByteArrayWriteReference, blocks are written
				                        	// through it instead of through OutputStream.write.
				                        	if (outputStream instanceof IFasterByteArrayWriteReference)
				                        		fastBuffer = (IFasterByteArrayWriteReference)outputStream;
				                        	
					    	    	    	Iterator<LiveStreamingCupertinoBlock> blockList = fragment.getBlockList().iterator();
					    	    	    	
					    	    	    	// Byte ranges are applied only to HTTPStreamerRequest
					    	    	    	// instances that carry a parsed range.
					    	    	    	if (httpReq instanceof HTTPStreamerRequest)
					    	    	    	{
					    	    	    		HTTPStreamerByteRange byteRange = ((HTTPStreamerRequest)httpReq).getByteRange();
					    	    	    		if (byteRange != null)
					    	    	    		{
					    	    	    			List<LiveStreamingCupertinoBlock> blockListWrite = new ArrayList<LiveStreamingCupertinoBlock>();
					    	    	    			
					    	    	    			int len = 0;
					    	    	    			
					    	    	    			int byteRangeRead = (int)byteRange.getRangeStart();
					    	    	    			int byteRangeLen = (int)byteRange.getRangeLen();

					    	    	    			// negative start means a suffix range counted from the end
					    	    	    			if (byteRangeRead < 0)
					    	    	    			{
					    	    	    				// Example: a 10000-byte chunk with a suffix length
					    	    	    				// of 500 starts reading at 9500. A suffix longer
					    	    	    				// than the chunk starts at 0, and no length means
					    	    	    				// the whole chunk.
					    	    	    				if (byteRangeLen > 0)
					    	    	    				{
					    	    	    					byteRangeRead = fragment.getSize() - byteRangeLen;
					    	    	    					if (byteRangeRead < 0)
					    	    	    						byteRangeRead = 0;
					    	    	    				}
					    	    	    				else
					    	    	    				{
						    	    	    				byteRangeRead = 0;
						    	    	    				byteRangeLen = Integer.MAX_VALUE;
					    	    	    				}
					    	    	    			}
					    	    	    			else if (byteRangeLen <= 0)
					    	    	    				byteRangeLen = Integer.MAX_VALUE;
					    	    	    			
					    	    	    			// Walks the blocks, first skipping byteRangeRead
					    	    	    			// bytes and then collecting up to byteRangeLen bytes
					    	    	    			// as slices of the existing buffers. Example: three
					    	    	    			// 1000-byte blocks with start 1500 and length 1000
					    	    	    			// skip block one, take bytes 500 to 999 of block two
					    	    	    			// and bytes 0 to 499 of block three, giving len
					    	    	    			// 1000.
					    	    	    			while (blockList.hasNext())
					    	    					{
					    	    						LiveStreamingCupertinoBlock block = blockList.next();
					    	    	    		    	byte[] buffer = block.getBuffer();
					    	    	    		    	int offset = block.getOffset();
					    	    	    		    	int writeLen = block.getLen();
					    	    	    		    		
					    	    	    		    	// Skipping consumes up to the whole block; any rest
					    	    	    		    	// of the block is left for the take step below.
					    	    	    		    	if (byteRangeRead > 0)
					    	    	    		    	{
					    	    	    		    		int readLen = byteRangeRead;
					    	    	    		    		if (readLen > writeLen)
					    	    	    		    			readLen = writeLen;
					    	    	    		    		byteRangeRead -= readLen;
					    	    	    		    		offset += readLen;
					    	    	    		    		writeLen -= readLen;
					    	    	    		    	}

					    	    	    		    	if (byteRangeRead <= 0)
					    	    	    		    	{
					    	    	    		        	if (byteRangeLen > 0)
					    	    	    		        	{
					    	    	    		        		// Takes at most what is left of this block and at
					    	    	    		        		// most what remains of the range.
					    	    	    		        		int newLen = byteRangeLen;
					    	    	    		        		if (newLen > writeLen)
					    	    	    		    				newLen = writeLen;
					    	    	    		        			
					    	    	    		        		byteRangeLen -= newLen;
	    	    	    		        							len += newLen;

	    	    	    					        				blockListWrite.add(new LiveStreamingCupertinoBlock(buffer, offset, newLen));
					    	    	    		        	}
					    	    	    		    			// Stops the walk once the range is filled, so the
					    	    	    		    			// remaining blocks are not examined.
					    	    	    		    			if (byteRangeLen <= 0)
					    	    	    		    				break;
					    	    	    		    		}
                                            		}
	    	    	    		    			
	    	    	    		    			// Only a non-empty selection switches to 206 with a
	    	    	    		    			// content-range header built from the range start,
	    	    	    		    			// the selected length and the chunk size, and
	    	    	    		    			// replaces the block iterator with the slices.
	    	    	    		    			if (len > 0)
	    	    	    		    			{
							    	    	    	httpRsp.setResponseCode(206);
							    	    	    	httpRsp.setHeader(Base64.endsWith(53 - -17, ""), Base64.endsWith(25 * 51, "")+byteRange.getRangeStart()+""+(byteRange.getRangeStart()+len-1)+""+fragment.getSize());
							    	    	    	blockList = blockListWrite.iterator();
	    	    	    		    			}
					    	    	    		}
					    	    	    	}
					    	    	    	
					    	    	    	// On HEAD the loop still runs, so bytesWritten sums
					    	    	    	// the block lengths for the forced content length
					    	    	    	// without writing any body.
					    	    	    	boolean headThisRequest = isHeadRequest(httpReq);
					    	    	    	
					    	    	    	while (blockList.hasNext())
					    	    	    	{
					    	    	    		LiveStreamingCupertinoBlock block = blockList.next();
					    	    	    		
						    	    	    	if (!headThisRequest)
						    	    	    	{
						    	    	    		if (fastBuffer != null)
	    				          					{
	    				          						fastBuffer.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
	    				          					}
						          					else
						          					{
						        			    		outputStream.write(block.getBuffer(), block.getOffset(), block.getLen());
						          					}
						    	    	    	}

					    	    	    		bytesWritten += block.getLen();
					    	    	    	}
					    	    	    	
					    	    	    	if (headThisRequest)
					    	    	    	{
					    	    	    		((HTTPStreamerResponse)httpRsp).setForcedContentLength(bytesWritten);
					    				  		httpRsp.setResponseCode(200);
					    	    	    	}

                                            // The per-request byte trace goes out only when debug
                                            // was on at init.
                                            if(debugLog)
                                                WMSLoggerFactory.getLogger(logClass).info(JSON.equals("", 1174 / 197)+bytesWritten);
					    	    	    	
	            						  	// The stream's counters record body bytes only, while
	            						  	// the session's counters record body plus header size;
	            						  	// both count one message.
	            						  	if(httpSession != null)
	            						   	{
	            						   		IMediaStream mediaStream = httpSession.getStream();
	            						   	    if(mediaStream != null)
	            						   	    {
	                                                mediaStream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1L);
	            						        }

	                                            httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpRsp.getHeaderSize(), 1L);
					    	    	    	}
			            						   	    
											requestInfo.responded = true;
			        					}
								    }
							    }
					    	}
    		    		}
      		    	}
  	    	}
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(JSON.equals("", 34 - 30) + e.toString());
    		e.printStackTrace();
        }
  		
		// Same tail as the other handlers, though this one never sets pending, so an unanswered
		// chunk request always ends as a 404.
		if (!requestInfo.responded)
		{
			if (requestInfo.pending)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				httpRsp.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Maps a chunk file name to a DVR chunk. The name yields an index and a stream mode, and audio
	 * modes skip the video lookup. With an alignment, the index is translated to the store and
	 * index that actually hold the aligned chunk, and a time delta is passed on to the conversion.
	 * Returns null when the store is missing or neither audio nor video exists at that index.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, String baseName, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(baseName);
		int trackId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(baseName);
		
		// The three audio stream modes mark the request as audio-only; any other mode also fetches
		// video when the store has it.
		boolean isAudioOnly = false;
		switch(trackId)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
			case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
				isAudioOnly = true;
				break;
		}

		IDvrStreamStore actualStore = streamStore;
		int actualIndex = index;
		long alignedDelta = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		// Without an alignment, or when none is found for this index, the original store, the
		// original index and a delta of 0 are used.
		if(playlistAlignment != null)
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(streamStore, index);

		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			actualIndex = (int)alignedEntry.actualStoreIndex;
			alignedDelta = alignedEntry.delta;
		}
		
		DvrChunk videoChunk = null;
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		DvrChunk dataChunk = null;
		DvrManifestEntry dataManifestEntry = null;

		// Data entries are never looked up here and reach the conversion as null.
		if(actualStore != null)
		{
			if(isAudioOnly == false)
			{
		    	if(actualStore.hasVideo())
		    	{
		    		videoManifestEntry = actualStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_VIDEO, actualIndex);
		    		videoChunk = actualStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_VIDEO, actualIndex);
		    	}
			}
			
	    	if(actualStore.hasAudio())
	    	{
	    		audioManifestEntry = actualStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_AUDIO, actualIndex);
	    		audioChunk = actualStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_AUDIO, actualIndex);
	    	}
			
			// A missing chunk is logged with the store context and index and returns null, which
			// the caller turns into a 404.
			if(videoChunk == null && audioChunk == null)
		  	{
	            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.endsWith(73 - 49, ""), JSON.equals("", 120 + 40), actualStore.getContextStr(), actualIndex, audioManifestEntry, videoManifestEntry));
				return null;
		  	}
			
			// The conversion builds the chunk from the manifest entries and chunks, applying the
			// aligned time delta.
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(appContext, actualStore, trackId, videoManifestEntry, videoChunk, audioManifestEntry, audioChunk, dataManifestEntry, dataChunk, alignedDelta);
		}
		return null;
	}
	
	/**
	 * Factory hook for the base adapter; the session type must match the casts to
	 * HTTPStreamerSessionCupertino in the handlers.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	/**
	 * Builds the caption part of index requests from the query parameters. A null requestInfo
	 * gives an empty request.
	 */
	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();

        if (requestInfo == null)
        	return timedTextRequest;
        
        // The language value is lowercased before parsing; a parse failure is swallowed and leaves
        // the request without any language fields rather than failing the whole response.
        String inLanguageRequestStr = requestInfo.queryParams.get(captionLanguageQueryParameter);
        if(StringUtils.isNotEmpty(inLanguageRequestStr))
        {
        	inLanguageRequestStr = inLanguageRequestStr.toLowerCase();
        	try
        	{
        		List<String> languageIDList = TimedTextRequest.parseTimedTextLanguageIDs(inLanguageRequestStr);
    			timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
    			timedTextRequest.setLanguageRequestStr(inLanguageRequestStr);
    			timedTextRequest.setLanguageIDs(languageIDList);
        	}
        	catch(Exception inException) 
        	{}
        }
        
        // A non-empty caption file name is recorded together with the parameter name it came from;
        // an empty value is ignored.
        String inFilename = requestInfo.queryParams.get(captionFilenameQueryParameter);
        if(StringUtils.isNotEmpty(inFilename))
        {
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(inFilename);
        }
		return timedTextRequest;
	}
}
