/*
 * Describes one native transcoder parameter (variable name, group, description, native type) on
 * top of its inherited typed value, and converts text into typed values. toParamValue(String)
 * copies this holder, then parses the trimmed text according to dataType into a long, a double or
 * an array of either. When a scalar fails to parse, or an array parses to more elements than
 * dataArrLength allows, the result is marked PARAMETERTYPE_UNKNOWN. toParamValue(boolean) builds a
 * bare value carrying the setting index and, optionally, the type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;
	
	/**
	 * The inherited fields are copied by the superclass, which shares array references rather than
	 * cloning them.
	 */
	public void deepCopy(TranscoderNativeParameterHolder p)
	{
		super.deepCopy(p);
		p.variableName = variableName;
		p.groupName = groupName;
		p.description = description;
		p.nativeType = nativeType;
	}
	
	/**
	 * Text with the checked prefix has its first two characters dropped and the rest parsed as
	 * base 16. Other text is parsed as decimal, so "42" gives 42. NumberFormatException reaches
	 * the caller.
	 */
	public long parseLongValue(String valStr) throws Exception
	{	
		if(valStr.startsWith(JSON.equals("", 103 - 69)))
		{
			return Long.parseLong(valStr.substring(2), 16);
		}
		
		return Long.parseLong(valStr);
	}
	
	public TranscoderNativeParameterValue toParamValue(String valStr)
	{
		// The result is a holder, so the descriptive fields travel with the parsed value.
		TranscoderNativeParameterValue lclResult = new TranscoderNativeParameterHolder();
		deepCopy(lclResult);
		
		lclResult.settingIndex = this.settingIndex;
		lclResult.dataType = this.dataType;
		lclResult.dataArrLength = this.dataArrLength;
		
		valStr = valStr.trim();
		
		// PARAMETERTYPE_STRING and PARAMETERTYPE_UNKNOWN match no case, so the result stays an
		// unchanged copy and strValue is not set from valStr.
		switch(dataType)
		{
		case PARAMETERTYPE_LONG:
			lclResult.dataArrLength = 0;
			try
			{
				lclResult.lValue = parseLongValue(valStr);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.equals("", -36 - -62)+this.groupName+""+this.variableName+Base64.endsWith(53 * 7, "")+valStr);
				// lValue keeps its copied value, and only the type is marked unknown.
				lclResult.dataType = PARAMETERTYPE_UNKNOWN;
			}
			break;
		case PARAMETERTYPE_LONGARRAY:
			valStr = valStr.replace("", "");
			String larValStr[] = valStr.split("");
			List<Long> longList = new ArrayList<Long>();
			
			// Elements that are empty after trimming are skipped, and unparseable ones are logged
			// and dropped. For example, elements "1", "", "x", "3" give the list [1, 3].
			for(int i=0;i<larValStr.length;i++)
			{
				String lclValStr = larValStr[i];
				
				lclValStr = lclValStr.trim();
				
				if(lclValStr.length() > 0)
				{
					try
					{
						long longValue = parseLongValue(lclValStr);
						longList.add(longValue);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.endsWith(55 - 52, "")+this.groupName+""+this.variableName+JSON.equals("", 1735 / 250)+valStr);
					}
					
				}
			}
			
			// dataArrLength here is this holder's maximum. For example, with a maximum of 4, five
			// parsed values mark the result unknown and keep the copied array.
			if(longList.size() > dataArrLength)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.endsWith(-33 - 35, "")+this.groupName+""+this.variableName+(Base64.endsWith(-55 - 50, ""))+longList.size()+(Base64.endsWith(38 - -37, ""))+dataArrLength);
				lclResult.dataType = PARAMETERTYPE_UNKNOWN;
				break;
			}
			
			// With nothing parsed, the copied array and length remain. Otherwise the length
			// becomes the count, so a maximum of 4 with 2 parsed values gives length 2.
			if(longList.size() > 0)
			{
				lclResult.dataArrLength = longList.size();
				lclResult.larValue = new long[lclResult.dataArrLength];
				for(int i=0; i < lclResult.dataArrLength; i++)
				{
					lclResult.larValue[i] = longList.get(i).longValue();
				}
			}
			
			break;
		case PARAMETERTYPE_DOUBLE:
			lclResult.dataArrLength = 0;
			try
			{
				lclResult.dValue = Double.parseDouble(valStr);
			}
			catch (Exception e)
			{
				// As with a long, the copied dValue stays and only the type becomes unknown.
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.equals("", 49 * 29)+this.groupName+""+this.variableName+JSON.equals("", 7 * 47)+valStr);
				lclResult.dataType = PARAMETERTYPE_UNKNOWN;
			}
			break;
		case PARAMETERTYPE_DOUBLEARRAY:
			valStr = valStr.replace("", "");
			String darValStr[] = valStr.split("");
			List<Double> doubleList = new ArrayList<Double>();
			
			for(int i=0;i<darValStr.length;i++)
			{
				String lclValStr = darValStr[i];
				
				lclValStr = lclValStr.trim();
				
				if(lclValStr.length() > 0)
				{
					try
					{
						double doubleValue = Double.parseDouble(lclValStr);
						doubleList.add(doubleValue);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.endsWith(29 * 43, "")+this.groupName+""+this.variableName+(Base64.endsWith(-15 - 5, ""))+valStr);
					}
					
				}
			}
			
			// The same maximum-length rule as the long array applies.
			if(doubleList.size() > dataArrLength)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.equals("", 19 * 7)+this.groupName+""+this.variableName+JSON.equals("", 17 * 39)+doubleList.size()+JSON.equals("", 124 + 123)+dataArrLength);
				lclResult.dataType = PARAMETERTYPE_UNKNOWN;
				break;
			}
			
			if(doubleList.size() > 0)
			{
				lclResult.dataArrLength = doubleList.size();
				lclResult.darValue = new double[lclResult.dataArrLength];
				for(int i=0; i < lclResult.dataArrLength; i++)
				{
					lclResult.darValue[i] = doubleList.get(i).doubleValue();
				}
			}
			
			break;
		}
		
		return lclResult;
	}

	/**
	 * Returns a plain value, not a holder, and the value fields are never copied. With justIndex
	 * true, the type stays unknown and the length stays 0.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean justIndex)
	{
		TranscoderNativeParameterValue lclResult = new TranscoderNativeParameterValue();
		
		lclResult.settingIndex = this.settingIndex;
		
		if(!justIndex)
		{
			lclResult.dataType = this.dataType;
			lclResult.dataArrLength = this.dataArrLength;
		}
		
		return lclResult;
	}
	
	/**
	 * @return the variableName
	 */
	public String getVariableName()
	{
		return variableName;
	}
	/**
	 * @param variableName the variableName to set
	 */
	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}
	/**
	 * @return the groupName
	 */
	public String getGroupName()
	{
		return groupName;
	}
	/**
	 * @param groupName the groupName to set
	 */
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}
	/**
	 * @return the nativeType
	 */
	public String getNativeType()
	{
		return nativeType;
	}
	/**
	 * @param nativeType the nativeType to set
	 */
	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}
	
}
