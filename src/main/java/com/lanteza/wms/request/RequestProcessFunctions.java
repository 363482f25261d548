package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientCallResults;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Hands the complete messages read from a client to the modules, the call results,
 * the streams and the shared objects.
 */
public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		Iterator iterator = functions.iterator();
		while(iterator.hasNext())
		{
			RequestFunction function = (RequestFunction)iterator.next();
			if (function.isPartial())
				continue;

			try
			{
				switch(function.getType())
				{
				case IVHost.CONTENTTYPE_FUNCTION0:
				case IVHost.CONTENTTYPE_FUNCTION3:
					processCall(vhost, client, function);
					break;
				case IVHost.CONTENTTYPE_DATA0:
				case IVHost.CONTENTTYPE_DATA3:
					processData(client, function);
					break;
				case IVHost.CONTENTTYPE_SHAREDOBJECTS0:
				case IVHost.CONTENTTYPE_SHAREDOBJECTS3:
					processSharedObject(client, function);
					break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("processFunctions[" + client.getClientId() + "]: " + e.toString());
			}
			client.touch();
		}
	}

	private static void processCall(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		if (params.size() == 0 || params.getType(0) != AMFData.DATA_TYPE_STRING)
			return;

		// the first call of a connection is its connect
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
		{
			ModuleConnect.connect(vhost, client, function, params);
			return;
		}

		String method = params.getString(0);
		ModuleFunctions modFunctions = appInstance.getModFunctions();
		if (modFunctions.invoke(method, client, function, params))
			return;
		if (modFunctions.invokeComponent(method, client, function, params))
			return;

		// answers to server to client calls carry the id the server gave them
		if (params.size() > 1 && params.getType(1) == AMFData.DATA_TYPE_NUMBER && params.getDouble(1) >= ClientCallResults.RESULTINDEX_SERVER2CLIENT)
			client.getCallResults().handleResult(client, function, params);
		else if (modFunctions.isOnCall())
			modFunctions.onCall(method, client, function, params);
	}

	private static void processData(Client client, RequestFunction function)
	{
		int src = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		if (src <= 0 || appInstance == null)
			return;

		IMediaStream stream = appInstance.getStreams().getStream(client, src);
		if (stream != null)
			stream.handleCallback(function);
	}

	/**
	 * Shared object message: name, version, flags and a list of events (type, length, data)
	 */
	private static void processSharedObject(Client client, RequestFunction function) throws Exception
	{
		if (client.getAppInstance() == null)
			return;

		byte[] data = function.getData();
		int offset = function.getType() == IVHost.CONTENTTYPE_SHAREDOBJECTS3 && data.length > 0 ? 1 : 0;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));

		String name = in.readUTF();
		in.readInt();
		boolean persistent = (in.readInt() & 0x02) != 0;
		in.readInt();

		while(in.available() > 0)
		{
			int eventType = in.readByte();
			int eventLength = in.readInt();
			byte[] eventData = new byte[eventLength];
			in.readFully(eventData);
			DataInputStream eventIn = new DataInputStream(new ByteArrayInputStream(eventData));

			switch(eventType)
			{
			case 1:
				SharedObjectActions.connect(client, name, persistent);
				break;
			case 2:
				SharedObjectActions.disconnect(client, name, persistent);
				break;
			case 3:
			{
				String slotName = eventIn.readUTF();
				SharedObjectActions.setValue(client, name, persistent, slotName, readRest(eventIn));
				break;
			}
			case 6:
			{
				eventIn.readByte();
				String methodName = eventIn.readUTF();
				SharedObjectActions.send(client, name, persistent, methodName, readRest(eventIn));
				break;
			}
			case 10:
				SharedObjectActions.delete(client, name, persistent, eventIn.readUTF());
				break;
			}
		}
	}

	private static byte[] readRest(DataInputStream in) throws Exception
	{
		byte[] rest = new byte[in.available()];
		in.readFully(rest);
		return rest;
	}
}
