package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlayReadySampleDataTest
{
	// writes the fragment's PlayReady uuid box, checks its size against getPlayReadySize and returns the position of
	// its version and flags (the box's GUID is a hidden string, its bytes are empty here)
	private static int writeBox(PlayReadySampleData sampleData, byte[] buffer)
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = sampleData;
		int end = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, 0, new MP4FragmentWriterContext(), media);
		int guidLength = MP4FragmentWriter.PLAYREADY_GUID_BYTES.length;
		assertEquals(end, BufferUtils.byteArrayToInt(buffer, 0, 4));
		assertEquals(MP4FragmentWriter.getPlayReadySize(sampleData) - MP4FragmentWriter.GUIDESIZE, end - guidLength);
		return MP4FragmentWriter.ATOMHEADERSIZE + guidLength;
	}

	@Test
	public void videoSamplesAreWrittenWithTheirIvAndSubSamples()
	{
		// as the smooth packetizer fills a fragment: each sample's encryption result, flushed when the fragment is written
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(PlayReadyUtilsTest.keyInfo());
		byte[] packet = PlayReadyUtilsTest.videoPacket(2, 40, 100);
		PlayReadyEncryptionResult[] results = {PlayReadyUtils.encryptVideo(encryptor, packet, 5, packet.length - 5, 5),
				PlayReadyUtils.encryptVideo(encryptor, packet, 5, packet.length - 5, 5)};
		PlayReadySampleData sampleData = new PlayReadySampleData();
		for (PlayReadyEncryptionResult result : results)
			sampleData.add(result);
		sampleData.flush();

		byte[] buffer = new byte[1000];
		int pos = writeBox(sampleData, buffer);
		assertEquals(0, buffer[pos]);
		assertEquals(2, BufferUtils.byteArrayToInt(buffer, pos + 1, 3));		// sub samples, no key id
		assertEquals(2, BufferUtils.byteArrayToInt(buffer, pos + 4, 4));
		pos += 8;
		// read back as the HTTP reader reads the sample encryption entries
		for (PlayReadyEncryptionResult result : results)
		{
			assertArrayEquals(result.getIv(), Arrays.copyOfRange(buffer, pos, pos + 8));
			pos += 8;
			List<PlayReadySubSampleInfo> segments = result.getSegments();
			assertEquals(3, BufferUtils.byteArrayToInt(buffer, pos, 2));
			pos += 2;
			for (PlayReadySubSampleInfo segment : segments)
			{
				assertEquals(segment.bytesClear, BufferUtils.byteArrayToInt(buffer, pos, 2));
				assertEquals(segment.bytesEncrypted, BufferUtils.byteArrayToInt(buffer, pos + 2, 4));
				pos += 6;
			}
		}
	}

	@Test
	public void badVideoSamplesKeepTheirEntryWithNoSubSamples()
	{
		// a sample whose first NAL length runs past its end gets no sub samples from encryptVideo: the first and a middle one here
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(PlayReadyUtilsTest.keyInfo());
		byte[] packet = PlayReadyUtilsTest.videoPacket(2, 40, 100);
		byte[] bad = PlayReadyUtilsTest.videoPacket(2, 40, 100);
		bad[7] = 1;
		PlayReadySampleData sampleData = new PlayReadySampleData();
		List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
		for (byte[] data : new byte[][] {bad, packet, bad, packet})
		{
			results.add(PlayReadyUtils.encryptVideo(encryptor, data, 5, data.length - 5, 5));
			sampleData.add(results.get(results.size() - 1));
		}
		sampleData.flush();

		byte[] buffer = new byte[1000];
		int pos = writeBox(sampleData, buffer) + 8;
		for (PlayReadyEncryptionResult result : results)
		{
			assertArrayEquals(result.getIv(), Arrays.copyOfRange(buffer, pos, pos + 8));
			assertEquals(result.getSegments().size(), BufferUtils.byteArrayToInt(buffer, pos + 8, 2));
			pos += 10 + 6 * result.getSegments().size();
		}
		assertEquals(0, results.get(2).getSegments().size());
		assertEquals(3, results.get(3).getSegments().size());
	}

	@Test
	public void audioSamplesAreWrittenWithTheirIvOnly()
	{
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(PlayReadyUtilsTest.keyInfo());
		PlayReadySampleData sampleData = new PlayReadySampleData();
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudioInPlace(encryptor, new byte[40], 0, 40);
		sampleData.add(result);
		sampleData.flush();
		assertEquals(8, sampleData.getSize());

		byte[] buffer = new byte[100];
		int pos = writeBox(sampleData, buffer);
		assertEquals(0, BufferUtils.byteArrayToInt(buffer, pos + 1, 3));
		assertEquals(1, BufferUtils.byteArrayToInt(buffer, pos + 4, 4));
		assertArrayEquals(result.getIv(), Arrays.copyOfRange(buffer, pos + 8, pos + 16));
	}
}
