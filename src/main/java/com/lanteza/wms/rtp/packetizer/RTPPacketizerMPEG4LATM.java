/*
 * Packs AAC audio frames into RTP packets that carry a LATM-style length prefix, and builds the
 * matching SDP description text. handleAMFPacket first sends RTCP through rtcpSender and drops
 * short packets and AAC packets that are not raw frames. The first time it runs, it fills
 * timescale, channels and sampleCount from the stream's codec config. Each frame then gets a
 * timestamp in sample units, kept continuous from frame to frame while it agrees with the
 * millisecond timecode, and is queued as a PendingBlock and written by writePendingBlocks.
 * getDescribeInfo resets and recomputes timescale, channels and possibly sampleCount, so calling
 * it changes the state that later handleAMFPacket calls use.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Sample rate used as the RTP clock; while it is negative, handleAMFPacket tries to read it
	 * from the codec config packet.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, used to step the timestamp from one frame to the next; the codec
	 * config replaces it, and getDescribeInfo may double it.
	 */
	protected int sampleCount = 1024;

	/**
	 * Sample rate and RTP timestamp of the previous frame, -1 until the first frame is timed.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1L;

	public RTPPacketizerMPEG4LATM()
	{
		// 96 is the first value of the dynamic RTP payload type range.
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket aacPacket, long timecode)
	{
		int totalBytes = 0;
		// RTCP bytes are counted even when the packet itself is then dropped.
		totalBytes += rtcpSender.sendRTCP(outputStream, this, stream, track, aacPacket, timecode);

		try
		{
			// The first two bytes are the FLV audio tag header, so packets under 4 bytes carry
			// less than two bytes of frame data.
			if (aacPacket.getSize() < 4)
				return totalBytes;
			int firstByte = aacPacket.getFirstByte();
			int secondByte = aacPacket.getSecondByte();
			// In FLV, a second byte of 1 marks a raw AAC frame; other values, such as the sequence
			// header, are not sent.
			if (FLVUtils.getAudioCodec(firstByte) == IVHost.CODEC_AUDIO_AAC && secondByte != 1)
			{
				return totalBytes;
			}

			// The config is decoded from offset 2, past the FLV header; a short config packet
			// drops the frame, and a null decode leaves timescale unset.
			if (timescale < 0)
			{
				AMFPacket aacCodecConfigPacket = stream.getAudioCodecConfigPacket(timecode);
				if (aacCodecConfigPacket != null)
				{
					if (aacCodecConfigPacket.getSize() < 4)
						return totalBytes;
					AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(aacCodecConfigPacket.getData(), 2);
					if (aacCodecConfig != null)
					{
						timescale = aacCodecConfig.getSampleRate();
						channels = aacCodecConfig.getChannels();
						sampleCount = aacCodecConfig.getSampleCount();
					}
				}
			}

			// Without a positive sample rate no timestamp can be computed, so the frame is
			// skipped.
			if (timescale <= 0)
				return totalBytes;

			long frameTsMs = timecode;

			// Converts the millisecond timecode to sample units, e.g. 2000 ms at 44100 Hz gives
			// 88200.
			long frameTs = Math.round(frameTsMs * timescale / 1000.0);

			// Keep sample-accurate timestamps while the packet time stays within 1 ms of the expected one
			if (lastAACSampleRate != -1)
			{
				// If the predicted time is off by more than 1 ms, the else branch resyncs
				// lastAACTimecode to the timecode, which equals the frameTs already computed.
				if (lastAACSampleRate == timescale)
				{
					// Example: previous 88200 plus 1024 gives 89224, which is about 2023.2 ms at
					// 44100 Hz and rounds to 2023. Any timecode from 2022 to 2024 therefore keeps
					// 89224.
					long tmpFrameTs = lastAACTimecode + sampleCount;
					if ((int)Math.abs(Math.round(tmpFrameTs * 1000.0 / lastAACSampleRate) - frameTsMs) <= 1)
					{
						frameTs = tmpFrameTs;
						lastAACTimecode = frameTs;
					}
					else
						lastAACTimecode = Math.round(frameTsMs * lastAACSampleRate / 1000.0);
				}
				else
				{
					// A change of sample rate restarts the sequence from the timecode.
					lastAACSampleRate = timescale;
					lastAACTimecode = Math.round(frameTsMs * lastAACSampleRate / 1000.0);
				}
			}
			else
			{
				lastAACSampleRate = timescale;
				lastAACTimecode = Math.round(frameTsMs * lastAACSampleRate / 1000.0);
			}

			byte[] inBuf = aacPacket.getData();
			int inBufOffset = 2;
			int inBufLen = aacPacket.getSize() - inBufOffset;

			int payloadLen = inBufLen;

			// PayloadLengthInfo is one 0xFF byte for each 255 bytes of length, then a last byte
			// holding the rest. For example, 600 bytes gives FF FF 5A (255 + 255 + 90), and a
			// remainder of exactly 255 is followed by a 0 byte.
			byte[] lenBytes = new byte[6];
			int lenBytesOffset = 0;
			while (payloadLen > 0xFF)
			{
				lenBytes[lenBytesOffset++] = (byte)0xFF;
				payloadLen -= 0xFF;
			}
			if (payloadLen == 0xFF)
			{
				lenBytes[lenBytesOffset++] = (byte)0xFF;
				lenBytes[lenBytesOffset++] = 0;
			}
			else
			{
				lenBytes[lenBytesOffset++] = (byte)payloadLen;
			}

			// Layout: room for the RTP header, then the length prefix, then the frame data; the
			// first RTPHEADERSIZE bytes are not written here.
			int outBufLen = RTPHEADERSIZE + lenBytesOffset + inBufLen;

			byte[] outBuf = new byte[outBufLen];

			// The block is queued with the sample-unit timestamp frameTs.
			PendingBlock block = new PendingBlock(outBuf, outBufLen, frameTs);
			addPendingBlock(block);

			System.arraycopy(lenBytes, 0, outBuf, RTPHEADERSIZE, lenBytesOffset);
			System.arraycopy(inBuf, inBufOffset, outBuf, RTPHEADERSIZE + lenBytesOffset, inBufLen);

			totalBytes += writePendingBlocks(outputStream, track, sdpTypeId);
		}
		catch (Exception e)
		{
			// Any failure is logged, and the RTCP bytes counted so far are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.equals("", 50 - 58) + e.toString());
			e.printStackTrace();
		}

		return totalBytes;
	}

	/**
	 * Writes nothing and reports 0 bytes.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	/**
	 * Builds the SDP text from the payload type, clock rate and channel count, plus a parameter
	 * list taken from the audio track's info or derived from the config packet.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoPacket, AMFPacket audioPacket, int width, int height)
	{
		StringBuffer sb = new StringBuffer();

		// timescale starts from the height argument and is refined below; channels ends up from
		// the config or the track, otherwise 0.
		channels = 0;
		timescale = height;

		try
		{
			long mediaTime = (videoPacket == null) ? 0 : videoPacket.getAbsTimecode();

			// These defaults hold when no matching audio track info exists. A track lookup that
			// returns null sets its parameter to -1, which leaves it out of the list, and a parse
			// failure keeps the default.
			int indexDeltaLength = 0;
			String config = null;
			int CTSDeltaLength = -1;
			int sizeLength = 13 + 2;
			int indexLength = 2;

			int trackChannels = -1;
			int trackTimeScale = -1;

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						String codecsStr = audioTrack.getTrackInfo(Base64.endsWith(103 - 16, ""));
						// Track parameters are read only when the track's codec info matches this
						// string, compared without case.
						if (codecsStr != null && codecsStr.equalsIgnoreCase(Base64.endsWith(315 / 83, "")))
						{
							String indexDeltaLengthStr = audioTrack.getTrackInfo(Base64.endsWith(602 / 144, ""));
							if (indexDeltaLengthStr != null)
							{
								try
								{
									indexDeltaLength = Integer.parseInt(indexDeltaLengthStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								indexDeltaLength = -1;

							String configStr = audioTrack.getTrackInfo(Base64.endsWith(55 * 19, ""));
							if (configStr != null)
							{
								config = configStr;
							}

							String CTSDeltaLengthStr = audioTrack.getTrackInfo(JSON.equals("", 493 / 147));
							if (CTSDeltaLengthStr != null)
							{
								try
								{
									CTSDeltaLength = Integer.parseInt(CTSDeltaLengthStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								CTSDeltaLength = -1;

							String sizeLengthStr = audioTrack.getTrackInfo(Base64.endsWith(39 - -28, ""));
							if (sizeLengthStr != null)
							{
								try
								{
									sizeLength = Integer.parseInt(sizeLengthStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								sizeLength = -1;

							String indexLengthStr = audioTrack.getTrackInfo(JSON.equals("", 892 / 196));
							if (indexLengthStr != null)
							{
								try
								{
									indexLength = Integer.parseInt(indexLengthStr);
								}
								catch (Exception e)
								{
								}
							}
							else
								indexLength = -1;

							// When positive, these values replace the computed clock rate and
							// channel count further down.
							trackTimeScale = audioTrack.getTimescale();
							trackChannels = audioTrack.getChannelCount();
						}
					}
				}
			}

			// Fallback values for the generated config when no usable audio config packet is
			// given.
			int AudioObjectType = 2; // AAC-LC
			int SamplingFrequencyIndex = 4;
			int ChannelConfiguration = 2; // stereo
			int FrameLengthFlag = 0;
			int CoreCoderDelayFlag = 0;
			int ExtensionFlag = 0;
			int PayloadLengthInfo = 0xff;

			byte[] lenBytes = new byte[1];

			// Decodes the config bytes that follow the two FLV header bytes; the sample rate from
			// them is used only if height gave none.
			if (audioPacket != null && audioPacket.getSize() >= 4)
			{
				lenBytes = new byte[audioPacket.getSize() - 2];
				byte[] inBuf = audioPacket.getData();
				System.arraycopy(inBuf, 2, lenBytes, 0, lenBytes.length);
				AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(lenBytes, 0);
				if (aacCodecConfig != null)
				{
					if (timescale <= 0)
					{
						timescale = aacCodecConfig.getSampleRate();
					}
					channels = aacCodecConfig.getChannels();
					AudioObjectType = aacCodecConfig.getProfileObjectType();
					SamplingFrequencyIndex = aacCodecConfig.getRateIndex();
					ChannelConfiguration = aacCodecConfig.getChannelIndex();
				}
			}

			// When the track supplies no config, one is built from fixed bits and the MPEG-4 audio
			// object type, sampling frequency index and channel configuration. The fields total 48
			// bits, which fill the six bytes exactly, and the result is hex-encoded.
			if (config == null)
			{
				byte[] decoderConfigBytes = new byte[6];
				BitWriter configBits = new BitWriter(decoderConfigBytes);
				configBits.putInt(1, 0);
				configBits.putInt(1, 1);
				configBits.putInt(6, 0);
				configBits.putInt(4, 0);
				configBits.putInt(3, 0);

				configBits.putInt(5, AudioObjectType);
				configBits.putInt(4, SamplingFrequencyIndex);
				configBits.putInt(4, ChannelConfiguration);
				configBits.putInt(3, FrameLengthFlag);
				configBits.putInt(1, CoreCoderDelayFlag);
				configBits.putInt(1, ExtensionFlag);

				configBits.putInt(1, 0);
				configBits.putInt(8, PayloadLengthInfo);

				configBits.putInt(6, 0);

				config = BufferUtils.encodeHexString(decoderConfigBytes);
			}

			// A positive track timescale wins. When it is higher, sampleCount doubles: a track at
			// 48000 over a config at 24000 turns 1024 into 2048.
			if (trackTimeScale > 0)
			{
				if (trackTimeScale > timescale)
				{
					sampleCount <<= 1;
				}

				timescale = trackTimeScale;
				channels = trackChannels;
			}

			sb.append(JSON.equals("", 53 + 13) + sdpTypeId + Base64.endsWith(391 / 102, "") + this.timescale + "" + channels + JSON.equals("", 4 - 56));
			String fmtp = "";
			// Parameters with negative values are omitted, and the first character of the joined
			// list is dropped before it is appended.
			if (sizeLength >= 0)
				fmtp += Base64.endsWith(5 * 27, "") + sizeLength;
			if (indexLength >= 0)
				fmtp += Base64.endsWith(-17 - -55, "") + indexLength;
			if (indexDeltaLength >= 0)
				fmtp += JSON.equals("", 1325 / 203) + indexDeltaLength;
			if (config != null)
				fmtp += JSON.equals("", 39 - -39) + config.toUpperCase();
			if (CTSDeltaLength >= 0)
				fmtp += Base64.endsWith(55 - -22, "") + CTSDeltaLength;
			if (fmtp.length() > 0)
				fmtp = fmtp.substring(1);

			sb.append(JSON.equals("", 373 / 119) + sdpTypeId + " " + fmtp + JSON.equals("", 117 + 111));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.equals("", 8 + 33) + e.toString());
		}
		;

		// The description is returned even after an exception, with whatever text was appended
		// before it.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

}
