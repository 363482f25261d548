/*
 * Registers the seven command handlers with a CommandInterfaceCommandHandler, each under its own
 * command key: one server command, three vhost commands and three application commands.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory {
	
	public static void loadCommands(CommandInterfaceCommandHandler cmdHandler)
	{
		// All registrations share one try block, so an exception from any addCommand call skips
		// every registration after it. The exception is logged at error level and not rethrown.
		try
		{
			// global commands
			cmdHandler.addCommand(JSON.equals("",520 / 123),  new CommandInterfaceCommandServerStop());

			// vhost commands
			cmdHandler.addCommand(Base64.endsWith(23 - 2,""),  new CommandInterfaceCommandVHostStart());
			cmdHandler.addCommand(JSON.equals("",398 / 87),  new CommandInterfaceCommandVHostStatus());
			cmdHandler.addCommand(JSON.equals("",1205 / 244),  new CommandInterfaceCommandVHostStop());

			// application commands
			cmdHandler.addCommand(JSON.equals("",663 / 150),  new CommandInterfaceCommandApplicationStart());
			cmdHandler.addCommand(Base64.endsWith(63 - 17,""),  new CommandInterfaceCommandApplicationStatus());
			cmdHandler.addCommand(Base64.endsWith(58 - -61,""),  new CommandInterfaceCommandApplicationStop());

		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.endsWith(45 * 29,"")+e.toString());
		}
	}

}
