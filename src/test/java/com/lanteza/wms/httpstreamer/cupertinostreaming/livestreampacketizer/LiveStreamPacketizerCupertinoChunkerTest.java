package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest.*;
import static com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPublisher.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexItemH264;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// A VOD chunk filled from the packets a media reader read for one index item, as MediaReaderH264Cupertino.fillChunk hands them
// (each with its 90 kHz time from the file)
public class LiveStreamPacketizerCupertinoChunkerTest
{
	static final long START = 20000;
	static final int FIRST_SAMPLE = 862;

	static long audioTime90(int sample)
	{
		return Math.round(sample * 1024 * 90000.0 / 44100);
	}

	// the audio and, unless audioOnly, the video read for the chunk from 20 s to 24 s of a file
	static List<CupertinoPacketHolder> readerPackets(boolean audioOnly)
	{
		List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
		if (!audioOnly)
		{
			byte[] avcc = {0x01, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0x00, (byte)SPS.length};
			packets.add(new CupertinoPacketHolder(packet(9, START, new byte[]{0x17, 0, 0, 0, 0}, avcc, SPS, new byte[]{0x01, 0x00, (byte)PPS.length}, PPS), START * 90));
		}
		packets.add(new CupertinoPacketHolder(packet(8, START, new byte[]{(byte)0xAF, 0x00, 0x12, 0x10}), audioTime90(FIRST_SAMPLE)));
		int sample = FIRST_SAMPLE;
		for (int v = 0; v < 40; v++)
		{
			long videoTime = START + v * 100L;
			while (Math.round(sample * 1024 * 1000.0 / 44100) <= videoTime)
			{
				AMFPacket audio = packet(8, Math.round(sample * 1024 * 1000.0 / 44100), new byte[]{(byte)0xAF, 0x01}, new byte[24]);
				packets.add(new CupertinoPacketHolder(audio, audioTime90(sample)));
				sample++;
			}
			if (!audioOnly)
			{
				AMFPacket video = packet(9, videoTime, new byte[]{(byte)(v == 0 ? 0x17 : 0x27), 0x01, 0, 0, CTS}, nalUnit(v == 0 ? 0x65 : 0x41, v == 0 ? 500 : 40));
				packets.add(new CupertinoPacketHolder(video, videoTime * 90));
			}
		}
		return packets;
	}

	static int audioFrames(boolean audioOnly)
	{
		int frames = 0;
		for (CupertinoPacketHolder holder : readerPackets(audioOnly))
			if (holder.getPacket().getType() == 8 && holder.getPacket().getSecondByte() == 1)
				frames++;
		return frames;
	}

	static LiveStreamPacketizerCupertinoChunk fill(boolean audioOnly, int streamMode)
	{
		return fill(audioOnly, streamMode, new LiveStreamPacketizerCupertinoChunker());
	}

	static LiveStreamPacketizerCupertinoChunk fill(boolean audioOnly, int streamMode, LiveStreamPacketizerCupertinoChunker chunker)
	{
		HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
		item.setIndex(6);
		item.setStartTimecode(START);
		item.setStopTimecode(START + 4000);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(6);
		chunk.setStartTimecode(START);
		chunk.setDuration(4000);
		chunk.setStreamMode(streamMode);
		chunker.fillChunk(new HTTPStreamerApplicationContextCupertinoStreamer(), null, item, audioOnly, chunk, readerPackets(audioOnly),
				audioOnly ? -1 : 7, 10, new ID3Frames(), new ID3Frames(), null);
		return chunk;
	}

	@Test
	public void vodChunkIsMPEGTSTimedByTheFile()
	{
		LiveStreamPacketizerCupertinoChunk chunk = fill(false, LiveStreamPacketizerCupertino.STREAMMODE_TS);
		assertEquals(40, chunk.getVideoCount());
		assertEquals(1, chunk.getVideoKeyCount());

		TSChunk ts = new TSChunk(chunkBytes(chunk));
		assertEquals(ts.videoPid, ts.pcrPid);
		List<byte[]> video = ts.pes.get(ts.videoPid);
		assertEquals(40, video.size());
		for (int v = 0; v < video.size(); v++)
		{
			assertEquals((START + v * 100) * 90, timestamp(video.get(v), 14));
			assertEquals((START + v * 100 + CTS) * 90, timestamp(video.get(v), 9));
		}
		List<byte[]> audio = ts.pes.get(ts.audioPid);
		assertEquals(chunk.getAudioCount(), audio.size());
		int frames = 0;
		for (int i = 0; i < audio.size(); i++)
		{
			byte[] a = audio.get(i);
			assertEquals(audioTime90(FIRST_SAMPLE + 3 * i), timestamp(a, 9));
			frames += adtsFrames(a, 9 + (a[8] & 0xFF));
		}
		assertEquals(audioFrames(false), frames);
	}

	// an audio only rendition of the file is packed AAC: no TS packets, the ID3 timestamp of the first sample, then the frames
	@Test
	public void audioOnlyVodChunkIsPackedAAC()
	{
		LiveStreamPacketizerCupertinoChunk chunk = fill(true, LiveStreamPacketizerCupertino.STREAMMODE_AAC);
		byte[] data = chunkBytes(chunk);
		int adts = indexOf(data, new byte[]{(byte)0xFF, (byte)0xF1});
		assertTrue(adts > 0);
		long expected = audioTime90(FIRST_SAMPLE);
		byte[] timestamp = new byte[8];
		for (int i = 0; i < 8; i++)
			timestamp[i] = (byte)(expected >> (56 - 8 * i));
		int pos = indexOf(data, timestamp);
		assertTrue(pos > 0 && pos < adts);
		assertEquals(audioFrames(true), adtsFrames(data, adts));
	}

	// with every stream packetized as TS, an audio only chunk is TS whose clock is on the audio PID
	@Test
	public void audioOnlyVodChunkAsTSCarriesItsClockOnTheAudio()
	{
		LiveStreamPacketizerCupertinoChunker chunker = new LiveStreamPacketizerCupertinoChunker();
		chunker.setPacketizeAllStreamsAsTS(true);
		TSChunk ts = new TSChunk(chunkBytes(fill(true, LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunker)));
		assertEquals(-1, ts.videoPid);
		assertEquals(ts.audioPid, ts.pcrPid);
		List<byte[]> audio = ts.pes.get(ts.audioPid);
		assertEquals(audio.size(), ts.pcrs.get(ts.audioPid).size());
		for (int i = 0; i < audio.size(); i++)
			assertEquals(timestamp(audio.get(i), 9), (long)ts.pcrs.get(ts.audioPid).get(i));
	}
}
