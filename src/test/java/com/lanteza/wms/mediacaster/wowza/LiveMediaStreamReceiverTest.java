package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LiveMediaStreamReceiverTest
{
	@Test
	public void failedReconnectLetsLaterReconnectsStart()
	{
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.isReconnectorRunning = true;
		// the reconnect attempt throws (here: no application instance)
		receiver.new Reconnector(receiver).run();
		assertFalse(receiver.isReconnectorRunning());
	}
}
