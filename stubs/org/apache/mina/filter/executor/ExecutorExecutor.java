// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// hands a java.util.concurrent executor to the executor filter.
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

public class ExecutorExecutor implements Executor
{
	private final Executor executor;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
