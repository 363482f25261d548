package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object (AMF0 object, AMF3 anonymous dynamic object): named values in the order they were put
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(buff, contextDeserialize);
	}

	public void put(String key, AMFData value)
	{
		if (value == null)
			value = new AMFDataItem();
		if (members.put(key, value) == null)
			order.add(key);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public String getKey(int index)
	{
		return index >= 0 && index < order.size() ? order.get(index) : null;
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData remove(String key)
	{
		order.remove(key);
		return members.remove(key);
	}

	public int size()
	{
		return order.size();
	}

	public String getString(String key)
	{
		AMFData data = get(key);
		return data == null ? null : data.toString();
	}

	public int getInt(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).intValue() : 0;
	}

	public double getDouble(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public Object getValue()
	{
		return members;
	}

	/**
	 * After a zero-length AMF0 member name: true, consuming it, if the object end marker follows
	 */
	protected boolean isObjEnd(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		if (buff.hasRemaining() && buff.get(buff.position()) == 9)
		{
			buff.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			if (contextDeserialize.isAMF0())
			{
				contextDeserialize.addObject(this);
				while (buff.remaining() >= 3)
				{
					int nameLen = buff.getShort() & 0xFFFF;
					if (nameLen == 0 && isObjEnd(buff, contextDeserialize))
						break;
					String name = readUTF8(buff, nameLen);
					put(name, deserializeInnerObject(buff, contextDeserialize));
				}
				return;
			}

			int header = contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(buff);
			AMFDataContextDeserialize.Traits traits = null;
			if ((header & 2) == 0)
				traits = contextDeserialize.getTraits(header >> 2);
			else
			{
				if ((header & 4) != 0)
					throw new IllegalArgumentException("externalizable AMF3 objects are not supported");
				traits = new AMFDataContextDeserialize.Traits();
				traits.dynamic = (header & 8) != 0;
				traits.className = AMF3Utils.deserializeString(buff, contextDeserialize);
				int sealedCount = header >> 4;
				for (int i = 0; i < sealedCount; i++)
					traits.sealedNames.add(AMF3Utils.deserializeString(buff, contextDeserialize));
				contextDeserialize.addTraits(traits);
			}
			contextDeserialize.addObject(this);
			for (String name : traits.sealedNames)
				put(name, deserializeInnerObject(buff, contextDeserialize));
			if (traits.dynamic)
			{
				for (;;)
				{
					String name = AMF3Utils.deserializeString(buff, contextDeserialize);
					if (name.length() == 0)
						break;
					put(name, deserializeInnerObject(buff, contextDeserialize));
				}
			}
		}
		catch (Exception e)
		{
			logError(AMFDataObj.class, "deserialize", e);
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				out.write(3);
				for (String key : order)
				{
					byte[] name = key.getBytes(StandardCharsets.UTF_8);
					out.writeShort(name.length);
					out.write(name);
					members.get(key).serialize(out, contextSerialize);
				}
				out.writeShort(0);
				out.write(9);
				return;
			}

			out.write(10);
			int ref = contextSerialize.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(out, ref << 1);
				return;
			}
			// inline traits of an anonymous dynamic object without sealed members
			AMF3Utils.serializeInt(out, 0x0B);
			AMF3Utils.serializeZeroLengthString(out);
			for (String key : order)
			{
				if (key.length() == 0)
					continue;
				contextSerialize.writeString(out, key);
				members.get(key).serialize(out, contextSerialize);
			}
			AMF3Utils.serializeZeroLengthString(out);
		}
		catch (Exception e)
		{
			logError(AMFDataObj.class, "serialize", e);
		}
	}

	public String toString()
	{
		StringBuffer ret = new StringBuffer("{");
		for (Iterator<String> iterator = order.iterator(); iterator.hasNext(); )
		{
			String key = iterator.next();
			ret.append(key).append(": ").append(members.get(key));
			if (iterator.hasNext())
				ret.append(", ");
		}
		return ret.append("}").toString();
	}
}
