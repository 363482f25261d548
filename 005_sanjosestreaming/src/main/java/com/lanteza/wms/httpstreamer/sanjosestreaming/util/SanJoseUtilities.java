package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// bytes a string takes in an abst box: its bytes and the terminating zero
	public static int getABSTStringLength(String str)
	{
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// packet as an FLV tag: 11 byte tag header, the packet data and the 4 byte previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;

		int size = packet.getSize();
		long timecode = holder.getTimecode();
		byte[] block = new byte[11 + size + 4];
		int pos = 0;

		block[pos++] = (byte)holder.getType();
		block[pos++] = (byte)((size >> 16) & 0xFF);
		block[pos++] = (byte)((size >> 8) & 0xFF);
		block[pos++] = (byte)(size & 0xFF);
		block[pos++] = (byte)((timecode >> 16) & 0xFF);
		block[pos++] = (byte)((timecode >> 8) & 0xFF);
		block[pos++] = (byte)(timecode & 0xFF);
		block[pos++] = (byte)((timecode >> 24) & 0xFF);
		block[pos++] = 0;
		block[pos++] = 0;
		block[pos++] = 0;

		System.arraycopy(packet.getData(), 0, block, pos, size);
		pos += size;

		int tagSize = size + 11;
		block[pos++] = (byte)((tagSize >> 24) & 0xFF);
		block[pos++] = (byte)((tagSize >> 16) & 0xFF);
		block[pos++] = (byte)((tagSize >> 8) & 0xFF);
		block[pos++] = (byte)(tagSize & 0xFF);

		return block;
	}
}
