package com.lanteza.wms.http;

import com.lanteza.util.FasterByteArrayOutputStream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.authentication.AuthenticateBasic;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// HTTP requests of a host port handed to its providers, set up as VHostUtils loads them and Server.bindHostPort binds them.
public class HTTPRequestAdapterTest
{
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static String vhostName = "http-test";
	private static VHost vhost = null;

	@BeforeClass
	public static void startVHost()
	{
		vhost = (VHost) VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, home.getRoot().getPath());
		// the response buffer class that VHost.xml names (its default name is a hidden string)
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		vhost.getAuthenticationList().put("basic", new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(vhostName);
	}

	// a provider without request filters takes no request
	@Test
	public void requestGoesToTheFirstProviderThatCanHandleIt() throws Exception
	{
		HostPort hostPort = hostPort(provider(new HTTPConnectionCountsXML(), "", "none"), provider(new HTTPServerVersion(), "*", "none"));

		RtmpResponseMessage response = get(hostPort);

		assertEquals(200, response.getResponseCode());
		String body = body(response);
		assertTrue(body, body.contains(" " + ReleaseInfo.getBuildNumber()));
		assertTrue(body, !body.contains("<"));
	}

	@Test
	public void providerWithBasicAuthenticationRefusesRequestWithoutCredentials() throws Exception
	{
		HostPort hostPort = hostPort(provider(new HTTPServerVersion(), "*", "basic"));

		RtmpResponseMessage response = get(hostPort);

		assertEquals(401, response.getResponseCode());
		assertEquals("", body(response));
	}

	private static HTTProvider2Base provider(HTTProvider2Base provider, String requestFilters, String authenticationMethod)
	{
		provider.setRequestFilters(requestFilters);
		provider.setAuthenticationMethod(authenticationMethod);
		return provider;
	}

	private static HostPort hostPort(HTTProvider2Base... providers)
	{
		HostPort hostPort = new HostPort();
		for (HTTProvider2Base provider : providers)
		{
			hostPort.addHttpProvider(provider);
			provider.init();
		}
		for (IHTTPProvider provider : hostPort.getHttpProviders())
			provider.onBind(vhost, hostPort);
		return hostPort;
	}

	private static RtmpResponseMessage get(HostPort hostPort)
	{
		byte[] header = "GET /version HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), vhostName, RtmpSessionInfo.PROTOCOL_HTTP, false);
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setMethod("GET");
		request.setPath("version");
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		HTTPRequestAdapter.service(request, response);
		return response;
	}

	private static String body(RtmpResponseMessage response)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ByteBuffer buf : response.getBodyList())
		{
			byte[] bytes = new byte[buf.remaining()];
			buf.get(bytes);
			out.write(bytes, 0, bytes.length);
		}
		return out.toString();
	}
}
