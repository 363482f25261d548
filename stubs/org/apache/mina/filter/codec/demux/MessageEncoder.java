// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// encodes the messages of the types it names.
package org.apache.mina.filter.codec.demux;

import java.util.Set;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public interface MessageEncoder
{
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception;

	// the classes of the messages this encoder encodes
	public Set getMessageTypes();
}
