// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// a filter of the session events on their way to the handler, and of the writes on their way to the transport.
package org.apache.mina.common;

import java.net.SocketAddress;

import org.apache.mina.common.support.DefaultIoFuture;

public interface IoFilter
{
	public void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception;

	public void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception;

	public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception;

	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception;

	// hands an event to the next filter (towards the handler, or for writes towards the transport)
	public interface NextFilter
	{
		public void sessionCreated(IoSession session);

		public void sessionOpened(IoSession session);

		public void sessionClosed(IoSession session);

		public void sessionIdle(IoSession session, IdleStatus status);

		public void exceptionCaught(IoSession session, Throwable cause);

		public void messageReceived(IoSession session, Object message);

		public void messageSent(IoSession session, Object message);

		public void filterWrite(IoSession session, WriteRequest writeRequest);
	}

	// a message on its way to the transport
	public static class WriteRequest
	{
		private final Object message;
		private final Object originalMessage;
		private final DefaultIoFuture future;
		private final SocketAddress destination;
		private long writeId = -1;
		private int clientId = -1;

		public WriteRequest(Object message, DefaultIoFuture future, SocketAddress destination)
		{
			this.message = message;
			this.originalMessage = message;
			this.future = future;
			this.destination = destination;
		}

		// the request of the given encoded form of a request
		public WriteRequest(Object encodedMessage, WriteRequest request)
		{
			this.message = encodedMessage;
			this.originalMessage = request.originalMessage;
			this.future = request.future;
			this.destination = request.destination;
			this.writeId = request.writeId;
			this.clientId = request.clientId;
		}

		public Object getMessage()
		{
			return message;
		}

		// the message as the session was given it
		public Object getOriginalMessage()
		{
			return originalMessage;
		}

		public DefaultIoFuture getFuture()
		{
			return future;
		}

		public SocketAddress getDestination()
		{
			return destination;
		}

		public long getWriteId()
		{
			return writeId;
		}

		public void setWriteId(long writeId)
		{
			this.writeId = writeId;
		}

		public int getClientId()
		{
			return clientId;
		}

		public void setClientId(int clientId)
		{
			this.clientId = clientId;
		}
	}
}
