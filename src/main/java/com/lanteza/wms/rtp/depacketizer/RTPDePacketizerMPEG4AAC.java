/*
 * Turns RTP packets carrying AAC audio in AU-header mode into audio packets written to the RTP
 * track. Each packet passes an SSRC check and loses its padding and extensions, and its 32-bit
 * timestamp feeds a rollover timecode. The AU-header field widths are read from the track info,
 * then each AU header is parsed with a BitReader for size, index and timing deltas. Each access
 * unit that fits the payload becomes its own RTPPacket, written only once RTCP time sync is ready.
 * startup must run to register the RTCP listener, through which getAdjTimecode exposes the last
 * timecode in synced time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Stays set until the first synced AU, so the track's codec config is written ahead of the
	 * first audio packet.
	 */
	private boolean configWritePending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Packet being built for the current access unit; it is reset to null after each write or
	 * drop, so one packet never spans two AUs.
	 */
	private RTPPacket currentPacket = null; 
	// config
	private boolean configLoaded = false;
	/**
	 * Field widths in bits, or sizes, taken from the track info; zero means that field is absent
	 * from every AU header.
	 */
	private int sizeLength = 0;
	/**
	 * Whole bytes of sizeLength plus 2, e.g. sizeLength 13 gives 2+2 = 4; stays 0 when sizeLength
	 * is 0, and is added to every AU payload position.
	 */
	private int auHeaderBytes = 0;
	private int constantSize = 0;
	private int defaultDuration = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int auSizeLength = 0;
	private int auIndexLength = 0;
	private int auIndexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessLength = 0;
	private int streamStateLength = 0;
	
	/**
	 * Timecode of the last handled packet, or -1 before any, read by getAdjTimecode.
	 */
	private long lastTimecode = -1;
	private RolloverLong timecode = new RolloverLong(32);
	
	private boolean useAuHeaderTiming = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item) 
	{
		super.init(rtpContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(7*19, ""));

		// Read from the properties, with the current false value as the default.
		useAuHeaderTiming = properties.getPropertyBoolean(Base64.endsWith(38+10, ""), useAuHeaderTiming);
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return track.isAudio();
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int len)
	{
		super.handleRTCPPacket(addr, track, buffer, offset, len);
		
		if (debugLog)
		{
			int dlen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(57*57,"") + track.getTrackId() + "" + len + Base64.endsWith(3+100, "")+DebugUtils.formatBytesShort(buffer, offset, dlen) + "");
		}		
		
		// Packets from an unexpected SSRC stop here, after the base class and debug logging have
		// already seen them.
		if (!checkRTCPSSRC(addr, track, buffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(addr, track, buffer, offset, len);
	}

	/**
	 * A missing value, or one that fails to parse as an int, yields defaultValue.
	 */
	private final int getTrackInfoInt(RTPTrack track, String name, int defaultValue)
	{
		int nValue = defaultValue;
		String value = track.getTrackInfo(name);
		if (value!=null)
		{
			try
			{
				nValue = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				nValue = defaultValue;
			}			
		}
		return nValue;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int offset, int len)
	{
		super.handleRTPPacket(addr, track, buffer, offset, len);

		if (debugLog)
		{
			int dlen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("",11*29)  + track.getTrackId() + "" + len + Base64.endsWith(28-(-17), "")+DebugUtils.formatBytesShort(buffer, offset, dlen) + "");
		}

		// The receiver report handler sees every packet, before the SSRC check discards foreign
		// ones.
		receiverReportHandler.handleRTPPacket(addr, track, buffer, offset, len);

		if (!checkRTPSSRC(addr, track, buffer, offset, len))
			return;
		
		// Length is trimmed of RTP padding before any payload bounds are computed from it.
		len = removeRTPPadding(buffer, offset, len);		
		
		sequence.handleRTPPacket(track, buffer, offset, len);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp; it sets the timecode before
		// the AU headers adjust it.
		long t1 = BufferUtils.byteArrayToLong(buffer,offset+4,4);
		timecode.set(t1);
		
		setAudioCodecId(track, IVHost.CODEC_AUDIO_AAC);
		
		try
		{
			// Top bit of the second header byte is the RTP marker; here it is only logged.
			boolean isMarker = (((int)buffer[offset+1] >> 7) & 0x01) == 1;
			
			// Fixed RTP header is 12 bytes; skipRTPExtensions returns the offset past any header
			// extension.
			int hLen = 12;
			
			hLen = skipRTPExtensions(buffer, offset, len, hLen);
			
			// Config is read again on every packet until AU size or index widths appear in the
			// track info.
			if (!configLoaded)
			{
				sizeLength = getTrackInfoInt(track,Base64.endsWith(59+91, ""), 0);			
				constantSize = getTrackInfoInt(track,Base64.endsWith(584/186, ""), 0);
				defaultDuration = getTrackInfoInt(track,Base64.endsWith(41*29, ""), 0);
				indexLength = getTrackInfoInt(track,JSON.equals("",770/127), 0);
				indexDeltaLength = getTrackInfoInt(track, JSON.equals("",195/43), 0);
				auSizeLength = getTrackInfoInt(track,Base64.endsWith(-10-(-50), ""), 0);
				auIndexLength = getTrackInfoInt(track,JSON.equals("", 23-(-36)), 0);
				auIndexDeltaLength = getTrackInfoInt(track,Base64.endsWith(390/59, ""), 0);
				ctsDeltaLength = getTrackInfoInt(track,Base64.endsWith(92+3,"" ), 0);
				dtsDeltaLength = getTrackInfoInt(track, Base64.endsWith(-5-54, ""), 0);
				randomAccessLength = getTrackInfoInt(track, JSON.equals("",45*29), 0);
				streamStateLength = getTrackInfoInt(track, JSON.equals("",51*57), 0);
							
				if(sizeLength > 0)
					auHeaderBytes = (sizeLength/8)+((sizeLength%8)>0?1:0)+2;
				
				// Loading counts as done only when auSizeLength or auIndexLength is positive; with
				// both zero no AU headers are parsed and the packet yields nothing.
				if ((auSizeLength+auIndexLength) > 0)
					configLoaded = true;
				
				if (configLoaded)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(49*5, "") + sizeLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(314/87, "")+ constantSize);
						WMSLoggerFactory.getLogger(null).debug(JSON.equals("",921/208)+ defaultDuration);
						WMSLoggerFactory.getLogger(null).debug(JSON.equals("",61-2)+ indexLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(1580/229, "") + indexDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(629/174, "") + auSizeLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(49+90, "") + auSizeLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(7+89, "") + auIndexDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.equals("",471/95) + ctsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.equals("",751/118) + dtsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.equals("",484/103) + randomAccessLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(29+66, "") + streamStateLength);
						WMSLoggerFactory.getLogger(null).debug(JSON.equals("",36+58) + sizeLength);
					}
				}
			}
			
			if (configLoaded)
			{
				// First two payload bytes, big-endian, give the AU-headers-length in bits.
				int auHeadersLengthPos = offset+hLen;
				int auHeadersLength = ((int)buffer[auHeadersLengthPos] & 0x0ff) << 8;
				auHeadersLengthPos++;
				auHeadersLength += (int)buffer[auHeadersLengthPos] & 0x0ff;
				auHeadersLengthPos++;

				// AU header bytes plus the two bytes of the AU-headers-length field
				int auHeadersBytes = ((auHeadersLength/8)+((auHeadersLength%8)>0?1:0))+2;
				
				// Example: auHeadersLength 16 gives 2 bytes plus 2 = 4, and 13 also rounds up to 2
				// bytes. Header bits are copied into their own array; if they exceed the payload
				// no reader is made and the loop is skipped.
				BitReader bitReader = null;

				if (auHeadersBytes <= (len-hLen))
				{
					byte[] b = new byte[auHeadersBytes-2];
					System.arraycopy(buffer, auHeadersLengthPos, b, 0, b.length);
					bitReader = new BitReader(b);
				}

				int timescale = track.getTimescale();
								
				int auHeaderCount = 0;
				
				boolean firstAuHeader = true;
				
				int auIndex = 0;
				int auOffset = 0;
								
				// Timecode from this packet's RTP timestamp; CTS deltas of later AUs are measured
				// from it.
				long tcStart = timecode.get();
				
				// Each pass reads one AU header; every field first checks the remaining bits and
				// breaks on a short header, so that AU and any later ones are dropped.
				while(bitReader != null)
				{
					int auSize = 0;
					
					// Size comes from the header when a size field exists, else from constantSize,
					// else stays 0 and the AU is not written.
					if (auSizeLength > 0)
					{
						if (bitReader.remaining() < auSizeLength)
							break;
						auSize = bitReader.getInt(auSizeLength);
					}
					else if (constantSize > 0)
					{
						auSize = constantSize;
					}
					
					// The first header carries an absolute index, later ones a delta added to the
					// running index.
					if (firstAuHeader && auIndexLength > 0)
					{
						if (bitReader.remaining() < auIndexLength)
							break;
						auIndex = bitReader.getInt(auIndexLength);
					}
					else if (!firstAuHeader && auIndexDeltaLength > 0)
					{
						if (bitReader.remaining() < auIndexDeltaLength)
							break;
						auIndex += bitReader.getInt(auIndexDeltaLength);
					}
					
					int ctsDelta = 0;
					int ctsFlag = 0;
					// CTS and DTS fields each start with a one-bit flag; the signed delta follows
					// only when the flag is 1.
					if (ctsDeltaLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						ctsFlag = bitReader.getBit();
						if (ctsFlag>0)
						{
							if (bitReader.remaining() < ctsDeltaLength)
								break;
							ctsDelta = bitReader.getIntSigned(ctsDeltaLength);
						}
					}

					int dtsDelta = 0;
					int dtsFlag = 0;
					if (dtsDeltaLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						dtsFlag = bitReader.getBit();
						if (dtsFlag>0)
						{
							if (bitReader.remaining() < dtsDeltaLength)
								break;
							dtsDelta = bitReader.getIntSigned(dtsDeltaLength);
						}
					}
					
					int randomAccess = 0;
					if (randomAccessLength > 0)
					{
						if (bitReader.remaining() < 1)
							break;
						randomAccess = bitReader.getBit();
					}

					int streamState = 0;
					if (streamStateLength > 0)
					{
						if (bitReader.remaining() < streamStateLength)
							break;
						streamState = bitReader.getInt(streamStateLength);	
					}
					
					// AUs after the first advance the timecode by defaultDuration or the track's
					// samples per frame (e.g. 1024 ticks), unless a CTS delta sets it as an offset
					// from tcStart; the first AU keeps the RTP timestamp.
					if (!firstAuHeader)
					{
						long tc = timecode.get();
						if (ctsFlag==0)
						{
							tc += defaultDuration>0?defaultDuration:track.getSamplesPerFrame();							
						}
						else
							tc = tcStart+ctsDelta;
						
						timecode.setAbs(tc);
					}
					
					// A DTS delta shifts the timecode chosen above, on any AU including the first.
					if (dtsFlag>0)
					{
						long tc = timecode.get();
						tc += dtsDelta;
						timecode.setAbs(tc);
					}
					

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(17*57, "")+isMarker+
							Base64.endsWith(1127/248,"")+timecode.get() + JSON.equals("",45+105) + auSize + 
							JSON.equals("",32+126) + auIndex+ Base64.endsWith(-62-54, "")+ctsDelta + 
							Base64.endsWith(14-38, "")+dtsDelta+Base64.endsWith(571/85, "")+randomAccess+
							Base64.endsWith(56+11, "")+streamState);
										
					if (auSize>0)
					{
						// Offset past the RTP header, the AU header section and auHeaderBytes,
						// then past the sizes of earlier AUs in this packet.
						int pos = offset + hLen + auHeadersBytes + auHeaderBytes + auOffset;
						
						// An AU that would run past the packet end is not written, but auOffset
						// still advances by its size.
						if (((offset + len) - pos) >= auSize)
						{
							if (currentPacket == null)
							{
								currentPacket = new RTPPacket();
								currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
								currentPacket.setCodec(IVHost.CODEC_AUDIO_AAC);
								currentPacket.setFrameType(0x0F);
								currentPacket.setTimecode(timecode.get());
							}
							
							// The fragment refers to buffer at pos; no bytes are copied here.
							IPacketFragment frag = new PacketFragment(buffer, pos, auSize);
							currentPacket.addFragment(frag);
							
							IPacketFragment firstFrag = currentPacket.getFragments().get(0);
							// When the AU starts with a 7-byte frame header that decodes and whose
							// size equals the packet size, it builds a 2-byte codec config if the
							// track lacks one, then is cut from the fragment and packet size.
							if (firstFrag != null && firstFrag.getLen()>=7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(firstFrag.getBuffer(), firstFrag.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(Base64.endsWith(1223/215,"") + currentPacket.getSize() + Base64.endsWith(3-2, "")+ aacFrame.toString()); 
														
									if (aacFrame.getSize() == currentPacket.getSize())
									{
										if (track.getCodecConfig() == null)
										{
											byte codecConfig[] = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
											track.setCodecConfig(codecConfig);
										}
										firstFrag.setOffset(firstFrag.getOffset()+7);
										firstFrag.setLen(firstFrag.getLen()-7);
										currentPacket.setSize(currentPacket.getSize()-7);
									}									
								}
							}
							
							// Until RTCP time sync is ready for this timecode, AUs are dropped and
							// a missing-RTCP warning check runs.
							if (!rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode())) 
							{
								currentPacket = null;
								checkRTCPMissingWarning();							
							}
							else
							{
								// Maps the RTP timecode onto the synced timeline at the track's
								// timescale.
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timescale);
								// The flag is cleared whether or not a codec config exists yet, so
								// this write is tried only once.
								if (configWritePending)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig!=null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.endsWith(21+119, "")+DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(Base64.endsWith(44+28, "")+aacFrame.toString()); 								
										}
											
										RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
									}
									
									configWritePending = false;
								}							
								
								if (debugLog)
									currentPacket.setDebugLog(true);
								
								currentPacket.write(track, adjTimecode);
								currentPacket = null;
							}
						}
					}
					
					// Counters move on even for skipped AUs, so later AUs still find their payload
					// offsets.
					auOffset += auSize;
					auHeaderCount++;
					firstAuHeader = false;
					
					// Stops once the reader's count reaches auHeadersLength, the bit length of the
					// header section.
					if (bitReader == null || bitReader.count() >= auHeadersLength)
						break;
				}
			}
			
			// Stored even when no AU was written, so getAdjTimecode follows the latest RTP
			// timestamp.
			lastTimecode = timecode.get();
		}
		catch (Exception e)
		{
			// Any exception, e.g. reading past the buffer on a packet too short for the length
			// field, is logged and the rest of the packet is abandoned.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.endsWith(59*55,"") + e.toString());				
			e.printStackTrace();
		}
			
	}

	@Override
	public void startup(RTPTrack track)
	{
		// The RTCP event handler calls back into this object as timecode provider through
		// getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Stays -1 until a packet has been handled and RTCP sync is ready for its timecode.
		long adjTimecode = -1;
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode)) 
		{
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}	
		return adjTimecode;
	}
}
