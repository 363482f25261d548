// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// turns the messages written to a session into bytes.
package org.apache.mina.filter.codec;

import org.apache.mina.common.IoSession;

public interface ProtocolEncoder
{
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception;
}
