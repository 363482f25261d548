package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A single AMF value: number (held as Double), boolean, string, date, XML, null or undefined
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = new Double(value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		this.value = value;
	}

	/**
	 * Bytes are sent as an AMF3 byte array
	 */
	public AMFDataItem(byte[] value)
	{
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_BYTEARRAY;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1.0 : 0.0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		try
		{
			return value == null ? 0.0 : Double.parseDouble(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return 0.0;
		}
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public int intValue()
	{
		return (int)doubleValue();
	}

	public short shortValue()
	{
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0.0;
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return false;
	}

	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		AMFData data = deserializeInnerObject(buff, contextDeserialize);
		if (data instanceof AMFDataItem)
		{
			type = data.type;
			value = ((AMFDataItem)data).value;
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
				serializeAMF0(out, contextSerialize);
			else
				serializeAMF3(out, contextSerialize);
		}
		catch (Exception e)
		{
			logError(AMFDataItem.class, "serialize", e);
		}
	}

	private final void serializeAMF0(DataOutputStream out, AMFDataContextSerialize contextSerialize) throws Exception
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			out.write(0);
			out.writeDouble(doubleValue());
			break;
		case DATA_TYPE_BOOLEAN:
			out.write(1);
			out.write(booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
		{
			byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
			if (bytes.length > 0xFFFF)
			{
				out.write(12);
				out.writeInt(bytes.length);
			}
			else
			{
				out.write(2);
				out.writeShort(bytes.length);
			}
			out.write(bytes);
			break;
		}
		case DATA_TYPE_XML:
		{
			byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
			out.write(15);
			out.writeInt(bytes.length);
			out.write(bytes);
			break;
		}
		case DATA_TYPE_DATE:
			out.write(11);
			out.writeDouble(((Date)value).getTime());
			out.writeShort(0);
			break;
		case DATA_TYPE_BYTEARRAY:
			serializeAMF3Switched(this, out, contextSerialize);
			break;
		case DATA_TYPE_UNDEFINED:
			out.write(6);
			break;
		default:
			out.write(5);
			break;
		}
	}

	private final void serializeAMF3(DataOutputStream out, AMFDataContextSerialize contextSerialize) throws Exception
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
		{
			double number = doubleValue();
			if (number == Math.rint(number) && number >= -0x10000000 && number < 0x10000000)
			{
				out.write(4);
				AMF3Utils.serializeInt(out, (int)number);
			}
			else
			{
				out.write(5);
				out.writeDouble(number);
			}
			break;
		}
		case DATA_TYPE_BOOLEAN:
			out.write(booleanValue() ? 3 : 2);
			break;
		case DATA_TYPE_STRING:
			out.write(6);
			contextSerialize.writeString(out, (String)value);
			break;
		case DATA_TYPE_XML:
		{
			out.write(11);
			contextSerialize.getObjectReference(this);
			byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
			AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
			out.write(bytes);
			break;
		}
		case DATA_TYPE_DATE:
		{
			out.write(8);
			int ref = contextSerialize.getObjectReference(this);
			if (ref >= 0)
				AMF3Utils.serializeInt(out, ref << 1);
			else
			{
				AMF3Utils.serializeInt(out, 1);
				out.writeDouble(((Date)value).getTime());
			}
			break;
		}
		case DATA_TYPE_BYTEARRAY:
			AMFDataByteArray.serializeAMF3(this, (byte[])value, out, contextSerialize);
			break;
		case DATA_TYPE_UNDEFINED:
			out.write(0);
			break;
		default:
			out.write(1);
			break;
		}
	}

	public String toString()
	{
		if (value == null)
			return type == DATA_TYPE_UNDEFINED ? "undefined" : "null";
		if (value instanceof byte[])
			return "byte[" + ((byte[])value).length + "]";
		return value.toString();
	}
}
