package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPublisher.*;
import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// A live H.264/AAC stream fed to the San Jose packetizer by the stream's packetizer runner: its fragments (a box of
// FLV tags), the bootstrap box (abst with its asrt and afrt), the chunking rules, and the repeater edge's rebuild
public class LiveStreamPacketizerSanJoseTest
{
	// The fragment's leading box is named by a hidden string, empty here, so startChunk fails copying its four bytes
	// right after it has opened the chunk; this packetizer ends startChunk as it is written, the name left zero.
	public static class Packetizer extends LiveStreamPacketizerSanJose
	{
		public void startChunk(int streamMode, int chunkSubtypeA, int chunkSubtypeB, long startTimecode)
		{
			try
			{
				super.startChunk(streamMode, chunkSubtypeA, chunkSubtypeB, startTimecode);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				sortTS(new SanJoseTSHolder(18, -1, new byte[8], 0, 8, startTimecode), false);
			}
		}
	}

	static Packetizer publishSanJose(int videoCodecId, int audioCodecId, List<AMFPacket> packets)
	{
		return (Packetizer)publish(createStream(Packetizer.class, videoCodecId, audioCodecId), packets);
	}

	static byte[] chunkBytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	static class Tag
	{
		int type;
		long timecode;
		byte[] body;
	}

	// the fragment box: its size, a name of four bytes, then FLV tags each followed by its size
	static List<Tag> fragmentTags(byte[] fragment)
	{
		assertEquals("box size", fragment.length, BufferUtils.byteArrayToInt(fragment, 0, 4));
		List<Tag> tags = new ArrayList<Tag>();
		int pos = 8;
		while (pos < fragment.length)
		{
			Tag tag = new Tag();
			tag.type = fragment[pos];
			int size = BufferUtils.byteArrayToInt(fragment, pos + 1, 3);
			tag.timecode = BufferUtils.byteArrayToLong(fragment, pos + 4, 3) | ((fragment[pos + 7] & 0xFFL) << 24);
			assertEquals("stream id", 0, BufferUtils.byteArrayToInt(fragment, pos + 8, 3));
			tag.body = Arrays.copyOfRange(fragment, pos + 11, pos + 11 + size);
			assertEquals("previous tag size", 11 + size, BufferUtils.byteArrayToInt(fragment, pos + 11 + size, 4));
			if (!tags.isEmpty())
				assertTrue("tags in time order", tag.timecode >= tags.get(tags.size() - 1).timecode);
			tags.add(tag);
			pos += 11 + size + 4;
		}
		assertEquals(fragment.length, pos);
		return tags;
	}

	static List<Tag> tagsOfType(List<Tag> tags, int type)
	{
		List<Tag> result = new ArrayList<Tag>();
		for (Tag tag : tags)
			if (tag.type == type)
				result.add(tag);
		return result;
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test
	public void liveH264AACStreamBecomesF4Fragments()
	{
		Packetizer packetizer = publishSanJose(7, 10, h264AACPackets(22000));
		assertArrayEquals("two finished fragments of 10 s", new long[]{1, 2}, packetizer.getChunkRange());
		assertTrue(packetizer.isPlaylistReady());

		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(2);
		assertEquals(10000, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		assertEquals(5, chunk.getVideoKeyCount());
		assertEquals(320, chunk.getCodecInfoVideo().getVideoWidth());
		assertEquals(44100, chunk.getCodecInfoAudio().getAudioSampleFrequency());

		List<Tag> tags = fragmentTags(chunkBytes(chunk));
		List<Tag> video = tagsOfType(tags, 9);
		assertArrayEquals("each fragment begins with the AVC config", concat(new byte[]{0x17, 0, 0, 0, 0}, AVC_CONFIG), video.get(0).body);
		assertEquals(10000, video.get(0).timecode);
		assertEquals(101, video.size());
		for (int i = 1; i < video.size(); i++)
		{
			long timecode = 10000 + (i - 1) * 100L;
			assertEquals(timecode, video.get(i).timecode);
			assertArrayEquals("frame at " + timecode, videoFrame(timecode, timecode % 2000 == 0).getData(), video.get(i).body);
		}
		List<Tag> audio = tagsOfType(tags, 8);
		assertArrayEquals(concat(new byte[]{(byte)0xAF, 0}, AAC_CONFIG), audio.get(0).body);
		int first = 431;
		assertTrue(audioTime(first - 1) < 10000 && audioTime(first) >= 10000);
		for (int i = 1; i < audio.size(); i++)
		{
			assertEquals(audioTime(first + i - 1), audio.get(i).timecode);
			assertArrayEquals(audioFrame(first + i - 1).getData(), audio.get(i).body);
		}
		assertTrue("the audio up to the next fragment", audio.get(audio.size() - 1).timecode < 20000 && audioTime(first + audio.size() - 1) >= 20000);
		assertEquals(chunk.getVideoCount() + chunk.getAudioCount(), tags.size());
	}

	// after 12 fragments: the packetizer keeps the last 10, the bootstrap box lists the last abstChunkWindow+1 (5) in one
	// segment, and the repeater keeps the items from the start of the fragment repeaterChunkWindow (4) before the last
	@Test
	public void packetizerKeepsTheLatestFragments()
	{
		Packetizer packetizer = publishSanJose(7, 10, h264AACPackets(122000));
		assertArrayEquals(new long[]{3, 12}, packetizer.getChunkRange());
		assertNull(packetizer.getChunkByIndex(2));

		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(items, -1);
		assertEquals(SanJoseRepeaterHolder.REPEATER_STARTCHUNK, items.get(0).getRepeaterType());
		assertEquals(8, items.get(0).getChunkId());
		List<SanJoseRepeaterHolder> after = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(after, items.get(items.size() - 3).getSequence());
		assertEquals(items.subList(items.size() - 3, items.size()), after);
		after.clear();
		packetizer.getRepeaterItemsSanJose(after, items.get(0).getSequence() - 1);
		assertTrue("a sequence that was pruned gives nothing", after.isEmpty());

		byte[] abst = packetizer.getABSTFullData();
		assertEquals("box size", abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		// the box names are hidden strings, empty here: version and flags follow the size
		int pos = 4;
		assertEquals(1, abst[pos]);
		assertEquals("bootstrap version: one per finished fragment", 12, BufferUtils.byteArrayToInt(abst, pos + 4, 4));
		assertEquals("flags", 0x21, abst[pos + 8]);
		assertEquals("time scale", 1000, BufferUtils.byteArrayToInt(abst, pos + 9, 4));
		assertEquals("current media time: start of the last fragment", 110000, BufferUtils.byteArrayToLong(abst, pos + 13, 8));
		pos += 29;
		byte[] movie = (STREAM + "\0").getBytes();
		assertArrayEquals("movie identifier", movie, Arrays.copyOfRange(abst, pos, pos + movie.length));
		pos += movie.length;
		assertArrayEquals("a server entry, a quality entry, no DRM or metadata, a segment run table", new byte[]{1, 0, 1, 0, 0, 0, 1}, Arrays.copyOfRange(abst, pos, pos + 7));
		pos += 7;

		int asrtSize = BufferUtils.byteArrayToInt(abst, pos, 4);
		assertEquals(22, asrtSize);
		assertEquals("one quality entry", 1, abst[pos + 8]);
		assertEquals("one segment run", 1, BufferUtils.byteArrayToInt(abst, pos + 10, 4));
		assertEquals("first segment", 1, BufferUtils.byteArrayToInt(abst, pos + 14, 4));
		pos += asrtSize;
		assertEquals("one fragment run table", 1, abst[pos]);
		pos++;

		int afrtSize = BufferUtils.byteArrayToInt(abst, pos, 4);
		assertEquals("afrt ends the bootstrap box", abst.length, pos + afrtSize);
		assertEquals("time scale", 1000, BufferUtils.byteArrayToInt(abst, pos + 8, 4));
		int count = BufferUtils.byteArrayToInt(abst, pos + 14, 4);
		assertEquals(5, count);
		assertEquals(18 + 16 * count, afrtSize);
		for (int i = 0; i < count; i++)
		{
			int entry = pos + 18 + 16 * i;
			LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(8 + i);
			assertEquals("fragment number", 8 + i, BufferUtils.byteArrayToInt(abst, entry, 4));
			assertEquals("fragment start", chunk.getStartTimecode(), BufferUtils.byteArrayToLong(abst, entry + 4, 8));
			assertEquals("fragment duration", 10000, BufferUtils.byteArrayToInt(abst, entry + 12, 4));
		}
	}

	// without an audio codec the packets are held for the codec wait (8 s), then chunked by the video key frames alone
	@Test
	public void videoOnlyStreamIsChunkedAfterTheCodecWait()
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		for (AMFPacket packet : h264AACPackets(22000))
			if (packet.getType() == 9)
				packets.add(packet);
		Packetizer packetizer = publishSanJose(7, -1, packets);
		assertArrayEquals(new long[]{1, 2}, packetizer.getChunkRange());
		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(1);
		assertEquals(0, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		List<Tag> tags = fragmentTags(chunkBytes(chunk));
		assertEquals("the config and every held frame", 101, tagsOfType(tags, 9).size());
		assertEquals(tags.size(), tagsOfType(tags, 9).size());
	}

	// frames before the first key frame, and a frame older than the last one, are dropped
	@Test
	public void leadingAndOutdatedVideoFramesAreDropped()
	{
		List<AMFPacket> packets = h264AACPackets(22000);
		for (int i = 0; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			if (packet.getType() == 9 && packet.getAbsTimecode() == 0 && packet.getSize() > AVC_CONFIG.length + 5)
				packets.set(i, packet(9, 0, new byte[]{0x27, 0x01, 0, 0, 0}, nalUnit(0x41, 30)));
			else if (packet.getType() == 9 && packet.getAbsTimecode() == 5100)
				packets.add(++i, packet(9, 5050, new byte[]{0x27, 0x01, 0, 0, 0}, nalUnit(0x41, 30)));
		}
		LiveStreamPacketizerSanJoseChunk chunk = publishSanJose(7, 10, packets).getChunkByIndex(1);
		assertEquals("audio starts the fragment", 0, chunk.getStartTimecode());
		List<Tag> video = tagsOfType(fragmentTags(chunkBytes(chunk)), 9);
		assertEquals("the config and the frames from the key frame at 2 s", 81, video.size());
		assertEquals(2000, video.get(1).timecode);
		assertEquals(0x17, video.get(1).body[0]);
		for (int i = 2; i < video.size(); i++)
			assertEquals(video.get(i - 1).timecode + 100, video.get(i).timecode);
	}

	// more than 10 outdated frames in a row reset the handler: it waits for the next key frame, which ends the fragment
	@Test
	public void runOfOutdatedFramesEndsTheFragmentAtTheNextKeyFrame()
	{
		List<AMFPacket> packets = h264AACPackets(22000);
		for (int i = 0; i < packets.size(); i++)
		{
			if (packets.get(i).getType() == 9 && packets.get(i).getAbsTimecode() == 5100)
			{
				for (int n = 0; n < 11; n++)
					packets.add(++i, packet(9, 5000 + n, new byte[]{0x27, 0x01, 0, 0, 0}, nalUnit(0x41, 30)));
				break;
			}
		}
		Packetizer packetizer = publishSanJose(7, 10, packets);
		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(1);
		assertEquals(6000, chunk.getDuration());
		List<Tag> video = tagsOfType(fragmentTags(chunkBytes(chunk)), 9);
		assertEquals("the frames up to 5.1 s", 5100, video.get(video.size() - 1).timecode);
		assertEquals(6000, packetizer.getChunkByIndex(2).getStartTimecode());
	}

	// a new video codec config (640x480) ends the fragment at the next key frame, before its 10 s
	@Test
	public void newVideoCodecEndsTheFragment()
	{
		byte[] sps = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x02, (byte)0x80, (byte)0xF6, 0x40};
		byte[] avcc = concat(new byte[]{0x01, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0x00, (byte)sps.length}, sps, new byte[]{0x01, 0x00, (byte)PPS.length}, PPS);
		List<AMFPacket> packets = h264AACPackets(22000);
		for (int i = 0; i < packets.size(); i++)
		{
			if (packets.get(i).getType() == 9 && packets.get(i).getAbsTimecode() == 4000)
			{
				packets.add(i, packet(9, 4000, new byte[]{0x17, 0, 0, 0, 0}, avcc));
				break;
			}
		}
		Packetizer packetizer = publishSanJose(7, 10, packets);
		assertEquals(4000, packetizer.getChunkByIndex(1).getDuration());
		assertEquals(320, packetizer.getChunkByIndex(1).getCodecInfoVideo().getVideoWidth());
		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(2);
		assertEquals(4000, chunk.getStartTimecode());
		assertEquals("the next fragment ends on the 10 s grid", 6000, chunk.getDuration());
		assertEquals(640, chunk.getCodecInfoVideo().getVideoWidth());
		assertEquals(480, chunk.getCodecInfoVideo().getVideoHeight());
		assertArrayEquals(concat(new byte[]{0x17, 0, 0, 0, 0}, avcc), tagsOfType(fragmentTags(chunkBytes(chunk)), 9).get(0).body);
	}

	// a timecode reset (the publisher reconnects) drops the fragments and tells the edges; the new ones number on
	@Test
	public void timecodeResetStartsTheFragmentsAnew()
	{
		MediaStreamLiveAbstract stream = createStream(Packetizer.class, 7, 10);
		LiveStreamPacketizerRunner runner = runner(stream);
		for (AMFPacket packet : h264AACPackets(22000))
			runner.handlePacket(packet);
		Packetizer packetizer = (Packetizer)stream.getStreams().getLiveStreamPacketizer(STREAM, PACKETIZER, false);
		byte[] abst = packetizer.getABSTFullData();
		runner.resetTimecodes();
		assertFalse(packetizer.isPlaylistReady());
		assertNull(packetizer.getChunkByIndex(2));
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(items, packetizer.getRepeaterLastSeqence());
		assertEquals(SanJoseRepeaterHolder.REPEATER_RESET, items.get(0).getRepeaterType());

		for (AMFPacket packet : h264AACPackets(12000))
			runner.handlePacket(packet);
		assertArrayEquals("the fragment open at the reset (3) is dropped", new long[]{4, 4}, packetizer.getChunkRange());
		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(4);
		assertEquals(0, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		assertEquals(101, tagsOfType(fragmentTags(chunkBytes(chunk)), 9).size());
		assertEquals("the bootstrap version goes on", 1, BufferUtils.byteArrayToInt(packetizer.getABSTFullData(), 8, 4) - BufferUtils.byteArrayToInt(abst, 8, 4));
	}

	// the edge rebuilds the fragments from the serialized repeater items as SanJoseStreamerLiveRepeaterReceiver does
	@Test
	public void repeaterEdgeRebuildsFragmentsFromSerializedItems()
	{
		Packetizer origin = publishSanJose(7, 10, h264AACPackets(22000));
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		origin.getRepeaterItemsSanJose(items, -1);
		assertEquals(origin.getRepeaterLastSeqence(), items.get(items.size() - 1).getSequence());

		MediaStreamMap edgeStreams = createStream(Packetizer.class, 7, 10).getStreams();
		Packetizer edge = (Packetizer)edgeStreams.getLiveStreamPacketizer(STREAM, PACKETIZER, true);
		edge.setRepeaterEdge(true);
		for (SanJoseRepeaterHolder item : items)
		{
			byte[] buffer = message(item.serialize());
			SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(buffer, 0, buffer.length);
			assertEquals(item.getSequence(), holder.getSequence());
			switch (holder.getRepeaterType())
			{
				case 1:
					edge.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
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
				case 7:
					edge.setMetaData(holder.getHolder());
					break;
				default:
					throw new AssertionError("repeater type " + holder.getRepeaterType());
			}
		}

		assertArrayEquals(origin.getChunkRange(), edge.getChunkRange());
		for (long i = 1; i <= 2; i++)
		{
			LiveStreamPacketizerSanJoseChunk originChunk = origin.getChunkByIndex(i);
			LiveStreamPacketizerSanJoseChunk edgeChunk = edge.getChunkByIndex(i);
			assertEquals(originChunk.getDuration(), edgeChunk.getDuration());
			assertEquals(originChunk.getVideoKeyCount(), edgeChunk.getVideoKeyCount());
			assertEquals(originChunk.getDataSize(), edgeChunk.getDataSize());
			assertEquals(originChunk.getCodecInfoVideo().getVideoHeight(), edgeChunk.getCodecInfoVideo().getVideoHeight());
			assertArrayEquals(chunkBytes(originChunk), chunkBytes(edgeChunk));
		}
		assertArrayEquals(origin.getABSTFullData(), edge.getABSTFullData());
	}

	// a message shorter than its header says is refused; the receiver skips it
	@Test
	public void truncatedRepeaterMessageIsRefused()
	{
		SanJoseRepeaterHolderSerialized serialized = new SanJoseRepeaterHolder(5, 3, 20000).serialize();
		assertEquals(2, SanJoseRepeaterHolder.deserialize(serialized.getHeader(), 0, serialized.getHlen()).getRepeaterType());
		assertNull(SanJoseRepeaterHolder.deserialize(serialized.getHeader(), 0, serialized.getHlen() - 1));
		assertNull(SanJoseRepeaterHolder.deserialize(serialized.getHeader(), 0, 3));
	}
}
