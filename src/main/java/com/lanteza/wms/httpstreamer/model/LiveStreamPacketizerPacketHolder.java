package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;

public class LiveStreamPacketizerPacketHolder extends CupertinoPacketHolder
{
	public LiveStreamPacketizerPacketHolder(AMFPacket inPacket, int type, int codec, boolean isCodecConfig, long inTimecode, long inTC90)
	{
		super(inPacket, type, codec, isCodecConfig, inTimecode, inTC90);
	}
}
