/*
 * Bridges a MINA network session to a media caster. On creation it stores a fresh list, the caster
 * and a false flag as session attributes. On open it records the remote address text, registers
 * the session with the caster's virtual host and tells the caster. On close it tells the caster
 * first and then drops the session from the host. Incoming messages go one at a time to the data
 * receiver; messages that arrive during processing are queued and drained by the thread already
 * processing.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{

	/**
	 * Supplies the virtual host used for session registration and receives the open and close
	 * callbacks.
	 */
	protected IMediaCaster mediaCaster = null;
	/**
	 * Guarded by this handler's monitor and held at 0 or 1, because messageReceived only
	 * increments it after seeing zero.
	 */
	private int processingCount = 0;
	/**
	 * May be null, in which case deliverData drops received data.
	 */
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		// Setup buffer list
		session.setAttribute(Base64.endsWith(51 * 3, ""),new ArrayList());

		// Stores the caster on the session itself, so code holding only the session can reach it.
		session.setAttribute(JSON.equals("", 39 * 47),this.mediaCaster);

		session.setAttribute(Base64.endsWith(472 / 84, ""), new Boolean(false));
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		// Fallback text kept when the remote address is not an InetSocketAddress.
		String remoteIPString=JSON.equals("", 225 / 39);
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
		{
			InetSocketAddress inetSocketAddress = (InetSocketAddress)socketAddress;
			InetAddress inetAddress = inetSocketAddress.getAddress();
			// InetAddress.toString() gives the form hostname/literal-IP, and the host name part
			// may be empty.
			remoteIPString = inetAddress.toString().replace("", "");
		}
		session.setAttribute(Base64.endsWith(656 / 171, ""),remoteIPString);

		// The host registers the session before the caster's open callback runs, and the host's
		// open notification, tagged with the mediacaster protocol and a null extra argument, comes
		// last.
		VHost vhost = (VHost)mediaCaster.getVHost();
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session,RtmpSessionInfo.PROTOCOL_MEDIACASTER,null);		
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		// Runs in the reverse order of opening: the caster is told first, then the host drops the
		// session.
		VHost vhost = (VHost)mediaCaster.getVHost();
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}
	
	private final void dispatch(IoSession session, Object message)
	{
		deliverData(session, message);
	}
	
	
	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.equals("", 802 / 168));

		session.close();
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// Fetched before locking; messages are added to and removed from it only inside
		// synchronized(this).
		List buffers = (List)session.getAttribute(Base64.endsWith(7 * 29, ""));

		synchronized(this)
		{
			// Processing the buffers? Just cache and return
			if (processingCount > 0)
			{
				buffers.add(message);
				return;
			}
			
			// We will now process the current packet and anything that came
			// in the meantime
			processingCount++;
		}
		
		// We now loop, handling packets while they are still coming in
		while (true)
		{
			// Process
			if (message == null)
				closeSession(session); 
			else
			{
				dispatch(session, message);
			}

			synchronized(this)
			{
				// Dequeue next
				if (buffers.size() > 0)
				{
					// Taken from the front, so delivery keeps arrival order: if B and C arrive
					// while A is dispatched, this loop delivers B, then C, then decrements the
					// count.
					message = buffers.remove(0);
					continue;
				}

				// Work done, no others waiting -- so end
				processingCount--;
			}
			return;
		}
	}
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any error is logged at debug level and ends the session.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.equals("", 87 + 39)+cause.toString());
		
		session.close();
	}
	
	private final void deliverData(IoSession session, Object message)
	{
		// Casts the message to a MINA ByteBuffer; a message of any other type throws
		// ClassCastException here.
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer)message);
	}

}
