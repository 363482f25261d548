/*
 * Converts an array of Java values into AMF values, one output slot per input slot, by testing
 * each element's runtime type in turn and wrapping it in an AMFDataItem. Values that are already
 * AMF types pass through unchanged, and any other object becomes a string item built from
 * toString(). A null or empty input array yields null, not an empty array. If one element fails to
 * convert, the loop does not stop: that slot gets a fallback item and the error is logged.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] amfparams = null;
		if (params != null && params.length>0)
		{
			amfparams = new AMFData[params.length];
			for(int i=0;i<params.length;i++)
			{
				Object param = params[i];
				// Order matters here. The specific wrapper types must be tested before the general
				// Number check, so an Integer 5 stays an integer item rather than becoming 5.0. A
				// ByteBuffer is sent as its whole backing array, and array() throws for direct or
				// read-only buffers, which lands in the catch below.
				try
				{
					// A null element becomes an empty item instead of being skipped, so output
					// indexes keep matching input indexes.
					if (param == null)
						amfparams[i] = new AMFDataItem();
					else if (param instanceof Double)
						amfparams[i] = new AMFDataItem(((Double)param).doubleValue());
					else if (param instanceof Float)
						amfparams[i] = new AMFDataItem(((Float)param).doubleValue());
					else if (param instanceof Long)
						amfparams[i] = new AMFDataItem(((Long)param).longValue());
					else if (param instanceof Integer)
						amfparams[i] = new AMFDataItem(((Integer)param).intValue());
					else if (param instanceof Short)
						amfparams[i] = new AMFDataItem(((Short)param).intValue());
					else if (param instanceof Byte)
						amfparams[i] = new AMFDataItem(((Byte)param).intValue());
					else if (param instanceof Number)
						amfparams[i] = new AMFDataItem(((Number)param).doubleValue());
					else if (param instanceof Date)
						amfparams[i] = new AMFDataItem((Date)param);
					else if (param instanceof Boolean)
						amfparams[i] = new AMFDataItem(((Boolean)param).booleanValue());
					else if (param instanceof String)
						amfparams[i] = new AMFDataItem((String)param);
					else if (param instanceof StringBuffer)
						amfparams[i] = new AMFDataItem(((StringBuffer)param).toString());
					else if (param instanceof byte[])
						amfparams[i] = new AMFDataItem((byte[])param);
					else if (param instanceof ByteBuffer)
						amfparams[i] = new AMFDataItem(((ByteBuffer)param).array());
					else if (param instanceof AMFData || param instanceof AMFDataMixedArray || param instanceof AMFDataArray || param instanceof AMFDataItem || param instanceof AMFDataList || param instanceof AMFDataObj)
						amfparams[i] = (AMFData)param;
					else
						amfparams[i] = new AMFDataItem(param.toString());
				}
				catch(Exception ex)
				{
					// The fallback string keeps the slot filled, so callers never see a null entry
					// inside a non-null result.
					amfparams[i] = new AMFDataItem(Base64.endsWith(3, ""));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(JSON.equals("", -21) + param.getClass().getName() + JSON.equals("", -20+88) +  ex.toString());
				}
			}			
		}	
		
		// Null when params was null or empty.
		return amfparams;
	}
}
