// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// receives UDP datagrams at the addresses it is bound to, with a session per peer, on one selector thread; the
// session events run on its executor unless the configuration's thread model is MANUAL.
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;

public class DatagramAcceptor implements IoAcceptor
{
	private final NioProcessor processor = new NioProcessor("DatagramAcceptor");
	private final Executor executor;
	private final Map<SocketAddress, Binding> bindings = new ConcurrentHashMap<SocketAddress, Binding>();

	private static class Binding
	{
		final DatagramBinding binding;
		final boolean disconnectOnUnbind;

		Binding(DatagramBinding binding, boolean disconnectOnUnbind)
		{
			this.binding = binding;
			this.disconnectOnUnbind = disconnectOnUnbind;
		}
	}

	public DatagramAcceptor(Executor executor)
	{
		this.executor = executor;
	}

	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		DatagramAcceptorConfig acceptorConfig = config == null ? new DatagramAcceptorConfig() : (DatagramAcceptorConfig) config;
		DatagramBinding binding = new DatagramBinding(processor, address, handler, acceptorConfig, acceptorConfig.getSessionRecycler(), executor);
		bindings.put(address, new Binding(binding, acceptorConfig.isDisconnectOnUnbind()));
		binding.register();
	}

	public void unbind(SocketAddress address)
	{
		Binding binding = bindings.remove(address);
		if (binding != null)
			binding.binding.unbind(binding.disconnectOnUnbind);
	}

	public Set<SocketAddress> getManagedServiceAddresses()
	{
		return new HashSet<SocketAddress>(bindings.keySet());
	}
}
