package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaReaderH264SanJoseTest
{
	@Test
	public void captionsGoBeforeTheFirstPacketAtOrPastTheirTime() throws Exception
	{
		TimedTextAMFDataSet captions = new TimedTextAMFDataSet();
		captions.add(new TimedTextAMF(150, 300, "one", "onTextData", "eng"));
		captions.add(new TimedTextAMF(250, 400, "two", "onTextData", "eng"));

		MediaReaderH264SanJose reader = new MediaReaderH264SanJose();
		Field delegate = MediaReaderH264.class.getDeclaredField("captionsDelegate");
		delegate.setAccessible(true);
		delegate.set(reader, answer(IVODTimedTextDelegate.class));
		Field provider = MediaReaderH264SanJose.class.getDeclaredField("captionProvider");
		provider.setAccessible(true);
		provider.set(reader, answer(ITimedTextProviderAMF.class, "getTimedTextAMF", captions));

		List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
		for (long timecode = 0; timecode < 1000; timecode += 100)
		{
			AMFPacket packet = new AMFPacket(9, 0, 0);
			packet.setAbsTimecode(timecode);
			packets.add(new MediaReaderH264Packet(packet, timecode * 90, 7, 0, false));
		}
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		chunk.timecodeDuration = 1000;
		reader.insertCaptions(packets, chunk);

		long[] timecodes = new long[packets.size()];
		for (int i = 0; i < timecodes.length; i++)
			timecodes[i] = packets.get(i).getTimecode();
		assertArrayEquals(new long[] {0, 100, 150, 200, 250, 300, 400, 500, 600, 700, 800, 900}, timecodes);
	}
}
