/*
 * Delays incoming RTP packets and replays them to a wrapped depacketizer in sequence order, paced
 * against the wall clock. handleRTPPacket turns each packet's RTP timestamp into milliseconds,
 * stores it in packetMap keyed by its extended sequence number, and starts a PacketSender thread
 * on the first packet. That thread repeatedly hands over every head packet whose timecode plus
 * bufferDelay has fallen behind the expected timecode, re-bases the clock when the head drifts too
 * far, then sleeps. setDePacketizer must come first, since every other method delegates to the
 * wrapped instance, and init reads the tuning values gathered through setProperties.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Holds one buffered packet; bytes is kept as passed, not copied, so the caller's array must
	 * stay unchanged until the sender thread delivers it.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;

		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;

		public long adjTimecode = 0;
		public long seq = 0;
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Last delivered sequence number, shared across all tracks of this wrapper; -1 means
		 * nothing has been delivered yet.
		 */
		private long lastSeq = -1;

		public synchronized void quit()
		{
			quitRequested = true;
		}

		public void run()
		{
			while (true)
			{
				try
				{
					long ts = System.currentTimeMillis();
					// Expected timecode is the base timecode plus the wall-clock time elapsed
					// since the base was set: with startTimecode 1000 and 600 ms elapsed, ets is
					// 1600.
					long ets = startTimecode + (ts - startTimeMillis);

					//Validate the packet timecode to make sure it is within acceptable buffer
					boolean resync = false;

					String logTrackId = null;

					while (true)
					{
						PacketItem pi = null;
						synchronized (packetMap)
						{
							if (packetMap.size() != 0)
							{
								Long firstItemKey = packetMap.firstKey();
								PacketItem firstItemPi = packetMap.get(firstItemKey);
								// With the default bufferDelay of 500 and maxDrift of 2000, a head
								// packet at 5000 gives |5500-1600| = 3900 > 2500, which forces a
								// resync. A head packet at 1000 gives 1500 < 1600, so it is
								// released.
								long drift = Math.abs(firstItemPi.adjTimecode + bufferDelay - ets);
								if (drift > maxDrift + bufferDelay)
								{
									WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 1065 / 234) + contextStreamName+""+firstItemPi.rtpTrack.getTrackId()+JSON.equals("", 23 - -42)+drift);
									startTimeMillis = System.currentTimeMillis();
									// Re-bases the clock so the current head packet becomes due
									// after one more bufferDelay.
									startTimecode = firstItemPi.adjTimecode + bufferDelay;
									resync = true;
									logTrackId = firstItemPi.rtpTrack.getTrackId();
								}
								else if (firstItemPi.adjTimecode + bufferDelay < ets)
								{
									pi = firstItemPi;
									packetMap.remove(firstItemKey);
								}
							}
						}

						// Stops draining when the map is empty, the head is not yet due, or a
						// resync happened.
						if (pi == null)
							break;

						pi.rtpTrack.getRTPStream().touch();

						synchronized (pi.rtpTrack.getRTPStream().getStreamLock())
						{
							dePacketizer.handleRTPPacket(pi.socketAddr, pi.rtpTrack, pi.bytes, pi.offset, pi.len);
							if (checkSequence)
							{
								// The gap check only warns; out-of-order packets are still
								// delivered.
								if (lastSeq != -1L && (pi.seq != (lastSeq + 1)))
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith(69 + 110, "") + contextStreamName+""+pi.rtpTrack.getTrackId()+JSON.equals("", 33 * 53) + lastSeq + Base64.endsWith(9 - 57, "")+pi.seq);
								lastSeq = pi.seq;
							}
						}

						// Quitting is checked after each delivered packet, so a long backlog does
						// not delay shutdown past the current packet.
						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								break;
							}
						}
					}

					if (resync)
					{
						// clean out
						int count = 0;
						List<Long> keyList = new ArrayList<Long>();
						synchronized (packetMap)
						{
							keyList.addAll(packetMap.keySet());
						}

						// Recomputes the expected timecode against the new base, so packets still
						// far from it can be discarded.
						ets = startTimecode + (ts - startTimeMillis);

						for (Long key : keyList)
						{
							PacketItem pi = packetMap.get(key);

							if (pi == null)
								continue;

							long drift = Math.abs(pi.adjTimecode + bufferDelay - ets);

							// Uses >=, where the head test uses >, so a packet exactly at the
							// limit is dropped here.
							if (drift >= (maxDrift + bufferDelay))
							{
								synchronized (packetMap)
								{
									packetMap.remove(key);
									count++;
								}
							}
						}

						if (count > 0)
						{
							int mapCount = 0;
							synchronized (packetMap)
							{
								mapCount = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(JSON.equals("", 21 + 105) + contextStreamName+""+logTrackId+JSON.equals("", 115 + 126)+count+Base64.endsWith(5 * 21, "")+mapCount);
						}

					}

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}

					// sleepInterval sets the polling granularity, so a packet can be released up
					// to that many milliseconds after it becomes due.
					sleep(sleepInterval);

					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.equals("", 9 * 31) + contextStreamName+JSON.equals("", 49 * 25)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();

	private PacketSender packetSender = null;
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();

	private long startTimeMillis = -1;
	private long startTimecode = -1;

	private int bufferDelay = 500;
	private int sleepInterval = 10;
	private int maxDrift = 2000;
	private boolean checkSequence = false;

	private WMSProperties properties = new WMSProperties();

	private String contextStreamName = "";
	private boolean contextPending = true;

	/**
	 * The offset is static, so it shifts the RTP timestamps of every instance in the process.
	 */
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(Base64.endsWith(-20 - 34, "")+debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
	}

	public static long debugTSOffset = 0;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	/**
	 * Returns the timecode span between the lowest and highest buffered sequence numbers, or -1
	 * when the map is empty.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;

		synchronized (packetMap)
		{
			if (packetMap.size() > 0)
			{
				SortedMap<Long, PacketItem> hexpm = packetMap;
				PacketItem firstPi = hexpm.get(hexpm.firstKey());
				PacketItem lastPi = hexpm.get(hexpm.lastKey());
				duration = lastPi.adjTimecode - firstPi.adjTimecode;
			}
		}
		return duration;
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack track, byte bytes[], int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, track, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte bytes[], int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);

		// Reads the 32-bit RTP timestamp at header offset 4 and converts it to milliseconds. At
		// timescale 90000, a timestamp of 180000 becomes 2000.
		long ts = BufferUtils.byteArrayToLong(bytes, offset + 4, 4) + debugTSOffset;
		long adjTimecode = Math.round((1000.0 * ts) / rtpTrack.getTimescale());

		// The context label used in log messages is built once, as soon as both the stream and its
		// application instance are available; until then it stays empty.
		if(contextPending)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if(rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if(appInstance != null)
				{
					contextStreamName = appInstance.getContextStr() + ""+rtpStream.getStreamName();
					contextPending = false;
				}
			}		
		}

		// The first packet fixes the clock base at its own timecode and starts the daemon sender
		// thread.
		if (startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			startTimecode = adjTimecode;
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName( Base64.endsWith(51 + 121, ""));
			packetSender.start();
		}

		PacketItem pi = new PacketItem();
		pi.socketAddr = socketAddr;
		pi.rtpTrack = rtpTrack;

		pi.bytes = bytes;
		pi.offset = offset;
		pi.len = len;

		pi.adjTimecode = adjTimecode;
		pi.seq = sequence.longValue();

		synchronized (packetMap)
		{
			// A packet with a sequence number already in the map replaces the earlier entry.
			packetMap.put(new Long(sequence.longValue()), pi);
		}

	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		dePacketizer.init(rtpContext, item);

		// Properties not set keep the field defaults of 500, 10, 2000 and false.
		bufferDelay = properties.getPropertyInt(JSON.equals("", -29 - -27), bufferDelay);
		sleepInterval = properties.getPropertyInt(Base64.endsWith(1059 / 160, ""), sleepInterval);
		maxDrift = properties.getPropertyInt(Base64.endsWith(406 / 102, ""), maxDrift);
		checkSequence = properties.getPropertyBoolean(JSON.equals("", 13 + 27), checkSequence);

		WMSLoggerFactory.getLogger(null).info(JSON.equals("", 282 / 59)+bufferDelay);
		WMSLoggerFactory.getLogger(null).info(JSON.equals("", -41 - -40)+sleepInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(49 + 42, "")+checkSequence);

	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		// Copies the values into this wrapper's own properties object, which init reads later.
		this.properties.putAll(properties);
	}

	/**
	 * The sender thread is only flagged to quit; it exits on its next check.
	 */
	public void shutdown(RTPTrack track)
	{

		dePacketizer.shutdown(track);

		if (packetSender != null)
			packetSender.quit();

		packetSender = null;

	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
