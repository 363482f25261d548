package com.lanteza.wms.rtp.module;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RTPSAPListenerTest
{
	@Test
	public void theListenerEndsWhenItsSocketCannotOpen() throws Exception
	{
		RTPSAPListener listener = new RTPSAPListener();
		listener.setPort(0);
		listener.setAddress("127.0.0.1");	// not a multicast group: joining it fails
		listener.setDaemon(true);
		listener.start();
		listener.join(2000);
		boolean alive = listener.isAlive();
		listener.quit();
		assertFalse(alive);
		assertFalse(listener.isRunning());
	}
}
