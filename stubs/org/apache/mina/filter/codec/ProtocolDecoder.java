// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// turns the bytes a session receives into messages.
package org.apache.mina.filter.codec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public interface ProtocolDecoder
{
	public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception;

	// the session is closed
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception;
}
