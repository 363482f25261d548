package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An AMF3 byte array; in AMF0 it is written behind an AMF3 switch marker
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] value = null;

	public AMFDataByteArray(byte[] value)
	{
		type = DATA_TYPE_BYTEARRAY;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		AMFData data = deserializeInnerObject(buff, contextDeserialize);
		if (data instanceof AMFDataByteArray)
			value = ((AMFDataByteArray)data).value;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
				serializeAMF3Switched(this, out, contextSerialize);
			else
				serializeAMF3(this, value, out, contextSerialize);
		}
		catch (Exception e)
		{
			logError(AMFDataByteArray.class, "serialize", e);
		}
	}

	static void serializeAMF3(AMFData data, byte[] bytes, DataOutputStream out, AMFDataContextSerialize contextSerialize) throws IOException
	{
		out.write(12);
		int ref = contextSerialize.getObjectReference(data);
		if (ref >= 0)
		{
			AMF3Utils.serializeInt(out, ref << 1);
			return;
		}
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}

	public String toString()
	{
		return "byte[" + (value == null ? 0 : value.length) + "]";
	}
}
