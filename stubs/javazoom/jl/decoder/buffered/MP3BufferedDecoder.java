// Replacement for the outside library (JLayer MP3 decoder), written from this project's callers:
// finds and decodes MPEG audio (MPEG-1, MPEG-2, MPEG-2.5, layers 1-3) frame headers.
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	// kbit/s by [version == MPEG1 ? 0 : 1][layer - 1][bitrate index]
	private static final int[][][] BITRATES = {
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
		},
	};

	// Hz by [version][sample frequency index]
	private static final int[][] FREQUENCIES = {
		{22050, 24000, 16000},
		{44100, 48000, 32000},
		{11025, 12000, 8000},
	};

	/**
	 * Checks whether the first four bytes of buf are a valid MPEG audio frame header.
	 * @param syncmode 0: accept any valid header
	 * @return the header as an int, or 0 when the bytes are no frame header
	 */
	public static int syncHeader(byte syncmode, byte[] buf, MP3HeaderData data)
	{
		if (buf == null || buf.length < 4)
			return 0;
		int header = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		return isValidHeader(header) ? header : 0;
	}

	public static boolean isValidHeader(int header)
	{
		return (header >>> 21) == 0x7ff
			&& ((header >>> 19) & 3) != 1
			&& ((header >>> 17) & 3) != 0
			&& ((header >>> 12) & 15) != 15
			&& ((header >>> 10) & 3) != 3;
	}

	public static void decodeHeader(int header, int syncmode, MP3HeaderData data)
	{
		int versionBits = (header >>> 19) & 3;
		data.h_version = versionBits == 3 ? MP3HeaderData.MPEG1 : (versionBits == 2 ? MP3HeaderData.MPEG2 : MP3HeaderData.MPEG25);
		data.h_layer = 4 - ((header >>> 17) & 3);
		data.h_protection_bit = (header >>> 16) & 1;
		data.h_bitrate_index = (header >>> 12) & 15;
		data.h_sample_frequency = (header >>> 10) & 3;
		data.h_padding_bit = (header >>> 9) & 1;
		data.h_mode = (header >>> 6) & 3;
	}

	public static int frequency(MP3HeaderData data)
	{
		return FREQUENCIES[data.h_version][data.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		if (data.h_layer == 1)
			return 384;
		if (data.h_layer == 3 && data.h_version != MP3HeaderData.MPEG1)
			return 576;
		return 1152;
	}

	static int bitrate(MP3HeaderData data)
	{
		return BITRATES[data.h_version == MP3HeaderData.MPEG1 ? 0 : 1][data.h_layer - 1][data.h_bitrate_index] * 1000;
	}

	/**
	 * @return the size of the frame without its four header bytes
	 */
	public static int calculateFrameSize(MP3HeaderData data)
	{
		int bitrate = bitrate(data);
		int frequency = frequency(data);
		int size;
		if (data.h_layer == 1)
			size = (12 * bitrate / frequency + data.h_padding_bit) * 4;
		else
			size = (samples_per_frame(data) / 8) * bitrate / frequency + data.h_padding_bit;
		return size - 4;
	}
}
