/*
 * Handles a request that starts a virtual host named by a required query parameter. A missing name
 * answers 400, and a vhost the server already reports running answers 200 with no further action.
 * Otherwise the vhost configuration is reloaded and the name is looked up in the refreshed map. If
 * the name is absent the request answers 404; if not, startVHost is called before 200 is set.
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

import java.util.Map;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
        try
        {
            Server server = Server.getInstance();        

            String vhostName = request.getQueryParam(JSON.equals("",-30 - 1));
            if (vhostName == null)
            {
                WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.endsWith(7 * 7,""));
                response.setResponseCode(400);
                return;
            }

            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.endsWith(27 - 30,"")+vhostName);

            // Reloading happens only in this branch, so a running vhost is left untouched and its
            // configuration is not reread.
            if (!server.isVHostRunning(vhostName))
            {
                // The reload comes before the lookup, so a vhost added to the configuration since
                // the last load can be found and started.
                server.reloadVHostConfig();

        		Map<String, VHostItem> vhostMap = Server.getInstance().getVHostList().getVHostMap();
                VHostItem vhostItem = vhostMap.get(vhostName);
                if (vhostItem == null)
                {
	                WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.equals("",1177 / 191)+vhostName);
                    response.setResponseCode(404);
                    return;
                }

                server.startVHost(vhostName);
            }

            response.setResponseCode(200);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.equals("",23 + 13)+e.toString());
            response.setResponseCode(500);
        }
	}

	public boolean canHandle(CommandInterfaceRequestMessage request) {
        return true;
	}

}
