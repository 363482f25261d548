// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// an I/O failure reported where no checked exception can be thrown.
package org.apache.mina.common;

public class RuntimeIOException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RuntimeIOException(String message)
	{
		super(message);
	}

	public RuntimeIOException(Throwable cause)
	{
		super(cause);
	}
}
