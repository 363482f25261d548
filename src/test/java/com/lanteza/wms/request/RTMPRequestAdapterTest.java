package com.lanteza.wms.request;

import com.lanteza.util.FasterByteArrayOutputStream;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// An RTMP connection as ServerHandler hands it to RTMPRequestAdapter: opened, then fed the bytes a player sends,
// each request served on the virtual host's handler threads.
public class RTMPRequestAdapterTest
{
	private static final byte[] KEYRANDOM = {
		(byte)0xF0, (byte)0xEE, (byte)0xC2, (byte)0x4A, (byte)0x80, (byte)0x68, (byte)0xBE, (byte)0xE8,
		(byte)0x2E, (byte)0x00, (byte)0xD0, (byte)0xD1, (byte)0x02, (byte)0x9E, (byte)0x7E, (byte)0x57,
		(byte)0x6E, (byte)0xEC, (byte)0x5D, (byte)0x2D, (byte)0x29, (byte)0x80, (byte)0x6F, (byte)0xAB,
		(byte)0x93, (byte)0xB8, (byte)0xE6, (byte)0x36, (byte)0xCF, (byte)0xEB, (byte)0x31, (byte)0xAE};
	private static final String SERVERKEY = "Genuine Adobe Flash Media Server 001";

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static String vhostName = "rtmp-test";
	private static VHost vhost = null;

	private final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
	private final List<AMFDataList> connects = new ArrayList<AMFDataList>();
	private final IVHostNotify connectListener = new IVHostNotify()
	{
		public void onVHostCreate(IVHost vhost) {}
		public void onVHostInit(IVHost vhost) {}
		public void onVHostShutdownStart(IVHost vhost) {}
		public void onVHostShutdownComplete(IVHost vhost) {}

		public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
		{
			connects.add(params);
		}
	};

	@BeforeClass
	public static void startVHost() throws Exception
	{
		vhost = (VHost) VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, home.getRoot().getPath());
		// the response buffer class that VHost.xml names (its default name is a hidden string)
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(vhostName);
	}

	@After
	public void removeListener()
	{
		VHostSingleton.removeApplicationListener(connectListener);
	}

	@Test
	public void playerHandshakeIsAnsweredWithSignedServerBlocksOnceC1IsComplete() throws Exception
	{
		int clientId = open();
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		byte[] c1 = RequestConnectHandshake.clientHandshakeRTMPFLASH10;
		System.arraycopy(c1, 0, c0c1, 1, 1536);

		assertEquals(0, send(clientId, Arrays.copyOfRange(c0c1, 0, 700)).length);
		byte[] answer = send(clientId, Arrays.copyOfRange(c0c1, 700, 1537));

		assertEquals(1 + 1536 + 1536, answer.length);
		assertEquals(3, answer[0]);
		byte[] s1 = Arrays.copyOfRange(answer, 1, 1537);
		int s1Loc = digestLocation(s1);
		assertArrayEquals(blockDigest(s1, s1Loc, Arrays.copyOf(SERVERKEY.getBytes(), SERVERKEY.length())), Arrays.copyOfRange(s1, s1Loc, s1Loc + 32));
		byte[] s2 = Arrays.copyOfRange(answer, 1537, 3073);
		int c1Loc = digestLocation(c1);
		byte[] s2Key = hmac(serverKey(), Arrays.copyOfRange(c1, c1Loc, c1Loc + 32));
		assertArrayEquals(hmac(s2Key, Arrays.copyOf(s2, 1504)), Arrays.copyOfRange(s2, 1504, 1536));
	}

	@Test
	public void handshakeWithoutVersionEchoesThePlayersBlock() throws Exception
	{
		int clientId = open();
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		for (int i = 9; i < c0c1.length; i++)
			c0c1[i] = (byte) i;

		byte[] answer = send(clientId, c0c1);

		assertEquals(3073, answer.length);
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(answer, 1537, 3073));
	}

	@Test
	public void encryptedHandshakeWithoutProviderDropsTheClient() throws Exception
	{
		int clientId = open();
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 6;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, c0c1, 1, 1536);

		assertEquals(0, send(clientId, c0c1).length);
		assertNull(vhost.getClient(clientId));
	}

	// the connect stops in ModuleConnect before it answers (its hidden strings, then the licence data): no client is connected
	@Test
	public void connectSentInChunksReachesModuleConnectAndIsRefused() throws Exception
	{
		int clientId = handshake();
		VHostSingleton.addVHostListener(connectListener);
		byte[] body = connectCommand();
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.write(new byte[1536]);
		writeChunked(in, body);

		byte[] answer = send(clientId, in.toByteArray());

		assertConnect();
		Client client = (Client) vhost.getClient(clientId);
		assertFalse(client.isConnected());
		assertNull(client.getAppInstance());
		assertEquals(0, answer.length);
	}

	@Test
	public void setChunkSizeIsAppliedToTheMessagesThatFollow() throws Exception
	{
		int clientId = handshake();
		VHostSingleton.addVHostListener(connectListener);
		byte[] body = connectCommand();
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.write(new byte[1536]);
		in.write(header(2, 4, 1));
		in.write(new byte[] {0, 0, 0x10, 0});
		in.write(header(3, body.length, 20));
		in.write(body);

		send(clientId, in.toByteArray());

		assertEquals(4096, ((Client) vhost.getClient(clientId)).getReceiveChunkSize());
		assertConnect();
	}

	// chunk stream 364 takes a three byte chunk header; the read ends inside the header of the second chunk
	@Test
	public void messageSplitAcrossReadsOnLongChunkStreamIdIsJoined() throws Exception
	{
		int clientId = handshake();
		VHostSingleton.addVHostListener(connectListener);
		byte[] body = connectCommand();
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.write(new byte[1536]);
		writeChunked(in, body);
		send(clientId, in.toByteArray());
		connects.clear();

		in.reset();
		byte[] chunkStream = {1, (byte) 44, 1};
		byte[] first = header(0, body.length, 20);
		in.write(chunkStream);
		in.write(first, 1, 11);
		for (int i = 0; i < body.length; i += 128)
		{
			if (i > 0)
			{
				in.write(0xc0 | 1);
				in.write(chunkStream, 1, 2);
			}
			in.write(body, i, Math.min(128, body.length - i));
		}
		byte[] message = in.toByteArray();
		send(clientId, Arrays.copyOfRange(message, 0, 143));
		assertEquals(0, connects.size());
		send(clientId, Arrays.copyOfRange(message, 143, message.length));

		assertConnect();
	}

	// ServerHandler sends a close request when the connection ends
	@Test
	public void closeRequestRemovesTheClient() throws Exception
	{
		int clientId = handshake();
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, false);
		request.setType(RtmpRequestMessage.REQTYPE_CLOSE);
		request.setClientId(clientId);
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);

		RTMPRequestAdapter.service(request, response);

		assertTrue(response.isDidClose());
		assertNull(vhost.getClient(clientId));
	}

	// a command message on chunk stream 3 in chunks of the default size
	private static void writeChunked(ByteArrayOutputStream in, byte[] body) throws Exception
	{
		in.write(header(3, body.length, 20));
		for (int i = 0; i < body.length; i += 128)
		{
			if (i > 0)
				in.write(0xc3);
			in.write(body, i, Math.min(128, body.length - i));
		}
	}

	private void assertConnect()
	{
		assertEquals(1, connects.size());
		AMFDataList params = connects.get(0);
		assertEquals("connect", params.getString(0));
		assertEquals(1.0, params.getDouble(1), 0);
		AMFDataObj info = (AMFDataObj) params.get(2);
		assertEquals("live", info.getString("app"));
		assertEquals(tcUrl(), info.getString("tcUrl"));
	}

	private static String tcUrl()
	{
		StringBuilder url = new StringBuilder("rtmp://localhost/live");
		while (url.length() < 200)
			url.append("/x");
		return url.toString();
	}

	private static byte[] connectCommand()
	{
		AMFDataList connect = new AMFDataList();
		connect.add("connect");
		connect.add(1.0);
		AMFDataObj info = new AMFDataObj();
		info.put("app", "live");
		info.put("flashVer", "WIN 10,0,45,2");
		info.put("tcUrl", tcUrl());
		connect.add(info);
		byte[] body = connect.serialize();
		assertNotNull(body);
		return body;
	}

	// a 12 byte chunk header: format 0 on the chunk stream, time 0, size, type, message stream 0
	private static byte[] header(int chunkStream, int size, int type)
	{
		return new byte[] {(byte) chunkStream, 0, 0, 0, (byte) (size >> 16), (byte) (size >> 8), (byte) size, (byte) type, 0, 0, 0, 0};
	}

	private int handshake() throws Exception
	{
		int clientId = open();
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, c0c1, 1, 1536);
		assertEquals(3073, send(clientId, c0c1).length);
		return clientId;
	}

	private int open()
	{
		sessionInfo.setVHost(vhost);
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, false);
		request.setType(RtmpRequestMessage.REQTYPE_OPEN);
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		RTMPRequestAdapter.service(request, response);
		assertNotNull(vhost.getClient(response.getClientId()));
		return response.getClientId();
	}

	private byte[] send(int clientId, byte[] data) throws Exception
	{
		final RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, false);
		request.setType(RtmpRequestMessage.REQTYPE_SEND);
		request.setClientId(clientId);
		request.setBody(ByteBuffer.wrap(data));
		request.setContentLength(data.length);
		final RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		FutureTask<Object> task = new FutureTask<Object>(new Runnable()
		{
			public void run()
			{
				RTMPRequestAdapter.service(request, response);
			}
		}, null);
		vhost.getHandlerThreadPool().getExecutor().execute(task);
		task.get();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ByteBuffer buf : response.getBodyList())
		{
			byte[] bytes = new byte[buf.remaining()];
			buf.get(bytes);
			out.write(bytes);
		}
		return out.toByteArray();
	}

	private static byte[] serverKey()
	{
		byte[] key = Arrays.copyOf(SERVERKEY.getBytes(), SERVERKEY.length() + KEYRANDOM.length);
		System.arraycopy(KEYRANDOM, 0, key, SERVERKEY.length(), KEYRANDOM.length);
		return key;
	}

	// digest position of a block with the digest after its first eight bytes
	private static int digestLocation(byte[] block)
	{
		return ((block[8] & 0xff) + (block[9] & 0xff) + (block[10] & 0xff) + (block[11] & 0xff)) % 728 + 12;
	}

	private static byte[] blockDigest(byte[] block, int loc, byte[] key) throws Exception
	{
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.write(block, 0, loc);
		message.write(block, loc + 32, block.length - loc - 32);
		return hmac(key, message.toByteArray());
	}

	private static byte[] hmac(byte[] key, byte[] data) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}
}
