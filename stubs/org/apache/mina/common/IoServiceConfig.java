// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the settings a service gives the sessions it creates: their filters, thread model and transport settings.
package org.apache.mina.common;

public class IoServiceConfig
{
	private final IoFilterChain filterChain = new IoFilterChain();
	private final IoSessionConfig sessionConfig;
	// null: the service runs the session events on its executor; ThreadModel.MANUAL: the filters decide
	private ThreadModel threadModel = null;

	protected IoServiceConfig(IoSessionConfig sessionConfig)
	{
		this.sessionConfig = sessionConfig;
	}

	public IoFilterChain getFilterChain()
	{
		return filterChain;
	}

	public IoSessionConfig getSessionConfig()
	{
		return sessionConfig;
	}

	public ThreadModel getThreadModel()
	{
		return threadModel;
	}

	public void setThreadModel(ThreadModel threadModel)
	{
		this.threadModel = threadModel;
	}
}
