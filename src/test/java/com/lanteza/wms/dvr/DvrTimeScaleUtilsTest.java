package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DvrTimeScaleUtilsTest
{
	@Test
	public void playlistRequestInPacketOrUtcTimeIsConvertedThroughTheStoresTimeMap()
	{
		IDvrStreamStore store = DvrManifestBaseTest.recordWithRestart(new DvrStreamManagerFixture("myStream", 0), "myStream.0");

		DvrPlaylistRequest request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		request.setPlaylistStart(7000);
		request.setPlaylistEnd(102000);
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, request);
		assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, dvrRequest.getTimeScale());
		assertEquals(2000, dvrRequest.getPlaylistStart());
		assertEquals(8000, dvrRequest.getPlaylistEnd());

		// a live request (no end) stays live
		request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		request.setPlaylistStart(DvrManifestBaseTest.UTC + 61000);
		dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
		assertEquals(7000, dvrRequest.getPlaylistStart());
		assertFalse(dvrRequest.hasSpecifiedEnd());

		request = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		assertSame(request, DvrTimeScaleUtils.convertToDvrTimeScale(store, request));
		assertNull(DvrTimeScaleUtils.convertToDvrTimeScale((IDvrTimeMap)null, new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME)));
	}
}
