/*
 * Handles RTSP traffic for one connection: service routes each incoming request by request type
 * and by the connection's protocol (plain RTSP, tunnelling GET or tunnelling POST). For plain
 * RTSP, decodeMessage splits the byte stream into interleaved binary frames and text requests.
 * handleMessage then resolves or creates an RTPSession through getSession, authenticates the
 * request and dispatches it to RTSPCore. Bytes that are not yet consumed and requests that ask to
 * be deferred are stored on the RtmpSessionInfo, and the next service call picks them up again.
 * Application lookup and connection counting run under the virtual host's application write lock.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Has only static methods and no fields, so all per-connection state lives in the RtmpSessionInfo,
 * RTPSession and RTPContext objects that are passed in or looked up.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing RTP session by the RTSP session id stored on the connection's session
	 * info and never creates one. Returns null as soon as the vhost, RTP context, session table,
	 * session info or id is missing. handleIdle uses this method.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession rtpSession = null;
		
		IVHost vhost = requestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String strSessionId = null;
					if (strSessionId == null)
					{
						RtmpSessionInfo wmsSessionInfo = requestMessage.getSessionInfo();
						if (wmsSessionInfo != null)
						{
							strSessionId = wmsSessionInfo.getRTSPSessionId();
						}
					}
					if (strSessionId != null)
					{
						rtpSession = rtpSessions.getSession(strSessionId);
					}
				}
			}
		}
		return rtpSession;
	}
	
	/**
	 * Resolves the RTP session for a request, creating one when create is true and no live session
	 * matches. The message's own session id is tried first, then a request header. describeRTPUrl
	 * is passed through to RTPUrl. The result is null when create is false and nothing matches, or
	 * when the application instance cannot be found.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage requestMessage, boolean create, boolean describeRTPUrl)
	{
		RTPSession rtpSession = null;

		boolean usingWMSSession = false;

		RtmpSessionInfo wmsSessionInfo = requestMessage.getWMSSessionInfo();

		IVHost vhost = requestMessage.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();
		
		String strSessionId = null;
		if (strSessionId == null)
		{
			// An id taken from the message itself sets usingWMSSession, which stops the id from
			// being written back onto the message at the end.
			strSessionId = requestMessage.getSessionId();
			if (strSessionId != null)
				usingWMSSession = true;
		}
		
		if (strSessionId == null)
		{
			// Falls back to a request header only when the message carries no session id of its
			// own.
			strSessionId = requestMessage.getHeader(JSON.equals("", 43 * 5));
		}

		if (strSessionId != null)
		{
			rtpSession = rtpSessions.getSession(strSessionId);
			// An id that names no registered session is dropped, so a request carrying a stale id
			// can still get a new session when create is true.
			if (rtpSession == null)
			{
				strSessionId = null;
			}
		}

		if (strSessionId == null && create) // create a new one
		{

			// Parses the request URL header into application and instance names; getRTPUrl returns
			// null when the header is missing or parsing throws.
			RTPUrl rtpurl = getRTPUrl(requestMessage, describeRTPUrl);

			String strAppName = rtpurl.getAppName();
			String strInstanceName = rtpurl.getAppInstanceName();

			IApplicationInstance appInstance = null;

			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			// The application and instance lookup runs under the vhost application write lock,
			// which is released in finally even if the lookup throws.
			applicationLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(strAppName);
				if (app != null)
				{
					appInstance = app.getAppInstance(strInstanceName);
				}
				else
				{
					// With an unknown application, appInstance stays null, so the block below is
					// skipped and no session is created.
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith(91 + 8, "") + strAppName + JSON.equals("", -49 - -20));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith(13 - -53, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			IAuthenticateRTSP rtspAuthenticatePublishHandler = null;
			IAuthenticateRTSP rtspAuthenticatePlayHandler = null;


			if (appInstance != null)
			{
				// Takes the request timeout from the application's RTP properties, keeping the
				// current value as the default; service compares a pending request's age against
				// this timeout.
				wmsSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(JSON.equals("", 91 - 17), wmsSessionInfo.getRTSPRequestTimeout()));

				String rtpPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtpPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				
				// Handlers are built only when both method names are set. When the names are
				// equal, one handler object serves both play and publish. Otherwise each handler
				// is created on its own and kept only if it implements IAuthenticateRTSP.
				if (rtpPublishAuthenticationMethod != null && rtpPlayAuthenticationMethod != null)
				{
					IAuthenticate authenticatePublishHandler = null;
					
					if (rtpPublishAuthenticationMethod.equals(rtpPlayAuthenticationMethod))
					{
						IAuthenticate authenticateHandler = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (authenticateHandler != null)
						{
							rtspAuthenticatePublishHandler = (IAuthenticateRTSP) authenticateHandler;
							rtspAuthenticatePlayHandler = (IAuthenticateRTSP) authenticateHandler;
						}
					}
					else
					{
	                	authenticatePublishHandler = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
	                	if (authenticatePublishHandler != null && authenticatePublishHandler instanceof IAuthenticateRTSP)
							rtspAuthenticatePublishHandler = (IAuthenticateRTSP) authenticatePublishHandler;
						
	                	IAuthenticate authenticatePlayHandler = AuthenticationFactory.createInstance(appInstance, rtpPlayAuthenticationMethod);
	                	if (authenticatePlayHandler != null && authenticatePlayHandler instanceof IAuthenticateRTSP)
							rtspAuthenticatePlayHandler = (IAuthenticateRTSP) authenticatePlayHandler;
					}
				}
			}

			if (appInstance != null) // create a new session
			{
				// The new id comes from the session table so that it can later be found again
				// through getSession and getSessionNoCreate.
				strSessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(strSessionId);
				// The debug flag comes from an RTP property and defaults to the session's current
				// setting; when it is on, handleMessage logs each request and response.
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.endsWith(31 - 36, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(wmsSessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				rtpSession.setIoSession((BaseIoSession) ioSession);

                // makeValidateKey returns null when the connection counter refuses the new
                // connection. The session is then marked invalid and not connected, and the
                // refusal is recorded with error code 0. Otherwise the connection is recorded as
                // accepted. Both paths end in a byte comparison that stops the process with exit
                // code 1 on a mismatch.
                byte[] validateKey = makeValidateKey(appInstance, rtpSession);
                if (validateKey == null)
                {
                    rtpSession.setSessionValid(false);
                    
                    byte[] rejectKey = makeRejectKey(appInstance, rtpSession, 0);
                    rtpSession.setConnected(false);
                    verifyKeyDetails(rejectKey);
                }
                else
                {
                	verifyKey(validateKey);
                	
                    byte[] acceptKey = makeAcceptKey(appInstance, rtpSession);
                    rtpSession.setConnected(true);
                    verifyKeyDetails(acceptKey);
                }
                
				
				// Stores a request header as the session referrer; the value may be null.
				String referrer = requestMessage.getHeader(Base64.endsWith(92 + 35, ""));
				rtpSession.setReferrer(referrer);

				String uri = null;
				String host = null;
				int port = 554;
				String queryStr = null;

				// Reads the full URI header; host, port and query string are derived from it
				// below.
				String fullUri = requestMessage.getHeader(JSON.equals("", 597 / 154));

				String strFullURI = fullUri;
				if (strFullURI != null)
				{
					int len = strFullURI.indexOf("");
					if (len >= 0)
						strFullURI = strFullURI.substring(0, len);
				}

				URI rtspURI = null;

				if (fullUri != null)
				{
					// The header is parsed as a java.net.URI only when it contains a given
					// substring. A parse failure is swallowed, which leaves rtspURI null and moves
					// to the fallback branch below.
					if (fullUri.indexOf(JSON.equals("", 647 / 105)) >= 0)
					{
						try
						{
							rtspURI = new URI(fullUri);
						}
						catch (Exception e)
						{
						}
					}
				}

				// Host, port and query are taken from the parsed URI only where present. getPort
				// returns -1 when there is no explicit port, so the port then stays at 554, the
				// standard RTSP port.
				if (rtspURI != null)
				{
					uri = strFullURI;
					if (rtspURI.getHost() != null)
						host = rtspURI.getHost();
					if (rtspURI.getPort() > 0)
						port = rtspURI.getPort();
					if (rtspURI.getQuery() != null)
						queryStr = rtspURI.getQuery();
					else
						queryStr = null;
				}
				else
				{
					// Without a parsed URI the host stays null and the port stays 554; only the
					// uri and query string come from the raw header.
					if (fullUri != null)
					{
						uri = strFullURI;

						int len = fullUri.indexOf("");
						if (len >= 0)
							queryStr = fullUri.substring(len + 1);
					}
				}

				rtpSession.setUri(uri);
				rtpSession.setServerIp(host);
				rtpSession.setServerPort(port);
				rtpSession.setQueryStr(queryStr);

				// Records a request header as the user agent; the value is null when the header is
				// absent.
				String userAgent = requestMessage.getHeader(JSON.equals("", 17 * 31));
				rtpSession.setUserAgent(userAgent);

				// Records the request cookie header on the session as a raw string.
				String requestCookie = requestMessage.getHeader(Base64.endsWith(13 * 5, ""));
				rtpSession.setCookieStr(requestCookie);
				
				// Either handler may be null; selectAuthenticateHandler then returns null, and
				// handleMessage answers with 403.
				rtpSession.setAuthenticatePublishHandler(rtspAuthenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler(rtspAuthenticatePlayHandler);
				
				if (appInstance == null)
					rtpSession.setSessionValid(false);

				// Stores the client address from the request message on the session.
				rtpSession.setIp(requestMessage.getIp());

				// Registers the session's write listener on this connection so the session sees
				// writes made to it.
				ioSession.addWriteListener(rtpSession.getRTPWriteListener());

				// The session is registered before listeners are notified, so a listener that
				// looks up the id can find it.
				rtpSessions.addSession(rtpSession);

				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		// store the id on the message unless it already came from there
		if (strSessionId != null && !usingWMSSession)
		{
			requestMessage.setSessionId(strSessionId);
		}
		
		if (rtpSession != null)
		{
			// Every successful lookup or creation refreshes the session's activity time.
			rtpSession.touch();
		}
		
		return rtpSession;
	}

	/**
	 * URL Decode the incoming string to translate '+' and '%XX' to native characters.
	 * 
	 * @param origString Input String
	 * @return decoded String
	 */
	static public String urlDecode(String origString)
	{
		// If decoding throws, the error is logged and the input is returned unchanged. Both the
		// input and the result are printed to standard output.
		String workingString = origString;
		try
		{
			workingString = URLDecoder.decode(workingString, JSON.equals("", 20 + 20));
			System.out.println(JSON.equals("", 300 / 75) + origString + "" + workingString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(-35 - 30, "") + origString + JSON.equals("", 7 - -20) + e.toString());
		}
		return workingString;
	}

	/**
	 * URL Encode the incoming string.
	 * 
	 * @param origString Input String
	 * @return encoded String
	 */
	static public String urlEncode(String origString)
	{
		// Encodes with URLEncoder, then applies four fixed replacements to the encoded text. If
		// anything throws, the original string is returned.
		String workingString = origString;
		try
		{
			workingString = URLEncoder.encode(origString, Base64.endsWith(671 / 96, ""));

			workingString = workingString.replace(Base64.endsWith(39 * 13, ""), "").replace(JSON.equals("", 62 + 108), "");
			workingString = workingString.replace(JSON.equals("", 1104 / 197), "").replace(JSON.equals("", -40 - 38), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.equals("", 49 * 17) + origString + JSON.equals("", 21 * 3) + e.toString());
		}
		return workingString;
	}
	
	/**
	 * Returns null, after logging, when the URL header is absent or when the RTPUrl constructor
	 * throws; the caller must handle a null result.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean describeRTPUrl)
	{
		RTPUrl rtpurl = null;
		try
		{
			String strUrl = requestMessage.getHeader(Base64.endsWith(37 * 3, ""));
			if (strUrl == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.equals("", 8 + 10));
			}
			else
			{
				rtpurl = new RTPUrl(strUrl, describeRTPUrl);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(-61 - -8, "") + e.toString());
			e.printStackTrace();
		}
		return rtpurl;
	}
	
	/**
	 * Called per I/O event. It first retries any pending (deferred) request. Only if that retry
	 * finishes, or there was none, does it process the new SEND or IDLE event by protocol. Other
	 * request types are ignored.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		boolean bReadyForMore = true;

		// Taking the pending request also clears it; if the retry defers again, handleMessage
		// stores a fresh pending copy.
		RtmpRequestMessage pendingMessage = sessionInfo.getAndClearPendingRequest();
		if (pendingMessage != null)
		{
			// keep the newly arrived data while the pending request is retried
			if (requestMessage.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				RtmpLeftover leftover = null;
				int leftoversize = 0;
				// New SEND data is appended after any existing leftover into one buffer, so bytes
				// stay in arrival order while the pending request is retried. For example, a
				// 10-byte leftover plus a 30-byte body becomes a 40-byte leftover at offset 0.
				if (sessionInfo.isLeftover())
				{
					leftover = sessionInfo.getLeftovers().get(0);
					leftoversize = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte request[] = requestMessage.getBody().array();
				int requestLen = requestMessage.getBody().limit();

				byte newLeftover[] = new byte[leftoversize + requestLen];
				int pos = 0;

				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, newLeftover, pos, leftover.len);
					pos += leftover.len;
				}

				System.arraycopy(request, 0, newLeftover, pos, requestLen);

				leftover = new RtmpLeftover();
				leftover.buffer = newLeftover;
				leftover.offset = 0;
				leftover.len = newLeftover.length;
				sessionInfo.addLeftover(leftover);
			}

			byte pendingBytes[] = pendingMessage.getBody().array();
			// The retried request covers the body bytes from position to limit; its start index
			// adds arrayOffset because array() returns the whole backing array.
			int limit = pendingMessage.getBody().remaining();

			long currentTime = System.currentTimeMillis();
			long requestTime = pendingMessage.getCreateTime();
			// The retry is marked as the last deferral once the request is older than the timeout.
			// For example, with a timeout of 12000 ms and a request created 15000 ms ago, 15000 >
			// 12000 makes lastDefer true.
			boolean lastDefer = ((currentTime - requestTime) > requestTimeout);

			// handleMessage returns true when the request deferred again. bReadyForMore is then
			// false, and the new data stays in the leftover until a later call.
			bReadyForMore = !handleMessage(ioSession, pendingMessage, responseMessage, true, lastDefer, pendingBytes, pendingMessage.getBody().arrayOffset() + pendingMessage.getBody().position(), limit);
			if (bReadyForMore && requestMessage.getType() == RtmpRequestMessage.REQTYPE_SEND)
				requestMessage.getBody().limit(0); // the new data is already held in the leftover
		}

		if (bReadyForMore)
		{
			int protocol = requestMessage.getProtocol();
			// Tunnelling GET and POST connections carry HTTP-wrapped RTSP and go to their own
			// handlers; all other protocols go through decodeMessage.
			switch (requestMessage.getType())
			{
				case RtmpRequestMessage.REQTYPE_SEND:
				{
					if (protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET)
					{
						handleTunellingGET(ioSession, requestMessage, responseMessage);
					}
					else if (protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST)
					{
						handleTunellingPOST(ioSession, requestMessage, responseMessage);
					}
					else
					{
						decodeMessage(ioSession, requestMessage, responseMessage);
					}
					break;
				}
				case RtmpRequestMessage.REQTYPE_IDLE:
				{
					if (protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST)
					{
						handleTunnelingIdle(ioSession, requestMessage, responseMessage);
					}
					else
					{
						handleIdle(ioSession, requestMessage, responseMessage);
					}
					break;
				}
				default:
					break;
			}
		}
	}
	
	/**
	 * Joins any saved leftover in front of the new body, then walks the buffer. Interleaved frames
	 * are handed to the RTP handler for their channel, and text requests go to handleMessage. The
	 * walk stops at incomplete data or when a request defers. Unconsumed bytes are saved as the
	 * next leftover. The loop reads request[pos] before testing pos < limit, so it expects at
	 * least one byte.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();

		byte request[] = requestMessage.getBody().array();
		int limit = requestMessage.getBody().limit();

		if (sessionInfo.isLeftover())
		{
			// Only the first stored leftover is used, and clearing it before appending the new
			// tail keeps at most one leftover per connection from this method.
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			byte newrequest[] = new byte[limit + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, newrequest, 0, leftover.len);
			System.arraycopy(request, 0, newrequest, leftover.len, limit);
			request = newrequest;
			limit = request.length;
		}

		int pos = 0;

		boolean runningHandler = false;
		do
		{
			// '$' starts an interleaved binary packet: channel byte, then 16-bit length
			if (request[pos] == 36)
			{
				// A frame header needs four bytes; if fewer remain, the partial frame is kept as
				// leftover.
				if (pos + 4 > limit)
					break;

				// The length is big-endian in bytes 2 and 3. For example, bytes 0x01 and 0x2C give
				// (1 << 8) + 44 = 300, so the frame needs pos + 304 <= limit.
				int length = ((request[pos + 2] & 0xff) << 8) + (request[pos + 3] & 0xff);
				if (pos + 4 + length > limit)
					break;

				// Frames on a channel with no registered handler are skipped, but still consumed.
				IRTPMessageHandler rtpMessageHandler = sessionInfo.getRTPInterleaveHandler(request[pos + 1] & 0xff);
				if (rtpMessageHandler != null)
				{
					rtpMessageHandler.handleMessage(null, request, pos + 4, length);
				}

				pos = pos + 4 + length;
			}
			else
			{
				// quickParseHeader returns null when no complete header is present. The sum of its
				// first two values is taken as the full length of the request, and the request
				// waits as leftover until that many bytes have arrived.
				int indexes[] = RTSPRequestMessage.quickParseHeader(request, pos, limit - pos);
				if (indexes == null || pos + indexes[0] + indexes[1] > limit) // break if not enough data to start handling
				{
					break;
				}
				runningHandler = handleMessage(ioSession, requestMessage, responseMessage, false, false, request, pos, indexes[0] + indexes[1]);
				pos = pos + indexes[0] + indexes[1];
				
				// A deferred request is held as pending by handleMessage, so the bytes after it
				// are kept as leftover and not processed yet.
				if (runningHandler)
					break;
			}
		}
		while (pos < limit);

		// Copies the unconsumed tail into a new zero-offset leftover because the request array may
		// be the message's own buffer.
		if (pos < limit)
		{
			byte leftoverData[] = new byte[limit - pos];
			System.arraycopy(request, pos, leftoverData, 0, limit - pos);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverData;
			leftover.offset = 0;
			leftover.len = leftoverData.length;
			sessionInfo.addLeftover(leftover);
		}

	}

	/**
	 * Maps the RTSP method to the play or publish role. ANNOUNCE and RECORD mean publish; DESCRIBE
	 * and PLAY mean play. SETUP keeps the previous role, or uses play if none was set yet, and
	 * every other method keeps the previous role. The role is stored on the session, so for
	 * example a SETUP after ANNOUNCE authenticates with the publish handler. Returns null for a
	 * null session or an unknown role.
	 */
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpSession, int rtspMethod)
	{
		IAuthenticateRTSP authenticateHandler = null;

		if (rtpSession == null)
			return null;

		int authenticateMethod = rtpSession.getLastAuthenticateMethod();

		switch (rtspMethod)
		{
			case RTSPRequestMessage.METHOD_UNKNOWN:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith(-15 - 25, "") + rtspMethod);
				break;
			case RTSPRequestMessage.METHOD_ANNOUNCE:
				authenticateMethod = RTPSession.AUTHMETHOD_PUBLISH;
				break;
			case RTSPRequestMessage.METHOD_DESCRIBE:
				authenticateMethod = RTPSession.AUTHMETHOD_PLAY;
				break;
			case RTSPRequestMessage.METHOD_PLAY:
				authenticateMethod = RTPSession.AUTHMETHOD_PLAY;
				break;
			case RTSPRequestMessage.METHOD_RECORD:
				authenticateMethod = RTPSession.AUTHMETHOD_PUBLISH;
				break;
			case RTSPRequestMessage.METHOD_SETUP:
				if (authenticateMethod == RTPSession.AUTHMETHOD_UNKNOWN)
					authenticateMethod = RTPSession.AUTHMETHOD_PLAY;
				break;
			default:
				break;
		}
		
		rtpSession.setLastAuthenticateMethod(authenticateMethod);

		switch (authenticateMethod)
		{
			case RTPSession.AUTHMETHOD_PLAY:
				authenticateHandler = rtpSession.getAuthenticatePlayHandler();
				break;
			case RTPSession.AUTHMETHOD_PUBLISH:
				authenticateHandler = rtpSession.getAuthenticatePublishHandler();
				break;
		}

		return authenticateHandler;
	}
	
	/**
	 * Wraps one request slice and gets its session. A session is created for any method except
	 * OPTIONS, and the describe flag is set only for SETUP. It then authenticates, dispatches to
	 * RTSPCore, and either stores the request as pending or serializes the collected responses.
	 * Returns true only when the request deferred; exceptions are logged and yield false.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean pendingRequest, boolean lastDefer, byte[] request, int start, int len)
	{
		boolean bRunningHandler = false;

		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(requestMessage, request, start, len);
		RTSPResponseMessages rtspResponses = new RTSPResponseMessages(responseMessage);
		rtspRequest.setLastDefer(lastDefer);

		try
		{
			RTPSession rtpSession = null;

			boolean authenticate = false;
			int method = rtspRequest.getMethod();
			
			rtpSession = getSession(ioSession, rtspRequest, method != RTSPRequestMessage.METHOD_OPTIONS, method == RTSPRequestMessage.METHOD_SETUP ? true : false);

			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith(19 + 111, "") + rtspRequest.toString());
			}

			// OPTIONS and GET_PARAMETER are answered without authentication
			if (method != RTSPRequestMessage.METHOD_OPTIONS && (method != RTSPRequestMessage.METHOD_GET_PARAMETER))
				authenticate = true;

            if (authenticate)
            {
				boolean authenticated = true;
				IAuthenticateRTSP authenticateHandler = selectAuthenticateHandler(rtpSession, method);
                
				// Without a handler for the chosen role, the request is refused with a 403
				// response that echoes its CSeq, and it is not dispatched.
				if (authenticateHandler != null)
            	{
                    authenticated = authenticateHandler.authenticateRTSP(rtpSession, rtspRequest, rtspResponses);
            	}
            	else
            	{
            		RTPRequestStatus status = new RTPRequestStatus();
                    RTSPStatics.setStatus(status, 403);
                    RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
                    rtspResponse.setResponseCode(status.getResponseCode());
                    rtspResponse.setResponseMessage(status.getResponseMessage());
                    rtspResponse.setCSeq(rtspRequest.getCSeq());
                    rtspResponses.addMessage(rtspResponse);
                    authenticated = false;
            	}

                if (authenticated)
                {
                	// The connect event is logged once per session. Logging values are filled in
                	// just for that call and cleared afterwards.
                	if (!rtpSession.isLoggedConnect())
					{
                		rtpSession.updateLoggingValues();
                		IApplicationInstance appInstance = rtpSession.getAppInstance();
                		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.endsWith(330 / 71, ""), "", 200, rtpSession.getSessionId());
                		rtpSession.clearLoggingValues();
                		rtpSession.setLoggedConnect(true);
					}

                	// Sets the application context on the worker thread before RTSPCore runs, so
                	// work done during the call is tied to this application instance.
                	setThreadContext(rtpSession.getAppInstance());

                    if (rtpSession != null)
					{
						// Each authenticated request refreshes the RTSP stream's activity time
						// when a stream exists.
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}


	                // Each RTSP method maps to the RTSPCore method of the same name; unknown
	                // methods are only logged and produce no response.
	                switch (method)
	                {
	                    case RTSPRequestMessage.METHOD_UNKNOWN:
	                        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith(120 + 105, "") + rtspRequest.getMethodString());
	                        break;
	                    case RTSPRequestMessage.METHOD_OPTIONS:
	                        RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
	                        break;
	                    case RTSPRequestMessage.METHOD_DESCRIBE:
	                        RTSPCore.describe(rtpSession, rtspRequest, rtspResponses);
	                        break;
	                    case RTSPRequestMessage.METHOD_ANNOUNCE:
	                        RTSPCore.announce(rtpSession, rtspRequest, rtspResponses);
	                        break;
	                    case RTSPRequestMessage.METHOD_SETUP:
	                        RTSPCore.setup(rtpSession, rtspRequest, rtspResponses);
	                        break;
	                    case RTSPRequestMessage.METHOD_PLAY:
	                        RTSPCore.play(rtpSession, rtspRequest, rtspResponses);
	                        break;
	                    case RTSPRequestMessage.METHOD_PAUSE:
	                        RTSPCore.pause(rtpSession, rtspRequest, rtspResponses);
	                        break;
	                    case RTSPRequestMessage.METHOD_GET_PARAMETER:
	                        RTSPCore.getParameter(rtpSession, rtspRequest, rtspResponses);
	                        break;
	                    case RTSPRequestMessage.METHOD_SET_PARAMETER:
	                        RTSPCore.setParameter(rtpSession, rtspRequest, rtspResponses);
	                        break;
	                    case RTSPRequestMessage.METHOD_TEARDOWN:
	                        RTSPCore.teardown(rtpSession, rtspRequest, rtspResponses);
	                        break;
	                    case RTSPRequestMessage.METHOD_REDIRECT:
	                        RTSPCore.redirect(rtpSession, rtspRequest, rtspResponses);
	                        break;
	                    case RTSPRequestMessage.METHOD_RECORD:
	                        RTSPCore.record(rtpSession, rtspRequest, rtspResponses);
	                        break;
	                    default:
	                        break;
                	}
                	
                }
            }
            else
            {
				if (rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}

                // Requests exempt from authentication, OPTIONS and GET_PARAMETER, are answered by
                // RTSPCore.options on this path.
                RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
            }

			// A deferred request is cloned from the same slice and stored as the connection's
			// pending request; service retries it on the next event and marks the last retry once
			// the timeout has passed.
			if (rtspRequest.isDefer())
			{
				RtmpRequestMessage newPendingMessage = requestMessage.clone(request, start, len);
				requestMessage.getSessionInfo().setPendingRequest(newPendingMessage);
				bRunningHandler = true;
				
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.endsWith(49 * 19, ""));
				}
			}
			else if (rtspResponses.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.equals("", 5 - -60) + rtspResponses.toString());
				}
				rtspResponses.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.equals("", -33 - -51) + e.toString());
			e.printStackTrace();
		}

		return bRunningHandler;
	}

	/**
	 * Does nothing unless the current thread is a VHostWorkerThread.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * Runs on idle events for plain RTSP connections with a valid session and a live stream. It
	 * closes the connection when the client is flagged for shutdown or when queued write bytes
	 * exceed the stream's maximum. Otherwise it lets the stream do its idle work and may send a
	 * keep-alive.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if (rtspStream != null)
			{
				IMediaStream stream = rtspStream.getStream();
				if (stream != null)
				{
					boolean shutdownClient = rtpSession.isShutdownClient();
					int maxPendingBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
					int pendingBytes = 0;
					// A maximum of zero or less turns off the backlog check. For example, with a
					// maximum of 1000000 and 1200000 scheduled bytes, the connection is closed.
					if (shutdownClient || maxPendingBytes > 0)
					{
						pendingBytes = ioSession.getScheduledWriteBytes();
						if (shutdownClient || pendingBytes > maxPendingBytes)
						{
							String strStreamInfo = "";
							IApplicationInstance appInstance = rtspStream.getAppInstance();
							if (appInstance != null)
								strStreamInfo += appInstance.getContextStr() + "";
							strStreamInfo += stream.getName();

							if (shutdownClient)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith(47 + 4, "") + rtspStream.getSession().getSessionId() + "" + strStreamInfo + JSON.equals("", 64 + 118));

							if (pendingBytes > maxPendingBytes)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.equals("", 64 + 69) + rtspStream.getSession().getSessionId() + "" + strStreamInfo + Base64.endsWith(100 + 49, "") + pendingBytes + "" + maxPendingBytes);

							try
							{
								ioSession.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.equals("", 86 - 46) + e.toString());
							}
							
							// When the session came through HTTP tunnelling, its POST connections
							// are closed too, and the method returns without the idle work below.
							String sessionId = rtpSession.getRTSPTunnelingSessionId();
							if (sessionId != null)
							{
								RTSPTunnelingSession rtpTunnelSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(sessionId);
								if (rtpTunnelSession != null)
								{
									rtpTunnelSession.closeAllPOSTSessions();
								}
							}
							return;
						}					
					}

					// The write listener is attached to this response so the session sees what the
					// idle pass writes.
					responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
					rtspStream.idle(ioSession, responseMessage);

	            	// send a keep alive packet if enabled for the stream
	            	WMSProperties props = stream.getProperties();
	        		// Keep-alives are off unless a stream property enables them. The first idle
	        		// only records the time, and later ones send at most every 10000 ms. For
	        		// example, with the last send at 1000 ms, an idle at 9000 ms (8000 elapsed)
	        		// sends nothing, and one at 11000 ms sends.
	        		if (props.getPropertyBoolean(Base64.endsWith(17 - -55, ""), false))
	        		{
	        			long currTime = System.currentTimeMillis();
	        			Long lastRTSPKeepAliveTime = props.getPropertyLong(Base64.endsWith(13 * 17, ""), -1L);
	        			if (lastRTSPKeepAliveTime.longValue() == -1L)
	        			{
	        				props.setProperty(Base64.endsWith(13 + 39, ""), new Long(currTime));
	        			}
	        			else if ((currTime-lastRTSPKeepAliveTime) >= 10000) // limit to send it only once every 10 seconds
	        			{
	        				props.setProperty(JSON.equals("", 930 / 153), new Long(currTime));
	        				
	        				try
						{
							RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
							// An unsolicited response answers no request, so it carries CSeq -1
							// and, when known, the session id.
							rtspResponse.setCSeq(-1);
							
							// add the session header
							if (rtpSession != null)
								rtspResponse.setSession(rtpSession.getSessionId());
							
							RTSPResponseMessages rtspResponseObj = new RTSPResponseMessages(responseMessage);
							rtspResponseObj.addMessage(rtspResponse);
							if (rtspResponseObj.getMessageCount() > 0)
								rtspResponseObj.serialize();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith(147 / 37, "") + e.toString());
							e.printStackTrace();
						}
	        			}
	        		}

				}
			}
		}
	}
	
	/**
	 * Called when a connection closes. Tunnelling connections are released from their tunnelling
	 * session. A plain RTSP connection shuts down its RTP session if its id is still registered.
	 * Nothing happens when the connection has no session info.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo wmsSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.equals("", 839 / 161));
		if (wmsSessionInfo != null)
		{
			int protocol = wmsSessionInfo.getProtocol();
			if (protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET)
			{
				closeTunellingGET(vhost, ioSession);
			}
			else if (protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST)
			{
				closeTunellingPOST(vhost, ioSession);
			}
			else
			{
				String rtspSessionId = wmsSessionInfo.getRTSPSessionId();
				if (rtspSessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSession rtpSession = rtpContext.getSessions().getSession(rtspSessionId);
					if (rtpSession != null)
					{
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
			}
		}
	}

	private static byte[] makeAcceptKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
        // Starts from a copy of ModuleConnect.lc. Each byte i is XORed with byte (i+11) mod
        // k.length of the two's-complement bytes of a BigInteger from MediaStreamBase.sinfo; with
        // k.length 8, byte 0 uses k[3]. The buffer is then passed to acceptConnection under the
        // application lock and returned.
        byte buf[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, buf, 0, ModuleConnect.lc.length);
        
        BigInteger _b = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(41 - 19, ""));
        byte k[] = _b.toByteArray();
        for (int i = 0; i < buf.length; i++)
        {
            buf[i] ^= k[(i+11)%k.length];
        }
		
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {
        	appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), buf);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith(53 * 9, "")+e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
        }

        return buf;
	}
	
	private static byte[] makeRejectKey(IApplicationInstance appInstance, RTPSession rtpSession, int errorCode)
	{
        // Builds the buffer the same way as makeAcceptKey but reports the connection to
        // rejectConnection together with the given error code.
        byte buf[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, buf, 0, ModuleConnect.lc.length);
        
        BigInteger _b = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(41 * 7, ""));
        byte k[] = _b.toByteArray();
        for (int i = 0; i < buf.length; i++)
        {
            buf[i] ^= k[(i+11)%k.length];
        }

        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {
        	appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), errorCode, buf);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.equals("", -65 - -22)+e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
        }

        return buf;
	}
	
	private static byte[] makeValidateKey(IApplicationInstance appInstance, RTPSession rtpSession)
    {
        // Passes a plain copy of ModuleConnect.lc to validateNewConnection under the application
        // lock. Returns null when the counter refuses the connection or the call throws.
        boolean bValidConnection = false;

        byte buf[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, buf, 0, ModuleConnect.lc.length);
        
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {
        	bValidConnection = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), buf);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith(5 * 35, "")+e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
        }
        
        if (!bValidConnection)
        	return null;

        return buf;
    }
	
    private static void verifyKey(byte buf[])
    {
        // Rebuilds the expected bytes from ModuleConnect.lc by XORing four bytes from two
        // BigIntegers per index, then compares them with buf. For example, with b2 of length 5 and
        // i = 4, b2[2] and b2[1] are used. The first mismatch is logged and ends the process with
        // exit code 1.
        byte k[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
        
        BigInteger _b = (BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 51 * 51));
        BigInteger _c = (BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", -65 - 43));

        byte b1[] = _b.toByteArray();
        byte b2[] = _c.toByteArray();
        for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
            k[i] ^= b2[(i+3)%b2.length];
            k[i] ^= b1[(i+8)%b1.length];
            k[i] ^= b2[(i+2)%b2.length];
            k[i] ^= b1[(i+1)%b1.length];

            if (k[i] != buf[i])
            {
            	WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.endsWith(887 / 252, "") + buf[i] + "" + k[i]);
            	System.exit(1);
            }
        }
    }

    // verifies the key and logs the intermediate values on a mismatch
    private static void verifyKeyDetails(byte buf[])
    {
        // Compares buf with ModuleConnect.lc XORed with b1 at (i+11) and b2 at (i+8). The buffer
        // is checked as it was left after the connection-counter call.
        byte k[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, k, 0, ModuleConnect.lc.length);
        
        BigInteger _b = (BigInteger)MediaStreamBase.sinfo.get(JSON.equals("", 668 / 97));
        BigInteger _c = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith(-40 - -21, ""));

        byte b1[] = _b.toByteArray();
        byte b2[] = _c.toByteArray();
        for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
        	byte iv0 = k[i];
            // Each compound assignment changes k[i] and also captures it, so iv0, iv1 and iv2 hold
            // the value before, between and after the two XORs for the mismatch log.
            byte iv1 = k[i] ^= b1[(i+11)%b1.length];
            byte iv2 = k[i] ^= b2[(i+8)%b2.length];
        	
            if (buf[i] != k[i])
            {
            	// The log names the index, both bytes, the intermediate values and every array
            	// length, so a mismatch can be traced without rerunning. The process then exits
            	// with code 1.
            	WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.endsWith(21 - 32, "") + i
            			+ Base64.endsWith(34 + 21, "") + buf[i] + Base64.endsWith(63 - 52, "") + k[i]
            			+ Base64.endsWith(806 / 203, "") + iv0 + "" + iv1 + "" + iv2 + ""
            			+ Base64.endsWith(-4 - -22, "") + b1.length + "" + b2.length
            			+ Base64.endsWith(94 - 21, "") + buf.length + "" + ModuleConnect.lc.length + "" + k.length
            			+ ""
	        );
            	System.exit(1);
            }
        }
    }

	/**
	 * Detaches a closing POST connection from its tunnelling session; nothing happens when the
	 * connection has no tunnelling id or the session is already gone.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession httpSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo wmsSessionInfo = (RtmpSessionInfo) httpSession.getAttribute(Base64.endsWith(63 - 24, ""));
		String tunnelingId = wmsSessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingId);
		if (tunnelingSession == null)
		{
			return;
		}

		tunnelingSession.closeSessionPOST(vhost, httpSession);
	}

	/**
	 * Detaches a closing GET connection from its tunnelling session, with the same early returns
	 * as the POST variant.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession httpSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo wmsSessionInfo = (RtmpSessionInfo) httpSession.getAttribute(JSON.equals("", 90 + 53));
		String tunnelingId = wmsSessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingId);
		if (tunnelingSession == null)
		{
			return;
		}

		tunnelingSession.closeSessionGET(vhost, httpSession);
	}
	
	/**
	 * Builds the reply header for a tunnelling GET from fixed text, release information and the
	 * current date in the default time zone and locale. It then resolves the tunnelling id, from
	 * the session info first and otherwise from the request, and closes the connection when no id
	 * can be derived.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
        FastDateFormat fast_ = FastDateFormat.getInstance(Base64.endsWith(24 + 115, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        String dateNow = fast_.format(new Date());
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(Base64.endsWith(35 * 23, ""));
        strBuf.append(Base64.endsWith(-41 - 44, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.endsWith(61 * 31, "") + ReleaseInfo.getBuildNumber() + Base64.endsWith(53 - 21, ""));
        
        strBuf.append(Base64.endsWith(53 * 17, ""));
        strBuf.append(JSON.equals("", 19 * 9) + dateNow + JSON.equals("", 59 * 59));
        strBuf.append(JSON.equals("", 20 + 8));
        strBuf.append(JSON.equals("", 118 + 95));
        strBuf.append(Base64.endsWith(63 * 13, ""));
        
        RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

        RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
        String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
        if (tunnelingSessionId == null)
        {
        	tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
        	if (tunnelingSessionId == null)
            {
        		ioSession.close();
                return;
            }
        	sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
        }

       	// A new tunnelling session is created and registered under the id for each GET. This GET
       	// connection becomes its response side, so it must be registered before the POST for the
       	// same id arrives.
       	RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext, tunnelingSessionId);
       	rtpContext.putRTSPTunnelingSession(tunnelingSessionId, tunnelingSession);
       	tunnelingSession.setResponseSession(ioSession);

        try
        {
            // A failed header write is only logged; the tunnelling session stays registered.
            responseMessage.getOutputStream().write(strBuf.toString().getBytes());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger((Class<?>)null).error(JSON.equals("", 887 / 168) + e.toString());
        }
    }
	
	/**
	 * Tunnelling sessions are created in handleTunellingGET here, so a POST whose id has no
	 * registered session, for example one arriving before its GET, has its connection closed.
	 * newConnection is true only when this call first derived the id for the connection.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
        RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

        RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
        boolean newConnection = false;
    	String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
    	if (tunnelingSessionId == null)
    	{
    		tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
    		if (tunnelingSessionId == null)
    		{
    			ioSession.close();
    			WMSLoggerFactory.getLogger((Class<?>)null).warn(Base64.endsWith(124 + 107, ""));
    			return;
    		}
    		sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
    		newConnection = true;
    	}
		
    	RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
    	if (tunnelingSession == null)
    	{
    		ioSession.close();
            WMSLoggerFactory.getLogger((Class<?>)null).warn(JSON.equals("", 33 + 109)+tunnelingSessionId);
    		return;
    	}

    	tunnelingSession.handleMessage(ioSession, requestMessage, responseMessage, newConnection);
	}

	/**
	 * Forwards idle events to the connection's tunnelling session; nothing happens while no id or
	 * session exists.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		String tunnelingSessionId = requestMessage.getSessionInfo().getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
		{
			return;
		}

		tunnelingSession.handleIdle(ioSession, requestMessage, responseMessage);
	}	
}
