// Replacement for the outside library (backport-util-concurrent read/write lock), written from this project's callers.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock
{
}
