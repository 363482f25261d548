package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

// The command interface bound on loopback as Server.startCommandInterface binds it.
public class CommandInterfaceTest
{
	// the request comes in two reads: it is taken once its header is complete, and refused with a 404 without a body
	@Test
	public void unsignedRequestIsRefused() throws Exception
	{
		DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
		codecFactory.register(CommandInterfaceRequestDecoder.class);
		codecFactory.register(CommandInterfaceRequestEncoder.class);
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
		SocketAcceptor acceptor = new SocketAcceptor();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", freePort());
		acceptor.bind(address, new CommandInterface(Server.getInstance()), config);
		try
		{
			Socket socket = new Socket(address.getAddress(), address.getPort());
			socket.setSoTimeout(500);
			socket.getOutputStream().write("GET /?cmd=stopServer HTTP/1.1\r\nHost: local".getBytes());
			Thread.sleep(100);
			socket.getOutputStream().write("host\r\n\r\n".getBytes());
			String answer = read(socket.getInputStream());
			socket.close();
			assertTrue(answer, answer.contains(" 404 "));
			assertEquals(answer, answer.indexOf(" 404 "), answer.lastIndexOf(" 404 "));
			assertTrue(answer, answer.endsWith("\r\n\r\n"));
		}
		finally
		{
			acceptor.unbind(address);
		}
	}

	// a second request decoded from the same buffer, after the first, is read to its end
	@Test
	public void secondRequestInTheSameBufferIsReadWhole() throws Exception
	{
		ByteBuffer in = ByteBuffer.wrap("GET /a HTTP/1.1\r\n\r\nGET /second HTTP/1.1\r\n\r\n".getBytes());
		in.position(19);
		new CommandInterfaceRequestDecoder().decode(null, in, message -> {});
		assertEquals(0, in.remaining());
	}

	// all that arrives until the server is silent
	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try
		{
			int n;
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
		}
		catch (SocketTimeoutException e)
		{
		}
		return out.toString();
	}

	private static int freePort() throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		return port;
	}
}
