// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers.
package org.apache.mina.common;

public class ByteBuffer
{
}
