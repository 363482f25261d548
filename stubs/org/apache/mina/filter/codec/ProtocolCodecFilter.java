// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers.
package org.apache.mina.filter.codec;

public class ProtocolCodecFilter implements org.apache.mina.common.IoFilter
{
}
