/*
 * Splits MP3 audio frames into RTP packets that have a 4-byte MPEG audio header after the RTP
 * header, and builds the SDP description from an MP3 frame header. handleAMFPacket sends RTCP and
 * ignores packets that are not MP3. It queues fragments of at most maxPacketSize - 4 data bytes
 * that share one timestamp in track clock units, then writes them through writePendingBlocks.
 * getDescribeInfo sets the timescale and channels fields, decoding sample rate and channel mode
 * with the JLayer decoder when the packet passed as videoPacket is present.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId = RTPTrack.RTPMAPTYPE_MP3;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket mp3Packet, long timecode)
	{
		int totalBytes = 0;
		totalBytes += rtcpSender.sendRTCP(outputStream, this, stream, track, mp3Packet, timecode);

		try
		{
			if (mp3Packet.getSize() < 2)
				return totalBytes;
			int firstByte = mp3Packet.getFirstByte();
			if (FLVUtils.getAudioCodec(firstByte) == IVHost.CODEC_AUDIO_MP3)
			{
				byte[] inBuf = mp3Packet.getData();
				// Data starts after the single FLV audio tag byte.
				int inBufOffset = 1;
				int inBufLen = mp3Packet.getSize() - inBufOffset;
				int timescale = track.getTimescale();

				int bytesWritten = 0;
				do
				{
					// Four bytes are kept for the MPEG audio header, so a 3000-byte frame splits
					// into 1356, 1356 and 288 bytes.
					int blockLen = maxPacketSize - 4;
					if (blockLen > inBufLen - bytesWritten)
					{
						blockLen = inBufLen - bytesWritten;
					}

					byte[] outBuf = new byte[16 + blockLen]; // 16: RTP header + rtp payload spec

					// All fragments of one frame share this timestamp, converted from milliseconds
					// to the track clock.
					PendingBlock block = new PendingBlock(outBuf, outBuf.length, (timecode * timescale) / 1000);
					addPendingBlock(block);

					// Bytes 14-15 carry the fragment's offset within the frame, the RFC 2250
					// fragmentation offset (0, 1356, 2712 in the example above), and bytes 12-13
					// stay 0.
					BufferUtils.intToByteArray(bytesWritten, outBuf, 14, 2);
					System.arraycopy(inBuf, inBufOffset + bytesWritten, outBuf, 16, blockLen);

					bytesWritten += blockLen;
				}
				while (bytesWritten < inBufLen);

				totalBytes += writePendingBlocks(outputStream, track, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.equals("", 13 * 11) + e.toString());
			e.printStackTrace();
		}

		return totalBytes;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoPacket, AMFPacket audioPacket, int width, int height)
	{
		StringBuffer sb = new StringBuffer();

		channels = 0;
		// timescale starts from the height argument; the frame header supplies it only when height
		// is not positive.
		timescale = height;

		try
		{
			if (videoPacket != null)
			{
				// Get sample rate and channel count from the MP3 frame header
				byte[] inBuf = videoPacket.getData();
				int inBufOffset = 1;
				int inBufLen = videoPacket.getSize() - inBufOffset;

				byte[] mp3Buf = new byte[4];
				// Only four bytes after the tag byte are copied, enough for the frame header; a
				// packet shorter than 5 bytes throws here, and the catch logs it.
				System.arraycopy(inBuf, inBufOffset, mp3Buf, 0, mp3Buf.length);

				MP3HeaderData hd = new MP3HeaderData();

				int h = MP3BufferedDecoder.syncHeader((byte)0, mp3Buf, hd);
				// A zero result means no sync was found, so the description keeps the
				// height-derived timescale and 0 channels.
				if (h != 0)
				{
					MP3BufferedDecoder.decodeHeader(h, 0, hd);
					if (this.timescale <= 0)
					{
						this.timescale = MP3BufferedDecoder.frequency(hd);
					}
					channels = 0;
					// 0: Stereo
					// 1: Joint Stereo
					// 2: Dual Channel (Stereo)
					// 3: Single Channel (Mono)
					switch (hd.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
					}
				}
			}

			// The text is built even when no header was decoded.
			sb.append(Base64.endsWith(31 * 25, "") + sdpTypeId + JSON.equals("", 19 * 31) + this.timescale + "" + channels + Base64.endsWith(33 - 49, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.endsWith(-22 - 57, "") + e.toString());
		}
		;

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
}
