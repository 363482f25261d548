// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// a handler that ignores every event; handlers override the events they need.
package org.apache.mina.common;

public class IoHandlerAdapter implements IoHandler
{
	public void sessionCreated(IoSession session) throws Exception
	{
	}

	public void sessionOpened(IoSession session) throws Exception
	{
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
	}

	public void messageReceived(IoSession session, Object message) throws Exception
	{
	}

	public void messageSent(IoSession session, Object message) throws Exception
	{
	}
}
