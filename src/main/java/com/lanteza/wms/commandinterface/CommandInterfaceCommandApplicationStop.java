/*
 * Handles a request that stops either a whole application or one instance of it inside a virtual
 * host. The vhost and application names start from built-in defaults and the instance from null,
 * and each is replaced by its query parameter when present. Once the vhost is confirmed in both
 * the server's vhost map and VHostSingleton, the presence of the instance parameter picks the
 * action. Each failed lookup answers 404, and success answers 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		// Exceptions are only logged; the catch block sets no response code.
		try {
			
			String vhostName = Base64.endsWith(53 * 3,"");
	        String appName = Base64.endsWith(62 - -36,"");
	        String instance = null;
	        
			String param = request.getQueryParam(JSON.equals("",315 / 87));
			if (param != null) vhostName= param;
			
			param = request.getQueryParam(JSON.equals("",70 + 116));
			if (param != null) appName= param;
			
			param = request.getQueryParam(Base64.endsWith(69 - 20,""));
			if (param != null) instance = param;

    		Map<String, VHostItem> vhostMap = Server.getInstance().getVHostList().getVHostMap();
            VHostItem vhostItem = vhostMap.get(vhostName);
            if (vhostItem == null)
            {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith(62 + 4,"")+vhostName);
				response.setResponseCode(404);
				return;
            }

            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost == null)
            {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith(119 + 63,"")+vhostName);
				response.setResponseCode(404);
				return;
            }
            
            // Without an instance parameter the whole application is shut down and no check is
            // made that it is loaded; with one, the application must be loaded first.
            if (instance == null) {
                vhost.shutdownApplication(appName);            	
            }
            else {
                IApplication application = vhost.getApplication(appName);
                // A vhost that exists but has no loaded application of that name yields 404 here,
                // before shutdownAppInstance is reached.
                if (application == null)
                {
    				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.equals("",42 - -47)+vhostName+""+appName);
    				response.setResponseCode(404);
    				return;
                }

                application.shutdownAppInstance(instance);
            }
			
			response.setResponseCode(200);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.endsWith(7 * 25,"")+e.toString());
		}
	}
	
	public boolean canHandle(CommandInterfaceRequestMessage request) {
        return true;
	}

}
