package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Recording an MP4: packets are added to the tracks of a QTWriterContext the way MediaWriterH264 adds them, and the
// sample tables that the moov atom is written from are read back with the MP4 reader's cursor. The atom headers
// around the tables are named by hidden strings, so the test hands the table rows over as the reader's parser would.
public class QTWriterContextTrackTest
{
	// AVC sequence header: Baseline 640x360 SPS and a PPS
	private static final String AVC_CONFIG = "1700000000" + "0142c01effe1000a" + "6742c01eda0280bfe540" + "010004" + "68ce3c80";
	// AAC sequence header: LC, 44.1 kHz, stereo
	private static final String AAC_CONFIG = "af00" + "1210";

	private File mp4;
	private File tmp;
	private RandomAccessFile out;
	private RandomAccessFile tmpOut;
	private QTWriterContext context = new QTWriterContext();
	private List<long[]> written = new ArrayList<long[]>();		// type, time, size, key, composition offset

	@Before
	public void setUp() throws Exception
	{
		mp4 = File.createTempFile("record", ".mp4");
		tmp = File.createTempFile("record", ".tmp");
		out = new RandomAccessFile(mp4, "rw");
		tmpOut = new RandomAccessFile(tmp, "rw");
		context.setOutPath(mp4.getPath());
		context.setTmpOut(tmpOut);
		out.write(new byte[40]);		// in place of the file header
	}

	@After
	public void tearDown() throws Exception
	{
		out.close();
		tmpOut.close();
		mp4.delete();
		tmp.delete();
	}

	private static AMFPacket packet(int type, String hex)
	{
		AMFPacket packet = new AMFPacket();
		packet.setType(type);
		packet.setDataBuffer(BufferUtils.decodeHexString(hex));
		return packet;
	}

	private static byte[] payload(int type, int index, int size)
	{
		byte[] data = new byte[size];
		java.util.Arrays.fill(data, (byte)(type * 16 + index));
		return data;
	}

	// FLV style packet: 5 byte video header (2 for audio) in front of the payload, as the stream holds it
	private void add(QTWriterContextTrack track, int type, long timecode, int size, boolean key, long compositionOffset)
	{
		int header = type == 9 ? 5 : 2;
		byte[] packet = new byte[header + size];
		System.arraycopy(payload(type, written.size(), size), 0, packet, header, size);
		track.addPacket(out, packet, header, size, key, track.millisToTimecode(timecode), track.millisToTimecode(compositionOffset));
		written.add(new long[]{type, timecode, size, key ? 1 : 0, compositionOffset});
	}

	private static byte[] rows(QTWriterContextTrackAtomBase table)
	{
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		for (int i = 0; i < table.getBlockCount(); i++)
		{
			byte[] block = table.getBlock(i);
			rows.write(block, 0, block.length);
		}
		return rows.toByteArray();
	}

	private static IFastIntBuffer intTable(byte[] rows, int entrySize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(rows);
		return table;
	}

	private static IFastLongBuffer longTable(byte[] rows, int entrySize)
	{
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(entrySize);
		table.setData(rows);
		return table;
	}

	// the track as the reader holds it once its trak atom is parsed
	private static QTAtomtrak readBack(QTWriterContextTrack track)
	{
		QTAtomstbl stbl = new QTAtomstbl("", 0, 0, 8);
		stbl.setTimeToSample(intTable(rows(track.getSTTS()), 8));
		stbl.setSampleSizes(intTable(rows(track.getSTSZ()), 4));
		stbl.setSampleToChunk(intTable(rows(track.getSTSC()), 12));
		stbl.setChunkOffsets(longTable(rows(track.getSTCO()), 8));
		if (track.isVideo())
			stbl.setSyncSamples(longTable(rows(track.getSTSS()), 4));
		if (!track.getCTTS().isAllZero())
			stbl.setCttsValues(intTable(rows(track.getCTTS()), 8));
		QTAtomminf minf = new QTAtomminf("", 0, 0, 8);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 8);
		mdia.setTimescale(track.getTimescale());
		mdia.setDuration(track.getDuration());
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 8);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	@Test
	public void recordedSamplesAreFoundAgainInTimeOrder() throws Exception
	{
		QTWriterContextTrack video = context.getVideoTrack();
		QTWriterUtils.extractH264CodecInfoFromStream(null, video, 0, packet(9, AVC_CONFIG));
		QTWriterContextTrack audio = context.getAudioTrack();
		QTWriterUtils.extractAACCodecInfoFromStream(null, audio, 0, packet(8, AAC_CONFIG));
		assertEquals(640, video.getWidth());
		assertEquals(360, video.getHeight());
		assertEquals(44100, audio.getCodecConfigs().get(0).getAudioSampleRate());
		assertEquals(2, audio.getCodecConfigs().get(0).getAudioChannelCount());

		// interleaved by time as FLVUtils.interleavePackets hands them on; the second video frame is shown 40 ms
		// after it is decoded
		add(video, 9, 0, 300, true, 0);
		add(audio, 8, 0, 20, false, 0);
		add(audio, 8, 23, 21, false, 0);
		add(video, 9, 40, 120, false, 40);
		add(audio, 8, 46, 22, false, 0);
		add(audio, 8, 69, 23, false, 0);
		add(video, 9, 80, 110, false, 0);
		add(audio, 8, 92, 24, false, 0);
		add(audio, 8, 116, 25, false, 0);
		add(video, 9, 120, 280, true, 0);
		add(audio, 8, 139, 26, false, 0);
		add(video, 9, 170, 100, false, 0);
		add(audio, 8, 162, 27, false, 0);
		context.flush(out);

		assertEquals(220, video.getDuration());
		assertEquals(185, audio.getDuration());
		assertEquals(5, video.getTotalSampleCount());
		// one entry for each run of equal durations, sync samples numbered from 1
		assertArrayEquals(BufferUtils.decodeHexString("0000000300000028" + "0000000200000032"), rows(video.getSTTS()));
		assertArrayEquals(BufferUtils.decodeHexString("00000001" + "00000004"), rows(video.getSTSS()));
		// audio chunks of two samples until the fourth chunk
		assertArrayEquals(BufferUtils.decodeHexString("000000010000000200000001" + "000000040000000100000001"), rows(audio.getSTSC()));

		H264Cursor cursor = new H264Cursor(readBack(video), readBack(audio), null);
		List<long[]> expected = new ArrayList<long[]>(written);
		expected.sort((a, b) -> Long.compare(a[1], b[1]));
		for (long[] sample : expected)
		{
			int type = (int)sample[0];
			assertEquals(type, cursor.getCurrentType());
			assertEquals(sample[1], cursor.getTimeMillis());
			assertEquals(sample[2], cursor.getSize());
			if (type == 9)
			{
				assertEquals(sample[3] == 1, cursor.isKeyFrame());
				assertEquals(sample[4], cursor.getCTTSMillis());
			}
			byte[] data = new byte[(int)cursor.getSize()];
			out.seek(cursor.getFileLoc());
			out.readFully(data);
			assertArrayEquals(payload(type, written.indexOf(sample), (int)sample[2]), data);
			cursor.moveNextSample();
		}
		assertEquals(true, cursor.isAtEnd());
	}
}
