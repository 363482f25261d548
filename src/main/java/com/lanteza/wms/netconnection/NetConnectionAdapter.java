/*
 * Drives one NetConnection through a three-stage handshake and then through ordinary request
 * handling, with the stage kept on the connection between calls. At stage 0 it writes a 1537-byte
 * opening packet and moves to stage 1. At stage 1 it gathers incoming bytes across calls until
 * enough have arrived, then picks a WOWZ or plain reply from the peer's version and moves to stage
 * 2. Later calls parse requests, queue bytes-received notices, flush queued responses and let any
 * publish handler write. Exceptions are logged and swallowed.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * This class is used internally to read NetConnection requests and send NetConnection responses.
 * 
 * @see com.lanteza.wms.netconnection.INetConnection
 */
public class NetConnectionAdapter
{

	public static void service(INetConnection conn, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// The handshake stage is read once here, so one call handles at most one stage change.
			int connstate = conn.getHandshake();
			if (connstate == 0)
			{
				OutputStream out = response.getOutputStream();

				byte[] handshakedata = new byte[1537];
				// Byte 0 is the version byte; the handshake block is copied in after it, starting
				// at index 1.
				handshakedata[0] = (byte) 0x03;
				IServer server = Server.getInstance();
				if(((Server)server).debugWOWZProtocol) WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.equals("",915/208)+server.isInitiateWOWZConnections());
				if (server.isInitiateWOWZConnections())
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, handshakedata, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				else
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, handshakedata, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				out.write(handshakedata);

				// Stage 1 makes the next call collect the peer's reply instead of sending this
				// packet again.
				conn.setHandshake(1);
				return;
			}

			int length = request.getContentLength();
			int offset = request.getHeaderLength();
			ByteBuffer body = request.getBody();

			((NetConnection) conn).incrementTotalInBytes(length);

			byte[] incomingRequestBytes = null;

			if (connstate == 1)
			{
				if (length == 0) // data can come over multiple tcp packets
					return;

				// Any bytes kept from earlier calls come first, so a reply split over several
				// packets is rebuilt in order.
				incomingRequestBytes = readPacketBytes(conn, body, offset, length);

				// 3073 is one more than twice the 1536 bytes that follow the version byte at stage
				// 0. Everything gathered so far is stored again, so the next call appends to it.
				if (incomingRequestBytes.length < 3073) // not enough bytes to validate handshake
				{
					conn.setLeftOverData(incomingRequestBytes, 0, incomingRequestBytes.length);
					return;
				}

				OutputStream out = response.getOutputStream();
				// The version is read starting at offset 1, just past the version byte.
				int predixInt = WOWZUtils.getWOWZServerVersion(incomingRequestBytes, 1);
				byte[] handshakedata = null;
				if(((Server)Server.getInstance()).debugWOWZProtocol) WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.endsWith(-33-7,"")+predixInt);
				if (predixInt >= 1)
				{
					// The WOWZ session is set on both the connection and the output stream, so
					// this reply and later output share it.
					WOWZSession wowzSession = new WOWZSession(predixInt, 0);
					conn.setProtocol(RtmpSessionInfo.PROTOCOL_WOWZ);
					conn.setWowzSession(wowzSession);
					IFasterByteArrayOutputStream.setProtocol(out, RtmpSessionInfo.PROTOCOL_WOWZ);
					IFasterByteArrayOutputStream.setWOWZSession(out, wowzSession);
					handshakedata = RequestConnectHandshake.generateWOWZClientHandshake(incomingRequestBytes, 1);
				}
				else
				{
					handshakedata = RequestConnectHandshake.generateClientHandshake(incomingRequestBytes, 1);
				}
				out.write(handshakedata);

				conn.setHandshake(2);
				// Zeroing length skips request parsing below for the packet that finished the
				// handshake.
				length = 0;

				INetConnectionCallResult connectHandshakeResult = conn.getHandshakeResult();
				if (connectHandshakeResult != null)
					connectHandshakeResult.onResult(conn, null, null);
			}

			if (length > 0)
			{
				conn.setLastValidateTime(System.currentTimeMillis());
				List respFunctions = new ArrayList();
				NetConnectionProcessData.processNextRequest(conn, body, offset, length, respFunctions);
				// Any functions left in this local list are only logged as errors and are never
				// sent.
				if (respFunctions.size() > 0)
				{
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.equals("",21+44) + respFunctions.size());
				}
				conn.packetComplete();
				conn.checkPingTimeout();
				conn.checkLastIdlePing();

				long totalInBytes = conn.getTotalInBytes();
				// Once the total passes the threshold, the threshold is advanced and an
				// empty-bodied response is queued. It goes out in the flush below during this same
				// call.
				if (totalInBytes > conn.getNextConfirmBytesReceived())
				{
					conn.incrementNextConfirmBytesReceived();
					byte[] bytesReceivedData = {};
					ResponseFunction bytesReceivedResponse = new ResponseFunction(conn);
					bytesReceivedResponse.addBytes(bytesReceivedData);
					conn.getRespFunctions().add(bytesReceivedResponse);
				}

				conn.setLastValidateTime(System.currentTimeMillis());
			}

			int bytesOut = 0;
			OutputStream out = response.getOutputStream();

			// The stream's protocol and WOWZ session are set again from the connection on every
			// call, so output follows the choice made at stage 1.
			IFasterByteArrayOutputStream.setProtocol(out, conn.getProtocol());
			IFasterByteArrayOutputStream.setWOWZSession(out, conn.getWowzSession());

			ResponseFunctions responses = conn.getRespFunctions();

			if (responses.isPending())
			{
				int chunkSize = conn.getSendChunkSize();
				// bytesOut counts only queued response output; bytes the publish handler writes
				// are not added to it.
				bytesOut += responses.output(out, chunkSize);
			}

			INetConnectionPublisher playHandler = conn.getPublishHandler();
			if (playHandler != null)
			{
				playHandler.play(conn, out, new long[8]);
			}

			((NetConnection) conn).incrementTotalOutBytes(bytesOut);
		}
		catch (Exception e)
		{
			// On failure the stage is left as it was, unless it was already advanced before the
			// exception.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.endsWith(47*7,"")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Joins any stored leftover bytes with length bytes read from offset. The leftover is cleared
	 * first, and the body buffer is released, so the caller must not read body after this.
	 */
	private static byte[] readPacketBytes(INetConnection nc, ByteBuffer body, int offset, int length)
	{
		byte[] left = nc.getLeftOverData();
		nc.clearLeftOverData();

		byte[] ret;
		if (left != null)
		{
			ret = new byte[left.length + length];
			System.arraycopy(left, 0, ret, 0, left.length);
			body.position(offset);
			body.get(ret, left.length, length);
		}
		else
		{
			ret = new byte[length];
			body.position(offset);
			body.get(ret);
		}
		body.release();

		return ret;
	}
}
