// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// follows the messages written to a session: queued, partly written, completely written.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
