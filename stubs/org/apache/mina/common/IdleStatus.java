// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the idle state a session is in (neither reading nor writing).
package org.apache.mina.common;

public class IdleStatus
{
	public static final IdleStatus BOTH_IDLE = new IdleStatus("both idle");

	private final String name;

	private IdleStatus(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return name;
	}
}
