package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.util.Arrays;

import org.junit.Test;

// caption data rides in SEI NAL units of the video packets: MediaReaderH264Cupertino injects them, the live
// receiver extracts them
public class H264SEIMessagesTest
{
	private static final String SLICE = "00000004" + "41e20a0b";

	private static AMFPacket videoPacket(String nalUnits)
	{
		AMFPacket packet = new AMFPacket();
		packet.setType(9);
		packet.setDataBuffer(BufferUtils.decodeHexString("2701000000" + nalUnits));
		return packet;
	}

	@Test
	public void injectedMessagesReplaceTheFirstSEIAndAreExtractedAgain()
	{
		// user data of 300 bytes that holds a start code, so its size takes two bytes and the NAL an escape byte
		byte[] userData = new byte[300];
		Arrays.fill(userData, (byte)0x42);
		userData[10] = 0;
		userData[11] = 0;
		userData[12] = 1;
		H264SEIMessages messages = new H264SEIMessages();
		messages.addMessage(new H264SEIMessage(4, userData, 0, userData.length));
		// an SEI already in the packet: one picture timing message of two bytes
		AMFPacket packet = videoPacket("00000005" + "0601020a0b" + SLICE);

		messages.injectSEIMessages(packet);

		byte[] data = packet.getData();
		int seiLength = BufferUtils.byteArrayToInt(data, 5, 4);
		assertEquals(1 + 1 + 2 + 300 + 1 + 1, seiLength);
		assertArrayEquals(BufferUtils.decodeHexString("2701000000"), Arrays.copyOf(data, 5));
		assertArrayEquals(BufferUtils.decodeHexString(SLICE), Arrays.copyOfRange(data, 9 + seiLength, data.length));

		H264SEIMessages extracted = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(1, extracted.getMessageCount());
		H264SEIMessage message = extracted.getMessage(0);
		assertEquals(4, message.getPayloadType());
		assertEquals(300, message.getPayloadLen());
		assertArrayEquals(userData, Arrays.copyOfRange(message.getPayloadBuffer(), message.getPayloadOffset(), message.getPayloadOffset() + 300));
	}

	@Test
	public void packetWithoutSEIGetsOneInFrontOfItsSlice()
	{
		H264SEIMessages messages = new H264SEIMessages();
		messages.addMessage(new H264SEIMessage(5, new byte[]{1, 2, 3}, 0, 3));
		AMFPacket packet = videoPacket(SLICE);

		messages.injectSEIMessages(packet);

		assertArrayEquals(BufferUtils.decodeHexString("2701000000" + "00000007" + "06" + "0503010203" + "80" + SLICE), packet.getData());
		assertEquals(0, H264SEIMessages.extractSEIMessages(videoPacket(SLICE), 4).getMessageCount());
	}

	@Test
	public void serializingWhileAnotherThreadAddsMessagesKeepsWorking() throws Exception
	{
		final H264SEIMessages messages = new H264SEIMessages();
		messages.addMessage(new H264SEIMessage(5, new byte[]{1, 2, 3}, 0, 3));
		Thread adder = new Thread()
		{
			public void run()
			{
				while (!isInterrupted())
				{
					messages.addMessage(new H264SEIMessage(5, new byte[]{1, 2, 3}, 0, 3));
					messages.removeMessage(1);
				}
			}
		};
		adder.start();
		try
		{
			for (int i = 0; i < 20000; i++)
				messages.toByteArray();
		}
		finally
		{
			adder.interrupt();
			adder.join();
		}
	}
}
