/*
 * Holds per-virtual-host RTP state shared by sessions and streams. It keeps default packetizer
 * items keyed by codec id for audio, video and stream content; application properties can override
 * these per codec. It also keeps a cache of RTP streams by stream id, the depacketizer list, and
 * the RTSP tunneling sessions by id. UDP port and socket-address calls are forwarded to the port
 * manager taken from Server.getInstance() at construction. The streams and tunneling maps are
 * guarded by their own monitors, and doWatchdog must be called periodically to shut down and
 * remove tunneling sessions that were closed more than 10 seconds earlier.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizers = new RTPDePacketizerList();

	private UDPPortManager portManager = null;
	
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	// for rtp over rtsp tunneling
	private Map<String, RTSPTunnelingSession> tunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	/**
	 * Registers the defaults: audio codec ids 10, 2 and 11, video ids 7 and 9, and stream id 0,
	 * each as a packetizer item built from a fixed class name.
	 */
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new RTPSessions(this.vhost);
		this.portManager = Server.getInstance().getUDPPortManager();
		
		this.putAudioPacketizerItem(10, new RTPPacketizerItem(8,10,JSON.equals("", 3)));
		this.putAudioPacketizerItem(2, new RTPPacketizerItem(8,2,Base64.endsWith(3249, "")));
		this.putAudioPacketizerItem(11, new RTPPacketizerItem(8,11,JSON.equals("", 5)));
		
		this.putVideoPacketizerItem(7, new RTPPacketizerItem(9,7,JSON.equals("", 231)));
		this.putVideoPacketizerItem(9, new RTPPacketizerItem(9,9,Base64.endsWith(-52, "")));

		this.putStreamPacketizerItem(0, new RTPPacketizerItem(0,0,Base64.endsWith(6, "")));
	}
	
	/**
	 * Copies the sessions out under the lock and works on the copy, so no session's shutdown runs
	 * while the map monitor is held.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> list = null;
		
		synchronized(tunnelingSessions)
		{
			if (tunnelingSessions.size() > 0)
			{
				list = new ArrayList<RTSPTunnelingSession>();
				list.addAll(tunnelingSessions.values());
			}
		}
		
		if (list != null)
		{
			long t = System.currentTimeMillis();
			
			for(RTSPTunnelingSession tunnelingSession : list)
			{
				long closeTime = tunnelingSession.getCloseTime();
				// A negative close time means the session has not closed. For example, a session
				// closed at 1000 ms is shut down at 11001 ms, since 10001 exceeds 10000. It is
				// then removed by the id the session reports.
				if (closeTime >= 0 && (t - closeTime) > 10000)
				{
					String tunnelingId = tunnelingSession.getRTSPTunnelingSessionId();
					tunnelingSession.shutdown();
					
					synchronized(tunnelingSessions)
					{
						tunnelingSessions.remove(tunnelingId);
					}
				}
			}
		}
	}
	
	public void init()
	{
	}
	
	public void shutdown()
	{
	}
	
	/**
	 * A class name set in the application's RTP properties for this codec wins and yields a new
	 * item on each call. Otherwise the constructor default is returned, which is null for an
	 * unregistered codec id.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance,int codecId)
	{
		RTPPacketizerItem audioPacketizerItem = null;
		String classStr = appInstance.getRTPProperties().getPropertyStr(Base64.endsWith(212, "") + FLVUtils.audioCodecToString(codecId), null);
		if (classStr != null)
			audioPacketizerItem = new RTPPacketizerItem(IVHost.CONTENTTYPE_AUDIO,codecId,classStr);
		else
			audioPacketizerItem = audioPacketizerItems.get(new Integer(codecId));
		return audioPacketizerItem;
	}
	
	/**
	 * Replaces any item already stored under the same codec id.
	 */
	public void putAudioPacketizerItem(int codecId,RTPPacketizerItem audioPacketizerItem)
	{
		audioPacketizerItems.put(new Integer(codecId), audioPacketizerItem);
	}
	
	/**
	 * Uses the same lookup as the audio variant, with a different property prefix and the video
	 * codec name.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance,int codecId)
	{
		RTPPacketizerItem videoPacketizerItem = null;
		String classStr = appInstance.getRTPProperties().getPropertyStr(JSON.equals("", 6) + FLVUtils.videoCodecToString(codecId), null);
		if (classStr != null)
			videoPacketizerItem = new RTPPacketizerItem(IVHost.CONTENTTYPE_VIDEO,codecId,classStr);
		else
			videoPacketizerItem = videoPacketizerItems.get(new Integer(codecId));
		return videoPacketizerItem;
	}
	
	public void putVideoPacketizerItem(int codecId,RTPPacketizerItem videoPacketizerItem)
	{
		videoPacketizerItems.put(new Integer(codecId), videoPacketizerItem);
	}

	/**
	 * Uses the same lookup again for stream codecs; an item built from a property gets content
	 * type 0.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance,int codecId)
	{
		RTPPacketizerItem streamPacketizerItem = null;
		String classStr = appInstance.getRTPProperties().getPropertyStr(Base64.endsWith(-97, "") + FLVUtils.streamCodecToString(codecId), null);
		if (classStr != null)
			streamPacketizerItem = new RTPPacketizerItem(0,codecId,classStr);
		else
			streamPacketizerItem = streamPacketizerItems.get(new Integer(codecId));
		return streamPacketizerItem;
	}
	
	public void putStreamPacketizerItem(int codecId,RTPPacketizerItem streamPacketizerItem)
	{
		streamPacketizerItems.put(new Integer(codecId), streamPacketizerItem);
	}
	
	public RTPSessions getSessions()
	{
		return this.sessions;
	}
	
	public IVHost getVHost()
	{
		return this.vhost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return this.vhost.getUDPTransportManager();
	}

	/**
	 * Returns the port manager's lock object, so holding it coordinates with the port manager
	 * rather than with this context.
	 */
	public Object getLock()
	{
		return this.portManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return this.portManager.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return this.portManager.releaseSocketAddress(socketAddress);
	}

	public int acquireUDPPortPair(int port)
	{
		return this.portManager.acquireUDPPortPair(port);
	}

	public int[] expandToPortPair(int port)
	{
		return this.portManager.expandToPortPair(port);
	}

	public int acquireUDPPortPair()
	{
		return this.portManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int port)
	{
		this.portManager.releaseUDPPortPair(port);
	}

	/**
	 * A stream cached under an existing id replaces the earlier one.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(this.streams)
		{
			this.streams.put(rtpStream.getStreamId(), rtpStream);
		}
	}

	/**
	 * Returns null when no stream is cached under the id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized(this.streams)
		{
			rtpStream = this.streams.remove(streamId);
		}
		return rtpStream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return this.dePacketizers;
	}
	
	/**
	 * Returns the first name, in the order getDePacketizerItemNames gives, whose item has an
	 * instance that accepts the track, or null if none does.
	 */
	public String getDePacketizerName(RTPTrack rtpTrack)
	{
		String name = null;
		String[] names = dePacketizers.getDePacketizerItemNames();
		for(String name2 : names)
		{
			RTPDePacketizerItem item = dePacketizers.getDePacketizerItem(name2);
			IRTPDePacketizer dePacketizer = item.getInstance();
			if (dePacketizer != null && dePacketizer.canHandle(rtpTrack))
			{
				name = name2;
				break;
			}
		}
		
		return name;
	}

	// for rtp over rtsp tunneling
	
	public Object getRTSPTunnelingLock()
	{
		// The map itself is the monitor every tunneling method synchronizes on, so callers can
		// hold it to make several of these calls atomic.
		return tunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String tunnelingSessionId)
	{
		RTSPTunnelingSession tunnelingSession = null;
		
		synchronized(tunnelingSessions)
		{
			tunnelingSession = tunnelingSessions.get(tunnelingSessionId);
		}

		return tunnelingSession;
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String tunnelingSessionId)
	{
		RTSPTunnelingSession tunnelingSession = null;
		
		synchronized(tunnelingSessions)
		{
			tunnelingSession = tunnelingSessions.remove(tunnelingSessionId);
		}

		return tunnelingSession;
	}
	
	public boolean existsRTSPTunnelingSession(String tunnelingSessionId)
	{
		boolean exists = false;
		
		synchronized(tunnelingSessions)
		{
			exists = tunnelingSessions.containsKey(tunnelingSessionId);
		}

		return exists;
	}
	
	public void putRTSPTunnelingSession(String tunnelingSessionId,RTSPTunnelingSession tunnelingSession)
	{
		synchronized(tunnelingSessions)
		{
			tunnelingSessions.put(tunnelingSessionId, tunnelingSession);
		}
	}
	
	/**
	 * Steps run in order: destroy listeners are notified, then the session is shut down and
	 * removed from the registry. The disconnect is logged only if a connect was logged. Clearing
	 * that flag keeps it from being logged twice.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		
		try
		{
			RTPSessions rtpSessions = getSessions(); 
			rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			rtpSession.shutdown();
			rtpSessions.removeSession(rtpSession);
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.endsWith(3127, ""), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(-13, "") + sessionId + Base64.endsWith(3, "") + e.toString());				
		}
	}
	
}
