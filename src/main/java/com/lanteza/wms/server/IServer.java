package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();
	public void addServerListener(IServerNotify serverListener);
	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public ThreadPool getTransportThreadPool();
	public ThreadPool getHandlerThreadPool();
	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);
	public List<String> getAdminInterfaceObjectList();
	public UDPPortManager getUDPPortManager();
	public Properties getDynamicLogProperties();
	public boolean isDynamicLogContextLoaded(String contextName);
	public boolean isAcceptWOWZConnections();
	public boolean isInitiateWOWZConnections();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int protocol);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int protocol);
}
