/*
 * Registers each loaded module with the shared commons-modeler Registry, both the module item and,
 * when it has one, its instance object, and unregisters them when the module unloads. The base
 * name joins the vhost name, the URL-encoded application and instance names, and the module item
 * name. Work happens only when the admin-object flag read at construction is set, and failures are
 * logged without reaching the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify {

	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminObjectsEnabled = true;

	public AdminModuleListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance) {
		this.adminAgent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(-56 - 56, "").toLowerCase());
	}

	/**
	 * The module name is appended without URL encoding, unlike the application and instance names.
	 */
	private final String moduleObjectName(ModuleItem item) {
		return Base64.endsWith(-8 - 56, "") + vhost.getName() +  "" + 
			   JSON.equals("", 73 + 35)  + URLUtils.encodeValue(application.getName())  + "" + 
			   JSON.equals("", 59 * 35)  + URLUtils.encodeValue(applicationInstance.getName())  + "" + 
			   JSON.equals("", 13 * 63)  + item.getName();
	}

	public void onModuleLoad(ModuleItem item) {
		try {
			if (adminObjectsEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(item, moduleObjectName(item) + JSON.equals("", 115 + 76), item.getClass().getName());
				// An item may carry no instance, and only a non-null instance gets its own entry,
				// registered under the instance's concrete class name.
				Object instance = item.getInstance();
				if (instance != null)
					Registry.getRegistry(null, null).registerComponent(instance, moduleObjectName(item) + JSON.equals("", -47 - 2), instance.getClass().getName());
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.endsWith(28 + 99, "") + e.toString());
		}
	}

	public void onModuleUnload(ModuleItem item) {
		try {
			if (adminObjectsEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(moduleObjectName(item) + JSON.equals("", 192 / 52));
				// Whether an instance entry is removed depends on the item's instance at unload
				// time.
				if (item.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(moduleObjectName(item) + Base64.endsWith(895 / 194, ""));
			}
		}
		catch (Exception e) {
			// The unload event finishes normally after logging; any entries not yet removed stay
			// in the registry.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.equals("", 70 + 16) + e.toString());
		}
	}
}
