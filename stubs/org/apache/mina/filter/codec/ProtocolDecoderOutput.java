// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// takes the messages a decoder made.
package org.apache.mina.filter.codec;

public interface ProtocolDecoderOutput
{
	public void write(Object message);
}
