package com.lanteza.wms.dvr.impl;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DvrPacketHandlerTest
{
	@Test
	public void dataAfterStreamResetIsRecorded()
	{
		List<Long> dataTimecodes = new ArrayList<Long>();
		IDvrPacketWriter writer = (IDvrPacketWriter)Proxy.newProxyInstance(IDvrPacketWriter.class.getClassLoader(), new Class<?>[] {IDvrPacketWriter.class}, (proxy, method, args) -> {
			if (method.getName().equals("addToChunk") && ((DvrPacketHolder)args[0]).getType() == IVHost.CONTENTTYPE_DATA)
				dataTimecodes.add(((DvrPacketHolder)args[0]).getPacketTimecode());
			return (method.getReturnType() == boolean.class ? Boolean.TRUE : null);
		});
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.initCapabilities(true, false, true);
		handler.setAudioGroupCount(1);
		handler.setChunkWriter(writer);
		IMediaStream stream = answer(IMediaStream.class, "getPublishAudioCodecId", IVHost.CODEC_AUDIO_AAC);

		handler.handlePacketSorted(stream, packet(IVHost.CONTENTTYPE_AUDIO, 0, new byte[] {(byte)0xAF, 1}));
		handler.handlePacketSorted(stream, packet(IVHost.CONTENTTYPE_DATA, 1000, new byte[] {2, 0, 1, 'x'}));
		// the publisher restarts and its timecodes begin again near zero
		handler.resetStream(stream);
		handler.handlePacketSorted(stream, packet(IVHost.CONTENTTYPE_DATA, 100, new byte[] {2, 0, 1, 'x'}));

		assertEquals(Arrays.asList(1000L, 100L), dataTimecodes);
	}

	private static DvrAMFPacket packet(int type, long timecode, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		packet.addData(body, 0, body.length);
		packet.setAbsTimecode(timecode);
		return new DvrAMFPacket(packet, timecode);
	}
}
