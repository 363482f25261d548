/*
 * Works with MPEG audio frame headers through MP3BufferedDecoder. It finds where a stream of
 * frames starts in a chunk, maps a layer to an object type, builds an 18-byte WAVEFORMATEX-style
 * header from one frame, and reads the layer bits. decodeFirstChunkMP3 tries every byte offset as
 * a header and groups valid ones by header bits with the variable fields masked out. It then
 * counts, per group, the frames whose successor lies where the frame size predicts. The offset of
 * the group with the most such chains is returned.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Candidate headers whose computed frame size is above this bound are rejected as false syncs.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";

	
	public static int layerToObjectType(int layer)
	{
		// Unknown layers, including the 4 or -1 that getLayer can return, fall back to the layer 3
		// type, 34.
		int rc = OBJECTTYPE_MPEG1_LAYER3;
		
		switch (layer)
		{
			case 1:
				rc = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				rc = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				rc = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		
		return rc;
	}

	public static int decodeFirstChunkMP3(byte[] chunkdata, int chunkoffset, long chunksize, int streamDemuxVersion)
	{
		// Stays -1 unless some header group has at least one chained successor.
		int offset = -1;
		
		MP3HeaderData frame = new MP3HeaderData();
		byte[] b = new byte[4];

		// Per header format, records the first offset seen, the offset and size of each match, the
		// number of chained matches, and the first chained offset.
		class FrameInfo // container
		{
			public int count = 0;
			public int offset = 0;
			public int offsetGood = -1;
			public List<Integer> offsets = new ArrayList<Integer>();
			public Map<Integer, Integer> offsetMap = new HashMap<Integer, Integer>();
			public List<Integer> framesizes = new ArrayList<Integer>();
			public String info;

			public FrameInfo(int offset)
			{
				this.offset = offset;
			}

			public void addFrame(int offset, int framesize)
			{
				Integer i = new Integer(offset);
				offsets.add(i);
				// Offsets are stored as both key and value so a successor offset can be looked up.
				offsetMap.put(i, i);
				framesizes.add(new Integer(framesize));
			}
		};

		Map<String, FrameInfo> frameFormats = new HashMap<String, FrameInfo>();
		FrameInfo frameInfo = null;

		// Stopping 4 bytes short keeps each 4-byte window copy inside the chunk; chunkoffset plus
		// chunksize must not exceed the array length.
		for (int x = 0; x < chunksize - 4; x++)
		{
			System.arraycopy(chunkdata, x + chunkoffset, b, 0, b.length);

			// A result of 0 means no frame header could be synced at this window.
			int i = MP3BufferedDecoder.syncHeader((byte) 0, b, frame);

			if (i == 0)
				continue;

			MP3BufferedDecoder.decodeHeader(i, 0, frame);

			int framesize = MP3BufferedDecoder.calculateFrameSize(frame);
			int samplesize = MP3BufferedDecoder.samples_per_frame(frame);
			int bitrate = frame.bitrate_instant();

			// don't bother with invalid framesizes
			if (framesize <= 0 || framesize > LARGEST_FRAMESIZE)
				continue;

			// don't bother with invalid bitrates or samplesizes
			if (bitrate <= 0 || samplesize <= 0)
				continue;

			// build format string based on a mask for changeables in the header
			String format = Integer.toHexString(i & ~0x7f3ff);
			FrameInfo current = null;

			// check if we have an equal frame already, else add it
			if (!frameFormats.containsKey(format))
			{
				// The first offset of a new format is kept as a fallback start position.
				current = new FrameInfo(x);
				// Used only in the debug message below.
				current.info = JSON.equals("",106) + framesize + JSON.equals("",79) + samplesize + JSON.equals("",79) + bitrate;

				frameFormats.put(format, current);
			}
			else
			{
				current = frameFormats.get(format);
			}

			if (current != null)
			{
				current.addFrame(x, framesize);
			}
		}

		// check the consequent/consecutive count of candidates
		Set<String> keys = frameFormats.keySet();
		// Second pass: for each format, check whether each frame is followed by another frame of
		// the same format.
		Iterator<String> itr = keys.iterator();
		int curcount = 0;
		while (itr.hasNext())
		{
			String key = itr.next();
			FrameInfo candidate = frameFormats.get(key);

			// for each frame we compare it to the following frame for a match
			for (int x = 0; x < candidate.offsets.size() - 1; x++)
			{
				int curoffset = candidate.offsets.get(x);
				int framesize = candidate.framesizes.get(x);
				// The successor is expected at curoffset + framesize + 4. For example, a frame at
				// 100 with size 417 looks for a match at 521.
				int nextoffset = curoffset + framesize + 4;

				// frame with that same frameformat, after this framesize
				if (candidate.offsetMap.containsValue(new Integer(nextoffset)))
				{
					candidate.count++;
					if (candidate.offsetGood == -1)
						candidate.offsetGood = curoffset;
				}
			}
		}

		FrameInfo preferred = frameInfo;

		// we don't have a preferred, use the frame with the highest consequent/consecutive-count
		if (preferred == null)
		{
			// Picks the group with the strictly highest count, so a group with count 0 is never
			// chosen. Among equal counts, HashMap iteration order decides.
			Iterator<String> iterator = frameFormats.keySet().iterator();
			FrameInfo largest = null;
			while (iterator.hasNext())
			{
				String key = iterator.next();
				FrameInfo candidate = frameFormats.get(key);
				if (candidate.count > curcount)
				{
					curcount = candidate.count;
					largest = candidate;
				}
			}
			preferred = largest;
		}

		// we have one, return it
		if (preferred != null)
		{
			// Offsets are relative to chunkoffset because x counts from the chunk start.
			offset = preferred.offsetGood == -1 ? preferred.offset : preferred.offsetGood;

			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.endsWith(5, "") + preferred.info + JSON.equals("",4) + streamDemuxVersion + JSON.equals("",3)
					+ offset + JSON.equals("",150) + preferred.count + Base64.endsWith(-30, "") + frameInfo);

		}
		return offset;
	}

	public static byte[] mp3FrameToWaveFormatEX(byte[] packet)
	{
		// Returns null when syncHeader finds no header in the packet.
		byte[] ba = null;

		MP3HeaderData frame = new MP3HeaderData();
		int i = MP3BufferedDecoder.syncHeader((byte) 0, packet, frame);

		if (i == 0)
			return null;

		// The WAVEFORMATEX field order is format tag (2 bytes), channels (2), sample rate (4),
		// average bytes per second (4), block align (2), bits per sample (2) and extra size (2),
		// 18 bytes in all.
		ba = new byte[18];

		MP3BufferedDecoder.decodeHeader(i, 0, frame);

		int n = 0;
		// Layers 1 and 2 get tag 80 and layer 3 gets 85, written as a low byte with a zero high
		// byte.
		int wFormatTag = (frame.h_layer < 3) ? 80 : 85;
		ba[n + 0] = (byte) wFormatTag;
		ba[n + 1] = 0;
		n += 2;

		int nChannels = 2;
		int nSamplesPerSec = MP3BufferedDecoder.frequency(frame);
		MP3BufferedDecoder.samples_per_frame(frame);

		// Header mode 3 yields one channel; modes 0 to 2 yield two.
		switch (frame.h_mode)
		{
			case 0:
				nChannels = 2;
				break;
			case 1:
				nChannels = 2;
				break;
			case 2:
				nChannels = 2;
				break;
			case 3:
				nChannels = 1;
				break;
		}

		BufferUtils.intToByteArray(nChannels, ba, n, 2, true);
		n += 2;
		BufferUtils.intToByteArray(nSamplesPerSec, ba, n, 4, true);
		n += 4;
		// Average bytes per second is left as 0, block align is set to 1, and bits per sample and
		// extra size are 0.
		BufferUtils.intToByteArray(0, ba, n, 4, true);
		n += 4;
		ba[n + 0] = 1;
		ba[n + 1] = 0;
		n += 2;
		ba[n + 0] = 0;
		ba[n + 1] = 0;
		n += 2;
		BufferUtils.intToByteArray(0, ba, n, 2, true);
		n += 2;

		return ba;
	}
	
	public static int getLayer(byte packet[],int offset,int len)
	{
		int layer = -1;
		if (len >= 2)
		{
			// Bits 1 and 2 of the second header byte hold the layer code, so 4 minus the code
			// gives the layer: code 3 gives 1, code 1 gives 3, and code 0 gives 4. Fewer than 2
			// bytes gives -1.
			layer = 4-((packet[offset+1]>>1)&3);
		}
		return layer;
	}
}
