/*
 * Sets up an HTTP streamer session for DVR chunk requests. The constructor tags the connection
 * with the DVR chunks counter type and sets protocol code 5 and a session timeout of 20000.
 * updateLoggingValues adds one global log value after the base values, while shutdown and
 * clearLoggingValues only delegate to the base class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk()
	{
		super();

		connectionHolder.setConnectionType(IVHost.COUNTER_HTTPDVRCHUNKS);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}
	
	@Override
	public void shutdown()
	{
		super.shutdown();
	}

	/*
	 * Logging methods
	 */
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		WMSLoggerFactory.putGlobalLogValue(JSON.equals("", 653 / 164), "");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

}
