// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// a message decoder with nothing to do when the session is closed.
package org.apache.mina.filter.codec.demux;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public abstract class MessageDecoderAdapter implements MessageDecoder
{
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
	{
	}
}
