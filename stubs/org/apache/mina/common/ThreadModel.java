// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the thread model MANUAL: the service adds no executor to the session's filters, the configured filters decide.
package org.apache.mina.common;

public class ThreadModel
{
	public static final ThreadModel MANUAL = new ThreadModel();

	private ThreadModel()
	{
	}
}
