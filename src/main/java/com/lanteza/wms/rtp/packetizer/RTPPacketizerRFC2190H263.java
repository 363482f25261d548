/*
 * Splits H.263 video frames into RTP packets and builds a one-line SDP description.
 * handleAMFPacket sends RTCP first and ignores packets whose FLV codec is not H.263. For the rest,
 * it queues one PendingBlock per chunk, each with a 2-byte payload header plus data of at most
 * maxPacketSize bytes and all sharing one timestamp in track clock units, then writes the queue
 * through writePendingBlocks. getDescribeInfo uses no instance state other than sdpTypeId.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound on the 2-byte payload header plus frame data in one packet.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;

	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket videoPacket, long timecode)
	{
		int totalBytes = 0;
		totalBytes += rtcpSender.sendRTCP(outputStream, this, stream, track, videoPacket, timecode);

		try
		{
			if (videoPacket.getSize() < 2)
				return totalBytes;
			int firstByte = videoPacket.getFirstByte();
			videoPacket.getSecondByte();
			if (FLVUtils.getVideoCodec(firstByte) == IVHost.CODEC_VIDEO_H263)
			{
				byte[] inBuf = videoPacket.getData();
				// Frame data is copied from offset 3 onward.
				int inBufOffset = 3;
				int inBufLen = videoPacket.getSize() - inBufOffset;
				int timescale = track.getTimescale();

				int bytesWritten = 0;
				// A do-while loop, so a frame with no data past offset 3 still yields one packet
				// that holds only the payload header.
				do
				{
					int blockLen = maxPacketSize - 2;
					if (blockLen > inBufLen - bytesWritten)
					{
						blockLen = inBufLen - bytesWritten;
					}

					byte[] outBuf = new byte[RTPHEADERSIZE + 2 + blockLen];

					// Every fragment of a frame gets the same timestamp; for example, 1500 ms at
					// 90000 gives 135000.
					PendingBlock block = new PendingBlock(outBuf, outBuf.length, (timecode * timescale) / 1000);
					addPendingBlock(block);

					// Only the first fragment sets 0x04 in the first payload-header byte; later
					// fragments and the second byte stay 0.
					outBuf[RTPHEADERSIZE] = (bytesWritten == 0) ? (byte)0x04 : (byte)0x00;
					System.arraycopy(inBuf, inBufOffset + bytesWritten, outBuf, RTPHEADERSIZE + 2, blockLen);

					bytesWritten += blockLen;
				}
				while (bytesWritten < inBufLen);

				totalBytes += writePendingBlocks(outputStream, track, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.endsWith(39 * 55, "") + e.toString());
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

		// The clock rate comes from the height argument, or 90000 when that is not positive.
		int timescale = height;
		if (timescale <= 0)
		{
			timescale = 90000;
		}

		try
		{
			int payloadType = sdpTypeId;
			sb.append(Base64.endsWith(556 / 169, "") + payloadType + JSON.equals("", 646 / 158) + timescale + JSON.equals("", 23 * 49));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.equals("", -15 - 21) + e.toString());
		}
		;

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
}
