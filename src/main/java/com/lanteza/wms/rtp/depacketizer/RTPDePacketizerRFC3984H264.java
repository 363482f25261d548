/*
 * Reassembles H.264 video frames from RTP packets. handleRTPPacket groups payloads that share an
 * RTP timestamp into one RTPPacket. It writes single NAL units, STAP-A aggregates and FU-A
 * fragments as NAL units with a 4-byte length prefix, or appends the raw payload when
 * length-prefixed mode is configured. A timestamp change closes the frame and passes it to
 * sendPacket, which holds each frame back by one so that a later frame with an earlier timecode
 * can re-time it. Sequence gaps set waitForFirstEnd, which drops packets until the next timestamp
 * change. RTCP packets feed rtcpHandler, whose time sync turns startTimecode into the value
 * getAdjTimecode returns once startup has registered the handler.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] prevBuffer = null;
	private byte[] tempBuffer = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 before any; getAdjTimecode converts it.
	 */
	private long startTimecode = -1;

	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until a packet arrives with a new RTP timestamp.
	 */
	private boolean waitForFirstEnd = false;
	private int skippedPackets = 0;
	private boolean pendingFlag = false;
	/**
	 * FU-A reassembly state: bytes collected so far for the open fragmented NAL and the 5-byte
	 * buffer whose first four bytes receive that length.
	 */
	private int fragmentLength = 0;
	private byte nalHeaderBuffer[] = null;
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	/**
	 * Built with width 32 to match the 32-bit RTP timestamp field read from each header.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigSeen = false;
	/**
	 * Timecode of the last frame actually passed to the base class; used to pick a re-timed start
	 * in sendPacket.
	 */
	private long previousTimecode = -1L;
	private long lastTimestamp = -1L;
	/**
	 * Frame held back one step by sendPacket; it is sent only when the next frame arrives.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Sequence gaps seen since the last in-order packet; reset whenever a packet is accepted.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	private boolean lengthPrefixedNals = false;
	/**
	 * Frames larger than this are discarded; 0 disables the check.
	 */
	private long maxPacketSize = 0;

	public RTPDePacketizerRFC3984H264()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		// Both properties fall back to the current field values, so when they are absent the
		// defaults are false and 0.
		lengthPrefixedNals = properties.getPropertyBoolean(Base64.endsWith(-44 - -63, ""), lengthPrefixedNals);
		maxPacketSize = properties.getPropertyLong(Base64.endsWith(19 * 39, ""), maxPacketSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 34 - 43));		
	}

	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;

		return true;
	}

	public void handleRTCPPacket(SocketAddress fromSocketAddress, RTPTrack track, byte[] data, int offs, int len)
	{
		super.handleRTCPPacket(fromSocketAddress, track, data, offs, len);

		if (debugLog)
		{
			int length = Math.min(len, 16);

			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 45 + 28) + track.getTrackId() + "" + len + JSON.equals("", 11 + 85) + DebugUtils.formatBytesShort(data, offs, length) + "");
		}

		if (!checkRTCPSSRC(fromSocketAddress, track, data, offs, len))
			return;

		rtcpHandler.handleRTCPPacket(fromSocketAddress, track, data, offs, len);
	}

	protected boolean isCodecConfig(RTPTrack track)
	{
		// Latches: once the track reports codec config, the track is no longer queried.
		if (!codecConfigSeen)
			codecConfigSeen = track.isCodecConfig();
		return codecConfigSeen;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Patches the length of the open FU-A NAL into the header buffer that is already in the frame,
	 * big-endian, then resets. For example, fragmentLength 1399 becomes 00 00 05 77. It must run
	 * before a new NAL begins or a frame is sent, or the prefix stays zero.
	 */
	private final void finishFragmentLength()
	{
		if (nalHeaderBuffer != null)
		{
			nalHeaderBuffer[0] = (byte)((fragmentLength >> 24) & 0xff);
			nalHeaderBuffer[1] = (byte)((fragmentLength >> 16) & 0xff);
			nalHeaderBuffer[2] = (byte)((fragmentLength >> 8) & 0xff);
			nalHeaderBuffer[3] = (byte)((fragmentLength >> 0) & 0xff);
		}

		nalHeaderBuffer = null;
		fragmentLength = 0;
	}

	/**
	 * Creates a frame only if none is open, so the first packet of a timestamp sets the timecode;
	 * the frame type is always 1.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			currentPacket.setCodec(IVHost.CODEC_VIDEO_H264);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}

	public static String logTimeContext(RTPTrack track)
	{
		String msg = "";

		Date now = new Date();
		String dateFormat = Base64.endsWith(63 + 80, "");
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(dateFormat, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		msg = (track == null ? JSON.equals("", 17 * 11) : track.getStream().getStreamName()) + JSON.equals("", 21 * 39) + fastDateFormat.format(now) + JSON.equals("", 47 * 41);

		return msg;
	}

	public static String logContext(RTPTrack track)
	{
		String msg = "";

		msg = (track == null ? JSON.equals("", -47 - -4) : track.getStream().getStreamName());

		return msg;
	}

	public void handleRTPPacket(SocketAddress fromSocketAddress, RTPTrack track, byte[] packetData, int packetOffset, int packetLength)
	{
		super.handleRTPPacket(fromSocketAddress, track, packetData, packetOffset, packetLength);

		if (debugLog)
		{
			int length = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(24 - -2, "") + track.getTrackId() + "" + packetLength + JSON.equals("", 482 / 69) + DebugUtils.formatBytesShort(packetData, packetOffset, length) + "");
		}

		receiverReportHandler.handleRTPPacket(fromSocketAddress, track, packetData, packetOffset, packetLength);

		if (!checkRTPSSRC(fromSocketAddress, track, packetData, packetOffset, packetLength))
			return;

		// Padding is stripped first so that the sequence tracking and every payload length below
		// exclude it.
		packetLength = removeRTPPadding(packetData, packetOffset, packetLength);
		sequence.handleRTPPacket(track, packetData, packetOffset, packetLength);

		// Bytes 4 to 7 of the RTP header hold the timestamp.
		long timestampLong = BufferUtils.byteArrayToLong(packetData, packetOffset + 4, 4);
		timestamp.set(timestampLong);

		// Size of the fixed RTP header; skipRTPExtensions moves past anything that follows it.
		int payloadOffset = 12;

		setVideoCodecId(track, IVHost.CODEC_VIDEO_H264);

		try
		{
			boolean bMarkerBit = (((packetData[packetOffset + 1] >> 7) & 0x1) == 0x1);

			boolean zOutOfOrder = false;
			// A new timestamp marks a new frame, so the open frame gets its final FU-A length and
			// is flushed. zOutOfOrder is set only when this is not the first packet, which lets
			// waitForFirstEnd resume at a frame boundary.
			if (timestamp.get() != lastTimestamp)
			{
				if (currentPacket != null)
				{
					this.finishFragmentLength();
					sendPacket(track, currentPacket, false);
				}
				currentPacket = null;
				zOutOfOrder = (lastTimestamp >= 0);
				lastTimestamp = timestamp.get();
			}

			// Oversized frame: it is logged and dropped, and later packets of the same timestamp
			// start a fresh frame.
			if (currentPacket != null && maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith(-20 - 3, "") + RTPDePacketizerRFC3984H264.logContext(track) + JSON.equals("", 29 * 61) + currentPacket.getSize() + Base64.endsWith(37 * 7, "") + maxPacketSize);
				currentPacket = null;
			}

			payloadOffset = skipRTPExtensions(packetData, packetOffset, packetLength, payloadOffset);

			// In the same timestamp the packet is dropped. On the first new timestamp,
			// lastSequence is set one below the current sequence so the gap check below passes.
			if (waitForFirstEnd)
			{
				if (!zOutOfOrder)
				{
					skippedPackets++;
					currentPacket = null;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.endsWith(300 / 81, "") + skippedPackets);
					}
					return;
				}
				startTimecode = timestamp.get();
				lastSequence = sequence.longValue() - 1;

				waitForFirstEnd = false;
			}

			long newSequence = sequence.longValue();

			// A backward sequence (late or duplicate) drops only this packet. A forward jump, or
			// more than 30 gaps without an in-order packet, discards the open frame and waits for
			// the next timestamp. Example: lastSequence 100 and newSequence 103 set
			// waitForFirstEnd, clear the frame and store 103.
			if (lastSequence != -1 && (lastSequence + 1 != newSequence))
			{
				gapCount++;
				if (gapCount > 30)
				{
					waitForFirstEnd = true;
					skippedPackets = 0;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.equals("", 633 / 164) + newSequence + Base64.endsWith(29 + 70, "") + lastSequence + JSON.equals("", 113 + 25) + gapCount);
					}
				}
				else if (newSequence > lastSequence)
				{
					waitForFirstEnd = true;
					skippedPackets = 0;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.equals("", 94 + 67) + newSequence + Base64.endsWith(917 / 156, "") + lastSequence + JSON.equals("", 93 - 1) + gapCount);
					}
				}
				else
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.equals("", 23 * 45) + newSequence + Base64.endsWith(19 - 51, "") + lastSequence + JSON.equals("", 47 - -64) + gapCount);
					}
					return;
				}
				if (waitForFirstEnd)
				{
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}
			startTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			gapCount = 0;

			if (payloadOffset < packetLength)
			{
				// The payload is added unchanged; sendPacket later converts its start codes to
				// lengths.
				if (lengthPrefixedNals)
				{
					int bufferLength = packetLength - payloadOffset;
					this.startPacket(timestamp.get());
					PacketFragment fragment = new PacketFragment(packetData, packetOffset + payloadOffset, bufferLength);
					this.currentPacket.addFragment(fragment);					
				}
				else
				{
					// The low five bits of the first payload byte give the NAL type.
					int nalType = packetData[packetOffset + payloadOffset + 0] & 0x1F;
					// For type 30 the code skips 12 more bytes and reads the type of the NAL that
					// follows.
					if(nalType == 0x1e)
					{
						payloadOffset += 12;
						nalType = packetData[packetOffset + payloadOffset + 0] & 0x1F;
					}

					// Single NAL unit: a 4-byte big-endian length followed by the whole payload.
					if (nalType >= 0 && nalType <= 23)
					{
						int bufferLength = packetLength - payloadOffset;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 3 * 29) + timestamp.get() + JSON.equals("", 7 * 39) + bufferLength);
						}
	
						if (bufferLength > 0)
						{
							this.startPacket(timestamp.get());
							// Closes any open FU-A NAL so that its length is written before this
							// unit is appended.
							this.finishFragmentLength();
	
							byte[] headerData = new byte[4];
							headerData[0] = (byte)((bufferLength >> 24) & 0xff);
							headerData[1] = (byte)((bufferLength >> 16) & 0xff);
							headerData[2] = (byte)((bufferLength >> 8) & 0xff);
							headerData[3] = (byte)((bufferLength >> 0) & 0xff);
	
							PacketFragment h264LengthFragment = new PacketFragment(headerData, 0, headerData.length);
							this.currentPacket.addFragment(h264LengthFragment);
	
							PacketFragment dataFragment = new PacketFragment(packetData, packetOffset + payloadOffset, packetLength - payloadOffset);
							this.currentPacket.addFragment(dataFragment);
						}
					}
					// single-time aggregation packet (STAP-A)
					else if (nalType == 24)
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(81 + 8, "") + timestamp.get());
						}
						// STAP-A: after the 1-byte aggregation header, each unit is a 2-byte
						// length followed by that many bytes. With 20 bytes left, lengths 8 and 8
						// give two units and stop at nalTotal 20.
						int nalRemaining = packetLength - payloadOffset - 1;
						int nalByteIndex = packetOffset + payloadOffset + 1;
						int nalTotal = 0;
						while (nalRemaining - nalTotal >= 2)
						{
							int stapLen = BufferUtils.byteArrayToInt(packetData, nalByteIndex + nalTotal, 2);
							// A zero length ends the aggregate.
							if (stapLen == 0)
								break;

							nalTotal += 2;

							// A length past the remaining bytes is added to nalTotal, which
							// overshoots, so the loop stops.
							if (stapLen <= 0 || stapLen > (nalRemaining - nalTotal))
							{
								nalTotal += stapLen;
								if (nalTotal >= nalRemaining)
									break;
								continue;
							}

							int stapNalType = packetData[nalByteIndex + nalTotal] & 0x1F;
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(633 / 155, "") + timestamp.get() + JSON.equals("", 747 / 233) + stapLen);
							}

							// Units outside types 1 to 23, and type 14, are skipped without being
							// added.
							if ((stapNalType < 1) || (stapNalType > 23) || (stapNalType == 14))
							{
								nalTotal += stapLen;
								if (nalTotal >= nalRemaining)
									break;
								continue;
							}
							
							this.startPacket(timestamp.get());
							this.finishFragmentLength();

							byte[] headerData = new byte[4];
							headerData[0] = (byte)((stapLen >> 24) & 0xff);
							headerData[1] = (byte)((stapLen >> 16) & 0xff);
							headerData[2] = (byte)((stapLen >> 8) & 0xff);
							headerData[3] = (byte)((stapLen >> 0) & 0xff);

							PacketFragment h264LengthFragment = new PacketFragment(headerData, 0, headerData.length);
							this.currentPacket.addFragment(h264LengthFragment);

							PacketFragment dataFragment = new PacketFragment(packetData, nalByteIndex + nalTotal, stapLen);
							this.currentPacket.addFragment(dataFragment);

							nalTotal += stapLen;
							if (nalTotal >= nalRemaining)
							{
								break;
							}
						}
					}
					// fragmented nal
					else if (nalType == 28)
					{
						// FU-A needs at least the FU indicator and FU header bytes.
						if ((payloadOffset + 1) < packetLength)
						{
							// The top bit of the FU header marks the first fragment.
							boolean isFirstFragment = ((packetData[packetOffset + payloadOffset + 1] >> 7) & 0x1) == 1;
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 269 / 58) + timestamp.get() + JSON.equals("", 96 - 59) + isFirstFragment);
							}
	
							this.startPacket(timestamp.get());
							if (isFirstFragment)
							{
								this.finishFragmentLength();
								int nalHeader = (packetData[packetOffset + payloadOffset + 0] & 0xFF);
								// The F and NRI bits of the indicator are joined with the type
								// bits of the FU header to rebuild the original NAL header byte.
								int nalStart = nalHeader & 0xE0;
								int fragmentNalType = (packetData[packetOffset + payloadOffset + 1] & 0xff) & 0x1F;
								int nalCombined = nalStart | fragmentNalType;
	
								nalHeaderBuffer = new byte[5];
								// The length counts the rebuilt header byte plus the payload after
								// the 2-byte FU prefix. With packetLength 1412 and payloadOffset
								// 12, that is 1398 + 1 = 1399; later fragments add their length
								// without the +1.
								fragmentLength = packetLength - payloadOffset - 2 + 1;
								nalHeaderBuffer[4] = (byte)(nalCombined & 0xFF);
	
								PacketFragment fragment = new PacketFragment(nalHeaderBuffer, 0, nalHeaderBuffer.length);
								this.currentPacket.addFragment(fragment);
							}
							else
							{
								// increase the fragment length
								fragmentLength += packetLength - payloadOffset - 2;
							}
	
							PacketFragment fragment = new PacketFragment(packetData, packetOffset + payloadOffset + 2, packetLength - payloadOffset - 2);
							this.currentPacket.addFragment(fragment);
						}
					}
					else if (nalType == 25)
					{
						if(logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.endsWith(9 - -14, ""));
						
					}
					else if (nalType == 26)
					{
						if(logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.equals("", 1219 / 203));
					}
					else if (nalType == 27)
					{
						if(logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.endsWith(187 / 41, ""));
					}
					else if (nalType == 29)
					{
						if(logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.equals("", -23 - 26));
					}
				}
			}
		}
		catch (Exception ex)
		{
			// A parse error drops the rest of this packet, but timestamp and sequence state
			// already updated stay as they are.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.equals("", 816 / 128) + ex.toString());
			ex.printStackTrace();
		}

	}

	/**
	 * Registers this object as the timecode provider for RTCP events, so the handler can call
	 * getAdjTimecode.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

		timecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeHandler);

		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and RTCP time sync covers its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (startTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, startTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(startTimecode, track.getTimescale());
			}
		}
		return -1;
	}

	/**
	 * Each frame is held until the next one arrives. If the next frame's timecode is earlier, the
	 * held frame is re-timed: with pending 9000, new 6000 and previousTimecode 3000, the held
	 * frame is sent with timecode 4500 and offset conv(9000) − conv(4500). On the very first call
	 * the frame is only stored.
	 */
	protected void sendPacket(RTPTrack track, RTPPacket newPacket, boolean discontinuity)
	{
		if(lengthPrefixedNals)
			newPacket.h264StartCodesToLengths();
		
		RTPPacket packetToSend = null;
		if (pendingPacket != null)
		{
			packetToSend = pendingPacket;

			long start = packetToSend.getTimecode();
			long end = newPacket.getTimecode();
			if (end < start)
			{
				long adjstart = end;
				long adjend = start;
				if (previousTimecode != -1)
					adjstart = (previousTimecode + end) / 2L;
				
				int timescale = track.getTimescale();
				long adjStartMS = rtcpHandler.convertTimeSyncTimecode(adjstart, timescale);
				long adjEndMS = rtcpHandler.convertTimeSyncTimecode(adjend, timescale);

				packetToSend.setTimecode(adjstart);
				packetToSend.setTimeoffset(adjEndMS - adjStartMS);
			}
		}

		pendingPacket = newPacket;
		if (packetToSend != null)
		{
			previousTimecode = packetToSend.getTimecode();
			super.sendPacket(track, packetToSend, discontinuity);
		}

		return;
	}
}
