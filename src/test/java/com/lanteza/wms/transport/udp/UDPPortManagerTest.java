package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UDPPortManagerTest
{
	@Test
	public void portPairsStartEvenSkipTakenPortsAndComeBackWhenReleased()
	{
		UDPPortManager ports = new UDPPortManager();
		ports.setDatagramStaringPort(7001);			// an odd starting port rounds up to an even one
		assertEquals(7002, ports.acquireUDPPortPair());
		assertEquals(7004, ports.acquireUDPPortPair(7004));	// a pair the SDP names
		assertEquals(-1, ports.acquireUDPPortPair(7005));	// its RTCP port is taken
		assertEquals(7006, ports.acquireUDPPortPair());		// skips the pair in use
		assertTrue(ports.isPortAutoAssigned(7007));
		assertFalse(ports.isPortAutoAssigned(7004));

		ports.releaseUDPPortPair(7002);
		assertFalse(ports.isPortAutoAssigned(7003));
		assertEquals(7008, ports.acquireUDPPortPair());		// hands out the next pair first
		ports.releaseUDPPortPair(7005);						// an odd port frees only itself
		assertEquals(-1, ports.acquireUDPPortPair(7004));
	}

	@Test
	public void theRangeWrapsToTheStartingPortAndReportsWhenItIsFull()
	{
		UDPPortManager ports = new UDPPortManager();
		ports.setDatagramStaringPort(65530);
		assertEquals(65530, ports.acquireUDPPortPair());
		assertEquals(65532, ports.acquireUDPPortPair());
		assertEquals(-1, ports.acquireUDPPortPair());
		ports.releaseUDPPortPair(65530);
		assertEquals(65530, ports.acquireUDPPortPair());
	}
}
