/*
 * Holds one media frame as an ordered list of byte fragments and writes it into a media stream as
 * a single tagged packet. Fragments are appended while size is kept as the sum of their lengths,
 * and toArray and getBytes flatten them on demand. For H.264 video, write can first repair mixed
 * length and start-code framing, then walk the 4-byte length-prefixed NAL units to pick a frame
 * type, collect SPS and PPS, and optionally drop NAL units by type. It then updates the track's
 * codec config, builds a header whose high nibble carries the frame type, and pushes the header
 * and fragments to the stream. Stream properties are read once, on the first write that sees a
 * stream.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Payload pieces in order. size must equal the sum of their lengths; addFragment and
	 * clearFragments keep this, but setSize and the rewriting methods set it directly.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	/**
	 * Written into video header bytes 2 to 4 as its low 24 bits, high byte first.
	 */
	protected long timeoffset = 0;
	protected int size = 0;
	protected int type = IVHost.CONTENTTYPE_VIDEO;
	protected int codec = IVHost.CODEC_VIDEO_H264;
	/**
	 * Set by write to 1 for a key frame, 2 for an inter frame and 3 for a disposable frame; it is
	 * combined with the codec to form the first header byte.
	 */
	protected int frameType = 0;

	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * Zero or negative disables filtering; a positive value keeps only NAL units whose type is
	 * below it.
	 */
	protected int nalUnitFilter = -1;

	protected boolean isISliceKey = true; 
	/**
	 * When true, every non-IDR slice marks the packet as a key frame, whatever its slice type.
	 */
	protected boolean isAllISliceKey = false;

	/**
	 * Stays true until loadStreamProperties has run once with a non-null stream.
	 */
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	/**
	 * When true, a codec config that differs from the track's stored one is also written into the
	 * stream.
	 */
	protected boolean sendCodecConfigChanges = false;
	
	/**
	 * Returns the first min(start, size) bytes joined across fragments, or null when that is zero
	 * or less. Example: fragments of 3 and 5 bytes with start 4 give len 4; all 3 bytes come from
	 * the first fragment, then t is cut to 1 for the second, bb reaches 4 and the loop stops.
	 */
	public byte[] getBytes(int start)
	{
		byte[] bytes = null;
		
		int len = Math.min(start, size);
		if (len > 0)
		{
			
			bytes = new byte[len];
			
			int bb = 0;
			for(IPacketFragment f :  fragments)
			{
				int t = len-bb;
				if (t>f.getLen())
					t=f.getLen();
				System.arraycopy(f.getBuffer(), f.getOffset(), bytes, bb, t);
				bb += t;
				if (bb >= start)
					break;
			}
		}
		return bytes;
	}
	
	
	public RTPPacket()
	{
	}
	
	@Override
	public RTPPacket clone()
	{
		// Scalar state is copied, and the new list holds the same fragment objects, so both
		// packets share the underlying buffers.
		RTPPacket newRTPPacket = new RTPPacket();
		newRTPPacket.seq = seq;
		newRTPPacket.timecode = timecode;
		newRTPPacket.timecodeMillis = timecodeMillis;
		newRTPPacket.timeoffset = timeoffset;
		
		newRTPPacket.size = size;
		newRTPPacket.type = type;
		newRTPPacket.codec = codec;
		newRTPPacket.frameType = frameType;
		
		newRTPPacket.debugLog = debugLog;		
		newRTPPacket.isRTPPacketDebug = isRTPPacketDebug;	

		newRTPPacket.nalUnitFilter = nalUnitFilter;
		newRTPPacket.isISliceKey = isISliceKey; 
		newRTPPacket.isAllISliceKey = isAllISliceKey;

		newRTPPacket.getProperties = getProperties;

		newRTPPacket.fixH264WrappingProblems = fixH264WrappingProblems;
		
		// addAll adds the fragments without touching size, which was copied just above, so the two
		// stay consistent.
		newRTPPacket.fragments.addAll(fragments);
		
		return newRTPPacket;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	/**
	 * Other fields keep their defaults: H.264 video, with fix-up enabled.
	 */
	public RTPPacket(long seq, long timecode)
	{
		super();
		this.seq = seq;
		this.timecode = timecode;
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}
	
	public IPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}

	public IPacketFragment getLastFragment()
	{
		int fl = fragments.size();
		if (fl > 0)
			return fragments.get(fl-1);
		return null;
	}
	
	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int s)
	{
		this.size += s;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * size grows by the fragment length so it stays equal to the total payload.
	 */
	public void addFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addFragment(int p, IPacketFragment fragment)
	{
		fragments.add(p, fragment);
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}
	
	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public void write(RTPTrack rtpTrack, long normalizedTC)
	{
		write(rtpTrack, normalizedTC, false);
	}

	/**
	 * Returns null with no fragments. A single fragment starting at offset 0 returns its backing
	 * array itself without a copy; otherwise a size-length array is filled fragment by fragment.
	 */
	public byte[] toArray()
	{
		byte[] bytes = null;

		int fragmentCount = fragments.size();
		if (fragmentCount <= 0)
			return bytes;

		if (fragmentCount == 1)
		{
			IPacketFragment f = fragments.get(0);
			if (f.getOffset() == 0)
				bytes = f.getBuffer();
		}
		
		if (bytes == null)
		{
			bytes = new byte[size];
			int p = 0;
			for(IPacketFragment f :  fragments)
			{
				System.arraycopy(f.getBuffer(), f.getOffset(), bytes, p, f.getLen());
				p += f.getLen();
			}
		}
		
		return bytes;
	}

	/**
	 * Handles a packet whose first 4 bytes are a length that spans the whole rest of the packet
	 * while Annex-B start codes sit inside it. Needs more than 8 bytes, consumes the given reader,
	 * swallows any exception, and reports whether the fragments were replaced.
	 */
	private final boolean repairWrappedNalUnits(RTPTrack rtpTrack, PacketFragmentListReader reader)
	{
		byte[] headerBuffer = new byte[5];
		int packetSize = getSize();
		boolean modified = false;
		if (reader.remaining() > 8)
		{
			try
			{

				reader.get(headerBuffer,0,4);
				
				int nalLen = BufferUtils.byteArrayToInt(headerBuffer,0,4);
				reader.get(headerBuffer,0,4);
				// Case one: the outer length covers everything after it and a 00 00 00 01 start
				// code follows it directly.
				if (nalLen == packetSize-4 && headerBuffer[0] == 0x00 && headerBuffer[1] == 0x00 && headerBuffer[2] == 0x00 && headerBuffer[3] == 0x01)
				{
					// length-wrapped packet with embedded start codes: replace start codes by lengths and drop the outer length
					
					byte[] bytesA = toArray();
					int lastOffset = -1;
					// Each start code is overwritten with the length of the unit after it.
					// Example: 20 bytes of [len 16][start][4 bytes][start][4 bytes]. The match at
					// 4 only records lastOffset. The match at 12 writes 12-4-4=4 at 4, and after
					// the loop 20-12-4=4 is written at 12.
					for(int i=4;i<bytesA.length-4;i++)
					{
						if (bytesA[i] == 0x00 && bytesA[i+1] == 0x00 && bytesA[i+2] == 0x00 && bytesA[i+3] == 0x01)
						{
							if (lastOffset >= 0)
								BufferUtils.intToByteArray(i-lastOffset-4, bytesA, lastOffset, 4);
							lastOffset = i;
						}
					}
					
					if (lastOffset >=0)
						BufferUtils.intToByteArray(bytesA.length-lastOffset-4, bytesA, lastOffset, 4);
					
					fragments.clear();
					// Offset 4 drops the outer length, so the packet now starts at the first
					// rewritten length.
					fragments.add(new PacketFragment(bytesA,4,bytesA.length-4));
					size = bytesA.length-4;
					modified = true;
				}
				
				// headerBuffer now holds packet bytes 4 to 7, so this is the NAL type of the byte
				// after the outer length.
				int type = headerBuffer[0]& 0x1F;
				
				String allTracks = rtpTrack.getTrackInfo(JSON.equals("", 1354 / 194));
				if (allTracks == null)
					allTracks = "";
				
				// Case two runs only when the track info string is empty or absent, the outer
				// length still covers the rest, and the first unit is not a slice (type 1 or 5).
				if (allTracks.equals("") && nalLen == packetSize-4 && type != 0x01 && type != 0x05)
				{
					// replace embedded start codes by lengths, keeping the leading length
					
					byte[] bytesA = toArray();
					
					// lastOffset starts at 0, so the leading length is rewritten to reach the
					// first embedded start code, and each start code after it becomes a length as
					// in case one.
					int lastOffset = 0;
					for(int i=4;i<bytesA.length-4;i++)
					{
						if (bytesA[i] == 0x00 && bytesA[i+1] == 0x00 && bytesA[i+2] == 0x00 && bytesA[i+3] == 0x01)
						{
							if (lastOffset >= 0)
								BufferUtils.intToByteArray(i-lastOffset-4, bytesA, lastOffset, 4);
							lastOffset = i;
						}
					}
					
					if (lastOffset >=0)
						BufferUtils.intToByteArray(bytesA.length-lastOffset-4, bytesA, lastOffset, 4);
					
					fragments.clear();
					fragments.add(new PacketFragment(bytesA,0,bytesA.length));
					size = bytesA.length;
					modified = true;
				}

				
			}
			catch(Exception e)
			{
			}
		}
		return modified;
	}
	
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		int nalLen = 0;
		byte[] headerBuffer = new byte[5];
		int packetSize = getSize();

		PacketFragmentListReader reader = new PacketFragmentListReader(fragments, packetSize);
		
		if (fixH264WrappingProblems)
		{
			// The repair consumed the reader and may have replaced the fragments, so size and the
			// reader are taken again.
			repairWrappedNalUnits(rtpTrack, reader);

			packetSize = getSize();
			
			reader = new PacketFragmentListReader(fragments, packetSize);				
		}

		while (reader.remaining() >= 5)
		{
			// Five bytes per unit: a 4-byte length, then the NAL header byte, which the length
			// includes, so nalLen-1 bytes of the unit remain.
			reader.get(headerBuffer);
			nalLen = BufferUtils.byteArrayToInt(headerBuffer,0,4);
			int type = headerBuffer[4]& 0x1F;

			// invalid NAL unit length
			if (nalLen < 0 || nalLen-1 > reader.remaining())
				break;

			// Counts unit bytes already consumed after the header, so the skip below moves only
			// past the rest. Example: an SPS with nalLen 10 reads 9 bytes, so the skip is 0.
			int vidDataRead = 0;
			if (nalLen > 1 && (type == 0x07 || type == 0x08))	// SPS, PPS
			{
				if (reader.remaining() >= nalLen-1-vidDataRead)
				{
					byte[] nalUnit = new byte[nalLen];
					nalUnit[0] = headerBuffer[4];
					
					vidDataRead = nalUnit.length-1;
					reader.get(nalUnit,1,vidDataRead);
					
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();

					// A later SPS replaces an earlier one, while each PPS is appended.
					if (type == 0x07)
						codecConfigInfo.sps = nalUnit;
					else if (type == 0x08)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(nalUnit);
					}
				}
			}
			else if (nalLen > 1 && (type == 0x09)) // AUD
			{
				if (reader.remaining() >= nalLen-1-vidDataRead)
				{
					byte[] nalUnit = new byte[nalLen];
					nalUnit[0] = headerBuffer[4];
					vidDataRead+=nalUnit.length-1;
					reader.get(nalUnit,1,vidDataRead);
					
					// The AUD payload is scanned from index 3 for start-code-delimited units; see
					// decodeAud.
					AudDecode audDecode = decodeAud(nalUnit, 3, nalUnit.length-3);
					
					if (audDecode.isKeyFrame) // Key frame
						frameType = 1;
					
					if (audDecode.codecConfigInfo != null)
						codecConfigInfo = audDecode.codecConfigInfo;
					
				}
			}
			
			if (reader.remaining() < nalLen-1-vidDataRead)	// parsing error
				break;
				
			reader.skip(nalLen-1-vidDataRead);
			
			if (reader.remaining() == 0)
				break;
		}
		if (codecConfigInfo != null)
		{
			// Missing parts fall back to those stored on the track; a null track leaves them
			// missing, and the result becomes null.
			if (codecConfigInfo.sps == null && rtpTrack != null)
				codecConfigInfo.sps = rtpTrack.getSPS();
			if (codecConfigInfo.ppss == null && rtpTrack != null)
				codecConfigInfo.ppss = rtpTrack.getPPS();

			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}
		return codecConfigInfo;
	}

	/**
	 * Result of scanning an AUD payload: whether a key frame was seen, and any SPS and PPS found.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}

	/**
	 * Classifies one unit: type 5 marks a key frame, types 7 and 8 are copied into the config, and
	 * type 1 has its slice type decoded. Other types and empty units are ignored.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] nalUnit, int offset,int len)
	{
		if (len < 1)
			return ;

		int type = nalUnit[offset] & 0x1F;

		if (type == 5)	// IDR Frame
		{
			audDecode.isKeyFrame = true;
		}
		else if (type == 7 || type == 8) // SPS, PPS
		{
			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();									
			
			byte[] nalUnitCopy = new byte[len];
			System.arraycopy(nalUnit, offset, nalUnitCopy, 0, len);
			if (type == 7)
			{
				audDecode.codecConfigInfo.sps = nalUnitCopy;
			}
			else if (type == 8)	
			{
				if (audDecode.codecConfigInfo.ppss == null)
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
				audDecode.codecConfigInfo.ppss.add(nalUnitCopy);
			}
		}
		else if (type == 1)				
		{
			// Copies up to 20 bytes from index 1 of the array, dropping each 03 byte that follows
			// two zero bytes, so the Exp-Golomb fields read below are not corrupted by emulation
			// bytes.
			byte[] data = new byte[20];
			int byteCount = 0;
			for(int i=1;i<data.length+1 && i<nalUnit.length;i++)
			{
				if (i<2 || nalUnit[i] != 3 || nalUnit[i-1] != 0 || nalUnit[i-2] != 0)
				{
					data[byteCount] = nalUnit[i];
					byteCount++;
				}
			}
			
			BitReader sliceb = new BitReader(data,byteCount);
			sliceb.readExpGolomb();		// first_mb_in_slice
			int sliceType = sliceb.readExpGolomb();
			if (sliceType==2 || sliceType==7)
				audDecode.isKeyFrame = true;
		}
	}
	
	/**
	 * Splits nalUnit[offset, offset+len) on 3-byte 00 00 01 start codes; each unit runs up to the
	 * next start code, and the last runs to the end. Example: 00 00 01 65 AA 00 00 01 67 BB with
	 * len 10: the match at 0 sets the start to 3, the match at 5 decodes 65 AA, and after the loop
	 * 67 BB is decoded from 8 with length 2.
	 */
	public AudDecode decodeAud(byte[] nalUnit, int offset, int len)
	{
		AudDecode audDecode = new AudDecode();
		int counter = 0;

		int lastSliceStartOffset = -1;
		for (int i = 0; i < len - 3; i++)
		{
			if (nalUnit[offset+i] == 0x00 && 
					nalUnit[offset+i+1] == 0x00 && 
					nalUnit[offset+i+2] == 0x01)
			{
				if (lastSliceStartOffset >= 0)
				{
					counter++;
					decodeAudNALUnit(audDecode, nalUnit, offset+lastSliceStartOffset, i - lastSliceStartOffset);
				}

				lastSliceStartOffset = i + 3;
			}
		}

		// A start is always at least 3 once found, so this is true only if some start code was
		// seen.
		if (lastSliceStartOffset > 0)
		{
			counter++;
			decodeAudNALUnit(audDecode, nalUnit, offset+lastSliceStartOffset, len-lastSliceStartOffset);
		}
		return audDecode;
	}

	/**
	 * Reads the filter, slice-key, config-change and debug settings, using the current field
	 * values as defaults except the filter, which defaults to 0. The debug setting also turns
	 * debugLog on. Lookups stop after the first non-null stream; with a null stream they are
	 * retried on the next write.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
			nalUnitFilter = stream.getProperties().getPropertyInt(Base64.endsWith(43 * 35, ""), 0);

			isISliceKey = stream.getProperties().getPropertyBoolean(Base64.endsWith(6 - -41, ""), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(JSON.equals("", -34 - 10), isAllISliceKey);

			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.endsWith(107 + 62, ""), sendCodecConfigChanges); 
			
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(JSON.equals("", 714 / 130), isRTPPacketDebug);
			if (isRTPPacketDebug)
				debugLog = true;
			
			getProperties = false;
		}			
	}
	
	/**
	 * Converts Annex-B framing to 4-byte length prefixes. It leaves the packet untouched when it
	 * is shorter than 4 bytes or does not begin with a start code.
	 */
	public void h264StartCodesToLengths()
	{
		int size = getSize();
		byte[] data = new byte[size];
		int p = 0;
		for(IPacketFragment f:fragments)
		{
			System.arraycopy(f.getBuffer(), f.getOffset(), data, p, f.getLen());
			p += f.getLen();
		}
		
		if (size >= 4)
		{
			// 4 byte start code
			if (data[0] == 0x00 && data[1] == 0x00 && data[2] == 0x00 && data[3] == 0x01)
			{
				// 4-byte start codes are rewritten in place, so the total length is unchanged.
				// Example: 13 bytes as [start][3 bytes][start][2 bytes]: the match at 7 writes
				// 7-0-4=3 at 0, and after the loop 13-7-4=2 is written at 7.
				int lastOffset = 0;
				for(int i=4;i<data.length-4;i++)
				{
					if (data[i] == 0x00 && data[i+1] == 0x00 && data[i+2] == 0x00 && data[i+3] == 0x01)
					{
						if (lastOffset >= 0)
							BufferUtils.intToByteArray(i-lastOffset-4, data, lastOffset, 4);
						lastOffset = i;
					}
				}
				
				if (lastOffset >=0)
					BufferUtils.intToByteArray(data.length-lastOffset-4, data, lastOffset, 4);
				
				fragments.clear();
				fragments.add(new PacketFragment(data,0,data.length));
				this.size = data.length;
			}
			// 3 byte start code
			else if (data[0] == 0x00 && data[1] == 0x00 && data[2] == 0x01)
			{
				// A 3-byte start code cannot hold a 4-byte length, so each unit becomes a new
				// length fragment followed by a slice of data. Example: 9 bytes as [start][2
				// bytes][start][1 byte] give lengths 2 and 1 and a size of 4+2+4+1=11.
				fragments.clear();
				this.size = 0;
				int lastOffset = 0;
				for(int i=3;i<data.length-3;i++)
				{
					if (data[i] == 0x00 && data[i+1] == 0x00 && data[i+2] == 0x01)
					{
						if (lastOffset >= 0)
						{
							int len = i-lastOffset-3;
							byte[] headerData = BufferUtils.intToByteArray(len, 4);
							this.fragments.add(new PacketFragment(headerData,0,headerData.length));
							this.fragments.add(new PacketFragment(data,lastOffset+3,len));
							this.size += headerData.length+len;
						}
						lastOffset = i;
					}
				}
				
				if (lastOffset >=0)
				{
					int len = data.length-lastOffset-3;
					byte[] headerData = BufferUtils.intToByteArray(len, 4);
					this.fragments.add(new PacketFragment(headerData,0,headerData.length));
					this.fragments.add(new PacketFragment(data,lastOffset+3,len));
					this.size += headerData.length+len;
				}
			}
		}
	}
	
	/**
	 * Returns at once when isDataStreamBuffered is true. For H.264 video it parses and classifies
	 * the units, then writes the header and payload to the stream when one exists. All exceptions
	 * are caught and logged here.
	 */
	public void write(RTPTrack rtpTrack, long normalizedTC, boolean isDataStreamBuffered)
	{
		if (isDataStreamBuffered)
			return;
		
		try
		{
			byte[] header = null;

			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			
			boolean isWritable = true;
			
			// Must run before parsing, because the filter and slice-key flags it loads steer the
			// loop below.
			loadStreamProperties(stream);
			
			if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				if (codec == IVHost.CODEC_VIDEO_H264)
				{
					// Inter frame unless a unit below marks a key or disposable frame.
					frameType = 2;
					
					byte[] headerBuffer = new byte[5];
					byte[] sliceHeaderBuffer = new byte[20];
					byte[] sliceData = new byte[20];
					
					int packetSize = getSize();

					PacketFragmentListReader reader = new PacketFragmentListReader(fragments, packetSize);
					
					if (fixH264WrappingProblems)
					{
						repairWrappedNalUnits(rtpTrack, reader);

						packetSize = getSize();
						
						reader = new PacketFragmentListReader(fragments, packetSize);				
					}
					
					RTPPacketCodecConfigInfo codecConfigInfo = null;
					
					String nalTypeStr = "";
					int nalListNext = 0;
					List<IPacketFragment> nalNewFragments = null;
					if (nalUnitFilter > 0)
						nalNewFragments = new ArrayList<IPacketFragment>();
					
					// only written if at least one slice, AUD or SEI NAL unit is found
					isWritable = false;
					
					do
					{
						// A trailing partial header: the fragments are trimmed to the bytes
						// consumed so far, and size follows.
						if (reader.remaining() < 5)
						{
							int bc = reader.count();
							if (bc < 0)
								bc = 0;
							if (bc > 0)
								PacketFragmentListReader.trim(fragments, bc);
							this.size = bc;
							if (!isDataStreamBuffered)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.equals("", 412 / 75));
							break;
						}
						
						// Byte position of this unit's length prefix; together with fLen, which
						// covers the prefix and the unit, it locates the unit for the filter.
						int fBase = reader.count();
						
						reader.get(headerBuffer);
						
						int nalLen = BufferUtils.byteArrayToInt(headerBuffer,0,4);
						int nalBytePattern = headerBuffer[4]& 0xFF;
						int type = nalBytePattern & 0x1F;

						// invalid NAL unit length
						if (nalLen-1 > reader.remaining() || nalLen < 0)
						{
							break;
						}
						
						int fLen = nalLen+4;
						
						if (debugLog)
						{
							nalTypeStr = JSON.equals("", 117 + 113)+Integer.toHexString(nalBytePattern)+JSON.equals("", 25 * 33)+nalLen+""+packetSize+Base64.endsWith(60 - -25, "")+H264Utils.nalUnitTypeToStr(type);
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(nalTypeStr);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(nalTypeStr);
						}

						int vidDataRead = 0;
						boolean pr1 = false;
						
						if (type == 12)
						{
							pr1 = true;
							
						}
						
						if (type == 5)
						{
							frameType = 1;
							isWritable = true;
						}
						else if (type == 9) // AUD
						{

							isWritable = true;
							
							if (reader.remaining() >= nalLen-1-vidDataRead)
							{
								byte[] nalUnit = new byte[nalLen];
								nalUnit[0] = (byte)nalBytePattern;
								vidDataRead+=nalUnit.length-1;
								reader.get(nalUnit,1,vidDataRead);
								
								AudDecode audDecode = decodeAud(nalUnit, 3, nalUnit.length-3);
								
								if (audDecode.isKeyFrame) // Key frame
									frameType = 1;
								
								if (audDecode.codecConfigInfo != null)
									codecConfigInfo = audDecode.codecConfigInfo;
							}
						}
						else if (type == 7) //SPS
						{
							if (reader.remaining() >= nalLen-1-vidDataRead)
							{

								byte[] nalUnit = new byte[nalLen];
								nalUnit[0] = (byte)nalBytePattern;
								vidDataRead+=nalUnit.length-1;
								reader.get(nalUnit,1,vidDataRead);
								
								if (codecConfigInfo == null)
									codecConfigInfo = new RTPPacketCodecConfigInfo();
								
								codecConfigInfo.sps = nalUnit;

								pr1 = true;
							}
						}
						else if (type == 8) // PPS
						{
							if (reader.remaining() >= nalLen-1-vidDataRead)
							{
								byte[] nalUnit = new byte[nalLen];
								nalUnit[0] = (byte)nalBytePattern;
								vidDataRead+=nalUnit.length-1;
								reader.get(nalUnit,1,vidDataRead);
								
								if (codecConfigInfo == null)
									codecConfigInfo = new RTPPacketCodecConfigInfo();
								
								if (codecConfigInfo.ppss == null)
									codecConfigInfo.ppss = new ArrayList<byte[]>();
								codecConfigInfo.ppss.add(nalUnit);

								pr1 = true;
							}
						}
						else if (type == 1) // non-IDR slice
						{
							isWritable = true;
							// Reads at most 20 bytes, limited by what remains and by the unit's
							// own length, which is enough for the first two slice header fields.
							vidDataRead = sliceData.length;
							if (vidDataRead > reader.remaining())
								vidDataRead = reader.remaining();
							if (vidDataRead > nalLen-1)
								vidDataRead = nalLen-1;
							reader.get(sliceData,0,vidDataRead);
							
							byte[] data = sliceHeaderBuffer;
							
							int byteCount = 0;
							for(int i=0;i<vidDataRead;i++)
							{
								if (i<2 || sliceData[i] != 3 || sliceData[i-1] != 0 || sliceData[i-2] != 0)
								{
									data[byteCount] = sliceData[i];
									byteCount++;
								}
							}
							BitReader sliceb = new BitReader(data,byteCount);
							sliceb.readExpGolomb();		// first_mb_in_slice
							int sliceType = sliceb.readExpGolomb();
							
							if (sliceType==2 || sliceType==7)
							{
								if (isISliceKey)
									frameType = 1;
								else
									frameType = 2;
							}
							else if (sliceType==1 || sliceType==6)
							{
								// disposable interframe
								frameType = 3;
							}
							
							if (isAllISliceKey)
								frameType = 1;

							if (debugLog)
							{
								nalTypeStr = JSON.equals("", 554 / 136)+sliceType+JSON.equals("", 105 + 50)+frameType+""+FLVUtils.frameTypeToString(frameType)+JSON.equals("", -55 - -21)+isISliceKey+Base64.endsWith(15 * 41, "")+isAllISliceKey;
								if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(nalTypeStr);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(nalTypeStr);
							}
						}
						else if (type <= 6)
						{
							isWritable = true;
						}
						
						if (nalNewFragments != null)
						{
							// Positions are recorded with a null buffer and are pointed at a
							// flattened copy after the loop. Example: a filter of 6 keeps slices
							// of types 1 to 5 and drops SEI, SPS, PPS and AUD.
							if (type < nalUnitFilter)							
								nalNewFragments.add(new PacketFragment(null, fBase, fLen));
							else
								nalListNext = 1;
						}
						
						// The unit claims more bytes than remain, so the packet is cut back to the
						// bytes before this unit: the count minus its 5 header bytes and whatever
						// was read of its body.
						if (reader.remaining() < nalLen-1-vidDataRead)	// parsing error
						{
							int bc = reader.count();
							bc -= 5;
							bc -= vidDataRead;
							if (bc < 0)
								bc = 0;
							if (bc > 0)
								PacketFragmentListReader.trim(fragments, bc);
							this.size = bc;
							if (!isDataStreamBuffered)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.endsWith(337 / 54, ""));
							break;
						}
						
						reader.skip(nalLen-1-vidDataRead);
					}
					while (reader.remaining() != 0);
					
					// keep only NAL units below the filter type
					if (nalNewFragments != null)
					{
						// Runs only when at least one unit was dropped; otherwise the original
						// fragments stay.
						if (nalListNext != 0 && this.getSize() >= 0)
						{
							byte[] data = new byte[this.getSize()];
							
							int c = 0;
							for(IPacketFragment f:fragments)
							{
								int len = f.getLen();
								System.arraycopy(f.getBuffer(), f.getOffset(), data, c, len);
								c+=len;
							}

							int sz = 0;
							for(IPacketFragment pf:nalNewFragments)
							{
								pf.setBuffer(data);
								sz += pf.getLen();
							}
							
							size = sz;
							// From here on the packet consists of only the kept units, all sharing
							// the new data array.
							fragments = nalNewFragments;
						}
					}
					
					if (codecConfigInfo != null)
					{
						boolean isCodecConfigValid = false;
						boolean isCodecConfigChanged = false;
						byte[] codec_config = null;
						
						if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
						{
							
							byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
							// The track's profile-level bytes go into the formatted config along
							// with the SPS and PPS.
							codec_config = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
							if (codec_config != null)
							{
								byte[] oldCodecConfig = rtpTrack.getCodecConfig();
								// The first config seen is always stored and written. Later ones
								// are compared byte for byte, stored when different, and written
								// only if sendCodecConfigChanges is on.
								if (oldCodecConfig == null)
								{
									isCodecConfigValid = true;
									isCodecConfigChanged = true;
								}
								else 
								{		
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo oldCci = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
										
										H264CodecConfigParts ccp = H264Utils.breakApartAVCC(codec_config, 0, codec_config.length);
										
										String s = "";
										if (ccp != null)
										{
											
											String pIdStr = ccp.getProfileLevelIdStr();
											if (pIdStr.length() > 0)
												s+=Base64.endsWith(-13 - 20, "")+pIdStr.toUpperCase();
											String pSetsStr = ccp.getSpropParameterSetsStr();
											if (pSetsStr.length() > 0)
												s+=JSON.equals("", 106 - 51)+pSetsStr;
										}
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.endsWith(753 / 200, "")+s);
										
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.endsWith(50 + 107, "")+BufferUtils.encodeHexString(codecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.equals("", 36 - -37)+BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.equals("", -53 - -23) + oldCci.toString());
									}
						
									isCodecConfigChanged = !Arrays.equals(oldCodecConfig, codec_config);
									
									if (sendCodecConfigChanges)
									{
										isCodecConfigValid = !Arrays.equals(oldCodecConfig, codec_config);
									}
								}
									
							}
							
						}

						if (isCodecConfigChanged)
						{
							rtpTrack.setCodecConfig(codec_config);
						}
							
						if (isCodecConfigValid)
						{
							RTPUtils.writeCodecConfig(rtpTrack, normalizedTC, codec_config);
						}
					}

				}
				
				// video header
				switch (codec)
				{
					case IVHost.CODEC_VIDEO_H264:
					case IVHost.CODEC_VIDEO_VP8:
					case IVHost.CODEC_VIDEO_MPEG4:
					case IVHost.CODEC_VIDEO_MPEG2:
						header = new byte[5];
						// Frame type in the high nibble and codec in the low one. Example:
						// frameType 1 gives 0x10 plus the codec value.
						header[0] = (byte) (codec + (frameType << 4));
						header[1] = 0x01;	// avc nalu
						// Example: a timeoffset of 0x012345 gives bytes 01 23 45; higher bits are
						// dropped.
						header[2] = (byte)((timeoffset>>16)&0xFF);
						header[3] = (byte)((timeoffset>> 8)&0xFF);
						header[4] = (byte)((timeoffset>> 0)&0xFF);
						break;
					default:
						header = new byte[1];
						header[0] = (byte) (codec + (frameType << 4));
						break;
				}
			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				// audio header
				switch (codec)
				{
					case IVHost.CODEC_AUDIO_AAC:
						header = new byte[2];
						// For audio the codec takes the high nibble, and frameType is added below
						// it.
						header[0] = (byte) ((codec << 4) + frameType);
						header[1] = 0x01; // AAC data (not sequence configuration header)
						break;
					default:
						header = new byte[1];
						header[0] = (byte) ((codec << 4) + frameType);
				}
			}

			// Audio and data packets keep the true value; only H.264 parsing clears it.
			if (!isWritable)
			{
				return;
			}
			
			if (getSize() <= 0)
			{
				return;
			}
			
			
			// The size announced to the stream covers the header and the payload.
			int messageSize = getSize();
			if (header != null)
				messageSize += header.length;
			
			if (stream != null)
			{
				// Metadata is checked against this timecode before any packet data is started.
				rtpTrack.checkSendMetadata(normalizedTC);
				
				if (debugLog)
				{
					String dataType = Base64.endsWith(11 * 19, "");
					if (type == IVHost.CONTENTTYPE_VIDEO)
						dataType = Base64.endsWith(24 + 112, "");
					
					String extra = "";
					if (type == IVHost.CONTENTTYPE_VIDEO)
						extra = Base64.endsWith(3 + 41, "")+(frameType==1);
					
					String bufMsg = JSON.equals("", 238 / 55)+dataType+Base64.endsWith(58 + 12, "")+messageSize+Base64.endsWith(43 * 37, "")+normalizedTC+""+timecode+""+System.currentTimeMillis()+""+timeoffset+extra;
					if (isRTPPacketDebug)
						WMSLoggerFactory.getLogger(RTPPacket.class).info(bufMsg);
					else
						WMSLoggerFactory.getLogger(RTPPacket.class).debug(bufMsg);
				}
				
				byte[] bytes = null;
				int cou = 0;
				
				if (type == IVHost.CONTENTTYPE_VIDEO)
				{
					int totalSize = header.length;
					for (IPacketFragment f : fragments) 
						totalSize += f.getLen();
					
					// Each branch sets the timecode and size before starting the packet, then adds
					// the header; the payload is added in the loop below.
					stream.setVideoTC(normalizedTC, true);
					stream.setVideoSize(messageSize);
					stream.startVideoPacket();
					stream.addVideoData(header, 0, header.length);

				}
				else if (type == IVHost.CONTENTTYPE_AUDIO)
				{
					stream.setAudioTC(normalizedTC, true);
					stream.setAudioSize(messageSize);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
				}
				else if (type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3)
				{
					stream.setDataType(type);
					stream.setDataTC(normalizedTC, true);
					stream.setDataSize(messageSize);
					stream.startDataPacket();

					// The header is null for data packets, since neither the video nor the audio
					// branch built one.
					if (header != null)
					{
						stream.addDataData(header, 0, header.length);
					}
				}

				
				for (IPacketFragment f : fragments)
				{
					// Empty fragments, such as those left by trimming, are skipped.
					if (f.getLen() <= 0)
						continue;

					if (type == IVHost.CONTENTTYPE_VIDEO)
					{
						if (bytes != null)
						{
							System.arraycopy(f.getBuffer(), f.getOffset(), bytes, cou, f.getLen());
							cou += f.getLen();
						}

						stream.addVideoData(f.getBuffer(), f.getOffset(), f.getLen());
					}
					else if (type == IVHost.CONTENTTYPE_AUDIO)
						stream.addAudioData(f.getBuffer(), f.getOffset(), f.getLen());
					else if (type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3)
						stream.addDataData(f.getBuffer(), f.getOffset(), f.getLen());
				}

				if (bytes != null)
				{
					int bb = 0;
					int mm = 0;
					int nalCount = 0;

					while (bytes.length-bb >= 5)
					{
						int s = BufferUtils.byteArrayToInt(bytes,bb,4);
						int nalBytePattern = bytes[bb+4]& 0xFF;

						int type = nalBytePattern & 0x1F;
						
						int nal_ref_idc = (nalBytePattern >> 5) & 0x7;
						if (nal_ref_idc > mm)
							mm = nal_ref_idc;
						
						bb += s+4;
						nalCount++;
						
						if (bb >= bytes.length)
							break;
					}
					
					if (bb != bytes.length)
						return;
					return;
				}
			}
		}
		catch (Exception e)
		{
			// Failures are only logged, so a bad packet does not stop the caller.
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.endsWith(15 * 57, "")+e.toString());
			e.printStackTrace();
		}
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	/**
	 * When false, write and getH264CodecConfigInfo parse the fragments as they are, with no repair
	 * pass.
	 */
	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

}
