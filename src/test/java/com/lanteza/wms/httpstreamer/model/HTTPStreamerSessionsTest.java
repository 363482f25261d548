package com.lanteza.wms.httpstreamer.model;

import static com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPublisher.proxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// HTTP streamer sessions as the vhost's idle worker times them out (HTTPStreamerContext.onIdle -> HTTPStreamerSessions.checkTimeout)
public class HTTPStreamerSessionsTest
{
	@Test
	public void idleSessionsTimeOutAfterTheirSessionTimeout()
	{
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getHandlerThreadPool", new ThreadPool(null, "test")
		{
			public void execute(Runnable command)
			{
				command.run();
			}
		});
		vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());
		HTTPStreamerContext context = new HTTPStreamerContext(proxy(IVHost.class, vhostAnswers));
		HTTPStreamerSessions sessions = context.getSessions();

		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getModFunctions", new ModuleFunctions());
		IApplicationInstance appInstance = proxy(IApplicationInstance.class, appAnswers);
		Map<String, Object> adapterAnswers = new HashMap<String, Object>();
		adapterAnswers.put("getAdapterName", "cupertinostreaming");
		IHTTPStreamerAdapter adapter = proxy(IHTTPStreamerAdapter.class, adapterAnswers);

		final List<IHTTPStreamerSession> destroyed = new ArrayList<IHTTPStreamerSession>();
		sessions.addSessionListener(new IHTTPStreamerSessionNotify()
		{
			public void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpSession)
			{
			}

			public void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpSession)
			{
				destroyed.add(httpSession);
			}
		});

		long now = 1000000;
		// as HTTPStreamerAdapterBase creates sessions for requests
		IHTTPStreamerSession[] session = new IHTTPStreamerSession[4];
		for (int i = 0; i < session.length; i++)
		{
			session[i] = new HTTPStreamerSessionCupertino();
			session[i].setSessionId(sessions.getNextSessionId());
			session[i].setTimeoutSession(i != 3);
			session[i].setHTTPStreamerAdapter(adapter);
			session[i].setAppInstance(appInstance);
			sessions.addSession(session[i]);
		}
		session[0].touch(now);
		session[1].touch(now + 15000);
		context.onIdle(now + 1000);

		context.onIdle(now + 20001);
		assertEquals("idle for 20001 ms", 1, destroyed.size());
		assertSame(session[0], destroyed.get(0));
		assertNull(sessions.getSession(session[0].getSessionId()));
		assertFalse(session[0].isActive());

		context.onIdle(now + 21002);
		assertEquals("never requested: timed out a session timeout after the first check", 2, destroyed.size());
		assertSame(session[2], destroyed.get(1));

		context.onIdle(now + 35001);
		assertEquals(3, destroyed.size());
		assertSame(session[1], destroyed.get(2));
		assertNotNull("a session that doesn't time out stays", sessions.getSession(session[3].getSessionId()));
		assertTrue(session[3].isActive());
	}
}
