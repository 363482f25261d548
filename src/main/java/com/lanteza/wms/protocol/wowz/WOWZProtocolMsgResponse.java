package com.lanteza.wms.protocol.wowz;

/**
 * What to do after a WOWZ message was handled: action 2 ends the connection for the given reason.
 */
public class WOWZProtocolMsgResponse
{
	public int action = 0;
	public String description = null;
}
