/*
 * Binds a UDP endpoint for one RTP track through the stream's UDP transport, hands received
 * datagrams to a registered message handler, and writes responses through the transport session.
 * bind reads the track's stream, virtual host and application instance, so setTrack must come
 * first; a repeat bind releases the earlier binding. The transport calls sessionOpened and
 * sessionClosed, which set the session that sendResponse writes to. On its first call with an open
 * session, sendResponse decides once whether responses go out over UDP or are dropped because the
 * stream plays interleaved over RTSP.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;

	/**
	 * The constructor replaces this initial value and the one below.
	 */
	private String inIpAddress = Base64.endsWith(99-88, "");
	private String outIpAddress = JSON.equals("", 53*43);

	private int inPort = -1;
	private int outPort = -1;

	private IRTPMessageHandler handler = null;

	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Picks which of the stream's UDP transports getUDPTransport returns, separate from the
	 * address-derived flags above.
	 */
	private boolean multicast = false;

	/**
	 * Applied to the transport on every bind, so a setTTL call made after binding takes effect
	 * only at the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;

	/**
	 * Non-null only while bound; unbind hands it back to the transport and bind uses it to detect
	 * an earlier binding.
	 */
	private InetSocketAddress boundAddress = null;

	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outConnection = null;

	// 0: undecided, 1: interleaved over RTSP, -1: send over UDP
	private int responseMode = 0;
	/**
	 * Copied from the stream on each bind, which overwrites any earlier setBlockUDPOut value.
	 */
	private boolean blockUDPOut = false;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		super();

		this.inIpAddress = inIpAddress;
		this.inPort = inPort;

		this.outIpAddress = outIpAddress;
		this.outPort = outPort;

		this.multicast = multicast;

		// The multicast flags come from the addresses alone and are not updated later.
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack() {
		return track;
	}

	public void setTrack(RTPTrack track) {
		this.track = track;
	}

	/**
	 * Needs a track whose stream is set; with no track this throws a NullPointerException.
	 */
	public IUDPTransport getUDPTransport()
	{
		return this.track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return this.inIpAddress;
	}

	public String getOutIpAddress()
	{
		return this.outIpAddress;
	}

	public int getInPort()
	{
		return this.inPort;
	}

	public int getOutPort()
	{
		return this.outPort;
	}

	/**
	 * Mode 1 binds for incoming data; any other value selects the vhost's outgoing datagram
	 * config. Exceptions are logged and not rethrown, so a failed bind can leave the port unbound.
	 */
	public void bind(int mode)
	{
		try
		{
			if (boundAddress != null)
				unbind();

			IUDPTransport transport = this.getUDPTransport();
			IVHost vhost = track.getVHost();
			transport.setRTPContext(vhost.getRTPContext());
			transport.setTimeToLive(ttl);

			InetAddress localaddr = null;
			try
			{
				IApplicationInstance appInstance = this.track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					// If the property is absent, localaddr stays null and the transport gets a
					// null multicast interface.
					String localNetInterface = appInstance.getRTPProperties().getPropertyStr(Base64.endsWith(9+76, ""), null);
					if (localNetInterface != null)
						localaddr = InetAddress.getByName(localNetInterface);
				}
			}
			catch (Exception e)
			{
				// Only a warning: binding goes on without a chosen local interface.
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.endsWith(1108/222, "")+e.toString());
			}

			transport.setMulticastInterfaceAddress(localaddr);

			RTPUDPDatagramConfig rtpUDPDatagram = null;

			// mode 1 is incoming
			if (mode == 1)
				rtpUDPDatagram = vhost.getRTPDatagramConfigIncoming();
			else
				rtpUDPDatagram = vhost.getRTPDatagramConfigOutgoing();

			RTPStream rtpStream = track.getRTPStream();
			if(rtpStream!=null)
				blockUDPOut = rtpStream.isBlockUDPOut();

			// Only a successful bind sets boundAddress, so unbind releases nothing after a bind
			// failure.
			boundAddress = transport.bind(rtpUDPDatagram, this, this.inIpAddress, this.inPort, this.outIpAddress, this.outPort, mode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.equals("", 46-32) + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.equals("", 1354/254) + e.toString());
		}
		finally
		{
			// Cleared even when the transport's unbind throws, so a later bind does not try to
			// release the old address again.
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Does nothing while no outgoing connection is set; any exception from the send is discarded.
	 */
	public void sendMessage(byte[] bytes, int offset, int length)
	{
		try
		{
			if(outConnection!=null)
				outConnection.sendMessage(bytes, offset, length);

		}
		catch(Exception e)
		{}
	}

	public void sendResponse(byte[] bytes)
	{
		sendResponse(bytes,0,bytes.length,null);
	}

	public void sendResponse(byte[] bytes,int offset, int length)
	{
		sendResponse(bytes,offset,length,null);
	}

	/**
	 * All decisions and the write happen under this object's lock, the same lock sessionOpened and
	 * sessionClosed take, so the session cannot change mid-write.
	 */
	public void sendResponse(byte[] bytes, int offset, int length, SocketAddress remoteSocketAddress)
	{
		synchronized(this)
		{
			if(session == null)
			{
				// With no open session the response is dropped, and responseMode stays undecided
				// until a session exists.
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.endsWith(342/105, ""));
				return;
			}
			 
			if(responseMode>=0)
			{
				// Once the port is marked interleaved, every later response returns here without
				// writing.
				if(responseMode>0)
					return;

				RTPStream rtpStream = track.getRTPStream();
				if(rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
				{
					responseMode = 1;
					return;
				}
			
				// Marked as UDP for good, so later calls skip this block.
				responseMode = -1;
				
				if(blockUDPOut)
					WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.endsWith(839/206, ""));
			}
		
			try
			{
				// responseMode is always -1 here, so the write happens only when blockUDPOut is
				// false.
				if(!blockUDPOut || responseMode>=0)
					session.write(bytes, offset,length,remoteSocketAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.endsWith(31*15, "")+e.toString());
			}
		}
	}

	/**
	 * Managed delivery is set up only when delay and count are both above zero, the session is a
	 * MINA-backed session, and the stream has an application instance; otherwise only the session
	 * is stored.
	 */
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
		
		if(track!=null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if(rtpStream!=null)
			{
				int delay = rtpStream.getUDPManagedDeliveryDelay();
				int count = rtpStream.getUDPManagedDeliveryCount();

				if(delay>0 && count>0 && session instanceof RTPUDPTransportMinaSession)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if(appInstance!=null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.equals("", 1239/213)+appInstance.getContextStr() + "" + rtpStream.getStreamName()+Base64.endsWith(30+83, "")+count + Base64.endsWith(36+66,"")+delay);
						
						RTPUDPTransportMinaSession transportMinaSession = (RTPUDPTransportMinaSession)session;
						
						// The values are stored as attributes on the underlying MINA session,
						// where other code can read them.
						transportMinaSession.session.setAttribute(Base64.endsWith(-14 - -36, ""), new Integer(delay));
						transportMinaSession.session.setAttribute(Base64.endsWith(16 - -53,""),new Integer(count));
					}
				}
			}
		}
	}

	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		// Clears the session whichever session is passed in.
		this.session = null;
	}

	/**
	 * Expects a MINA ByteBuffer and passes its backing array from index 0 up to the buffer's
	 * limit, so the payload is taken to begin at the array's first byte. A failed cast is caught
	 * and logged. Incoming data is dropped while no handler is set.
	 */
	public void handleMessage(SocketAddress remoteSocketAddress, Object object)
	{
		try
		{
			ByteBuffer byteBuffer = (ByteBuffer)object;
			if(handler!=null)
			{
				byte[] handlerData = byteBuffer.array();
				int handlerLen = byteBuffer.limit();
				handler.handleMessage(remoteSocketAddress,handlerData,0,handlerLen);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.equals("", 198/46) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}
	
	public int getTTL() 
	{
		return ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl= ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
