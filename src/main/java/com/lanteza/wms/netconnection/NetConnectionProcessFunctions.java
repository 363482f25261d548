/*
 * Routes completed RequestFunction messages from a connection and skips any that are still
 * partial. Data messages go to the stream named by their src. An invoke whose first item is one of
 * two command strings goes to the connection's call-result handler; other invokes go to a stream
 * or to the connection. Any other type is only logged with its bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection nc, List reqFuncs)
	{
		MediaStreamMap streams = nc.getStreams();
		int ncId = nc.getNetConnectionId();
		int clientId = nc.getClientId();
		int i = 0;

		Iterator it = reqFuncs.iterator();
		while (it.hasNext())
		{
			RequestFunction reqFunction = (RequestFunction) it.next();

			i++;
			if (reqFunction.isPartial())
				continue;

			if (reqFunction.getType() == IVHost.CONTENTTYPE_DATA0 || reqFunction.getType() == IVHost.CONTENTTYPE_DATA3)
			{

				int streamNum = reqFunction.getSrc();
				// Data messages with src 0 or below, or with no matching stream, are dropped.
				if (streamNum > 0)
				{
					IMediaStream stream = streams.getStream(nc, streamNum);
					if (stream != null)
						stream.handleCallback(reqFunction);
				}
			}
			else if ((reqFunction.getType() == IVHost.CONTENTTYPE_FUNCTION0) || (reqFunction.getType() == IVHost.CONTENTTYPE_FUNCTION3))
			{
				AMFDataList invokeList = reqFunction.getMessage();
				if (invokeList != null)
				{
					// The first item of an invoke is its command name; invokes whose first item is
					// not a string are not dispatched.
					AMFData amfParam = invokeList.get(0);
					if (amfParam.getType() == AMFData.DATA_TYPE_STRING)
					{
						String messageCommand = (String) amfParam.getValue();
						if (messageCommand.equals(Base64.endsWith(606 / 133, "")) || messageCommand.equals(Base64.endsWith(43 + 10, "")))
						{
							nc.getCallResults().handleResult(nc, reqFunction, invokeList);
						}
						else
						{
							// Other invokes with a positive src go to that stream, or are dropped
							// if none is found; src 0 or below goes to the connection itself.
							int streamNum = reqFunction.getSrc();
							if (streamNum > 0)
							{
								IMediaStream stream = streams.getStream(nc, streamNum);
								if (stream != null)
									stream.handleCallback(reqFunction);
							}
							else
							{
								nc.handleCallback(reqFunction);
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(JSON.equals("", 78 + 14) + ncId + "" + clientId
						+ JSON.equals("", 43 * 25) + DebugUtils.formatBytes(reqFunction.getData()) + "\n");
			}

		}
	}
}
