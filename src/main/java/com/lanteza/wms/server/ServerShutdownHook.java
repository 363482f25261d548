/*
 * A thread meant to run as a JVM shutdown hook: it logs one info message and calls stopServer,
 * which requires the IServer passed in to be a Server.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook
    extends Thread
{
    IServer server = null;

    public ServerShutdownHook(IServer server)
    {
        this.server = server;
    }

    public void run()
    {        
        WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(JSON.equals("", 191 / 37));
        ((Server)server).stopServer();
    }
}
