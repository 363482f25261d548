package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Decides whether a recordable DVR store stores the chunks it is given.
 */
public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);

	public boolean shouldStoreChunk(int videoPacketDuration, DvrPacketHolder videoChunk, int audioPacketDuration, DvrPacketHolder audioChunk, int dataPacketDuration, DvrPacketHolder dataChunk);
}
