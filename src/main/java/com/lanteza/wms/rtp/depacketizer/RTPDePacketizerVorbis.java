/*
 * Rebuilds Vorbis audio frames from an RTP stream and tracks a sync timecode for RTCP-based time
 * alignment. Each RTP packet passes the base class, receiver-report and SSRC checks, then its
 * sequence number and 32-bit timestamp are recorded. A sequence gap or a configured wait puts the
 * track into a waiting state that drops packets until one with the marker bit arrives. Accepted
 * payloads, minus their first byte, are added as fragments to one pending packet, which is sent
 * and cleared when a marker packet arrives. `startup` hooks this object into the RTCP handler as a
 * timecode provider, and `getAdjTimecode` converts the last sync timecode once RTCP time sync is
 * ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	
    private byte[] pendingBuffer = null;
    private byte[] lastBuffer = null;

	private Object lock = new Object();

	/**
	 * RTP timestamp of the last accepted or resync packet; -1 means none yet, and `getAdjTimecode`
	 * then returns -1.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence number of the last accepted packet; -1 disables the gap check, so the first packet
	 * is always taken as in order.
	 */
	private long lastSequence = -1;
	/**
	 * While true, every incoming packet is dropped until one carries the marker bit.
	 */
	private boolean waitingForSync = false;
	
	private int packetCount = 0; //debug

	private boolean discontinuityFlag = false;
	
	private int pendingCount = 0;
	private byte[] headerBuffer = null;
	
    private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Set from each packet's 32-bit RTP timestamp; its `get()` value is used both as the frame
	 * timecode and as the sync timecode.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean firstFragmentSeen = false;
	private long lastTimestamp = -1;
	private long lastAdjTimecode = -1;

	private RTPPacket lastSentPacket = null;
	
	/**
	 * Counts consecutive out-of-sequence packets; it is only reset when a packet arrives exactly
	 * one after `lastSequence`.
	 */
	private int gapCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();	
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);

	    if (debugLog)
	    	WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 397 / 124));
	}
	
	
	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType == null)
				return false;
			sampleType = sampleType.toLowerCase();
			if (sampleType.startsWith(Base64.endsWith(60 + 1, "")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int pos, int length)
	{
		super.handleRTCPPacket(address, track, buffer, pos, length);
	    if (debugLog)
	    {
	    	int len = Math.min(length, 16);
	    	WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-8 - -2, "")+track.getTrackId()+""+length+JSON.equals("", 3 * 43)+DebugUtils.formatBytesShort(buffer, pos, len)+"");
	    }
		// RTCP packets from a different SSRC are dropped before they reach the RTCP handler.
		if(!checkRTCPSSRC(address, track, buffer, pos, length))
			return;
		rtcpHandler.handleRTCPPacket(address, track, buffer, pos, length);
	}
	
	/**
	 * Creates the pending packet only if none exists, so a frame keeps the timecode of its first
	 * fragment.
	 */
	private final void startPacket(long timecode)
	{
		if(currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
			currentPacket.setCodec(IVHost.CODEC_AUDIO_VORBIS);
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name, or fixed text when the track is null, plus the
	 * current time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String strStream = "";
		Date now = new Date();
		FastDateFormat df = FastDateFormat.getInstance(JSON.equals("", -61 - 11), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String nowStr = df.format(now);
		strStream = (track == null ? JSON.equals("", 28 + 20) : track.getStream().getStreamName())+Base64.endsWith(-58 - 37, "")+nowStr + Base64.endsWith(29 * 19, "");
		return strStream;
	}
	
	@Override
    public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int pos, int length)
	{
		super.handleRTPPacket(address, track, buffer, pos, length);
	    if (debugLog)
	    {
	    	int len = Math.min(length, 16);
	    	WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(-61 - 51, "")+track.getTrackId()+""+length+Base64.endsWith(103 - 2, "")+DebugUtils.formatBytesShort(buffer, pos, len)+"");
	    }
		// The receiver report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(address, track, buffer, pos, length);
		if(!checkRTPSSRC(address, track, buffer, pos, length))
			return;
		
		// Padding is stripped first so the sequence tracker and the payload length exclude it.
		length = removeRTPPadding(buffer, pos, length);
		sequence.handleRTPPacket(track, buffer, pos, length);
		// Bytes 4 to 7 of the RTP header hold the timestamp.
		timestamp.set(BufferUtils.byteArrayToLong(buffer, pos + 4, 4));
		
		setVideoCodecId(track, 8);
		
        try
        {
	        // get the RTP payload offset
	        int offset = skipRTPExtensions(buffer, pos, length, 12);
			//
			// 0								1								2								3
			// 0 1 2 3 4 5 6 7 8 9 A B C D E F 0 1 2 3 4 5 6 7 8 9 A B C D E F 0 1 2 3 4 5 6 7 8 9 A B C D E F 0 1 2 3 4 5 6 7 8 9 A B C D E F
			// +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			// |V=2|P|X|  CC   |M|     PT      |       sequence number         |
			// +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			// |                           timestamp                           |
			// +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			// |           synchronization source (SSRC) identifier            |
			// +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
			// |            contributing source (CSRC) identifiers             |
			// | ....                                                          |
			// +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

	        // check the marker flag
	        boolean marker = ((buffer[pos+1] >> 7) & 0x01) == 0x01;

	        // The marker packet that ends the wait only sets the sync point; its payload is
	        // dropped like the rest.
	        if(waitingForSync)
	        {
	        	// ignore packets until we get a packet
	        	// with the marker flag set.
        		if(marker)
        		{
	        		syncTimecode = timestamp.get();
	        		lastSequence = sequence.longValue();
	        		waitingForSync=false;
        		}
        		
        		packetCount++;
				// Discards any partly built frame so fragments from before the resync are never
				// joined to later ones.
				currentPacket=null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.equals("", 653 / 95)+packetCount);

        		return;
        	}
        	
        	// do we have a gap?
        	long currentSeq = sequence.longValue();

        	// A gap is any packet that is not exactly one after the last accepted one, whether it
        	// goes forward or backward.
        	if(lastSequence != -1 && lastSequence+1 != currentSeq)        	
			{
        		boolean outOfOrder = true;
				gapCount++;
				
				// After more than 30 consecutive gaps (the 31st), the track resyncs instead of
				// dropping packets one by one.
				if(gapCount > 30)
				{
					outOfOrder = false;
					waitingForSync = true;
					packetCount=0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.equals("", 42 + 62)+currentSeq+Base64.endsWith(1071 / 157, "")+lastSequence + JSON.equals("", 13 * 21)+gapCount);
				}
				else if (currentSeq <= lastSequence)
				{
			    	// A duplicate or late packet, e.g. 100 after 100, is dropped, but gapCount
			    	// still rises, so a long run of these forces a resync.
			    	if (debugLog)
			    	   	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.equals("", 47 * 53)+currentSeq+JSON.equals("", 11 - 27)+lastSequence + JSON.equals("", 90 - 40)+gapCount);

					// duplicate or late packet, drop it
					return;
				}
				else
				{
					if (debugLog)
			    	   	WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith(59 * 47, "")+currentSeq+Base64.endsWith(17 * 15, "")+lastSequence + JSON.equals("", -17 - 13)+gapCount);
					
					// A forward jump, e.g. 105 after 100, means data was lost mid-frame, so the
					// track waits for the next marker.
					outOfOrder = false;
					waitingForSync = true;
					packetCount=0;
				}
				
				
				if(waitingForSync)
				{
					currentPacket=null;
					// Records the current sequence before returning; the wait then drops packets
					// until the marker packet resets it.
					lastSequence = sequence.longValue();
					return;
				}
        	}
        	
			// The sync timecode follows every accepted packet, so `getAdjTimecode` reflects the
			// latest data.
			syncTimecode = timestamp.get();
			lastSequence = sequence.longValue();
        	
			gapCount = 0;

	        // A packet with no payload still counts as received: its sequence was stored above.
	        if(length<=offset)
				return;

	        // first payload byte is skipped
	        byte fragmentationType = buffer[pos+offset];
	        offset++;

	        if(length<=offset)
				return;

	        startPacket(timestamp.get());
	        
	        // construct a fragment
	        PacketFragment fragment = new PacketFragment(buffer, pos+offset, length-offset);
			// The fragment covers the payload after the skipped first byte up to the padding-free
			// end.
			currentPacket.addFragment(fragment);
	        
	        // The marker bit ends the frame: the gathered fragments are sent as one packet and the
	        // next fragment starts a new one.
	        if(marker)
	        {
        		if(currentPacket != null)
					sendPacket(track, currentPacket, false);
		        currentPacket = null;
	        }
		}
        catch (Exception xe)
        {
        	// Errors are logged and swallowed so one bad packet does not stop the stream.
        	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.equals("", 53 * 13)+xe.toString());
        	xe.printStackTrace();
        }

	}

	public void startup(RTPTrack track)
	{
		// Waiting starts from the track setting, so a stream can be made to skip data until its
		// first marker packet.
		waitingForSync = track.isWaitForFirstEnd();
        timecodeEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeEventHandler);
	    
	    setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}	

	/**
	 * Returns -1 until a sync timecode exists and the RTCP handler reports time sync ready for it;
	 * it then converts that timecode using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}
	
}
