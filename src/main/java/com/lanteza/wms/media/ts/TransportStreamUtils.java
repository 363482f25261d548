package com.lanteza.wms.media.ts;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.vhost.IVHost;

// MPEG-2 transport stream program tables (ISO/IEC 13818-1)
public class TransportStreamUtils
{
	private static final int TS_PACKETLEN = 188;
	private static final int PMT_PID = 0x1000;
	private static final int PROGRAM_NUMBER = 1;

	// FLV video codec id to PMT stream type; H.264 unless the codec is MPEG-4 part 2 or MPEG-2
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
		case IVHost.CODEC_VIDEO_MPEG4:
			return RTPDePacketizerMPEGTS.STREAMTYPE_VIDEO_MPEG4;
		case IVHost.CODEC_VIDEO_MPEG2:
			return RTPDePacketizerMPEGTS.STREAMTYPE_VIDEO1_MPEG2;
		default:
			return RTPDePacketizerMPEGTS.STREAMTYPE_VIDEO_H264;
		}
	}

	// FLV audio codec id to PMT stream type; AAC in ADTS unless the codec is MP3
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		if (audioCodec == IVHost.CODEC_AUDIO_MP3)
			return RTPDePacketizerMPEGTS.STREAMTYPE_AUDIO_MP3_1;
		return RTPDePacketizerMPEGTS.STREAMTYPE_AUDIO_AAC_1;
	}

	// CRC-32 of program specific information sections (polynomial 0x04C11DB7, no reflection)
	private static int crc32(byte[] data, int offset, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	// packet header, pointer field and section; returns the offset after the section
	public static int fillSection(byte[] block, int pptr, long continuityCounter, int pid, byte[] section)
	{
		block[pptr + 0] = 0x47;
		block[pptr + 1] = (byte)(0x40 | ((pid >> 8) & 0x1F));			// payload unit start
		block[pptr + 2] = (byte)(pid & 0xFF);
		block[pptr + 3] = (byte)(0x10 | (continuityCounter & 0x0F));	// payload only
		block[pptr + 4] = 0;											// pointer field
		int pos = pptr + 5;
		System.arraycopy(section, 0, block, pos, section.length);
		pos += section.length;
		int crc = crc32(block, pptr + 5, section.length);
		for (int i = 0; i < 4; i++)
			block[pos++] = (byte)(crc >>> (24 - 8 * i));
		for (int i = pos; i < pptr + TS_PACKETLEN; i++)
			block[i] = (byte)0xFF;
		return pos;
	}

	// program association table with one program
	public static void fillPAT(byte[] block, int pptr, long continuityCounter)
	{
		byte[] section = {
			0x00,													// table id
			(byte)0xB0, 13,											// section length
			0x00, 0x01,												// transport stream id
			(byte)0xC1, 0x00, 0x00,									// version, current, section numbers
			(byte)(PROGRAM_NUMBER >> 8), (byte)PROGRAM_NUMBER,
			(byte)(0xE0 | (PMT_PID >> 8)), (byte)PMT_PID,
		};
		fillSection(block, pptr, continuityCounter, 0, section);
	}

	// program map table of the video and audio streams; a stream type below zero leaves the stream out
	public static void fillPMT(byte[] block, int pptr, long continuityCounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		int streamCount = (videoStreamType >= 0 ? 1 : 0) + (audioStreamType >= 0 ? 1 : 0);
		int sectionLength = 13 + 5 * streamCount;
		int pcrPID = videoStreamType >= 0 ? videoPID : audioPID;

		byte[] section = new byte[12 + 5 * streamCount];
		int pos = 0;
		section[pos++] = 0x02;												// table id
		section[pos++] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		section[pos++] = (byte)sectionLength;
		section[pos++] = (byte)(PROGRAM_NUMBER >> 8);
		section[pos++] = (byte)PROGRAM_NUMBER;
		section[pos++] = (byte)0xC1;										// version, current
		section[pos++] = 0x00;
		section[pos++] = 0x00;
		section[pos++] = (byte)(0xE0 | ((pcrPID >> 8) & 0x1F));
		section[pos++] = (byte)pcrPID;
		section[pos++] = (byte)0xF0;										// program info length 0
		section[pos++] = 0x00;
		if (videoStreamType >= 0)
			pos = fillStream(section, pos, videoStreamType, videoPID);
		if (audioStreamType >= 0)
			pos = fillStream(section, pos, audioStreamType, audioPID);

		fillSection(block, pptr, continuityCounter, PMT_PID, section);
	}

	private static int fillStream(byte[] section, int pos, int streamType, int pid)
	{
		section[pos++] = (byte)streamType;
		section[pos++] = (byte)(0xE0 | ((pid >> 8) & 0x1F));
		section[pos++] = (byte)pid;
		section[pos++] = (byte)0xF0;										// es info length 0
		section[pos++] = 0x00;
		return pos;
	}
}
