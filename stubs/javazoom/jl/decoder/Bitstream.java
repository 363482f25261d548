// Replacement for the outside library (JLayer MP3 decoder), written from this project's callers:
// reads MPEG audio frames one by one from the project's random access readers.
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reads at the reader's file pointer, so that seeking the reader moves the stream.
 */
public class Bitstream
{
	private static final int SCAN_SIZE = 4096;

	// size of the current frame after its four header bytes
	public int framesize = 0;
	// the current frame after its four header bytes
	public byte[] frame_bytes = new byte[1732];

	private final IRandomAccessReader reader;
	private final Header header = new Header();
	private final MP3HeaderData headerData = new MP3HeaderData();
	private long headerPos = -1;

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	private int read(byte[] buf, int offset, int len)
	{
		int total = 0;
		while (total < len)
		{
			int count = reader.read(buf, offset + total, len - total);
			if (count <= 0)
				break;
			total += count;
		}
		return total;
	}

	/**
	 * Finds the next frame header from the reader's file pointer on, skipping ID3v2 tags and bytes that are no
	 * frame, and reads the frame into frame_bytes.
	 * @return the frame's header, or null at the end of the stream
	 */
	public Header readFrame()
	{
		framesize = 0;
		long pos = reader.getFilePointer();
		byte[] scan = new byte[4];
		int count = read(scan, 0, 4);
		while (true)
		{
			if (count < 4)
				return null;
			if (scan[0] == 'I' && scan[1] == 'D' && scan[2] == '3')
			{
				byte[] tagHeader = new byte[10];
				reader.seek(pos);
				if (read(tagHeader, 0, 10) < 10)
					return null;
				int tagSize = ((tagHeader[6] & 0x7f) << 21) | ((tagHeader[7] & 0x7f) << 14) | ((tagHeader[8] & 0x7f) << 7) | (tagHeader[9] & 0x7f);
				pos += 10 + tagSize + ((tagHeader[5] & 0x10) != 0 ? 10 : 0);
				reader.seek(pos);
				count = read(scan, 0, 4);
				continue;
			}
			for (int i = 0; i + 4 <= count; i++)
			{
				int value = ((scan[i] & 0xff) << 24) | ((scan[i + 1] & 0xff) << 16) | ((scan[i + 2] & 0xff) << 8) | (scan[i + 3] & 0xff);
				if (!MP3BufferedDecoder.isValidHeader(value))
					continue;
				MP3BufferedDecoder.decodeHeader(value, 0, headerData);
				int size = MP3BufferedDecoder.calculateFrameSize(headerData);
				if (size <= 0)
					continue;
				reader.seek(pos + i + 4);
				if (frame_bytes.length < size)
					frame_bytes = new byte[size];
				if (read(frame_bytes, 0, size) < size)
					return null;
				if (headerPos < 0)
					headerPos = pos + i;
				framesize = size;
				header.decode(value, frame_bytes, size);
				return header;
			}
			// no header here: scan on, keeping the last three bytes in case a header starts in them
			pos += Math.max(count - 3, 1);
			reader.seek(pos);
			if (scan.length < SCAN_SIZE)
				scan = new byte[SCAN_SIZE];
			count = read(scan, 0, SCAN_SIZE);
		}
	}

	public void closeFrame()
	{
		framesize = 0;
	}

	// the offset of the first frame (after any leading tag)
	public long header_pos()
	{
		return headerPos < 0 ? 0 : headerPos;
	}

	// the size of a trailing ID3v1 tag, 0 when the stream has none
	public int tail_size()
	{
		long length = reader.length();
		if (length < 128)
			return 0;
		long pos = reader.getFilePointer();
		byte[] tag = new byte[3];
		reader.seek(length - 128);
		int count = read(tag, 0, 3);
		reader.seek(pos);
		return (count == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') ? 128 : 0;
	}

	// goes back to the first frame
	public void rewind()
	{
		reader.seek(header_pos());
		framesize = 0;
	}

	public void close()
	{
		framesize = 0;
	}
}
