// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// makes the decoder and the encoder of a session.
package org.apache.mina.filter.codec;

public interface ProtocolCodecFactory
{
	public ProtocolDecoder getDecoder() throws Exception;

	public ProtocolEncoder getEncoder() throws Exception;
}
