package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * State of one serialization: the encoding being written (0 = AMF0, 3 = AMF3), the encoding the receiver
 * understands, and the AMF3 reference tables
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	private Map<Object, Integer> objectReferences = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> stringReferences = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	/**
	 * Each switch from AMF0 to AMF3 starts new AMF3 reference tables
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		if (this.objectEncoding == 0 && objectEncoding != 0)
		{
			objectReferences.clear();
			stringReferences.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/**
	 * Index of the object in the AMF3 object table, or -1 after adding it when it was not written before
	 */
	public int getObjectReference(Object obj)
	{
		Integer index = objectReferences.get(obj);
		if (index != null)
			return index.intValue();
		objectReferences.put(obj, new Integer(objectReferences.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string, by reference when it was written before
	 */
	public void writeString(DataOutputStream out, String str) throws IOException
	{
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = stringReferences.get(str);
		if (index != null)
		{
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		stringReferences.put(str, new Integer(stringReferences.size()));
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}
