/*
 * Handles a request to stop the whole server. invoke logs the request, sets 200 and returns at
 * once. The shutdown is left to a ServerStopper thread that closes the request's session, waits
 * 500 ms and then calls stopServer.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand {
	public static final String COMMAND = "";
	
	/**
	 * The ioSession field must be assigned before start(), since run reads it; a null session
	 * skips the close and goes straight to the pause.
	 */
	class ServerStopper extends Thread {
		IoSession ioSession = null;
		
		public void run() {
			try {
				if (ioSession != null) ioSession.close();
				sleep(500);
				Server.getInstance().stopServer();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.endsWith(-56 - 24,"")+e.toString());
			}
		}
	};

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.endsWith(101 - 87,""));
		response.setResponseCode(200);
		
		ServerStopper serverStopper = new ServerStopper();
		serverStopper.ioSession = request.getIoSession();
		serverStopper.start();
	}

	/**
	 * Accepts every request.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request) {
        return true;
	}

}
