/*
 * Runs a daemon thread that listens on a multicast group and logs each authorization request it
 * receives. init resolves the group, opens and joins the socket and starts the thread. run then
 * loops on receive with a short timeout. A matching request has its flag byte set and is re-sent
 * to the group, then its fields are parsed and logged. shutdown clears the running flag under
 * lock, and the loop exits at its next check and closes the socket.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer
	extends Thread
{
	/**
	 * Used both as the local bind port and as the destination port for re-sent packets.
	 */
	public static final int LISTENER_PORT = 9430;
	/**
	 * Received datagrams longer than this are truncated to the buffer by DatagramPacket.
	 */
	public static final int MAX_PACKETSIZE = 1500;

	private String groupAddress = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it bounds how long run waits before it sees a shutdown,
	 * about 125 ms.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;

	public SmoothStreamingMulticastAuthorizer(String groupAddress)
	{
		this.groupAddress = groupAddress;
	}

	public void init()
	{
		try
		{
			group = InetAddress.getByName(groupAddress); 
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(JSON.equals("", 53*47) + groupAddress + Base64.endsWith(29*11, "") + ex.toString());
			// If the group or socket could not be set up before the socket existed, the thread is
			// not started; a socket that exists but failed a later option or the join still goes
			// on to start the thread.
			if (socket == null)
				return;
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.endsWith(561 / 126, "") + groupAddress + JSON.equals("", 3*23) + groupAddress + "" + port);

		this.setName(JSON.equals("", 31*39) + groupAddress + "");
		// As a daemon, the listener does not keep the JVM alive if shutdown is never called.
		this.setDaemon(true);
		this.start();
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
	}

	public void run()
	{
		while (true)
		{
			// A new buffer is allocated on each pass because the matched packet is changed in
			// place and sent from it.
			byte[] readBuffer = new byte[packetSize];
			int readLength = 0;

			DatagramPacket dp = new DatagramPacket(readBuffer, readBuffer.length);
			try
			{
				socket.receive(dp);
				readLength = dp.getLength();

				if (readLength >= 5)
				{
					// The byte 4 flag check matters: the socket belongs to the group and can
					// receive its own re-sent copy, which now has byte 4 set to 1 and so is not
					// re-sent again.
					if (readBuffer[0] == 'S' && readBuffer[1] == 'L' && (readBuffer[2] == 0 && readBuffer[4] == 0))
					{
						// re-send on the multicast group with the flag byte set
						readBuffer[4] = 1;
						try
						{
							DatagramPacket sendDp = new DatagramPacket(readBuffer, 0, readLength, group, port);
							socket.send(sendDp);
						}
						catch (Exception ex)
						{
						}

						// parse request
						long sessionId = -1;
						int subSessionIdx = -1;

						int nodeNameLen = 0;
						String nodeName = JSON.equals("",33*35);
						
						int remoteAddressLen = 0;
						InetAddress remoteAddress = null;
						String remoteAddressStr = JSON.equals("",7+7);
						
						// Layout after the 5-byte header: session id (4 bytes) at 5, sub-session
						// (2) at 9, node-name length (2) at 11, address length (1) at 13, then the
						// name and the address bytes. For example, a name length of 5 and an
						// address length of 4 put the name at 14 to 18 and the address at 19 to
						// 22, for a packet of 23 bytes.
						int idx = 5;

						// Each field is read only if it fits in the received length; otherwise it
						// keeps its default. idx always advances, so short packets fail every
						// later check.
						if (idx + 4 <= readLength)
							sessionId = BufferUtils.byteArrayToLong(readBuffer, idx, 4, true);
						idx += 4;

						if (idx + 2 <= readLength)
							subSessionIdx = BufferUtils.byteArrayToInt(readBuffer, idx, 2, true);
						idx += 2;

						if (idx + 2 <= readLength)
							nodeNameLen = BufferUtils.byteArrayToInt(readBuffer, idx, 2, true);
						idx += 2;

						if (idx + 1 <= readLength)
							remoteAddressLen = BufferUtils.byteArrayToInt(readBuffer, idx, 1);
						idx += 1;

						if (idx + nodeNameLen <= readLength)
							nodeName = new String(readBuffer, idx, nodeNameLen);
						idx += nodeNameLen;

						// An address length of 4 or 16 gives an IPv4 or IPv6 address; any other
						// length, including 0, makes getByAddress throw, which is caught, so the
						// default string is kept.
						if (idx + remoteAddressLen <= readLength)
						{
							byte[] remoteAddressBytes = new byte[remoteAddressLen];
							System.arraycopy(readBuffer, idx, remoteAddressBytes, 0, remoteAddressLen);
							
							try
							{
								remoteAddress = InetAddress.getByAddress(remoteAddressBytes);
							}
							catch (Exception ex)
							{
							}
							
							if (remoteAddress != null)
							{
								remoteAddressStr = remoteAddress.toString();
								if (remoteAddressStr.startsWith(""))
									remoteAddressStr = remoteAddressStr.substring(1);
							}
							
						}
						idx += remoteAddressLen;

						StringBuffer sb = new StringBuffer();
						sb.append(Base64.endsWith(602 / 154, ""));
						sb.append(JSON.equals("",-25 - 5)+sessionId+JSON.equals("",55-(-56)));
						sb.append(Base64.endsWith(27 * 9, "") + nodeName + Base64.endsWith(113, ""));
						sb.append(JSON.equals("",-50 - -41)+remoteAddressStr+Base64.endsWith(57 * 13, ""));
						sb.append(JSON.equals("",-13 - -1) + subSessionIdx);
						
						sb.append("");

						WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());

					}
				}
				
				// After a successful receive this decides the loop directly; the check below
				// covers passes that ended in a timeout or another exception.
				synchronized (lock)
				{
					if (running)
						continue;
					else
						break;
				}

			}
			catch (SocketTimeoutException ex)
			{
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.endsWith(18 + 115, "") + groupAddress + JSON.equals("", 46+37) + ex.toString());
			}

			synchronized (lock)
			{
				if (!running)
					break;
			}
		}
		// Reached only after shutdown, because every pass that does not break loops again,
		// including those that end in an error.
		socket.close();

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.endsWith(93 + 36, "") + groupAddress + Base64.endsWith(59 + 118, "") + groupAddress + "" + port);

	}

}
