package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

// Turns the FLV audio, video and data packets of a chunk into MPEG-TS (188 byte packets: PAT/PMT,
// PES with PTS/DTS, PCR, continuity counters) or into packed audio (ADTS AAC, MP3, AC-3 with ID3 tags)
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int PID_PMT = 0x1000;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_DATA = 0x0102;
	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_DATA = 0xBD;

	// ID3 PRIV frame owner that carries the MPEG-2 timestamp of packed audio (HTTP Live Streaming)
	public static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";
	private static final byte[] ID3_FORMAT_IDENTIFIER = {'I', 'D', '3', ' '};

	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = true;
	private ICupertinoEncryptor encryptor = null;

	// continuity counters of the PAT, PMT, video, audio and data PIDs
	private int[] counters = new int[5];
	private int pcrPID = PID_VIDEO;

	private H264CodecConfigParts h264CodecConfigParts = null;
	private int nalUnitLen = 4;
	private AACFrame aacFrame = null;

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	private final ICupertinoEncryptor getSampleEncryptor()
	{
		ICupertinoEncryptor localEncryptor = encryptor;
		return (localEncryptor != null && localEncryptor.isSampleEncryptor()) ? localEncryptor : null;
	}

	public void resetCounters()
	{
		Arrays.fill(counters, 0);
	}

	// PAT and PMT packets that start each chunk; a video stream is listed when tsStreamType is a video codec id
	public byte[] getTSHeader(int tsStreamType, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, boolean encrypted)
	{
		byte[] header = new byte[TS_PACKETLEN * 2];
		TransportStreamUtils.fillPAT(header, 0, counters[0]++);

		ByteArrayOutputStream streams = new ByteArrayOutputStream();
		int videoStreamType = tsStreamType == IVHost.CODEC_VIDEO_H264 ? (encrypted ? 0xDB : 0x1B) : -1;
		int audioStreamType = -1;
		switch (audioCodecId)
		{
			case IVHost.CODEC_AUDIO_AAC:
				audioStreamType = encrypted ? 0xCF : 0x0F;
				break;
			case IVHost.CODEC_AUDIO_MP3:
				audioStreamType = 0x03;
				break;
			case IVHost.CODEC_AUDIO_AC3:
				audioStreamType = encrypted ? 0xC1 : 0x81;
				break;
		}
		pcrPID = videoStreamType >= 0 ? PID_VIDEO : PID_AUDIO;
		if (videoStreamType >= 0)
			writeStreamEntry(streams, videoStreamType, PID_VIDEO, null);
		if (audioStreamType >= 0)
			writeStreamEntry(streams, audioStreamType, PID_AUDIO, null);

		byte[] programInfo = new byte[0];
		if (enableDataEvents)
		{
			// metadata_pointer_descriptor and metadata_descriptor of the ID3 timed metadata stream
			programInfo = concat(new byte[]{0x25, 0x0F, (byte)0xFF, (byte)0xFF}, ID3_FORMAT_IDENTIFIER, new byte[]{(byte)0xFF}, ID3_FORMAT_IDENTIFIER, new byte[]{0x00, 0x1F, 0x00, 0x01});
			writeStreamEntry(streams, 0x15, PID_DATA, concat(new byte[]{0x26, 0x0D, (byte)0xFF, (byte)0xFF}, ID3_FORMAT_IDENTIFIER, new byte[]{(byte)0xFF}, ID3_FORMAT_IDENTIFIER, new byte[]{0x00, 0x0F}));
		}

		byte[] streamBytes = streams.toByteArray();
		int sectionLen = 9 + programInfo.length + streamBytes.length + 4;
		byte[] pmt = concat(new byte[]{0x02, (byte)(0xB0 | (sectionLen >> 8)), (byte)(sectionLen & 0xFF), 0x00, 0x01, (byte)0xC1, 0x00, 0x00,
				(byte)(0xE0 | (pcrPID >> 8)), (byte)(pcrPID & 0xFF), (byte)(0xF0 | (programInfo.length >> 8)), (byte)(programInfo.length & 0xFF)}, programInfo, streamBytes);
		TransportStreamUtils.fillSection(header, TS_PACKETLEN, counters[1]++, PID_PMT, pmt);

		return header;
	}

	private static void writeStreamEntry(ByteArrayOutputStream out, int streamType, int pid, byte[] descriptors)
	{
		int len = descriptors == null ? 0 : descriptors.length;
		out.write(streamType);
		out.write(0xE0 | (pid >> 8));
		out.write(pid & 0xFF);
		out.write(0xF0 | (len >> 8));
		out.write(len & 0xFF);
		if (descriptors != null)
			out.write(descriptors, 0, len);
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	// ID3 tag with the PRIV timestamp frame that starts each packed audio chunk
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, boolean encrypted)
	{
		ID3V2FramePrivate timestampFrame = new ID3V2FramePrivate(ID3V2FrameBase.TAG_PRIV, ID3V2FrameBase.FLAGS_DEFAULT);
		timestampFrame.setOwnerIdentifier(ID3_TIMESTAMP_OWNER);
		timestampFrame.setData(BufferUtils.longToByteArray(timecode90 & 0x1FFFFFFFFL));

		ID3Frames frames = new ID3Frames();
		frames.putFrame(timestampFrame);
		return frames.serialize(true, false, 0);
	}

	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null || packet.getSize() <= 5 || FLVUtils.getVideoCodec(packet) != IVHost.CODEC_VIDEO_H264)
			return;

		byte[] data = packet.getData();
		h264CodecConfigParts = H264Utils.breakApartAVCC(data, 5, packet.getSize() - 5);
		H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(data, 5);
		if (codecConfigInfo != null)
			nalUnitLen = codecConfigInfo.nalUnitLen;
	}

	// H.264 access unit as Annex B (access unit delimiter, SPS/PPS before key frames) in one PES
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getSize() <= 5 || FLVUtils.getVideoCodec(packet) != IVHost.CODEC_VIDEO_H264 || packet.getSecondByte() != 1)
			return null;

		byte[] data = packet.getData();
		int size = packet.getSize();
		boolean isKey = FLVUtils.isVideoKeyFrame(packet);
		ICupertinoEncryptor sampleEncryptor = getSampleEncryptor();

		ByteArrayOutputStream nalUnits = new ByteArrayOutputStream();
		boolean hasAUD = false;
		boolean hasSPS = false;
		int pos = 5;
		while (pos + nalUnitLen <= size)
		{
			int len = BufferUtils.byteArrayToInt(data, pos, nalUnitLen);
			pos += nalUnitLen;
			if (len <= 0 || pos + len > size)
				break;

			int nalType = data[pos] & 0x1F;
			if (nalType == 9)
				hasAUD = true;
			else if (nalType == 7)
				hasSPS = true;
			else if (isKey && !hasSPS && (nalType == 1 || nalType == 5) && h264CodecConfigParts != null)
			{
				byte[] parameterSets = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigParts);
				nalUnits.write(parameterSets, 0, parameterSets.length);
				hasSPS = true;
			}

			byte[] nalBytes = null;
			if (sampleEncryptor != null && (nalType == 1 || nalType == 5))
				nalBytes = sampleEncryptor.encryptVideoNALUnit(data, pos, len);
			writeStartCode(nalUnits);
			if (nalBytes != null)
				nalUnits.write(nalBytes, 0, nalBytes.length);
			else
				nalUnits.write(data, pos, len);
			pos += len;
		}

		byte[] payload = nalUnits.toByteArray();
		if (payload.length == 0)
			return null;

		if (!hasAUD)
			payload = concat(new byte[]{0, 0, 0, 1, 9, (byte)(isKey ? 0x10 : 0x30)}, payload);

		long dts = holder.getTimecode90();
		long pts = dts + FLVUtils.getVideoTimecodeOffset(packet) * 90L;
		return pesToTS(PID_VIDEO, STREAMID_VIDEO, 2, pts, dts, isKey, payload);
	}

	private static void writeStartCode(ByteArrayOutputStream out)
	{
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
	}

	// the elementary stream frames of a group of audio packets (ADTS for AAC)
	private final byte[] audioPacketsToFrames(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;

		ICupertinoEncryptor sampleEncryptor = getSampleEncryptor();
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;

			byte[] data = packet.getData();
			int size = packet.getSize();
			int audioCodec = FLVUtils.getAudioCodec(packet);
			byte[] frame = null;
			if (audioCodec == IVHost.CODEC_AUDIO_AAC)
			{
				if (FLVUtils.isAudioCodecConfig(packet))
				{
					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					continue;
				}
				if (aacFrame == null && holder.getCodecInfo() instanceof MediaCodecInfoAudio && ((MediaCodecInfoAudio)holder.getCodecInfo()).getCodecConfig() != null)
					aacFrame = AACUtils.decodeAACCodecConfig(((MediaCodecInfoAudio)holder.getCodecInfo()).getCodecConfig(), 0);
				if (aacFrame == null)
					continue;

				frame = new byte[size - 2 + 7];
				aacFrame.setSize(frame.length);
				if (forceAACProfile > 0)
					aacFrame.setProfileObjectType(forceAACProfile);
				AACUtils.frameToDTSBuffer(aacFrame, frame, 0);
				System.arraycopy(data, 2, frame, 7, size - 2);
			}
			else
			{
				frame = new byte[size - 1];
				System.arraycopy(data, 1, frame, 0, frame.length);
			}

			if (sampleEncryptor != null)
			{
				byte[] encFrame = sampleEncryptor.encryptAudioFrame(audioCodec, frame, 0, frame.length, 0);
				if (encFrame != null)
					frame = encFrame;
			}
			frames.write(frame, 0, frame.length);
		}

		return frames.size() > 0 ? frames.toByteArray() : null;
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		byte[] frames = audioPacketsToFrames(holders);
		if (frames == null)
			return null;

		long pts = holders.get(0).getTimecode90();
		for (CupertinoPacketHolder holder : holders)
		{
			if (!holder.isCodecConfig())
			{
				pts = holder.getTimecode90();
				break;
			}
		}
		return pesToTS(PID_AUDIO, STREAMID_AUDIO, 3, pts, -1, false, frames);
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToFrames(holders);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToFrames(holders);
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToFrames(holders);
	}

	// timed metadata: an ID3 tag in a PES of the metadata stream
	public byte[] dataPacketsToTS(ID3Frames frames, long timecode90)
	{
		if (frames == null || frames.isEmpty())
			return null;

		return pesToTS(PID_DATA, STREAMID_DATA, 4, timecode90, -1, false, frames.serialize(true, true, 0));
	}

	public byte[] dataPacketsToAAC(ID3Frames frames)
	{
		return (frames == null || frames.isEmpty()) ? null : frames.serialize(true, true, 0);
	}

	public byte[] dataPacketsToMP3(ID3Frames frames)
	{
		return dataPacketsToAAC(frames);
	}

	public byte[] dataPacketsToAC3(ID3Frames frames)
	{
		return dataPacketsToAAC(frames);
	}

	// wraps the payload in a PES packet and splits it into TS packets
	private final byte[] pesToTS(int pid, int streamId, int counterIndex, long pts, long dts, boolean randomAccess, byte[] payload)
	{
		boolean hasDTS = dts >= 0 && dts != pts;
		int headerDataLen = hasDTS ? 10 : 5;
		int pesLen = 3 + headerDataLen + payload.length;

		byte[] pes = new byte[9 + headerDataLen + payload.length];
		pes[2] = 1;
		pes[3] = (byte)streamId;
		if (pesLen <= 0xFFFF && streamId != STREAMID_VIDEO)
			BufferUtils.intToByteArray(pesLen, pes, 4, 2);
		pes[6] = (byte)0x84;
		pes[7] = (byte)(hasDTS ? 0xC0 : 0x80);
		pes[8] = (byte)headerDataLen;
		writeTimestamp(pes, 9, hasDTS ? 0x30 : 0x20, pts);
		if (hasDTS)
			writeTimestamp(pes, 14, 0x10, dts);
		System.arraycopy(payload, 0, pes, 9 + headerDataLen, payload.length);

		boolean writePCR = (pid == pcrPID);
		long pcr = hasDTS ? dts : pts;

		ByteArrayOutputStream out = new ByteArrayOutputStream(((pes.length / 184) + 2) * TS_PACKETLEN);
		byte[] packet = new byte[TS_PACKETLEN];
		int pos = 0;
		while (pos < pes.length)
		{
			boolean first = (pos == 0);
			int adaptationLen = -1;
			int adaptationFlags = 0;
			if (first && (writePCR || randomAccess))
			{
				adaptationLen = writePCR ? 7 : 1;
				adaptationFlags = (writePCR ? 0x10 : 0) | (randomAccess ? 0x40 : 0);
			}

			int capacity = 184 - (adaptationLen >= 0 ? adaptationLen + 1 : 0);
			int remaining = pes.length - pos;
			if (remaining < capacity)
			{
				int stuffing = capacity - remaining;
				if (adaptationLen < 0)
				{
					adaptationLen = stuffing - 1;
					capacity = remaining;
				}
				else
				{
					adaptationLen += stuffing;
					capacity = remaining;
				}
			}

			packet[0] = TS_SYNCBYTE;
			packet[1] = (byte)((first ? 0x40 : 0) | (pid >> 8));
			packet[2] = (byte)(pid & 0xFF);
			packet[3] = (byte)((adaptationLen >= 0 ? 0x30 : 0x10) | (counters[counterIndex]++ & 0x0F));

			int ptr = 4;
			if (adaptationLen >= 0)
			{
				packet[ptr++] = (byte)adaptationLen;
				if (adaptationLen > 0)
				{
					int end = ptr + adaptationLen;
					packet[ptr++] = (byte)adaptationFlags;
					if ((adaptationFlags & 0x10) != 0)
					{
						long pcrBase = pcr & 0x1FFFFFFFFL;
						packet[ptr++] = (byte)(pcrBase >> 25);
						packet[ptr++] = (byte)(pcrBase >> 17);
						packet[ptr++] = (byte)(pcrBase >> 9);
						packet[ptr++] = (byte)(pcrBase >> 1);
						packet[ptr++] = (byte)(((pcrBase & 0x01) << 7) | 0x7E);
						packet[ptr++] = 0;
					}
					while (ptr < end)
						packet[ptr++] = (byte)0xFF;
				}
			}

			System.arraycopy(pes, pos, packet, ptr, capacity);
			pos += capacity;
			out.write(packet, 0, TS_PACKETLEN);
		}

		return out.toByteArray();
	}

	// 33 bit PES timestamp with its four bit prefix and marker bits
	private static void writeTimestamp(byte[] buf, int offset, int prefix, long timestamp)
	{
		timestamp &= 0x1FFFFFFFFL;
		buf[offset] = (byte)(prefix | ((timestamp >> 29) & 0x0E) | 0x01);
		buf[offset + 1] = (byte)(timestamp >> 22);
		buf[offset + 2] = (byte)(((timestamp >> 14) & 0xFE) | 0x01);
		buf[offset + 3] = (byte)(timestamp >> 7);
		buf[offset + 4] = (byte)(((timestamp << 1) & 0xFE) | 0x01);
	}
}
