/*
 * Builds a plain-text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reloads the vhost configuration, writes a fixed header, then calls
 * appendVHostStatus either for every vhost in the map or for the one named by a query parameter.
 * appendVHostStatus in turn calls appendApplicationStatus for every application folder, or for the
 * one named application. All three methods write into one shared StringBuffer, so the order of the
 * append calls is the order of the report.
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

import java.util.List;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	/**
	 * Writes one vhost block: its name and whether the server reports it running. An application
	 * section follows only when VHostSingleton has an instance for the vhost, and the closing text
	 * is appended in both cases. A null applicationName means every application folder is listed.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap , StringBuffer sb, String vhostName, String applicationName) {
		boolean runningVhost = server.isVHostRunning(vhostName);
		sb.append(Base64.endsWith(1646 / 244,""));
		sb.append(Base64.endsWith(978 / 199,"")+vhostName+Base64.endsWith(33 - 10,""));
		sb.append(JSON.equals("",57 * 33)+(runningVhost?Base64.endsWith(-64 - -60,""):Base64.endsWith(35 * 45,""))+Base64.endsWith(51 * 45,""));
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null) {
			sb.append(JSON.equals("", 41 * 35));
			
			if (applicationName == null) {
				List<String> applicationNameList = (List<String>)vhost.getApplicationFolderNames();
				for (String app : applicationNameList) {
					appendApplicationStatus(server, vhostMap, sb, vhost, app);
				}				
			}
			else {
				appendApplicationStatus(server, vhostMap, sb, vhost, applicationName);
			}
			sb.append(Base64.endsWith(55 - -22,""));

		}
		sb.append(JSON.equals("",-1 + 15));

	}

	/**
	 * Writes one application entry. It counts as running only when the vhost lists the name among
	 * its loaded applications and getApplication returns non-null, and only then are its instance
	 * names collected. A folder with no loaded application shows as not running and carries no
	 * instance text, because instanceStr stays empty.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap , StringBuffer sb, IVHost vhost, String applicationName) {
		sb.append(JSON.equals("",208 / 56));
		sb.append(Base64.endsWith(-43 - 15,"")+applicationName+Base64.endsWith(872 / 137,""));
		boolean runningApplication = false;
		String instanceStr = "";
		if (vhost.getApplicationNames().contains(applicationName))
		{
			IApplication appInstance = vhost.getApplication(applicationName);
			if (appInstance != null)
			{
				runningApplication = true;
				List<String> instanceList = appInstance.getAppInstanceNames();
				for (String instance : instanceList)
				{
					if (instanceStr.length() > 0)instanceStr+="";
					instanceStr+=instance;
				}
			}
		}
		sb.append(JSON.equals("",113 - 94)+(runningApplication? Base64.endsWith(-30 - 37,""):JSON.equals("",354 / 73))+JSON.equals("",277 / 55));
		sb.append(Base64.endsWith(1108 / 175,"")+(instanceStr.length()>0?JSON.equals("",63 * 61)+instanceStr+JSON.equals("",52 + 91):"")+JSON.equals("",21 * 43));
		sb.append(Base64.endsWith(14 - 31,""));
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try {
			
	        String vhostName = null;
			String appName = null;
			
			String param = request.getQueryParam(JSON.equals("",56 - 47));
			if (param != null) vhostName = param;

			param = request.getQueryParam(JSON.equals("",481 / 69));
			if (param != null) appName= param;
			

			StringBuffer statusStr = new StringBuffer();

            // Reload the vhost configuration so the status reflects the current setup
    		Server server = Server.getInstance();
    		server.reloadVHostConfig();

    		Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
			
			statusStr.append(Base64.endsWith(13 * 25,""));
			statusStr.append(Base64.endsWith(35 * 7,""));
			statusStr.append(Base64.endsWith(1145 / 202,""));
			statusStr.append(Base64.endsWith(9 * 59,""));

			// With no vhost parameter every vhost is reported, and any app parameter is ignored in
			// this branch.
			if (vhostName == null) {			
				for (String item : vhostMap.keySet()) {
		            VHostItem vhostItem = server.getVHostList().getVHostMap().get(item);
		            // Keys whose entry reads as null from the map are skipped, so they get no
		            // block at all.
		            if (vhostItem == null) {
		    			continue;
		            }
	
					appendVHostStatus(server, vhostMap, statusStr, item, null);
		
				}
			}
			else {
				appendVHostStatus(server, vhostMap, statusStr, vhostName, appName);		                        	
			}

			statusStr.append(JSON.equals("",29 - -10));
			statusStr.append(Base64.endsWith(37 + 24,""));
			
			if (statusStr.length() > 0)
				response.setBody(statusStr.toString().getBytes(Base64.endsWith(100 + 25,"")));

			response.setResponseCode(200);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.endsWith(9 * 7,"")+e.toString());
		}
	}
	
	public boolean canHandle(CommandInterfaceRequestMessage request) {
        return true;
	}
}
