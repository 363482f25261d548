package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPublisher.*;
import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// A live H.264/AAC stream fed to the Smooth Streaming packetizer by the stream's packetizer runner: the fragments its
// packet handler cuts (as the repeater items that carry them), the fragments and manifest they make, and the edge's rebuild
public class LiveStreamPacketizerSmoothStreamingTest
{
	static final long SECOND = 10000000L;

	static LiveStreamPacketizerSmoothStreaming publishSmooth(long lastVideoTime)
	{
		return (LiveStreamPacketizerSmoothStreaming)publish(createStream(LiveStreamPacketizerSmoothStreaming.class, 7, 10), h264AACPackets(lastVideoTime));
	}

	static List<SmoothStreamingRepeaterHolder> items(LiveStreamPacketizerSmoothStreaming packetizer, int type)
	{
		List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		if (type == 9)
			packetizer.getRepeaterVideoItems(items, -1);
		else
			packetizer.getRepeaterAudioItems(items, -1);
		return items;
	}

	static byte[] nalUnits(long timecode)
	{
		byte[] data = videoFrame(timecode, timecode % 2000 == 0).getData();
		return Arrays.copyOfRange(data, 5, data.length);
	}

	// audio fragments end after the 2 s target: at the first frame more than 2 s after their start
	static List<Long> audioStarts(long lastTime)
	{
		List<Long> starts = new ArrayList<Long>();
		for (int i = 0; audioTime(i) <= lastTime; i++)
			if (starts.isEmpty() || audioTime(i) - starts.get(starts.size() - 1) > 2000)
				starts.add(audioTime(i));
		return starts;
	}

	// The handler sends each fragment's header (moof, traf, ..., the mdat header) once the next fragments are known, but the box
	// names are hidden strings, empty here, so MP4FragmentWriter cannot write one: the test sets a header of its own for each
	// ended fragment, with the handler's media info, as the handler does.
	static void setHeaders(LiveStreamPacketizerSmoothStreaming packetizer)
	{
		for (int type = 8; type <= 9; type++)
		{
			for (SmoothStreamingRepeaterHolder item : items(packetizer, type))
			{
				if (item.getRepeaterType() != SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT)
					continue;
				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
				header.setHeaderData(new PacketFragment(("header" + item.getStartTime()).getBytes()));
				if (type == 9)
					packetizer.setFragmentVideoHeader(item.getStartTime(), header, packetizer.packetHandler.mediaInfoVideo);
				else
					packetizer.setFragmentAudioHeader(item.getStartTime(), header, packetizer.packetHandler.mediaInfoAudio);
			}
		}
	}

	@Test
	public void liveH264AACStreamIsCutIntoFragments()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = publishSmooth(10300);

		List<SmoothStreamingRepeaterHolder> video = items(packetizer, 9);
		assertEquals(SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT, video.get(0).getRepeaterType());
		int pos = 1;
		for (long start = 0; start <= 10000; start += 2000)
		{
			assertEquals(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT, video.get(pos).getRepeaterType());
			assertEquals("a video fragment per key frame", start * 10000, video.get(pos++).getStartTime());
			for (long timecode = start; timecode < start + 2000 && timecode <= 10300; timecode += 100)
			{
				SmoothStreamingRepeaterHolder item = video.get(pos++);
				assertEquals(SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET, item.getRepeaterType());
				assertEquals(start * 10000, item.getStartTime());
				SmoothStreamingMediaPacket frame = item.getMediaPacket();
				assertEquals("100 ns units", timecode * 10000, frame.getTimecode());
				assertEquals(CTS * 10000, frame.getCTTS());
				assertEquals(timecode == start ? 1 : 2, frame.getFrameType());
				assertArrayEquals("NAL units with 4 byte lengths", nalUnits(timecode), frame.getFragmentList().toByteArray());
			}
			if (start < 10000)
			{
				assertEquals(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT, video.get(pos).getRepeaterType());
				assertEquals(start * 10000, video.get(pos).getStartTime());
				assertEquals((start + 2000) * 10000, video.get(pos++).getEndTime());
			}
		}
		assertEquals(video.size(), pos);
		for (int i = 0; i < video.size(); i++)
			assertEquals(i, video.get(i).getSequence());

		List<Long> audioStarts = new ArrayList<Long>();
		int frames = 0;
		for (SmoothStreamingRepeaterHolder item : items(packetizer, 8))
		{
			if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT)
				audioStarts.add(item.getStartTime() / 10000);
			if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET)
			{
				byte[] frame = audioFrame(frames++).getData();
				assertArrayEquals("raw AAC frame", Arrays.copyOfRange(frame, 2, frame.length), item.getMediaPacket().getFragmentList().toByteArray());
			}
		}
		assertEquals(audioStarts(10300), audioStarts);

		SmoothStreamingMediaInfoVideo mediaInfoVideo = packetizer.packetHandler.mediaInfoVideo;
		assertEquals(320, mediaInfoVideo.getVideoWidth());
		assertEquals(240, mediaInfoVideo.getVideoHeight());
		ByteArrayOutputStream privateData = new ByteArrayOutputStream();
		privateData.write(new byte[]{0, 0, 0, 1}, 0, 4);
		privateData.write(SPS, 0, SPS.length);
		privateData.write(new byte[]{0, 0, 0, 1}, 0, 4);
		privateData.write(PPS, 0, PPS.length);
		assertArrayEquals("codec private data: SPS and PPS with start codes", privateData.toByteArray(), mediaInfoVideo.getVideoCodecPrivateData());
		long bytes = 0;
		for (long timecode = 0; timecode < 6000; timecode += 100)
			bytes += nalUnits(timecode).length;
		assertEquals("bitrate of the first fragments", bytes * 8 / 6, mediaInfoVideo.getVideoBitrate());

		SmoothStreamingMediaInfoAudio mediaInfoAudio = packetizer.packetHandler.mediaInfoAudio;
		assertEquals(44100, mediaInfoAudio.getAudioSamplingRate());
		assertEquals(2, mediaInfoAudio.getAudioChannels());
		byte[] waveFormat = mediaInfoAudio.getAudioWaveFormatEx();
		assertEquals("AAC", 0xFF, waveFormat[0] & 0xFF);
		assertArrayEquals(AAC_CONFIG, Arrays.copyOfRange(waveFormat, waveFormat.length - 2, waveFormat.length));
	}

	// video frames before the first key frame, and a frame older than the last one, are left out of the fragments
	@Test
	public void leadingAndOutdatedVideoFramesAreDropped()
	{
		List<AMFPacket> packets = h264AACPackets(10300);
		for (int i = 0; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			if (packet.getType() == 9 && packet.getAbsTimecode() == 0 && packet.getSize() > AVC_CONFIG.length + 5)
				packets.set(i, packet(9, 0, new byte[]{0x27, 0x01, 0, 0, 0}, nalUnit(0x41, 30)));
			else if (packet.getType() == 9 && packet.getAbsTimecode() == 5100)
				packets.add(++i, packet(9, 5050, new byte[]{0x27, 0x01, 0, 0, 0}, nalUnit(0x41, 30)));
		}
		LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)publish(createStream(LiveStreamPacketizerSmoothStreaming.class, 7, 10), packets);
		List<Long> starts = new ArrayList<Long>();
		List<Long> frames = new ArrayList<Long>();
		for (SmoothStreamingRepeaterHolder item : items(packetizer, 9))
		{
			if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT)
				starts.add(item.getStartTime() / SECOND);
			else if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET)
				frames.add(item.getMediaPacket().getTimecode() / 10000);
		}
		assertEquals(Arrays.asList(2L, 4L, 6L, 8L, 10L), starts);
		assertEquals(2000, (long)frames.get(0));
		for (int i = 1; i < frames.size(); i++)
			assertEquals(frames.get(i - 1) + 100, (long)frames.get(i));
	}

	// a timecode reset (the publisher reconnects) clears the fragments and the repeater items, which then start anew
	@Test
	public void timecodeResetStartsTheFragmentsAnew()
	{
		MediaStreamLiveAbstract stream = createStream(LiveStreamPacketizerSmoothStreaming.class, 7, 10);
		LiveStreamPacketizerRunner runner = runner(stream);
		for (AMFPacket packet : h264AACPackets(10300))
			runner.handlePacket(packet);
		LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)stream.getStreams().getLiveStreamPacketizer(STREAM, PACKETIZER, false);
		setHeaders(packetizer);
		long lastSequence = packetizer.getRepeaterVideoLastSeqence();
		runner.resetTimecodes();
		assertNull(packetizer.getVideoPacket(0, true));
		assertEquals(0, packetizer.getPlaylistDuration());

		for (AMFPacket packet : h264AACPackets(4300))
			runner.handlePacket(packet);
		List<SmoothStreamingRepeaterHolder> video = items(packetizer, 9);
		assertEquals(SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT, video.get(0).getRepeaterType());
		assertEquals("sequences go on", lastSequence + 1, video.get(0).getSequence());
		assertEquals(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT, video.get(1).getRepeaterType());
		assertEquals(0, video.get(1).getStartTime());
		assertEquals(0, video.get(2).getMediaPacket().getTimecode());
		assertEquals(2 * SECOND, video.get(22).getEndTime());
		assertEquals(8, items(packetizer, 8).get(0).getType());
		assertEquals(SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT, items(packetizer, 8).get(0).getRepeaterType());
	}

	// a message shorter than its header says gives a holder of no repeater type, which the receiver does not apply
	@Test
	public void truncatedRepeaterMessageIsNotApplied()
	{
		SmoothStreamingRepeaterHolder item = new SmoothStreamingRepeaterHolder();
		item.setType(9);
		item.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
		item.setStartTime(2 * SECOND);
		item.setEndTime(4 * SECOND);
		SmoothStreamingRepeaterHolderSerialized serialized = item.serialize();
		SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(serialized.getHeader(), 0, serialized.getHlen());
		assertEquals(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT, holder.getRepeaterType());
		assertEquals(4 * SECOND, holder.getEndTime());
		assertEquals(0, SmoothStreamingRepeaterHolder.deserialize(serialized.getHeader(), 0, serialized.getHlen() - 1).getRepeaterType());
		assertEquals(0, SmoothStreamingRepeaterHolder.deserialize(serialized.getHeader(), 0, 3).getRepeaterType());
	}

	@Test
	public void endedFragmentsAreServedAndListedInTheManifest()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = publishSmooth(10300);
		setHeaders(packetizer);

		ByteArrayOutputStream fragment = new ByteArrayOutputStream();
		fragment.write(("header" + 2 * SECOND).getBytes(), 0, ("header" + 2 * SECOND).length());
		for (long timecode = 2000; timecode < 4000; timecode += 100)
			fragment.write(nalUnits(timecode), 0, nalUnits(timecode).length);
		assertArrayEquals("the header, then the frames", fragment.toByteArray(), packetizer.getVideoPacket(2 * SECOND, false).toByteArray());
		assertNull("the open fragment is not served", packetizer.getVideoPacket(10 * SECOND, false));
		List<Long> audioStarts = audioStarts(10300);
		assertEquals("the longer of the tracks, in ms", (long)audioStarts.get(audioStarts.size() - 1), packetizer.getPlaylistDuration());

		// the manifest text is made of hidden strings, empty here, around its numbers
		assertEquals("fragment starts, the last with its duration", "0\n20000000\n40000000\n60000000\n" + 80000000 + 20000000 + "\n", packetizer.getXMLSamplesVideo());
		assertEquals("320240" + BufferUtils.encodeHexString(packetizer.packetHandler.mediaInfoVideo.getVideoCodecPrivateData()) + "\n", packetizer.getXMLQualityLevelVideo());
		assertEquals("441002164" + BufferUtils.encodeHexString(packetizer.packetHandler.mediaInfoAudio.getAudioWaveFormatEx()) + "\n", packetizer.getXMLQualityLevelAudio());
		assertTrue(packetizer.isXMLIsVideo() && packetizer.isXMLIsAudio());
		assertTrue(packetizer.getXMLISMC().contains(packetizer.getXMLSamplesAudio()));
	}

	// the edge rebuilds fragments and manifest from the serialized repeater items as SmoothStreamerLiveRepeaterReceiver does
	@Test
	public void repeaterEdgeRebuildsFragmentsFromSerializedItems()
	{
		LiveStreamPacketizerSmoothStreaming origin = publishSmooth(10300);
		setHeaders(origin);

		MediaStreamMap edgeStreams = createStream(LiveStreamPacketizerSmoothStreaming.class, 7, 10).getStreams();
		LiveStreamPacketizerSmoothStreaming edge = (LiveStreamPacketizerSmoothStreaming)edgeStreams.getLiveStreamPacketizer(STREAM, PACKETIZER, true);
		edge.setRepeaterEdge(true);
		for (int type = 8; type <= 9; type++)
		{
			for (SmoothStreamingRepeaterHolder item : items(origin, type))
			{
				SmoothStreamingRepeaterHolderSerialized serialized = item.serialize();
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				message.write(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen());
				if (serialized.getData() != null)
					message.write(serialized.getData(), serialized.getDoffset(), serialized.getDlen());
				byte[] buffer = message.toByteArray();
				SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(buffer, 0, buffer.length);
				assertEquals(item.getSequence(), holder.getSequence());
				assertEquals(type, holder.getType());
				boolean video = type == 9;
				switch (holder.getRepeaterType())
				{
					case 1:
						if (video)
							edge.startFragmentVideo(holder.getStartTime());
						else
							edge.startFragmentAudio(holder.getStartTime());
						break;
					case 2:
						if (video)
							edge.addFragmentVideoMediaPacket(holder.getStartTime(), holder.getMediaPacket());
						else
							edge.addFragmentAudioMediaPacket(holder.getStartTime(), holder.getMediaPacket());
						break;
					case 3:
						if (video)
							edge.setFragmentVideoHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoVideo());
						else
							edge.setFragmentAudioHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoAudio());
						break;
					case 4:
						if (video)
							edge.endFragmentVideo(holder.getStartTime(), holder.getEndTime());
						else
							edge.endFragmentAudio(holder.getStartTime(), holder.getEndTime());
						break;
					case 5:
						if (video)
							edge.clearFragmentVideo();
						else
							edge.clearFragmentAudio();
						break;
					default:
						throw new AssertionError("repeater type " + holder.getRepeaterType());
				}
			}
		}

		assertEquals(origin.getXMLISMC(), edge.getXMLISMC());
		assertEquals(origin.getVideoBitrate(), edge.getVideoBitrate());
		for (long start = 0; start < 10 * SECOND; start += 2 * SECOND)
			assertArrayEquals(origin.getVideoPacket(start, false).toByteArray(), edge.getVideoPacket(start, false).toByteArray());
		long audioStart = 0;
		for (SmoothStreamingRepeaterHolder item : items(origin, 8))
			if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER)
				assertArrayEquals(origin.getAudioPacket(audioStart = item.getStartTime(), false).toByteArray(), edge.getAudioPacket(item.getStartTime(), false).toByteArray());
		assertTrue(audioStart > 0);
	}

	// an edge fed 80 s of 2 s video fragments: the manifest lists the last 24 s, the packetizer keeps 50 s of fragments to
	// serve and the repeater items of the newest fragments spanning more than 24 s for its own edges
	@Test
	public void liveWindowsOfManifestFragmentsAndRepeaterItems()
	{
		MediaStreamMap streams = createStream(LiveStreamPacketizerSmoothStreaming.class, 7, 10).getStreams();
		LiveStreamPacketizerSmoothStreaming edge = (LiveStreamPacketizerSmoothStreaming)streams.getLiveStreamPacketizer(STREAM, PACKETIZER, true);
		edge.setRepeaterEdge(true);
		SmoothStreamingMediaInfoVideo mediaInfo = new SmoothStreamingMediaInfoVideo();
		for (long start = 0; start < 80 * SECOND; start += 2 * SECOND)
		{
			edge.startFragmentVideo(start);
			SmoothStreamingMediaPacket frame = new SmoothStreamingMediaPacket();
			frame.setTimecode(start);
			frame.getFragmentList().addPacketFragment(new PacketFragment(new byte[10]));
			edge.addFragmentVideoMediaPacket(start, frame);
			edge.endFragmentVideo(start, start + 2 * SECOND);
			SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
			header.setHeaderData(new PacketFragment(new byte[8]));
			edge.setFragmentVideoHeader(start, header, mediaInfo);
		}

		String samples = edge.getXMLSamplesVideo();
		assertEquals(12, samples.split("\n").length);
		assertTrue(samples.startsWith("560000000\n"));
		assertTrue(samples.endsWith("780000000" + 2 * SECOND + "\n"));

		// trimmed when a fragment is added, against the latest start before it (76 s)
		assertNull("ends more than 50 s before", edge.getVideoPacket(22 * SECOND, false));
		assertNotNull(edge.getVideoPacket(24 * SECOND, false));
		assertEquals(28 * 2000, edge.getPlaylistDuration());

		List<SmoothStreamingRepeaterHolder> items = items(edge, 9);
		long firstStart = -1;
		for (SmoothStreamingRepeaterHolder item : items)
		{
			if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT)
			{
				firstStart = item.getStartTime();
				break;
			}
		}
		assertEquals("the items of the newest 14 fragments", 52 * SECOND, firstStart);
		List<SmoothStreamingRepeaterHolder> after = new ArrayList<SmoothStreamingRepeaterHolder>();
		edge.getRepeaterVideoItems(after, items.get(items.size() - 4).getSequence());
		assertEquals(4, after.size());
		after.clear();
		edge.getRepeaterVideoItems(after, items.get(0).getSequence() - 1);
		assertTrue("a sequence that was trimmed away gives nothing", after.isEmpty());
	}
}
