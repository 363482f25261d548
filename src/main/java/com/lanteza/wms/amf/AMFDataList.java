/*
 * Holds an ordered sequence of AMF values and converts it to and from a byte stream of consecutive
 * encoded values. Constructors set the array type and, when given bytes or a buffer, decode values
 * through deserialize until the buffer is exhausted. Typed add and set overloads wrap primitives,
 * strings and dates in AMFDataItem, and typed getters cast back to AMFDataItem, returning 0, false
 * or null for indexes past the end. Serialization writes items in list order through one shared
 * context, whose object encoding may be raised for a single item and is reset to 0 after each one.
 * Errors during encoding or decoding are logged rather than thrown.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData 
{
    /**
     * Backing store for the elements in insertion order; it is a raw List, so each read casts to
     * AMFData.
     */
    private List items = null;
    
    public AMFDataList()
    {
    	items = new ArrayList();
		type = AMFData.DATA_TYPE_ARRAY;
    }
    
    public AMFDataList(byte[] buff)
    {
    	items = new ArrayList();
 		type = AMFData.DATA_TYPE_ARRAY;
 		// Decodes the whole buffer; if decoding fails midway the list stays partly filled, because
 		// deserialize logs the error instead of throwing.
 		deserialize(ByteBuffer.wrap(buff));
     }

    public AMFDataList(byte[] buff, int offset, int length)
    {
    	items = new ArrayList();
 		type = AMFData.DATA_TYPE_ARRAY;
 		deserialize(ByteBuffer.wrap(buff, offset, length));
     }

    public AMFDataList(ByteBuffer buff)
    {
    	items = new ArrayList();
 		type = AMFData.DATA_TYPE_ARRAY;
	    deserialize(buff);
    }

    /**
     * Uses the caller's context instead of a fresh one, so state recorded in it while decoding is
     * shared with the caller.
     */
    public AMFDataList(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
    {
    	items = new ArrayList();
 		type = AMFData.DATA_TYPE_ARRAY;
		deserialize(buff, contextDeserialize);
    }

    /**
     * Returns the removed element, or null when i is at or past the end.
     */
    public AMFData remove(int i)
    {
    	if (i < items.size())
    		return (AMFData)items.remove(i);
    	return null;
    }
    
    public int size()
    {
       return items.size();
    }

    public void add(AMFData val)
    {
    	items.add(val);
    }
    
    /**
     * Each String, primitive and Date overload wraps the value in a new AMFDataItem before storing
     * it.
     */
    public void add(String val)
    {
    	items.add(new AMFDataItem(val));
    }
    
    public void add(double val) {
    	items.add(new AMFDataItem(val));
    }

    public void add(int val) {
    	items.add(new AMFDataItem(val));
    }

    public void add(long val) {
        items.add(new AMFDataItem(val));
    }

    public void add(Date val) {
    	items.add(new AMFDataItem(val));
    }

    public void add(boolean val) {
    	items.add(new AMFDataItem(val));
    }

    /**
     * Index overloads insert and shift later elements right; the index must be between 0 and size,
     * or ArrayList throws.
     */
    public void add(int index, AMFData val)
    {
    	items.add(index, val);
    }

    public void add(int index, String val)
    {
    	items.add(index, new AMFDataItem(val));
    }
    
    public void add(int index, double val)
    {
    	items.add(index, new AMFDataItem(val));
    }

    public void add(int index, int val)
    {
    	items.add(index, new AMFDataItem(val));
    }

    public void add(int index, long val)
    {
        items.add(index, new AMFDataItem(val));
    }

    public void add(int index, Date val)
    {
    	items.add(index, new AMFDataItem(val));
    }

    public void add(int index, boolean val)
    {
    	items.add(index, new AMFDataItem(val));
    }

    /**
     * set replaces an existing element in place, so the index must already be in range.
     */
    public void set(int index, AMFData val)
    {
    	items.set(index, val);
    }

    public void set(int index, String val)
    {
    	items.set(index, new AMFDataItem(val));
    }
    
    public void set(int index, double val)
    {
    	items.set(index, new AMFDataItem(val));
    }

    public void set(int index, int val)
    {
    	items.set(index, new AMFDataItem(val));
    }

    public void set(int index, long val)
    {
        items.set(index, new AMFDataItem(val));
    }

    public void set(int index, Date val)
    {
    	items.set(index, new AMFDataItem(val));
    }

    public void set(int index, boolean val)
    {
    	items.set(index, new AMFDataItem(val));
    }

    
    /**
     * Returns -1 for an index past the end or a null element; any other failure, such as a
     * negative index, is logged with the exception text and also gives -1.
     */
    public int getType(int index) {
    	try
    	{
	    	 if (index >= items.size())
	    		 return -1;
	    	 AMFData amfData = (AMFData)items.get(index);
	    	 return amfData == null?-1:amfData.getType();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.endsWith(73 + 119, "")+e.toString());
    		e.printStackTrace();
    	}
    	
    	return -1;
    }
    
    /**
     * Returns null for an index past the end; any other exception is logged and also yields null.
     */
    public AMFData get(int index)
    {
    	try
    	{
	    	 if (index >= items.size())
	    		 return null;
	    	 return (AMFData)items.get(index);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.endsWith(110 + 122, "")+e.toString());
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * The typed getters cast the element to AMFDataItem, so they suit scalar elements; a missing
     * element yields null, 0 or false.
     */
    public String getString(int index) 
    {
    	 AMFDataItem amfData = (AMFDataItem)get(index);
         return amfData != null ? amfData.toString() : null;
    }

    public int getInt(int index) {
    	AMFDataItem amfData = (AMFDataItem)get(index);
    	return amfData != null?amfData.intValue():0;
    }

    public  long getLong(int index) {
        AMFDataItem amfData = (AMFDataItem)get(index);
        return amfData != null?amfData.longValue():0;
    }

    public double getDouble(int index) {
    	AMFDataItem amfData = (AMFDataItem)get(index);
    	return amfData != null?amfData.doubleValue():0;
    }

    public float getFloat(int index) {
    	AMFDataItem amfData = (AMFDataItem)get(index);
    	return amfData != null?amfData.floatValue():0;
    }

    public short getShort(int index) {
    	AMFDataItem amfData = (AMFDataItem)get(index);
    	return amfData != null?amfData.shortValue():0;
    }
    
    public byte getByte(int index) {
    	AMFDataItem amfData = (AMFDataItem)get(index);
    	return amfData != null?amfData.byteValue():0;
    }
    
    public boolean getBoolean(int index) {
    	AMFDataItem amfData = (AMFDataItem)get(index);
    	return amfData != null?amfData.booleanValue():false;
    }

    /**
     * Returns a value only when the item's type is DATA_TYPE_DATE, so a string item gives null and
     * is not parsed as a date.
     */
    public Date getDate(int index) {
    	AMFDataItem amfData = (AMFDataItem)get(index);
    	return amfData != null?amfData.getType()==AMFData.DATA_TYPE_DATE?(Date)amfData.getValue():null:null;
    }

    public AMFDataObj getObject(int index) { return (AMFDataObj)get(index); }

    /**
     * Starts with a fresh deserialize context for a standalone decode.
     */
    public void deserialize(ByteBuffer buff) {
    	deserialize(buff, AMFData.createContextDeserialize());
    }

    public void deserialize(ByteBuffer buff, AMFDataContextDeserialize contextDeserialize)
    {
    	try {
		    // Reads consecutive values up to the buffer's limit; there is no count prefix, so the
		    // buffer must hold exactly this list.
		    while (buff.hasRemaining()) {
				    AMFData amfItem = AMFData.deserializeInnerObject(buff, contextDeserialize);
				    // A null decode is logged and skipped, so the list can end up shorter than the
				    // number of encoded values.
				    if (amfItem != null)
				    	items.add(amfItem);
				    else
				    	WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.endsWith(32 - 59, ""));
			    // Resets the object encoding after every value, so an encoding set while decoding
			    // one item does not apply to the next.
			    contextDeserialize.setObjectEncoding(0);
		    }
    	} catch (Exception e) {
    		// Decoding stops at the first exception; items already read are kept, the buffer
    		// position and limit are logged, and a byte dump is added when debug logging is on.
    		WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.endsWith(52 + 4, "")+buff.position()+""+buff.limit()+JSON.equals("", 49 * 25)+e.toString());
    		if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
    		{
    			WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.equals("", 7 * 47)+DebugUtils.formatBytes(buff.array())+Base64.endsWith(436 / 122, ""));
    			e.printStackTrace();
    		}
		}

    }

    public void serialize(DataOutputStream out)
    {
    	// Defaults to an encoding of 0, the same default used by the byte-array serialize().
    	serialize(out, AMFData.createContextSerialize(0));
    }
    
    public void serialize(DataOutputStream out, int outputEncoding)
    {
    	serialize(out,AMFData.createContextSerialize(outputEncoding));
    }
    
    public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize)
    {
    	serialize(out, contextSerialize, null);
    }
    
    public void serialize(DataOutputStream out, AMFDataContextSerialize contextSerialize, byte[] prefix)
    {
    	try {
	    	// Optional prefix bytes are written unchanged before any item.
	    	if (prefix != null)
	    		out.write(prefix);
	    	
	    	int targetEncoding = contextSerialize.getTargetEncoding();
	
	    	
		    for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
		    	AMFData amfItem = (AMFData) iterator.next();
		    	// When the context encoding is below the target and triggerAMF3Switch accepts the
		    	// item, byte 17 precedes it and the encoding is raised to the target for that item
		    	// only; e.g. current 0, target t, accepting item: writes 17, then the item encoded
		    	// with t.
		    	if ( contextSerialize.getObjectEncoding() < targetEncoding && triggerAMF3Switch(amfItem) ) {
		    		out.write(17);
		    		contextSerialize.setObjectEncoding(targetEncoding);
		    	}
		    	amfItem.serialize(out, contextSerialize);
		    	// Dropped back to 0 after every item, so the check above starts afresh for each
		    	// element.
		    	contextSerialize.setObjectEncoding(0);
		    }
	
    	} catch (Exception e) {
    		// Failures are logged, not thrown; bytes already written stay in the stream.
    		WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.endsWith(-25 - -3, "")+e.toString());
    		e.printStackTrace();
		}
    }
    
    public byte[] serialize()
    {
    	return serialize(AMFData.createContextSerialize(0));
    }
    
    public byte[] serialize(int outputEncoding)
    {
    	return serialize(AMFData.createContextSerialize(outputEncoding));
    }
    
    public byte[] serialize(AMFDataContextSerialize contextSerialize)
    {
    	return serialize(contextSerialize, null);
    }
    
    public byte[] serialize(AMFDataContextSerialize contextSerialize, byte[] prefix)
    {
    	// Buffers output in memory; because the stream overload swallows errors, the returned
    	// array may be partial.
    	ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
    	DataOutputStream out = new DataOutputStream(bytesOut);
    	serialize(out, contextSerialize, prefix);
    	return bytesOut.toByteArray();
    }
    
    public Object getValue() {
        // Returns the live backing list, not a copy, so changes made through it alter this object.
        return items;
    }
    
    public String toString()
    {
    	// Builds one line per element: its index, then a separator chosen by whether the element
    	// is an object, then the element's own text.
    	StringBuffer result = new StringBuffer();
    	result.append(JSON.equals("", 26 + 25));
    	int index=0;
	    for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
	    	AMFData amfItem = (AMFData) iterator.next();
		    if (amfItem.getType() == AMFData.DATA_TYPE_OBJECT)
		    	result.append(""+index+JSON.equals("", 1478 / 213)+amfItem.toString()+"\n");
		    else
		    	result.append(""+index+Base64.endsWith(109 + 96, "")+amfItem.toString()+"\n");
		    index++;
	    }
	    
    	return result.toString();
    }
    


}
