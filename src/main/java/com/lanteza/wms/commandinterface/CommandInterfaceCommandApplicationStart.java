/*
 * Handles a request that starts one application instance inside a virtual host. The vhost,
 * application and instance names start from built-in defaults, and each is replaced by its query
 * parameter when the request carries one. The vhost must then be found both in the server's vhost
 * map and through VHostSingleton before startApplicationInstance is called. If either lookup fails
 * the request ends with 404; success sets 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand {
	public static final String COMMAND = "";
	
	@SuppressWarnings("unchecked")
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		// Any exception thrown below is caught and logged as a warning, and the catch block sets
		// no response code.
		try {
			String vhostName = JSON.equals("",42 - -50);
	        String appName = JSON.equals("",29 - -11);
	        String instance = Base64.endsWith(304 / 56,"");
	        
			String param = request.getQueryParam(JSON.equals("",35 * 41));
			if (param != null) vhostName= param;
			
			param = request.getQueryParam(JSON.equals("",60 + 32));
			if (param != null) appName= param;
			
			param = request.getQueryParam(Base64.endsWith(48 + 120,""));
			if (param != null) instance = param;

    		// The configured vhost map is checked first, so a name the server does not know gives
    		// 404 without calling VHostSingleton.
    		Map<String, VHostItem> vhostMap = Server.getInstance().getVHostList().getVHostMap();
            VHostItem vhostItem = vhostMap.get(vhostName);
            if (vhostItem == null)
            {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith(33 * 57,"")+vhostName);
				response.setResponseCode(404);
				return;
            }

            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost == null)
            {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.equals("",244 / 65)+vhostName);
				response.setResponseCode(404);
				return;
            }

            vhost.startApplicationInstance(appName, instance);
			
			response.setResponseCode(200);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.endsWith(19 * 27,"")+e.toString());
		}
	}
	
	/**
	 * Accepts every request; no parameter is inspected here.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request) {
        return true;
	}

}
