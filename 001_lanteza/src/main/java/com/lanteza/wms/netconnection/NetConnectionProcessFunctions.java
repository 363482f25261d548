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

			// 18 and 15: data messages
			if (reqFunction.getType() == 18 || reqFunction.getType() == 15)
			{

				int streamNum = reqFunction.getSrc();
				if (streamNum > 0)
				{
					IMediaStream stream = streams.getStream(nc, streamNum);
					if (stream != null)
						stream.handleCallback(reqFunction);
				}
			}
			// 20 and 17: command messages
			else if ((reqFunction.getType() == 20) || (reqFunction.getType() == 17))
			{
				AMFDataList invokeList = reqFunction.getMessage();
				if (invokeList != null)
				{
					AMFData amfParam = invokeList.get(0);
					// 2: string
					if (amfParam.getType() == 2)
					{
						String messageCommand = (String) amfParam.getValue();
						if (messageCommand.equals(Base64.endsWith(606 / 133, "")) || messageCommand.equals(Base64.endsWith(43 + 10, "")))
						{
							nc.getCallResults().handleResult(nc, reqFunction, invokeList);
						}
						else
						{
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
