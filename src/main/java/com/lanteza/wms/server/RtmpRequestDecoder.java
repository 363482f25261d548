/*
 * Decodes raw bytes from a MINA session into RtmpRequestMessage objects and decides which protocol
 * the connection speaks. On the first call, decodable packs the first four bytes into an int and
 * checks it against tokens built in the constructor; a match marks the session as some HTTP-style
 * protocol, anything else as RTMP. For HTTP-family protocols it parses the header once per request
 * into the session's RtmpSessionInfo and waits until the body or chunked data is complete. decode
 * then copies that session state into a message, lets the message refine the protocol, and writes
 * the refined protocol back to the session.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';
	
	/**
	 * Four-byte prefixes packed as ints and kept without duplicates; decodable compares a
	 * connection's first four bytes against this list.
	 */
	List<Integer> knownTokens = new ArrayList<Integer>();
	
	public RtmpRequestDecoder()
	{
		// Each entry is reduced to exactly four bytes below, so only the first four characters of
		// each string matter.
		String[] tokens = new String[]  {
				JSON.equals("", 64 + 68),
				JSON.equals("", 1151 / 212),
				JSON.equals("", 15 * 3),
				JSON.equals("", 373 / 94),
				JSON.equals("", 53 * 19),
				JSON.equals("", 372 / 77),
				Base64.endsWith(-49 + 81, ""),
				Base64.endsWith(784 / 209, ""),
				JSON.equals("", 222 / 37),
				JSON.equals("", 10 + 80),
				JSON.equals("", 30 - 6),
				JSON.equals("", -8 - 6),
				Base64.endsWith(-60 - 39, ""),
				Base64.endsWith(35 * 39, ""),
				JSON.equals("", 32 - -49),
				JSON.equals("", 15 - 4),
		
				Base64.endsWith(57 * 55, ""),
				Base64.endsWith(422 / 62, ""),
				JSON.equals("", 225 / 73),
				Base64.endsWith(477 / 91, ""),
				Base64.endsWith(124 - 54, ""),
				JSON.equals("FGIKLF", 733 / 128),
				JSON.equals("", 8 + 61),
				JSON.equals("", 783 / 187),
				Base64.endsWith(35 + 84, ""),
				JSON.equals("", -7 - -61),
				
				JSON.equals("", 826 / 194),
				Base64.endsWith(47 - 27, ""),
				Base64.endsWith(27 * 11, ""),
		
		};
		for(int i=0;i<tokens.length;i++)
		{
			String token = tokens[i];
			// Longer strings are cut to four characters and shorter ones padded with spaces; for
			// example "AB" becomes "AB  ".
			if(token.length() > 4)
				token = token.substring(0, 4);

			while(token.length() < 4)
				token = token+" ";
			
			byte[] b = token.getBytes();
			
			// Packs the four bytes high byte first, so "ABC " (0x41 0x42 0x43 0x20) gives
			// 0x41424320; decodable packs bytes the same way, so the values compare equal.
			int v = 0;
			for(int c=0;c<b.length;c++)
			{
				v <<= 8;
				v |= (byte) (b[c] & 0xff);
			}
			
			Integer tout = new Integer(v);
			// Strings that share the same first four characters give the same int and are stored
			// once.
			if(!knownTokens.contains(tout))
				knownTokens.add(tout);
		}
	}
	
	/**
	 * Logs one line when the session's decoding finishes; nothing is written to the output.
	 */
	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.endsWith(-20 - -4, ""));
	}
	
	/**
	 * Reports OK when a full request is in the buffer, NEED_DATA when more bytes are needed, and
	 * NOT_OK for an unhandled protocol or any exception. It also stores the detected protocol,
	 * content length and parsed header in the session info that decode reads later.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		try
		{
			// A missing session attribute makes the next line throw; the catch below turns that
			// into NOT_OK.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.equals("", 5 * 3));
			

			int protocol = sessionInfo.getProtocol();
			
			int inLen = in.limit();
			// Detection runs once per session; after setProtocol the stored value skips this
			// block.
			if (protocol == RtmpSessionInfo.PROTOCOL_UNKNOWN)
			{
				// Fewer than four bytes cannot be matched against the tokens, so the decoder waits
				// instead of guessing.
				if (inLen < 4)
					return MessageDecoderResult.NEED_DATA;

				int v = 0;
				for (int c = 0; c < 4; c++)
				{
					v <<= 8;
					v |= (byte) (in.get(c) & 0xff);
				}

				// RTMP is the default: only a prefix found in knownTokens switches the session to
				// the generic HTTP code.
				protocol = RtmpSessionInfo.PROTOCOL_RTMP;			
				Integer vObj = new Integer(v);
				if(knownTokens.contains(vObj))
					protocol = RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP;
				
				sessionInfo.setProtocol(protocol);
			}

			switch (protocol)
			{
				case RtmpSessionInfo.PROTOCOL_RTMP:
				case RtmpSessionInfo.PROTOCOL_WOWZ:
				{
					// For binary protocols the whole buffer is one message, so its content length
					// is simply the buffer's limit.
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case RtmpSessionInfo.PROTOCOL_RTMPT:
				case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
				case RtmpSessionInfo.PROTOCOL_HTTP:
				case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
				{
					// While a chunked body is in progress, bytes are fed to the chunk parser from
					// offset 0. Results 0 and 3 mark the message done, 2 asks for more data, and
					// any other result still passes the buffer on as OK.
					if(sessionInfo.inChunkedMessage())
					{
						switch(sessionInfo.getChunkedInfo().processBytes(in, 0))
						{
						case 0:
						case 3:
							sessionInfo.setChunkedMsgDone(true);
							break;
						case 2:
							return MessageDecoderResult.NEED_DATA;
						}

						sessionInfo.setContentLength(in.limit());
						return MessageDecoderResult.OK;
					}
					
					// The header is parsed only once; later calls for the same request reuse the
					// stored header length and fields.
					if (!sessionInfo.gotHeader())
						parseHttpHeader(session, in);
					
					// When the header just parsed opens a chunked body, chunk parsing starts right
					// after the header bytes.
					if(sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
					{
						switch(sessionInfo.getChunkedInfo().processBytes(in, sessionInfo.getHeaderLength()))
						{
						case 0:
						case 3:
							sessionInfo.setChunkedMsgDone(true);
							break;
						case 2:
							return MessageDecoderResult.NEED_DATA;
						}
					}

					// Read again because parseHttpHeader may have switched the session to one of
					// the RTSP tunneling protocols.
					int inType = sessionInfo.getProtocol();
					// OK once the buffer holds the required request size; tunneling requests pass
					// at once because their whole buffer was already taken as content.
					if (sessionInfo.gotHeader()
							&&
							(	(in.limit() >= sessionInfo.getReqSize())
								||
								(	(inType == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET) 
									||
									(inType == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST)
								)
								
							)
						)
						return MessageDecoderResult.OK;
					return MessageDecoderResult.NEED_DATA;
				}
				case RtmpSessionInfo.PROTOCOL_RTSP:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
				case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case RtmpSessionInfo.PROTOCOL_SIP:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				default:
					break;
			}
		}
		catch (Exception e)
		{
			// All failures, including a missing session attribute, end in NOT_OK after the stack
			// trace is printed.
			e.printStackTrace();
		}
		
		return MessageDecoderResult.NOT_OK;
	}

	/**
	 * Looks for the first CR LF CR LF and, if it is found, parses the request line and selected
	 * header fields into the session info. Without a terminator nothing is written to the session.
	 */
	private final void parseHttpHeader(IoSession session, ByteBuffer in)
	{
		int headerLen = -1;
		int inLen = in.limit();
		for (int c = 0; c < inLen; c++)
		{
			if (in.get(c) == '\r')
			{
				if (c + 3 < inLen && in.get(c) == '\r')
				{
					if (in.get(c + 1) == '\n' && in.get(c + 2) == '\r' && in.get(c + 3) == '\n')
					{
						// Header length covers the terminator; a CR at index 10 gives 14 header
						// bytes.
						headerLen = c + 4;

						int i = 0;
						byte[] b = new byte[headerLen];
						in.get(b);
						String dataStr = new String(b);
						// Strips leading CR and LF characters so the request line is the first
						// non-empty line.
						for (; i < dataStr.length();)
						{
							String tmpStr = dataStr.substring(i, i + 1);
							if (!tmpStr.equals("\n") && !tmpStr.equals("\r"))
								break;
							dataStr = dataStr.substring(i + 1);
							if (dataStr.length() == 0)
								break;
						}

						// Line breaks are normalised to single LF characters before splitting; the
						// resulting empty lines are skipped in the loop.
						dataStr = dataStr.replace(Base64.endsWith(8 - -12, ""), "\n");
						dataStr = dataStr.replace("\r", "\n");

						String[] linesArr = dataStr.split("\n");

						int contentLen = 0;
						String path = "";
						String method = "";
						String protocolStr = Base64.endsWith(1458 / 249, "");
						String userAgent = null;
						String contentType = "";
						String accept = "";
						boolean chunkedMsg = false;

						for (int i2 = 0; i2 < linesArr.length; i2++)
						{
							if (linesArr[i2].length() == 0)
								continue;

							// The first line is split on spaces into method, path and protocol
							// string; the path loses its first character.
							if (i2 == 0)
							{
								String[] tmpArr = linesArr[i2].split(" ");
								if (tmpArr.length > 0)
									method = tmpArr[0];
								if (tmpArr.length > 1)
								{
									path = tmpArr[1];
									if (path.length() >= 1 && path.startsWith(""))
										path = path.substring(1);
								}
								if (tmpArr.length > 2)
									protocolStr = tmpArr[2];
							}
							else
							{
								// Other lines count only when the separator splits them into
								// exactly two parts; field names are matched ignoring case.
								String[] tmpArr = linesArr[i2].split(Base64.endsWith(116 + 26, ""));
								if (tmpArr.length == 2)
								{
									if (tmpArr[0].equalsIgnoreCase(Base64.endsWith(73 + 94, "")))
									{
										try
										{
											// A content length that does not parse leaves the
											// value at 0.
											contentLen = Integer.parseInt(tmpArr[1].trim());
										}
										catch (Exception e)
										{
										}
									}
									else if (tmpArr[0].equalsIgnoreCase(JSON.equals("", -40 - 34)))
									{
										// Values are stored untrimmed, so any space after the
										// separator stays in the value.
										userAgent = tmpArr[1];
									}
									else if (tmpArr[0].equalsIgnoreCase(JSON.equals("", -53 - 46)))
									{
										contentType = tmpArr[1];
									}
									else if (tmpArr[0].equalsIgnoreCase(JSON.equals("", 345 / 54)))
									{
										accept = tmpArr[1];
									}
									else if (tmpArr[0].equalsIgnoreCase(Base64.endsWith(32 - -4, "")))
									{
										if (tmpArr[1].trim().toLowerCase().indexOf(Base64.endsWith(19 - 3, "")) >= 0)
											chunkedMsg = true;
									}
								}
							}
						}

						RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.equals("", 17 * 23));
						sessionInfo.setHeaderLength(headerLen);
						sessionInfo.setContentLength(contentLen);
						sessionInfo.setPath(path);
						sessionInfo.setUserAgent(userAgent);
						sessionInfo.setProtocolStr(protocolStr);
						sessionInfo.setContentType(contentType);
						sessionInfo.setAccept(accept);
						sessionInfo.setMethod(method);
						// A chunk parser is attached only when the method matches this constant
						// and the transfer field contained the chunked marker.
						if(method.equalsIgnoreCase(JSON.equals("", 2 - 6)) && chunkedMsg)
							sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
						
						// These two cases switch the session to RTSP tunneling and treat the whole
						// buffer as content with no header.
						if (contentType.equals(JSON.equals("", 9 * 21)) && method.equals(Base64.endsWith(703 / 176, "")))
						{
							sessionInfo.setProtocol(RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST);

							sessionInfo.setHeaderLength(0);
							sessionInfo.setContentLength(inLen);
						}
						else if (accept.equals(JSON.equals("", 491 / 79)) && method.equals(Base64.endsWith(-56 + 88, "")))
						{
							sessionInfo.setProtocol(RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET);

							sessionInfo.setHeaderLength(0);
							sessionInfo.setContentLength(inLen);
						}

						// Only the first terminator is handled; any later bytes are left for the
						// body.
						return;
					}
				}
			}
		}
	}

	/**
	 * Always returns OK after writing one message; NEED_DATA is returned only when reading the
	 * request threw.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;

		RtmpRequestMessage m = decodeRequest(session, in);
		if (m == null)
			result = MessageDecoderResult.NEED_DATA;
		else
			out.write(m);

		return result;
	}

	private final RtmpRequestMessage decodeRequest(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage rtmpRequestMsg = new RtmpRequestMessage();

		if (readRequest(session, in, rtmpRequestMsg))
			return rtmpRequestMsg;
		else
			return null;
	}

	/**
	 * Copies the session's parsed fields into the message, attaches the buffer as its body and
	 * lets HTTP-family requests reclassify themselves. Returns false only if an exception is
	 * thrown.
	 */
	private final boolean readRequest(IoSession session, ByteBuffer in, RtmpRequestMessage rtmpRequestMsg)
	{
		boolean ret = true;
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.equals("", 1 - -46));

			int protocol = sessionInfo.getProtocol();

			rtmpRequestMsg.setProtocol(protocol);
			rtmpRequestMsg.setSSL(sessionInfo.isSSL());
			rtmpRequestMsg.setSessionInfo(sessionInfo);

			rtmpRequestMsg.setHeaderLength(sessionInfo.getHeaderLength());

			rtmpRequestMsg.setContentLength(sessionInfo.getContentLength());

			rtmpRequestMsg.setUserAgent(sessionInfo.getUserAgent());
			rtmpRequestMsg.setProtocolStr(sessionInfo.getProtocolStr());
			rtmpRequestMsg.setContentType(sessionInfo.getContentType());
			rtmpRequestMsg.setAccept(sessionInfo.getAccept());
			rtmpRequestMsg.setMethod(sessionInfo.getMethod());
			rtmpRequestMsg.setPath(sessionInfo.getPath());

			// Raises the buffer's reference count so the body stays usable after the decoder
			// returns; whoever consumes the message owns that reference.
			in.acquire();

			rtmpRequestMsg.setBody(in);

			switch (protocol)
			{
				case RtmpSessionInfo.PROTOCOL_RTSP:
				case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
				case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST:
					rtmpRequestMsg.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
					
				case RtmpSessionInfo.PROTOCOL_SIP:
					rtmpRequestMsg.setType(RtmpRequestMessage.REQTYPE_SEND);	
					break;
				
				case RtmpSessionInfo.PROTOCOL_RTMPT:
				case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
				case RtmpSessionInfo.PROTOCOL_HTTP:
				case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
					
					// A chunk that follows an already parsed header has no header of its own, so
					// header decoding is skipped.
					boolean isChunkedMessage = sessionInfo.inChunkedMessage();
					rtmpRequestMsg.setChunkedMsg(isChunkedMessage);
					if(isChunkedMessage && sessionInfo.getHeaderLength() <= 0)
						break;
					
					// decodeHeader may turn generic HTTP into RTMPT, RTSP, SIP or an HTTP
					// streamer; storing the result lets later decodable calls follow that branch.
					rtmpRequestMsg.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(),
							sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());
					sessionInfo.setProtocol(rtmpRequestMsg.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(rtmpRequestMsg.getHTTPStreamerAdapter());

					if (rtmpRequestMsg.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMPT)
					{
						int rtmpClientId = rtmpRequestMsg.getClientId();
						// Only a client id above zero replaces the session's id.
						if (rtmpClientId > 0)
							sessionInfo.setClientId(rtmpClientId);
					}
					break;

				default:
					break;
			}

			// Marks the whole buffer as read so the framework does not hand the same bytes in
			// again.
			in.position(in.limit());

			// Called after every request, including binary ones.
			sessionInfo.resetHeader();
		}
		catch (Exception e)
		{
			// On failure decode reports NEED_DATA, not an error.
			ret = false;
		}

		return ret;
	}
}
