// Replacement for the outside library (JLayer MP3 decoder), written from this project's callers:
// the header of the MPEG audio frame that Bitstream read last, with its Xing/VBRI variable bitrate info.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class Header
{
	private final MP3HeaderData data = new MP3HeaderData();
	private int header = 0;
	private boolean vbr = false;
	private int vbrFrames = -1;

	void decode(int header, byte[] frameBytes, int frameSize)
	{
		this.header = header;
		MP3BufferedDecoder.decodeHeader(header, 0, data);
		parseVBRInfo(frameBytes, frameSize);
	}

	private void parseVBRInfo(byte[] frameBytes, int frameSize)
	{
		vbr = false;
		vbrFrames = -1;
		if (data.h_layer == 3)
		{
			// the Xing/Info tag follows the side information, whose size depends on version and channels
			boolean mpeg1 = MP3BufferedDecoder.samples_per_frame(data) == 1152;
			int offset = data.h_mode == 3 ? (mpeg1 ? 17 : 9) : (mpeg1 ? 32 : 17);
			if (((header >>> 16) & 1) == 0)
				offset += 2;
			if (offset + 12 <= frameSize && (tagAt(frameBytes, offset, "Xing") || tagAt(frameBytes, offset, "Info")))
			{
				vbr = tagAt(frameBytes, offset, "Xing");
				if ((readInt(frameBytes, offset + 4) & 1) != 0)
					vbrFrames = readInt(frameBytes, offset + 8);
				return;
			}
		}
		if (32 + 18 <= frameSize && tagAt(frameBytes, 32, "VBRI"))
		{
			vbr = true;
			vbrFrames = readInt(frameBytes, 32 + 14);
		}
	}

	private static boolean tagAt(byte[] bytes, int offset, String tag)
	{
		for (int i = 0; i < 4; i++)
		{
			if (bytes[offset + i] != tag.charAt(i))
				return false;
		}
		return true;
	}

	private static int readInt(byte[] bytes, int offset)
	{
		return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	public int bitrate()
	{
		return data.bitrate_instant();
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	public int layer()
	{
		return data.h_layer;
	}

	public int mode()
	{
		return data.h_mode;
	}

	public boolean vbr()
	{
		return vbr;
	}

	/**
	 * @return the frame count of the stream: from the Xing/VBRI header when the stream has one, else streamSize
	 * divided by the mean frame size of this header's bitrate
	 */
	public int max_number_of_frames(int streamSize)
	{
		if (vbrFrames > 0)
			return vbrFrames;
		double meanFrameSize = samples_per_frame() / 8.0 * bitrate() / frequency();
		if (meanFrameSize <= 0)
			return 0;
		return (int) (streamSize / meanFrameSize);
	}

	// copies the four header bytes into syncHeader
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte) (header >>> 24);
		syncHeader[1] = (byte) (header >>> 16);
		syncHeader[2] = (byte) (header >>> 8);
		syncHeader[3] = (byte) header;
	}
}
