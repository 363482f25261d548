// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// a session recycler that closes sessions without I/O for a given time.
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExpiringSessionRecycler implements IoSessionRecycler
{
	private static final long SWEEP_INTERVAL = 1000;
	private static final int DEFAULT_EXPIRATION = 60;

	private final long expirationMillis;
	private final Map<List<SocketAddress>, IoSession> sessions = new ConcurrentHashMap<List<SocketAddress>, IoSession>();
	private volatile long lastSweep = System.currentTimeMillis();

	public ExpiringSessionRecycler()
	{
		this(DEFAULT_EXPIRATION);
	}

	/**
	 * @param expirationInterval seconds without I/O after which a session is closed; 0 or less: sessions never expire
	 */
	public ExpiringSessionRecycler(int expirationInterval)
	{
		this.expirationMillis = expirationInterval * 1000L;
	}

	private static List<SocketAddress> key(SocketAddress localAddress, SocketAddress remoteAddress)
	{
		return Arrays.asList(localAddress, remoteAddress);
	}

	public void put(IoSession session)
	{
		sweep();
		sessions.put(key(session.getLocalAddress(), session.getRemoteAddress()), session);
	}

	public IoSession recycle(SocketAddress localAddress, SocketAddress remoteAddress)
	{
		sweep();
		return sessions.get(key(localAddress, remoteAddress));
	}

	public void remove(IoSession session)
	{
		sessions.remove(key(session.getLocalAddress(), session.getRemoteAddress()), session);
	}

	// closes the expired sessions, at most once a second
	private void sweep()
	{
		long now = System.currentTimeMillis();
		if (expirationMillis <= 0 || now - lastSweep < SWEEP_INTERVAL)
			return;
		lastSweep = now;
		List<IoSession> expired = new ArrayList<IoSession>();
		for (IoSession session : sessions.values())
		{
			if (now - session.getLastIoTime() >= expirationMillis)
				expired.add(session);
		}
		for (IoSession session : expired)
		{
			remove(session);
			session.close();
		}
	}
}
