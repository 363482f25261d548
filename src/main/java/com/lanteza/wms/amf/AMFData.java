package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A value of the Action Message Format (AMF0 and AMF3) and its serialization. getType() gives the AMF0
 * type marker of the value (AMF3 values are read into the same types); DATA_TYPE_BYTEARRAY exists only in AMF3.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXEDARRAY = 8;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_BYTEARRAY = 0x2C;

	protected int type = DATA_TYPE_NULL;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize);

	public abstract void deserialize(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize);

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True for the values that are sent in AMF3 (after an AMF3 switch marker) when the receiver understands AMF3:
	 * objects, arrays and byte arrays
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null || data instanceof AMFDataList)
			return false;
		switch (data.getType())
		{
		case DATA_TYPE_OBJECT:
		case DATA_TYPE_MIXEDARRAY:
		case DATA_TYPE_ARRAY:
		case DATA_TYPE_BYTEARRAY:
			return true;
		}
		return false;
	}

	/**
	 * Reads the next value, in AMF0 or AMF3 as the context is
	 */
	public static AMFData deserializeInnerObject(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		if (contextDeserialize.isAMF0())
			return deserializeAMF0(buff, contextDeserialize);
		return deserializeAMF3(buff, contextDeserialize);
	}

	private static AMFData deserializeAMF0(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		int marker = buff.get() & 0xFF;
		switch (marker)
		{
		case 0:
			return new AMFDataItem(buff.getDouble());
		case 1:
			return new AMFDataItem(buff.get() != 0);
		case 2:
			return new AMFDataItem(readUTF8(buff, buff.getShort() & 0xFFFF));
		case 3:
			return new AMFDataObj(buff, contextDeserialize);
		case 16:
			readUTF8(buff, buff.getShort() & 0xFFFF); // class name of a typed object
			return new AMFDataObj(buff, contextDeserialize);
		case 5:
		case 6:
		{
			AMFDataItem item = new AMFDataItem();
			item.type = marker;
			return item;
		}
		case 7:
			return contextDeserialize.getObject(buff.getShort() & 0xFFFF);
		case 8:
			return new AMFDataMixedArray(buff, contextDeserialize);
		case 10:
			return new AMFDataArray(buff, contextDeserialize);
		case 11:
		{
			Date date = new Date((long)buff.getDouble());
			buff.getShort(); // time zone, not used
			return new AMFDataItem(date);
		}
		case 12:
			return new AMFDataItem(readUTF8(buff, buff.getInt()));
		case 15:
		{
			AMFDataItem item = new AMFDataItem(readUTF8(buff, buff.getInt()));
			item.type = DATA_TYPE_XML;
			return item;
		}
		case 17:
		{
			contextDeserialize.setObjectEncoding(3);
			try
			{
				return deserializeAMF3(buff, contextDeserialize);
			}
			finally
			{
				contextDeserialize.setObjectEncoding(0);
			}
		}
		}
		throw new IllegalArgumentException("AMF0: unsupported type marker " + marker + " at " + (buff.position() - 1));
	}

	private static AMFData deserializeAMF3(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		int marker = buff.get() & 0xFF;
		switch (marker)
		{
		case 0:
		case 1:
		{
			AMFDataItem item = new AMFDataItem();
			item.type = marker == 0 ? DATA_TYPE_UNDEFINED : DATA_TYPE_NULL;
			return item;
		}
		case 2:
			return new AMFDataItem(false);
		case 3:
			return new AMFDataItem(true);
		case 4:
		{
			int value = AMF3Utils.deserializeInt(buff);
			if ((value & 0x10000000) != 0)
				value |= 0xE0000000; // 29-bit signed
			return new AMFDataItem(value);
		}
		case 5:
			return new AMFDataItem(buff.getDouble());
		case 6:
			return new AMFDataItem(AMF3Utils.deserializeString(buff, contextDeserialize));
		case 7:
		case 11:
		{
			int header = AMF3Utils.deserializeInt(buff);
			if ((header & 1) == 0)
				return contextDeserialize.getObject(header >> 1);
			AMFDataItem item = new AMFDataItem(readUTF8(buff, header >> 1));
			item.type = DATA_TYPE_XML;
			contextDeserialize.addObject(item);
			return item;
		}
		case 8:
		{
			int header = AMF3Utils.deserializeInt(buff);
			if ((header & 1) == 0)
				return contextDeserialize.getObject(header >> 1);
			AMFDataItem item = new AMFDataItem(new Date((long)buff.getDouble()));
			contextDeserialize.addObject(item);
			return item;
		}
		case 9:
		{
			int header = AMF3Utils.deserializeInt(buff);
			if ((header & 1) == 0)
				return contextDeserialize.getObject(header >> 1);
			// an array without associative part starts with the empty string
			if ((buff.get(buff.position()) & 0xFF) == 0x01)
			{
				buff.get();
				contextDeserialize.setIntData(header);
				return new AMFDataArray(buff, contextDeserialize);
			}
			contextDeserialize.setIntData(header);
			return new AMFDataMixedArray(buff, contextDeserialize);
		}
		case 10:
		{
			int header = AMF3Utils.deserializeInt(buff);
			if ((header & 1) == 0)
				return contextDeserialize.getObject(header >> 1);
			contextDeserialize.setIntData(header);
			return new AMFDataObj(buff, contextDeserialize);
		}
		case 12:
		{
			int header = AMF3Utils.deserializeInt(buff);
			if ((header & 1) == 0)
				return contextDeserialize.getObject(header >> 1);
			byte[] bytes = new byte[header >> 1];
			buff.get(bytes);
			AMFDataByteArray byteArray = new AMFDataByteArray(bytes);
			contextDeserialize.addObject(byteArray);
			return byteArray;
		}
		}
		throw new IllegalArgumentException("AMF3: unsupported type marker " + marker + " at " + (buff.position() - 1));
	}

	static String readUTF8(ByteBuffer buff, int len)
	{
		byte[] bytes = new byte[len];
		buff.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Writes the value in AMF3 behind an AMF3 switch marker, when the context is AMF0
	 */
	static void serializeAMF3Switched(AMFData data, DataOutputStream out, AMFDataContextSerialize contextSerialize) throws IOException
	{
		out.write(17);
		contextSerialize.setObjectEncoding(3);
		try
		{
			data.serialize(out, contextSerialize);
		}
		finally
		{
			contextSerialize.setObjectEncoding(0);
		}
	}

	static void logError(Class<?> source, String method, Exception e)
	{
		WMSLoggerFactory.getLogger(source).error(source.getSimpleName() + "." + method + ": " + e.toString());
	}
}
