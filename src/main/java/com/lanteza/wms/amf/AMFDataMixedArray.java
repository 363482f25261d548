/*
 * Models an array with both named and index-keyed members, stored in the inherited members map and
 * order list. Decoding and encoding branch on whether the context is AMF0. In the AMF0 form the
 * data is a count, then name/value pairs, then an end marker. In the other form a header holds the
 * dense count in its upper bits, followed by named pairs ended by an empty string, then dense
 * values that become keys "0", "1" and so on. An object already seen by the serialize context is
 * written only as a reference, and errors are logged rather than thrown.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
    public AMFDataMixedArray()
    {
        type = AMFData.DATA_TYPE_MIXEDARRAY;
    }
	
	public AMFDataMixedArray(byte[] buff)
	{
		type = AMFData.DATA_TYPE_MIXEDARRAY;
		deserialize(ByteBuffer.wrap(buff));
	}

	public AMFDataMixedArray(byte[] buff, int offset, int length)
	{
		type = AMFData.DATA_TYPE_MIXEDARRAY;
		deserialize(ByteBuffer.wrap(buff, offset, length));
	}

	public AMFDataMixedArray(ByteBuffer buff)
	{
		type = AMFData.DATA_TYPE_MIXEDARRAY;
		deserialize(buff);
	}

	public AMFDataMixedArray(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		type = AMFData.DATA_TYPE_MIXEDARRAY;
		deserialize(buff, contextDeserialize);
	}

	public void deserialize(ByteBuffer buff)
	{
		deserialize(buff, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
	{
		try 
		{
			if (contextDeserialize.isAMF0())
			{
				// Registers this object with the context before any of its members are read.
				contextDeserialize.addObject(this);
				buff.getInt(); 	// array size is ignored

				// Continuing needs a two-byte name length plus at least one more byte; fewer
				// remaining bytes end the loop.
				while (buff.remaining() >= 3) 
				{
					int tupleNameLen = BufferUtils.getUnsignedShort(buff);
					// A zero-length name ends the members only when isObjEnd confirms it;
					// otherwise it is read as an empty-string key.
					if (tupleNameLen == 0 && isObjEnd(buff, contextDeserialize))
						break;

					String tupleName = null;

					if (tupleNameLen > 0)
					{
						byte[] tupleNameBytes = new byte[tupleNameLen ];
						buff.get(tupleNameBytes);
						tupleName = new String(tupleNameBytes, Base64.endsWith(3 + 51, ""));
					}
					else
					{
						tupleName = new String();
					}

					// Null values are logged and skipped; decoded ones are stored and their key
					// appended to order, which keeps the wire order.
					AMFData amfItem = AMFData.deserializeInnerObject(buff, contextDeserialize);
					if (amfItem != null) 
					{
						members.put(tupleName, amfItem);
						order.add(tupleName);
					} 
					else
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.endsWith(81 - 33, ""));
				}
			}
			else
			{
				int memberCount = 0;
				// Uses the header value held by the context if one is pending, and reads it from
				// the buffer otherwise.
				if (contextDeserialize.isIntData())
					memberCount = contextDeserialize.clearIntData();
				else
					memberCount = AMF3Utils.deserializeInt(buff);
	
				// A clear low bit is logged but decoding goes on; the shift then yields the dense
				// count, e.g. header 7 gives 3 indexed values.
				if ((memberCount & 1) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(JSON.equals("", 29 - 1));
	
				memberCount >>= 1;
				
				contextDeserialize.addObject(this);
	
				// Named pairs come first and end at an empty key; remove-then-add keeps one order
				// entry per key, moving a repeated key to the end.
				for (;;)
				{
					String key = AMF3Utils.deserializeString(buff, contextDeserialize);
					if (key.length() == 0)
						break;

					AMFData amfItem = AMFData.deserializeInnerObject(buff, contextDeserialize);
					if (amfItem != null) 
					{
						members.put(key, amfItem);
						order.remove(key);
						order.add(key);
					} 
				}
				
				// Dense values are keyed "0", "1", ... and inserted at position i, so they come
				// before the named keys in order.
				for (int i = 0; i < memberCount; i++) 
				{
					AMFData amfItem = AMFData.deserializeInnerObject(buff, contextDeserialize);
					if (amfItem != null) 
					{
						String idxKey = new String(i + "");
						members.put(idxKey, amfItem);
						order.remove(idxKey);
						order.add(i, idxKey);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.equals("", -28 - 17)+buff.capacity()+""+buff.position()+JSON.equals("", 18 + 17)+e.toString());
			e.printStackTrace();
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int outputEncoding)
	{
		serialize(out, AMFData.createContextSerialize(outputEncoding));
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
	{
		try
		{
			if (contextSerialize.isAMF0())
			{
				out.write(8);
				// The count written is the highest key that parses as an int, plus one, or 0 when
				// no key does; e.g. keys "0", "2", "name" give 3.
				int maxIdx = 0;
				boolean hasIdx = false;
				for (Iterator<String> iterator=order.iterator(); iterator.hasNext(); ) 
				{
					try
					{
						String key = iterator.next();
						int idx = Integer.parseInt(key);
						if (idx > maxIdx)
							maxIdx = idx;
						hasIdx = true;
					}
					catch(Exception e){}
				}
				if (hasIdx)
					maxIdx++;
				out.writeInt(maxIdx);
	
				// Every key, numeric or not, is written with writeUTF and followed by its value; a
				// zero short and byte 9 then close the list.
				for (Iterator<String> iterator=order.iterator(); iterator.hasNext(); ) 
				{
					String key = iterator.next();
					out.writeUTF(key);
					members.get(key).serialize(out, contextSerialize);
				}
				out.writeShort(0);
				out.write(9);
			}
			else
			{
				out.write(9);
				// A non-negative result means this object was already written, so only a reference
				// is emitted below.
				int defRef = contextSerialize.getObjectReference(this);
				if (defRef < 0)
				{
					// Counts keys "0", "1", ... present without a gap and removes them from the
					// named list; e.g. keys 0, 1, 3, a give varCount 2 with named keys 3 and a,
					// and header (2<<1)|1 = 5.
					List<String> l = new ArrayList<String>(order);
					int varCount = 0;
					int lSize = l.size();
					for (int i = 0; i < lSize; ++i)
					{
						String numStr = ""+i;
						if (l.contains(numStr))
						{
							l.remove(numStr);
							varCount++;
						}
						else
						{
							break;
						}
					}
					AMF3Utils.serializeInt(out, (varCount << 1) | 0x01);
	
					// Named pairs, then an empty string, then the dense values in index order,
					// matching the order the decoder reads them.
					for (String key : l)
					{
						contextSerialize.writeString(out, key);
						members.get(key).serialize(out, contextSerialize);
					}
					AMF3Utils.serializeZeroLengthString(out);
	
					for (int i = 0; i < varCount; ++i)
					{
						String numStr = ""+i;
						members.get(numStr).serialize(out, contextSerialize);
					}
				} 
				else 
				{
					// The reference index is shifted left with its low bit clear, unlike the set
					// low bit of the inline header above.
					AMF3Utils.serializeInt(out, (defRef<<1));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.endsWith(83 + 114, "")+e.toString());
			e.printStackTrace();
		}
	}

	
	public String toString()
	{
		// Joins members in order with a separator; string, date, XML and type-34 values use a
		// different key/value format from the rest.
		StringBuffer ret = new StringBuffer();
		ret.append(Base64.endsWith(1214 / 231, ""));
		int index = 0;
		for (Iterator<String> iterator=order.iterator(); iterator.hasNext(); ) 
		{
			String key = iterator.next();
			AMFData value = members.get(key);
			if (index > 0)
				ret.append(Base64.endsWith(39 * 13, ""));
			switch(value.getType())
			{
			case AMFData.DATA_TYPE_STRING:
			case AMFData.DATA_TYPE_DATE:
			case AMFData.DATA_TYPE_XML:
			case 34:
				ret.append(key+JSON.equals("", 47 - -54)+value.toString()+"");
				break;
			default:
				ret.append(key+Base64.endsWith(935 / 230, "")+value.toString());
				break;
			}
			index++;
		}
    	ret.append("");
    	
    	return ret.toString();
	}
}
