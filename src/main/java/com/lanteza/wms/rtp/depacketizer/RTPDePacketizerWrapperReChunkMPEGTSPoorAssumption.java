/*
 * Queues RTP packets carrying MPEG-TS and forwards their payload to the wrapped depacketizer as
 * runs of whole 188-byte TS packets. Nothing is forwarded until more than maxQueueSize packets are
 * queued. From then on, each handleRTPPacket call removes exactly one packet. That is either the
 * queued packet whose leading bytes match the expected continuity (isNext, getNextContinuity), or,
 * when none matches, the head of the queue if isStart accepts it. A TS packet split across RTP
 * packets is held in partialChunk until the next chosen packet completes it. All other calls pass
 * straight through to the wrapped depacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * @class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption
 * 
 * Queues incoming RTP packets, reorders them by MPEG-TS continuity counter and
 * passes the payload on to the wrapped depacketizer in whole 188 byte TS packets.
 */
public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{ 
	/**
	 * Stores the caller's array and window without copying, so the bytes are read only when the
	 * packet leaves the queue, up to maxQueueSize calls later, and must stay unchanged until then.
	 */
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public PacketHolder(byte[] bytes,int offset,int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	/**
	 * soffset is how many leading bytes of the next packet finish the TS packet left partial by
	 * the last one; continuity is the 4-bit counter expected in the next TS header.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity other)
		{
			return other.soffset == soffset && other.continuity == continuity;
		}
	}

	/**
	 * Every delegating method dereferences this, so setDePacketizer must be called before any
	 * other method.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private List<PacketHolder>	packetQueue = new ArrayList<PacketHolder>();

	private NextContinuity 		nextContinuity = null;
	private int 				maxQueueSize = 40;
	/**
	 * partialChunk holds the first bytes of a split TS packet, and partialPadding counts the bytes
	 * still missing at its end; both are reset whenever a start packet is chosen or the head is
	 * dropped.
	 */
	private byte[] 				partialChunk = null;
	private int 				partialPadding = 0;
	
	public RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption()
	{

	}
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer) {
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack) {
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack rtpTrack, byte[] bytes, int offset, int len) 
	{
		dePacketizer.handleRTCPPacket(fromAddress, rtpTrack, bytes, offset, len);
	}

	public void init(RTPContext rtpContext,	RTPDePacketizerItem rtpDePacketizerItem) 
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
	}

	public void setProperties(WMSProperties properties) 
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
	}

	public void startup(RTPTrack rtpTrack) 
	{
		dePacketizer.startup(rtpTrack);
	}
	
	/**
	 * Accepts any payload of at least 188 bytes that is an exact multiple of 188. Otherwise it
	 * requires the 0x47 sync byte at every full 188-byte boundary: for len 400 it checks offsets 0
	 * and 188.
	 */
	public boolean isStart(byte[] packet,int offset,int len)
	{
		if (len < 188)
			return false;
		
		if ((len % 188) == 0)
			return true;
		
		if (packet[offset] != 0x47)
			return false;
		
		int len1 = len / 188;
		if (len1 == 0)
			return false;
		
		for(int i=0;i < len1;i++)
		{
			if (packet[offset+(i*188)] != 0x47)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Matches when the packet is exactly the soffset bytes still owed, or when a TS header with
	 * sync byte 0x47 starts at soffset and the low 4 bits of its fourth byte equal the expected
	 * counter.
	 */
	public boolean isNext(byte[] packet,int offset,int len,int soffset,int continuity)
	{
		if (len == soffset)
			return true;
		
		if (len < (soffset + 188))
			return false;
		
		if (packet[offset+soffset] != 0x47)
			return false;
		
		int rem = 188-soffset;
		if(rem > 3)
		{
			if ((packet[offset+soffset+3] & 0x0F) != continuity)
				return false;
		}
		else
		{
			if ((packet[offset-(rem)+3] & 0x0F) != continuity)
				return false;
		}
		
		return true;
	}

	/**
	 * Returns the expectation for the packet that follows. For example, with len 1400 and soffset
	 * 0 there are 7 full TS packets and 84 extra bytes, so the next packet owes padding 104. The
	 * counter is read from the last header, so a value of 15 makes the next expected counter 0. It
	 * returns null when fewer than 188 bytes follow soffset.
	 */
	public NextContinuity getNextContinuity(byte[] packet,int offset, int len,int soffset, int continuity)
	{
		NextContinuity nextContinuity = null;
		
		if (len == soffset)
		{
			int next = (continuity + 1) % 16;
			nextContinuity = new NextContinuity(0,next);
		}
		else
		{
			if (len < (soffset + 188))
				return nextContinuity;
			
			int packetLen = len-soffset;
			int extra = packetLen % 188;
			int len1 = packetLen / 188;
			int padding = 188 - extra;
			
			int i = 0;
			int lastContinuity = 0;
			// With more than 3 extra bytes the trailing fragment already contains its header's
			// counter byte; otherwise the counter is taken from the last full TS packet.
			if (extra > 3)
			{
				i = 0;
				lastContinuity = (packet[offset+soffset+(((len1-i)*188)+3)] & 0x0F);
			}
			else
			{
				i = 1;
				lastContinuity = (packet[offset+soffset+(((len1-i)*188)+3)] & 0x0F);
			}
			int next = (lastContinuity + 1) % 16;
			nextContinuity = new NextContinuity(padding,next);
		}
		
		return nextContinuity;
	}

	/**
	 * True when the packet ends in a fragment of 188 - soffset bytes (or, if that is 3 bytes or
	 * fewer, one TS packet earlier) whose header has sync byte 0x47 and carries the expected
	 * counter itself.
	 */
	public boolean isLookingForSame(byte[] packet,int offset,int len,int soffset,int continuity)
	{
		
		int rem = 188 - soffset;
	
		if (len < rem)
			return false;
		
		int previous = continuity-1;
		int check = continuity;
		if (check < 0)
			check = 0x0F;
		
		if (rem > 3)
		{
			if (packet[offset+len-rem] != 0x47)
				return false;
			
			if ((packet[offset+len-rem+3] & 0x0F) == check)
				return true;
		}
		else
		{
			if (len < (rem+188))
				return false;
			
			if (packet[offset+len-188-rem] != 0x47)
				return false;
			
			if ((packet[offset+len-188-rem+3] & 0x0F) == check)
				return true;
		}
		
		return false;
	}
	
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack rtpTrack,byte[] bytes, int offset, int len)
	{
		packetQueue.add(new PacketHolder(bytes, offset, len));
		// Because each call past this size removes one packet, the queue holds maxQueueSize
		// packets after every call once it has filled.
		if (packetQueue.size() > maxQueueSize)
		{
			PacketHolder ph = null;
			
			boolean startPacket = true;
			if (nextContinuity != null)
			{
				int idx = -1;
				int i = 0;
				System.out.println(Base64.endsWith(5, ""));
				// Scans in arrival order; it stops at the first match or at the first packet
				// isLookingForSame accepts, so later packets are not considered.
				for(PacketHolder p : packetQueue)
				{
					boolean b = isNext(p.bytes,p.offset,p.len,nextContinuity.soffset,nextContinuity.continuity);
					System.out.println(Base64.endsWith(4, "") + i + "" + b);
					if (b)
					{
						idx = i;
						break;
					}
					
					// if the next one we found is not a "next" or start packet, assume we have the end of the chunk
					if (isLookingForSame(p.bytes,p.offset,p.len,nextContinuity.soffset,nextContinuity.continuity))
						break;

					i++;
				}
		
				// No match drops the expectation, and the code resynchronises from the head of the
				// queue below.
				if (idx >= 0)
				{
					ph = packetQueue.remove(idx);
					nextContinuity = getNextContinuity(ph.bytes,ph.offset,ph.len,nextContinuity.soffset,nextContinuity.continuity);
					startPacket = false;
				}
				else
					nextContinuity = null;
			}
			
			if (startPacket)
			{
				ph = packetQueue.remove(0);
				// A start packet begins a new alignment, so any held partial TS packet is
				// discarded and the expectation is recomputed from offset 0.
				if (isStart(ph.bytes,ph.offset,ph.len))
				{
					nextContinuity = getNextContinuity(ph.bytes,ph.offset,ph.len,0,0);
					partialChunk = null;
					partialPadding = 0;
				}
				else
				{
					System.out.println(Base64.endsWith(67, ""));
					// A head packet that is not a start is dropped without forwarding anything.
					ph = null;
					partialChunk = null;
					partialPadding = 0;
				}
			}
		
			if (ph != null)
			{
				if (partialChunk != null)
				{
					// fill up partial
					System.arraycopy(ph.bytes, ph.offset, partialChunk, partialChunk.length-partialPadding, partialPadding);
					dePacketizer.handleRTPPacket(fromAddress, rtpTrack, partialChunk, 0, partialChunk.length);
				
					ph.offset = ph.offset+partialPadding;
					ph.len = ph.len-partialPadding;
					
					partialChunk = null;
					partialPadding = 0;
				}
				
				if (ph.len > 0)
				{
					// Trailing bytes beyond a multiple of 188 are held for the next packet: a
					// 1220-byte remainder forwards 1128 bytes and keeps 92, with partialPadding
					// 96.
					int extra = ph.len % 188;
					if (extra > 0)
					{
						partialChunk = new byte[188];
						partialPadding = 188 - extra;
						System.arraycopy(ph.bytes, ph.offset+ph.len-extra, partialChunk, 0, extra);
						
						ph.len = ph.len-extra;
					}
					if (ph.len > 0)
						dePacketizer.handleRTPPacket(fromAddress, rtpTrack, ph.bytes, ph.offset, ph.len);
				}
			}
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler() {
		return dePacketizer.getReceiverReportHandler();
	}
}
