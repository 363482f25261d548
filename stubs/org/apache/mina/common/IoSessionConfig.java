// Replacement for the outside library (Apache MINA 1.x network framework), written from this project's callers:
// the transport settings of the sessions of a service.
package org.apache.mina.common;

public interface IoSessionConfig
{
}
