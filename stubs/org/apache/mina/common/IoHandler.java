// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// receives the events of the sessions of a service.
package org.apache.mina.common;

public interface IoHandler
{
	public void sessionCreated(IoSession session) throws Exception;

	public void sessionOpened(IoSession session) throws Exception;

	public void sessionClosed(IoSession session) throws Exception;

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception;

	public void exceptionCaught(IoSession session, Throwable cause) throws Exception;

	public void messageReceived(IoSession session, Object message) throws Exception;

	public void messageSent(IoSession session, Object message) throws Exception;
}
