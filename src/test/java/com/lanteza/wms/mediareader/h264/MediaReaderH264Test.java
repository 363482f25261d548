package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.stream.PlaylistSeekResult;

import org.junit.Before;
import org.junit.Test;

// Seeking in an MP4 file: the reader's seek over the sample tables of its video and audio tracks. QTUtils finds
// the tables by atom names that are hidden strings, so the test gives the reader its tracks as the parse leaves
// them (the table rows as they stand in the file) in place of opening a file.
public class MediaReaderH264Test
{
	private MediaReaderH264 reader = new MediaReaderH264();

	private static IFastIntBuffer intTable(String hexRows, int entrySize)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(BufferUtils.decodeHexString(hexRows));
		return table;
	}

	private static IFastLongBuffer longTable(String hexRows)
	{
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(4);
		table.setDataSize(4);
		table.setData(BufferUtils.decodeHexString(hexRows));
		return table;
	}

	private static QTAtomtrak track(long timescale, QTAtomstbl stbl)
	{
		QTAtomminf minf = new QTAtomminf("", 0, 0, 8);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("", 0, 0, 8);
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("", 0, 0, 8);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	@Before
	public void setUp()
	{
		// video: 90 kHz time scale, ten frames of 40 ms, key frames 1 and 6, chunks of five at 1000 and 3000
		QTAtomstbl video = new QTAtomstbl("", 0, 0, 8);
		video.setTimeToSample(intTable("0000000a00000e10", 8));
		video.setSyncSamples(longTable("00000001" + "00000006"));
		video.setSampleSizes(intTable("00000064000000640000006400000064000000640000006400000064000000640000006400000064", 4));
		video.setSampleToChunk(intTable("000000010000000500000001", 12));
		video.setChunkOffsets(longTable("000003e8" + "00000bb8"));

		// audio: 44.1 kHz, twenty frames of 1024 samples, all of 10 bytes, chunks of ten at 2000 and 4000
		QTAtomstbl audio = new QTAtomstbl("", 0, 0, 8);
		audio.setTimeToSample(intTable("0000001400000400", 8));
		audio.setSampleSize(10);
		audio.setSampleToChunk(intTable("000000010000000a00000001", 12));
		audio.setChunkOffsets(longTable("000007d0" + "00000fa0"));

		reader.container = new QTMediaContainer("", 0, 0, 0);
		reader.cursor = new H264Cursor(track(90000, video), track(44100, audio), null);
	}

	@Test
	public void seekGoesBackToTheKeyFrameAndPlaysOnFromThere()
	{
		PlaylistSeekResult result = reader.seek(300, 1);

		// the frames playing at 300 ms
		H264StreamPosition position = (H264StreamPosition)result.getStreamPos();
		assertEquals(7, position.getVideoSample());
		assertEquals(12, position.getAudioSample());
		assertEquals(279, result.getResultTimecode());

		// the key frame before them, with the first audio frame that starts after it
		H264StreamPosition keyPosition = (H264StreamPosition)result.getVideoStreamPos();
		assertEquals(5, keyPosition.getVideoSample());
		assertEquals(9, keyPosition.getAudioSample());
		assertEquals(200, result.getResultVideoTimecode());

		reader.setStreamPosition(keyPosition);
		H264Cursor cursor = reader.cursor;
		assertEquals(9, cursor.getCurrentType());
		assertTrue(cursor.isKeyFrame());
		assertEquals(200, cursor.getTimeMillis());
		assertEquals(3000, cursor.getFileLoc());
		cursor.moveNextSample();
		assertEquals(8, cursor.getCurrentType());
		assertEquals(209, cursor.getTimeMillis());
		assertEquals(2090, cursor.getFileLoc());
		cursor.moveNextSample();
		assertEquals(232, cursor.getTimeMillis());
		assertEquals(4000, cursor.getFileLoc());
		cursor.moveNextSample();
		assertEquals(9, cursor.getCurrentType());
		assertEquals(3100, cursor.getFileLoc());
	}

	@Test
	public void seekTypeChoosesTheKeyFrameAfterOrTheClosestOne()
	{
		assertEquals(5, ((H264StreamPosition)reader.seek(100, 2).getVideoStreamPos()).getVideoSample());
		assertEquals(0, ((H264StreamPosition)reader.seek(100, 3).getVideoStreamPos()).getVideoSample());
		// past the last key frame, the one after falls back to the last one
		assertEquals(5, ((H264StreamPosition)reader.seek(350, 2).getVideoStreamPos()).getVideoSample());
	}

	@Test
	public void timedTextSampleGivesOnlyItsTextAndNotTheStyleBoxAfterIt()
	{
		QTAtomstbl text = new QTAtomstbl("", 0, 0, 8)
		{
			@Override
			public int getDataTrackType()
			{
				return DATATRACKTYPE_TEXT;
			}
		};
		reader.setTrackDataCharSet("UTF-8");
		// text length, the text, then a 12-byte style box
		byte[] sample = BufferUtils.decodeHexString("0005" + "68656c6c6f" + "0000000c7374796c00000000");

		byte[] amf = reader.dataDataToAMF(0, track(1000, text), sample, 0, sample.length);

		assertEquals("hello", ((AMFDataObj)new AMFDataList(amf).get(1)).getString(""));
	}
}
