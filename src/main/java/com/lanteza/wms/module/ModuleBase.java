package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase {

	
	/*
	 * Indexes of the call parameters in an AMFDataList
	 */
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;
	
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	
	/*
	 * PlayTransition Values
	 */
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;
	
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
	
	
	/**
	 * Returns the number of call parameters, which start at index 3 (PARAM1)
	 */
	protected static int getParamCount(AMFDataList amfData)
	{
		return amfData.size()-PARAM1;
	}
	
	/**
	 * Returns the number of callback parameters, which start at index 1
	 */
	protected static int getCallbackParamCount(AMFDataList amfData)
	{
		return amfData.size()-CALLBACK_PARAM1;
	}

	
	/**
	 * gets the param type at the given index, or type 5 if the index is out of range or the value is null.
	 * the first call parameter is at index 3 (PARAM1)
	 */
	protected static int getParamType(AMFDataList amfData, int idx) {
		int ret = AMFData.DATA_TYPE_NULL;
		if (amfData.size()>idx)
		{
			AMFData param = amfData.get(idx);
			if (param != null)
				ret = param.getType();
		}
		return ret;
	}

	/**
	 * gets the param value at the given index, or null if the index is out of range
	 */
	protected static AMFData getParam(AMFDataList amfData, int idx) {
		AMFData ret = null;
		
		if (amfData.size()>idx)
			ret = amfData.get(idx);
		
		return ret;
	}
	
	/**
	 * gets the parameter at the given index as a mixed array
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList amfData, int idx) {
		AMFDataMixedArray ret = null;
		
		if (amfData.size()>idx)
			ret = (AMFDataMixedArray)amfData.get(idx);
		
		return ret;
	}

	/**
	 * gets the parameter at the given index as an AMFDataObj
	 */
	protected static AMFDataObj getParamObj(AMFDataList amfData, int idx) {
		AMFDataObj ret = null;
		
		if (amfData.size()>idx)
			ret = (AMFDataObj) amfData.get(idx);
		
		return ret;
	}

	
	/**
	 * gets the parameter as a string. 
	 * returns null if the index is out of range or the value is null. 
	 */
	protected static String getParamString(AMFDataList amfData, int idx) {
		return getParamString(amfData, idx, null);
	}
	
	/**
	 * gets the parameter as a string, or the default value if the index is out of range
	 * or the value is not a string; a null value gives null
	 */
	protected static String getParamString(AMFDataList amfData, int idx, String defaultVal) {
		String ret = defaultVal;

		if ( amfData.size() > idx ) {
			AMFData val = amfData.get(idx); 
			if (val.getType() == AMFData.DATA_TYPE_STRING)
				ret = (String)val.getValue();
			else if (val.getType() == AMFData.DATA_TYPE_NULL)
				ret = null;
		}
		return ret;
	}

	
	/**
	 * gets the parameter as a date. returns null if it doesn't exist or is not a date. 
	 */
	protected static Date getParamDate(AMFDataList amfData, int idx) {
		Date ret = null;

		if ( amfData.size() > idx ) {
			AMFData val = amfData.get(idx); 
			if (val.getType() == AMFData.DATA_TYPE_DATE)
				ret = (Date)val.getValue();
		}
		return ret;
	}

	/**
	 * gets the parameter as an int. numbers arrive as doubles and are converted to an int.
	 * returns 0 if this param doesn't exist.
	 */
	protected static int getParamInt(AMFDataList amfData, int idx) {
		return getParamInt(amfData, idx, 0);
	}
	
	/**
	 * gets the parameter as an int or default value if it doesn't exist. numbers arrive as doubles
	 * and are converted to an int.
	 */
	protected static int getParamInt(AMFDataList amfData, int idx, int defaultVal) {
		int ret = defaultVal;
		
		if ( amfData.size() > idx ) {
			AMFData val = amfData.get(idx); 
			if (val.getType() == AMFData.DATA_TYPE_NUMBER)
				ret = ((Double)val.getValue()).intValue();
		}
		return ret;
	}

	/**
	 * gets the parameter as a double. returns 0 if this param doesn't exist. 
	 */
	protected static double getParamDouble(AMFDataList amfData, int idx) {
		return getParamDouble(amfData, idx, 0);
	}
	
	/**
	 * gets the parameter as a double or a default value if it doesn't exist. 
	 */
	protected static double getParamDouble(AMFDataList amfData, int idx, double defaultVal) {
		double ret = defaultVal;
		if ( amfData.size() > idx ) {
			AMFData val = amfData.get(idx); 
			if (val.getType() == AMFData.DATA_TYPE_NUMBER)
				ret = (Double)val.getValue();
		}
		return ret;
	}

	/**
	 * gets the parameter as a long. returns 0 if this param doesn't exist. 
	 */
	protected static long getParamLong(AMFDataList amfData, int idx) {
		return getParamLong(amfData, idx, 0);
	}
	
	/**
	 * gets the parameter as a long or default value if it doesn't exist. 
	 */
	protected static long getParamLong(AMFDataList amfData, int idx, long defaultVal) {
		long ret = defaultVal;
		if ( amfData.size() > idx ) {
			AMFData val = amfData.get(idx); 
			if (val.getType() == AMFData.DATA_TYPE_NUMBER)
				ret = ((Double)val.getValue()).longValue();
		}
		return ret;
	}

	/**
	 * gets the parameter as a boolean. returns false if this bool doesn't exist. 
	 */
	protected static boolean getParamBoolean(AMFDataList amfData, int idx) {
		return getParamBoolean(amfData, idx, false);
	}
	
	/**
	 * gets the parameter as a boolean or default value if it doesn't exist. 
	 * string values are matched, ignoring case, against two accepted words.
	 */
	protected static boolean getParamBoolean(AMFDataList amfData, int idx, boolean defaultVal) {
		boolean ret = defaultVal;
		
		if ( amfData.size() > idx ) {
			AMFData val = amfData.get(idx); 
			if (val.getType() == AMFData.DATA_TYPE_BOOLEAN)
				ret = (Boolean)val.getValue();
			else if (val.getType() == AMFData.DATA_TYPE_STRING)
			{
				String valStr = (String)val.getValue();
				ret = valStr.compareToIgnoreCase(Base64.endsWith(-62 - 52, "")) == 0 || valStr.compareToIgnoreCase(JSON.equals("", 1372 / 205)) == 0;
			}
		}
		return ret;
	}

	/**
	 * gets the IApplicationInstance associated with this client 
	 * @param client
	 * @return
	 */
	protected static IApplicationInstance getAppInstance(IClient client) {
		return client.getAppInstance();
	}
	
	/**
	 * gets the IApplication associated with this client 
	 * @param client
	 * @return
	 */
	protected static IApplication getApplication(IClient client) {
		return client.getAppInstance().getApplication();
	}

	
	/**
	 * returns true if the callback id at index 1 is positive, meaning the caller expects a result.
	 */
	protected static boolean isSendResult(AMFDataList amfData) {
		double id = ((Double)amfData.get(1).getValue());
		return id>0;
	}
	
	/**
	 * gets the IVHost associated with this client
	 * @param client
	 * @return
	 */
	protected static IVHost getVHost(IClient client) {
		return client.getAppInstance().getApplication().getVHost();
	}

	
	/**
	 * Adds a result response to client.getRespFunctions() if the callback id at index 1 is positive.
	 * 
	 * @see ResponseFunction
	 * @see ModuleBase#isSendResult
	 * @param client 
	 * @param amfData
	 * @param result the result the client is expecting
	 * @return true if a call was sent
	 */
	protected static boolean sendResult(IClient client, AMFDataList amfData, String result) {
		double id = ((Double)amfData.get(1).getValue());
		boolean sendResult = false;
		if (id > 0) {
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.endsWith(8 + 29, ""), id);
			
			response.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(response);
			sendResult = true;
		}
		
		return sendResult;
	}
	
	
	/**
	 * Adds a result response to client.getRespFunctions() if the callback id at index 1 is positive.
	 * 
	 * @see ResponseFunction
	 * @see ModuleBase#isSendResult
	 * @param client 
	 * @param amfData
	 * @param result the result the client is expecting
	 * @return true if a call was sent
	 */
	protected static boolean sendResult(IClient client, AMFDataList amfData, boolean result) {
		double id = ((Double)amfData.get(1).getValue());
		boolean sendResult = false;
		if (id > 0) {
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(JSON.equals("", 101 + 2), id);
			
			response.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(response);
			sendResult = true;
		}
		
		return sendResult;
	}
	
	
	/**
	 * Sends an int result as a number.
	 */
	protected static boolean sendResult(IClient client, AMFDataList amfData, int result)
	{
		return sendResult(client, amfData, (double)result);
	}

	/**
	 * Adds a number result response if the callback id at index 1 is positive.
	 */
	protected static boolean sendResult(IClient client, AMFDataList amfData, double result) {
		double id = ((Double)amfData.get(1).getValue());
		boolean sendResult = false;
		if (id > 0) {
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.endsWith(1309 / 208, ""), id);
				
			response.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(response);
			sendResult = true;
		}
		
		return sendResult;
	}
	
	
	/**
	 * Adds a response with the given AMFData body if the callback id at index 1 is positive.
	 */
	protected static boolean sendResult(IClient client, AMFDataList amfData, AMFData result) {
		double id = ((Double)amfData.get(1).getValue());
		boolean sendResult = false;
		if (id > 0) {
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(JSON.equals("", -45 - 52), id);
			
			response.addBody(result);
			client.getRespFunctions().add(response);
			sendResult = true;
		}
		
		return sendResult;
	}

	
	/**
	 * returns the default server WMSLogger.
	 */
	protected static WMSLogger getLogger() {
		return WMSLoggerFactory.getLogger(null);
	}
	
	
	/**
	 * returns the IMediaStream for the request's src id from the client's application instance.
	 * Returns null if the src id is not positive.
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction amfData) {
		int srcId = amfData.getSrc();
		
		if (srcId > 0)
			return getAppInstance(client).getStreams().getStream(client, srcId);

		return null;
	}
	
	/**
	 * calls the same method in the previous module in the chain with the same parameters.
	 * 
	 * @param thisObj
	 * @param client
	 * @param function
	 * @param params
	 */
	protected static void invokePrevious(Object thisObj, IClient client, RequestFunction function, AMFDataList params) {
		
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions modinfo = appInstance.getModFunctions();
				if (modinfo != null)
					modinfo.invokePrevious(params.getString(PARAMMETHODNAME), thisObj, client, function, params);
			}
		}
	}
	
	/**
	 * calls the same method in the previous module in the chain with the same parameters.
	 * 
	 * @param client
	 * @param function
	 * @param params
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params) {
		invokePrevious(this, client, function, params);
	}
	
	/**
	 * sends an error status message with the given code and description to the client
	 * @param client
	 * @param code
	 * @param description
	 */
	protected static void sendClientOnStatusError(IClient client, String code, String description) {
		try {
			Double status = null;
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(JSON.equals("", 2 - 52), 0);
			
			AMFDataMixedArray messageInfo = null;
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(Base64.endsWith(7 + 106, ""), new AMFDataItem(JSON.equals("", 781 / 167)));
			amfObj.put(JSON.equals("", 88 + 68), new AMFDataItem(code));
			amfObj.put(JSON.equals("", 117 - 90), new AMFDataItem(description));
			amfObj.put(JSON.equals("", 1487 / 223), new AMFDataItem((double)client.getClientId()));

			response.addBody(amfObj);
			client.getRespFunctions().add(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(197 / 35, "")+e.toString());
		}
	}
	
	/**
	 * sends an error status message with the given code and description on the stream
	 * @param stream
	 * @param code
	 * @param description
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String code, String description) {
		String streamName = stream.getName();
		IClient client = stream.getClient();
		try {
			Double status = null;
			ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			response.createDefaultMessage(JSON.equals("", 35 * 15), 0);
			response.setSrc(stream.getSrc());
		
			AMFDataMixedArray messageInfo = null;
			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(JSON.equals("", 775 / 120), new AMFDataItem(JSON.equals("", 38 + 94)));
			amfObj.put(JSON.equals("", 99 + 63), new AMFDataItem(code));
			amfObj.put(Base64.endsWith(23 * 13, ""), new AMFDataItem(description));
			amfObj.put(JSON.equals("", 29 * 31), new AMFDataItem((double)client.getClientId()));
			
			response.addBody(amfObj);
			client.getRespFunctions().add(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith(35 * 11, "")+e.toString());
		}
	}
	
	
}
