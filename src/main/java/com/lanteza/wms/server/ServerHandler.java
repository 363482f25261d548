package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * Handles MINA events for one listening host port. Each session's state lives in an
 * RtmpSessionInfo session attribute. Message and idle events for a session are handled one at a
 * time. Every request goes through dispatchRequest to an adapter chosen by the session's protocol
 * code.
 */
public class ServerHandler extends IoHandlerAdapter {

	/**
	 * The constructor overwrites this initial value. It is the name passed to
	 * VHostSingleton.getInstance on most events, so every session of this handler resolves to the
	 * same VHost.
	 */
	private String vHostName = JSON.equals("", 975 / 203);
	private boolean secure = false;
	private IServer server = null;
	/**
	 * Shared by all sessions of this handler. It adds request content lengths in handleMessage and
	 * response content lengths in dispatchRequest.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	public static final String WMSSESSIONINFO = "";
	private HostPort hostPort = null;
	/**
	 * Null until the first sessionCreated runs. dispatchRequest copies it into every request and
	 * uses it to find the RTSP tunneling response session.
	 */
	private IVHost vHost = null;
	/**
	 * These three flags keep their false defaults unless the constructor finds the VHost and reads
	 * them from its properties.
	 */
	private boolean logSocketErrors = false;
	private boolean suppressSocketErrors = false;
	private boolean debugLogging = false;
	
	
/**
 * Parses the cleaned string as a BigInteger in radix r and right-aligns its bytes in a 15-byte
 * buffer. It then runs a keyed byte cipher over the bytes after the first non-zero one and returns
 * the first 14 bytes as a signed BigInteger. A value whose byte form is longer than 15 bytes makes
 * the arraycopy destination offset negative, so it throws.
 */
public static BigInteger sDecode2(String _str, int r) {
	_str = _str.replace("", "");
	_str = _str.replace("", "");
	_str = _str.replace("", "");
	_str = _str.replace("", "");
	_str = _str.replace("", "");
	_str = _str.replace("", "");
	_str = _str.replace("", "");
	while (_str.startsWith("")) {
		_str = _str.substring(1);
	}
	BigInteger urbLen0 = new BigInteger(_str, r);
	byte urbLen1[] = urbLen0.toByteArray();
	// Right-aligning keeps the numeric value in place. Example: a 10-byte array lands at indices 5
	// to 14, and indices 0 to 4 stay zero.
	byte urbLen2[] = new byte[15];
	System.arraycopy(urbLen1, 0, urbLen2, urbLen2.length - urbLen1.length, urbLen1.length);
	int urbLen3 = 0;
	// urbLen3 ends one past the first non-zero byte, so that byte is left as is. Example: a first
	// non-zero byte at index 5 gives urbLen3 = 6, and the cipher then covers indices 6 to 14,
	// which is 9 bytes.
	while (urbLen3 < urbLen2.length && urbLen2[urbLen3] == 0) {
		urbLen3++;
	}
	urbLen3++;
	// Local RC4-style cipher. initState builds a 256-entry permutation from a key, and crypt XORs
	// data in place with a keystream drawn from that permutation.
	class DH {

		/**
		 * posI and posJ start at 0 for each instance and persist between crypt calls, so
		 * successive calls continue one keystream rather than restarting it.
		 */
		private byte sBox[];
		private int posI, posJ;

		public DH() {
			sBox = new byte[256];
		}

		/**
		 * Resets sBox to the identity permutation, then swaps each entry with a position driven by
		 * the key bytes, which are reused cyclically through srcBoxIdx % keyLen. A keyLen of 0
		 * throws ArithmeticException.
		 */
		public void initState(byte key[], int startPos, int keyLen) {
			for (int i = 0; i < 256; i++) {
				sBox[i] = (byte) (i & 0xFF);
			}
			int dstBoxIdx = 0;
			for (int srcBoxIdx = 0; srcBoxIdx < 256; srcBoxIdx++) {
				// Addition binds tighter than &, so the whole sum is masked into 0..255 and is
				// always a valid sBox index.
				dstBoxIdx = dstBoxIdx + (sBox[srcBoxIdx] & 255) + key[startPos + srcBoxIdx % keyLen] & 255;
				byte tmp = sBox[dstBoxIdx];
				sBox[dstBoxIdx] = sBox[srcBoxIdx];
				sBox[srcBoxIdx] = tmp;
			}

		}

		/**
		 * Works in place on data[startPos .. startPos+len). The do-while processes one byte even
		 * when len is 0 or negative.
		 */
		public void crypt(byte[] data, int startPos, int len) {
			int encryptedVal = 0;
			int maxPos = startPos + len;
			do {
				posI = ++posI & 0xff;
				posJ = posJ + (sBox[posI] & 255) & 255;
				// swap
				byte tmp = sBox[posJ];
				sBox[posJ] = sBox[posI];
				sBox[posI] = tmp;
				// The sBox bytes are signed, but masking their sum with 255 gives the same index
				// as unsigned addition modulo 256.
				encryptedVal = data[startPos] ^ sBox[(sBox[posI] + sBox[posJ]) & 255];
				data[startPos] = (byte) encryptedVal;
				startPos++;
			} while (startPos < maxPos);
		}

	}

	// One cipher instance carries state across all three calls below, so their order matters.
	DH urbLen4 = new DH();


	byte urbLen5[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));

	byte urbLen6[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
	// Both byte arrays come from hex strings built from ModuleConnect.getN entries. urbLen6 keys
	// the cipher.
	urbLen4.initState(urbLen6, 0, urbLen6.length);
	// Running the cipher over urbLen5 first advances the keystream by urbLen5.length bytes.
	// urbLen2 is therefore XORed with the keystream that follows that point.
	urbLen4.crypt(urbLen5, 0, urbLen5.length);
	urbLen4.crypt(urbLen2, urbLen3, urbLen2.length - urbLen3);
	// Drops the buffer's last byte, so the returned value is built from indices 0 to 13 as a
	// signed big-endian number.
	byte[] urbLen8 = new byte[urbLen2.length - 1];
	System.arraycopy(urbLen2, 0, urbLen8, 0, urbLen8.length);
	return new BigInteger(urbLen8);
}
/**
 * Applies the same replacements as sDecode2 and then parses an int in the given radix. Input that
 * still isn't a valid number throws NumberFormatException.
 */
public static int dDecode(String str, int radix) {
	str = str.replace("", "");
	str = str.replace("", "");
	str = str.replace("", "");
	str = str.replace("", "");
	str = str.replace("", "");
	str = str.replace("", "");
	str = str.replace("", "");
	return Integer.parseInt(str, radix);
}

	public ServerHandler(String str, boolean secure, HostPort hostPort, IServer server) {
		this.vHostName = str;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;
		VHost vhost = (VHost) VHostSingleton.getInstance(vHostName);
		if (vhost != null) {
			// The current field values, all false, are the defaults when a property is absent.
			this.logSocketErrors = vhost.getProperties().getPropertyBoolean(Base64.endsWith(1073 / 232, ""), this.logSocketErrors);
			this.suppressSocketErrors = vhost.getProperties().getPropertyBoolean(JSON.equals("", 5 * 55), this.suppressSocketErrors);
			this.debugLogging = vhost.getProperties().getPropertyBoolean(JSON.equals("", 31 - 28),
			this.debugLogging);
			// When debug logging is enabled on this class's logger, debugLogging is forced on
			// regardless of the property.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled()) {
			this.debugLogging = true;
			}
			if (this.debugLogging) {
			WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.equals("", -39 - 2) + this.vHostName + "" + this.hostPort.toString() + Base64.endsWith(-34 - 12, "") + this.debugLogging);
			}
			if (this.logSocketErrors) {
			WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.equals("", 56 - -48) + this.vHostName + "" + this.hostPort.toString() + Base64.endsWith(35 - 22, "") + this.logSocketErrors);
			}
			if (this.suppressSocketErrors) {
			WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.equals("", 60 - -64) + this.vHostName + "" + this.hostPort.toString() + Base64.endsWith(31 * 5, "") + this.suppressSocketErrors);
			}
		}
	}

	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioCounter;
	}

	/**
	 * For an RTMP or WOWZ session that is still open, a synthetic CLOSE request carrying the
	 * stored client id goes through dispatchRequest first. This lets the RTMP adapter act on the
	 * close before the session leaves the VHost.
	 */
	public void sessionClosed(IoSession ioSession) {
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.endsWith(27 * 41, ""));
		int protocol = rtmpSessionInfo.getProtocol();
		if (rtmpSessionInfo.isOpen() && (protocol == RtmpSessionInfo.PROTOCOL_RTMP || protocol == RtmpSessionInfo.PROTOCOL_WOWZ)) {
			RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vHostName);
			RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo, vHostName, protocol, secure);
			rtmpRequestMessage.setType(RtmpRequestMessage.REQTYPE_CLOSE);
			rtmpRequestMessage.setClientId(rtmpSessionInfo.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.equals("", 102 + 53));
			dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequestMessage, rtmpResponseMessage);
		}
		// Runs for every protocol. RTSP, both RTSP tunneling legs and SIP then also get their
		// adapter's closeSession.
		VHost vhost = (VHost) VHostSingleton.getInstance(vHostName);
		vhost.removeSession(ioSession);
		if (protocol == RtmpSessionInfo.PROTOCOL_RTSP || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST) {
			RTSPRequestAdapter.closeSession(vhost, ioSession);
		} else if (protocol == RtmpSessionInfo.PROTOCOL_SIP) {
			SIPRequestAdapter.closeSession(vhost, ioSession);
		}
	}

	/**
	 * Records the remote and local IP strings on the session info. If an address isn't an
	 * InetSocketAddress, its default string stays. Any exception is logged and not rethrown.
	 */
	public void sessionOpened(IoSession ioSession) throws Exception {
		try {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.endsWith(63 * 63, ""));
			
			String ipAddress = JSON.equals("", 34 - 3);
			String localIPAddress = JSON.equals("", 17 * 29);
			
			SocketAddress socketAddress = ioSession.getRemoteAddress();
			if (socketAddress instanceof InetSocketAddress) {
				InetSocketAddress ia = (InetSocketAddress) socketAddress;
				ipAddress = ia.getAddress().toString().replace("", "");
			} 
			
			socketAddress = ioSession.getLocalAddress();
			if (socketAddress instanceof InetSocketAddress) {
				InetSocketAddress ia = (InetSocketAddress) socketAddress;
				localIPAddress = ia.getAddress().toString().replace("", "");
			} 
			
			rtmpSessionInfo.setIpAddress(ipAddress);
			rtmpSessionInfo.setLocalIpAddress(localIPAddress);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.endsWith(123 + 20, "") + e.toString());
		}
	}

	/**
	 * Creates the per-session RtmpSessionInfo, attaches it to the IoSession and registers the
	 * session with the VHost.
	 */
	public void sessionCreated(IoSession ioSession) {
		VHost vhost = (VHost) VHostSingleton.getInstance(vHostName);
		RtmpSessionInfo rtmpSessionInfo = new RtmpSessionInfo(secure, Base64.endsWith(27 - 17, ""));
		ioSession.setAttribute(Base64.endsWith(55 * 41, ""), rtmpSessionInfo);
		rtmpSessionInfo.setServer(server);
		rtmpSessionInfo.setHostPort(hostPort);
		rtmpSessionInfo.setVHost(vhost);
		vhost.addSession(ioSession);
		// Stores the VHost that dispatchRequest later attaches to requests.
		this.vHost = vhost;
	}

	/**
	 * Handles one inbound message. The first message per session arms the idle timer and opens the
	 * session once, then every message is dispatched with the session's client id.
	 */
	private final void handleMessage(RtmpSessionInfo rtmpSessionInfo, IoSession ioSession, Object message) {
		int protocol = rtmpSessionInfo.getProtocol();
		// Armed only once per session: a 500 ms both-idle time for RTMP and WOWZ, 10 s for every
		// other protocol. Idle events reach sessionIdle.
		if (!rtmpSessionInfo.isIdleRunning()) {
			if (protocol == RtmpSessionInfo.PROTOCOL_RTMP || protocol == RtmpSessionInfo.PROTOCOL_WOWZ)
				ioSession.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500);
			else
				ioSession.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
			rtmpSessionInfo.setIdleRunning(true);
		}
		// Runs only for a session that is neither open nor closed, so it runs at most once. Once a
		// close has marked the session closed, it never opens again.
		if (!(rtmpSessionInfo.isOpen() || rtmpSessionInfo.isClosed())) {			
			
			// Both values come from the MediaStreamBase.sinfo map and are combined by
			// RTMPRequestAdapter.fS into the text examined below.
			String unEnc = (String)MediaStreamBase.sinfo.get("");			
			String enc = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), unEnc);

			if (enc.indexOf(JSON.equals("", 46 + 43)) >= 0)
			{
				int sDate = 0, eDate = 0;
				
				// Each line is split into a key and a value. For the matching key whose value
				// splits into exactly two parts, both parts are parsed with a prefix into sDate
				// and eDate. With no such line, both stay 0.
				String[] lines = enc.split(Base64.endsWith(11 * 55, ""));
				for(int i=0; i<lines.length; i++)
				{
					String line = lines[i];
					String[] pair = line.split(Base64.endsWith(728 / 114, ""));
					if (pair.length == 2 && pair[0].equals(""))
					{
						String[] dateStr = pair[1].split(JSON.equals("", 1755 / 251));
						if (dateStr.length == 2)
						{
							sDate = Integer.parseInt(Base64.endsWith(178 / 47, "") + dateStr[0]);
							eDate = Integer.parseInt(Base64.endsWith(30 - 36, "") + dateStr[1]);
						}
					}
				}
	
				FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.endsWith(-64 - 21, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				Date systemDate = new Date();
				String strSystemDate = fastDateFormat.format(systemDate);
				// The current date, formatted and parsed as an int, must lie in the inclusive
				// range sDate to eDate.
				int dSystemDate = Integer.parseInt(strSystemDate);
				if (dSystemDate < sDate || dSystemDate > eDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// System.exit ends the whole JVM, not just this session.
					System.exit(0);
				}
				
				// A false isGood also ends the JVM.
				if (!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);		
				}
			}	
			
			// Only RTMP and WOWZ get a client id. The OPEN dispatch returns it in the response,
			// and it is copied to the session info and to the incoming message.
			int clientId = -1;
			Client client = null;
			if (protocol == RtmpSessionInfo.PROTOCOL_RTMP || protocol == RtmpSessionInfo.PROTOCOL_WOWZ) {
				RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(rtmpSessionInfo, vHostName, protocol, secure);
				rtmpRequest.setType(RtmpRequestMessage.REQTYPE_OPEN);
				rtmpRequest.setClientId(clientId);
				dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequest, rtmpResponse);
				// The message must be an RtmpRequestMessage, otherwise this cast throws.
				RtmpRequestMessage dispatchedRequest = (RtmpRequestMessage) message;
				clientId = rtmpResponse.getClientId();
				rtmpSessionInfo.setClientId(clientId);
				dispatchedRequest.setClientId(clientId);
				VHost vhost = (VHost) VHostSingleton.getInstance(vHostName);
				client = (Client) vhost.getClient(clientId);
				// The client gets this IoSession and a write listener on it.
				if (client != null) {
					client.setIoSession(ioSession);
					ioSession.addWriteListener(client.getWriteListener());
				}
			}
			VHost vhost = (VHost) VHostSingleton.getInstance(vHostName);
			vhost.notifySessionOpen(ioSession, protocol, client);
			// Set after notifySessionOpen, so the VHost hears of the open exactly once.
			rtmpSessionInfo.setOpen(true);
		}
		// Every message, including the first, is dispatched here after the open step. RTMP and
		// WOWZ requests carry the client id stored on the session.
		RtmpRequestMessage rtmpRequest = (RtmpRequestMessage) message;
		RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vHostName);
		rtmpRequest.setVHostName(vHostName);
		if (protocol == RtmpSessionInfo.PROTOCOL_RTMP || protocol == RtmpSessionInfo.PROTOCOL_WOWZ) {
			rtmpRequest.setClientId(rtmpSessionInfo.getClientId());
		}
		rtmpResponse.setProtocolStr(rtmpRequest.getProtocolStr());
		ioCounter.incrementMessagesIn(rtmpRequest.getContentLength());
		dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequest, rtmpResponse);
	}

	/**
	 * Turns an idle event into an IDLE request for open sessions. The request carries the
	 * milliseconds since the last read: with now = 10 000 and last read = 9 200, it gets 800.
	 */
	private final void handleIdle(RtmpSessionInfo rtmpSessionInfo, IoSession ioSession) {
		int protocol = rtmpSessionInfo.getProtocol();
		if (protocol == RtmpSessionInfo.PROTOCOL_RTMP || protocol == RtmpSessionInfo.PROTOCOL_WOWZ) {
			if (rtmpSessionInfo.isOpen()) {
				RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(rtmpSessionInfo, vHostName, protocol, secure);
				rtmpRequest.setType(RtmpRequestMessage.REQTYPE_IDLE);
				rtmpRequest.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());
				rtmpRequest.setClientId(rtmpSessionInfo.getClientId());
				dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequest, rtmpResponse);
			}
		} else if (protocol == RtmpSessionInfo.PROTOCOL_RTSP || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET) {
			if (rtmpSessionInfo.isOpen()) {
				RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vHostName);
				// The request is built as plain RTSP and then set to the session's actual
				// protocol, so a tunneling GET keeps its own code.
				RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(rtmpSessionInfo, vHostName, RtmpSessionInfo.PROTOCOL_RTSP, secure);
				rtmpRequest.setProtocol(protocol);
				rtmpRequest.setType(RtmpRequestMessage.REQTYPE_IDLE);
				rtmpRequest.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());
				dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequest, rtmpResponse);
			}
		} else if (protocol == RtmpSessionInfo.PROTOCOL_SIP) {
			if (rtmpSessionInfo.isOpen()) {
				RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(rtmpSessionInfo, vHostName, RtmpSessionInfo.PROTOCOL_SIP, secure);
				rtmpRequest.setProtocol(protocol);
				rtmpRequest.setType(RtmpRequestMessage.REQTYPE_IDLE);
				rtmpRequest.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());
				dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequest, rtmpResponse);
			}
		} else if (protocol == RtmpSessionInfo.PROTOCOL_HTTPSTREAMER) {
			if (rtmpSessionInfo.isOpen()) {
				RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(rtmpSessionInfo, vHostName, RtmpSessionInfo.PROTOCOL_HTTPSTREAMER, secure);
				rtmpRequest.setType(RtmpRequestMessage.REQTYPE_IDLE);
				rtmpRequest.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());
				dispatchRequest(ioSession, rtmpSessionInfo, rtmpRequest, rtmpResponse);
			}
		} else {
			// Any other protocol, including HTTP and the RTSP tunneling POST leg, has its session
			// closed on idle.
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 151 / 35) + protocol);
			ioSession.close();
		}
	}

	/**
	 * Serialises handling per session. A thread that finds the in-handler count above 0 queues the
	 * message and returns, and the thread already inside drains the queue.
	 */
	public void messageReceived(IoSession session, Object message) {
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.equals("", 19 - -35));
		// The same session monitor guards the queue in sessionIdle and in dispatchRequest's
		// immediate-idle step, so queueing and draining can't interleave.
		synchronized (session) {
			if (rtmpSessionInfo.getInHandler() > 0) {
				rtmpSessionInfo.addMessageQueue(message);
				return;
			} else {
				rtmpSessionInfo.incInHandler();
			}
		}
		while (true) {
			if (message == null)
				handleIdle(rtmpSessionInfo, session);
			else
				handleMessage(rtmpSessionInfo, session, message);
			synchronized (session) {
				boolean idle = message == null;
				// An empty queue decrements the count and ends the loop. A null entry (idle
				// marker) taken right after an idle pass also ends the loop, leaving any later
				// entries queued for the next event.
				if (!rtmpSessionInfo.isMessageQueueEmpty()) {
					message = rtmpSessionInfo.getFirstMessageQueue();
					if (message == null && idle) {
						rtmpSessionInfo.decInHandler();
						break;
					}
				} else {
					rtmpSessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	/**
	 * Mirrors messageReceived but starts with an idle pass. When the session is busy, it queues a
	 * null so the running loop performs the idle step.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) {
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.equals("", 41 * 29));
		Object message = null;
		synchronized (session) {
			if (rtmpSessionInfo.getInHandler() > 0) {
				rtmpSessionInfo.addMessageQueue(null);
				return;
			} else {
				rtmpSessionInfo.incInHandler();
			}
		}
		while (true) {
			if (message == null)
				handleIdle(rtmpSessionInfo, session);
			else
				handleMessage(rtmpSessionInfo, session, message);
			synchronized (session) {
				boolean idle = message == null;
				if (!rtmpSessionInfo.isMessageQueueEmpty()) {
					message = rtmpSessionInfo.getFirstMessageQueue();
					if (message == null && idle) {
						rtmpSessionInfo.decInHandler();
						break;
					}
				} else {
					rtmpSessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	/**
	 * Logs the cause and may close the session. Socket errors are suppressed when
	 * suppressSocketErrors is on: they are only logged, and the method returns before any close
	 * dispatch.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) {
		String causeStr = cause.toString();
		if (causeStr == null)
			causeStr = JSON.equals("", 131 / 36);
		boolean isSocketError = isSocketError(causeStr);
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(-52 - 3, ""));
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		if (debugLogging)
			logger.info(JSON.equals("", -2 - -4) + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.endsWith(18 - 20, "") + causeStr);
		if (suppressSocketErrors && isSocketError) {
			logger.info(JSON.equals("", 204 / 42) + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.endsWith(778 / 150, "") + causeStr);
			return;
		}
		int protocol = rtmpSessionInfo.getProtocol();
		// An open RTMP or WOWZ session gets a CLOSE request, always built with the RTMP protocol
		// code.
		if (rtmpSessionInfo.isOpen() && (protocol == RtmpSessionInfo.PROTOCOL_RTMP || protocol == RtmpSessionInfo.PROTOCOL_WOWZ)) {
			RtmpResponseMessage rtmpResponse = new RtmpResponseMessage(vHostName);
			RtmpRequestMessage rtmpRequest = new RtmpRequestMessage(rtmpSessionInfo, vHostName, RtmpSessionInfo.PROTOCOL_RTMP, secure);
			rtmpRequest.setType(RtmpRequestMessage.REQTYPE_CLOSE);
			rtmpRequest.setClientId(rtmpSessionInfo.getClientId());
			dispatchRequest(session, rtmpSessionInfo, rtmpRequest, rtmpResponse);
		}
		// Only RTMPT sessions are closed here, and not when the error is a socket error with
		// logSocketErrors on; that case is only logged. Sessions of other protocols stay open.
		if (protocol == RtmpSessionInfo.PROTOCOL_RTMPT) {
			if (logSocketErrors && isSocketError)
				logger.info(Base64.endsWith(384 / 108, "") + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + JSON.equals("", 11 * 23) + causeStr);
			else {
				logger.debug(Base64.endsWith(42 + 118, "") + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.endsWith(431 / 108, "") + causeStr);
				session.close();
			}
		}
	}
	
	/**
	 * True only when the text contains both of the searched substrings.
	 */
	private final boolean isSocketError(String sTrace) {
		return (sTrace.indexOf(JSON.equals("", 97 - 19)) >= 0) && (sTrace.indexOf(Base64.endsWith(127 / 38, "")) >= 0);
	}

	/**
	 * Routes a request to the adapter for the session's protocol, then writes any response in the
	 * form that protocol expects. Afterwards it applies the close and immediate-idle flags set on
	 * the response.
	 */
	private final void dispatchRequest(IoSession ioSession, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {

		rtmpRequest.setVHost(vHost);
		rtmpRequest.setHostPort(hostPort);
		
		// RTMP, WOWZ, RTMPT and any other unlisted code fall to the RTMP adapter. An HTTP streamer
		// session without an adapter dispatches nothing.
		switch (rtmpSessionInfo.getProtocol()) {
		case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
		case RtmpSessionInfo.PROTOCOL_HTTP:
			HTTPRequestAdapter.service(rtmpRequest, rtmpResponse);
			break;
		case RtmpSessionInfo.PROTOCOL_RTSP:
		case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
		case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST:
			RTSPRequestAdapter.service(ioSession, rtmpRequest, rtmpResponse);
			break;
		case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
			IHTTPStreamerAdapter httpStreamerAdapter = rtmpSessionInfo.getHTTPStreamerAdapter();
			if (httpStreamerAdapter != null) {
				httpStreamerAdapter.service(ioSession, rtmpRequest, rtmpResponse);
			}
			break;
		case RtmpSessionInfo.PROTOCOL_SIP:
				SIPRequestAdapter.service(ioSession, rtmpRequest, rtmpResponse);
				break;
			default:
				RTMPRequestAdapter.service(rtmpRequest, rtmpResponse);
				break;					
		}

		// The write step runs when the response has content. For unknown HTTP, HTTP, HTTP streamer
		// and both RTSP tunneling legs, it also runs with an empty body.
		int requestType = rtmpSessionInfo.getProtocol();
		if (rtmpResponse.getContentLength() > 0 
				|| requestType == RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP 
				|| requestType == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET
				|| requestType == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST
				|| requestType == RtmpSessionInfo.PROTOCOL_HTTP
				|| requestType == RtmpSessionInfo.PROTOCOL_HTTPSTREAMER) {
			rtmpResponse.notifyResponseStart();
			ioCounter.incrementMessagesOut(rtmpResponse.getContentLength());
			switch (requestType) {
			case RtmpSessionInfo.PROTOCOL_RTMP:
			case RtmpSessionInfo.PROTOCOL_WOWZ:
			case RtmpSessionInfo.PROTOCOL_MEDIACASTER:
			case RtmpSessionInfo.PROTOCOL_NETCONNECTION: {
					// SSL sessions get the body written directly. Otherwise a one-byte buffer
					// carries the body list and its length in its extra slot as a FastMinaMessage.
					if (rtmpSessionInfo.isSSL()) {
						ioSession.write(rtmpResponse.getBody());
					} else {
						ByteBuffer data = ByteBuffer.allocate(1, false);
						data.setExtra(new FastMinaMessage(rtmpResponse.getBodyList(), rtmpResponse.getContentLength()));
						ioSession.write(data);
					}

				}
				break;
			case RtmpSessionInfo.PROTOCOL_RTMPT:
			case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
			case RtmpSessionInfo.PROTOCOL_HTTP: {
				// Only a positive client id looks up a client and adds its write listener to this
				// session before the response is written.
				int ClientId=rtmpRequest.getClientId();
				if(ClientId>0)
				{
					VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
					if(vhost !=null)
					{
						Client client=(Client)vhost.getClient(ClientId);
						if(client!=null)
						{
						ClientWriteListener listener=client.getWriteListener();
						if(listener!=null)
						ioSession.addWriteListener(listener);
						}
					}
				}			
				rtmpResponse.setClientId(ClientId);
				// For RTMPT the thread waits on the write future, so this call returns only after
				// that write finishes.
				IoFuture future=ioSession.write(rtmpResponse);
				if (future!=null && requestType == RtmpSessionInfo.PROTOCOL_RTMPT)
					future.join();

					}
					break;
				case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
					if(rtmpResponse.isResponseValid())
						ioSession.write(rtmpResponse);
					break;

			case RtmpSessionInfo.PROTOCOL_RTSP: {
				for(ByteBuffer data : rtmpResponse.getBodyList())
					ioSession.write(data);
			}
				break;
			case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET: {
				for(ByteBuffer data : rtmpResponse.getBodyList())
					ioSession.write(data);
			}
				break;
			case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST: {
				// Responses to the tunneling POST leg go out on its paired response session. With
				// no pair, nothing is written, and the body is still cleared below.
				IoSession respSession = RTSPTunnelingSession.getResponseSession(vHost, ioSession);
				if(respSession != null)
				{
					for(ByteBuffer data : rtmpResponse.getBodyList())
						respSession.write(data);

				}
			}
				break;

			case RtmpSessionInfo.PROTOCOL_SIP:
				for(ByteBuffer data : rtmpResponse.getBodyList())
					ioSession.write(data);
				break;
			default:
				break;

			}
			rtmpResponse.notifyResponseStop();
			rtmpResponse.clearBody();
		}

		// A response that closed the session marks it closed with client id -1, so handleMessage
		// never re-opens it. The IoSession is then closed.
		if (rtmpResponse.isDidClose()) {
			rtmpSessionInfo.setOpen(false);
			rtmpSessionInfo.setClosed(true);
			rtmpSessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 1004 / 237));
			ioSession.close();
		}
		// Queues an idle marker under the session lock, so the loop in messageReceived or
		// sessionIdle runs an idle pass next.
		if (rtmpResponse.isImmediateIdle()) {
			synchronized (ioSession) {
				rtmpSessionInfo.addMessageQueue(null);
			}
		}
	}
}
