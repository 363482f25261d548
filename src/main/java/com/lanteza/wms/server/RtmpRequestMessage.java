/*
 * Holds one decoded request: the body buffer, HTTP-style header fields copied from the session, a
 * protocol code and, for RTMPT, the command type, client id and sequence. decodeHeader refines the
 * protocol from user agent, path and protocol string, and for RTMPT derives the command type from
 * the path. clone builds a copy that shares all fields but uses a new body over a given byte
 * range.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Command types set by decodeHeader; RTSP, SIP and tunneling requests are marked as SEND by
	 * the decoder.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1; 
	public static final int REQTYPE_SEND = 2; 
	public static final int REQTYPE_IDLE = 3; 
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	
	/**
	 * Default user-agent substrings used when the server supplies no list of its own.
	 */
	public static final String[] REQUSERAGENT_FLASH = new String[] {
									Base64.endsWith(48 + 101, ""),
									Base64.endsWith(13 * 49, ""),
									JSON.equals("", 21 * 19),
									};

	private ByteBuffer body = null;
	/**
	 * Defaults to RTMPT until the decoder or decodeHeader sets a value.
	 */
	private int protocol = RtmpSessionInfo.PROTOCOL_RTMPT;
	private boolean ssl = false;
	private String vHostName;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	private int type = REQTYPE_SEND;
	/**
	 * -1 means no id was parsed from an RTMPT path.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = ""; 
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;
	
	public RtmpRequestMessage()
	{
		vHostName = Base64.endsWith(58 - -15, "");
		userAgent = JSON.equals("", -62 - 5);
		protocolStr = Base64.endsWith(48 + 70, "");
		
		stampCreateTime();
	}
	
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean ssl)
	{
		// Fields first get the same defaults as the no-argument constructor, then vHostName is
		// replaced by the argument.
		this.vHostName = JSON.equals("", 21 * 37);
		this.userAgent = JSON.equals("", 80 - 13);
		this.protocolStr = Base64.endsWith(569 / 94, "");
		
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;
		
		stampCreateTime();
	}

	private final void stampCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * Shares every reference field with this message; chunkedMsg and the pending session id keep
	 * their constructor defaults instead of being copied.
	 */
	public RtmpRequestMessage clone(byte[] data, int off, int len)
	{
        RtmpRequestMessage req = new RtmpRequestMessage();

        // The new body wraps the caller's array range rather than copying it, so later changes to
        // data show through.
        req.body = ByteBuffer.wrap(data, off, len);
        req.protocol = protocol;
        req.ssl = ssl;
        req.vHostName = vHostName;
        req.sessionInfo = sessionInfo;
        req.lastReadTime = lastReadTime;
        req.type = type;
        req.clientId = clientId;
        req.sequence = sequence;

        req.contentLength = contentLength;
        req.headerLength = headerLength;
        req.userAgent = userAgent;
        req.hostPort = hostPort;
        req.vHost = vHost;
        req.fcsCommand = fcsCommand;
        req.protocolStr = protocolStr;
        req.contentType = contentType;
        req.accept = accept;
        req.method = method;
        req.httpStreamerAdapter = httpStreamerAdapter;
        req.path = path;
        req.createTime = createTime;
        
        return req;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.equals("", 1112 / 214));
		sb.append(JSON.equals("", 389 / 89)+method+JSON.equals("", -30 - -39));
		sb.append(Base64.endsWith(309 / 96, "")+path+JSON.equals("", 13 * 59));
		sb.append(Base64.endsWith(124 - 33, "")+protocolStr+Base64.endsWith(31 * 57, ""));
		sb.append(JSON.equals("", 47 * 7)+contentType+Base64.endsWith(392 / 77, ""));
		sb.append(Base64.endsWith(1 - -15, "")+accept+JSON.equals("", 62 + 55));
		sb.append(Base64.endsWith(101 - 5, "")+protocol+Base64.endsWith(9 * 7, ""));
		sb.append(Base64.endsWith(52 - 56, "")+vHostName+Base64.endsWith(16 - 34, ""));
		sb.append(JSON.equals("", -3 - -64)+userAgent+Base64.endsWith(17 * 7, ""));


		sb.append("");

		return sb.toString();
	}
	
	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}
	public int getProtocol()
	{
		return protocol;
	}
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vHostName;
	}
	
	public void setVHostName(String vHostName)
	{
		this.vHostName = vHostName;
	}
	
	public boolean isSSL()
	{
		return ssl;
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}
	
	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}
	
	public long getLastReadTime()
	{
		return lastReadTime;
	}
	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	
	public void setType(int t)
	{
		type = t;
	}
	
	/**
	 * Sets the command type and may change protocol. The vHost and hostPort arguments hide the
	 * fields of the same name, so the adapter lookups below use the arguments. A null path
	 * reaching the RTMPT branch at the end throws.
	 */
	public void decodeHeader(IVHost vHost, String userAgent, String[] userAgents, HostPort hostPort, String path)
	{
		type = REQTYPE_SEND;
		
		if(protocol == RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP && userAgent != null)
		{
			// The first user-agent entry found as a substring switches generic HTTP to RTMPT.
			if(userAgents == null)
				userAgents = REQUSERAGENT_FLASH;
			for(int i=0;i<userAgents.length;i++)
			{
				if(userAgent.indexOf(userAgents[i]) >= 0)
				{
					protocol = RtmpSessionInfo.PROTOCOL_RTMPT;
					break;
				}
				
			}
			// RTMPT is kept only if the first path element equals one of five constants; otherwise
			// the request falls back to generic HTTP.
			if(protocol == RtmpSessionInfo.PROTOCOL_RTMPT && path != null)
			{
				String[] pathParts = path.split("");
				if(pathParts == null)
					protocol = RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP;
				else
				{
					String verb = pathParts[0];
					if(!(verb.equals(Base64.endsWith(523 / 100, "")) || verb.equals(Base64.endsWith(-82 + 104, "")) || verb.equals(Base64.endsWith(574 / 88, ""))
							|| verb.equals(Base64.endsWith(609 / 95, "")) || verb.equals(Base64.endsWith(-54 - 57, ""))) )
						protocol = RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP;
				}
			}
		}
	
		// Generic HTTP is checked against two protocol-string prefixes and then against the
		// streamer adapters; with no match, the protocol stays generic HTTP.
		if(protocol == RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP)
		{
			if(protocolStr.startsWith(Base64.endsWith(-37 - -44, "")))
			{
				protocol = RtmpSessionInfo.PROTOCOL_RTSP;
			}
			else if(protocolStr.startsWith(Base64.endsWith(203 / 33, "")))
			{
				protocol = RtmpSessionInfo.PROTOCOL_SIP;
			}
			else if(hostPort != null && vHost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vHost, hostPort, path);
				if(httpStreamerAdapter != null)
				{
					protocol = RtmpSessionInfo.PROTOCOL_HTTPSTREAMER;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if(protocol  == RtmpSessionInfo.PROTOCOL_HTTPSTREAMER)
		{
			// If the lookup returns null, the protocol stays HTTPSTREAMER and any previously
			// stored adapter is kept.
			if(hostPort != null && vHost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vHost, hostPort, path);
				if(httpStreamerAdapter != null)
				{
					protocol = RtmpSessionInfo.PROTOCOL_HTTPSTREAMER;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}

		if(protocol == RtmpSessionInfo.PROTOCOL_RTMPT)
		{
			// The type stays UNKNOWN unless the command element matches one of the five constants
			// below.
			type = REQTYPE_UNKNOWN;
			String[] pathArr = path.split("");
			String cmdStr = pathArr[0];
			// Client id and sequence are read only when the path has exactly three elements; a
			// parse failure leaves them at -1, though a client id parsed before a failing sequence
			// is kept.
			if(pathArr.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(pathArr[1]);
					sequence = Long.parseLong(pathArr[2]);
				}
				catch (Exception e)
				{
				}
			}

			if(cmdStr.equals(JSON.equals("", 55 * 7)))
			{
				type = REQTYPE_IDLE;
			}
			else if(cmdStr.equals(Base64.endsWith(47 * 35, "")))
			{
				type = REQTYPE_SEND;
			}
			else if(cmdStr.equals(Base64.endsWith(-30 - -38, "")))
			{
				type = REQTYPE_OPEN;
			}
			else if(cmdStr.equals(JSON.equals("", 236 / 57)))
			{
				type = REQTYPE_CLOSE;
			}
			else if(cmdStr.equals(Base64.endsWith(20 + 94, "")))
			{
				type = REQTYPE_FCS;
				fcsCommand = Base64.endsWith(17 - 61, "");
				// The FCS command defaults to a constant and is replaced by the second path
				// element when there is one.
				if(pathArr.length >= 2)
					fcsCommand = pathArr[1];
			}
		}
	}
	
	public int getType()
	{
		return type;
	}

	
	public int getClientId()
	{
		return clientId;
	}
	
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		if(protocolStr == null)
			return false;
		
		// Exact, case-sensitive comparison of the whole protocol string.
		return protocolStr.equals(Base64.endsWith(99 - 66, ""));
	}
	
	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}	
}
