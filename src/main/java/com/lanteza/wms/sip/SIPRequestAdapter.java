/*
 * Turns raw bytes from a MINA IoSession into SIP requests handled by SIPCore, and keeps the
 * RTPSession each request belongs to. service is the entry point. It first replays any request
 * deferred on the RtmpSessionInfo, then either splits a send's body into '$'-framed interleaved
 * packets and SIP messages (decodeMessage) or runs idle housekeeping (handleIdle). handleMessage
 * wraps each SIP message, finds or creates its session through getSession, checks authentication
 * and dispatches on the method code, then either serializes the responses or stores a clone as the
 * pending request. Incomplete trailing bytes and data that arrives behind a pending request are
 * kept as leftovers on the session info, and the next call puts them in front of its own data.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.IoSession;

/**
 * Has only static methods and no fields, so all state between calls lives in RtmpSessionInfo,
 * RTPSessions and stream properties.
 */
public class SIPRequestAdapter
{

	/**
	 * Looks up an existing session by the RTSP session id stored on the request's session info and
	 * never creates one. It returns null when the vhost, RTP context, session table, session info
	 * or id is missing, or when no session has that id. handleIdle uses it so that idle ticks
	 * cannot create sessions.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession rtpSession = null;

		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{

					String sessionId = null;
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}

					if (sessionId != null)
						rtpSession = rtpSessions.getSession(sessionId);
				}
			}
		}

		return rtpSession;
	}

	/**
	 * Resolves the session for a SIP request. The id comes from the request's session id
	 * (sessionHeader records that) or else from a fallback header. An id with no stored session is
	 * dropped, so with create set a fresh session takes its place. Creation needs a resolvable
	 * application instance; without one the method returns null.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage request, boolean create)
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		String sessionId = null;
		boolean sessionHeader = false;

		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				sessionHeader = true;
		}

		if (sessionId == null)
			sessionId = request.getHeader(JSON.equals("", 858 / 149));

		if (sessionId != null)
		{
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
			{
				// Treating an unknown id as absent is what lets a stale or foreign id lead to a
				// new session instead of an error.
				sessionId = null;
			}
		}

		if (sessionId == null && create)
		{
			SIPUrl sipUrl = getSIPUrl(request, false);
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();
			IAuthenticateSIP authhantlerPublish = null;
			IAuthenticateSIP authhantlerPlay = null;
			IApplicationInstance appInstance = null;

			// The application lookup runs under the vhost's application write lock, which the
			// finally block releases even when the lookup throws. A failure is only logged and
			// leaves appInstance null, which skips the whole creation block below.
			WMSReadWriteLock vhostLock = vhost.getApplicationLock();
			vhostLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.endsWith(304 / 52, "") + appName + JSON.equals("", 12 - 36));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(299 / 65, "") + e.toString());
			}
			finally
			{
				vhostLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The request timeout comes from the instance's RTP properties, with the session
				// info's current value as the default, so a missing property keeps the existing
				// timeout.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.endsWith(57 * 33, ""), sessionInfo.getRTSPRequestTimeout()));

				String authMethodPublish = appInstance.getRTPPublishAuthenticationMethod();
				String authMethodPlay = appInstance.getRTPPlayAuthenticationMethod();

				// Handlers are set only when both method names are non-null. With equal names one
				// instance serves both publish and play. With different names each is created
				// separately and kept only if it implements IAuthenticateSIP; otherwise that
				// handler stays null and handleMessage answers 403.
				if (authMethodPublish != null && authMethodPlay != null)
				{
					IAuthenticate auth = null;

					if (authMethodPublish.equals(authMethodPlay))
					{
						auth = AuthenticationFactory.createInstance(appInstance, authMethodPublish);
						if (auth != null)
						{
							authhantlerPublish = (IAuthenticateSIP) auth;
							authhantlerPlay = (IAuthenticateSIP) auth;
						}
					}
					else
					{
						auth = AuthenticationFactory.createInstance(appInstance, authMethodPublish);
						if (auth != null && auth instanceof IAuthenticateSIP)
							authhantlerPublish = (IAuthenticateSIP) auth;

						auth = AuthenticationFactory.createInstance(appInstance, authMethodPlay);
						if (auth != null && auth instanceof IAuthenticateSIP)
							authhantlerPlay = (IAuthenticateSIP) auth;
					}
				}
			}

			if (appInstance != null)
			{
				// create session
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.equals("", 101 + 61), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);

				// validateConnectionKey returns null when the connection counter refuses the
				// session. In that case the session is marked invalid and not connected and goes
				// through the reject path. Otherwise the validated key is checked, accepted and
				// the session marked connected. In both branches verifyConnectionKeyDetailed must
				// match the returned key, or the process exits.
				byte[] connKeyValidate = validateConnectionKey(appInstance, rtpSession);
				if (connKeyValidate == null)
				{
					rtpSession.setSessionValid(false);
					byte[] connKey = rejectConnectionKey(appInstance, rtpSession, 0);

					rtpSession.setConnected(false);
					verifyConnectionKeyDetailed(connKey);
				}
				else
				{
					verifyConnectionKey(connKeyValidate);
					byte[] connKey = acceptConnectionKey(appInstance, rtpSession);
					rtpSession.setConnected(true);

					verifyConnectionKeyDetailed(connKey);
				}

				String referrer = request.getHeader(Base64.endsWith(71 + 30, ""));
				rtpSession.setReferrer(referrer);

				String serverIp = null;
				// Starts from 554 and is replaced only when a parsed URI carries a positive port;
				// getPort returns -1 when the URI has none.
				int serverPort = 554;
				String queryStr = null;

				String uri = request.getHeader(JSON.equals("", -12 - -22));
				String uriBase = uri;
				if (uriBase != null)
				{
					int pos = uriBase.indexOf("");
					if (pos >= 0)
						uriBase = uriBase.substring(0, pos);
				}

				URI uriObj = null;

				// A string that fails to parse as a URI just leaves uriObj null, and the manual
				// query extraction in the else branch is used instead.
				if (uri != null && uri.indexOf(Base64.endsWith(63 + 4, "")) >= 0)
				{
					try
					{
						uriObj = new URI(uri);
					}
					catch (Exception e)
					{
						uriObj = null;
					}
				}

				// Each URI part overwrites its default only when present; a URI without a host
				// leaves serverIp null.
				if (uriObj != null)
				{
					if (uriObj.getHost() != null)
						serverIp = uriObj.getHost();
					if (uriObj.getPort() > 0)
						serverPort = uriObj.getPort();
					if (uriObj.getQuery() != null)
						queryStr = uriObj.getQuery();
				}
				else
				{
					if (uri != null)
					{
						int pos = uri.indexOf("");
						if (pos >= 0)
							queryStr = uri.substring(pos + 1);
					}
				}

				rtpSession.setUri(uriBase);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(request.getHeader(Base64.endsWith(364 / 92, "")));
				rtpSession.setCookieStr(request.getHeader(Base64.endsWith(37 * 3, "")));

				// The handlers are stored through IAuthenticateRTSP casts; a null handler passes
				// through the cast as null.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP) authhantlerPublish);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP) authhantlerPlay);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(request.getIp());
				// The session's write listener is attached to the IoSession so that writes on this
				// connection reach the session.
				ioSession.addWriteListener(rtpSession.getRTPWriteListener());

				// The session is registered before listeners are notified, so a listener that
				// looks it up by id finds it.
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		// The id is copied onto the request only when it did not come from the request's own
		// session id: a newly created id, or one found through the fallback header.
		if (sessionId != null && !sessionHeader)
			request.setSessionId(sessionId);

		// Every resolved session, old or new, has its activity refreshed here.
		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Returns the input unchanged when decoding throws, after logging both the data and the
	 * exception.
	 */
	public static String urlDecode(String data)
	{
		String dataNew = data;
		try
		{
			dataNew = URLDecoder.decode(dataNew, Base64.endsWith(73 + 42, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(11 * 19, "") + data + Base64.endsWith(-94 + 95, "") + e.toString());
		}
		return dataNew;
	}

	/**
	 * Applies URL encoding followed by two pairs of string replacements. If encoding throws, it
	 * logs and returns the original data.
	 */
	public static String urlEncode(String data)
	{
		String dataNew = data;
		try
		{
			dataNew = URLEncoder.encode(dataNew, Base64.endsWith(17 - 46, ""));
			dataNew = dataNew.replace(Base64.endsWith(31 + 41, ""), "").replace(Base64.endsWith(27 * 17, ""), "");
			dataNew = dataNew.replace(JSON.equals("", 45 * 13), "").replace(JSON.equals("", 876 / 186), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith(19 * 61, "") + data + Base64.endsWith(47 * 45, "") + e.toString());
		}
		return dataNew;
	}

	/**
	 * Returns null, after logging a warning, when the URI header is absent or the SIPUrl
	 * constructor throws. getSession uses the result straight away to read the application and
	 * instance names.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean decode)
	{
		SIPUrl sipUrl = null;
		try
		{
			String uriStr = request.getHeader(JSON.equals("", 9 * 57));
			if (uriStr == null)
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.endsWith(25 - -42, ""));
			else
			{
				sipUrl = new SIPUrl(uriStr, decode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(JSON.equals("", 718 / 200) + e.toString());
			e.printStackTrace();
		}
		return sipUrl;
	}

	/**
	 * While a request is pending on the session info, it is taken off the session info and retried
	 * before the new request is handled.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		boolean pendingTimeout = false;
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();

		if (pendingRequest != null)
		{
			// New send data must not be parsed ahead of the pending request. It is appended after
			// any existing leftover into one buffer, e.g. a 10-byte leftover plus a 50-byte body
			// becomes a 60-byte leftover.
			if (request.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				// If we have data from a pending request attach it to the next packet
				RtmpLeftover leftoverTmp = null;
				int leftoverLen = 0;

				if (sessionInfo.isLeftover())
				{
					leftoverTmp = sessionInfo.getLeftovers().get(0);
					leftoverLen = leftoverTmp.len;
					sessionInfo.clearLeftover();
				}

				byte[] arrayTmp = request.getBody().array();
				int limitTmp = request.getBody().limit();
				byte[] buff = new byte[limitTmp + leftoverLen];
				int buffPos = 0;

				if (leftoverTmp != null)
				{
					System.arraycopy(leftoverTmp.buffer, leftoverTmp.offset, buff, buffPos, leftoverTmp.len);
					buffPos += leftoverTmp.len;
				}

				System.arraycopy(arrayTmp, 0, buff, buffPos, limitTmp);

				RtmpLeftover leftover = new RtmpLeftover();
				leftover.buffer = buff;
				leftover.offset = 0;
				leftover.len = buff.length;
				sessionInfo.addLeftover(leftover);
			}

			// Age of the pending request in ms. Once it exceeds requestTimeout, e.g. 1200 ms old
			// against 1000, pendingTimeout is true and handleMessage passes it on through
			// setLastDefer.
			long deltaMs = System.currentTimeMillis() - pendingRequest.getCreateTime();
			if (deltaMs > requestTimeout)
				pendingTimeout = true;

			// The pending request is replayed from its own body. If it defers again, the method
			// returns and the new bytes wait in the leftover.
			boolean defer = handleMessage(ioSession, pendingRequest, response, true, pendingTimeout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset() + pendingRequest.getBody().position(), pendingRequest.getBody().remaining());
			if (defer)
				return;
			if (request.getType() == RtmpRequestMessage.REQTYPE_SEND)
				request.getBody().limit(0); // the new data is already held in the leftover
		}

		request.getProtocol();
		// Only send and idle requests are acted on; any other type is ignored.
		switch (request.getType())
		{
		case RtmpRequestMessage.REQTYPE_SEND:
			SIPRequestAdapter.decodeMessage(ioSession, request, response);
			break;
		case RtmpRequestMessage.REQTYPE_IDLE:
			SIPRequestAdapter.handleIdle(ioSession, request, response);
			break;
		default:
			break;
		}
	}

	/**
	 * Splits the incoming body into consecutive messages. A leftover from an earlier call is
	 * copied in front, e.g. a 60-byte leftover and a 0-limit body become one 60-byte array. A
	 * message cut off at the end is saved for the next call.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		byte[] array = request.getBody().array();
		int arrayOffset = 0;
		int arrayLen = request.getBody().limit();

		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftoverTmp = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			byte[] leftoverBuff = leftoverTmp.buffer;

			// A fresh array holds leftover then body, so offsets restart at 0 and arrayLen covers
			// both.
			array = new byte[arrayLen + leftoverTmp.len];
			System.arraycopy(leftoverBuff, leftoverTmp.offset, array, arrayOffset, leftoverTmp.len);
			System.arraycopy(request.getBody().array(), arrayOffset, array, leftoverTmp.len, arrayLen);

			arrayOffset = 0;
			arrayLen = array.length;
		}

		int avail = arrayLen;
		int pos = arrayOffset;
		boolean defer = false;

		do
		{
			// check for interleaved message
			if (array[pos] == '$')
			{
				// wait until we have the entire message
				if (avail < 4)
					break;

				// intleaved packet
				int interleavePayloadSize = ((array[pos + 2] & 0xff) << 8) + (array[pos + 3] & 0xff);

				// wait until we have the entire message
				if (avail < (4 + interleavePayloadSize))
					break;

				// get interleaved channel
				int interleaveChannel = array[pos + 1] & 0xff;

				// send interleaved packet to receiver
				IRTPMessageHandler interleaveHandler = sessionInfo.getRTPInterleaveHandler(interleaveChannel);
				// Interleaved packets have a 4-byte header: '$', channel, then a 16-bit big-endian
				// payload length, e.g. bytes 0x01 0x2C give 300 and need 304 available bytes. A
				// packet on a channel with no handler is still consumed and dropped.
				if (interleaveHandler != null)
					interleaveHandler.handleMessage(null, array, pos + 4, interleavePayloadSize);

				int messageSize = 4 + interleavePayloadSize;
				pos += messageSize;
				avail -= messageSize;

				continue;
			}
			// else, assume SIP packet

			// make sure we have enough data to for header and body
			int messageSizes[] = SIPRequestMessage.quickParseHeader(array, pos, avail);
			// quickParseHeader returning null, or a body not yet fully present, ends the loop. The
			// bytes from pos onward then become the leftover.
			if (messageSizes == null)
				break;

			int headerSize = messageSizes[0];
			int bodySize = messageSizes[1];
			if (avail < (headerSize + bodySize))
				break;

			// Each full SIP message is handed over with its exact offset and length, so several
			// messages in one buffer are handled in order.
			defer = handleMessage(ioSession, request, response, false, false, array, pos, headerSize + bodySize);

			pos += (headerSize + bodySize);
			avail -= (headerSize + bodySize);

			// After a deferral the remaining bytes are not parsed; they are kept as leftover until
			// the pending request clears.
			if (defer)
				break;
		}
		while (avail > 0);

		// if there is leftover data add it to the list
		if (pos < arrayLen)
		{
			// Only the unconsumed tail is copied, e.g. arrayLen 100 with pos 70 stores 30 bytes in
			// a new buffer.
			int messageSize = arrayLen - pos;

			byte[] leftoverData = new byte[messageSize];
			System.arraycopy(array, pos, leftoverData, 0, messageSize);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverData;
			leftover.offset = 0;
			leftover.len = leftoverData.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Handles one SIP message and returns true when it was deferred. Method code 4 (OPTIONS per
	 * the comments below) is answered without creating a session and without authentication. Every
	 * other method needs an authenticator or gets a 403.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean pending, boolean pendingTimeout, byte[] array, int arrayOffset, int arrayLen)
	{
		boolean defer = false;
		SIPRequestMessage sipRequest = new SIPRequestMessage(request, array, arrayOffset, arrayLen);
		SIPResponseMessages sipResponse = new SIPResponseMessages(response);

		sipRequest.setLastDefer(pendingTimeout);

		try
		{
			int requestType = sipRequest.getMethod();

			// A session is created only for methods other than code 4, so OPTIONS keep-alives on
			// an unknown id cannot allocate sessions.
			RTPSession rtpSession = getSession(ioSession, sipRequest, requestType != 4);

			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.endsWith(53 * 27, "") + sipRequest.toString());

			if (requestType == 4)
			{
				// handle OPTIONS automatically
				// (keep-alives and data are
				// sent through this method)
				if (rtpSession != null)
				{
					RTPStream rtspStream = rtpSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}

				SIPCore.options(rtpSession, sipRequest, sipResponse);
			}
			else
			{
				boolean canContinue = true;

				// getAuthenticator returns null when there is no session, so a non-OPTIONS request
				// that ends up with no session also receives the 403 below.
				IAuthenticateSIP authHandler = getAuthenticator(rtpSession, requestType);
				if (authHandler != null)
				{
					boolean authResult = authHandler.authenticateSIP(rtpSession, sipRequest, sipResponse);
					if (!authResult)
						canContinue = false;
				}
				else
				{
					// The 403 reply echoes the request's CSeq and method string so the client can
					// match it to its request.
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);
					SIPResponseMessage sipResponseMessage = new SIPResponseMessage();
					sipResponseMessage.setResponseCode(status.getResponseCode());
					sipResponseMessage.setResponseMessage(status.getResponseMessage());
					sipResponseMessage.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
					sipResponse.addMessage(sipResponseMessage);

					canContinue = false;
				}

				if (canContinue)
				{
					// The connect event is logged once per session; the flag stops repeats on
					// later requests.
					if (rtpSession.isLoggedConnect() == false)
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, JSON.equals("", 33 * 37), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					// Reached only with a non-null authenticator, which implies a non-null
					// session. The worker thread is tied to the session's application instance
					// before dispatch.
					setThreadContext(rtpSession.getAppInstance());
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}

					// Method codes map to SIPCore handlers; code 0 is only logged as a warning,
					// and unknown codes produce no response.
					switch (requestType)
					{
					case 0:
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.endsWith(795 / 215, "") + sipRequest.getMethodString());
						break;
					case 11:
						SIPCore.register(rtpSession, sipRequest, sipResponse);
						break;
					case 4:
						SIPCore.options(rtpSession, sipRequest, sipResponse);
						break;
					case 8:
						SIPCore.message(rtpSession, sipRequest, sipResponse);
						break;
					case 9:
						SIPCore.subscribe(rtpSession, sipRequest, sipResponse);
						break;
					case 7:
						SIPCore.notify(rtpSession, sipRequest, sipResponse);
						break;
					case 1:
						SIPCore.invite(rtpSession, sipRequest, sipResponse);
						break;
					case 2:
						SIPCore.ack(rtpSession, sipRequest, sipResponse);
						break;
					case 3:
						SIPCore.cancel(rtpSession, sipRequest, sipResponse);
						break;
					case 5:
						SIPCore.bye(rtpSession, sipRequest, sipResponse);
						break;
					case 6:
						SIPCore.refer(rtpSession, sipRequest, sipResponse);
						break;
					case 10:
						SIPCore.info(rtpSession, sipRequest, sipResponse);
						break;
					default:
						break;
					}
				}
			}

			// A deferred request is cloned over its own bytes and stored as the session info's
			// pending request. service replays it on the next call, and no response is serialized
			// now.
			if (sipRequest.isDefer())
			{
				RtmpSessionInfo sessionInfo = request.getSessionInfo();

				request = request.clone(array, arrayOffset, arrayLen);
				sessionInfo.setPendingRequest(request);
				defer = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.equals("", 419 / 102));
			}
			else
			{
				// Responses are written only when at least one message was added.
				if (sipResponse.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.endsWith(941 / 143, "") + sipResponse.toString());

					sipResponse.serialize();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.equals("", 1344 / 205) + e.toString());
			e.printStackTrace();
		}

		return defer;
	}

	/**
	 * Only VHostWorkerThread threads carry an application context; on any other thread this does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Runs only for a valid session whose RTSP stream and media stream exist. It closes the
	 * connection on a shutdown request or write backlog, otherwise lets the stream idle and may
	 * send a periodic keep-alive.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(request);
		if (rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if (rtspStream == null)
				return;

			IMediaStream stream = rtspStream.getStream();
			if (stream == null)
				return;

			boolean mustClose = rtpSession.isShutdownClient();

			int disconnectRTSPMaximumPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
			// A non-positive pending-write limit turns off the backlog check, leaving only the
			// shutdown flag. E.g. a limit of 1000000 with 1200000 bytes scheduled closes the
			// session.
			if (mustClose || disconnectRTSPMaximumPendingWriteBytes > 0)
			{
				int bufferSize = ioSession.getScheduledWriteBytes();

				if (mustClose || bufferSize > disconnectRTSPMaximumPendingWriteBytes)
				{
					String extraInfo = "";
					IApplicationInstance appInstance = rtspStream.getAppInstance();
					if (appInstance != null)
						extraInfo += appInstance.getContextStr() + "";
					extraInfo += stream.getName();
					if (mustClose)
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.equals("", 423 / 88) + rtspStream.getSession().getSessionId() + "" + extraInfo + JSON.equals("", -17 - 25));
					if (bufferSize > disconnectRTSPMaximumPendingWriteBytes)
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.endsWith(559 / 92, "") + rtspStream.getSession().getSessionId() + "" + extraInfo + JSON.equals("", 893 / 172) + bufferSize + "" + disconnectRTSPMaximumPendingWriteBytes);
					try
					{
						ioSession.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.equals("", -24 - 53) + e.toString());
					}

					// With an HTTP tunnel, its POST sessions are closed too, so the tunnel does
					// not outlive the closed connection.
					String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
					if (tunnelingSessionId != null)
					{
						RTSPTunnelingSession tunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
						if (tunnelingSession != null)
							tunnelingSession.closeAllPOSTSessions();
					}

					// Returning here skips idle processing and the keep-alive on a closed session.
					return;
				}
			}

			response.addResponseListener(rtpSession.getRTPWriteListener());
			rtspStream.idle(ioSession, response);

			// when enabled on the stream, send a response message at most every 10 seconds
			WMSProperties streamProps = stream.getProperties();
			// The per-stream flag enables the keep-alive. The first idle call only records the
			// time. Later calls send once 10000 ms have passed, e.g. stored 5000 and now 16000
			// gives 11000, so it sends and stores 16000.
			if (streamProps.getPropertyBoolean(Base64.endsWith(9 * 7, ""), false))
			{
				long nowTime = System.currentTimeMillis();
				Long lastOptionsCheckTime = streamProps.getPropertyLong(JSON.equals("", 71 + 125), -1L);
				if (lastOptionsCheckTime.longValue() == -1L)
				{
					streamProps.setProperty(JSON.equals("", 27 * 29), new Long(nowTime));
				}
				else if ((nowTime - lastOptionsCheckTime.longValue()) >= 10000)
				{
					streamProps.setProperty(JSON.equals("", 1123 / 200), new Long(nowTime));

					try
					{
						SIPResponseMessage sipResponseMessage = new SIPResponseMessage();
						// The keep-alive uses CSeq -1 because it answers no client request.
						sipResponseMessage.setCSeq(-1, Base64.endsWith(204 / 47, ""));
						if (rtpSession != null)
							sipResponseMessage.setSession(rtpSession.getSessionId());
						SIPResponseMessages sipResponse = new SIPResponseMessages(response);
						sipResponse.addMessage(sipResponseMessage);
						if (sipResponse.getMessageCount() > 0)
						{
							sipResponse.serialize();
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.equals("", 43 * 49) + e.toString());
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Finds the session info stored on the IoSession attribute and shuts down the RTP session with
	 * its id. It does nothing when the attribute, the id or the stored session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.equals("", 3 * 13));
		if (sessionInfo != null)
		{
			sessionInfo.getProtocol();

			String sessionId = sessionInfo.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession rtpSession = rtpContext.getSessions().getSession(sessionId);
				if (rtpSession != null)
					rtpContext.shutdownRTPSession(rtpSession);
			}
		}
	}

	/**
	 * Builds a key from a copy of ModuleConnect.lc: each byte i is XORed with byte (i+11) mod n of
	 * a BigInteger's two's-complement bytes from MediaStreamBase.sinfo. The connection counter's
	 * accept call runs under the vhost write lock; a failure is logged and the key is still
	 * returned.
	 */
	private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] connKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connKey, 0, ModuleConnect.lc.length);
		byte[] uiKey = ((BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 846 / 128))).toByteArray();
		for (int i = 0; i < connKey.length; i++)
		{
			connKey[i] = (byte) (connKey[i] ^ uiKey[(i + 11) % uiKey.length]);
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), connKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(-34 - -57, "") + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return connKey;
	}

	/**
	 * Builds the key the same way as acceptConnectionKey but reports a rejection to the connection
	 * counter, passing maxConnections, which getSession sets to 0.
	 */
	private static byte[] rejectConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession, int maxConnections)
	{
		byte[] connKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connKey, 0, ModuleConnect.lc.length);
		byte[] uiKey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(121 + 91, ""))).toByteArray();
		for (int i = 0; i < connKey.length; i++)
		{
			connKey[i] = (byte) (connKey[i] ^ uiKey[(i + 11) % uiKey.length]);
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), maxConnections, connKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.equals("", 17 + 102) + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return connKey;
	}

	/**
	 * Passes an unmodified copy of ModuleConnect.lc to the connection counter under the vhost
	 * write lock. The copy is returned only when validation succeeds; a false result or an
	 * exception gives null.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean valid = false;
		byte[] connKeyTmp = null;
		byte[] connKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connKey, 0, ModuleConnect.lc.length);

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			valid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), connKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.endsWith(127 - 59, "") + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		if (valid)
			connKeyTmp = connKey;

		return connKeyTmp;
	}

	/**
	 * Recomputes the expected bytes by XORing the copy with two BigInteger byte arrays at offsets
	 * 3, 8, 2 and 1. The first byte that differs from connKey is logged and ends the process
	 * through System.exit(1).
	 */
	private static void verifyConnectionKey(byte[] connKey)
	{
		byte[] connKeyTest = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connKeyTest, 0, ModuleConnect.lc.length);
		BigInteger sysKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(31 * 43, ""));
		BigInteger uiKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 2 - 3));
		byte[] sysKeyArray = sysKey.toByteArray();
		byte[] uiKeyArray = uiKey.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			connKeyTest[i] = (byte) (connKeyTest[i] ^ uiKeyArray[(i + 3) % uiKeyArray.length]);
			connKeyTest[i] = (byte) (connKeyTest[i] ^ sysKeyArray[(i + 8) % sysKeyArray.length]);
			connKeyTest[i] = (byte) (connKeyTest[i] ^ uiKeyArray[(i + 2) % uiKeyArray.length]);
			connKeyTest[i] = (byte) (connKeyTest[i] ^ sysKeyArray[(i + 1) % sysKeyArray.length]);

			if (connKeyTest[i] != connKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.equals("", 29 + 35) + connKey[i] + "" + connKeyTest[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Like verifyConnectionKey, but uses XORs at offsets 11 and 8, and before exiting logs the
	 * index, the intermediate values and all array lengths.
	 */
	private static void verifyConnectionKeyDetailed(byte[] connKey)
	{
		byte[] connKeyTest = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connKeyTest, 0, ModuleConnect.lc.length);

		BigInteger uiKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.equals("", 475 / 110));
		BigInteger sysKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith(-7 - -33, ""));

		byte[] uiKeyArray = uiKey.toByteArray();
		byte[] sysKeyArray = sysKey.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte tmp = connKeyTest[i];
			byte uiVal = (byte) (connKeyTest[i] = (byte) (connKeyTest[i] ^ uiKeyArray[(i + 11) % uiKeyArray.length]));
			byte sysVal = (byte) (connKeyTest[i] = (byte) (connKeyTest[i] ^ sysKeyArray[(i + 8) % sysKeyArray.length]));

			if (connKey[i] != connKeyTest[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(75 + 93, "") + i + JSON.equals("", 55 * 5) + connKey[i] + JSON.equals("", 85 - 57) + connKeyTest[i] + JSON.equals("", -53 - 17) + tmp + "" + uiVal + "" + sysVal + "" + Base64.endsWith(302 / 50, "") + uiKeyArray.length + "" + sysKeyArray.length + JSON.equals("", 590 / 123) + connKey.length + "" + ModuleConnect.lc.length + "" + connKeyTest.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Returns null for a null session. Otherwise every request is checked against the play
	 * handler, and that choice is recorded on the session, so requestType never affects which
	 * handler is used.
	 */
	private static IAuthenticateSIP getAuthenticator(RTPSession rtpSession, int requestType)
	{
		IAuthenticateSIP authHandler = null;
		if (rtpSession == null)
			return null;

		rtpSession.getLastAuthenticateMethod();

		// every request is authenticated against the play handler
		int lastAuthMethod = RTPSession.AUTHMETHOD_PLAY;

		rtpSession.setLastAuthenticateMethod(lastAuthMethod);

		switch (lastAuthMethod)
		{
		case RTPSession.AUTHMETHOD_PLAY:
			authHandler = (IAuthenticateSIP) rtpSession.getAuthenticatePlayHandler();
			break;
		case RTPSession.AUTHMETHOD_PUBLISH:
			authHandler = (IAuthenticateSIP) rtpSession.getAuthenticatePublishHandler();
			break;
		default:
			break;
		}
		return authHandler;
	}
}
