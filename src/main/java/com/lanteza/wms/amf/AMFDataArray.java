package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An AMF strict (dense) array
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(buff, contextDeserialize);
	}

	public void add(AMFData value)
	{
		items.add(value == null ? new AMFDataItem() : value);
	}

	public AMFData get(int index)
	{
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public AMFData remove(int index)
	{
		return index >= 0 && index < items.size() ? items.remove(index) : null;
	}

	public int size()
	{
		return items.size();
	}

	public Object getValue()
	{
		return items;
	}

	/**
	 * In AMF3 the constructor is called after the array header and the empty associative part
	 */
	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		try
		{
			int count = 0;
			if (contextDeserialize.isAMF0())
				count = buff.getInt();
			else
				count = (contextDeserialize.isIntData() ? contextDeserialize.clearIntData() : AMF3Utils.deserializeInt(buff)) >> 1;
			contextDeserialize.addObject(this);
			for (int i = 0; i < count; i++)
				items.add(deserializeInnerObject(buff, contextDeserialize));
		}
		catch (Exception e)
		{
			logError(AMFDataArray.class, "deserialize", e);
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				out.write(10);
				out.writeInt(items.size());
			}
			else
			{
				out.write(9);
				int ref = contextSerialize.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (AMFData item : items)
				item.serialize(out, contextSerialize);
		}
		catch (Exception e)
		{
			logError(AMFDataArray.class, "serialize", e);
		}
	}

	public String toString()
	{
		StringBuffer ret = new StringBuffer("[");
		for (Iterator<AMFData> iterator = items.iterator(); iterator.hasNext(); )
		{
			ret.append(iterator.next());
			if (iterator.hasNext())
				ret.append(", ");
		}
		return ret.append("]").toString();
	}
}
