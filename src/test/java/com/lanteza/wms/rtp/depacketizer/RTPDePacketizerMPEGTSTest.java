package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

public class RTPDePacketizerMPEGTSTest
{
	static void set(Object o, String name, Object value) throws Exception
	{
		Field f = RTPDePacketizerMPEGTS.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test(timeout = 5000)
	public void unalignedAACPesWithoutFrameHeaderEndsAndKeepsItsBytes() throws Exception
	{
		RTPTrack track = new RTPTrack("audio");
		track.setStream(new RTPStream(null, "s"));
		track.setTimescale(90000);

		RTPDePacketizerMPEGTS depacketizer = new RTPDePacketizerMPEGTS();
		set(depacketizer, "audioIsAligned", false);
		set(depacketizer, "audioCodec", IVHost.CODEC_AUDIO_AAC);
		set(depacketizer, "audioTrack", track);
		set(depacketizer, "pesLength", 20);
		set(depacketizer, "pesBytesReceived", 20);
		set(depacketizer, "audioBuffer", new byte[20]);	// a PES starting mid-frame: no ADTS header in it

		Method flush = RTPDePacketizerMPEGTS.class.getDeclaredMethod("flushPesPacket", RTPTrack.class);
		flush.setAccessible(true);
		flush.invoke(depacketizer, track);

		Field remainder = RTPDePacketizerMPEGTS.class.getDeclaredField("audioRemainder");
		remainder.setAccessible(true);
		assertEquals(20, ((byte[])remainder.get(depacketizer)).length);	// kept for the next PES
	}
}
