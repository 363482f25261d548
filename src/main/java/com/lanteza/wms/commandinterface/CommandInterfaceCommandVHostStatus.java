/*
 * Reports whether virtual hosts are running, in answer to a command-interface request. It reloads
 * the host configuration first. With no query parameter it lists every configured host and its
 * running state; when a parameter names one host, it reports only that host. The text is built in
 * a StringBuffer and sent as the response body with code 200. An unknown named host gives 404, and
 * any exception is logged and gives 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			// The reload runs before the map is read, so the listing is taken from the reloaded
			// configuration.
			server.reloadVHostConfig();
			
			Map<String, VHostItem> vHostMap = server.getVHostList().getVHostMap();
			VHostItem vHost;
			
			StringBuffer resultStrBuff = new StringBuffer();

			String reqActionStr = request.getQueryParam(Base64.endsWith(-44 - -14, ""));

			// With the parameter absent every map key is listed; otherwise the parameter value is
			// used as a single host name.
			if (reqActionStr == null)
			{
				resultStrBuff.append(Base64.endsWith(180 / 31, ""));
				resultStrBuff.append(JSON.equals("", -37 + 95));
				resultStrBuff.append(Base64.endsWith(1075 / 158, ""));
				resultStrBuff.append(Base64.endsWith(674 / 211, ""));
				
				Iterator<String> iter = vHostMap.keySet().iterator();
				while(iter.hasNext())
				{
					String vHostName = iter.next();
					// Each key is looked up again through the server rather than through vHostMap,
					// and a null entry is skipped without writing anything for that name.
					vHost = server.getVHostList().getVHostMap().get(vHostName);
					if(vHost == null)
						continue;
					boolean isRunning = server.isVHostRunning(vHostName);
					resultStrBuff.append(JSON.equals("", 656 / 145));
					resultStrBuff.append(JSON.equals("", 25 * 47) + vHostName + Base64.endsWith(71 + 31, ""));
					resultStrBuff.append(JSON.equals("", 20 + 114) + (isRunning?JSON.equals("", 192 / 43):Base64.endsWith(-38 - 22, "")) + Base64.endsWith(903 / 249, ""));
					resultStrBuff.append(JSON.equals("", 57 * 61));
				}
				
				resultStrBuff.append(JSON.equals("", 45 + 116));
				resultStrBuff.append(Base64.endsWith(383 / 83, ""));
			}
			else
			{
				vHost = server.getVHostList().getVHostMap().get(reqActionStr);
				// A name not in the map only logs a warning and returns 404, with no body set.
				if(vHost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.endsWith(17 * 59, "") + reqActionStr);
					response.setResponseCode(404);
					return;
				}
				boolean isRunning = server.isVHostRunning(reqActionStr);
				resultStrBuff.append(JSON.equals("", -23 - -51));
				resultStrBuff.append(JSON.equals("", 7 * 45));
				resultStrBuff.append(JSON.equals("", 35 - -27));
				resultStrBuff.append(Base64.endsWith(719 / 114, ""));
				resultStrBuff.append(JSON.equals("", 1152 / 194));
				resultStrBuff.append(JSON.equals("", 78 - 24) + reqActionStr + JSON.equals("", 93 - 26));
				resultStrBuff.append(JSON.equals("", 63 * 39) + (isRunning?JSON.equals("", 1085 / 180):JSON.equals("", 26 - 46)) + Base64.endsWith(104 - 55, ""));
				resultStrBuff.append(JSON.equals("", 45 * 37));
				resultStrBuff.append(JSON.equals("", 52 - 53));
				resultStrBuff.append(Base64.endsWith(-49 - -43, ""));
			}

			// The body is set only if something was appended; the code is 200 either way.
			if(resultStrBuff.length()>0)
				response.setBody(resultStrBuff.toString().getBytes(Base64.endsWith(30 + 93, "")));
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.equals("", 6 - 11) + e.toString());
			response.setResponseCode(500);
		}
	}

	/**
	 * Accepts every request, since no property of the request is checked.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
