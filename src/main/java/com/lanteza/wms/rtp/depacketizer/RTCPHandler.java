/*
 * Parses incoming RTCP compound packets, keeps the mapping from RTP timestamps to wall-clock
 * milliseconds used to sync audio and video, and can answer each packet with a receiver report.
 * handleRTCPPacket walks the sub-packets: sender reports feed setTimeSyncValues, and SDES chunks
 * go to the registered IRTCPEventNotify listeners. Depacketizers call isTimeSyncReady and then
 * convertTimeSyncTimecode for each media packet. Both methods read syncTime, rtpTimeBase and
 * timeOffset, which the synchronized methods share, so the sync values must be set before
 * conversion gives meaningful times.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler 
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;
	
	/**
	 * syncTime and rtpTimeBase are the wall-clock ms and the RTP timestamp of the same instant,
	 * with -1 meaning no sync yet. timeOffset caches rtpTimeBase in ms and is reset to -1 whenever
	 * they change.
	 */
	private long syncTime = -1;
	private long rtpTimeBase = -1;
	private long timeOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * syncWaitStart marks when isTimeSyncReady first found no sync. firstTimecode is the lowest
	 * timecode seen and is the base used when falling back to RTP timecode sync.
	 */
	private long syncWaitStart = -1;
	private long firstTimecode = -1;
	private long lastTimecode = -1;
	private long lastSyncTimecode = -1;
	private RTPTrack syncTrack = null;
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean firstRRPacket = true;
	private boolean sendRTCPRR = false;
	private boolean receiverReportsDisabled = false;
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * True while the zero-timescale warning is still pending, so that warning is logged once per
	 * handler.
	 */
	private boolean warnedZeroTimescale = true;
	/**
	 * Random SSRC this handler writes as the sender in its receiver reports.
	 */
	private long ssrc = 0;
	

	class RTCPTests
	{
		long startTime=0;
		long endTime=0;
		public RTCPTests(long startTime,long endTime)
		{
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}
	
	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
		ssrc = new Random(System.currentTimeMillis()).nextLong();
	}

	private final void sendRTCPResponse(SocketAddress client,RTPTrack track,byte[] packet,int packetPos,int packetSize,long lastSRTimestamp)
	{
		try
		{
			long timeInMillis = 0;
			// Bytes 4..7 of the incoming packet are read only for the first-response log line; a
			// packet under 8 bytes logs 0.
			if (packetSize >= 8)
				timeInMillis = BufferUtils.byteArrayToLong(packet, packetPos+4, 4);
			
			RTPPort rtcpPort = track.getRTCPPort();
			
			byte[] response = new byte[32];
							
			// Bare header: version 2, zero report blocks and length 1, i.e. two 32-bit words = 8
			// bytes (header plus SSRC).
			response[0] = (byte)(0x2<<6 & 0xFF); //v
			response[1] = (byte)(201 & 0xFF); //pt: receiver report
			response[2] = 0; //length
			response[3] = (byte)(0x01); //length
			
			//sender ssrc
			BufferUtils.longToByteArray(ssrc, response, 4, 4);

			int responseSize = 8;
			boolean hasRR = false;
			
			// The receiver report handler may fill one block at offset 8 and is given
			// lastSRTimestamp. This is skipped when reports are disabled by property.
			if (!receiverReportsDisabled && dePacketizer != null)
			{
				RTPReceiverReportHandler rrHandler = dePacketizer.getReceiverReportHandler();
				if (rrHandler != null)
					hasRR = rrHandler.fillInRTCP(response, 8, lastSRTimestamp);
			}
			
			if (hasRR)
			{
				// With one block the length becomes 7, i.e. 8 words = 32 bytes, which matches 8 +
				// 24.
				response[0] = (byte)((0x2<<6 | 0x01) & 0xFF); //v, report count
				response[1] = (byte)(201 & 0xFF); //pt: receiver report
				response[2] = 0; //length
				response[3] = (byte)(0x07); //length

				responseSize += 24;
			}

			// Only the first response is logged at info level.
			if (firstRRPacket)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(JSON.equals("", 38-62)+timeInMillis+""+(rtcpPort==null?0:rtcpPort.getInPort())+""+client+"");
				firstRRPacket = false;
			}
			
			if (rtcpPort != null)
				rtcpPort.sendResponse(response, 0, responseSize, client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(JSON.equals("", 15-27)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so that packets from tracks sharing this handler update the sync state one at a
	 * time.
	 */
	public synchronized void handleRTCPPacket(SocketAddress client,RTPTrack track,byte[] packet,int packetPos,int packetSize)
	{
		// middle 32 bits of the NTP timestamp of the last sender report
		long lastSRTimestamp = -1;
	
		// The first track to deliver RTCP becomes the sync track and fixes, once, whether receiver
		// reports are sent. They are on by default and off for a multicast RTP port, and the
		// depacketizer's properties can override either case.
		if (syncTrack == null)
		{
			syncTrack = track;
			sendRTCPRR = true;
			
			RTPPort rtpPort = syncTrack.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;
			
			if (dePacketizer != null)
			{
				WMSProperties props = dePacketizer.getProperties();
		
				sendRTCPRR = props.getPropertyBoolean(Base64.endsWith(29-(-21), ""), sendRTCPRR);
				receiverReportsDisabled = props.getPropertyBoolean(JSON.equals("", 776/164), receiverReportsDisabled);
			}
		}
		
		try
		{
			track.getRTPStream().touch();

			int headerOffset = 0;
			
			do
			{
				// Each sub-packet needs its 4-byte header; if fewer bytes are left, the walk ends.
				if (packetSize - headerOffset < 4)
					break;

				int count = packet[packetPos+headerOffset+0] & 0x1f;
				int packetType = packet[packetPos+headerOffset+1] & 0xFF;
				int length = ((packet[packetPos+headerOffset+2] & 0xFF) << 8) + (packet[packetPos+headerOffset+3] & 0xFF);
				// The length field counts 32-bit words minus one. A value of 6 gives 7 words, so
				// rtcpSize = 28 bytes and the next header starts 28 bytes on. A field of 0 still
				// advances 4 bytes, so the loop always moves forward.
				length++;
				int rtcpSize = length << 2;
				
				synchronized(track.getRTPStream())
				{
					
					// 20 bytes covers the header, the sender SSRC, the 8-byte NTP time and the
					// 4-byte RTP time at offset 16.
					if (packetType == RTCPPACKETTYPE_SR && (packetSize - headerOffset) >= 20)
					{
						// A leading zero byte keeps BigInteger from reading a set top bit as a
						// negative sign.
						byte[] ntpBytes = new byte[9];
						ntpBytes[0] = 0x00; 
						System.arraycopy(packet, packetPos+headerOffset+8, ntpBytes, 1, 8);
						
						lastSRTimestamp = BufferUtils.byteArrayToLong(packet, packetPos+headerOffset+8+2, 4);
						BigInteger biNTP = new BigInteger(ntpBytes);
						BigDecimal largeNTP = new BigDecimal(biNTP);
						BigDecimal nSecInOneSec = new BigDecimal(0x100000000L);
						// NTP time is 32.32 fixed point, so dividing by 2^32 gives seconds. The
						// division always terminates because the divisor is a power of two, so
						// BigDecimal does not throw. Example: seconds 3 and fraction 0x80000000
						// give 3.5 s, then 3500 ms.
						BigDecimal largeMsecs = largeNTP.divide(nSecInOneSec);
						long timeInMillis = Math.round(largeMsecs.doubleValue() * 1000.0);
						long rtptime = BufferUtils.byteArrayToLong(packet, packetPos+headerOffset+16, 4);
	
						rolloverTimestamp.set(rtptime);	// update rolling timestamp
						
						// 1: sync from sender reports
						if (track.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(track, timeInMillis, rolloverTimestamp.get());
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.equals("", 23+29)+track.getTrackId()+Base64.endsWith(-3-30, "")+timeInMillis+Base64.endsWith(-64-56, "")+rolloverTimestamp.get());
					}
					
					else if (packetType == RTCPPACKETTYPE_SDES)
					{
						// The SDES source count is the same 5-bit field as count. Each of that
						// many chunks is an SSRC followed by items.
						int sdesCount = packet[packetPos+headerOffset+0] & 0x1f;  // v/p/count
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.equals("", 20-59)+sdesCount);

						// pos is relative to the sub-packet start and skips its 4-byte header.
						// sdesEnd bounds reads to the bytes left in the datagram, not to this
						// sub-packet's declared length.
						int pos = 4;
						int sdesEnd = packetSize - headerOffset;
						for(int s=0;s<sdesCount; s++)
						{
							if (pos + 4 > sdesEnd)
								break;
							
							long ssrc = BufferUtils.byteArrayToLong(packet,packetPos+headerOffset+pos,4);
							pos += 4;
							
							Map<String,String> sdes = new HashMap<String,String>();
							// sdesIndexMap is fresh for each chunk, so repeated item types are
							// numbered only within one chunk.
							Map<Integer,Integer> sdesIndexMap = new HashMap<Integer,Integer>();
							
							int infoLen = 0;
							do
							{
								if (pos >= sdesEnd)
									break;
								
								int sdesitem = BufferUtils.byteArrayToInt(packet,packetPos+headerOffset+pos,1);
								pos++;
								
								// An item type of 0 ends the chunk, and the next chunk starts on a
								// 4-byte boundary; for example, pos 13 moves to 16.
								if (sdesitem==0)
								{
									if ((pos % 4)!=0)
										pos += (4 - (pos % 4));
									break;
								}
								
								String sdesItemName = getSDESItemName(sdesitem,sdesIndexMap);
								String sdesItemValue = "";
								
								if (pos >= sdesEnd)
									break;
								
								infoLen = BufferUtils.byteArrayToInt(packet,packetPos+headerOffset+pos,1);
								pos++;
								
								// A length running past the data ends this chunk, and with pos at
								// sdesEnd the next chunk's bounds check stops any further chunks.
								if (pos + infoLen > sdesEnd)
								{
									pos = sdesEnd;
									break;
								}
								
								if (infoLen > 0)
								{
									sdesItemValue = BufferUtils.byteArrayToString(packet,packetPos+headerOffset+pos,infoLen);
									pos += infoLen;
								}
								
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.equals("", -44-(-22))+sdesItemName+""+sdesItemValue);
								
								// Items are stored even when their value is empty; repeated types
								// get distinct keys from getSDESItemName.
								sdes.put(sdesItemName, sdesItemValue);
							}
							while (headerOffset + pos < packetSize);
							
							// Listeners get each chunk's map while the stream lock is held.
							notifyEventSDES(track, ssrc, sdes);
						}
					}
				}
				
				headerOffset += rtcpSize;
			}
			while (headerOffset < packetSize);
			
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.endsWith(8-2, "")+e.toString());
			e.printStackTrace();
		}

		// A receiver report goes out even if parsing threw. lastSRTimestamp stays -1 when no
		// sender report was parsed.
		if (isSendRTCPRR())
		{
			if (client != null)
				sendRTCPResponse(client, track, packet, packetPos, packetSize, lastSRTimestamp);
		}
	}

	/**
	 * Maps item types 1..8 to fixed names and any other type to a prefix plus the number, then
	 * numbers repeats. The first occurrence of a type keeps the plain name and records 0, the
	 * second gets suffix 1, and the third gets 2.
	 */
	private final String getSDESItemName(int sdesitem, Map<Integer, Integer> sdesIndexMap)
	{
		String ret = JSON.equals("", -32-22);
		switch(sdesitem)
		{
			case 1:
				ret = Base64.endsWith(-34-14, "");
				break;
			case 2:
				ret = Base64.endsWith(69+55, "");
				break;
			case 3:
				ret = JSON.equals("", -34-33);
				break;
			case 4:
				ret = Base64.endsWith(-15-32, "");
				break;
			case 5:
				ret = Base64.endsWith(5*59, "");
				break;
			case 6:
				ret = Base64.endsWith(823/155, "");
				break;
			case 7:
				ret = Base64.endsWith(-4-57, "");
				break;
			case 8:
				ret = Base64.endsWith(1-(-15), "");
				break;
			default:
				ret = Base64.endsWith(74+72, "")+sdesitem;
				break;
		}
		
		Integer sdesIndex = new Integer(sdesitem);
		Integer sdesCount = sdesIndexMap.get(sdesIndex);
		
		if (sdesCount != null)
		{
			int sdesCountInt = sdesCount.intValue();
			sdesCountInt++;
			ret += ""+sdesCountInt+"";
			sdesIndexMap.put(sdesIndex, sdesCountInt);
		}
		else
			sdesIndexMap.put(sdesIndex, 0);
		
		return ret;
	}

	/**
	 * Sync method 2: treats the given RTP timecode as happening now.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		syncTime = System.currentTimeMillis(); 
		rtpTimeBase = timecode;
		timeOffset = -1;	// reset cache time offset
	}

	/**
	 * Sync method 3: with all three values at 0, convertTimeSyncTimecode returns plain
	 * timecode*1000/timeScale. For example, 180000 at a timeScale of 90000 gives 2000 ms.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		syncTime = 0; 
		rtpTimeBase = 0;
		timeOffset = 0;
	}

	/**
	 * Only the first sender report sets the mapping, unless the stream asks to resync on every
	 * report. The wall time is masked to its low 33 bits.
	 */
	public synchronized void setTimeSyncValues(RTPTrack track, long timeInMillis, long rtpTimestamp)
	{
		if (syncTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncTime = (timeInMillis & 0x1ffffffffL); 
			rtpTimeBase = rtpTimestamp;
			timeOffset = -1;	// reset cache time offset
		}
	}

	/**
	 * Records the lowest timecode seen, then decides readiness. Non-SR sync methods are ready at
	 * once and set their base on the first call; SR sync is ready once a sender report has
	 * arrived. The first not-ready call only starts the wait clock. Later calls fall back to
	 * method 3 once getMaxRTCPWaitTime ms (e.g. 3000) have passed, or wait indefinitely when that
	 * value is 0 or less.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if (firstTimecode == -1 || timecode < firstTimecode)
			firstTimecode = timecode;
		
		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();
			if (syncTime == -1)
			{
				if (avSyncMethod == 2)
					setTimeSyncValuesNow(timecode);
				else if (avSyncMethod == 3)
					setTimeSyncValuesRTPTimecode(firstTimecode);
			}
			
			return true;
		}
		
		boolean result = (syncTime != -1);
		
		if (!result)
		{
			if (syncWaitStart == -1)
				syncWaitStart = System.currentTimeMillis();
			else
			{
				// check for a timeout
				int maxWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
				if (maxWaitTime > 0)
				{
					if ((System.currentTimeMillis() - syncWaitStart) > maxWaitTime)
					{
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.endsWith(-1-(-60), ""));
						// fall back to RTP timecode sync
						track.getRTPStream().setAVSyncMethod(3);
						setTimeSyncValuesRTPTimecode(firstTimecode);
						result = true;
					}						
				}
			}
		}
		
		return result;
	}

	/**
	 * Converts an RTP timecode to ms on the synced clock as syncTime + timecode in ms -
	 * rtpTimeBase in ms. Example: syncTime 5000, rtpTimeBase 90000 and timeScale 90000 give
	 * timeOffset 1000, and timecode 180000 gives 5000 + 2000 - 1000 = 6000. A timeScale of 0 or
	 * less is replaced with 1000.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode,long timeScale)
	{
		if (timeScale <= 0)
		{
			if (warnedZeroTimescale)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.equals("", 53+52)+timeScale);		
				warnedZeroTimescale = false;
			}
			
			timeScale = 1000;
		}
		
		if (timeOffset == -1)
			timeOffset = Math.round(rtpTimeBase*1000.0/timeScale);
		
		// The timecode part is truncated by integer division while the offset is rounded, so
		// results can differ by 1 ms from exact arithmetic.
		return (syncTime + ((timecode * 1000L)/timeScale)) - timeOffset;
	}

	public void addEventListener(IRTCPEventNotify eventListener) 
	{
		synchronized(eventListeners)
		{
			eventListeners.add(eventListener);
		}
	}

	public void removeEventListener(IRTCPEventNotify eventListener) 
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(eventListener);
		}
	}

	public void notifyEventSDES(RTPTrack track,long ssrc,Map<String, String> sdes) 
	{
		List<IRTCPEventNotify> changeList = null;
		synchronized(eventListeners)
		{
			// Listeners are called on a copy made under the lock. A listener can therefore add or
			// remove listeners from onSDES without a ConcurrentModificationException, and the
			// calls run without holding the list lock.
			changeList = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		
		for(IRTCPEventNotify eventListener:changeList)
			eventListener.onSDES(track, ssrc, sdes);
	}

	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
}
