package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

public class DvrChunkTest
{
	@Test
	public void chunkSentByTheOriginIsReadBackWhole()
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(new byte[] {0, 0, 0, 12, 'm', 'o', 'o', 'f', 1, 2, 3, 4});
		chunk.setDvrStart(6000);
		chunk.setPacketStart(100000);
		chunk.setPacketStart90(9000000);
		chunk.setUtcStart(1600000060000L);
		chunk.setDuration(2000);
		chunk.setBitrate(800000);
		MediaCodecInfoVideo videoCodec = new MediaCodecInfoVideo();
		videoCodec.setVideoWidth(640);
		chunk.setMediaInfoVideo(videoCodec);
		// the PlayReady key the edge encrypts the chunk with
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setContentKey(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		keyInfo.setLicenseURL("http://127.0.0.1/license");
		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(keyInfo);
		chunk.setEncrypts(encryptions);

		// as HTTPStreamerAdapterDvrChunkStreamer sends it and DvrStreamStoreBase.deserializeChunk reads it
		DvrRawChunksHolder sent = new DvrRawChunksHolder();
		sent.addChunk(new DvrRawChunkBlock(9, 3, chunk));
		DvrRawChunksHolder received = new DvrRawChunksHolder();
		received.deserialize(sent.serialize());

		assertEquals(1, received.getNumberChunks());
		DvrRawChunkBlock block = received.getBlockList().get(0);
		assertEquals(3, block.getIndex());
		DvrChunk readBack = block.getChunk();
		assertArrayEquals(chunk.getBytes(), readBack.getBytes());
		assertEquals(640, readBack.getMediaInfoVideo().getVideoWidth());
		assertArrayEquals(chunk.serialize(false), readBack.serialize(false));
	}
}
