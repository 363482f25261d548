package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPublisher.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// A live H.264/AAC stream fed to the cupertino packetizer the way the live stream's packetizer runner feeds it,
// the MPEG-TS chunk it makes, and the repeater items an edge rebuilds that chunk from
public class LiveStreamPacketizerCupertinoTest
{
	static LiveStreamPacketizerCupertino publishCupertino(int videoCodecId, int audioCodecId, List<AMFPacket> packets)
	{
		return (LiveStreamPacketizerCupertino)publish(createStream(LiveStreamPacketizerCupertino.class, videoCodecId, audioCodecId), packets);
	}

	static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	// CRC-32/MPEG-2 over a whole PSI section including its CRC is 0
	static int crc(byte[] data, int offset, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xFF) << 24;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	static long timestamp(byte[] b, int o)
	{
		return (((long)b[o] & 0x0E) << 29) | ((b[o + 1] & 0xFF) << 22) | ((b[o + 2] & 0xFE) << 14) | ((b[o + 3] & 0xFF) << 7) | ((b[o + 4] & 0xFF) >> 1);
	}

	static int indexOf(byte[] data, byte[] part)
	{
		outer:
		for (int i = 0; i + part.length <= data.length; i++)
		{
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// the PES packets of each PID of a chunk, checked for sync bytes, continuity counters and PSI CRCs
	static class TSChunk
	{
		int pmtPid = -1;
		int pcrPid = -1;
		int videoPid = -1;
		int audioPid = -1;
		int dataPid = -1;
		Map<Integer, List<byte[]>> pes = new HashMap<Integer, List<byte[]>>();
		Map<Integer, List<Long>> pcrs = new HashMap<Integer, List<Long>>();

		TSChunk(byte[] ts)
		{
			assertEquals(0, ts.length % 188);
			Map<Integer, Integer> counters = new HashMap<Integer, Integer>();
			Map<Integer, ByteArrayOutputStream> current = new HashMap<Integer, ByteArrayOutputStream>();
			for (int p = 0; p < ts.length; p += 188)
			{
				assertEquals(0x47, ts[p] & 0xFF);
				boolean start = (ts[p + 1] & 0x40) != 0;
				int pid = ((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF);
				int cc = ts[p + 3] & 0x0F;
				if (counters.containsKey(pid))
					assertEquals("continuity counter of PID " + pid, (counters.get(pid) + 1) & 0x0F, cc);
				counters.put(pid, cc);
				int payload = p + 4;
				if ((ts[p + 3] & 0x20) != 0)
				{
					payload += 1 + (ts[p + 4] & 0xFF);
					if ((ts[p + 4] & 0xFF) >= 7 && (ts[p + 5] & 0x10) != 0)
						pcrs.computeIfAbsent(pid, k -> new ArrayList<Long>()).add(((ts[p + 6] & 0xFFL) << 25) | ((ts[p + 7] & 0xFF) << 17) | ((ts[p + 8] & 0xFF) << 9) | ((ts[p + 9] & 0xFF) << 1) | ((ts[p + 10] & 0x80) >> 7));
				}
				if (pid == 0 || pid == pmtPid)
				{
					assertTrue(start);
					int section = payload + 1 + (ts[payload] & 0xFF);
					int sectionLen = ((ts[section + 1] & 0x0F) << 8) | (ts[section + 2] & 0xFF);
					assertEquals("CRC of the section on PID " + pid, 0, crc(ts, section, 3 + sectionLen));
					if (pid == 0)
					{
						assertEquals(0x00, ts[section]);
						pmtPid = ((ts[section + 10] & 0x1F) << 8) | (ts[section + 11] & 0xFF);
						continue;
					}
					assertEquals(0x02, ts[section]);
					pcrPid = ((ts[section + 8] & 0x1F) << 8) | (ts[section + 9] & 0xFF);
					int pos = section + 12 + (((ts[section + 10] & 0x0F) << 8) | (ts[section + 11] & 0xFF));
					while (pos < section + 3 + sectionLen - 4)
					{
						int streamPid = ((ts[pos + 1] & 0x1F) << 8) | (ts[pos + 2] & 0xFF);
						if (ts[pos] == 0x1B)
							videoPid = streamPid;
						else if (ts[pos] == 0x0F)
							audioPid = streamPid;
						else if (ts[pos] == 0x15)
							dataPid = streamPid;
						pos += 5 + (((ts[pos + 3] & 0x0F) << 8) | (ts[pos + 4] & 0xFF));
					}
					continue;
				}
				if (start)
				{
					current.put(pid, new ByteArrayOutputStream());
					pes.computeIfAbsent(pid, k -> new ArrayList<byte[]>()).add(null);
				}
				ByteArrayOutputStream out = current.get(pid);
				out.write(ts, payload, p + 188 - payload);
				List<byte[]> list = pes.get(pid);
				list.set(list.size() - 1, out.toByteArray());
			}
			assertTrue("PAT and PMT", pmtPid > 0 && pcrPid > 0);
		}
	}

	// the number of ADTS frames from pos to the end of the data, each with its sync word, AAC LC 44.1 kHz
	static int adtsFrames(byte[] data, int pos)
	{
		int frames = 0;
		for (; pos < data.length; frames++)
		{
			assertEquals(0xFFF, ((data[pos] & 0xFF) << 4) | ((data[pos + 1] & 0xF0) >> 4));
			assertEquals("LC, 44.1 kHz", 0x50, data[pos + 2] & 0xFC);
			pos += ((data[pos + 3] & 0x03) << 11) | ((data[pos + 4] & 0xFF) << 3) | ((data[pos + 5] & 0xE0) >> 5);
		}
		assertEquals(data.length, pos);
		return frames;
	}

	@Test
	public void liveH264AACStreamBecomesMPEGTSChunk()
	{
		LiveStreamPacketizerCupertino packetizer = publishCupertino(7, 10, h264AACPackets(10300));
		assertNotNull(packetizer);
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1");
		assertNotNull("the first chunk ends at the key frame at 10 s", chunk);
		assertNull(packetizer.getChunkByFilename("media_2"));
		assertEquals(100, chunk.getVideoCount());
		assertEquals(5, chunk.getVideoKeyCount());
		assertEquals(10000, chunk.getDuration());
		assertEquals(320, chunk.getCodecInfoVideo().getVideoWidth());
		assertEquals(44100, chunk.getCodecInfoAudio().getAudioSampleFrequency());

		TSChunk ts = new TSChunk(chunkBytes(chunk));
		assertEquals(ts.videoPid, ts.pcrPid);

		List<byte[]> video = ts.pes.get(ts.videoPid);
		assertEquals(100, video.size());
		for (int i = 0; i < video.size(); i++)
		{
			byte[] v = video.get(i);
			assertEquals(0xE0, v[3] & 0xFF);
			assertEquals(0xC0, v[7] & 0xC0);
			assertEquals("PTS of frame " + i, (i * 100L + CTS) * 90, timestamp(v, 9));
			assertEquals("DTS of frame " + i, i * 100L * 90, timestamp(v, 14));
			assertEquals("PCR with frame " + i, i * 100L * 90, (long)ts.pcrs.get(ts.videoPid).get(i));
		}
		byte[] keyFrame = video.get(0);
		int sps = indexOf(keyFrame, new byte[]{0, 0, 0, 1, 0x67, 0x42});
		int pps = indexOf(keyFrame, new byte[]{0, 0, 0, 1, 0x68});
		int idr = indexOf(keyFrame, new byte[]{0, 0, 0, 1, 0x65});
		assertTrue("SPS and PPS precede the IDR slice", sps > 0 && sps < pps && pps < idr);
		assertEquals(-1, indexOf(video.get(1), new byte[]{0, 0, 0, 1, 0x67}));

		List<byte[]> audio = ts.pes.get(ts.audioPid);
		assertTrue(audio.size() > 100);
		for (int i = 0; i < audio.size(); i++)
		{
			byte[] a = audio.get(i);
			assertEquals(0xC0, a[3] & 0xFF);
			assertEquals(a.length - 6, ((a[4] & 0xFF) << 8) | (a[5] & 0xFF));
			assertEquals("sample accurate PTS of audio group " + i, Math.round(i * 3 * 1024 * 90000.0 / 44100), timestamp(a, 9));
			assertEquals(3, adtsFrames(a, 9 + (a[8] & 0xFF)));
		}
	}

	// a video packet older than the last one sent is dropped, not packetized
	@Test
	public void outdatedVideoPacketIsDropped()
	{
		List<AMFPacket> packets = h264AACPackets(10300);
		for (int i = 0; i < packets.size(); i++)
		{
			if (packets.get(i).getType() == 9 && packets.get(i).getAbsTimecode() == 5100)
			{
				packets.add(i + 1, packet(9, 5050, new byte[]{0x27, 0x01, 0, 0, CTS}, nalUnit(0x41, 30)));
				break;
			}
		}
		LiveStreamPacketizerCupertinoChunk chunk = publishCupertino(7, 10, packets).getChunkByFilename("media_1");
		assertEquals(100, chunk.getVideoCount());
		TSChunk ts = new TSChunk(chunkBytes(chunk));
		assertEquals(100, ts.pes.get(ts.videoPid).size());
	}

	// an AAC-only stream makes packed audio chunks: an ID3 tag with the MPEG-2 timestamp of the first sample, then ADTS frames
	@Test
	public void audioOnlyStreamBecomesPackedAACChunk()
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(packet(8, 1000, new byte[]{(byte)0xAF, 0x00, 0x12, 0x10}));
		for (int n = 0; n < 480; n++)
			packets.add(packet(8, 1000 + Math.round(n * 1024 * 1000.0 / 44100), new byte[]{(byte)0xAF, 0x01}, new byte[20 + n % 5]));
		LiveStreamPacketizerCupertino packetizer = publishCupertino(-1, 10, packets);
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1");
		assertNotNull(chunk);
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunk.getStreamMode());
		assertTrue(chunk.getDuration() >= 10000 && chunk.getDuration() < 10100);

		byte[] data = chunkBytes(chunk);
		int adts = indexOf(data, new byte[]{(byte)0xFF, (byte)0xF1});
		int timestamp = indexOf(data, new byte[]{0, 0, 0, 0, 0, 0x01, 0x5F, (byte)0x90});
		assertTrue("the 90 kHz timestamp of 1000 ms in the ID3 tag before the frames", timestamp > 0 && timestamp < adts);
		assertEquals(3 * chunk.getAudioCount(), adtsFrames(data, adts));
	}

	// a module's data handler turns a data packet of the stream into ID3 timed metadata on the PMT's metadata stream
	@Test
	public void dataPacketBecomesTimedMetadata()
	{
		List<AMFPacket> packets = h264AACPackets(10300);
		final byte[] text = "caption at five seconds".getBytes();
		for (int i = 0; i < packets.size(); i++)
		{
			if (packets.get(i).getAbsTimecode() > 5000)
			{
				packets.add(i, packet(18, 5000, new byte[]{0x02, 0x00, 0x0A}, "onTextData".getBytes()));
				break;
			}
		}
		MediaStreamLiveAbstract stream = createStream(LiveStreamPacketizerCupertino.class, 7, 10);
		final List<AMFPacket> handled = new ArrayList<AMFPacket>();
		((LiveStreamPacketizerCupertino)stream.getStreams().getLiveStreamPacketizer(STREAM, PACKETIZER, true)).setDataHandler((holder, packet, frames) ->
		{
			handled.add(packet);
			ID3V2FramePrivate frame = new ID3V2FramePrivate();
			frame.setData(text);
			frames.putFrame(frame);
		});
		LiveStreamPacketizerCupertinoChunk chunk = ((LiveStreamPacketizerCupertino)publish(stream, packets)).getChunkByFilename("media_1");
		assertEquals(1, handled.size());

		TSChunk ts = new TSChunk(chunkBytes(chunk));
		assertTrue(ts.dataPid > 0);
		List<byte[]> data = ts.pes.get(ts.dataPid);
		assertEquals(1, data.size());
		byte[] pes = data.get(0);
		assertEquals(0xBD, pes[3] & 0xFF);
		assertEquals(5000 * 90, timestamp(pes, 9));
		assertTrue(indexOf(pes, text) > 9);
	}

	// the packetizer keeps the last 10 chunks, and repeater items for the last 3, from which a late edge starts at a chunk start
	@Test
	public void oldChunksAndRepeaterItemsAreTrimmed()
	{
		LiveStreamPacketizerCupertino packetizer = publishCupertino(7, 10, h264AACPackets(120300));
		assertNull(packetizer.getChunkByFilename("media_2"));
		for (int c = 3; c <= 12; c++)
			assertEquals(10000, packetizer.getChunkByFilename("media_" + c).getDuration());
		assertNull(packetizer.getChunkByFilename("media_13"));

		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		packetizer.getRepeaterItems(items, -1);
		assertEquals(CupertinoRepeaterHolder.REPEATER_STARTCHUNK, items.get(0).getRepeaterType());
		assertEquals(9, items.get(0).getChunkId());
		assertEquals(packetizer.getRepeaterLastSeqence(), items.get(items.size() - 1).getSequence());

		// an edge asks for the items after the last one it has
		long last = items.get(items.size() / 2).getSequence();
		List<CupertinoRepeaterHolder> newer = new ArrayList<CupertinoRepeaterHolder>();
		packetizer.getRepeaterItems(newer, last + 1);
		assertEquals(items.size() - items.size() / 2 - 1, newer.size());
		assertEquals(last + 1, newer.get(0).getSequence());
	}

	// a reset drops the audio rendition's chunks from its playlist as well as from the main one
	@Test
	public void resetEmptiesAudioPlaylist()
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getHTTPStreamerApplicationContext", new HTTPStreamerApplicationContextCupertinoStreamer());
		answers.put("getApplication", proxy(IApplication.class, Map.of("getName", "live")));
		answers.put("getVHost", proxy(IVHost.class, Map.of("getIdleWorkers", new IdleWorkersUtil(), "getLiveStreamPacketizerList", new LiveStreamPacketizerList())));
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init(STREAM, PACKETIZER, proxy(IApplicationInstance.class, answers), new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerCupertino.class.getName()));
		packetizer.startChunkAudioTS(1, false, LiveStreamPacketizerCupertino.STREAMMODE_AAC, 7, 10, 0, 0, null, null, null, null, null, null);
		packetizer.endChunkAudioTS(10000);
		assertFalse(packetizer.isEmptyAudioPlaylist());
		packetizer.resetStream();
		assertTrue("no chunk listed after the reset", packetizer.isEmptyAudioPlaylist());
	}

	// the edge rebuilds the chunk from the serialized repeater items as CupertinoStreamerLiveRepeaterReceiver does
	@Test
	public void repeaterEdgeRebuildsChunkFromSerializedItems()
	{
		LiveStreamPacketizerCupertino origin = publishCupertino(7, 10, h264AACPackets(10300));
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		origin.getRepeaterItems(items, -1);
		assertFalse(items.isEmpty());

		MediaStreamMap edgeStreams = createStream(LiveStreamPacketizerCupertino.class, 7, 10).getStreams();
		LiveStreamPacketizerCupertino edge = (LiveStreamPacketizerCupertino)edgeStreams.getLiveStreamPacketizer(STREAM, PACKETIZER, true);
		edge.setRepeaterEdge(true);
		for (CupertinoRepeaterHolder item : items)
		{
			byte[] buffer = message(item.serialize());
			CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(buffer, 0, buffer.length);
			assertEquals(item.getSequence(), holder.getSequence());
			switch (holder.getRepeaterType())
			{
				case 1:
					edge.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),
							holder.getEncMethod(), holder.getEncUrl(), holder.getEncRepeaterBytes(), holder.getEncIVBytes(), holder.getEncKeyFormat(), holder.getEncKeyFormatVersion(), holder.getEncPlayReadyHeader());
					break;
				case 2:
					edge.endChunkTS(holder.getTimecode());
					break;
				case 3:
					edge.addToChunkTS(holder.getHolder());
					break;
				case 4:
					edge.resetStream();
					break;
				case 5:
					edge.setCodecInfoVideo(holder.getCodecInfoVideo());
					break;
				case 6:
					edge.setCodecInfoAudio(holder.getCodecInfoAudio());
					break;
				default:
					throw new AssertionError("repeater type " + holder.getRepeaterType());
			}
		}

		LiveStreamPacketizerCupertinoChunk originChunk = origin.getChunkByFilename("media_1");
		LiveStreamPacketizerCupertinoChunk edgeChunk = edge.getChunkByFilename("media_1");
		assertNotNull(edgeChunk);
		assertEquals(originChunk.getDuration(), edgeChunk.getDuration());
		assertEquals(originChunk.getVideoKeyCount(), edgeChunk.getVideoKeyCount());
		assertEquals(originChunk.getDataSize(), edgeChunk.getDataSize());
		assertEquals(originChunk.getCodecInfoVideo().getVideoHeight(), edgeChunk.getCodecInfoVideo().getVideoHeight());
		assertTrue(java.util.Arrays.equals(chunkBytes(originChunk), chunkBytes(edgeChunk)));
	}
}
