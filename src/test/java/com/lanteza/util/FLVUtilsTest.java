package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;

/**
 * An FLV file as LiveStreamRecorderFLV writes it (writeHeader, then writeChunk per packet), walked tag by tag
 */
public class FLVUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordedFileIsWalkedTagByTag() throws Exception
	{
		File file = folder.newFile("rec.flv");
		AMFPacket video = new AMFPacket(9, 1, 5);
		video.addData(new byte[] {0x17, 1, 0, 0, 0}, 0, 5);
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
		{
			Map<String, Object> metadata = new HashMap<String, Object>();
			metadata.put("title", "rec");
			FLVUtils.writeHeader(out, 0.0, metadata);
			FLVUtils.writeChunk(out, video.getDataBuffer(), video.getSize(), 0x01234567L, (byte)video.getType());
			FLVUtils.writeChunk(out, ByteBuffer.wrap(new byte[] {(byte)0xAF, 1, 0x21}), 3, 40, (byte)8);
		}

		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			byte[] head = new byte[13];
			in.readFully(head);
			assertArrayEquals(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0}, head);

			byte[] bytes = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];
			int[] header = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
			FLVUtils.readChunkHeader(in, bytes, header);
			assertEquals(18, header[FLVUtils.FLV_CHUNKHEADER_ITYPE]);
			assertEquals(0, header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]);
			int metadataSize = header[FLVUtils.FLV_CHUNKHEADER_ISIZE];
			in.seek(in.getFilePointer() + metadataSize);
			assertEquals(metadataSize + 11, in.readInt());

			FLVUtils.readChunkHeader(in, bytes, header);
			assertEquals(9, header[FLVUtils.FLV_CHUNKHEADER_ITYPE]);
			assertEquals(5, header[FLVUtils.FLV_CHUNKHEADER_ISIZE]);
			assertEquals(0x01234567, header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]);
			assertTrue(FLVUtils.isVideoKeyFrame(header));
			in.seek(in.getFilePointer() + 5);
			assertEquals(16, in.readInt());

			FLVUtils.readChunkHeader(in, bytes, header);
			assertEquals(8, header[FLVUtils.FLV_CHUNKHEADER_ITYPE]);
			assertEquals(40, header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]);
			assertEquals(10, FLVUtils.getAudioCodec(header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]));
			in.seek(in.getFilePointer() + 3);
			assertEquals(14, in.readInt());
			assertEquals(in.length(), in.getFilePointer());

			// from the end backwards, as a reverse seek reads
			FLVUtils.readPrevChunkHeader(in, bytes, header);
			assertEquals(8, header[FLVUtils.FLV_CHUNKHEADER_ITYPE]);
			assertEquals(3, header[FLVUtils.FLV_CHUNKHEADER_ISIZE]);
			assertEquals(40, header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]);
		}
	}

	@Test
	public void keyFrameRules()
	{
		// AVC: a key frame's sequence header (second byte 0) is no key frame, its NAL units are
		assertFalse(FLVUtils.isVideoKeyFrame(new byte[] {0x17, 0}));
		assertTrue(FLVUtils.isVideoKeyFrame(new byte[] {0x17, 1}));
		assertFalse(FLVUtils.isVideoKeyFrame(new byte[] {0x27, 1}));
		// other codecs: the frame type alone
		assertTrue(FLVUtils.isVideoKeyFrame(ByteBuffer.wrap(new byte[] {0x12, 0})));
		assertFalse(FLVUtils.isVideoKeyFrame(new byte[] {0x17}));
	}
}
