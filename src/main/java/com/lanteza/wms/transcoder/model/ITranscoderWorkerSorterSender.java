package com.lanteza.wms.transcoder.model;

/**
 * Receives the packets that the packet sorter releases in timecode order, and sends them on
 */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder sorterPacket);
	public void runIfNeeded();
}
