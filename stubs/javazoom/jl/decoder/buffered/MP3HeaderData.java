// Replacement for the outside library (JLayer MP3 decoder), written from this project's callers:
// the fields of one decoded MPEG audio frame header.
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public static final int MPEG2 = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25 = 2;

	// layer 1, 2 or 3
	public int h_layer = 0;
	// channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	public int h_mode = 0;

	int h_version = MPEG1;
	int h_bitrate_index = 0;
	int h_sample_frequency = 0;
	int h_padding_bit = 0;
	int h_protection_bit = 1;

	// bitrate of this frame in bits per second (0 for free format)
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
