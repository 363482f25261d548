// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers.
package org.apache.mina.filter.codec.demux;

public interface MessageDecoder
{
	MessageDecoderResult OK = MessageDecoderResult.OK;
	MessageDecoderResult NEED_DATA = MessageDecoderResult.NEED_DATA;
	MessageDecoderResult NOT_OK = MessageDecoderResult.NOT_OK;
}
