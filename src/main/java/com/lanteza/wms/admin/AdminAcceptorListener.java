/*
 * Registers each acceptor's I/O performance counter with the commons-modeler Registry when an
 * acceptor is created on a virtual host, and unregisters it when the acceptor is destroyed. The
 * constructor decides once whether the listener acts at all. Both callbacks take the handler out
 * of the property map, resolve it to a ServerHandler, and build the component name from a prefix
 * made of the vhost name and the host port. Exceptions in either callback are logged and not
 * rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	
	/**
	 * Fixed in the constructor, so later changes to the server's admin interface object list do
	 * not turn this listener on or off.
	 */
	private boolean enabled = true;
	
	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// The looked-up name is lowercased before contains() runs, so a matching list entry must
		// also be lowercase.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.equals("", -43 - 31).toLowerCase());
	}
	
	// builds the MBean name prefix from the vhost name and the host port
	private final String createComponentPrefix(HostPort hostport)
	{
		// Both callbacks build the name through this method, so a registered component and its
		// later unregistration share the same vhost-and-port prefix.
		return JSON.equals("", 782 / 130) + vhost.getName() + "" + JSON.equals("", 23 * 53) + hostport.toString(true);
	}	
	
	/**
	 * Returns the handler itself when it is a ServerHandler, or the wrapped handler of a
	 * ServerHandlerThreaded; for any other type, or for null (instanceof is false), it returns
	 * null and the callers skip the registry.
	 */
	@SuppressWarnings("rawtypes")
	private final ServerHandler toServerHandler(IoHandlerAdapter iohandler)
	{
		ServerHandler serverHandler = null;
		if (iohandler instanceof ServerHandler)
		{
			serverHandler = (ServerHandler)iohandler;
		}
		else if (iohandler instanceof ServerHandlerThreaded)
		{
			serverHandler = ((ServerHandlerThreaded)iohandler).getServerHandler();
		}
		
		return serverHandler;
	}

	@SuppressWarnings("rawtypes")
	public void onAcceptorCreate(HostPort hostport, Map properties)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor) properties.get(Base64.endsWith(-11 - 26, ""));
				
				IoHandlerAdapter ioHandler = (IoHandlerAdapter) properties.get(JSON.equals("", 1491 / 241));

				String componentPrefix = createComponentPrefix(hostport);

				ServerHandler serverHandler = toServerHandler(ioHandler);
				// The counter is registered under prefix plus suffix, with the counter's runtime
				// class name as the component type.
				if (serverHandler != null)
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), componentPrefix + Base64.endsWith(7 * 27, ""), serverHandler.getIoPerformanceCounter().getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Unlike onAcceptorDestroy, this path also prints the stack trace.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.endsWith(39 - -5, "") + e.toString());
			e.printStackTrace();
		}
	}	
	
	@SuppressWarnings("rawtypes")
	public void onAcceptorDestroy(HostPort hostport, Map properties)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor acceptor = (IoAcceptor) properties.get(JSON.equals("", 69 + 55));
				
				IoHandlerAdapter ioHandler = (IoHandlerAdapter) properties.get(Base64.endsWith(1409 / 235, ""));

				String componentPrefix = createComponentPrefix(hostport);

				ServerHandler serverHandler = toServerHandler(ioHandler);
				// Unregistration is by name only, so it removes the counter only if this prefix
				// and suffix equal the name used in onAcceptorCreate.
				if (serverHandler != null)
					Registry.getRegistry(null, null).unregisterComponent(componentPrefix + Base64.endsWith(809 / 207, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.endsWith(-34 - -11, "") + e.toString());
		}
	}


}
