/*
 * Joins the HTTP connections of one tunneled RTSP client into a single logical session. Requests
 * arrive as base64 text on one or more POST connections, and replies go out on one GET connection.
 * handleMessage buffers each POST connection's base64 in four-character groups until a full RTSP
 * message has been decoded. It then hands that message to RTSPRequestAdapter, using the GET
 * connection as the session. All mutable state is guarded by one lock. The close methods detach
 * the GET or POST connections, and closing the GET connection also shuts down the RTP session tied
 * to the learned RTSP session id.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession 
{
	/**
	 * The single monitor for responseSession, requestSessions, rtspSessionId and closeTime; it is
	 * exposed through getLock so callers can hold it across several calls.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String rtspTunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	/**
	 * Maps each POST connection to its own buffer of leftover base64, so partial data from
	 * different connections never mixes.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until the GET connection is closed through closeSessionGET, which then stores the
	 * close time in milliseconds.
	 */
	private long closeTime = -1;
	
	/**
	 * Follows the chain from connection attribute, to tunneling id, to RTPContext lookup, to
	 * response session; any missing link yields null.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		IoSession responseSession = null;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(7 * 31, ""));
		if (rtmpSessionInfo != null)
		{
			String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (rtspTunnelingSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
				if (rtspTunnelingSession != null)
				{
					synchronized(rtspTunnelingSession.getLock())
					{
						responseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}

		return responseSession;
	}

	/**
	 * Builds the lookup key from the remote IP text followed by the request's session header
	 * value. It returns null when the body has no parseable header or no session header, and uses
	 * a fixed text in place of the IP when the address is not an InetSocketAddress.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage request)
	{
		String ipAddr = JSON.equals("", 675 / 104);
		SocketAddress socketAddress = session.getRemoteAddress();
		if(socketAddress instanceof InetSocketAddress) 
			ipAddr = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");
		
		String rtspSessionId = null;
		
		byte[] msgData = request.getBody().array();
		if (msgData != null)
		{
			// params[0] is taken as the header length; the full parse is limited to those bytes,
			// and a non-positive length skips it.
			int params[] = RTSPRequestMessage.quickParseHeader(msgData,0,msgData.length);
			if (params != null && params[0] > 0)
			{
				Map<String, String> header = RTSPRequestMessage.fullParseHeader(msgData,0,params[0]);
				if (header != null)
				{
					String sessionId = header.get(Base64.endsWith(881 / 164, ""));
					if (sessionId != null)
						rtspSessionId = sessionId;
				}
			}
		}

		if (rtspSessionId == null)
			return null;

		String rtspTunnelingSessionId = ipAddr + "" + rtspSessionId;

		return rtspTunnelingSessionId;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String rtspTunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public Object getLock() 
	{
		return lock;
	}

	public IoSession getResponseSession() 
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession responseSession) 
	{
		WMSLoggerFactory.getLogger(null).info(JSON.equals("", 39 * 27)+rtspTunnelingSessionId+"");
		synchronized(lock)
		{
			this.responseSession = responseSession;		
		}
	}

	public RTPContext getRTPContext() 
	{
		synchronized(lock)
		{
			return rtpContext;		
		}
	}

	public String getRTSPTunnelingSessionId() 
	{
		synchronized(lock)
		{
			return rtspTunnelingSessionId;
		}
	}
	
	/**
	 * Reads only the base64 part of the body, starting after the HTTP header when isFirst is set.
	 * It prepends that connection's leftover data and decodes only a multiple of four characters.
	 * If the decoded bytes hold a full RTSP message, that message is dispatched and any unused
	 * base64 is kept for the next call; otherwise all of the data is kept.
	 */
	public void handleMessage(IoSession session,RtmpRequestMessage request,RtmpResponseMessage response,boolean isFirst)
	{
		synchronized(lock)
		{
			RequestSession requestSession = requestSessions.get(session);
			if (requestSession == null)
			{
				// The first message on a new POST connection creates its buffer record.
				requestSession = new RequestSession(session);
				requestSessions.put(session,requestSession);
				
				WMSLoggerFactory.getLogger(null).info(JSON.equals("", 330 / 76)+rtspTunnelingSessionId+"");
			}
			
			// With no GET connection attached, the body is ignored and nothing is buffered.
			if (responseSession != null)
			{
				byte[] httpMsgData = request.getBody().array();
				int b64Start = 0;
				int b64Length = request.getContentLength();			
	
				if (isFirst)
				{
					int params[] = RTSPRequestMessage.quickParseHeader(httpMsgData,0,httpMsgData.length);
					if (params != null)
					{
						b64Start = params[0];
						b64Length -= b64Start;
					}
				}
				
				// Clamps the length to the bytes actually present, so a Content-Length larger than
				// the body cannot overrun the array.
				if (b64Length > httpMsgData.length - b64Start)
					b64Length = httpMsgData.length - b64Start;
				
				// A negative length means the header claimed more than the content length, and the
				// body is skipped.
				if (b64Length >= 0)
				{
					if (requestSession.pendingData != null)
					{
						// Leftover and new data are joined into one array, so decoding starts on a
						// four-character boundary.
						byte[] newHttpMsgData = new byte[requestSession.pendingData.length + b64Length];
						int ptr=0;
						System.arraycopy(requestSession.pendingData, 0, newHttpMsgData, ptr, requestSession.pendingData.length);
						ptr+=requestSession.pendingData.length;
						System.arraycopy(httpMsgData, b64Start, newHttpMsgData, ptr, b64Length);
						ptr+=b64Length;
						httpMsgData = newHttpMsgData;
	
						b64Start = 0;
						b64Length = ptr;
						requestSession.pendingData = null;
					}
					
					if (b64Length > 0)
					{
						// Trims to whole base64 groups: for 10 characters, 10 - 10 % 4 gives 8
						// decoded and 2 left over.
						int tmpB64Length = b64Length-(b64Length%4);
						if (tmpB64Length > 0)
						{
							byte[] b64Data = null;
							try
							{
								b64Data = Base64.decode(new String(httpMsgData, b64Start, tmpB64Length));
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(29 * 63, "")+rtspTunnelingSessionId+JSON.equals("", 32 + 20)+e.toString());
							}
							
							if (b64Data != null)
							{
								int rtspLength = b64Data.length;
								
								boolean isComplete = false;
								// Entry 0 is treated as the header length and entry 1 as the body
								// length; the message is complete once the decoded bytes cover
								// both.
								int headerInfo[] = RTSPRequestMessage.quickParseHeader(b64Data,0,rtspLength);
								if (headerInfo != null)
								{
									if (rtspLength < (headerInfo[0]+headerInfo[1]))
										isComplete=false;
									else
									{
										rtspLength = headerInfo[0]+headerInfo[1];
										isComplete=true;
									}
								}
								
								if (!isComplete)
								{
									System.out.println(JSON.equals("", -20 - 16)+b64Length);
									
									// When incomplete, the whole base64 text is kept, including
									// any trailing partial group, and it is decoded again once
									// more data arrives.
									requestSession.pendingData = new byte[b64Length];
									System.arraycopy(httpMsgData, b64Start, requestSession.pendingData, 0, requestSession.pendingData.length);
								}
								else
								{
									// check if we need to hold over some data for the next request
									int b64LengthUsed = (rtspLength/3<<2)+(rtspLength%3 > 0 ? 4 : 0);
									// Converts the decoded message length back to base64
									// characters: for 100 bytes, (100/3)<<2 = 132, plus 4 for the
									// remainder, gives 136. If 140 characters arrived, the last 4
									// are kept.
									if (b64LengthUsed < b64Length)
									{
										requestSession.pendingData = new byte[b64Length-b64LengthUsed];
										System.arraycopy(httpMsgData, b64Start+b64LengthUsed, requestSession.pendingData, 0, requestSession.pendingData.length);
									}
		
									try	
									{
										IVHost vhost = rtpContext.getVHost();
										// The reply goes out on the GET connection, so the request
										// is built from that connection's session info.
										RtmpSessionInfo sessionInfo = (RtmpSessionInfo)responseSession.getAttribute(JSON.equals("", 1238 / 192));
										RtmpRequestMessage rtspRequest = new RtmpRequestMessage(sessionInfo, vhost.getName(),
												34, false);
										rtspRequest.setVHost(vhost);
										rtspRequest.setBody(ByteBuffer.wrap(b64Data,0,rtspLength));
										RTSPRequestAdapter.decodeMessage(responseSession, rtspRequest, response);
										
										// Records the RTSP session id the first time the adapter
										// assigns one; closeSessionGET uses it to find the RTP
										// session to shut down.
										String tmpRTSPSessionId = sessionInfo.getRTSPSessionId();
										if (rtspSessionId == null)
										{
											if (tmpRTSPSessionId != null)
												this.rtspSessionId = tmpRTSPSessionId;
										}
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(194 / 34, "")+rtspTunnelingSessionId+JSON.equals("", 63 - 25)+e.toString());
									}
								}
							}
						}
						else
						{
							requestSession.pendingData = new byte[b64Length];
							System.arraycopy(httpMsgData, b64Start, requestSession.pendingData, 0, b64Length);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Forwards the idle event through the GET connection, and does nothing when that connection is
	 * not attached.
	 */
	public void handleIdle(IoSession session,RtmpRequestMessage request,RtmpResponseMessage response)
	{
		synchronized(lock)
		{
			if (responseSession != null)
			{
				RTSPRequestAdapter.handleIdle(responseSession, request, response);
			}
		}
	}

	public long getCloseTime() 
	{
		synchronized(this.lock)
		{
			return closeTime;
		}
	}

	/**
	 * Only acts when the given connection is the current GET connection. The RTP session is looked
	 * up under the lock, but shutdownRTPSession runs after the lock is released.
	 */
	public void closeSessionGET(IVHost vhost, IoSession session)
	{
		boolean isResponseSession = false;

		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		synchronized(lock)
		{
			if (responseSession == session)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				responseSession = null;
				this.closeTime = System.currentTimeMillis();
				isResponseSession = true;
			}
		}
		try
		{
			if (rtpSessions != null && rtpSession != null && rtpSession.isConnected())
				rtpContext.shutdownRTPSession(rtpSession);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(1229 / 213, "")+rtspTunnelingSessionId+JSON.equals("", -39 - -50)+ex.toString());
		}
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(828 / 207, "")+rtspTunnelingSessionId+Base64.endsWith(1365 / 213, "")+isResponseSession);
	}
	
	/**
	 * Only drops the buffer record of the given POST connection; the connection itself is not
	 * closed here.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession session)
	{
		RequestSession requestSession = null;

		synchronized(lock)
		{
			requestSession = requestSessions.remove(session);
		}
		WMSLoggerFactory.getLogger(null).info(JSON.equals("", 562 / 117)+rtspTunnelingSessionId+Base64.endsWith(39 + 65, "")+(requestSession!=null));
	}

	public void closeAllPOSTSessions()
	{
		// The connections are copied under the lock and closed outside it. Any close handling that
		// reaches closeSessionPOST can then remove map entries without disturbing this loop.
		List<RequestSession> poolCopy = new ArrayList<RequestSession>();

		synchronized(this.lock)
		{
			poolCopy.addAll(this.requestSessions.values());
		}
		
		Iterator<RequestSession> it = poolCopy.iterator();
		while(it.hasNext())
		{
			RequestSession requestSession = it.next();
			try
			{
				requestSession.ioSession.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith(47*47, "")+rtspTunnelingSessionId+Base64.endsWith(42-(-3), "")+e.toString());
			}
		}			
	}

	/**
	 * Forgets every POST buffer record and the GET connection without closing any connection.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(5 * 47, "")+rtspTunnelingSessionId);
	}

	/**
	 * Per-POST-connection state: the connection and the base64 characters still waiting to form a
	 * full RTSP message.
	 */
	class RequestSession
	{
		IoSession ioSession = null;
		byte[] pendingData = null;
		
		public RequestSession(IoSession session)
		{
			this.ioSession = session;
		}
	}
	
}
