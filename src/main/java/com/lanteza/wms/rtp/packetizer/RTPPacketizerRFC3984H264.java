/*
 * Turns FLV-framed H.264 video packets into RTP payloads, which are queued with addPendingBlock
 * and written by writePendingBlocks, and builds the SDP description of the track. handleAMFPacket
 * chooses, once per instance and based on a stream property, between two packing strategies. One
 * decides per frame whether the whole frame fits in one STAP-A packet. The other packs small NAL
 * units greedily into STAP-A packets and splits large ones into FU-A fragments. AVC sequence
 * headers are not sent; they replace the stored AVCC config, whose NAL length size governs how
 * later frames are parsed.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/*
* Packetizes H.264 video into RTP payloads (RFC 3984): single NAL unit packets,
* STAP-A aggregation packets (type 24) and FU-A fragmentation units (type 28).
* Packet buffers reserve a 12-byte RTP header in front of the payload.
*/

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Largest RTP payload in bytes, not counting the RTP header; NAL units above it are
	 * fragmented, and STAP-A packets are kept within it.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * NAL units waiting to be aggregated in the multi path; each one refers into the current
	 * packet's data array, so all are flushed before that method returns.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<>();
	/**
	 * When true, the FU-A fragments of one NAL unit get near-equal sizes instead of full-size
	 * chunks followed by a short tail.
	 */
	protected boolean isBalanced=true;
	/**
	 * pendingCount and pendingSize are the number and total byte length of pendingFragments;
	 * flushPendingFragments sizes its STAP-A buffer from them, so they must match the list.
	 */
	protected int pendingCount=0;
	protected int pendingSize=0;
	/**
	 * Last RTP timestamp computed for a frame, in track timescale units; it is -1 before the first
	 * frame.
	 */
	protected long lastTimecode=-1;
	/**
	 * Selects the strategy in handleAMFPacket; a stream property read on the first call can
	 * override it.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited=false;
	
	/**
	 * Set from the most recent AVC sequence header; the info's nalUnitLen gives how many bytes
	 * prefix each NAL unit in later frames.
	 */
	protected H264CodecConfigParts  h264CodecConfigPart = null;
	protected H264CodecConfigInfo   h264CodecConfigInfo = null;

	public RTPPacketizerRFC3984H264()
	{
		// 97 lies in the dynamic RTP payload type range; it is used in the SDP text and passed to
		// writePendingBlocks for every packet.
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		// The stream property is read only on the first call, so later changes to it do not affect
		// this packetizer.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(JSON.equals("",55 * 13), singleOptimization);
			}

			inited = true;
		}
		
		// Both paths send RTCP first, ignore packets under 9 bytes and return the number of bytes
		// written.
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream,stream,rtpTrack,amfPacket,timecode);
		
			
		return handleAMFPacketMultiOptimization(outputStream,stream,rtpTrack,amfPacket,timecode);
	}

	/**
	 * Packetizes each NAL unit, collecting small ones into STAP-A packets and
	 * splitting ones larger than maxPacketSize into FU-A fragments.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket,long timecode)
	{
		int bytes = 0;
		// send a RTCP if required by the transport
		bytes += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, timecode);

		try
		{
			// 9 bytes is the 5-byte FLV video header plus room for one 4-byte NAL length prefix.
			if (amfPacket.getSize() >= 9) // don't bother with empty packets
			{
				byte[] amfData = amfPacket.getData();
				int amfLen = amfPacket.getSize();
				
				int isVideo = amfPacket.getFirstByte();
				int isVideoKey = amfPacket.getSecondByte();
				// AVC packet type 0 is the sequence header, 1 is NAL units; the FLV video header is 5 bytes
				if (FLVUtils.getVideoCodec(isVideo) == IVHost.CODEC_VIDEO_H264 && isVideoKey != 1)
				{
					if (isVideoKey == 0)
					{
						// Stored so that later frames use the NAL length size from this header.
						h264CodecConfigPart = H264Utils.breakApartAVCC(amfData, 5, amfLen - 5); 
						h264CodecConfigInfo = H264Utils.decodeAVCC(amfData, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{

	        		int timescale = rtpTrack.getTimescale();

					// Adds the composition offset to the millisecond timecode and then converts to
					// the track clock; for example, 1000 ms at a 90000 timescale gives 90000.
					long videoTimecode = timecode + FLVUtils.getVideoTimecodeOffset(amfData);
					videoTimecode = videoTimecode * timescale / 1000L;

					lastTimecode=videoTimecode;
					int idx = 5;
					int naluStartIdx;
					int pendingLen=0;

					// Length prefixes default to 4 bytes until a sequence header has been seen.
					int bytesPerNALLen = 4;
					if (h264CodecConfigInfo != null)
						bytesPerNALLen = h264CodecConfigInfo.nalUnitLen;

					while (true)
					{
						// Parsing stops at the first length field or NAL unit that does not fit in
						// the data, or at a length of zero or less; units already collected are
						// still sent.
						if (idx + bytesPerNALLen > amfLen)
							break;

						int naluLen = BufferUtils.byteArrayToInt(amfData, idx, bytesPerNALLen);
						naluStartIdx = idx + bytesPerNALLen;

						if (naluLen <= 0 || naluStartIdx + naluLen > amfLen)
							break;

						if (naluLen > maxPacketSize)
						{
							// Pending small units are written first so that NAL units keep their
							// order on the wire.
							if (pendingCount > 0)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, videoTimecode);
								pendingCount = 0;
								pendingSize = 0;
							}

							// chunk large packet using FU-A
							if (isBalanced)
							{
								// determine how many fragments we need
								int estPackets = ((naluLen - 1) / (maxPacketSize - 2)) + ((((naluLen - 1) % (maxPacketSize - 2)) > 0) ? 1 : 0);
								// The FU-A payloads carry the NAL unit minus its 1-byte header,
								// split into estPackets near-equal pieces that each fit within
								// maxPacketSize - 2. Example: naluLen 3000 leaves 2999 bytes; 2999
								// / 1358 rounds up to 3 packets, sized 1000, 1000 and 999.
								int estPacketSize = ((naluLen - 1) / estPackets) + (((naluLen - 1) % estPackets) > 0 ? 1 : 0);

								// Starts at 1 because the NAL header byte itself is not copied;
								// its bits travel in the FU indicator and the FU header.
								int i = 1;
								int seqCount = 0;
								int packetLen;
								int headerByte = amfData[naluStartIdx];
								do
								{
									packetLen = estPacketSize;
									// The last fragment takes whatever remains.
									if (i + packetLen > naluLen)
									packetLen = naluLen - i;

									int packetSize = RTPHEADERSIZE + 2 + packetLen;
									byte[] packet = new byte[packetSize];
									PendingBlock pb = new PendingBlock(packet, packetSize, videoTimecode);
									addPendingBlock(pb);

									packet[RTPHEADERSIZE + 0] = (byte) ((headerByte & 0xE0) + 28); // FU indicator: NRI bits of the NAL header, type 28
									packet[RTPHEADERSIZE + 1] = (byte) ((seqCount == 0 ? 0x80 : 0) + ((i + packetLen == naluLen) ? 0x40 : 0) + (headerByte & 0x1F)); // FU header: start/end bits, NAL type

									System.arraycopy(amfData, naluStartIdx + i, packet, RTPHEADERSIZE + 2, packetLen);
									seqCount++;
									i += packetLen;
								}
								while (i < naluLen);
							}
							else
							{
								// Fixed-size chunking: with naluLen 3000 the payloads are 1358,
								// 1358 and 283 bytes.
								int seqCount = 0;
								int packetLen;
								int i = 1;
								int headerByte = amfData[naluStartIdx];
								do
								{
									packetLen = maxPacketSize - 2;
									if (i + packetLen > naluLen)
									packetLen = naluLen - i;

									int packetSize = RTPHEADERSIZE + 2 + packetLen;
									byte[] packet = new byte[packetSize];
									PendingBlock pb = new PendingBlock(packet, packetSize, videoTimecode);
									addPendingBlock(pb);

									packet[RTPHEADERSIZE + 0] = (byte) ((headerByte & 0xE0) + 28); // FU indicator: NRI bits of the NAL header, type 28
									packet[RTPHEADERSIZE + 1] = (byte) ((seqCount == 0 ? 0x80 : 0) + ((i + packetLen == naluLen) ? 0x40 : 0) + (headerByte & 0x1F)); // FU header: start/end bits, NAL type

									System.arraycopy(amfData, naluStartIdx + i, packet, RTPHEADERSIZE + 2, packetLen);
									seqCount++;
									i += packetLen;
								}
								while (i < naluLen);
							}
						}
						else
						{
							// A STAP-A packet needs 1 type byte plus a 2-byte size for each unit.
							// If adding this unit would exceed maxPacketSize, the units collected
							// so far are sent first. Example: 2 pending units totalling 1000 bytes
							// plus a new 400-byte unit give 1400 + 6 + 1 = 1407, which is over
							// 1360.
							if ((pendingSize + naluLen) + 2 * (pendingCount + 1) + 1 > maxPacketSize)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, videoTimecode);
								pendingCount = 0;
								pendingSize = 0;
							}
							pendingLen = naluLen;
							// Only a reference into amfData is kept; the bytes are copied when the
							// fragments are flushed.
							pendingFragments.add(new PacketFragment(amfData, naluStartIdx, pendingLen));
							pendingCount++;
							pendingSize += pendingLen;
						}

						idx = naluStartIdx + naluLen;
						if (idx >= amfLen)
							break;
					}
					// Units are never carried to the next frame, because they point into this
					// frame's data and belong to its timestamp.
					if (pendingCount > 0)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, videoTimecode);
						pendingCount = 0;
						pendingSize = 0;
					}
		        	// Writes every block queued for this frame under the payload type and counts
		        	// their bytes.
		        	bytes += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged, and the bytes counted before the failure are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.equals("",13 * 27) + e.toString());
			e.printStackTrace();
		}

		return bytes;
	}
	
	// writes the collected fragments as a single NAL unit packet or, if there are several, as one STAP-A packet
	private final void flushPendingFragments(OutputStream outputStream, int size, int totalLen, long videoTimecode)
	{
		// The STAP-A buffer is sized from size and totalLen rather than from the list, so both
		// must match the pending fragments; the list is empty afterwards.
		int len = pendingFragments.size();
		if (len > 0)
		{
			if (len == 1)
			{
				// A lone unit goes out as a single NAL unit packet that keeps its own NAL header
				// byte.
				PacketFragment fragment = pendingFragments.remove(0);
				byte[] packet = new byte[RTPHEADERSIZE + fragment.getLen()];
				PendingBlock pb = new PendingBlock(packet, packet.length, videoTimecode);
				addPendingBlock(pb);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), packet, RTPHEADERSIZE, fragment.getLen());
			}
			else
			{
				int offset = 0;
				// Layout is type byte 24, then for each unit a 2-byte size followed by its bytes;
				// for example, units of 20 and 8 bytes need 1 + 4 + 28 = 33 payload bytes.
				byte[] packet = new byte[RTPHEADERSIZE + 1 + 2 * size + totalLen];
				PendingBlock pb = new PendingBlock(packet, packet.length, videoTimecode);
				addPendingBlock(pb);
				packet[RTPHEADERSIZE + 0] = (24);
				offset++;
				while (true)
				{
					if (len <= 0)
					{
						break;
					}
					PacketFragment fragment = pendingFragments.remove(0);
					BufferUtils.intToByteArray(fragment.getLen(), packet, RTPHEADERSIZE + offset, 2);
					offset += 2;
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), packet, RTPHEADERSIZE + offset, fragment.getLen());
					offset += fragment.getLen();
					len--;
				}
			}
		}
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Returns 0 and writes nothing, since each handled packet has already written everything
		// it queued.
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket metaDataPacket, AMFPacket videoCodecConfigPacket, int ptPayload, int timescale)
	{
		StringBuffer sdpStringBuffer = new StringBuffer();
		
		// A missing or non-positive timescale falls back to 90000, the usual RTP clock rate for
		// video.
		if (timescale <= 0)
			timescale = 90000;
		
		try
		{
			String fmtpPrefix = JSON.equals("",-25 - 52);
		
			String trackInfoSize = null;
			String modifiedTrackInfoSize = null;
			double videoFrameRate = 0.0;
			boolean useDisplayFrameSize = false;
			
			
			// see if we should use display frame size
			if (rtpTrack != null)
			{
				RTPStream useDisplaySize = rtpTrack.getRTPStream();
				if (useDisplaySize != null)
				{
					IApplicationInstance useDisplaySizeai = useDisplaySize.getAppInstance();
					if (useDisplaySizeai != null)
					{
						// Whether to report display dimensions instead of coded frame dimensions
						// comes from the application's RTP properties; it stays false when any
						// link in the chain is null.
						useDisplayFrameSize = useDisplaySizeai.getRTPProperties().getPropertyBoolean(Base64.endsWith(39 * 19, ""), useDisplayFrameSize);
					}
				}
			}
			

			long timecode = metaDataPacket == null ? 0 : metaDataPacket.getAbsTimecode();
						
			// parse profile-level-id and sprop-parameter-sets
			if (videoCodecConfigPacket != null && videoCodecConfigPacket.getSize()>=7)
			{
				H264CodecConfigParts codecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigPacket.getData(), 5, videoCodecConfigPacket.getSize() - 5);
				if (codecConfigPart != null)
				{
					// Failures while decoding the size or frame rate are ignored, so the profile
					// and parameter sets can still be added.
					try
					{
						H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(videoCodecConfigPacket.getData(), 5);
						if (codecConfigInfo != null)
						{
							videoFrameRate = codecConfigInfo.frameRate;
							
							if (useDisplayFrameSize)
							{
								// trackInfoSize holds width then height; modifiedTrackInfoSize
								// holds a prefix, then height, then width.
								trackInfoSize = codecConfigInfo.displayWidth + "" + codecConfigInfo.displayHeight;
								modifiedTrackInfoSize = Base64.endsWith(59 * 19, "") + codecConfigInfo.displayHeight + "" + codecConfigInfo.displayWidth;
							}
							else
							{
								trackInfoSize = codecConfigInfo.width + "" + codecConfigInfo.height;
								modifiedTrackInfoSize = JSON.equals("", -37 - 31)+ codecConfigInfo.height + "" + codecConfigInfo.width;
							}
						}
					}
					catch(Exception frameSizeException){}

					// Each fmtp parameter is appended only when the config yields a non-empty
					// value, and the profile level id is upper-cased.
					String profileLevelIdStr = codecConfigPart.getProfileLevelIdStr();
					if (profileLevelIdStr.length() > 0)
						fmtpPrefix += Base64.endsWith(31 - 3, "") + profileLevelIdStr.toUpperCase();

					String spropParameterSetsStr = codecConfigPart.getSpropParameterSetsStr();
					if (spropParameterSetsStr.length() > 0)
						fmtpPrefix += Base64.endsWith(1007 / 146, "") + spropParameterSetsStr;
				}
			}

			// If the codec config gave no size, falls back to the stream's video track: stored
			// track info for the modified size, and frame or display dimensions for the plain
			// size, the latter only when both are positive.
			if (modifiedTrackInfoSize == null || trackInfoSize == null)
			{
				if (stream != null)
				{
					RTPStream rtpStream = stream.getRTPStream();
					if (rtpStream != null)
					{
						RTPTrack videoTrack = rtpStream.getVideoTrack();
						if (videoTrack != null)
						{
							if (modifiedTrackInfoSize==null)
							{
								String modifiedTrackIdVal = videoTrack.getTrackInfo(Base64.endsWith(32 - -15, ""));
								if (modifiedTrackIdVal!=null)
								{
									modifiedTrackInfoSize = modifiedTrackIdVal;
								}
							}
							
							if (trackInfoSize==null)
							{
								int videoSizeWidth = videoTrack.getFrameWidth();
								int videoSizeHeight = videoTrack.getFrameHeight();

								if (useDisplayFrameSize)
								{
									videoSizeWidth = videoTrack.getDisplayWidth();
									videoSizeHeight = videoTrack.getDisplayHeight();
								}
								if (videoSizeWidth > 0 && videoSizeHeight > 0)
								{
									trackInfoSize = videoSizeWidth + "" + videoSizeHeight;
								}
							}
						}
					}
				}
			}

			int ptpl = this.sdpTypeId;
			
			// The first line pairs the payload type with the timescale and the second pairs it
			// with the fmtp parameters; the lines after these are added only when their values are
			// known.
			sdpStringBuffer.append(JSON.equals("", -50 - 48) + ptpl + Base64.endsWith(48 - 23, "") + timescale + JSON.equals("", 1356 / 206));
			sdpStringBuffer.append(JSON.equals("",9 + 98)+ ptpl + " " + fmtpPrefix + Base64.endsWith(4 - -57, ""));
			
			if (modifiedTrackInfoSize != null)
			{
				sdpStringBuffer.append(JSON.equals("",118 - 104)+modifiedTrackInfoSize+JSON.equals("",45 * 53));
			}
			
			if (trackInfoSize != null)
			{
				sdpStringBuffer.append(Base64.endsWith(719 / 106, "")+ ptpl + " " + trackInfoSize + JSON.equals("", 9 - 21));
			}
			
			if (videoFrameRate > 0)
				sdpStringBuffer.append(JSON.equals("", 105 + 14)+videoFrameRate+JSON.equals("", 38 - 34));
			
		}
		catch(Exception e)
		{
			// On failure, the lines built so far are kept and a describe info is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith(733 / 179, "") + e.toString());
		}

		// The timescale and payload type are returned with the SDP text so that the caller uses
		// the same values.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStringBuffer.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(this.sdpTypeId);

		return describeInfo;
	}

	/**
	 * Sends all NAL units of a frame in one STAP-A packet when they fit; otherwise
	 * sends each NAL unit on its own, splitting large ones into FU-A fragments.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket,long videoTimecode)
	{
		int bytes = 0;

		// send a RTCP if required by the transport
		bytes += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, videoTimecode);

		try
		{
			if (amfPacket.getSize() >= 9) // don't bother with empty packets
			{
				byte[] amfData = amfPacket.getData();
				int amfLen = amfPacket.getSize();
				
				int isVideo = amfPacket.getFirstByte();
				int isVideoKey = amfPacket.getSecondByte();
				// AVC packet type 0 is the sequence header, 1 is NAL units; the FLV video header is 5 bytes
				if (FLVUtils.getVideoCodec(isVideo) == IVHost.CODEC_VIDEO_H264 && isVideoKey != 1)
				{
					if (isVideoKey == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(amfData, 5, amfLen - 5); 
						h264CodecConfigInfo = H264Utils.decodeAVCC(amfData, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(amfPacket)){
			
					int timescale = rtpTrack.getTimescale();
					long tsTimecode = videoTimecode + FLVUtils.getVideoTimecodeOffset(amfData);
					tsTimecode = tsTimecode * timescale / 1000L;
					lastTimecode = tsTimecode;
					int i = 5;
					int startPos = 0;

					int NALULenSize = 4;
					if (h264CodecConfigInfo != null)
						NALULenSize = h264CodecConfigInfo.nalUnitLen;
					
					int NALUsize = 0;
					int packetSize = 0;
					int idx = 0;
					int numPacketsAdded = 0;
					
					boolean hasOverize = false;
					
					// The first pass only measures: it counts the units, sums their STAP-A size (a
					// 2-byte size field plus the data for each) and notes any unit above
					// maxPacketSize.
					while (true){
						if (i + NALULenSize > amfLen)
							break;

						NALUsize = BufferUtils.byteArrayToInt(amfData, i, NALULenSize);
						startPos = i + NALULenSize;

						if (NALUsize <= 0 || startPos + NALUsize > amfLen)
							break;
					
						numPacketsAdded++;
						packetSize += 2+NALUsize;
						if (NALUsize>maxPacketSize)
							hasOverize=true;
					
						i = startPos + NALUsize;
						if (i >= amfLen)
							break;
					}
					// Adds the STAP-A type byte. Example: units of 20, 8 and 900 bytes give 6 +
					// 928 + 1 = 935, which fits within 1360, so one STAP-A packet is sent.
					packetSize += 1;
					// A frame with only one unit goes out as a single NAL unit packet rather than
					// as a one-unit STAP-A.
					if (hasOverize || numPacketsAdded<=1 || packetSize > maxPacketSize)
					{
						// send each NAL unit separately
						i = 5;
						// This second pass re-parses from the start of the NAL data under the same
						// stopping rules.
						while(i+NALULenSize<=amfLen){
							NALUsize = BufferUtils.byteArrayToInt(amfData, i, NALULenSize);
							startPos = i + NALULenSize;
							if (NALUsize <= 0 || startPos + NALUsize > amfLen){
								break;
							}
							
							if (NALUsize<=maxPacketSize){
								packetSize = RTPHEADERSIZE + NALUsize;
								byte[] packetData = new byte[packetSize];
								PendingBlock pb = new PendingBlock(packetData, packetSize, tsTimecode);
								addPendingBlock(pb);
								System.arraycopy(amfData, startPos, packetData, RTPHEADERSIZE, NALUsize);
							}
							else{
								idx = 1;
								int firstByte = amfData[startPos];
								// Fixed chunks of maxPacketSize - 2 payload bytes leave room for
								// the FU indicator and FU header; the NAL header byte at index 0
								// is not copied.
								int count = (maxPacketSize - 2);
								int fuFlag = 0;
								while(idx < NALUsize){
									if (idx+count>NALUsize)
										count = NALUsize-idx;
									packetSize = RTPHEADERSIZE+2+count;
									byte[] packetData = new byte[packetSize];
									PendingBlock pb = new PendingBlock(packetData, packetSize, tsTimecode);
									addPendingBlock(pb);
									
									packetData[RTPHEADERSIZE+0]=(byte)((firstByte&0xE0)+28); // FU indicator: NRI bits of the NAL header, type 28
									packetData[RTPHEADERSIZE+1]=(byte)((fuFlag==0?0x80:0)+((idx+count>=NALUsize)?0x40:0)+(firstByte&0x1F)); // FU header: start/end bits, NAL type
									
									System.arraycopy(amfData, startPos+idx,packetData, RTPHEADERSIZE+2, count);
									fuFlag++;
									idx += count;
								}
							}
							
							i = startPos+NALUsize;
							if (i>=amfLen)
								break;
						}
					}
					else{
						// aggregate all NAL units into a single STAP-A packet
						packetSize += RTPHEADERSIZE;
						
						// The buffer holds the RTP header room plus the size measured in the first
						// pass; the loop below fills it exactly because it stops at the same unit.
						byte[] packetData = new byte[packetSize];
						PendingBlock pb = new PendingBlock(packetData, packetSize, tsTimecode);
						addPendingBlock(pb);
						

						idx = 0;
						packetData[RTPHEADERSIZE+idx]=24;// STAP-A packet type 24
						idx++;
						
						i = 5;
						while(true){							
							if (i + NALULenSize > amfLen)
								break;
	
							NALUsize = BufferUtils.byteArrayToInt(amfData, i, NALULenSize);
							startPos = i + NALULenSize;
	
							if (NALUsize <= 0 || startPos + NALUsize > amfLen)
								break;
							
							BufferUtils.intToByteArray(NALUsize, packetData, RTPHEADERSIZE+idx, 2);
							idx+=2;
							System.arraycopy(amfData, startPos, packetData, RTPHEADERSIZE + idx, NALUsize);
							idx += NALUsize;
							
							i = startPos + NALUsize;
							if (i>=amfLen)
								break;
						}
					}
					// Everything queued for this frame is written here, so nothing but the codec
					// config carries over to the next call.
					bytes += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.endsWith(75 + 122,"") + e.toString());
			e.printStackTrace();
		}

		return bytes;
	}


}
