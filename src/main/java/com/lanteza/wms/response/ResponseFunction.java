package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One RTMP message sent to a client or net connection: either an AMF message
 * (function name, call id and body) or prepared bytes.
 */
public class ResponseFunction
{
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;
	private int retAMFNumber = 3;

	private int type = -1;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;

	private AMFDataList message = null;
	private byte[] body = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.client = stream.getClient();
		if (this.client == null)
			this.netConnection = stream.getNetConnection();
		this.amfObj = amfObj;
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Message for a function call or result: name, call id and an empty command object
	 */
	public void createDefaultMessage(String name, double callId)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(name));
		message.add(new AMFDataItem(callId));
		message.add(new AMFDataItem());
	}

	/**
	 * Data message with the given name
	 */
	public void createSeekMessage(String name)
	{
		message = new AMFDataList();
		message.add(new AMFDataItem(name));
	}

	/**
	 * Data message with the given name
	 */
	public void createPlayStatusMessage(String name)
	{
		createSeekMessage(name);
		type = IVHost.CONTENTTYPE_DATA;
	}

	/**
	 * Shared object message with a serialized body
	 */
	public void createSOMessage(byte[] data, int objectEncoding)
	{
		body = data;
		type = objectEncoding > 0 ? IVHost.CONTENTTYPE_SHAREDOBJECTS3 : IVHost.CONTENTTYPE_SHAREDOBJECTS0;
	}

	/**
	 * Message with a serialized body shared by several responses
	 */
	public void createBroadcastMessage(ByteBuffer data)
	{
		ByteBuffer buffer = data.duplicate();
		body = new byte[buffer.remaining()];
		buffer.get(body);
	}

	public void addBody(AMFData data)
	{
		if (message == null)
			message = new AMFDataList();
		message.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		message.set(index, data);
	}

	/**
	 * Adds prepared bytes that are written as they are
	 */
	public void addBytes(byte[] data)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		rawBytes.write(data, 0, data.length);
	}

	private final int getObjectEncoding()
	{
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		return 0;
	}

	private final AMFObj getAMFObj()
	{
		if (amfObj != null)
			return amfObj;
		if (client != null)
			return client.getResponseAMFObj(retAMFNumber);
		if (netConnection != null)
			return ((NetConnection)netConnection).getResponseAMFObj(retAMFNumber);
		return null;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, true, chunkSize);
	}

	/**
	 * Writes the message as RTMP chunks
	 * @param out output stream
	 * @param absTimecode true to send the timecode as absolute value
	 * @param chunkSize chunk size
	 * @return bytes written
	 */
	public int write(OutputStream out, boolean absTimecode, int chunkSize)
	{
		int sent = 0;
		try
		{
			if (rawBytes != null)
			{
				byte[] raw = rawBytes.toByteArray();
				out.write(raw);
				sent += raw.length;
			}

			if (message == null && body == null)
				return sent;

			int sendType = type;
			byte[] data = body;
			if (data == null)
			{
				int objectEncoding = forceAMF0 ? 0 : getObjectEncoding();
				if (sendType < 0)
					sendType = objectEncoding > 0 ? IVHost.CONTENTTYPE_FUNCTION3 : IVHost.CONTENTTYPE_FUNCTION0;

				AMFDataContextSerialize context = AMFData.createContextSerialize(0);
				byte[] prefix = null;
				if (sendType == IVHost.CONTENTTYPE_FUNCTION3 || sendType == IVHost.CONTENTTYPE_DATA3)
				{
					prefix = new byte[] {0};
					context.setTargetEncoding(objectEncoding > 0 ? objectEncoding : 3);
				}
				data = message.serialize(context, prefix);
			}
			else if (sendType < 0)
				sendType = IVHost.CONTENTTYPE_FUNCTION0;

			int[] packet = {sendType, data.length, (int)timecode};
			sent += StreamUtils.directOutput(data, packet, absTimecode, src, out, getAMFObj(), new byte[16], chunkSize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return sent;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}
}
