/*
 * Serves each decoded RTMP-family request for one client connection and builds the bytes of the
 * matching response. The service method sends FCS requests to another adapter and gives a new
 * client id when the request carries -1. Otherwise it works under that client's request lock. For
 * RTMPT it first puts out-of-order polls back in sequence. It then moves the connection through
 * handshake states 0 to 3, closes it, or runs idle-time checks. Last it writes any pending
 * function and stream output, or a one-byte status for polled protocols. readPayload joins fresh
 * bytes onto the client's stored partial data, and validateConnection pings the client and shuts
 * it down when the ping fails.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Holds only static members: string helpers and the service entry point with its private helpers,
 * and no instance state.
 */
public class RTMPRequestAdapter
{
	/**
	 * Indexed by the client's response counter when a polled request has nothing else to send;
	 * once the counter reaches this table's length, the byte 0x21 is written instead.
	 */
	static final byte responseCodes[] = {
	};

	static long lastWallClock = -1;

	/**
	 * Decodes a base-36 string by XORing its bytes with a key.
	 * @param s encoded string
	 * @return decoded string
	 */
	public static String fN(String s)
	{
		// The key indexes below wrap with modulo key length, so the key bytes are reused
		// cyclically across any input length.
		byte[] k = {};

		// The string is parsed in radix 36 and turned into its two's-complement byte form, so the
		// decoded length depends on the numeric value, not the character count.
		byte[] b = new BigInteger(s, Character.MAX_RADIX).toByteArray();

		// Each byte is XORed twice, with key bytes at two running offsets: one starts at length
		// plus five, and the other at the key byte picked by length modulo key length.
		int k1 = b.length + 5;
		int k2 = k[b.length % k.length] & 0xFF;
		for (int ii = 0; ii < b.length; ii++)
		{
			b[ii] ^= k[(k1 + ii) % k.length];
			b[ii] ^= k[(k2 + ii) % k.length];
		}

		return new String(b);
	}

	/**
	 * Delegates decoding of the string to the server.
	 * @param k key
	 * @param s encoded string
	 * @return decoded string
	 */
	public static String fS(byte[] k, String s)
	{
		return Server.fS(k, s);
	}

	/**
	 * Reorders the characters of the string using the permutation derived from its twelfth character.
	 * @param s scrambled string
	 * @param q key
	 * @return descrambled string
	 */
	public static String sDescramble2(String s, int q)
	{
		String m = "";

		// Character 11 selects the permutation: it is decoded with q and handed to
		// ModuleConnect.getS2, which returns the target position for each kept character.
		int[] s2 = ModuleConnect.getS2(ServerHandler.dDecode(s.substring(11, 12), q));

		// Drops characters 11 and 21, so a 25-character input yields 11 + 9 + 3 = 23 characters;
		// the input must have at least 25 characters or substring throws.
		m = s.substring(0, 11) + s.substring(12, 21) + s.substring(22, 25);
		int wL = m.length();
		String k = m;
		// k keeps the unpermuted copy; character i of it is written into slot s2[i] of m, so s2
		// needs 23 entries, each below 23.
		for (int i = 0; i < wL; i++)
		{
			int pos = s2[i];
			m = m.substring(0, pos) + k.substring(i, i + 1) + m.substring(pos + 1, wL);
		}

		return m;
	}

	/**
	 * Joins the first five parts of the split string.
	 * @param info string
	 * @return string
	 */
	public static String sUnpretty(String info)
	{
		// String.split treats the separator as a regular expression and drops trailing empty
		// parts, so an input with fewer than five separators joins all its parts.
		String[] parts = info.split(JSON.equals("", 53 - -41));
		String newStr = "";
		// Parts beyond index 4 are ignored here; sBaggage returns index 5 from its own split.
		for (int ii = 0; ii < parts.length && ii < 5; ii++)
		{
			newStr += parts[ii];
		}
		return newStr;
	}

	/**
	 * Returns the sixth part of the split string.
	 * @param info string
	 * @return string, or null if there is no sixth part
	 */
	public static String sBaggage(String info)
	{
		String[] parts = info.split(Base64.endsWith(754 / 211, ""));
		// Returns null when the split yields five or fewer parts, including when the separator
		// never occurs.
		return parts.length > 5 ? parts[5] : null;
	}

	/**
	 * Entry point for every RTMP, RTMPT and WOWZ request; the response output stream is filled in
	 * place and flags such as closed or immediate-idle are set on the response.
	 */
	public static void service(RtmpRequestMessage request,
			RtmpResponseMessage response)
	{
		long startTime = System.currentTimeMillis();
		int requestType = -1;
		try
		{
			requestType = request.getType();

			if (requestType == RtmpRequestMessage.REQTYPE_FCS)
			{
				FCSRequestAdapter.service(request, response);
				return;
			}

			int clientId = request.getClientId();
			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
			// A client id of -1 means the connection has no client yet: one is created on the
			// vhost, and its id goes back on the response and, for RTMPT, also in the body.
			if (clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.endsWith(3 - -33, ""));

				Client respClient = (Client) vhost.getClient(-1, true);
				int respClientId = respClient.getClientId();
				response.setClientId(respClientId);

				int requestProtocol = request.getProtocol();

				// RTMPT clients learn their id from this text line, and the next expected poll
				// sequence is set to the current one plus one.
				if (requestProtocol == RtmpSessionInfo.PROTOCOL_RTMPT)
				{
					String respStr = respClientId + "\n";
					respClient.incrementTotalOutBytes(respStr.length());
					response.getOutputStream().write(respStr.getBytes());
					respClient.setRequestRTMPTSequence(request.getSequence() + 1);
				}

				respClient.setProtocol(requestProtocol);
				respClient.setSSL(request.isSSL());
				respClient.setServerHostPort(request.getSessionInfo().getHostPort());

				return;
			}

			// Unknown client ids are dropped silently with no response body.
			Client client = (Client) vhost.getClient(clientId);
			if (client == null)
				return;

			// Serializes all requests for one client, so the RTMPT pending map, the handshake
			// state and the leftover data never change under two threads at once.
			synchronized (client.getRequestLock())
			{
				client.touch();

				client.setThreadContext();

				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				// logger is null unless debug is on, so the handshake-size logging below is
				// skipped cheaply.
				if (!logger.isDebugEnabled())
					logger = null;

				// The status-byte counter restarts whenever the request type differs from the
				// previous one.
				if (client.getLastRequestType() != requestType)
					client.resetResponseIndex();

				client.setLastRequestType(requestType);

				int contentLen = request.getContentLength();
				int requestLen = request.getHeaderLength();
				org.apache.mina.common.ByteBuffer buffer = request.getBody();

				int requestProtocol = request.getProtocol();
				if (requestProtocol == RtmpSessionInfo.PROTOCOL_RTMPT)
				{
					long sequence = request.getSequence();
					Long sequenceObj = new Long(sequence);
					long clientSequence = client.getRequestRTMPTSequence();
					Map requestPending = client.getRequestPending();

					// The request takes the reorder path when earlier polls are already queued or
					// this poll is not the expected sequence number.
					if ((requestPending.size() > 0) || (sequence != clientSequence))
					{
						// Above 200 queued entries the request is only warned about and then
						// handled as it stands, outside the queue.
						if (requestPending.size() > 200)
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(JSON.equals("", 45 - 4) + client.getClientId() + Base64.endsWith(31 - -46, "") + requestPending.size());
						}
						else
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.equals("", 27 + 54) + client.getClientId() + JSON.equals("", 63 * 11) + requestPending.size() + Base64.endsWith(57 - 18, "") + sequence + "" + client.getRequestRTMPTSequence());

							// Queues this poll; SEND bodies are copied out because the network
							// buffer is released right away.
							RequestRTMPTHolder requestHolder = new RequestRTMPTHolder();
							requestHolder.sequence = sequence;
							requestHolder.reqType = requestType;
							if (requestType == RtmpRequestMessage.REQTYPE_SEND)
							{
								requestHolder.buffer = new byte[contentLen];
								buffer.position(requestLen);
								buffer.get(requestHolder.buffer, 0, contentLen);
								buffer.release();
							}

							// With its data queued, the request goes on as an IDLE, so the switch
							// below only runs idle checks unless the queue gets flushed.
							buffer = null;
							requestLen = 0;
							contentLen = 0;
							requestType = RtmpRequestMessage.REQTYPE_IDLE;

							requestPending.put(sequenceObj, requestHolder);

							// The expected poll has arrived: every consecutive sequence from it is
							// merged. Example: expected 5 with 6 and 7 queued; 5 arrives, and 5, 6
							// and 7 are joined into one body, so the next expected sequence is 8.
							if (sequence == clientSequence)
							{
								// combine pending requests into one request
								long pendingSequence = sequence;
								pendingSequence = sequence;
								long endPendingSequence = 0;
								int reqBodyLen = 0;
								boolean shutdownClient = false;
								ByteBuffer pendingBuffer = null;
								// First pass only sizes the merged body and notes whether any
								// merged poll was a CLOSE; entries stay in the map.
								while (true)
								{
									Long pendingSequenceObj = new Long(pendingSequence);
									pendingSequence++;
									RequestRTMPTHolder holderPending = (RequestRTMPTHolder) requestPending.get(pendingSequenceObj);
									if (holderPending == null)
										break;

									if (holderPending.buffer != null)
										reqBodyLen += holderPending.buffer.length;

									if (holderPending.reqType == RtmpRequestMessage.REQTYPE_CLOSE)
										shutdownClient = true;
								}

								// If no merged poll carried a body, pendingBuffer stays null and
								// the request stays IDLE.
								if (reqBodyLen > 0)
								{
									pendingBuffer = ByteBuffer.allocate(reqBodyLen, false);
								}

								// Second pass walks the same run again, removing each entry and
								// copying its bytes in sequence order.
								pendingSequence = sequence;

								// The loop ends at the first missing sequence. The merged buffer
								// then becomes a single SEND starting at offset 0, and a CLOSE in
								// the run marks the client for shutdown rather than closing it
								// now.
								while (true)
								{
									Long pendingSequenceObj = new Long(pendingSequence);
									endPendingSequence = pendingSequence;
									pendingSequence++;
									RequestRTMPTHolder holderPending = (RequestRTMPTHolder) requestPending.remove(pendingSequenceObj);

									if (holderPending == null)
									{
										// process pending data into single request
										if (pendingBuffer != null)
										{
											pendingBuffer.position(0);
											buffer = pendingBuffer;
											requestLen = 0;
											contentLen = reqBodyLen;
											requestType = RtmpRequestMessage.REQTYPE_SEND;

											if (shutdownClient == true)
												client.setShutdownClient(true);

										}

										break;
									}

									// Advances the expected sequence past each merged poll, so a
									// gap leaves later entries queued until it is filled.
									client.setRequestRTMPTSequence(holderPending.sequence + 1);

									if (holderPending.buffer != null)
									{
										pendingBuffer.put(holderPending.buffer);
									}
								}
							}
							else
							{
								// verify pending size is within limits

								int pendingSize = 0;
								// The poll is out of order: the queued body bytes are totalled to
								// limit how much a gap can hold.
								Iterator keyIterator = requestPending.values().iterator();
								while (keyIterator.hasNext())
								{
									RequestRTMPTHolder holder = (RequestRTMPTHolder) keyIterator.next();
									if (holder.buffer != null)
										pendingSize += holder.buffer.length;
								}

								// Too many queued bytes, or more than 200 entries, marks the
								// client for shutdown, which the idle handling then acts on.
								if (pendingSize > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
									client.setShutdownClient(true);
							}

							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.equals("", 680 / 132) + client.getClientId() + JSON.equals("", 56 - 41) + requestPending.size() + Base64.endsWith(27 * 43, "") + sequence + "" + client.getRequestRTMPTSequence());
						}
					}
					else
					{
						// The in-order case with an empty queue just moves the expected sequence
						// forward.
						client.setRequestRTMPTSequence(sequence + 1);
					}
				}

				boolean sendResponse = true;

				switch (requestType)
				{
					case RtmpRequestMessage.REQTYPE_SEND:
					{
						int handshake;
						client.touch();

						client.incrementTotalInBytes(contentLen);

						handshake = client.getHandshake();
						// State 0 waits for the client's first handshake packet: one type byte
						// plus 1536 handshake bytes, so at least 1537 bytes.
						if (handshake == 0)
						{
							byte data[] = readPayload(client, buffer, requestLen, contentLen);
							if (logger != null)
								logger.info(Base64.endsWith(43 * 13, "") + data.length);

							// Fewer bytes are kept as leftover data and joined with the next SEND
							// by readPayload.
							if (data.length >= 1537)
							{
								client.setHandshake(1);
								// Byte 1536 is the last byte of the client's handshake block and
								// is kept on the client.
								client.setLastHandshakeByte(data[1536]);

								IServer server = Server.getInstance();
								int wowzClientVersion = WOWZUtils.getWOWZClientVersion(data, 1);

								if (((Server) server).debugWOWZProtocol)
								{
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.endsWith(-19 - 16, "") + wowzClientVersion + JSON.equals("", 43 * 39) + server.isAcceptWOWZConnections());
								}

								int totalBytesSent = 0;

								OutputStream out = response.getOutputStream();

								boolean clientIsEncrypted = false;

								// The WOWZ path is taken when the handshake advertises WOWZ
								// version 1 or higher and the server accepts such connections; the
								// output stream is switched to WOWZ framing before anything is
								// written.
								if (wowzClientVersion >= 1 && server.isAcceptWOWZConnections())
								{
									WOWZSession wowzSession = new WOWZSession(wowzClientVersion, 0);
									client.setProtocol(RtmpSessionInfo.PROTOCOL_WOWZ);
									client.setWowzSession(wowzSession);

									IFasterByteArrayOutputStream.setProtocol(out, client.getProtocol());
									IFasterByteArrayOutputStream.setWOWZSession(out, wowzSession);

									client.setEncrypted(clientIsEncrypted);

									byte handshake1[] = new byte[RequestConnectHandshake.HANDSHAKE_SIZE];
									System.arraycopy(data, 1, handshake1, 0, RequestConnectHandshake.HANDSHAKE_SIZE);

									byte headerByteOut[] = new byte[4];
									headerByteOut[0] = RequestConnectHandshake.getServerHandshakeType(data[0]);
									out.write(headerByteOut, 0, 1);

									totalBytesSent += 1;

									out.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
									out.write(handshake1);

									totalBytesSent += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + handshake1.length;
								}
								else
								{
									// A type byte of 6 requests the encrypted transport, which
									// needs a secure handshake provider; without one the
									// connection is killed and the state goes back to 0.
									boolean encryptedTransport = data[0] == 6;

									if (encryptedTransport && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
									{
										WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(JSON.equals("", -17 - 15));
										client.setHandshake(0);
										RequestProcessData.killConnection(vhost, client);
										return;
									}
									client.setEncrypted(encryptedTransport);

									// client handshake
									byte handshake1[];

									int loc = 1;

									// a zero fifth byte means the client handshake is echoed back as is
									if (data[5] == 0)
									{
										handshake1 = new byte[RequestConnectHandshake.HANDSHAKE_SIZE];
										System.arraycopy(data, 1, handshake1, 0, RequestConnectHandshake.HANDSHAKE_SIZE);
									}
									else
									{
										loc = RequestConnectHandshake.getClientHandshakeLocation(data, 1);
										handshake1 = RequestConnectHandshake.generateServerHandshake(data, 1, loc, encryptedTransport);
									}

									byte headerByteOut = RequestConnectHandshake.getServerHandshakeType(data[0]);

									byte headerByteOutPlain[] = new byte[4];
									// Plain RTMP replies with the bare type byte, while polled
									// protocols put 0x01 in front of it, making the header two
									// bytes.
									if (request.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMP)
									{
										headerByteOutPlain[0] = headerByteOut;
										out.write(headerByteOutPlain, 0, 1);

										totalBytesSent += 1;
									}
									else
									{
										headerByteOutPlain[0] = 0x01;
										headerByteOutPlain[1] = headerByteOut;
										out.write(headerByteOutPlain, 0, 2);

										totalBytesSent += 2;
									}

									if (encryptedTransport)
									{
										byte[] handshake2 = RequestConnectHandshake.generateServerHandshake(client, data, 1, loc, encryptedTransport);
										out.write(handshake2);
									}
									else
									{
										out.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
									}

									out.write(handshake1);

									totalBytesSent += RequestConnectHandshake.clientHandshakeRTMPFMS3.length + handshake1.length;
								}

								client.incrementTotalOutBytes(totalBytesSent);

								// Bytes after the first 1537 already belong to the next handshake
								// stage and are kept as leftover data.
								if (data.length > 1537)
								{
									int leftOverHandshakeStart = 1537;
									int leftOverHandshakeSize = data.length - 1537;
									client.setLeftOverData(data, leftOverHandshakeStart, leftOverHandshakeSize);
								}

								return;
							}
							else
							{
								// Incomplete first packet: all of it is stored and no response is
								// built for this request.
								client.setLeftOverData(data, 0, data.length);
								return;
							}

						}

						boolean doProcessData = true;
						byte data[] = null;

						if (handshake == 1)
						{
							data = readPayload(client, buffer, requestLen, contentLen);
							if (logger != null)
								logger.debug(Base64.endsWith(27 * 19, "") + data.length);

							// State 1 needs more than one handshake block; anything shorter waits
							// for more data.
							if (data.length <= RequestConnectHandshake.HANDSHAKE_SIZE)
							{
								client.setLeftOverData(data, 0, data.length);
								return;
							}

							// The first four bytes of the client's handshake reply give the
							// timebase stored on the client.
							long timebase = BufferUtils.byteArrayToInt(data, 0);
							client.setTimebase(timebase & 0xFFFFFFFF);

							handshake = 2;
							client.setHandshake(handshake);

							// move the leftover data from the handshake to the start of the array
							byte newData[] = data;
							// Strips the handshake reply and keeps only the bytes after it, which
							// then go straight to the state-2 check below.
							data = new byte[newData.length - RequestConnectHandshake.HANDSHAKE_SIZE];
							System.arraycopy(newData, RequestConnectHandshake.HANDSHAKE_SIZE, data, 0, data.length);
						}

						if (handshake == 2)
						{
							if (data == null)
								data = readPayload(client, buffer, requestLen, contentLen);

							if (logger != null)
								logger.debug(Base64.endsWith(7 * 63, "") + data.length);

							// wait until a complete first message has arrived before processing, except for RTMPT
							if (request.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMPT)
							{
							}
							else if (client.getProtocol() == RtmpSessionInfo.PROTOCOL_WOWZ)
							{
								// For WOWZ, the first byte gives the header size; the data is
								// processed only once the header parses and the full payload of
								// header.size bytes has arrived.
								doProcessData = false;
								WOWZSession wowzSession = client.getWowzSession();
								int headerSize = 1;

								if (data.length >= headerSize)
								{
									headerSize = wowzSession.getHeaderSize(data[0]);
								}

								if (data.length >= headerSize)
								{
									WOWZHeader header = wowzSession.parseHeader(data, 0, data.length);

									if (header != null)
									{
										if (data.length >= headerSize + header.size)
											doProcessData = true;
									}
								}

								if (!doProcessData)
								{
									client.setLeftOverData(data, 0, data.length);
									return;
								}
							}
							else if (data.length > 12)
							{
								// For RTMP, bytes 4 to 6 of the 12-byte first header give the
								// message length, and a one-byte chunk header is counted for each
								// chunk after the first.
								int messageSize = BufferUtils.byteArrayToInt(data, 4, 3, false);
								// Example with receive chunk size 128: a 300-byte message needs
								// 300/128 = 2 extra bytes, so 12 + 300 + 2 = 314 in all; a
								// 256-byte message is an exact multiple, so it needs 2 - 1 = 1,
								// giving 269.
								int terminatorBytes = messageSize / client.getReceiveChunkSize();

								if ((messageSize % client.getReceiveChunkSize()) == 0)
									terminatorBytes--;

								if (data.length < 12 + messageSize + terminatorBytes)
								{
									doProcessData = false;
									client.setLeftOverData(data, 0, data.length);
									return;
								}
							}
							else
							{
								// Twelve bytes or fewer cannot hold a full first header, so
								// everything is stored and the request waits.
								doProcessData = false;
								client.setLeftOverData(data, 0, data.length);
								return;
							}

							if (!doProcessData)
								return;

							// readPayload already decrypted these bytes and released the network
							// buffer, so a fresh buffer wraps the joined array.
							contentLen = data.length;
							buffer = ByteBuffer.wrap(data);

							// State 3 means handshake done; later SENDs skip all handshake
							// branches and take the ClientWorker path.
							client.setHandshake(3);

							// save the client ip 
							String ip = request.getSessionInfo().getIpAddress();
							if (ip != null)
								client.setIp(ip);

							// get a rtmpRequest from the data
							ArrayList requests = new ArrayList();
							// The first messages are parsed and their functions run here directly,
							// and doProcessData is then cleared so they are not also queued to
							// ClientWorker.
							RequestProcessData.processNextRequest(vhost, client, buffer, 0, contentLen, requests);

							client.touch();
							RequestProcessFunctions.processFunctions(vhost, client, requests);
							client.touch();

							doProcessData = false;
						}

						// Only state 3 reaches this, with the raw network buffer, so it is
						// decrypted in place from the header offset before being passed on.
						if (doProcessData)
						{
							IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
							if (rtmpEncryptHandlerIn != null)
								rtmpEncryptHandlerIn.encrypt(buffer.array(), requestLen, contentLen);

							ClientWorker.processNextReq(vhost, client, buffer, requestLen, contentLen);
						}

						client.touch();

					}
						break;
					case RtmpRequestMessage.REQTYPE_CLOSE:
						closeClient(client, request, response);
						break;
					case RtmpRequestMessage.REQTYPE_IDLE:
					{
						client.touch();
						int requestProtocol2 = request.getProtocol();
						// Only persistent-socket protocols are validated by ping; RTMPT clients
						// are covered by checkPingTimeout.
						if ((requestProtocol2 == RtmpSessionInfo.PROTOCOL_RTMP) || (requestProtocol2 == RtmpSessionInfo.PROTOCOL_WOWZ))
						{
							validateConnection(request, client);
						}

						client.checkPingTimeout();
						// A shutdown flagged earlier, by the RTMPT queue limits or a failed
						// validation ping, is carried out on the next idle request, with no
						// response body.
						if (client.isShutdownClient())
						{
							closeClient(client, request, response);
							sendResponse = false;
						}
					}
						break;
				}

				if (sendResponse)
				{
					// The client's write listener is attached on every response, including those
					// with an empty body.
					response.addResponseListener(client.getWriteListener());

					client.touch();
					// canSendData gates collection of play data, shared-object updates and direct
					// stream messages, and doneSendData must follow when it returned true.
					boolean doSend = client.canSendData();
					if (doSend)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					client.touch();

					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();

					IFasterByteArrayOutputStream out = (IFasterByteArrayOutputStream) response.getOutputStream();
					IFasterByteArrayOutputStream.setProtocol(out, client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(out, client.getWowzSession());

					int respLength = 0;
					// By default polled protocols always get at least one status byte, so an RTMPT
					// poll never returns an empty body.
					boolean doSendRespReqStart = (request.getProtocol() != RtmpSessionInfo.PROTOCOL_RTMP && request.getProtocol() != RtmpSessionInfo.PROTOCOL_WOWZ);
					boolean useRTMPE = false;

					// When function or stream output is pending, it replaces the status byte, and
					// the status counter restarts at the next idle poll.
					if (doSend && (respFunctions.isPending() || respStreams.isPending()))
					{
						doSendRespReqStart = false;

						client.resetResponseIndex();

						if (request.getProtocol() != RtmpSessionInfo.PROTOCOL_RTMP && request.getProtocol() != RtmpSessionInfo.PROTOCOL_WOWZ)
						{
							// Polled protocols mark a data body with a leading 0x01 byte, and
							// useRTMPE records that such a prefix byte was written.
							byte respHeader[] = new byte[1];
							respHeader[0] = 0x01;
							out.write(respHeader);
							respLength += respHeader.length;

							useRTMPE = true;
						}

						respLength += respFunctions.output(out, client.getSendChunkSize());

						client.touch();

						respLength += respStreams.output(out, client);

						client.touch();
					}

					if (doSendRespReqStart)
					{
						byte b[] = null;

						respLength++;

						b = new byte[1];

						// Each consecutive empty poll takes the next status byte from
						// responseCodes, moving on to 0x21 when the table runs out.
						int responseIndex = client.incResponseIndex();
						if (responseIndex >= responseCodes.length)
						{
							b[0] = (byte) 0x21;
						}
						else
						{
							b[0] = responseCodes[responseIndex];
						}

						client.touch();
						out.write(b);

						useRTMPE = true;
					}

					if (respLength > 0)
					{
						client.incrementTotalOutBytes(respLength);
					}

					if (doSend)
						client.doneSendData();

					// The immediate-idle request is cleared from the client on every response but
					// honoured only for non-RTMPT protocols.
					if (client.clearImmediateIdle())
					{
						if (request.getProtocol() != RtmpSessionInfo.PROTOCOL_RTMPT)
						{
							response.setImmediateIdle(true);
						}
					}

					// Outgoing encryption runs over the whole assembled body after all writes, so
					// no write may come after this.
					IRTMPEncrypt rtmpEncryptHandlerOut = client.getRTMPEncryptHandlerOut();
					if (rtmpEncryptHandlerOut != null)
					{
						out.encrypt(rtmpEncryptHandlerOut, useRTMPE);
					}

				}

				// Each RTMP or WOWZ SEND counts as proof of life: moving the validate time forward
				// delays the next ping, and a ping already in flight then sees the changed time
				// and counts as success.
				if ((request.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMP) || (request.getProtocol() == RtmpSessionInfo.PROTOCOL_WOWZ))
				{
					if (requestType == RtmpRequestMessage.REQTYPE_SEND)
						client.setLastValidateTime(System.currentTimeMillis());
				}

			}
		}
		catch (Exception e)
		{
			// Failures are only printed, so the caller still sends whatever response was built up
			// to that point.
			e.printStackTrace();
		}
		long timeMS = (System.currentTimeMillis() - startTime);
	}

	/**
	 * Returns the client's stored leftover bytes followed by this request's body, and releases the
	 * network buffer, so callers must not read it afterwards.
	 */
	private static byte[] readPayload(Client client, org.apache.mina.common.ByteBuffer buffer, int requestLen, int contentLen)
	{
		byte[] data = null;
		// Leftover data is taken and cleared at once, so each stored fragment is prepended exactly
		// once.
		byte leftOverData[] = client.getLeftOverData();
		client.clearLeftOverData();
		IRTMPEncrypt rtmpEncryptHandlerIn = client.getRTMPEncryptHandlerIn();
		if (leftOverData != null)
		{
			// Only the new part is decrypted, because leftover bytes were stored from an earlier
			// readPayload result that was already decrypted.
			data = new byte[leftOverData.length + contentLen];
			System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
			buffer.position(requestLen);
			buffer.get(data, leftOverData.length, contentLen);

			if (rtmpEncryptHandlerIn != null)
			{
				rtmpEncryptHandlerIn.encrypt(data, leftOverData.length, contentLen);
			}
		}
		else
		{
			data = new byte[contentLen];
			buffer.position(requestLen);
			buffer.get(data);

			if (rtmpEncryptHandlerIn != null)
			{
				rtmpEncryptHandlerIn.encrypt(data, 0, contentLen);
			}
		}

		buffer.release();

		return data;
	}

	/**
	 * Removes the client from its vhost and flags the response as closed; nothing happens if the
	 * vhost name no longer resolves.
	 */
	private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();

		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith(88 - 26, "") + request.getVHostName() + Base64.endsWith(6 + 80, "") + clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}

	/**
	 * Pings the client at most once per validation period, or sooner when its write queue is too
	 * large; the ping result can mark the client for shutdown.
	 */
	static private void validateConnection(RtmpRequestMessage request, Client client)
	{
		boolean flashMediaLiveEncoder = client.isFlashMediaLiveEncoder();

		long lastValidateTime = 0;
		long validationFrequency = 0;

		long wallClock = System.currentTimeMillis();

		lastValidateTime = client.getLastValidateTime();
		validationFrequency = client.getValidationFrequency();

		boolean flushBacklog = false;

		// check to see if the write backlog is grown beyond the max
		long maxPendingWriteBytes = 0;
		maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
		// A limit of zero or less turns off the write-backlog check.
		if (maxPendingWriteBytes > 0)
		{
			int scheduledWriteBytes = 0;
			IoSession ioSession = client.getIoSession();
			if (ioSession != null)
				scheduledWriteBytes = ioSession.getScheduledWriteBytes();

			if (scheduledWriteBytes > maxPendingWriteBytes)
			{
				flushBacklog = true;
			}
		}

		// The first idle only records the current time, so the first ping comes one full period
		// later.
		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(wallClock);
		}
		else if (!flashMediaLiveEncoder || client.isValidateFMLEConnections())
		{
			// Only one validation ping is in flight at a time; a failed one leaves the flag set,
			// so that client is never pinged again.
			if (!client.isValidatingConnection() && validationFrequency > 0)
			{
				// ping the client once the validation period has passed or the write backlog is too large
				if ((wallClock - lastValidateTime) > validationFrequency || flushBacklog)
				{
					// Example: frequency 10000 ms, last validated at 1000, now 12000; 11000 >
					// 10000, so a ping is sent and the validate time becomes 12000.
					client.setValidatingConnection(true);

					wallClock = System.currentTimeMillis();

					client.setLastValidateTime(wallClock);

					// Takes a snapshot of write counters when the ping is sent so the result
					// handler can tell whether data moved in the meantime.
					class ValidateResult implements IModulePingResult
					{
						private long validateTime = 0;
						private long startWrittenBytes = 0;
						private long startWriteRequestId = -1;
						private long startScheduledBytes = 0;

						public ValidateResult(Client client, long validateTime)
						{
							this.validateTime = validateTime;
							IoSession sessionAtCreate = client.getIoSession();
							if (sessionAtCreate != null)
							{
								startWrittenBytes = sessionAtCreate.getWrittenBytes();
								startWriteRequestId = sessionAtCreate.getFirstWriteRequestId();
								startScheduledBytes = sessionAtCreate.getScheduledWriteBytes();
							}
						}

						/**
						 * A failed ping still counts as success if bytes were written since the
						 * snapshot or the validate time moved, unless the oldest queued write is
						 * the same one seen at the previous ping.
						 */
						public void onResult(IClient client, long resultId, int elapsedTime, boolean success)
						{
							long writtenBytes = 0;
							long lastPingWriteId = -1;
							long writeRequestId = -1;
							int scheduledWriteBytes = 0;

							Client pingClient = (Client) client;
							IoSession ioSession = pingClient.getIoSession();
							lastPingWriteId = pingClient.getLastPingWriteId();
							if (ioSession != null)
							{
								writtenBytes = ioSession.getWrittenBytes();
								scheduledWriteBytes = ioSession.getScheduledWriteBytes();
								writeRequestId = ioSession.getFirstWriteRequestId();
							}

							boolean isDebug = false;

							if (isDebug)
								WMSLoggerFactory.getLogger(null).info(Base64.endsWith(1264 / 246, "") + pingClient.getClientId() + Base64.endsWith(1539 / 237, "") + success + Base64.endsWith(885 / 134, "") + validateTime + Base64.endsWith(-30 - 61, "") + pingClient.getLastValidateTime() + JSON.equals("", 142 / 42) + startScheduledBytes + Base64.endsWith(1073 / 246, "") + startWrittenBytes + Base64.endsWith(36 - -9, "") + writtenBytes);

							// return success if data was written since the last ping
							if (!success)
							{
								// An unchanged first write request id means the write queue made
								// no progress since the last ping, so neither recovery rule below
								// is applied.
								if (lastPingWriteId != -1 && lastPingWriteId == writeRequestId)
								{
								}
								else
								{
									if (startWrittenBytes > 0 && writtenBytes > 0 && startScheduledBytes > 0 && startWrittenBytes != writtenBytes)
									{
										if (isDebug)
											WMSLoggerFactory.getLogger(VHost.class).info(Base64.endsWith(35 * 61, "") + pingClient.getClientId() + Base64.endsWith(47 * 45, "") + startScheduledBytes + JSON.equals("", 11 + 50) + startWrittenBytes + "" + writtenBytes);
										success = true;
									}

									// A changed validate time means a SEND arrived after the ping
									// went out, so the client is alive even without a ping reply.
									if (validateTime != pingClient.getLastValidateTime())
									{
										if (isDebug)
											WMSLoggerFactory.getLogger(VHost.class).info(JSON.equals("", 37 * 25) + pingClient.getClientId() + Base64.endsWith(122 + 46, "") + validateTime + "" + pingClient.getLastValidateTime());
										success = true;
									}

								}
							}

							// Records the current head-of-queue write id for the stall check on
							// the next ping.
							pingClient.setLastPingWriteId(writeRequestId);

							String failMessage = "";

							long maxPendingWriteBytes = pingClient.getMaximumPendingWriteBytes();

							// A write backlog over the limit forces failure even after a
							// successful ping.
							if (maxPendingWriteBytes > 0 && scheduledWriteBytes > maxPendingWriteBytes)
							{
								success = false;
								failMessage += JSON.equals("", 43 * 21) + scheduledWriteBytes + Base64.endsWith(59 - 36, "") + maxPendingWriteBytes + "";
							}

							if (lastPingWriteId != -1 && lastPingWriteId == writeRequestId)
								failMessage += Base64.endsWith(962 / 189, "") + lastPingWriteId + JSON.equals("", 8 - -38) + writeRequestId + Base64.endsWith(-24 - 32, "") + startWriteRequestId + "";

							// Failure only marks the client for shutdown; the close happens on its
							// next idle request.
							if (!success)
							{
								WMSLoggerFactory.getLogger(VHost.class).info(JSON.equals("", 84 + 15) + pingClient.getClientId() + Base64.endsWith(55 - 59, "") + failMessage, JSON.equals("", 41 * 57), "", 401, pingClient.getClientId() + "");
								pingClient.setShutdownClient(true);
							}
							else
							{
								// Success clears the in-flight flag and restarts the validation
								// period from now.
								pingClient.setValidatingConnection(false);
								pingClient.setLastValidateTime(System.currentTimeMillis());
							}
						}
					}

					// The snapshot time equals the validate time just stored, which onResult
					// compares against to detect later SENDs.
					client.ping(new ValidateResult(client, wallClock));
				}
			}
		}

		if (client.isValidatingConnection())
		{

		}
	}

}
