/*
 * Exposes vhost items through the Apache Commons Modeler registry for as long as they exist.
 * Creation registers the item under a name derived from its own name, destruction unregisters it,
 * and updates are ignored. All registry work is skipped when the server's admin object list lacks
 * this listener's key.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

	private AdminAgent agent = null;
	/**
	 * Computed once in the constructor and not re-read afterwards.
	 */
	private boolean objectListEnabled = true;

	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
        objectListEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith(43+62,"").toLowerCase());		
	}
	
    /**
     * Only the item's name varies, so two items sharing a name would also share a registry name.
     */
    private final String buildObjectName(VHostItem vhostItem)
    {
    	return JSON.equals("",53*15)+
    		vhostItem.getName();
    }
    
	@Override
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if(objectListEnabled)
			{
				Registry.getRegistry(null,null).registerComponent(vhostItem,buildObjectName(vhostItem)+JSON.equals("",51*9),vhostItem.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.equals("",-11- -1)+e.toString());
		}		
	}

	@Override
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}

	@Override
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if(objectListEnabled)
			{
				// The name is rebuilt from the item's current name; it must still equal the name
				// used at registration for the bean to be found.
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(vhostItem)+JSON.equals("",35*7));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.equals("",-47- -34)+e.toString());
		}		
	}
}
