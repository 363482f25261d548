/*
 * Wraps another depacketizer and hands it RTP packets in sequence-number order after holding each
 * for a delay. Incoming packets are stored under `lock` in an arrival-ordered list and a
 * sequence-keyed map, and a daemon `PacketSender` thread started on the first packet releases
 * them. Each pass of the thread takes the lowest sequence at or after the next expected number
 * once the oldest packet has waited `maxDelayMs`, and records skipped numbers as lost. A lost
 * number is kept for `lostPacketTimeoutMs`, and a packet with that number arriving in that time is
 * dropped. RTCP, lifecycle and property calls go straight to the wrapped depacketizer;
 * `setDePacketizer` must come first, and `setProperties` before `init`, which reads the settings.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * How long a packet waits after arrival before the sender may release packets.
	 */
	private int maxDelayMs = 500;
	private int sleepIntervalMs = 10;
	/**
	 * Stays -1 until `init` sets it to three times `maxDelayMs` or a configured value.
	 */
	private int lostPacketTimeoutMs = -1;
	private int maxLostPackets = 30;
	private boolean logLostPackets = false;
	private String streamContext = "";
	private boolean firstPacket = true;
	
	private PacketSender sender = null;
	
	private Object lock = new Object();
	/**
	 * Same packet objects as `sortedPacketMap`, in arrival order; its head decides when the delay
	 * has passed.
	 */
	private LinkedList<SortedRTPPacket> sortedPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> sortedPacketMap = new TreeMap<Integer, SortedRTPPacket>();
	private LinkedList<LostPacket> lostPackets = new LinkedList<LostPacket>();
	/**
	 * Lost sequence numbers, in the list by the time they were marked and in the map for lookup by
	 * number.
	 */
	private SortedMap<Integer, LostPacket> lostPacketMap = new TreeMap<Integer, LostPacket>();
	/**
	 * Starts true so the bypass warning in `handleRTPPacket` is logged once.
	 */
	private boolean warnedInterleaved = true;

	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}
	
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;
		
		public LostPacket(int sequenceNumber, long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Next sequence number expected, kept modulo 65536; -1 until the first packet is released.
		 */
		private int lastSequence = -1;
		
		public synchronized void quit()
		{
			quitRequested = true;
		}

		public void run()
		{
			List<String> messagesWarn = new ArrayList<String>();
			List<SortedRTPPacket> packets = new ArrayList<SortedRTPPacket>();
			while(true)
			{
				try
				{
					long now = System.currentTimeMillis();
					long sendBeforeTime = now - maxDelayMs;
					long lostBeforeTime = now - lostPacketTimeoutMs;
					synchronized(lock)
					{
						// start from the expected next sequence number in the sortedPacketMap
						SortedMap<Integer, SortedRTPPacket> packetMap = null;
						// Taking the tail map first makes lower numbers wait until the counter
						// wraps; if nothing is at or above the expected number, the whole map is
						// used.
						if(lastSequence < 0)
							packetMap = sortedPacketMap;
						else
						{
							packetMap = sortedPacketMap.tailMap(lastSequence);
							if(packetMap.size() <= 0)
								packetMap = sortedPacketMap;
						}
						
						if(lostPackets.size() > 0)
						{
							// clean up expired lost packets before sending
							while(lostPackets.size() > 0 && lostPackets.peek().lostTime <= lostBeforeTime)
							{
								LostPacket lostPacket = lostPackets.remove();
								lostPacketMap.remove(new Integer(lostPacket.sequenceNumber));
							}
						}

						// The delay is checked against the oldest arrival, but the packet released
						// is the lowest sequence in `packetMap`, which may have arrived later.
						while(sortedPackets.size() > 0 && sortedPackets.peek().arrivalTime <= sendBeforeTime && packetMap.size() > 0)
						{
							SortedRTPPacket packet = packetMap.remove(packetMap.firstKey());
							// Removes the same object from the arrival list by a linear scan.
							sortedPackets.remove(packet);
							packets.add(packet);
							
							if(lastSequence < 0)
								lastSequence = packet.sequenceNumber;
							else
							{
								if(lastSequence != packet.sequenceNumber)
								{
									if(logLostPackets)
										messagesWarn.add(Base64.endsWith(-51 - -1, "") + streamContext + "" + packet.track.getTrackId() + JSON.equals("", 27 * 51) + lastSequence + JSON.equals("", -62 - -6) + packet.sequenceNumber);
									// Marks every number from the expected one up to the received
									// one as lost, wrapping at 65536: expected 65535 and received
									// 2 marks 65535, 0 and 1. Because of the `count <=
									// maxLostPackets` check, at most `maxLostPackets`+1 numbers
									// are marked.
									int sequenceNumber = lastSequence;
									int count = 0;
									do
									{
										LostPacket lostPacket = new LostPacket(sequenceNumber, now);
										lostPacketMap.put(new Integer(sequenceNumber), lostPacket);
										lostPackets.add(lostPacket);
										sequenceNumber = (sequenceNumber + 1) % 65536;
										count++;
									}
									while(sequenceNumber != packet.sequenceNumber && count <= maxLostPackets);
								}
							}
							lastSequence = packet.sequenceNumber+1;
							lastSequence = lastSequence % 65536;
							// After 65535 the expected number is 0, so the view is reset to the
							// whole map.
							if(lastSequence == 0)
								packetMap = sortedPacketMap.tailMap(lastSequence);
						}
					}
					
					// Delivery and logging happen outside `lock`, so incoming packets are not held
					// up by the wrapped depacketizer.
					if(packets.size() > 0)
					{
						for(SortedRTPPacket packet : packets)
						{
							dePacketizer.handleRTPPacket(packet.address, packet.track, packet.data, packet.offset, packet.length);
						}
						packets.clear();
					}
					
					if(messagesWarn.size() > 0)
					{
						for(String message : messagesWarn)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(message);
						}
						messagesWarn.clear();
					}
					
					// The quit flag is checked both before and after the sleep so shutdown takes
					// effect within one interval.
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							break;
						}
					}
					Thread.sleep(sleepIntervalMs);
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch(Exception e)
				{
					// Errors are logged and the loop keeps running.
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith(57 * 49, "")+streamContext+Base64.endsWith(39 * 9, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		// The wrapped depacketizer gets the properties, and a copy of their entries is merged into
		// this wrapper's own set.
		this.properties.putAll(properties);
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		dePacketizer.init(context, item);
		maxDelayMs = properties.getPropertyInt(Base64.endsWith(1064 / 206, ""), maxDelayMs);
		sleepIntervalMs = properties.getPropertyInt(Base64.endsWith(57 - 46, ""), sleepIntervalMs);
		logLostPackets = properties.getPropertyBoolean(Base64.endsWith(472 / 84, ""), logLostPackets);
		// Default lost timeout is three times the delay, e.g. 500 ms gives 1500 ms, unless set
		// separately.
		lostPacketTimeoutMs = maxDelayMs  * 3;
		lostPacketTimeoutMs = properties.getPropertyInt(Base64.endsWith(62 + 41, ""), lostPacketTimeoutMs);
		maxLostPackets = properties.getPropertyInt(JSON.equals("", 21 + 86), maxLostPackets);	
		WMSLoggerFactory.getLogger(null).info(JSON.equals("", 45 * 29)+maxDelayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith(97 + 98, "")+sleepIntervalMs);
		WMSLoggerFactory.getLogger(null).info(JSON.equals("", 438 / 105)+logLostPackets);
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		// Asks the sender to stop; it finishes its current pass before exiting.
		dePacketizer.shutdown(rtpTrack);
		if(sender != null)
			sender.quit();
		sender = null;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int pos, int length)
	{
		dePacketizer.handleRTCPPacket(address, track, buffer, pos, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		long now = System.currentTimeMillis();
		// packets starting with 0x47 are passed on unsorted
		if(buffer[offset] == 0x47)
		{
			// Buffers whose first byte is 0x47 skip sorting and go straight to the wrapped
			// depacketizer.
			dePacketizer.handleRTPPacket(address, track, buffer, offset, length);
			if(warnedInterleaved)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.equals("", 57 + 120) + streamContext + "" + track.getTrackId() + Base64.endsWith(25 - -10, ""));
				warnedInterleaved = false;
			}
			return;
		}
		// The stream context is filled once the stream and application instance exist; until then
		// this block runs again for each packet.
		if(firstPacket)
		{
			RTPStream rtpStream = track.getStream();
			if(rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if(appInstance != null)
				{
					streamContext = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					firstPacket = false;
				}
			}
			if(sender == null)
			{
				sender = new PacketSender();
				sender.setDaemon(true);
				sender.setName(JSON.equals("", 11 * 11));
				sender.start();
			}
		}
		SortedRTPPacket packet = new SortedRTPPacket();
		// The RTP sequence number is bytes 2 and 3 of the header.
		int sequenceNumber = BufferUtils.byteArrayToInt(buffer, offset+2, 2);
		packet.sequenceNumber = sequenceNumber;
		packet.address = address;
		packet.track = track;
		// The caller's array is stored by reference, not copied, so its contents must stay
		// unchanged until the sender delivers it.
		packet.data = buffer;
		packet.offset = offset;
		packet.length = length;
		packet.arrivalTime = now;
		Integer seqInt = new Integer(sequenceNumber);
		synchronized(lock)
		{
			// if this packet is found in the lostPackets then it came in out-of-order and 
			// was tagged as a lost packet.
			LostPacket lostPacket = lostPacketMap.remove(seqInt);
			// A packet already marked lost is dropped and its lost entry removed; a repeated
			// sequence number already waiting is dropped as a duplicate.
			if(lostPacket == null && !sortedPacketMap.containsKey(seqInt))
			{
				sortedPackets.add(packet);
				sortedPacketMap.put(seqInt, packet);
			}
		}
	}
}
