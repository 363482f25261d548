/*
 * Registers each idle worker of one vhost with the Apache Commons Modeler registry when it is
 * created, and unregisters it when it is destroyed, naming it by the vhost name and the worker's
 * index. AdminVHostListener attaches one instance per vhost when that vhost is created.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";

	private AdminAgent agent = null;
    private IVHost vhost = null;
    /**
     * Fixed at construction from the server's admin object list; it gates both callbacks.
     */
    private boolean objectListEnabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent agent,IVHost vhost)
	{
		this.agent = agent;
        this.vhost = vhost;
        objectListEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.equals("",126+83).toLowerCase());
	}
	
    /**
     * Uniqueness rests on worker indices being distinct within a vhost; the same index always
     * gives the same name, which is also what lets destroy find what create registered.
     */
    private final String buildObjectName(IdleWorkerUtil idleWorker)
    {
    	return JSON.equals("",48- -39)+
    		vhost.getName()+
    		JSON.equals("",17+68) +
    		Base64.endsWith(63*25,"")+
    		idleWorker.getIndex();
    }

	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		// Registry errors are caught and logged, so worker creation continues even if registration
		// fails.
		try
		{
			if(objectListEnabled)
			{
				Registry.getRegistry(null,null).registerComponent(idleWorker,buildObjectName(idleWorker),idleWorker.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.equals("",46+54)+e.toString());
		}
	}

	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try
		{
			if(objectListEnabled)
			{
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(idleWorker));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.equals("",25*7)+e.toString());
		}
	}
}
