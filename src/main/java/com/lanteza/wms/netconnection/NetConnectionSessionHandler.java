/*
 * Handles MINA I/O events for the sessions of one INetConnection, connecting them to
 * NetConnectionAdapter.service and to the vhost's session registry. When a session is created it
 * gets an RtmpSessionInfo and the connection as attributes and is registered with the vhost. When
 * it opens, its protocol and remote address are recorded and one service pass runs with no
 * request. Each received message or idle event is serviced the same way, and any response body is
 * written back. messageReceived and sessionIdle share a per-session in-handler count and message
 * queue, guarded by this handler's monitor, so one thread services a session at a time while other
 * threads enqueue their work.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	/**
	 * Connection whose app instance supplies the vhost and the optional idle handler for every
	 * session event.
	 */
	private INetConnection netConnection = null;
	
	/**
	 * Vhost name read once in the constructor and passed to every RtmpResponseMessage built here.
	 */
	private String vhostName = "";	
	
	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		this.netConnection = netConnection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.equals("", -2 - -54));
		
		// Reads the chain eagerly, so the connection must already have an app instance and a vhost
		// when the handler is built.
		vhostName = netConnection.getAppInstance().getVHost().getName();		
	}


	/**
	 * Callers cast and use the result without a null check, so the attribute is assumed to be
	 * present.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(JSON.equals("", 322 / 82));
	}

	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.endsWith(410/79, ""));

		// Each session gets its own RtmpSessionInfo, created with false as its first argument,
		// alongside the owning connection.
		session.setAttribute(Base64.endsWith(-11 - -50, ""), new RtmpSessionInfo(false,JSON.equals("", 63 * 15)));
		session.setAttribute(JSON.equals("", 62 + 65), netConnection);
		
		((VHost)netConnection.getAppInstance().getVHost()).addSession(session);
	}

	public void sessionClosed(IoSession session)
	{
		((VHost)netConnection.getAppInstance().getVHost()).removeSession(session);
		
		// The idle handler is optional; when it is null the callback is skipped.
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionClosed(netConnection, session);

	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.equals("", 447/91));
		
		// Fallback address, used when the remote address is not an InetSocketAddress.
		String ipAddress = JSON.equals("", -26 - 37);
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
			ipAddress = ((InetSocketAddress) remoteAddress).getAddress().toString().replace("", "");

		RtmpSessionInfo rtpSession = (RtmpSessionInfo)session.getAttribute(Base64.endsWith(11 * 51, ""));
		// Protocol is set to RTMP before servicing, so serviceAndRespond writes only the response
		// body rather than the whole message object.
		rtpSession.setProtocol(RtmpSessionInfo.PROTOCOL_RTMP);
		rtpSession.setIpAddress(ipAddress);
		
		// A null request lets the adapter build any initial response; this first pass also fires
		// the one-time vhost open notification inside serviceAndRespond.
		serviceAndRespond(session, rtpSession, null, new RtmpResponseMessage(vhostName));
			
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionOpened(netConnection, session);
	}

	private final void processMessage(IoSession session, Object message)
	{
		RtmpSessionInfo rtpSession = (RtmpSessionInfo) session.getAttribute(Base64.endsWith(27 * 61, ""));
		serviceAndRespond(session, rtpSession, (RtmpRequestMessage) message, new RtmpResponseMessage(vhostName));
	}

	private final void processIdle(IoSession session)
	{
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onIdle(netConnection, session);

		RtmpSessionInfo rtpSession = (RtmpSessionInfo) session.getAttribute(JSON.equals("", 31*31));
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		// Builds an idle request carrying the milliseconds since the last read, e.g. a last read
		// at 10000 with the clock at 12500 gives 2500.
		RtmpRequestMessage requestMessage = new RtmpRequestMessage(rtpSession, netConnection.getAppInstance().getVHost().getName(), netConnection.getProtocol(), false);
		long lastRead = System.currentTimeMillis() - session.getLastReadTime();
		requestMessage.setType(RtmpRequestMessage.REQTYPE_IDLE);
		requestMessage.setLastReadTime(lastRead);

		serviceAndRespond(session, rtpSession, requestMessage, response);
	}
	
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo rtpSession = getSessionInfo(session);
		// If another thread already holds this session, a null entry is queued to stand for the
		// idle event and the call returns; otherwise this thread claims the session by raising the
		// count.
		synchronized (this)
		{
			if (rtpSession.getInHandler() > 0)
			{
				rtpSession.addMessageQueue(null);
				return;
			}
			else
				rtpSession.incInHandler();
		}

		Object message = null;
		// Drain loop: service the current item, then under the lock take the next queued item, or
		// release the claim once the queue is empty.
		while (true)
		{
			if (message == null)
				processIdle(session);
			else
				processMessage(session, message);

			synchronized (this)
			{
				boolean firstMessageNull = message == null;

				if (!rtpSession.isMessageQueueEmpty())
				{
					message = rtpSession.getFirstMessageQueue();
					// When an idle pass is followed by another queued idle, the loop releases the
					// claim instead of running a second idle pass.
					if (message == null && firstMessageNull)
					{
						rtpSession.decInHandler();
						return;
					}
				}
				else
				{
					rtpSession.decInHandler();
					return;
				}
			}
		}
	}

	public void messageReceived(IoSession session, Object message)
	{		
		RtmpSessionInfo rtpSession = getSessionInfo(session);
		synchronized (this)
		{
			// Same claim-or-queue steps as sessionIdle, sharing the in-handler count, so messages
			// and idles for a session run on one thread in queue order.
			if (rtpSession.getInHandler() > 0)
			{
				rtpSession.addMessageQueue(message);
				return;
			}
			else
				rtpSession.incInHandler();
		}

		while (true)
		{
			if (message == null)
				processIdle(session);
			else
				processMessage(session, message);

			synchronized (this)
			{
				boolean firstMessageNull = message == null;

				if (!rtpSession.isMessageQueueEmpty())
				{
					message = rtpSession.getFirstMessageQueue();
					if (message == null && firstMessageNull)
					{
						rtpSession.decInHandler();
						break;
					}
				}
				else
				{
					rtpSession.decInHandler();
					break;
				}
			}
		}
	}

	/**
	 * Any exception marks the session info closed and not open, sets client id -1 and closes the
	 * session.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.equals("", 267/43) + cause.toString());		
		RtmpSessionInfo rtpSession = (RtmpSessionInfo)session.getAttribute(JSON.equals("", 6 - -52));
		rtpSession.setOpen(false);
		rtpSession.setClosed(true);
		rtpSession.setClientId(-1);
		session.close();
	}

	/**
	 * Runs the adapter on the request, writes the response if it has content, sends the vhost open
	 * notification once, and closes the session when the response is marked as closing.
	 */
	private final void serviceAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo rtpSession = getSessionInfo(session);
		NetConnectionAdapter.service(netConnection, requestMessage, responseMessage);

		int protocol = sessionInfo.getProtocol();
		if (responseMessage.getContentLength() > 0)
		{
			// RTMP and WOWZ sessions get only the raw body; other protocols get the whole response
			// object, and the call blocks until that write finishes.
			if (protocol == RtmpSessionInfo.PROTOCOL_RTMP || protocol == RtmpSessionInfo.PROTOCOL_WOWZ)
				session.write(responseMessage.getBody());
			else
				session.write(responseMessage).join();
		}

		// The flag limits the vhost open notification to the first serviced pass of each session.
		if (rtpSession.isDidNotifySessionOpen() == false)
		{
			((VHost)netConnection.getAppInstance().getVHost()).notifySessionOpen(session,17,null);	
			rtpSession.setDidNotifySessionOpen(true);
		}
		
		// A closing response gets the same teardown as exceptionCaught: not open, closed, client
		// id -1, session closed.
		if (responseMessage.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}
	}
}
