package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

import java.io.ByteArrayOutputStream;

public class SanJoseUtilities
{
	// bytes a string takes in an abst box: its bytes and the terminating zero
	public static int getABSTStringLength(String str)
	{
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// packet as an FLV tag: tag header, the packet data and the previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;

		ByteArrayOutputStream block = new ByteArrayOutputStream();
		FLVUtils.writeChunk(block, packet.getDataBuffer(), packet.getSize(), holder.getTimecode(), (byte)holder.getType());
		return block.toByteArray();
	}
}
