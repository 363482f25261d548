// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// one of the decoders a demuxing codec chooses from by the received bytes.
package org.apache.mina.filter.codec.demux;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public interface MessageDecoder
{
	MessageDecoderResult OK = MessageDecoderResult.OK;
	MessageDecoderResult NEED_DATA = MessageDecoderResult.NEED_DATA;
	MessageDecoderResult NOT_OK = MessageDecoderResult.NOT_OK;

	// whether the bytes from in's position on start a message of this decoder (OK), might once more arrive (NEED_DATA) or don't (NOT_OK)
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in);

	// decodes a message from in's position on; NEED_DATA keeps the bytes after the position for the next call
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception;

	// the session is closed while this decoder was decoding a message
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception;
}
