/*
 * Serves SanJose HTTP streaming requests that arrive on the server's I/O sessions: playlist and
 * bootstrap documents, media fragments and a cached cross-domain file. service takes every
 * message. On idle ticks it replays a parked request or closes idle and stuck connections;
 * otherwise serviceMsg dispatches by path to onPlaylist, onMediaFile or onCrossdomain. The two
 * main handlers resolve the application context, get or create an HTTP streamer session, validate
 * it, then build output from a VOD index, a live packetizer or a DVR store. When media is not
 * ready, a request can be parked on the RtmpSessionInfo and retried on a later tick.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Adapter and session factory in one. getOrCreateSession is handed this instance, so new sessions
 * come from createHTTPSessionInstance as HTTPStreamerSessionSanJose. The casts to that class
 * throughout the handlers rely on this.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Used only as the logger key for every log call in this class.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> ownClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * Set once in init when the class logger has debug enabled. It gates the extra info logging of
	 * URIs, session ids and leading content bytes.
	 */
	protected  boolean debugLog = false;

	/**
	 * Minimum age in milliseconds of the cached cross-domain text before onCrossdomain reads the
	 * file again.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Maximum age in milliseconds of a parked request. After it, service drops the request and
	 * answers 404 instead of retrying again.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds after which a connection whose request asked to close on idle is
	 * closed, once nothing is left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time in milliseconds after which a keep-alive connection is closed. The same limit
	 * bounds how long a non-empty write queue may stay the same size.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default content types. init may replace each one from the adapter properties.
	 */
	protected String playlistMimeType = Base64.endsWith(57 * 19, "");
	protected String videoMimeType = Base64.endsWith(580 / 181, "");
	protected String audioAACMimeType = JSON.equals("", 1418 / 243);
	protected String audioMP3MimeType = JSON.equals("", 7 - -48);
	protected String keyMimeType = JSON.equals("", 19 * 61);

	/**
	 * Path template for the cross-domain file. getCrossdomainFile expands its vhost aliases once
	 * and stores the result back in this field.
	 */
	protected String crossdomainPath = JSON.equals("", 13 * 27);
	/**
	 * Becomes true after the aliases have been expanded, so the expansion runs at most once per
	 * adapter.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last successful read of an existing cross-domain file. -1 means it has never
	 * been read.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached file contents. Null or empty makes onCrossdomain answer 404.
	 */
	protected String crossdomainStr = null;

	/**
	 * Query parameter names for play start, play duration and caption selection. They are looked
	 * up in the request query map and can be overridden in init.
	 */
	protected String playStartQueryParameter = JSON.equals("", -7 - -22);
	protected String playDurationQueryParameter = Base64.endsWith(943 / 233, "");
	protected String captionLanguageQueryParameter = Base64.endsWith(84 + 47, "");
	protected String captionFilenameQueryParameter = Base64.endsWith(58 - 34, "");

	/**
	 * Must run before any request is served. It calls the base init, sets session protocol 2 and
	 * installs the DvrPlayerAdapterSanJose that the playlist and fragment code later casts to. It
	 * then overrides each default field with the matching adapter property; an absent property
	 * keeps the field's current value.
	 */
	@Override
	public void init()
	{
		super.init();

		setSessionProtocol(2);

		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		crossdomainPath = super.properties.getPropertyStr(Base64.endsWith(33 * 35, ""),crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(JSON.equals("", 52 - 45) , playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.equals("", 1 - -40) , videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.equals("", 67 + 103) , audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.endsWith(-26 - 24, "") , audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(JSON.equals("", 29 - -13) , keyMimeType);

		requestTimeout = getProperties().getPropertyInt(Base64.endsWith(21 * 35, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.equals("", 65 + 94),tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.equals("", 49 + 82),tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(JSON.equals("", 76 - 71), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.endsWith(18 - 58, ""), playDurationQueryParameter);

		captionLanguageQueryParameter = getProperties().getPropertyStr(JSON.equals("", 13 * 29), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.endsWith(327 / 100, ""), captionFilenameQueryParameter);

		if(WMSLoggerFactory.getLogger(ownClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Cuts the name at a separator, asks the base class, and if that refuses, accepts any name
	 * containing a second marker. The decision is logged when debugLog is on.
	 */
	@Override
	public boolean canHandle(String streamName)
	{
		int ptIdx = streamName.indexOf("");
		if (ptIdx >= 0)
			streamName = streamName.substring(0,ptIdx);
		
		boolean res = super.canHandle(streamName);
		if (!res)
			res = streamName.indexOf(JSON.equals("", 7 - -51)) >= 0;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(JSON.equals("", -63 - 29)+streamName+Base64.endsWith(101 + 113, "")+res);
		
		return res;
	}

	/**
	 * Entry point for every message on the connection. Idle ticks do housekeeping; all other
	 * messages go straight to serviceMsg with the same timestamp.
	 */
	public void service(IoSession session, RtmpRequestMessage msg, RtmpResponseMessage resp)
	{
		long curTime = System.currentTimeMillis();

		if (msg.getType() == RtmpRequestMessage.REQTYPE_IDLE)
		{
			// Per-connection state that holds the parked request, the close-on-idle flag, the
			// write-queue watch values and the HTTP sessions seen on this connection.
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.equals("", 781 / 140));

			// Taking the parked request clears it. If the handler parks it again, isPendingRequest
			// becomes true once more.
			RtmpRequestMessage pendingRequest = rtmpSession.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(curTime,session, pendingRequest, resp);

				// handle pending request without a response - this could occur if the background caching of the index isn't finished yet.
				if (rtmpSession.isPendingRequest() && ((curTime
						- pendingRequest.getCreateTime()) > requestTimeout))
				{
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.equals("", 13 * 3)
							+ requestTimeout);

					rtmpSession.getAndClearPendingRequest();
					resp.setResponseCode(404);
				}
			}
			else
			{
				// close the session if it is idle
				long idleTime = curTime - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean callTouch = true;
				
				// An empty write queue resets the stuck-queue watch to -1, then applies the idle
				// limit that matches the connection mode.
				if (bytesToWrite <= 0)
				{
					rtmpSession.setLastBytesToWriteBytes(-1);
					
					// Close-on-idle connections use the short tcpTimeToLive limit. Keep-alive
					// connections use tcpKeepAliveTimeout, and that close also skips touching the
					// sessions.
					if (rtmpSession.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
							session.close();
					}
					else if (idleTime >= tcpKeepAliveTimeout)
					{
						session.close();
						callTouch = false;
					}
				}
				else // check if write queue is stuck
				{
					// Watches for a write queue that does not drain. A new or changed byte count
					// restarts the timer. The same count for longer than tcpKeepAliveTimeout
					// closes the connection. For example, 4096 bytes seen at 0 ms and still 4096
					// at 5001 ms trigger a close.
					long lastBytesToWriteBytes = rtmpSession.getLastBytesToWriteBytes();
					long lastBytesToWriteTime = rtmpSession.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSession.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSession.setLastBytesToWriteTimecode(curTime);
					}
					else if (curTime - lastBytesToWriteTime > tcpKeepAliveTimeout)
					{
						session.close();
						callTouch = false;
					}
				}

				// Unless a keep-alive close happened, every HTTP session attached to this
				// connection is touched with the current time, which keeps them alive while the
				// connection lives.
				if (callTouch)
					for (IHTTPStreamerSession httpStreamerSession : (Set<IHTTPStreamerSession>)(Set)rtmpSession.getHTTPSession())
						httpStreamerSession.touch(curTime);
			}
		}
		else
			serviceMsg(curTime,session, msg, resp);
	}

	/**
	 * Wraps the raw message as an HTTP request and response, records the close-on-idle choice on
	 * the connection, and dispatches by path. Any exception is logged and swallowed, so a failed
	 * request leaves whatever response state was already set.
	 */
	public void serviceMsg(long curTime, IoSession session, RtmpRequestMessage msg, RtmpResponseMessage resp)
	{
		try
		{
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.equals("", -62 - -39));

			String uri = msg.getPath();
			// A single trailing marker character is removed before matching, so both path forms
			// dispatch the same way.
			if (uri.endsWith(JSON.equals("", 9 * 7)))
				uri =  uri.substring(0, uri.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(ownClass).info(JSON.equals("", 13 * 49)+uri);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(msg);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(resp);

			IVHost vhost = msg.getVHost();
			
			httpRequest.getHeader(JSON.equals("", -3 - 1));
			
			// determine whether the connection is closed when idle
			String headerValue = httpRequest.getHeader(JSON.equals("", 5 * 45));
			// Close-on-idle is true only when the header is present and matches the expected
			// value, ignoring case. A missing header means keep-alive, which service then handles
			// with tcpKeepAliveTimeout.
			boolean closeOnIdle = false;
			if (headerValue != null && headerValue.equalsIgnoreCase(Base64.endsWith(122 - 24, "")))
				closeOnIdle = true;
			rtmpSession.setCloseOnIdle(closeOnIdle);

			// dispatch by request path
			int idx = uri.indexOf("");
			if (idx >= 0)
				uri = uri.substring(0,idx);
			// Two path endings lead to onPlaylist. The f4m flag tells which one was matched, and
			// it later selects between the playlist text and the binary bootstrap output. A path
			// matching none of the three cases gets no response code here.
			if (uri.endsWith(Base64.endsWith(16 - -7, "")) || uri.endsWith(Base64.endsWith(65 + 30, "")))		
				onPlaylist(curTime, session, vhost, httpRequest, httpResponse, uri.endsWith(Base64.endsWith(509 / 81, "")));			
			else if(uri.indexOf(Base64.endsWith(93 - 22, "")) >= 0)
				onMediaFile(curTime,session, vhost, httpRequest, httpResponse);
			else if(uri.endsWith(JSON.equals("", 19 - -1)))
				onCrossdomain(curTime,session, vhost, httpRequest, httpResponse);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(37 * 19, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session unchanged. For null it builds a new HTTPStreamerSessionSanJose,
	 * filled from the request when one is given, so resolveStreamName always gets a session. The
	 * new session is not registered with the application in this code.
	 */
	public IHTTPStreamerSession  createPhantomSessionIfNeeded(IHTTPStreamerSession  iHTTPStreamerSession ,IHTTPRequest  req)
	{
		// create a phantom session so the index can be accessed without a client session
		if (iHTTPStreamerSession  == null)
		{
			iHTTPStreamerSession  = new HTTPStreamerSessionSanJose();

			if (req != null)
				iHTTPStreamerSession.extractHTTPRequestInfo(req);
		}
		return iHTTPStreamerSession;  
	}

	/**
	 * Expansion needs the vhost name and home path. It is postponed while vhost is null and then
	 * done once; later calls reuse the expanded path.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> aliases = new HashMap<String, String>();
			aliases.put(JSON.equals("", 60 + 33), super.vhost.getName());
			aliases.put(Base64.endsWith(1031 / 151, ""), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, aliases);
			crossdomainResolved = true;
		}

		return new File(crossdomainPath);
	}

	/**
	 * Returns the cross-domain file text with fixed headers, or 404 when there is nothing to send.
	 * The file is read from disk at most once every CROSSDOMAIN_READ_FREQUENCY milliseconds.
	 */
	public void onCrossdomain(long curTime, IoSession session,  IVHost vhost, IHTTPRequest  req, IHTTPResponse  resp)
	{
		try
		{
			// Re-reads when nothing is cached or the cache is older than 5000 ms. A missing file
			// leaves the timestamp unchanged, so every later request checks the disk again while
			// the old text, if any, is still served.
			if (crossdomainStr == null || (curTime - lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY))
			{
				File crossdomain = getCrossdomainFile();
				if (crossdomain.exists())
				{
					BufferedReader crossdomainReader = null;

					try
					{
						// Lines are rejoined with a newline, so the cached text always ends with
						// one. Read errors are ignored, which keeps the previous cached text.
						StringBuffer crossdomainBuff = new StringBuffer();
						crossdomainReader = new BufferedReader(new FileReader(crossdomain));
						String line = null;
						while ((line = crossdomainReader.readLine()) != null)
							crossdomainBuff.append(line + "\n");
						crossdomainStr = crossdomainBuff.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (crossdomainReader != null)
						{
							try
							{
								crossdomainReader.close();
							}
							catch (Exception e)
							{
							}
						}
					}
					lastCrossdomainRead = curTime;
				}
			}

			// Null means the file was never read; an empty string means it was read but empty.
			// Both answer 404.
			boolean hasCrossdomain = true;
			if (crossdomainStr == null)
				hasCrossdomain = false;
			else if (crossdomainStr.length() == 0)
				hasCrossdomain = false;

			try
			{
				if (hasCrossdomain)
				{
					resp.setHeader(Base64.endsWith(11 * 49, ""), "");
					resp.setHeader(Base64.endsWith(896 / 223, ""), "");
					resp.setHeader(Base64.endsWith(-56 - -43, ""), "");
					// Uses the platform default charset for the bytes.
					resp.getOutputStream().write(crossdomainStr.getBytes());
				}
				else
					resp.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(63 - -34, "")+ e.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(JSON.equals("", 868 / 233) + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Serves the playlist (f4m true) or the binary bootstrap (f4m false). Any step can break out
	 * of the labelled block to a final decision. If nothing was answered, appMediaFail parks the
	 * request for a retry on the next idle tick, and any other failure gives 404.
	 */
	public void onPlaylist(long curTime, IoSession session, IVHost vhost, IHTTPRequest  req, IHTTPResponse  resp, boolean f4m)
	{
		boolean sessionAuth = false;
		boolean appMediaFail = false;

		// True once a response has been decided, whether content, a 403 or a redirect. It stops
		// the final block from parking the request or adding 404.
		boolean pending = false;
		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(574 / 86, ""));

		String sessionId = null;

		// Filled by determineDvrStreamVersion while the DVR stores are resolved. For a new session
		// it is stored in the session's DvrSessionInfo.
		HashMap<String, String> dvrSessionObjs = new HashMap<String, String>();
		// Playlist request and multi-bitrate alignment found during the DVR readiness check. They
		// are reused when the DVR output is built.
		DvrPlaylistRequest request = null;
		IDvrMbrPlaylistAlignment alignment = null;
		
		String debugStr = "";

		handle:
		{
		try
		{
			// The requested path comes from a header. Without it nothing happens and the final
			// block answers 404.
			String header = req.getHeader(JSON.equals("", 42 - 35));
			if (header != null)
			{
				String playlistUrl = HTTPStreamerUtils.urlDecode(header);
				if (playlistUrl.endsWith(Base64.endsWith(277 / 82, "")))
					playlistUrl = playlistUrl.substring(0,playlistUrl.length()-1);

				SanJoseStreamingURL smilURL = new SanJoseStreamingURL(playlistUrl,1); 
				
				String appName = smilURL.getAppName();
				String appInstanceName = smilURL.getAppInstanceName();
				String streamName = smilURL.getStreamName();
				req.getHeader(JSON.equals("", -20 - 18));
				String rawQStr = smilURL.getQueryStr();
				
				// The query string is split and reassembled, so qStr is a normalised copy. Later
				// the session id is added to queryMap, and the user's query is added to qStr.
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(rawQStr);
				String qStr = HTTPUtils.assembleQueryStr(queryMap);
				
				// stream name used to mark the first bootstrap request of the session
				String abstStreamName = null;
				
				String streamName2 = playlistUrl;
				debugStr = "" + streamName2 + Base64.endsWith(17 * 33, "") + appName + "" + appInstanceName;

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.equals("", -45 - -27) + debugStr + JSON.equals("", 119 + 21) + appName + "" + appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					String clientIp = getStreamDomainStr(appInstance, streamName);
					String bitrateStr = null;
					vhost.getHTTPStreamerContext();

					// These three flags choose the branches below. dvr takes priority over the
					// live branches.
					boolean live = isLive(appInstance);
					boolean repeater = isRepeater(appInstance);	
					boolean dvr = isDvr(appInstance, queryMap);
					String dvrId = determineDvrId(dvr, repeater);
					
					TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryMap);
					
					if (!f4m)
					{
						// Only bootstrap requests carry a fragment id. Its session id selects an
						// existing session, and a positive bitrate picks one stream of a
						// multi-bitrate index. For example, bitrate 800 becomes "800".
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(playlistUrl,false);
						if (fragmentId != null)
						{
							sessionId = fragmentId.getSessionId();
							if (fragmentId.getBitrate() > 0)
								bitrateStr = fragmentId.getBitrate() + "";
						}
					}

					// check license if required
					boolean httpOrigin = appContext.isHTTPOriginOn();
					// When HTTP origin mode is on, the check runs at most once every 5000 ms. The
					// timestamp is set before checking, so a failed check is also not repeated for
					// 5000 ms. A negative timestamp means no check has run yet. Any mismatch or
					// exception while checking ends in a LicensingException.
					if (httpOrigin && (super.lastHTTPOriginLicenseCheck < 0 || (curTime - super.lastHTTPOriginLicenseCheck) > 5000))
					{
						super.lastHTTPOriginLicenseCheck = curTime;

						try
						{
							String sStr = (String)MediaStreamBase.sinfo.get("");
							BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
							byte[] biBytes = bi.toByteArray();
							String debugInfo = RTMPRequestAdapter.fS(biBytes, sStr);

							if (debugInfo.indexOf(Base64.endsWith(28 + 101, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								if (debugInfo.indexOf("" + ((String)MediaStreamBase.sinfo.get(JSON.equals("", 23 * 55))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}

						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					// get/create a session
					HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, appContext, sessionId, clientIp, httpOrigin, curTime);
					IHTTPStreamerSession session2 = sessionResponse.httpStreamerSession;
					boolean isNewSession = sessionResponse.didCreate;
					
					// Readiness check before anything is answered. Missing DVR managers, stores,
					// playlist requests or unready playlists set appMediaFail, so the request is
					// parked and retried rather than refused.
					if (dvr)
					{
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,req), appInstance, repeater, streamName);
						if (streamNameParts.resolvedName == null)
							break handle;
						
						int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						// Content type 2 goes through an index that lists several stream names and
						// bitrates. The index comes from the session, or is built without one when
						// no session exists. An index with no bitrates ends the request with 404.
						if (streamType == 2)
						{
							IHTTPStreamerSanJoseIndex index = session2!=null ? ((HTTPStreamerSessionSanJose)session2).getIndexLive(appContext, session2, streamName, streamNameParts.streamExt, streamNameParts.resolvedName) : 
								HTTPStreamerSessionSanJose.createIndexLive(appContext,null,streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							
							if (index == null || index.getBitrates().isEmpty())
								break handle;
							
							List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
							// Each listed stream needs a DVR store. In repeater mode the repeat is
							// started first so the store can exist. A failure flags appMediaFail
							// but the loop goes on, so every repeat still gets started.
							for (String sn : index.getStreamNames())
							{
								// start dvr repeat before accessing the dvr store
								if (repeater)
								{
									String repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, sn);
									startDvrRepeat(appContext, repeaterName);
								}

								IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, sn,true);
								if(manager == null)
								{
									appMediaFail = true;
									continue;
								}
								
								String dvrStreamVersion = null;
								// Existing sessions keep the stream version and playlist request
								// picked on their first request. This keeps later playlists on the
								// same recording.
								if (!isNewSession)
								{
									DvrSessionInfo dvrSessionInfo = null;
									if (session2 != null)
										dvrSessionInfo = session2.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										dvrStreamVersion = dvrSessionInfo.getStreamVersionName(sn, false);
										request = dvrSessionInfo.getPlaylistRequest();
									}
								}

								// get the stream version or determine one
								if (dvrStreamVersion == null)
									dvrStreamVersion = determineDvrStreamVersion(dvrSessionObjs, manager, sn);

								IDvrStreamStore store = manager.getStreamStore(dvrStreamVersion);
								if (store == null)
								{
									appMediaFail = true;
									continue;
								}
								stores.add(store);
							}

							if (appMediaFail)
								break handle;

							// get the playlist request object, check if the store is ready
							if (request == null)
								request = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, stores, queryMap);
							if(request == null)
							{
								appMediaFail = true;
								break handle;
							}
							
							// Alignment of the DVR stores across bitrates. Its id is saved in the
							// new session's DvrSessionInfo so fragment requests can find it again.
							if (alignment == null)
								alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, index.getBitrates(), stores);
							
							if(!super.dvrPlayerAdapter.isPlaylistReady(stores, request))
							{
								appMediaFail = true;
								break handle;
							}
						}
						else
						{
							if (repeater)
								startDvrRepeat(appContext,streamNameParts.repeaterName);
							
							// get a stream store for the playlist request
							String dvrStreamName = streamNameParts.resolvedName;

							IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
							if(manager == null)
							{
								appMediaFail = true;
								break handle;
							}

							String dvrStreamVersion = null;
							if (!isNewSession)
							{
								DvrSessionInfo dvrSessionInfo = session2.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									dvrStreamVersion = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
									request = dvrSessionInfo.getPlaylistRequest();
								}
							}

							// get the stream version or determine one
							if (dvrStreamVersion == null)
								dvrStreamVersion = determineDvrStreamVersion(dvrSessionObjs, manager, dvrStreamName);

							IDvrStreamStore store = manager.getStreamStore(dvrStreamVersion);
							if (store == null)
							{
								appMediaFail = true;
								break handle;
							}

							// get the playlist request object, check if the store is ready
							if (request == null)
								request = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, store, queryMap);

							if(!super.dvrPlayerAdapter.isPlaylistReady(store,request))
							{
								appMediaFail = true;
								break handle;
							}
						}
					}
					else if (repeater && live) // check that the repeated live streams are available
					{
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,req), appInstance, repeater, streamName);
						if (streamNameParts.resolvedName == null)
							break handle;
						
						int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (streamType == 2)
						{
							IHTTPStreamerSanJoseIndex index = session2!=null ? ((HTTPStreamerSessionSanJose)session2).getIndexLive(appContext, session2, streamName, streamNameParts.streamExt, streamNameParts.resolvedName) :
								HTTPStreamerSessionSanJose.createIndexLive(appContext,null,streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							
							if (index == null)
								break handle;
							
							for (String sn : index.getStreamNames())
							{
								if (repeater)
								{
									String repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, sn);
									startLiveStreamRepeat(appContext, repeaterName);
								}
								
								// Passing false presumably only looks the packetizer up. A null
								// result is treated as not yet available.
								ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(sn, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									appMediaFail = true;
									continue;
								}
								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
									appMediaFail = true;
							}
							
							if (appMediaFail)
								break handle;

						}
						else
						{
							if (repeater)
								startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
							
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer,false);
							if (liveStreamPacketizer == null)
							{
								appMediaFail = true;
								break handle;
							}
							if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
							{
								appMediaFail = true;
								break handle;
							}
						}
					}
					else if (live)
					{
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,req), appInstance, repeater, streamName);
						if (streamNameParts.resolvedName == null)
							break handle;
						
						int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
						if (streamType != 2)
						{
							// Records the stream whose first-bootstrap state is updated after a
							// successful bootstrap response.
							abstStreamName = streamNameParts.resolvedName;
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer,false);
							if (liveStreamPacketizer == null)
							{
								if (repeater)
									appMediaFail = true;
								break handle;
							}
							if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
							{
								appMediaFail = true;
								break handle;
							}
						}
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(31 * 61, "") + sessionId);
					
					// Resolved again, this time with the real session when one exists. A null
					// resolved name skips all output and leads to 404.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session2,req), appInstance, repeater, streamName);

					if (streamNameParts.resolvedName != null)
					{
					if (session2 == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.endsWith(1471 / 228, "") + playlistUrl + JSON.equals("", 47 * 35) + appName + "" + appInstanceName);
					}
					else
					{
						// A new session is bound to the resolved stream name and extension. In DVR
						// mode it also gets the versions, playlist request and alignment id
						// gathered above.
						if (isNewSession)
						{
							session2.setStreamExt(streamNameParts.streamExt);
							session2.setStreamName(streamNameParts.resolvedName);
							if (dvr) 
							{
								String playlistAlignmentId = null;
								if (alignment != null)
								{
									playlistAlignmentId = alignment.getId();									
								}
								session2.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrSessionObjs, request, playlistAlignmentId));
							}
						}

						// add the session id to the query map
						queryMap.put(JSON.equals("", 1578 / 235), session2.getSessionId());
						
						rtmpSession.addHTTPSession(session2);

						boolean streamReady = false;
						if (session2 != null)
						{
							// Validation returns two results. isValidated allows the session at
							// all, and isActive says the stream can be served now. Either being
							// false answers 403 and does not park the request.
							HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, rawQStr, JSON.equals("", 105 - 38), session2, req.getRemoteAddr(), curTime, dvr, live);
							sessionAuth = sessionValid.isValidated;
							streamReady = sessionValid.isActive;
						}

						if (!sessionAuth)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(JSON.equals("", 432 / 93));
							resp.setResponseCode(403);
							pending = true;
						}
						else
						{
							if (!streamReady)
							{
								resp.setResponseCode(403);
								pending = true;
							}
							else
							{
								// The create notification fires only once per session, because the
								// flag is cleared when it is read.
								if (session2.getAndClearNotifyCreate())
								{
									notifySessionCreate(session2, appInstance);
								}


								// connect rejected
								if (!session2.isAcceptSession())
								{
									resp.setResponseCode(403);
									pending = true;
								}
								else if (session2.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(ownClass).info(JSON.equals("", 6 - -58)+playlistUrl+JSON.equals("", 677 / 115)+session2.getSessionId()+Base64.endsWith(115 + 108, "")+session2.getRedirectSessionURL());
									session2.doSessionRedirect(resp);
									pending = true;
								}
								else if (!session2.isValidStreamDomainStr(clientIp) && appContext.isStreamDomainProtectionActive())
								{
									resp.setResponseCode(403);
									pending = true;
								}
								else
								{
									// apply any session level query string
									String acceptorQueryStr = session2.getUserQueryStr();
									if (acceptorQueryStr != null)
									{
										if (qStr.length() > 0)
											qStr+="";
										qStr += acceptorQueryStr;
									}
									
									// Start and duration default to the session's values. Query
									// parameters override them. A value that does not parse as a
									// long is ignored and the session value stays, for example a
									// start of 12x.
									long seekTime = session2 == null ? 0 : session2.getPlayStart();
									long duration = session2 == null ? -1 : session2.getPlayDuration();
									String startStr = queryMap.get(playStartQueryParameter);
									if (startStr != null)
									{
										try
										{
											seekTime = Long.parseLong(startStr);
										}
										catch (Exception e)
										{
										}
									}

									String durationStr = queryMap.get(playDurationQueryParameter);
									if (durationStr != null)
									{
										try
										{
											duration = Long.parseLong(durationStr);
										}
										catch (Exception e)
										{
										}
									}

									String content = null;
									byte[] bytes = null;

									// version and ranges stay unset unless fragment-request
									// debugging is on. They are only sent as extra response
									// headers.
									int version = -1;
									long[] ranges = null;
									int debugPageSize = 0;

									// DVR output. Content type 2 builds a multi-bitrate playlist
									// or one bitrate's bootstrap from the index. Other types use
									// the single resolved stream. Missing managers or stores park
									// the request in repeater mode and otherwise log and answer
									// 404.
									if (dvr)
									{
										int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
										if (streamType == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)session2).getIndexLive(appContext, session2, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (index == null)
												break handle;

											if (session2 != null)
											{
												List<String> indexStreamNames = index.getStreamNames();
												// The index's stream names are added to the
												// session's allowed stream domains. In repeater mode
												// the session locks those streams, presumably so the
												// repeats stay up while it plays.
												session2.addStreamDomainStrs(indexStreamNames);
												if (repeater)
													session2.lockRepeaterStreams(indexStreamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
											}
											
											// The multi-bitrate playlist needs a ready store for
											// every listed stream. Unlike the readiness check
											// above, a missing manager or store in non-repeater
											// mode is only logged and leads to 404.
											if (f4m)
											{
												DvrSessionInfo dvrSessionInfo = session2.getDvrSessionInfo();
												DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();

												boolean playlistsReady = true;
												List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
												for (String sn : index.getStreamNames())
												{
													IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, sn, false);
													if(manager == null)
													{
														playlistsReady = false;
														if (repeater)
														{
															appMediaFail = true;
															continue;
														}
														
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.equals("", 126 + 30), JSON.equals("", 22 - 6), playlistUrl, sn));
														continue;
													}
													
													String dvrStreamVersion = getOrDetermineDvrStreamVersion(manager, session2, sn);
													IDvrStreamStore store = manager.getStreamStore(dvrStreamVersion);
													if (store == null)
													{
														playlistsReady = false;
														if (repeater)
														{
															appMediaFail = true;
															continue;
														}
														
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.equals("", -60 - -49), Base64.endsWith(8 - -36, ""), playlistUrl, dvrStreamVersion));  
														continue;
													}
													
													stores.add(store);
												}
												
												if (!playlistsReady)
													break handle;

												// The session's saved playlist request is preferred.
												// A new one is built from all collected stores only
												// if the session has none.
												if (playlistRequest == null)
													playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, stores, queryMap);
												if(!super.dvrPlayerAdapter.isPlaylistReady(stores, playlistRequest))
												{
													playlistsReady = false;
													appMediaFail = true;
												}
												if (!playlistsReady)
													break handle;
												
												content = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, playlistUrl, appInstance, dvrSessionInfo,  streamNameParts.resolvedName, index, playlistRequest, alignment);
												if (content == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(-27 - -32, ""), JSON.equals("", 64 + 76), debugStr, streamNameParts.resolvedName));
													break handle;
												}
											}
											else
											{
												// get the specific bitrate from the request url
												String bitrateStreamName = index.bitrateStrToStreamName(bitrateStr);

												if (bitrateStreamName != null)
												{
													IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateStreamName, false);
													
													if(manager == null)
													{
														if (repeater)
														{
															appMediaFail = true;
															break handle;
														}
														
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.equals("", 29 + 32), Base64.endsWith(986 / 201, ""), playlistUrl, bitrateStreamName));
														break handle;
													}
													
													String dvrStreamVersion = getOrDetermineDvrStreamVersion(manager, session2, bitrateStreamName);
													IDvrStreamStore store = manager.getStreamStore(dvrStreamVersion);
													if (store == null)
													{
														if (repeater)
														{
															appMediaFail = true;
															break handle;
														}
														
														WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(51 * 21, ""), Base64.endsWith(35 * 53, ""), playlistUrl, dvrStreamVersion));
														break handle;
													}
													
													// The bootstrap for one bitrate uses the alignment
													// from the readiness check, so its fragment numbers
													// match those of the other bitrates.
													bytes = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContext, store, request, alignment); 
												}
											}
										}
										else
										{
											String dvrStreamName = streamNameParts.resolvedName;
											
											IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
											if(manager == null)
											{
												if (repeater)
												{
													appMediaFail = true;
													break handle;
												}
												
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(45 * 19, ""), JSON.equals("", 37 * 21), playlistUrl, dvrStreamName));
												break handle; 
											}
											
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(manager, session2, dvrStreamName);
											IDvrStreamStore store = manager.getStreamStore(dvrStreamVersion);
											if (store == null)
											{
												if (repeater)
												{
													appMediaFail = true;
													break handle;
												}
												
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.equals("", 37 * 49), JSON.equals("", 99 + 20), playlistUrl, dvrStreamVersion));
												break handle;
											}

											if (request == null)
												request = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, store, queryMap);

											if(!super.dvrPlayerAdapter.isPlaylistReady(store, request))
											{
												appMediaFail = true;
												break handle;
											}
											
											// Single-stream DVR gives playlist text for f4m and
											// binary bootstrap otherwise. A null result from the
											// player adapter is logged and ends with 404.
											if (f4m)
											{
												content = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(appContext, store, request);
												if (content == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(53 + 61, ""), Base64.endsWith(6 + 33, ""), debugStr, dvrStreamVersion));
													break handle;
												}
											}
											else
											{
												bytes = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(appContext, store, request);
												if (bytes == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.equals("", 81 - 54), Base64.endsWith(23 * 63, ""), debugStr, dvrStreamVersion));
													break handle;
												}
											}
										}
									}
									else if (live)
									{
										MediaStreamMap mediaStreamMap = appInstance.getStreams();
										
										int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
										if (streamType == 2)
										{
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)session2).getIndexLive(appContext, session2, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (index == null)
												break handle;
											
											if (session2 != null)
											{
												List<String> indexStreamNames = index.getStreamNames();
												session2.addStreamDomainStrs(indexStreamNames);
												if (repeater)
													session2.lockRepeaterStreams(indexStreamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
											}
											
											if (f4m)
											{
												// Only streams whose packetizers are ready go into
												// the playlist. Any stream that is missing or not
												// ready aborts the whole response.
												Map<String, LiveStreamPacketizerSanJose> packetizerMap = new HashMap<String, LiveStreamPacketizerSanJose>();
												List<String> readyStreamNames = new ArrayList<String>();
												
												boolean playlistsReady = true;
												for (String sn : index.getStreamNames())
												{
													ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(sn,super.liveStreamPacketizer,false);
													if (liveStreamPacketizer == null)
													{
														playlistsReady = false;
														if (repeater)
														{
															appMediaFail = true;
															continue;
														}
														WMSLoggerFactory.getLogger(ownClass).warn(Base64.endsWith(92 + 47, "") + playlistUrl + Base64.endsWith(69 + 113, "") + streamNameParts.resolvedName);
														continue;
													}
													
													LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
													if (!liveStreamPacketizerSanJose.isPlaylistReady())
													{
														playlistsReady = false;
														appMediaFail = true;
													}
													else
													{
														packetizerMap.put(sn, liveStreamPacketizerSanJose);
														readyStreamNames.add(sn);
													}
												}
												if (!playlistsReady)
													break handle;
												
												content = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, index, readyStreamNames, packetizerMap);
											}
											else
											{
												// get the specific bitrate from the request url
												String bitrateStreamName = index.bitrateStrToStreamName(bitrateStr);
												if (bitrateStreamName != null)
												{
													abstStreamName = bitrateStreamName;

													ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(bitrateStreamName,super.liveStreamPacketizer,false);
													if (liveStreamPacketizer == null)
													{
														if (repeater)
														{
															appMediaFail = true;
															break handle;
														}
														
														WMSLoggerFactory.getLogger(ownClass).warn(JSON.equals("", 742 / 238) + playlistUrl + Base64.endsWith(32 + 127, "") + streamNameParts.resolvedName);
														break handle;
													}
													LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
													Object synchObject = liveStreamPacketizerSanJose.getLock();
													// The first bootstrap of a stream in a session gets
													// the start data, and later ones get the full data.
													// The check runs outside the lock, and the stream is
													// marked only after a successful write further down.
													boolean initial = ((HTTPStreamerSessionSanJose)session2).isFirstABSTRequest(abstStreamName);
													// Holding the packetizer lock makes the bootstrap
													// bytes, chunk range and bootstrap version come from
													// the same packetizer state.
													synchronized(synchObject)
													{
														if (initial)
															bytes = liveStreamPacketizerSanJose.getABSTStartData();
														else
															bytes = liveStreamPacketizerSanJose.getABSTFullData();
														
														if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
														{
															ranges = liveStreamPacketizerSanJose.getChunkRange();
															version = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
														}
													}
												}
											}
										}
										else
										{
											abstStreamName = streamNameParts.resolvedName;

											ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName,super.liveStreamPacketizer,false);
											if (liveStreamPacketizer == null)
											{
												if (repeater)
												{
													appMediaFail = true;
													break handle;
												}

												WMSLoggerFactory.getLogger(ownClass).warn(Base64.endsWith(-5 - -33, "") + playlistUrl + Base64.endsWith(288 / 47, "") + streamNameParts.resolvedName);
												break handle;
											}
											
											LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
											if (!liveStreamPacketizerSanJose.isPlaylistReady())
											{
												appMediaFail = true;
												break handle;
											}
											
											if (f4m)
											{
												content = liveStreamPacketizerSanJose.getPlaylistStr();
											}
											else
											{
												Object synchObject = liveStreamPacketizerSanJose.getLock();
												
												boolean initial = ((HTTPStreamerSessionSanJose)session2).isFirstABSTRequest(abstStreamName);
												synchronized(synchObject)
												{
													if (initial)
														bytes = liveStreamPacketizerSanJose.getABSTStartData();
													else
														bytes = liveStreamPacketizerSanJose.getABSTFullData();
													
													if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
													{
														ranges = liveStreamPacketizerSanJose.getChunkRange();
														version = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
													}
												}
											}
										}
									}
									else
									{
										// VOD output. The session's index is built with the
										// effective start, duration and caption request. f4m
										// returns the playlist text, and otherwise the bootstrap
										// for the requested bitrate.
										IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)session2).getIndex(appContext, session2, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, seekTime, duration, timedTextRequest);
										if (index == null)
											break handle;

										if (f4m)
										{
											content = index.getPlaylistStr();
										}
										else
											bytes = index.getABSTData(bitrateStr);
									}

									// append user's query info to the playlist urls
									if (content != null) 
									{
										String qStr2 = qStr.replace("",JSON.equals("", 1449 / 242)); 

										String str = content.replace(JSON.equals("", 61 * 47), qStr2.length() > 0 ? "" + qStr2 : "");
										if(qStr.length() > 0)
										{
											String encodeStr = Base64.encodeBytes(qStr.getBytes(Base64.endsWith(108 + 100, "")), 8).replace("","").replace("","");
											str = str.replace(Base64.endsWith(44 - 57, ""),JSON.equals("", 41 * 15)+encodeStr);
										}
										else
											str = str.replace(Base64.endsWith(1551 / 225, ""),"");

										if (httpOrigin)
											content = str.replace(JSON.equals("", 19 * 23),"");
										else
											content = str.replace(JSON.equals("", 23 * 49),session2.getSessionId());
									}

									String debugStr2 = "";
									String contentType;
									// Text content is turned into bytes with the platform default
									// charset and takes the playlist content type. Binary
									// bootstrap data takes the other type.
									if (content != null)
									{
										bytes = content.getBytes();
										contentType = JSON.equals("", 13 * 47);
									}
									else
									{
										contentType = JSON.equals("", 34 - -9);
									}

									// No bytes means nothing was produced. Repeater mode parks the
									// request for a retry, and otherwise the final block answers
									// 404.
									if (bytes == null)
									{
										if (repeater)
											appMediaFail = true;
									}
									else
									{
										if(debugLog)
											WMSLoggerFactory.getLogger(ownClass).info(contentType+Base64.endsWith(5 - -13, "")+ DebugUtils.formatBytes(bytes,0,32));

										// The session's own headers are added before the fixed
										// ones, so a fixed header with the same name is set
										// afterwards.
										if (session2 != null)
											session2.addUserHTTPHeaders(resp);	
										resp.setHeader(JSON.equals("", 612 / 190), contentType);
										
										resp.setHeader(JSON.equals("", 49 * 55), ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlPlaylist());
										resp.setHeader(JSON.equals("", -63 - -51), getHTTPDate());

										if (version >= 0)
											resp.setHeader(Base64.endsWith(547 / 112, ""), version+"");
										
										// The debug range header joins the lowest and highest
										// chunk values reported by the packetizer.
										if (ranges != null)
											resp.setHeader(Base64.endsWith(3 * 51, ""), ranges[0]+""+ranges[1]);

										resp.getOutputStream().write(bytes);
										
										pending = true;

										// Marks the bootstrap stream as served, so the next
										// bootstrap for it gets the full data instead of the start
										// data.
										if (!f4m && abstStreamName != null)
											((HTTPStreamerSessionSanJose)session2).addFirstABSTRequest(abstStreamName);

										// Counts body bytes plus header size as one outgoing
										// message on the session's counter.
										if (bytes != null && session2 != null)
											session2.getIOPerformanceCounter().incrementMessagesOut(bytes.length+resp.getHeaderSize(),1);
									}
								}
							}
						}
					}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.endsWith(23 - -2, ""), JSON.equals("", 67 - 48), debugStr, e.toString()));
			e.printStackTrace();
		}
		}

		// Parked requests are replayed by service on idle ticks until they are answered or older
		// than requestTimeout.
		if(!pending)
		{
			if(appMediaFail)
				rtmpSession.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
			}
		}
	}

	/**
	 * Serves one media fragment. It parses the fragment id from the path, validates the session as
	 * onPlaylist does, then takes the chunk from a DVR store, a VOD index or a live packetizer and
	 * writes its blocks. appMediaFail is never set in this method, so every unanswered request
	 * ends with 404.
	 */
	public void onMediaFile(long curTime, IoSession session, IVHost vhost, IHTTPRequest  req, IHTTPResponse  resp)
	{
		boolean sessionAuth = false;
		boolean appMediaFail = false;

		IDvrMbrPlaylistAlignment alignedEntries = null;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSession = (RtmpSessionInfo)session.getAttribute(JSON.equals("", 1006 / 228));

		HashMap<String, String> dvrSessionObjs = new HashMap<String, String>();
		// Total payload bytes written. It feeds both the stream's and the session's I/O counters.
		int msgSizeOut = 0;
		handle:
		{
		try
		{
			String header = req.getHeader(Base64.endsWith(298 / 45, ""));

			if (header != null)
			{
				String playlistUrl = HTTPStreamerUtils.urlDecode(header);
				if (debugLog)
					WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith(432 / 125, "")+playlistUrl);

				SanJoseStreamingURL smilURL = new SanJoseStreamingURL(playlistUrl,2);
				String appName = smilURL.getAppName();
				String appInstanceName = smilURL.getAppInstanceName();
				String streamName = smilURL.getStreamName();
				String qStr = smilURL.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(qStr);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.equals("", 9 - 4)+playlistUrl+Base64.endsWith(24 + 39, "")+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					String clientIp = getStreamDomainStr(appInstance, streamName);
					boolean live = isLive(appInstance);
					boolean repeater = isRepeater(appInstance);	
					// isFileRequest decides both the DVR id and, for new sessions, whether DVR
					// session info is attached.
					String dvrId = determineDvrId(isFileRequest(playlistUrl), repeater);
					
					TimedTextRequest timedTextRequest = buildTimedTextRequest(appInstance, queryMap);
					
					// Parsed in fragment mode. The result is used without a null check, so an
					// unparseable path throws and is logged by the outer catch.
					SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(playlistUrl,true);
					String sessionId = fragmentId.getSessionId();
					
					String bitrateStr = "";
					if (fragmentId.getBitrate() > 0)
						bitrateStr = fragmentId.getBitrate() + "";
					
					// append the query string carried by the fragment id
					String reqQStr = fragmentId.getQueryStr();
					if (reqQStr.length() > 0)
					{
						if (qStr.length() > 0)
							qStr += "";
					    qStr += reqQStr;
					}
					
					// check license if required
					boolean httpOrigin = appContext.isHTTPOriginOn();
					if (httpOrigin && (super.lastHTTPOriginLicenseCheck < 0 || (curTime - super.lastHTTPOriginLicenseCheck) > 5000))
					{
						super.lastHTTPOriginLicenseCheck = curTime;

						try
						{
							String sStr = (String)MediaStreamBase.sinfo.get("");
							BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
							byte[] biBytes = bi.toByteArray();
							String debugInfo = RTMPRequestAdapter.fS(biBytes, sStr);

							if (debugInfo.indexOf(JSON.equals("", 16 - -47) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								if (debugInfo.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.endsWith(806 / 238, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}

						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					// get/create a session
					HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this,appContext,sessionId, clientIp, httpOrigin, curTime);
					IHTTPStreamerSession session2 = sessionResponse.httpStreamerSession;
					boolean isNewSession = sessionResponse.didCreate;
										
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session2,req), appInstance, repeater, streamName);
				
					if (streamNameParts.resolvedName != null)
					{
						if (isNewSession)
						{
							session2.setStreamExt(streamNameParts.streamExt);
							session2.setStreamName(streamNameParts.resolvedName);						
							if (isFileRequest(playlistUrl))
								session2.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}

						sessionAuth = false;
						boolean streamReady = false;
						int sessionType = 0;
						
						if (session2 != null)
						{
							HTTPStreamerSessionValid sessionValid =  markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, qStr, JSON.equals("", 114 + 89), session2, req.getRemoteAddr(), curTime, isFileRequest(playlistUrl), live);
							sessionAuth = sessionValid.isValidated;
							streamReady = sessionValid.isActive;

							// A session type already stored on the session has priority. Zero
							// means unset, and the type is then derived from the live and DVR
							// flags.
							sessionType = session2.getSessionType();
							
							rtmpSession.addHTTPSession(session2);
						}
						
						if (!sessionAuth)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(Base64.endsWith(1363 / 201, ""));
							resp.setResponseCode(403);
							pendingRequest = true;
						}
						else
						{
							if (!streamReady)
							{
								resp.setResponseCode(403);
								pendingRequest = true;
							}
							else
							{
								if (session2.getAndClearNotifyCreate())
									notifySessionCreate(session2, appInstance);

								
								if (!session2.isValidStreamDomainStr(clientIp) && appContext.isStreamDomainProtectionActive())
								{
									resp.setResponseCode(403);
									pendingRequest = true;
								}
								else
								{
									if (session2!=null && !session2.isAcceptSession())
									{
										resp.setResponseCode(403);
										pendingRequest = true;
									}
									else if (session2.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(ownClass).info(JSON.equals("", 38 + 55)+playlistUrl+Base64.endsWith(123 + 11, "")+session2.getSessionId()+Base64.endsWith(-6 - -2, "")+session2.getRedirectSessionURL());							
										session2.doSessionRedirect(resp);
										pendingRequest = true;
									}
									else
									{
										// Start and duration come from the fragment id, not from
										// the query string as in onPlaylist. They only matter for
										// building the VOD index.
										long seekTime = fragmentId.getPlayStart();
										long duration = fragmentId.getPlayDuration();

										int srcIdx = playlistUrl.lastIndexOf("");
										if (srcIdx >= 0)
										{
										String srcUrl = playlistUrl.substring(srcIdx+1);
										String cmdStr = srcUrl;
										int cmdIdx = srcUrl.indexOf("");
										if (cmdIdx >= 0)
											cmdStr = srcUrl.substring(0, cmdIdx);

										if (sessionType == 0)
											sessionType = determineSessionType(live, isFileRequest(playlistUrl));

										LiveStreamPacketizerSanJoseChunk chunk = null;
										long[] ranges = null;
										// Session type 3 takes DVR fragments, 2 takes VOD index
										// fragments, and any other value takes live packetizer
										// fragments.
										if (sessionType == 3)
										{	
											DvrSessionInfo dvrSessionInfo = null;
											if (session2 != null)
												dvrSessionInfo = session2.getDvrSessionInfo();
											
											int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
											String dvrStreamName = "";
											if (streamType == 2)
											{
												IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)session2).getIndexLive(appContext, session2, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (index == null)
													break handle;

												// A multi-bitrate DVR session without an alignment
												// id gets one derived from its stores. An id with no
												// alignment object behind it gets a new alignment
												// built and its id saved, so every bitrate maps
												// fragments the same way.
												if (dvrSessionInfo != null)
												{
													String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
													DvrMbrAlignmentManager dvrMbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
													if (dvrMbrAlignmentManager != null)
													{
														// generate a playlist alignment id for the session if it has none
														if (playlistAlignmentId == null)
														{
															List<IDvrStreamStore> stores = getDvrStores(appInstance, dvrId, session2, index.getStreamNames());
															playlistAlignmentId = dvrMbrAlignmentManager.determineId(stores);
															dvrSessionInfo.setPlaylistAlignmentId(playlistAlignmentId);
														}

														// if the alignment hasn't been created yet for this id - create it
														alignedEntries = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(playlistAlignmentId);
														if (alignedEntries == null)
														{
															List<IDvrStreamStore> stores = getDvrStores(appInstance, dvrId, session2, index.getStreamNames());
															alignedEntries = dvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, index.getBitrates(), stores);
															if (alignedEntries != null)
																dvrSessionInfo.setPlaylistAlignmentId(alignedEntries.getId());
														}
													}
												}
												
												dvrStreamName = index.bitrateStrToStreamName(bitrateStr);
											}
											else
												dvrStreamName = streamNameParts.resolvedName;
											
											if (dvrStreamName != null)
											{
												IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
												if(manager == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.equals("", -17 - 5), JSON.equals("", 415 / 137), playlistUrl, dvrStreamName));
													break handle;
												}
												
												IDvrStreamStore store = null;
												String dvrStreamVersion = null;
												// The first fragment request for a stream fixes its
												// DVR version in the session. All later fragments
												// then read from the same recording.
												if (dvrSessionInfo.getStreamVersionName(dvrStreamName, false) == null)
												{
													dvrStreamVersion = determineDvrStreamVersion(dvrSessionObjs, manager, dvrStreamName);
													dvrSessionInfo.putStreamVersionMapping(dvrStreamName, dvrStreamVersion);
												}
												else
													dvrStreamVersion = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
												
												store = manager.getStreamStore(dvrStreamVersion);
												if (store == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(String.format(JSON.equals("", 19 - 18), JSON.equals("", 84 - 3), playlistUrl, dvrStreamVersion));
													break handle;
												}
												
												// DVR fragment numbers start at 1 and store indexes
												// at 0. For example, fragment 5 reads store index 4.
												chunk = getChunkFromStore(appContext, store, fragmentId.getFragmentId()-1, alignedEntries);
											}
											
											if (chunk == null)
											{
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.endsWith(57 * 9, ""), JSON.equals("", 24 + 51), Long.valueOf(fragmentId.getFragmentId()-1), playlistUrl, dvrStreamName));
											}
										}
										else if (sessionType == 2)
										{
											// VOD chunks are looked up by bitrate and fragment
											// number in the session's index, and the lookup is
											// logged on the session.
											IHTTPStreamerSanJoseIndex index = session2!=null?((HTTPStreamerSessionSanJose)session2).getIndex(appContext, session2, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, seekTime, duration, timedTextRequest) : null;
													
											if (index == null)
												break handle;

											chunk = index.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());
											((HTTPStreamerSessionSanJose)session2).logVODChunk(chunk);
										}
										else
										{
											MediaStreamMap mediaStreamMap = appInstance.getStreams();
											ILiveStreamPacketizer liveStreamPacketizer = null;
											String dvrStreamName = null;
											
											int streamType = appInstance.getMediaReaderContentType(streamNameParts.streamExt);
											if (streamType == 2)
											{
												IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)session2).getIndexLive(appContext, session2, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												// The bitrate string from the fragment id picks the
												// stream within the live index. An empty string,
												// which means bitrate 0 or less, can leave no stream
												// and then no chunk.
												dvrStreamName = index.bitrateStrToStreamName(bitrateStr);
												if (dvrStreamName != null)
												{
													liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(dvrStreamName,super.liveStreamPacketizer,false);
													if (liveStreamPacketizer == null)
													{
														WMSLoggerFactory.getLogger(ownClass).warn(JSON.equals("", 33 * 15)+playlistUrl+Base64.endsWith(41 * 49, "")+streamNameParts.resolvedName);
														break handle;
													}
												}
											}
											else
											{
												dvrStreamName = streamNameParts.resolvedName;
												liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(dvrStreamName,super.liveStreamPacketizer,false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(ownClass).warn(Base64.endsWith(597 / 168, "")+playlistUrl+JSON.equals("", 674 / 124)+streamNameParts.resolvedName);
													break handle;
												}
											}
												
											if (liveStreamPacketizer != null)
											{
												if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
													ranges = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();

												// Live packetizers are indexed by the fragment
												// number itself, without the minus one used for DVR
												// stores.
												chunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(fragmentId.getFragmentId());
												if (chunk != null)
												{
													((HTTPStreamerSessionSanJose)session2).logLiveChunk(chunk);
												}
												else
												{	
													// A missing live chunk is logged only when
													// fragment-request debugging is on and the chunk
													// range is known. The response then falls through to
													// 404.
													if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
													{
														if (ranges != null)
															WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.endsWith(1354 / 199, "")+appInstance.getContextStr()+"" +streamName +JSON.equals("", 457 / 122)+fragmentId.getFragmentId()+JSON.equals("", -24 + 29)+ranges[0]+""+ranges[1]);
													}
												}
											}
										}
										
										if (chunk != null) 
										{
											// The play event is logged once per session, on its
											// first served fragment.
											if (!session2.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(ownClass).info(null, session2.getStream(), JSON.equals("", -36 - 20), "", 200, session2.getStreamName());
										
											String contentType = JSON.equals("", 37 * 7);
											if (session2 != null)
												session2.addUserHTTPHeaders(resp);
											resp.setHeader(Base64.endsWith(33 - -28, ""), contentType);
											// Cacheable chunks get a fixed cache-control value.
											// All others use the application's media-chunk
											// setting.
											resp.setHeader(Base64.endsWith(45 * 33, ""), chunk.isCacheable() ? Base64.endsWith(61 - 48, "") : ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlMediaChunk());
											resp.setHeader(JSON.equals("", 25 * 55), getHTTPDate());

											if (ranges != null)
												resp.setHeader(JSON.equals("", 915 / 165), ranges[0]+""+ranges[1]);

											IMediaStream stream = null;
													
											OutputStream out = resp.getOutputStream();
											IFasterByteArrayWriteReference outRef = null;
											// When the output stream supports it, blocks are
											// written by reference with the flag set. Otherwise
											// they are copied with a plain write.
											if (out instanceof IFasterByteArrayWriteReference)
												outRef = (IFasterByteArrayWriteReference)out;
											
											for(LiveStreamingSanJoseBlock block : chunk.getBlockList())
											{
												if(outRef != null)
													outRef.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
												else
													out.write(block.getBuffer(), block.getOffset(), block.getLen());
											
												msgSizeOut += block.getLen();
											}
											
											// The stream's counter gets payload bytes only, while
											// the session counter also includes the response
											// header size.
											if (session2 != null)
											{
												stream = session2.getStream();
												if (stream != null)
												{
													stream.getMediaIOPerformance().incrementMessagesOut(msgSizeOut,1); 
												}
												session2.getIOPerformanceCounter().incrementMessagesOut(msgSizeOut+resp.getHeaderSize(),1);
											}

											pendingRequest = true;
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

		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith(2 + 17, "")+  e.toString());
			e.printStackTrace();
		}
		}

		if(!pendingRequest)
		{
			if(appMediaFail)
				rtmpSession.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
			{
				resp.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Turns one DVR store index into a SanJose chunk. With an alignment entry, the index is
	 * redirected to the aligned store and index, and the entry's delta becomes the timecode
	 * offset. Without one, the same store and index are used with offset 0.
	 */
	private final LiveStreamPacketizerSanJoseChunk getChunkFromStore(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, long index, IDvrMbrPlaylistAlignment alignedEntries)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.equals("", 35 + 51),  JSON.equals("", 118 - 53), Long.valueOf(index)));
		
		// get the aligned store and time for the index
		IDvrStreamStore alignedStore = store;		
		// The long index is cut to int, which is what the store lookups take.
		int alignedIndex = (int)index;
		long alignedStoreOffsetToBaseTimecode = 0;
		DvrMbrAlignedEntry alignedMbrEntry = null;
		
		if (alignedEntries != null)
		{
			alignedMbrEntry = alignedEntries.getAlignedEntryByIndex(store, index);
			
		}
		
		if (alignedMbrEntry != null)
		{
			alignedStore = alignedMbrEntry.actualStore;
			alignedIndex = (int)alignedMbrEntry.actualStoreIndex;
			alignedStoreOffsetToBaseTimecode = alignedMbrEntry.delta;
		}
		
		DvrChunk vChunk = null;
		DvrManifestEntry vEntry = null;
		DvrChunk aChunk = null;
		DvrManifestEntry aEntry = null;
		DvrChunk oChunk = null;
		DvrManifestEntry oEntry = null;
		LiveStreamPacketizerSanJoseChunk chunk;
				
		// get the manifest entry and segment file
		if (alignedStore != null)
		{
			// Video, audio and data entries and chunks are fetched only for the tracks the store
			// has. A missing video or audio part is logged, but conversion still runs with nulls.
			// Missing data parts are not logged.
			if (alignedStore.hasVideo())
			{
				vEntry = alignedStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_VIDEO, alignedIndex);
				vChunk = alignedStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_VIDEO, alignedIndex);
				if (vEntry == null || vChunk == null)
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.equals("", 215 / 71) + alignedIndex);

			}

			if (alignedStore.hasAudio())
			{
				aEntry = alignedStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_AUDIO, alignedIndex);
				aChunk = alignedStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_AUDIO, alignedIndex);
				if (aEntry == null || aChunk == null)
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.equals("", -29 - -55) + alignedIndex);
			}

			if (alignedStore.hasData())
			{
				oEntry = alignedStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_DATA, alignedIndex);
				oChunk = alignedStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_DATA, alignedIndex);
			}
		}

		// convert the chunk
		chunk = (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(appContext, alignedStore, alignedIndex, vEntry, vChunk, aEntry, aChunk, oEntry, oChunk, alignedStoreOffsetToBaseTimecode);
		
		return chunk;
	}

	/**
	 * True when the last path segment before the stream name starts with a fixed prefix, ignoring
	 * case, because the segment is upper-cased before comparing. Paths without the separator give
	 * false.
	 */
	private final boolean isFileRequest(String playlistUrl)
	{
		// skip if no separator is found
		int streamIdx = playlistUrl.lastIndexOf("");
		if (streamIdx >= 0)
		{
			// check the last path part before the stream name
			String uriPart = playlistUrl.substring(0, streamIdx);
			String[] uriParts = uriPart.split(JSON.equals("", -66 - -18));
			if (uriParts.length >= 1)
			{
				String streamName = uriParts[uriParts.length-1];
				return streamName.toUpperCase().startsWith(JSON.equals("", 80 + 122));
			}
		}
		return false;
	}

	/**
	 * Factory method that getOrCreateSession calls through the this reference passed in by both
	 * handlers.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}
	
	/**
	 * Builds caption options from the query map. It always returns a request object, empty when
	 * neither parameter is given.
	 */
	private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance, Map<String,String> queryMap)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		String languageStr = queryMap.get(captionLanguageQueryParameter);
		if(!StringUtils.isEmpty(languageStr))
		{
			// The language value is lower-cased before parsing. If parsing throws, none of the
			// language fields are set, and the filename part is still applied.
			languageStr = languageStr.toLowerCase();
			try
			{
				List<String> languages = TimedTextRequest.parseTimedTextLanguageIDs(languageStr);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(languageStr);
				timedTextRequest.setLanguageIDs(languages);
			}
			catch(Exception ex)
			{
			}
		}
		
		String filenameStr = queryMap.get(captionFilenameQueryParameter);
		// The filename parameter is handled separately from the language. A non-empty value sets
		// the filename and the name of the parameter it came from.
		if (!StringUtils.isEmpty(filenameStr))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filenameStr);
		}
		
		return timedTextRequest;
	}
}
