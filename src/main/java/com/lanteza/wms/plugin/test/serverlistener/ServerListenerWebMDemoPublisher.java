package com.lanteza.wms.plugin.test.serverlistener;

public class ServerListenerWebMDemoPublisher
{
}
