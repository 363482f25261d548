// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the result of a write.
package org.apache.mina.common;

public interface WriteFuture extends IoFuture
{
}
