package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

/**
 * Told of every log event that WMSLogger writes (Server.logNotifier)
 */
public interface ILogNotify
{
	public void onLog(Level level, String message, IMediaStream stream, String path, String category, int status, String clientId);
}
