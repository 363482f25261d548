// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// takes the bytes an encoder made.
package org.apache.mina.filter.codec;

import org.apache.mina.common.ByteBuffer;

public interface ProtocolEncoderOutput
{
	public void write(ByteBuffer buf);
}
