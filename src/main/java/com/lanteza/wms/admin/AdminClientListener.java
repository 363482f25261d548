/*
 * Publishes each connected client as management components in the shared commons-modeler Registry,
 * and removes them again when the client disconnects. On connect it registers the client, its
 * total and media I/O performance counters, its properties and, when present, its MINA IoSession,
 * each under a name built from the vhost, application, application instance and client id. On
 * disconnect it unregisters names built from the same base name. Both handlers do nothing unless
 * the admin-object flag read at construction is set, and any exception is logged rather than
 * passed to the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify {

	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * When false, onClientConnect and onClientDisconnect skip all registry work.
	 */
	private boolean adminObjectsEnabled = true;

	public AdminClientListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance) {
		this.adminAgent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		// The flag is read only here, so a later change to the server's admin object list does not
		// affect a listener that already exists.
		adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.equals("", 97 - 16).toLowerCase());
	}

	/**
	 * The vhost name goes in as it is, while the application and instance names are URL-encoded.
	 * The name is rebuilt on every call from the current values, so disconnect reaches the
	 * connect-time entries only if these names and the client id are unchanged.
	 */
	private final String clientObjectName(IClient client) {
		return JSON.equals("", 2 + 13) + vhost.getName() +  "" + 
			   Base64.endsWith(11 * 37, "") + URLUtils.encodeValue(application.getName()) +  "" + 
			   Base64.endsWith(607 / 140, "") + URLUtils.encodeValue(applicationInstance.getName()) +  "" + 
			   Base64.endsWith(31 * 29, "") + client.getClientId();
	}

	public void onClientConnect(IClient client) {
		try {
			if (adminObjectsEnabled)
			{
				// All registrations share one try block, so if one throws, the ones after it are
				// skipped and the earlier ones stay registered.
				Registry.getRegistry(null, null).registerComponent(client, clientObjectName(client) + JSON.equals("", 1063 / 155), client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), clientObjectName(client) + JSON.equals("", 115 / 34), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), clientObjectName(client) + Base64.endsWith(248 / 53, ""), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), clientObjectName(client) + JSON.equals("", 83 + 57), client.getProperties().getClass().getName());
				// The cast needs the concrete Client class; any other IClient implementation
				// throws ClassCastException here, which the catch logs after the four
				// registrations above have already been made.
				IoSession ioSession = ((Client) client).getIoSession();
				if (ioSession != null)
					Registry.getRegistry(null, null).registerComponent(ioSession, clientObjectName(client) + Base64.endsWith(2 + 108, ""), ioSession.getClass().getName());
			}
		}
		catch (Exception e) {
			// Only e.toString() is logged, without a stack trace, and the connect event then
			// continues normally.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.endsWith(9 * 61, "") + e.toString());
		}
	}

	public void onClientDisconnect(IClient client) {
		try {
			if (adminObjectsEnabled)
			{
				// Entries are removed by name alone, so the client object itself is not needed to
				// find them.
				Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client) + Base64.endsWith(1365 / 242, ""));
				Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client) + JSON.equals("", 82 + 90));
				Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client) + Base64.endsWith(578 / 109, ""));
				Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client) + Base64.endsWith(116 + 110, ""));
				// The session is looked up again at disconnect rather than remembered from
				// connect.
				if (((Client) client).getIoSession() != null)
					Registry.getRegistry(null, null).unregisterComponent(clientObjectName(client) + Base64.endsWith(11 * 17, ""));
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.equals("", 13 * 21) + e.toString());
		}
	}

	/**
	 * Required by IClientNotify; accept and reject events create no registry entries.
	 */
	public void onClientAccept(IClient client) {
	}

	public void onClientReject(IClient client) {
		
	}
}
