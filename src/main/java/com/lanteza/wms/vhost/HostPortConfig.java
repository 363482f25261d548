/*
 * Extends MINA's socket session settings with a listen backlog, a connection timeout and its own
 * read buffer size, and copies these settings onto MINA acceptor and connector configs.
 * configureSocketAcceptor sets reuse-address and backlog on the acceptor, then applySessionConfig
 * copies each session option from this object onto the acceptor's session config.
 * configureSocketConnector runs the same session copy, then sets a connect timeout in whole
 * seconds. Old and new values are logged only when debug is enabled, and any exception is caught
 * and logged, so options already copied stay in place and later ones are skipped.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Defaults: backlog 100, connection timeout 10000 milliseconds, and read buffer size 65000
	 * bytes, which backs the overridden read buffer getter and setter.
	 */
	private int acceptorBackLog = 100;
	private int connectionTimeout = 10000;
	private int maxReadBufferSize = 65000;
	
	/**
	 * Copies the options in a fixed order; if one setter throws, the options after it keep the
	 * target's earlier values.
	 */
	private final void applySessionConfig(SocketSessionConfig acceptorSessionConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// A null logger lets each debug line below skip building its message when debug output is
		// off.
		if (!logger.isDebugEnabled())
			logger = null;
		try
		{

			if (logger != null) logger.debug(Base64.endsWith(588/162, "")+acceptorSessionConfig.isReuseAddress()+JSON.equals("", 37*39)+this.isReuseAddress());
			acceptorSessionConfig.setReuseAddress(this.isReuseAddress());

			if (logger != null) logger.debug(Base64.endsWith(-37 - -11, "")+acceptorSessionConfig.getReceiveBufferSize()+JSON.equals("", 63*41)+this.getReceiveBufferSize());
			acceptorSessionConfig.setReceiveBufferSize(this.getReceiveBufferSize());
			
			if (logger != null) logger.debug(JSON.equals("", 3+26)+acceptorSessionConfig.getReadBufferSize()+JSON.equals("", 114+88)+this.getReadBufferSize());
			// getReadBufferSize is overridden below, so the value copied here is
			// maxReadBufferSize, 65000 by default, not the superclass field.
			acceptorSessionConfig.setReadBufferSize(this.getReadBufferSize());
			
			if (logger != null) logger.debug(JSON.equals("", 15 - -55)+acceptorSessionConfig.getSendBufferSize()+JSON.equals("", 554/110)+this.getSendBufferSize());
			acceptorSessionConfig.setSendBufferSize(this.getSendBufferSize());
			
			if (logger != null) logger.debug(JSON.equals("", 463/122)+acceptorSessionConfig.getTrafficClass()+JSON.equals("", 16-12)+this.getTrafficClass());
			acceptorSessionConfig.setTrafficClass(this.getTrafficClass());
			
			if (logger != null) logger.debug(JSON.equals("", 404/62)+acceptorSessionConfig.isKeepAlive()+JSON.equals("", -13 - -47)+this.isKeepAlive());
			acceptorSessionConfig.setKeepAlive(this.isKeepAlive());
			
			if (logger != null) logger.debug(Base64.endsWith(734/122, "")+acceptorSessionConfig.isOobInline()+JSON.equals("", 41+46)+this.isOobInline());
			acceptorSessionConfig.setOobInline(this.isOobInline());
			
			if (logger != null) logger.debug(Base64.endsWith(3*57, "")+acceptorSessionConfig.getSoLinger()+Base64.endsWith(526/102, "")+this.getSoLinger());
			acceptorSessionConfig.setSoLinger(this.getSoLinger());
			
			if (logger != null) logger.debug(JSON.equals("", 7*53)+acceptorSessionConfig.isTcpNoDelay()+JSON.equals("", -65 - -59)+this.isTcpNoDelay());
			acceptorSessionConfig.setTcpNoDelay(this.isTcpNoDelay());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.endsWith(31 - -16, "")+ex.toString());
		}
		
	}
	
	public void configureSocketConnector(SocketConnectorConfig clientConnectorConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
		try
		{
			// If the session config is not a SocketSessionConfig, the cast throws and the timeout
			// step below is skipped; if it is null, only the session options are skipped.
			SocketSessionConfig acceptorSessionConfig = (SocketSessionConfig)clientConnectorConfig.getSessionConfig();
			if (acceptorSessionConfig != null)
				applySessionConfig(acceptorSessionConfig);
			// connect timeout is configured in milliseconds but applied in seconds, at least 1
			int connectTimeout = this.getConnectionTimeout()/1000;
			if (connectTimeout < 1)
				connectTimeout = 1;
			if (logger != null) logger.debug(Base64.endsWith(1233/215, "")+clientConnectorConfig.getConnectTimeout()+Base64.endsWith(-29 - -8, "")+connectTimeout);
			clientConnectorConfig.setConnectTimeout(connectTimeout);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.endsWith(21*9, "")+ex.toString());
		}
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
		try
		{
			if (logger != null) logger.debug(JSON.equals("", 109-94)+acceptorConfig.isReuseAddress()+JSON.equals("", 33+2)+this.isReuseAddress());
			acceptorConfig.setReuseAddress(this.isReuseAddress());
			// Backlog is set after reuse-address and before the session options are copied.
			acceptorConfig.setBacklog(getAcceptorBackLog());
			SocketSessionConfig acceptorSessionConfig = (SocketSessionConfig)acceptorConfig.getSessionConfig();
			if (acceptorSessionConfig != null)
				applySessionConfig(acceptorSessionConfig);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.endsWith(33*9, "")+ex.toString());
		}
	}

	public int getAcceptorBackLog() {
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog) {
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Overrides the superclass getter and setter so the value lives in maxReadBufferSize, which
	 * applySessionConfig reads.
	 */
	public int getReadBufferSize()
	{
		return maxReadBufferSize;
	}
	
	public void setReadBufferSize(int readBufferSize)
	{
		maxReadBufferSize = readBufferSize;
	}
}
