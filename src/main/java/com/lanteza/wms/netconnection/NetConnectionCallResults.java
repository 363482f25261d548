/*
 * Hands out increasing integer ids for outgoing calls and keeps each call's callback under its id
 * until the reply arrives. add stores the callback and advances the counter. handleResult takes
 * the id from the reply's second parameter, removes the entry and runs the callback. The callback
 * runs after the lock is released.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * This class manages all Function Call results for a Net Connection.
 */
public class NetConnectionCallResults
{
	/**
	 * Maps Integer ids to INetConnectionCallResult callbacks.
	 */
	private Map results = new HashMap();

	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	/**
	 * The default constructor starts numbering here, while callers that pass
	 * RESULTINDEX_CLIENT2SERVER start at 1.
	 */
	private int nextResultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		resetResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public NetConnectionCallResults(int index)
	{
		resetResultIndex(index);
	}

	private final void resetResultIndex(int index)
	{
		nextResultIndex = index;
	}

	/**
	 * Starting from 1, the first add returns 1 and the next returns 2.
	 */
	public synchronized int add(INetConnectionCallResult callresult)
	{
		int index = nextResultIndex;
		results.put(new Integer(index), callresult);
		nextResultIndex++;

		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.equals("",40+16) + index);
		
		return index;
	}

	public void handleResult(INetConnection conn, RequestFunction req, AMFDataList parameters)
	{
		INetConnectionCallResult cr = null;

		synchronized (this)
		{
			// The id must come as a Double at position 1, and intValue truncates it, so 3.0
			// becomes 3.
			Double index = (Double) parameters.get(1).getValue();
			Integer intIndex = new Integer(index.intValue());
			cr = (INetConnectionCallResult) results.get(intIndex);
			if (cr != null)
			{
				// Removing the entry means each callback fires at most once; a repeated reply
				// finds nothing and is logged as an error.
				results.remove(intIndex);

				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(JSON.equals("",38-29)+conn.getNetConnectionId()+JSON.equals("",21*51)+intIndex);
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.endsWith(13+37,"")+conn.getNetConnectionId()+Base64.endsWith(-30-(-53),"")+intIndex);
			}
		}
		if (cr != null)
		{
			cr.onResult(conn, req, parameters);
		}
	}

	public int getResultIndex()
	{
		return nextResultIndex;
	}

	public void setResultIndex(int n)
	{
		nextResultIndex = n;
	}
}
