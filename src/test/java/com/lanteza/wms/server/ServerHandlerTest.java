package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// A host port bound on loopback as Server.bindHostPort binds it: codec, ServerHandler behind ServerHandlerThreaded.
public class ServerHandlerTest
{
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	// the first message of a session stops before it is dispatched (ServerHandler.handleMessage checks the licence data
	// first, and the session attributes have hidden names): no answer, no client
	@Test
	public void playerOnBoundHostPortGetsNoAnswer() throws Exception
	{
		String name = "handler-test";
		VHost vhost = (VHost) VHostSingleton.getInstance(name, true);
		VHostSingleton.init(name, home.getRoot().getPath());
		HostPort hostPort = new HostPort();
		SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
		try
		{
			ServerSocket free = new ServerSocket(0);
			hostPort.setPort(free.getLocalPort());
			free.close();
			hostPort.setIpAddress("127.0.0.1");
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			hostPort.configureSocketAcceptor(config);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			ServerHandler handler = new ServerHandler(name, false, hostPort, Server.getInstance());
			IoHandlerAdapter hostHandler = new ServerHandlerThreaded(handler, vhost.getHandlerThreadPool().getExecutor());
			acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), hostHandler, config);

			Socket socket = new Socket(hostPort.getAddress(), hostPort.getPort());
			try
			{
				socket.setSoTimeout(500);
				byte[] c0c1 = new byte[1537];
				c0c1[0] = 3;
				socket.getOutputStream().write(c0c1);
				socket.getInputStream().read();
				fail("the server answered");
			}
			catch (SocketTimeoutException e)
			{
			}
			finally
			{
				socket.close();
			}
			assertEquals(0, vhost.getClientCount());
		}
		finally
		{
			acceptor.unbind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()));
			VHostSingleton.shutdown(name);
		}
	}
}
