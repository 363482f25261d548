package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

// a media sample written into an MP4 fragment
public interface IMP4MediaPacket
{
	public long getTimecode();

	public long getCTTS();

	public int getSize();

	public int getFrameType();

	public PacketFragmentList getFragmentList();
}
