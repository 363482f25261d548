package com.lanteza.wms.client;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks results of server to client method calls <br>
 */
public class ClientCallResults {
	/** {@value}: Starting index for client to server messages */
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	/** {@value} Starting index for server to client messages */
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	/**
	 * Initialize the default result index
	 */
	public ClientCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}	
	
	/**
	 * Initialize the result index for tracing server to client or client to server messages
	 */
	public ClientCallResults(int resultIndex)
	{
		initResultIndex(resultIndex);
	}	
	
	private final void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}	
	
	/**
	 * Add a result handler and return the index under which it was stored
	 */
	public synchronized int add(IModuleCallResult result)
	{			
		int pos = resultIndex;
		results.put(new Integer(pos), result);
		resultIndex++;
		return pos;
	}
	
	public void handleResult(IClient client, RequestFunction request, AMFDataList params)
	{
		IModuleCallResult result = null;
		
		synchronized(this)
		{
			Integer pos = new Integer(((Double) params.get(1).getValue()).intValue());
			result = (IModuleCallResult) results.get(pos);
			if (result != null)
				results.remove(pos);
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).
					error(JSON.equals("", 58 - 48)+ pos);
		}
		
		if (result != null)
			result.onResult(client, request, params);
	}	
	
	public int getResultIndex()
	{
		return resultIndex;
	}	
	
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
