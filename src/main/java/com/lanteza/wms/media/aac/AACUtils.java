package com.lanteza.wms.media.aac;

import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;

public class AACUtils
{
	private static final int ADTS_HEADER_SIZE = 7;

	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	// channel count of each channel configuration
	private static final int[] AAC_CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};

	private static int channelsOfIndex(int channelIndex)
	{
		return channelIndex < AAC_CHANNELS.length ? AAC_CHANNELS[channelIndex] : 0;
	}

	private static int sampleRateOfIndex(int rateIndex)
	{
		return rateIndex < AAC_SAMPLERATES.length ? AAC_SAMPLERATES[rateIndex] : 0;
	}

	public static String profileObjectTypeToString(int profileObjectType)
	{
		switch (profileObjectType)
		{
		case 1:
			return "Main";
		case 2:
			return "LC";
		case 3:
			return "SSR";
		case 4:
			return "LTP";
		case 5:
			return "HE";
		case 29:
			return "HEv2";
		default:
			return "Unknown(" + profileObjectType + ")";
		}
	}

	private static int readObjectType(BitReader br)
	{
		int objectType = br.getInt(5);
		if (objectType == 31)
			objectType = 32 + br.getInt(6);
		return objectType;
	}

	private static int readSampleRate(BitReader br, AACFrame frame)
	{
		int rateIndex = br.getInt(4);
		frame.setRateIndex(rateIndex);
		return rateIndex == 0x0F ? br.getInt(24) : sampleRateOfIndex(rateIndex);
	}

	// decodes an AudioSpecificConfig
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		if (data == null || data.length - offset < 2)
			return null;

		AACFrame frame = new AACFrame();
		BitReader br = new BitReader(data, offset, data.length - offset);

		int objectType = readObjectType(br);
		frame.setProfileObjectType(objectType);
		frame.setSampleRate(readSampleRate(br, frame));
		int channelIndex = br.getInt(4);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channelsOfIndex(channelIndex));

		int sampleCount = 1024;
		if (objectType == 5 || objectType == 29)
		{
			// SBR: output at the extension sample rate, twice the samples per frame
			int rateIndex = frame.getRateIndex();
			frame.setSampleRate(readSampleRate(br, frame));
			frame.setRateIndex(rateIndex);
			sampleCount = 2048;
			if (objectType == 29)
				frame.setChannels(2);
			readObjectType(br);
		}
		else if (br.remaining() > 0 && br.getInt(1) == 1)
			sampleCount = 960;

		frame.setSampleCount(sampleCount);
		return frame;
	}

	// writes the two byte AudioSpecificConfig of the frame
	public static void encodeAACCodecConfig(AACFrame frame, byte[] data, int offset)
	{
		int objectType = frame.getProfileObjectType();
		data[offset] = (byte)(((objectType & 0x1F) << 3) | ((frame.getRateIndex() >> 1) & 0x07));
		data[offset + 1] = (byte)(((frame.getRateIndex() & 0x01) << 7) | ((frame.getChannelIndex() & 0x0F) << 3));
	}

	private static boolean isADTSSync(byte[] data, long offset)
	{
		return offset >= 0 && offset + 1 < data.length && (data[(int)offset] & 0xFF) == 0xFF && (data[(int)offset + 1] & 0xF6) == 0xF0;
	}

	// decodes the ADTS header at offset
	public static AACFrame decodeFrame(byte[] data, long offset)
	{
		if (data == null || offset < 0 || offset + ADTS_HEADER_SIZE > data.length || !isADTSSync(data, offset))
			return null;

		BitReader br = new BitReader(data, (int)offset, ADTS_HEADER_SIZE);
		br.skip(12);					// syncword
		br.skip(1);						// id
		br.skip(2);						// layer
		boolean protectionAbsent = br.getInt(1) == 1;
		int profile = br.getInt(2);
		int rateIndex = br.getInt(4);
		br.skip(1);						// private bit
		int channelIndex = br.getInt(3);
		br.skip(4);						// original/copy, home, copyright bits
		int frameLength = br.getInt(13);
		br.skip(11);					// buffer fullness
		int rawDataBlocks = br.getInt(2);

		if (rateIndex >= AAC_SAMPLERATES.length || frameLength < ADTS_HEADER_SIZE)
			return null;

		AACFrame frame = new AACFrame();
		frame.setErrorBitsAbsent(protectionAbsent);
		frame.setProfileObjectType(profile + 1);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(sampleRateOfIndex(rateIndex));
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channelsOfIndex(channelIndex));
		frame.setSize(frameLength);
		frame.setSampleCount(1024 * (rawDataBlocks + 1));
		return frame;
	}

	// true if the ADTS header at offset has the given sample rate and channel configuration
	public static boolean compareFrameParams(byte[] data, int offset, int rateIndex, int channelIndex)
	{
		AACFrame frame = decodeFrame(data, offset);
		return frame != null && frame.getRateIndex() == rateIndex && frame.getChannelIndex() == channelIndex;
	}

	// writes a seven byte ADTS header for the frame
	public static void frameToDTSBuffer(AACFrame frame, byte[] data, int offset)
	{
		int profile = Math.max(0, frame.getProfileObjectType() - 1) & 0x03;
		int frameLength = frame.getSize();
		int rawDataBlocks = Math.max(1, frame.getSampleCount() / 1024) - 1;

		data[offset + 0] = (byte)0xFF;
		data[offset + 1] = (byte)0xF1;
		data[offset + 2] = (byte)((profile << 6) | ((frame.getRateIndex() & 0x0F) << 2) | ((frame.getChannelIndex() >> 2) & 0x01));
		data[offset + 3] = (byte)(((frame.getChannelIndex() & 0x03) << 6) | ((frameLength >> 11) & 0x03));
		data[offset + 4] = (byte)((frameLength >> 3) & 0xFF);
		data[offset + 5] = (byte)(((frameLength & 0x07) << 5) | 0x1F);
		data[offset + 6] = (byte)(0xFC | (rawDataBlocks & 0x03));
	}

	// position of the first ADTS frame that is followed by another one
	public static long decodeFirstChunkAACP(byte[] data, int offset, long length)
	{
		long end = offset + length;
		for (long pos = offset; pos + ADTS_HEADER_SIZE <= end; pos++)
		{
			AACFrame frame = decodeFrame(data, pos);
			if (frame == null)
				continue;
			long next = pos + frame.getSize();
			if (next + 1 < end && isADTSSync(data, next))
				return pos;
		}
		return end;
	}

	// WAVEFORMATEX structure (little endian) followed by the AudioSpecificConfig
	public static byte[] codecConfigToWaveFormatEX(byte[] data, int offset, int length)
	{
		AACFrame frame = decodeAACCodecConfig(data, offset);
		if (frame == null)
			return null;

		int channels = frame.getChannels();
		int sampleRate = frame.getSampleRate();
		int blockAlign = channels * 2;
		byte[] waveFormatEx = new byte[18 + length];
		BufferUtils.intToByteArray(0x00FF, waveFormatEx, 0, 2, true);				// wFormatTag: AAC
		BufferUtils.intToByteArray(channels, waveFormatEx, 2, 2, true);				// nChannels
		BufferUtils.intToByteArray(sampleRate, waveFormatEx, 4, 4, true);			// nSamplesPerSec
		BufferUtils.intToByteArray(sampleRate * blockAlign, waveFormatEx, 8, 4, true);	// nAvgBytesPerSec
		BufferUtils.intToByteArray(blockAlign, waveFormatEx, 12, 2, true);			// nBlockAlign
		BufferUtils.intToByteArray(16, waveFormatEx, 14, 2, true);					// wBitsPerSample
		BufferUtils.intToByteArray(length, waveFormatEx, 16, 2, true);				// cbSize
		System.arraycopy(data, offset, waveFormatEx, 18, length);
		return waveFormatEx;
	}
}
